import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

// The rules the start and the menus rest on: the save header, the bank lookup, the text formatting.
public class MenuRulesIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   @Test
   public void theSaveHeaderIsLoadedWhenItsChecksumHoldsElseTheDefaultsApply() throws Exception
   {
      start(true);
      stop();
      byte[] record = sign(save(), 0, 9);
      writeSave(record);
      start(false);
      assertEquals("language", 9, GameScreen.language);
      assertEquals(4, TileMap2.languageIndex);
      assertTrue("muted", GameCore.isMuted());

      for(int corrupt : new int[] {record.length - 1, 2})
      {
         stop();
         byte[] bad = record.clone();
         bad[corrupt]++;
         writeSave(bad);
         start(false);
         assertEquals("language, byte " + corrupt, 5, GameScreen.language);
         assertEquals("options, byte " + corrupt, 5, GameScreen.optionFlags);
         assertFalse("sound on", GameCore.isMuted());
      }
   }


   // ids 0..19 are in bank a, 20..79 i, 80..127 l, 128..295 t, from 296 d
   @Test
   public void anIdIsFoundInTheBankWhoseRangeHoldsIt() throws Exception
   {
      start(true);
      Method find = GameCore.class.getDeclaredMethod("findEntry", int.class);
      find.setAccessible(true);
      int[][] cases = {{0, 'a', 0}, {19, 'a', 0}, {20, 'i', 20}, {50, 'i', 20}, {79, 'i', 20}, {80, 'l', 80}, {127, 'l', 80},
            {128, 't', 128}, {200, 't', 128}, {295, 't', 128}, {296, 'd', 296}, {309, 'd', 296}};

      for(int[] c : cases)
         assertEquals("id " + c[0], c[1] << 16 | c[2], find.invoke(null, c[0]));
   }


   // a table of the given entries, as TileMap2 keeps it: the chars, and length << 16 | start per entry
   static void table(String... entries)
   {
      int[] offsets = new int[entries.length];
      StringBuilder chars = new StringBuilder();

      for(int i = 0; i < entries.length; i++)
      {
         offsets[i] = entries[i].length() << 16 | chars.length();
         chars.append(entries[i]);
      }

      TileMap2.setTextTable(chars.toString().toCharArray(), offsets);
   }


   static String entry(int i)
   {
      return new String(TileMap2.textChars, TileMap2.textOffsets[i] & 0xffff, TileMap2.textOffsets[i] >> 16);
   }


   @Test
   public void textArgumentsFillTheNextRunOfTildesAndTheFillerHasNoWidth() throws Exception
   {
      start(true);
      stop();

      synchronized(Game.class)
      {
         table("Start: ~~~-~~~", "~~", "Name: ~~~~~~ !", "Name: Bob !");
         TileMap2.setTextArg(0, 0, 12, null, 0, 0);
         TileMap2.setTextArg(0, 0, 3, null, 0, 0);
         assertEquals("Start: 12\u0001-3\u0001\u0001", entry(0));
         TileMap2.setTextArg(1, 0, 12345, null, 0, 0);
         assertEquals("cut to the run", "12", entry(1));
         TileMap2.setTextArg(2, 0, 0, "xBobx".toCharArray(), 1, 3);
         assertEquals("Name: Bob\u0001\u0001\u0001 !", entry(2));
         assertEquals(TileMap2.measureText(0, 3), TileMap2.measureText(0, 2));
         assertTrue(TileMap2.measureText(0, 3) > 0);
      }
   }


   @Test
   public void drawTextWrapsAtTheLastSpaceThatFitsOrInsideALongWordAndCountsTheLines() throws Exception
   {
      start(true);
      stop();

      synchronized(Game.class)
      {
         table("aaa aaa aaa", "aaa aa", "aaaaaaaaaa", "aaaaa");
         int width = TileMap2.measureText(0, 1);
         assertEquals("one entry, no wrap", 1, TileMap2.drawText(null, 0, 0, 0, 0, 0, 0, 0));
         assertEquals("aaa|aaa|aaa", 3, TileMap2.drawText(null, 0, 0, 0, 0, width, 0, 0));
         assertEquals("two entries", 4, TileMap2.drawText(null, 0, 0, 0, 0, 2 << 24 | width, 0, 0));
         assertEquals("a long word", 2, TileMap2.drawText(null, 2, 0, 0, 0, TileMap2.measureText(0, 3), 0, 0));
         assertEquals("all the entries from 2", 2 + 1, TileMap2.drawText(null, 2, 0, 0, 0, 0xff << 24 | TileMap2.measureText(0, 3), 0, 0));
      }
   }
}
