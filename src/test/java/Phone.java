import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// The phone the tests hold: the game runs in MicroEmulator's headless mode, in this JVM (so the tests see
// its statics), with the file record store under a temporary user.home, so the save survives a restart. The game
// moves only when a test ticks it: Game starts no loop thread of its own, and its random numbers are seeded.
class Phone
{
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, OK = -7;

   // the messages the emulator shows (platformRequest's URL) and the screens seen since the last start
   static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
   static final List<Integer> screens = new ArrayList<Integer>();
   static final File home;
   static final long SEED = 5;

   static
   {
      try
      {
         home = Files.createTempDirectory("phone").toFile();
      }
      catch(Exception e)
      {
         throw new ExceptionInInitializerError(e);
      }

      // MicroEmulator's file record store lives in user.home/.microemulator/suite-*/
      System.setProperty("user.home", home.getPath());
      org.microemu.log.Logger.removeAllAppenders();
      Message.addListener((level, title, text, e) -> messages.add(text));
   }


   // starts the MIDlet; a fresh phone has no record store yet (the first run)
   static void start(boolean fresh) throws Exception
   {
      stop();

      if(fresh)
         delete(new File(home, ".microemulator"));

      messages.clear();
      // Game starts its loop thread only when it has none: it is handed one that never runs
      java.lang.reflect.Field loop = Game.class.getDeclaredField("loop");
      loop.setAccessible(true);
      loop.set(null, new Thread());
      // no --quit: MicroEmulator would call System.exit when the MIDlet ends
      Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "GameMIDlet", "--propertiesjad", System.getProperty("game.jad")});
      GameCore.random = new java.util.Random(SEED);

      screens.clear();
      screens.add(Game.target);

      await("the game's canvas is shown", () -> Display.getDisplay(Game.midlet).getCurrent() instanceof Game);
   }


   // the phone closes the MIDlet the way its application manager does: destroyApp
   static void stop() throws Exception
   {
      if(Game.midlet != null && !ended())
         MIDletBridge.getMIDletAccess(Game.midlet).destroyApp(true);
   }


   static boolean ended()
   {
      return MIDletBridge.getMIDletContext(Game.midlet) == null;
   }


   // the confirm key skips the splash; the router then asks the language (first run) or about the sound
   static void skipSplash() throws Exception
   {
      press(OK);
      waitFor("the language or the sound question", () -> Game.target == 3 || Game.target == 17);
   }


   // from the start to the main menu: keeps the language, answers the sound question
   static void toMenu(int soundAnswer) throws Exception
   {
      skipSplash();

      if(Game.target == 3)
         press(FIRE, 17);

      press(soundAnswer, 4);
   }


   static void press(int key) throws Exception
   {
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      int tick = TileMap2.frameCounter;
      canvas.keyPressed(key);
      waitFor("a tick sees key " + key, () -> ended() || TileMap2.frameCounter > tick + 1);
      canvas.keyReleased(key);
      waitFor("a tick after key " + key, () -> ended() || TileMap2.frameCounter > tick + 2);
   }


   static void press(int key, int screen) throws Exception
   {
      press(key);
      waitFor("screen " + screen, () -> Game.target == screen);
   }


   // moves the menu cursor to an item
   static void select(int item) throws Exception
   {
      while(GameScreen.screenParams[20] != item)
         press(GameScreen.screenParams[20] < item ? DOWN : UP);
   }


   static void choose(int item, int screen) throws Exception
   {
      select(item);
      press(FIRE, screen);
   }


   // the destination screen of each item of the current menu
   static List<Integer> menu()
   {
      List<Integer> items = new ArrayList<Integer>();

      for(int i = 0; i < GameScreen.screenParams[14]; i++)
         items.add(GameScreen.menuItems[i] >> 8);

      return items;
   }


   // an entry of the current screen's text table, as drawn (without the filler of short arguments)
   static String text(int entry)
   {
      int at = GameScreen.charIndex[entry];
      return new String(GameScreen.charTable, at & 0xffff, at >> 16).replace("\u0001", "");
   }


   // ticks the game until the condition holds, for at most 600 ticks
   static void waitFor(String what, BooleanSupplier condition) throws Exception
   {
      for(int i = 0; ; i++)
      {
         synchronized(Game.class)
         {
            if(condition.getAsBoolean())
               return;

            if(i == 600 || ended())
               fail("timed out waiting for " + what + "; screens seen " + screens + ", target " + Game.target);

            // the loop thread's tick, and the screen it leads to
            Game.tick();

            if(screens.get(screens.size() - 1) != Game.target)
               screens.add(Game.target);
         }
      }
   }


   // waits, with the game not ticking, for what the emulator's own threads do (show the canvas, a message)
   static void await(String what, BooleanSupplier condition) throws Exception
   {
      for(long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(5))
         if(System.currentTimeMillis() > end)
            fail("timed out waiting for " + what);
   }


   // the game's screen image, which the canvas paints
   static Image screen()
   {
      try
      {
         java.lang.reflect.Field field = Game.class.getDeclaredField("screen");
         field.setAccessible(true);
         return (Image) field.get(null);
      }
      catch(ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
   }


   // the number of colours in the game's screen image
   static int colours()
   {
      Image image = screen();
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return (int) java.util.Arrays.stream(pixels).distinct().count();
   }


   // the save record (the header and slot 0) as the record store holds it
   static byte[] save() throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("savCJ", false);

      try
      {
         return store.getRecord(1);
      }
      finally
      {
         store.closeRecordStore();
      }
   }


   static void writeSave(byte[] record) throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("savCJ", false);
      store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
   }


   // a valid header: the magic, the options and language, then the checksum (sum of the bytes from 9 on)
   static byte[] sign(byte[] record, int options, int language)
   {
      record[0] = 6;
      record[1] = 13;
      record[2] = 1;
      record[3] = (byte) options;
      record[4] = (byte) language;
      int sum = 0;

      for(int i = 9; i < record.length; i++)
         sum += record[i];

      for(int i = 0; i < 4; i++)
         record[5 + i] = (byte) (sum >> 24 - 8 * i);

      return record;
   }



   // holds the keys together until the condition holds
   static void hold(String what, BooleanSupplier until, int... keys) throws Exception
   {
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();

      for(int key : keys)
         canvas.keyPressed(key);

      try
      {
         waitFor(what, until);
      }
      finally
      {
         for(int key : keys)
            canvas.keyReleased(key);
      }
   }


   // a new game through the cheat screen: the start level (a stage 90..110) and the switches (1..4) turned on
   static void cheatStart(int stage, int... switches) throws Exception
   {
      start(true);
      toMenu(OK);
      press(LEFT);
      press(RIGHT);
      press(LEFT);
      press(RIGHT, 16);

      for(int i = 89; i < stage; i++)
         press(RIGHT);

      for(int item : switches)
      {
         select(item);
         press(RIGHT);
      }

      press(BACK, 4);
      choose(0, 21);
   }


   static int gold()
   {
      return TileMap2.readInt(GameScreen.saveData, 22);
   }


   static int heroX()
   {
      return GameScreen.hero.posX >> 8;
   }


   static int heroY()
   {
      return GameScreen.hero.posY >> 8;
   }


   // on the world map: walks one way to the node whose centre is at x, y (cells are 12 px)
   static void toNode(int key, int x, int y) throws Exception
   {
      hold("near " + x + "," + y, () -> Math.abs(heroX() - x) + Math.abs(heroY() - y) <= 6, key);
      waitFor("on the node at " + x + "," + y, () -> heroX() == x && heroY() == y && (GameScreen.showHint || GameScreen.showLevelName));
   }


   // from a node of the world map through the level intro into the stage
   static void enter(int stage) throws Exception
   {
      waitFor("the hint", () -> GameScreen.state == 23 && GameScreen.showHint);
      press(FIRE);
      waitFor("the intro", () -> GameScreen.state == 12);
      press(OK);
      waitFor("stage " + stage, () -> GameScreen.levelAt(28) == stage && GameScreen.state == 10 && (GameScreen.levelFlags & 0x80) == 0);
   }


   // the pause menu's way back to the world map
   static void toMap() throws Exception
   {
      press(OK, 22);
      choose(2, 27);
      press(FIRE);
      waitFor("the world map", () -> GameScreen.state == 23 && GameScreen.showHint);
   }


   // walks the hero to a map pixel, y first, then x
   static void walkTo(int x, int y) throws Exception
   {
      walk(false, y);
      walk(true, x);
   }


   // walks the hero along an axis to `to` (within 3 px): holds the direction while his slide would not carry him
   // past it, or taps it when near (a tick of the key moves him ~5 px); again after a knock; stops when blocked
   static void walk(boolean x, int to) throws Exception
   {
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      PlayerSprite h = GameScreen.hero;
      waitFor("the hero done with a strike", () -> (h.status & 0x800) == 0 || GameScreen.state != 10);

      for(int k = 0, last = -1, stuck = 0; k < 12; k++)
      {
         int at = x ? h.posX : h.posY;
         int sign = to << 8 > at ? 1 : -1;
         int key = x ? sign > 0 ? RIGHT : LEFT : sign > 0 ? DOWN : UP;
         boolean tap = Math.abs((to << 8) - at) < 24 << 8;
         stuck = at == last ? stuck + 1 : 0;

         if(Math.abs((to << 8) - at) <= 3 << 8 || stuck == 2 || h.state == 6 || GameScreen.state != 10)
            return;

         last = at;

         synchronized(Game.class)
         {
            canvas.keyPressed(key);

            if(tap)
               canvas.keyReleased(key);
         }

         ticks(1);
         waitFor("the hero near " + to, () -> {
            int v = Math.abs(x ? h.dx : h.dy);
            return tap || sign * ((to << 8) - (x ? h.posX : h.posY)) <= v * v / 190 + v || h.state >= 5;
         });
         canvas.keyReleased(key);
         waitFor("the hero stopped", () -> h.dx == 0 && h.dy == 0 && h.state != 5 || h.state == 6 || GameScreen.state != 10);
      }
   }


   // holds a key down for the given number of ticks
   static void hold(int key, int ticks) throws Exception
   {
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      canvas.keyPressed(key);
      ticks(ticks);
      canvas.keyReleased(key);
      ticks(1);
   }


   static void ticks(int n) throws Exception
   {
      int tick = TileMap2.frameCounter;
      waitFor(n + " ticks", () -> ended() || TileMap2.frameCounter >= tick + n);
   }


   // the colour (0xRRGGBB) of a pixel of the game's screen image
   static int pixel(int x, int y)
   {
      int[] rgb = new int[1];
      screen().getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }


   static void delete(File file)
   {
      File[] children = file.listFiles();

      if(children != null)
         for(File child : children)
            delete(child);

      file.delete();
   }
}
