/*
 * Runs the MIDP canvas and its main loop. When canvas is null, start builds the canvas, a
 * screen-sized off-screen image, the fixed-point cosine table and the saved and loaded data. It
 * then starts a thread whose run calls tick about every 111 ms while holding the Game.class lock,
 * which the key handlers, hideNotify, pause and exit also take. Each tick updates and draws either
 * the game or the current screen into the off-screen image, and paint copies that image to the
 * display. When an update leaves the 2 bit of flags set, changeScreen moves target to nextTarget,
 * where 21 starts the game; exit releases everything and clears canvas, so a later start builds it
 * again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable {

   static MIDlet midlet;
   static int flags;
   static int target;
   static int nextTarget;

   private static Game canvas;
   private static Image screen;
   private static Graphics screenGraphics;
   private static Thread loop;
   private static boolean inGame;
   /**
    * Key bits released since the last tick; tick removes them from TileMap2.input only at its end.
    */
   private static int released;

   // 9 ticks a second
   private static final int TICK = 111;


   static void start(MIDlet m)
   {
      // canvas is null on the first start and after exit; after a pause only the display and the
      // thread are set up again.
      if(canvas == null)
      {
         // a restart in the same VM: nothing of the last run's screen change, quit or game is left pending
         flags = 0;
         inGame = false;
         midlet = m;
         canvas = new Game();
         canvas.setFullScreenMode(true);
         int width = canvas.getWidth();
         int height = canvas.getHeight();
         screen = Image.createImage(width, height);
         screenGraphics = screen.getGraphics();
         GameCore.initEngine(m, width, height, width, height, 2);

         // a quarter cosine wave: GameCore's lookup folds the quadrants as cosine does
         int[] table = new int[65];

         // table[i] is cos(i * pi / 128) in 16.16 fixed point, rounded, for angles from 0 to pi/2:
         // table[0] is 65536, table[32] is 46341 and table[64] is 0.
         for(int i = 0; i < table.length; i++)
            table[i] = (int) Math.floor(65536 * Math.cos(i * Math.PI / 128) + 0.5);

         GameCore.setSineTable(table, null, null);
         TileMap2.screenWidth = width;
         TileMap2.screenHeight = height;
         TileMap2.setViewSize(width, height, false);
         GameScreen.loadSave();
         TileMap2.languageIndex = GameScreen.language - 5;
         // A clear 4 bit in optionFlags means muted; tick writes the bit back on every tick.
         GameCore.setMuted((GameScreen.optionFlags & 4) == 0);
         GameScreen.loadData();
         GameScreen.loadLevelData();
         target = 0;
         GameScreen.initScreen();
      }

      Display.getDisplay(m).setCurrent(canvas);

      if(loop == null)
      {
         // A thread cannot be restarted, so each start after a pause makes a new one.
         loop = new Thread(canvas);
         loop.start();
      }
   }


   static synchronized void pause()
   {
      interrupted();
      // run sees that loop no longer equals its own thread and stops after the current sleep; the
      // lock keeps this from happening in the middle of a tick.
      loop = null;
   }


   static synchronized void exit()
   {
      loop = null;

      if(canvas == null)
         return;

      if(inGame)
         GameScreen.endGame();

      // the screen shown is left as on any screen change: its menu items must not outlive it
      GameScreen.releaseScreen();
      GameScreen.stopMusic();
      GameScreen.unloadLevelData();
      GameScreen.unloadData();
      GameScreen.unloadSave();
      releaseTexts();
      GameCore.shutdown();
      canvas = null;
   }


   // the language-dependent texts kept across screens: the hints
   static void releaseTexts()
   {
      GameScreen.hintText = null;
      GameScreen.hintIndex = null;
   }


   static void loadTexts()
   {
      TileMap2.loadTexts(133);
      GameScreen.hintText = TileMap2.textChars;
      GameScreen.hintIndex = TileMap2.textOffsets;
   }


   static void applySoundChoice(boolean on)
   {
      if(on)
         flags |= 0x40000;
   }


   private static void interrupted()
   {
      // Which bit is set depends on inGame; tick clears both bits (0x600000) at its end, so the
      // next tick's updates see the bit once.
      flags |= inGame ? 0x400000 : 0x200000;
      GameScreen.stopMusic();
   }


   public void run()
   {
      Thread self = Thread.currentThread();

      while(loop == self)
      {
         long start = System.currentTimeMillis();

         synchronized(Game.class)
         {
            // Checked again under the lock, since pause or exit may have cleared loop while this
            // thread waited for it.
            if(loop == self)
               tick();
         }

         repaint();
         serviceRepaints();

         try
         {
            // Sleeps for the rest of the 111 ms, at least 1 ms: a tick that took 40 ms sleeps 71.
            Thread.sleep(Math.max(1, TICK - (System.currentTimeMillis() - start)));
         }
         catch(InterruptedException e)
         {
         }
      }
   }


   // one tick: the screen or the game moves on, is drawn, and the music follows
   static void tick()
   {
      // the sound choice is kept in the save header with the options
      GameScreen.optionFlags = GameCore.isMuted() ? GameScreen.optionFlags & ~4 : GameScreen.optionFlags | 4;

      if(inGame)
      {
         if(GameScreen.updateGame() && (flags & 2) != 0)
         {
            inGame = false;
            changeScreen();
         }
      }
      else if(GameScreen.updateScreen() && (flags & 0x100) != 0)
      {
         exit();
         midlet.notifyDestroyed();
         return;
      }
      else if((flags & 2) != 0)
      {
         changeScreen();
      }

      if(inGame)
         GameScreen.paintGame(screenGraphics);
      else
         GameScreen.paintScreen(screenGraphics);

      GameScreen.startMusic();

      if((flags & 0x100000) != 0)
      {
         flags &= ~0x100000;
         // The 0x100000 bit asks for one collection, and the bit is cleared first.
         System.gc();
      }

      flags &= ~0x600000;
      TileMap2.frameCounter++;
      // Released keys are removed only now, so a key pressed and released between two ticks is
      // still seen by one tick.
      TileMap2.input &= ~released;
      released = 0;
   }


   private static void changeScreen()
   {
      // Clears the 2 and 8 bits (0xa) before moving to nextTarget.
      flags &= ~0xa;
      target = nextTarget;

      if(target == 21)
      {
         inGame = true;
         GameScreen.startGame();
      }
      else
      {
         GameScreen.initScreen();
      }
   }


   protected void paint(Graphics g)
   {
      g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
   }


   // the bit of a key in TileMap2.input: 1 fire, 2 up, 4 down, 8 left, 16 right
   private static int keyBit(int code)
   {
      switch(code)
      {
         case Canvas.FIRE:
            return 1;
         case Canvas.UP:
            return 2;
         case Canvas.DOWN:
            return 4;
         case Canvas.LEFT:
            return 8;
         case Canvas.RIGHT:
            return 16;
         default:
            return 0;
      }
   }


   // soft keys become -202 (left) and -203 (right)
   private static int keyCodeOf(int key)
   {
      return GameCore.mapKeyCode(key == -6 ? -202 : key == -7 ? -203 : key);
   }


   protected void keyPressed(int key)
   {
      synchronized(Game.class)
      {
         int code = keyCodeOf(key);
         // A key with no bit still sets keyCode and keyPending, with keyMode 0.
         int bit = keyBit(code);
         TileMap2.keyCode = code;
         TileMap2.keyMode = bit;
         TileMap2.input |= bit;
         TileMap2.keyPending = true;
         // A press cancels a pending release of the same key, so the key stays down.
         released &= ~bit;
      }
   }


   // a released key stays down until a tick has seen it
   protected void keyReleased(int key)
   {
      synchronized(Game.class)
      {
         released |= keyBit(keyCodeOf(key));
      }
   }


   protected void hideNotify()
   {
      synchronized(Game.class)
      {
         // Like pause, it marks the interruption and stops the music, but the thread keeps
         // running.
         interrupted();
      }
   }
}
