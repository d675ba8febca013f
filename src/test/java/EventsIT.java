import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

// Events, dialogs and shops, and stat points, played in the village (stage 111: doors 150
// (6,7), 151 (14,7), 152 (22,7), 153 (27,12), the save point 149 (14,15)) and in stage 90.
public class EventsIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   static int stats()
   {
      return GameScreen.saveData[30] * 100 + GameScreen.saveData[31] * 10 + GameScreen.saveData[32];
   }


   static Object dialog(String name) throws Exception
   {
      Field field = TileMap2.class.getDeclaredField("dialog" + name);
      field.setAccessible(true);
      return field.get(null);
   }


   // the page on show: its mark ('?', '+', '-' or 0) then its text; "" when none
   static String page() throws Exception
   {
      int page = (Integer) dialog("Page");

      if(TileMap2.dialogState != 34 || page < 0 || (GameScreen.levelFlags & 0x80) == 0)
         return "";

      int at = ((int[]) dialog("Index"))[page];
      return ((char[]) dialog("Marks"))[page] + new String((char[]) TileMap2.dialogData, at & 0xffff, at >> 16).replace("\u0001", "");
   }


   // waits for a page that starts with the mark and holds the text
   static String see(char mark, String text) throws Exception
   {
      waitFor("a page " + mark + "..." + text, () -> {
         try
         {
            return page().startsWith(mark + "") && page().contains(text);
         }
         catch(Exception e)
         {
            throw new AssertionError(e);
         }
      });
      return page();
   }


   // the last page goes with FIRE, and the trigger under the hero does not open it again
   static void closeWithFire() throws Exception
   {
      press(FIRE);
      ticks(5);
      assertEquals("closed", 0, GameScreen.levelFlags & 0x80);
   }


   // at a trigger's cell: FIRE opens its first page
   static String talk(int column, int row, char mark, String text) throws Exception
   {
      walkTo(column * 12 + 6, row * 12 + 6);
      press(FIRE);
      return see(mark, text);
   }


   // a saved game with this gold, skills and stats; the hero walks the world map to the village
   static void village(int gold, int skills, int... stats) throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);
      waitFor("the world map", () -> GameScreen.state == 23);
      stop();
      byte[] record = save();
      TileMap2.writeValue(record, 13 + 22, gold);
      record[13 + 66] = (byte) skills;

      for(int i = 0; i < stats.length; i++)
         record[13 + 30 + i] = (byte) stats[i];

      writeSave(sign(record, record[3], record[4]));
      start(false);
      toMenu(OK);
      choose(0, 21);
      waitFor("the world map", () -> GameScreen.state == 23);
      toNode(DOWN, 18, 90);
      toNode(RIGHT, 66, 90);
      enter(111);
   }


   @Test
   public void aShopSellsOrRefusesForGoldAndTheSavePointSaves() throws Exception
   {
      village(12, 0);
      assertTrue(talk(14, 7, '?', "sword").contains(" 10 gold"));
      assertEquals("the hint", 1, TileMap2.dialogHint);
      press(FIRE);
      see('+', "");
      assertEquals(2, gold());
      assertEquals("the sword", 10, stats());
      assertEquals("attack follows", GameScreen.npcInfo[1] + 1, GameScreen.hero.attackPower);
      closeWithFire();
      talk(22, 7, '?', "Training");
      press(FIRE);
      see('-', "more gold");
      assertEquals(2, gold());
      closeWithFire();
      assertEquals("no stat screen", 10, GameScreen.state);
      talk(14, 15, '?', "Save");
      press(DOWN);
      press(UP);
      press(FIRE);
      see('+', "Saved");
      closeWithFire();
      byte[] record = save();
      assertEquals(2, TileMap2.readInt(record, 13 + 22));
      assertEquals(1, record[13 + 31]);
   }


   @Test
   public void aStatPointBoughtRaisesTheChosenStatAndTheHealthCapFollows() throws Exception
   {
      village(40, 0, 1, 0, 2);
      assertTrue(talk(22, 7, '?', "Training").contains(" 20 gold"));
      press(FIRE);
      see('+', "");
      press(FIRE);
      waitFor("the stat screen", () -> GameScreen.state == 13);
      press(RIGHT);
      press(FIRE);
      waitFor("the game again", () -> GameScreen.state == 10);
      ticks(5);
      assertEquals("no dialog", 0, GameScreen.levelFlags & 0x80);
      assertEquals("health raised", 202, stats());
      assertEquals(20, gold());
      walkTo(48, 210);
      hold("out of the village", () -> GameScreen.state != 10, LEFT);
      enter(111);
      assertEquals(11, GameScreen.hero.healthCap);
      assertEquals(11, TileMap2.readShort(GameScreen.saveData, 2));
   }


   // the welcome of stage 90 (event 156) runs once; the sign (159) every time FIRE is pressed on it; a key
   // pressed in the tick the dialog opens is ignored
   @Test
   public void aOneShotEventDoesNotComeBackButASignIsReadEachTime() throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);
      enter(90);
      see('\0', "Welcome");
      assertEquals(156, TileMap2.dialogEvent);
      press(OK);
      press(OK);
      waitFor("the welcome closed", () -> (GameScreen.levelFlags & 0x80) == 0);
      walkTo(42, 78);
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();

      for(int read = 0; read < 2; read++)
      {
         canvas.keyPressed(FIRE);
         canvas.keyReleased(FIRE);
         waitFor("the sign opening", () -> {
            try
            {
               if(TileMap2.dialogState != 34 || (Integer) dialog("Page") >= 0)
                  return false;
            }
            catch(Exception e)
            {
               throw new AssertionError(e);
            }

            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            return true;
         });
         see('\0', "East");
         assertEquals(159, TileMap2.dialogEvent);
         closeWithFire();
      }

      toMap();
      enter(90);
      ticks(10);
      assertEquals("no welcome", 0, GameScreen.levelFlags & 0x80);
      int bit = 0x80 >> (156 - 128) % 8;
      assertEquals("kept in the save", bit, save()[13 + GameScreen.eventBitsOffset + (156 - 128) / 8] & bit);
   }


   // the price is the base price times (stats + 1) (times the count: 1, no event has a count slot); each
   // event has its limit; the gold stays at most 99999 (above it only through coins, which have no cap)
   @Test
   public void pricesGrowWithTheStatsLimitsHoldAndGoldIsCapped() throws Exception
   {
      village(100100, 0, 1, 4, 2);
      assertTrue(talk(14, 7, '?', "sword").contains(" 80 gold"));
      press(FIRE);
      see('+', "");
      assertEquals("capped", 99999, gold());
      assertEquals("attack 5", 152, stats());
      closeWithFire();
      talk(14, 7, '?', " 90 gold");
      press(FIRE);
      see('-', "");
      assertEquals("up to 5 only", 99999, gold());
      closeWithFire();
      talk(27, 12, '?', "Take 20");
      press(FIRE);
      see('-', "enough");
      assertEquals("a gift only below 50", 99999, gold());
      closeWithFire();
   }


   // one point at a time, a stat up to 5; the cursor wraps; confirm needs the point spent; all at 5 the
   // shops say so (event 158)
   @Test
   public void theStatScreenSpendsOnePointUpToFiveThenTheShopsSayAllIsFull() throws Exception
   {
      village(300, 0, 5, 3, 5);

      for(int price : new int[] {70, 75})
      {
         assertTrue(talk(22, 7, '?', "Training").contains(" " + price + " gold"));
         press(FIRE);
         see('+', "");
         press(FIRE);
         waitFor("the stat screen", () -> GameScreen.state == 13);
         int[] points = GameScreen.statPoints;

         if(price == 70)
         {
            press(RIGHT);
            assertEquals("health is at 5", 0, points[0]);
            press(OK);
            ticks(3);
            assertEquals("nothing to confirm", 13, GameScreen.state);
            press(UP);
            assertEquals("wraps up", 2, GameScreen.statCursor);
            press(UP);
            press(RIGHT);
            press(RIGHT);
            assertArrayEquals("one point", new int[] {0, 1, 0}, points);
            press(DOWN);
            press(DOWN);
            assertEquals("wraps down", 0, GameScreen.statCursor);
            press(RIGHT);
            press(UP);
            press(UP);
            press(LEFT);
            assertEquals("taken back", 0, points[1]);
         }

         press(RIGHT);
         press(OK);
         waitFor("the game again", () -> GameScreen.state == 10);
      }

      assertEquals(555, stats());
      assertEquals(155, gold());
      talk(22, 7, '\0', "as strong as you can be");
      assertEquals(158, TileMap2.dialogEvent);
      closeWithFire();
      assertEquals(155, gold());
   }
}
