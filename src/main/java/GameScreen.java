/*
 * Runs two layers of a MIDP game from shared static state: data-driven menu and information
 * screens, and the level loop with its loading, spawning, effects, dialogs and painting. A screen
 * is chosen by Game.target; initScreen reads its 18-byte record and two ints into screenParams,
 * setupScreen builds text and menu, and then updateScreen, handleInput and paintScreen run it
 * until a confirm or cancel bit picks the next target. During play, startGame and advanceLoading
 * prepare a level, updateGame steps a state machine through play, results and level changes, and
 * paintGame draws the world, the HUD and any overlay screen opened by openScreen. Progress lives
 * in saveData, one record copied bit by bit into saveBuffer behind a 13-byte header whose checksum
 * writeHeader refreshes on each save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

final class GameScreen {

   /**
    * Track id last asked for through requestMusic; -1 means none, and stopMusic resets it to that.
    */
   static int musicTrack = -1;
   /**
    * Track last handed to GameCore.playMidi. startMusic compares it with musicTrack so that a
    * looping track already playing is not restarted; requestMusic with bit 0x04 clears it to force
    * a restart.
    */
   private static int playingTrack = -1;
   /**
    * Bit 1 marks a music request still waiting for startMusic.
    */
   private static int musicFlags = 0;
   /**
    * Screen records loaded by loadData: 18 signed bytes per screen, indexed by Game.target, and
    * from offset 0x1f8 the 15-byte menu records that setupScreen reads.
    */
   static byte[] dataBytes;
   /**
    * Two ints per screen (background colour into screenParams[8], flag word into screenParams[2]);
    * also holds the per-level-type card table at index 56 and the key sequence at 128.
    */
   static int[] dataInts;
   /**
    * Images for the current screen: slot 0 shares images[0] for frames and icons, while slot 1
    * holds the screen's own picture and is the only slot releaseSprites frees.
    */
   static ImageSet[] sprites;
   /**
    * Working values of the open screen, 47 slots. [2] is its flag word, [0] and [1] the targets
    * taken on confirm and cancel, [14] the item or line count, [15] visible rows, [16] scroll
    * offset, [17] content width, [19] top y and [20] the selected item.
    */
   static int[] screenParams;
   /**
    * Menu entries: the low byte is a text id in the screen's text table, the high byte a per-item
    * value such as a confirm target or, in the cheat screen, an on/off toggle.
    */
   static short[] menuItems;
   /**
    * Text table of the open screen, kept so updateScreen and paintScreen can make it current again
    * after other code switches TileMap2's table.
    */
   static char[] charTable;
   static int[] charIndex;
   /**
    * Copy of TileMap2.textChars, allocated only for screens with flag bit 0x80000000, which
    * copyText uses to restore text before arguments are filled again.
    */
   static char[] textBackup;
   /**
    * Panel size computed by layoutMenu for screens with bit 0x10000000; paintGame uses it to
    * shrink the view while an overlay screen is painted.
    */
   static int panelWidth;
   static int panelHeight;
   /**
    * Level tables loaded by loadLevelData; npcInfo holds four ints per creature type and itemInfo
    * two per pickup type.
    */
   static int[] npcInfo;
   static int[] itemInfo;
   /**
    * Pairs of (animation id, animation set) indexed by animation number; scanSpawns and
    * loadCommonAnims look up both halves.
    */
   static short[] animTable;
   static short[] frameTable;
   /**
    * Sixteen shorts per creature type: [0] animation number, [6] life divided by ten, [9] a linked
    * type whose animation is also loaded, or -1.
    */
   static short[] enemyTable;
   /**
    * Five shorts per pickup type, [0] being its animation number.
    */
   static short[] pickupTable;
   static byte[] extraBytes;
   /**
    * Seven shorts per level, indexed by level number minus levelTable[0]: [1] level type, [2]
    * number shown, [3] time or score target, [5] effect bits, [6] wave height.
    */
   static short[] levelTable;
   /**
    * Sixteen bytes per dialog event 149 to 155; answerDialog and fillDialogText read kind, cost
    * and target offsets, limit, price, required score and answer scores from it.
    */
   static byte[] eventTable;
   /**
    * Loading step 0 to 4 run by advanceLoading, one per frame; paintGame draws each step as a
    * quarter of the loading bar.
    */
   static int loadProgress;
   static char[] hintText;
   static int[] hintIndex;
   /**
    * Slot 0 is the PlayerSprite, slots 1 to 16 are Creature objects reused for every spawned
    * creature and pickup.
    */
   static Entity[] entities;
   /**
    * Two shared image sets loaded by loadCommonAnims; releaseAnims(false) keeps both.
    */
   static ImageSet[] images;
   /**
    * Nineteen animation handles indexed by animation number, -1 when not loaded; the first three
    * are the common ones kept across levels.
    */
   static int[] animIds;
   static int[] playerParams;
   /**
    * One slot per countable map object: its spawn point and, while despawned, the creature's last
    * position.
    */
   static short[] spawnX;
   static short[] spawnY;
   /**
    * Per spawn slot: bits 24-31 kind, 16-23 entity index while live, 8-15 table index; bit 1 means
    * inactive (already taken, defeated or left unfilled), bit 2 live, bit 4 inside the active area
    * this frame.
    */
   static int[] spawnFlags;
   /**
    * Health saved for a despawned creature and given back when it respawns.
    */
   static int[] spawnLife;
   /**
    * Save-bit index that scanSpawns tested for the object, also copied into the creature's variant
    * on spawn.
    */
   static int[] spawnEvent;
   /**
    * Effect positions packed as x << 16 | y & 0xffff, with -1 marking a free slot.
    */
   static int[] effectPos;
   /**
    * Effect state: low byte frame or remaining life, bits 8-12 direction, 13-15 type, 16-31 the
    * absolute value shown by type 5.
    */
   static int[] effectData;
   /**
    * Rotating search start for addEffect, so new effects reuse slots round-robin.
    */
   static int effectSlot;
   /**
    * Live type-5 effects, capped at three; effectCount caps all other types at twelve.
    */
   static int sparkCount;
   static int effectCount;
   /**
    * Bit word for the running level; among others 0x04 means an overlay screen is open, 0x08 a
    * level change is due, 0x10 a freeze is active and 0x80 a dialog is open.
    */
   static int levelFlags;
   /**
    * Bit word for HUD painting; 0x800 shows the loading screen, 0x1000 skips one painted frame
    * after startLevel, and 0x200 records that the failure dialog was shown.
    */
   static int hudFlags;
   /**
    * Game state driven by updateGame: 0 loading, 1 to 6 transitions, 10 and 18 play, 11 result, 12
    * level intro, 13 stat menu, 23 the type 23 map level; 22 is tested by painting code.
    */
   static int state;
   /**
    * Frames left of a timed freeze; a value of -1 never reaches zero in updatePlay, so such a
    * freeze lasts until setFreeze(false, ...).
    */
   static int freezeTimer;
   static PlayerSprite hero;
   /**
    * Draw list entries packed as entity << 24 | kind << 16 | depth, kind 0 for the hero and 1 for
    * creatures; 20 entries cover the hero and all 16 creatures.
    */
   static int[] drawOrder;
   static int drawCount;
   /**
    * Event number waiting to open a dialog, 128 plus a trigger index, or -1; updatePlay fires it
    * once eventDelay has run out.
    */
   static int pendingEvent;
   static int eventDelay;
   /**
    * Text table for in-game HUD and messages (bank 142), made current again after screens or hints
    * switch tables.
    */
   static char[] uiText;
   static int[] uiIndex;
   /**
    * Effect bits of the current level from field 5 of its levelTable record, read by initWeather,
    * paintWeather and updatePlay.
    */
   static int levelEffects;
   /**
    * Weather data: 12 records of 7 ints; the moving records of bits 0x02 and 0x100 use all twelve,
    * drifting and orbiting particles the first eight.
    */
   static int[] particles;
   /**
    * Level to load next: the low 9 bits are the level number and bits 9-10 the entry side, both
    * set by onExit.
    */
   static int nextLevel;
   static int flashColor;
   /**
    * Level timer limit in frames for types 16 to 20, or 0; rateLevel reuses it to hold the
    * measured score.
    */
   static int timeLimit;
   /**
    * Boss bar: [0] entity index, [1] frameTable base, [2] current value, [3] maximum (0 hides the
    * bar), [4] and [5] the ratio drawn as the power bar.
    */
   static short[] bossBar;
   /**
    * Running total of answer scores in the current dialog, compared with the event's required
    * value at the last step.
    */
   static int answerScore;
   /**
    * Frames counted while a time limit remains.
    */
   static int elapsed;
   static boolean showHint;
   static boolean showLevelName;
   /**
    * Index of the level whose name or result is shown, level number minus levelTable[0].
    */
   static int levelIndex;
   /**
    * Result of rateLevel, 1 to 4, or -1 when no rating applies.
    */
   static int rating;
   static int waveOffset;
   static int statCursor;
   /**
    * Points being added to the three stats in state 13; at most one point in total may be spent.
    */
   static int[] statPoints;
   /**
    * Exit word saved by onExit when a rating is shown, replayed in state 11.
    */
   static int exitCode;
   static ImageSet borderImage;
   static ImageSet particleImage;
   static int tick;
   static int healthBarWidth;
   static int powerBarWidth;
   static int savedWidth;
   static int savedHeight;
   /**
    * Cached position of the first '~' in uiText, -1 until searched.
    */
   static int tildeIndex;
   /**
    * Bit-packed save layout: a 6-byte header with infoCount, eventCount, baseCount and itemCount,
    * then two 16-bit index tables of infoCount entries and a one-shot flag bit per event.
    */
   static byte[] levelInfo;
   /**
    * One save record of recordSize bytes: health at 2, gold as an int at 22, level slots 26-29,
    * stats at 30-32, ratings from 75, then bit areas for base objects, events, items and info.
    */
   static byte[] saveData;
   /**
    * Stored record image: a 13-byte header (id, version, options, language, checksum, best rating
    * total at 9) followed by one record.
    */
   static byte[] saveBuffer;
   static int recordSize;
   static int saveDataSize;
   /**
    * Record slot used with saveBuffer; the buffer as allocated holds only slot 0.
    */
   static int saveSlot;
   static int eventBitsOffset;
   static int itemBitsOffset;
   static int infoCount;
   static int eventCount;
   static int baseCount;
   static int itemCount;
   static int optionFlags;
   static int language;
   /**
    * URL read from the link resource by readLink, or null when the resource disables it.
    */
   static String linkUrl;
   static boolean cheatSkill;
   static boolean cheatItems;
   static boolean cheatGold;
   static boolean cheatExtra;
   static int cheatLevel;
   /**
    * Resource whose text starts with truePrefix or falsePrefix followed by a URL.
    */
   static String linkResource = "/gmg";
   static String truePrefix = "t\r\n";
   static String falsePrefix = "f\r\n";
   static String nullText = "Null";


   
   /**
    * Queues a track for startMusic and returns false only when track is -1. Bit 0x02 of playFlags
    * sets looping, and bit 0x04 forgets the playing track so even the same looping track restarts;
    * flags 6 restart and loop, flags 2 only loop.
    */
   private static boolean requestMusic(int track, int playFlags)
   {
      if(track == -1)
         return false;

      musicTrack = track;
      musicFlags |= 1;
      GameCore.looping = (playFlags & 0x02) != 0;

      if((playFlags & 0x04) != 0)
         playingTrack = -1;

      return true;
   }

   
   /**
    * Starts the queued track and returns true when it did. A looping request for the track already
    * playing stays queued and returns false, so repeated requests cost nothing. Otherwise the old
    * player stops, the path is "/m" plus the number, for example "/m3" for track 3, and System.gc
    * runs before the next track loads.
    */
   static boolean startMusic()
   {
      if((musicFlags & 1) == 0 || musicTrack == -1)
         return false;

      if(!GameCore.looping || musicTrack != playingTrack)
      {
         musicFlags &= ~1;
         playingTrack = musicTrack;
         GameCore.stopPlayer();

         StringBuffer buffer = new StringBuffer(4).append("/m").append(playingTrack);

         GameCore.playMidi(Game.midlet, buffer.toString());
         System.gc();
         return true;
      }

      return false;
   }

   
   /**
    * Stops playback and clears every music field, so the next requestMusic starts from scratch.
    */
   static void stopMusic()
   {
      GameCore.stopPlayer();
      GameCore.looping = false;
      playingTrack = -1;
      musicTrack = -1;
      musicFlags &= ~1;
   }

   
   /**
    * Loads the screen tables and allocates screenParams and the sprite slots; must run before
    * initScreen.
    */
   static void loadData()
   {
      dataBytes = TileMap2.loadBytes(0x12f);
      dataInts = TileMap2.loadInts(0x130);
      screenParams = new int[47];
      sprites = new ImageSet[2];
   }

   
   /**
    * Frees what loadData allocated; releaseSprites runs before sprites is dropped so the picture
    * in slot 1 is released, not just forgotten.
    */
   static void unloadData()
   {
      dataBytes = null;
      dataInts = null;
      screenParams = null;
      releaseSprites();
      sprites = null;
   }

   
   /**
    * Opens screen Game.target. Its record starts at target*18 in dataBytes (target 3 reads bytes
    * 54 to 71) and its ints at target*2 in dataInts. Bytes are signed, so a 0xFF entry reads as
    * -1, the value the code tests for 'none'; only [7], the countdown, is masked to 0 to 255.
    */
   static void initScreen()
   {
      // Clears values left by the previous screen, such as the selection and scroll offset.
      for(int i = 0; i < screenParams.length; ++i)
         screenParams[i] = 0;
      
      int dataPosition = Game.target*18;
      screenParams[0] = dataBytes[dataPosition++];
      screenParams[1] = dataBytes[dataPosition++];
      screenParams[3] = dataBytes[dataPosition++];
      screenParams[5] = dataBytes[dataPosition++];
      screenParams[42] = dataBytes[dataPosition++];
      screenParams[6] = dataBytes[dataPosition++];
      screenParams[35] = dataBytes[dataPosition++];
      screenParams[7] = dataBytes[dataPosition++]&0x00FF;
      screenParams[26] = dataBytes[dataPosition++];
      screenParams[9] = dataBytes[dataPosition++];
      screenParams[13] = dataBytes[dataPosition++];
      screenParams[15] = 0;
      // 15 selects centred layout in layoutMenu; 14 would place the rows against the bottom
      // margin.
      screenParams[41] = 15;
      // bytes 11 and 12 of the record are not read here
      dataPosition += 2;
      screenParams[39] = dataBytes[dataPosition++];
      screenParams[36] = dataBytes[dataPosition++];
      screenParams[37] = dataBytes[dataPosition++];
      screenParams[44] = dataBytes[dataPosition++];
      screenParams[45] = dataBytes[dataPosition];
      
      dataPosition = Game.target*2;
      screenParams[8] = dataInts[dataPosition++];
      screenParams[2] = dataInts[dataPosition++];
      screenParams[4] = 0;
      screenParams[43] = -1;
      
      // Screen music loops; setupScreen then builds the layout.
      requestMusic(screenParams[26], 2);
      setupScreen();
   }

   
   /**
    * Makes the screen's text table current before the menu and sprites are dropped and unloadTexts
    * hands the texts to TileMap2.unloadTexts.
    */
   static void releaseScreen()
   {
      TileMap2.setTextTable(charTable, charIndex);
      menuItems = null;
      releaseSprites();
      unloadTexts();
   }

   
   /**
    * Frees sprite slots from 1 upward; slot 0 only borrows images[0], which releaseAnims owns.
    */
   private static void releaseSprites()
   {
      
      if(sprites != null)
      {
         for(int i =1; i < sprites.length; i++)
         {
            GameCore.releaseImageSet(sprites[i]);
            sprites[i] = null;
         } 
      }  
   }

   
   /**
    * Builds the open screen from its flag word screenParams[2]: frame image and icon positions,
    * picture, text bank, menu items and first layout. It ends by setting bits 0x01 (active), 0x20
    * and 0x40 (repaint) and clearing Game.flags bit 0x40, which paintScreen sets again, so
    * updateScreen cannot leave the screen before it has been painted once.
    */
   private static void setupScreen()
   {
      if(screenParams == null)
         return;

      // Either bit 0x200000 (corner icons) or 0x1000 (top and bottom margins) needs the 18-pixel
      // frame cells from images[0].
      if((screenParams[ 2] & 0x201000) != 0)
      {
         sprites[0] = images[0];

         if((screenParams[ 2] & 0x200000) != 0)
         {
            // Corner icons sit at the left and right edges of the view, 18 pixels wide, with
            // screenParams[38] as their bottom edge.
            screenParams[34] = TileMap2.viewX;
            screenParams[33] = TileMap2.viewX + TileMap2.viewWidth - 18;
            screenParams[38] = TileMap2.viewY + TileMap2.viewHeight;
         }
         if((screenParams[ 2] & 0x1000) != 0)
         {
            screenParams[31] = 18;
            screenParams[32] = 18;
         }
         else if((screenParams[ 2] & 0x2000) != 0)
         {
            screenParams[32] = 18;
         }
      }

      // Bit 0x08 with a picture id in screenParams[6] loads a picture; its height then becomes the
      // top margin [31].
      if((screenParams[ 2] & 8) != 0 && screenParams[6] != -1)
      {
         // Bit 0x2000000 loads a PNG named by the single character in the low byte, so a value of
         // 'a' loads "/a.png"; with language 9 the 'y' picture is swapped for 'z'.
         if((screenParams[ 2] & 0x2000000) != 0)
         {
            int chatId = screenParams[6] & 0x0FF;
            if(chatId == 'y' && language == 9)
            {
               chatId = 'z';
            }

            String path = '/' + new StringBuffer(0).append((char) chatId).append(".png").toString();
            sprites[1] = (ImageSet) GameCore.loadResource(Game.midlet, path, 2);
         }
         else
         {
            sprites[1] = GameCore.loadImageSet(screenParams[6] & 0x0FF, 0);
         }

         screenParams[31] = sprites[1].images[0].getHeight();

         // Bit 0x80 stores the negated picture height in [10].
         if((screenParams[ 2] & 0x0080) != 0)
         {
            screenParams[10] = -screenParams[31];
         }
      }

      // Loads the screen's text bank so menu item ids resolve to text.
      updateCharTable();

      
      int menu = -1;

      // A menu id in [39] selects a 15-byte record at 0x1f8 + id*15, after prepareMenu may replace
      // the id: byte 0 is the count n, bytes 1..n hold the low bytes and bytes n+1..2n the high
      // bytes of each item. With n = 3 the lows sit at +1 to +3 and the highs at +4 to +6; 15
      // bytes hold at most 7 items.
      if((menu = screenParams[39]) != -1)
      {
         int start = 0x01f8+prepareMenu(menu & 0x0ff)*15;
         int count;

         menuItems = new short[count = dataBytes[start+0]];
         screenParams[14] = menuItems.length;

         for(int i = 0; i < menuItems.length; i++)
         {
            int high = dataBytes[start+1+i+count];
            int low = dataBytes[start+1+i];

            menuItems[i] = (short) (high << 8 | low);
         }
      }
      else
      if((screenParams[ 2] & 0x20000c00) != 0)
      {
         // Screens without a menu but with header bits 0x400 or 0x800, or bit 0x20000000, still
         // need prepareMenu for its text arguments and flags.
         prepareMenu(-1);
      }

      
      // Bit 0x4000 lays the screen out as a selectable menu, bit 0x8000 as scrolling text.
      if((screenParams[ 2] & 0x4000) != 0)
      {
         drawMenu(0, null);
      }
      else if((screenParams[ 2] & 0x8000) != 0)
      {
         drawList(0, null);
      }

      screenParams[ 2] |= 0x0061;

      TileMap2.flushCache();

      Game.flags &= ~0x0040;
   }

   
   /**
    * Runs one frame of the open screen and returns true when control leaves the menu system: input
    * asked for target -1, or the chosen next target is -1. Music retries come first, then input
    * and the countdown; the exit check runs only after paintScreen has drawn a frame (Game.flags
    * bit 0x40).
    */
   public static boolean updateScreen()
   {
      if(screenParams == null)
         return false;

      // Game.flags bit 0x200000 forces a full repaint and queues the screen's music again.
      if((Game.flags & 0x0200000) != 0)
      {
         screenParams[ 2] |= 0x060;
         Game.flags |= 0x0040000;
         TileMap2.flushCache();
      }

      // Retried every frame until requestMusic accepts, which it does for any track except -1.
      if((Game.flags & 0x0040000) != 0)
      {
         if(requestMusic(screenParams[26], 6))
         {
            Game.flags &= ~0x0040000;
         }
      }
      
      TileMap2.setTextTable(charTable, charIndex);

      // An inactive screen, bit 0x01 clear, takes no input and cannot exit.
      if((screenParams[ 2] & 0x01) == 0) return false;

      if(handleInput())
      {
         releaseScreen();
         Game.flags |= 0x0100 | 0x08 | 0x02;
         return true;
      }

      // Bit 0x080000 counts [7] down once per frame; at zero, with bit 0x10, the screen confirms
      // by itself.
      if((screenParams[ 2] & 0x080000) != 0)
      {
         screenParams[ 7]--;

         if(screenParams[ 7] <= 0)
         {
            screenParams[ 7] = 0;

            if((screenParams[ 2] & 0x10) != 0)
            {
               screenParams[ 2] |= 0x02;
            }
         }
      }

      // Bit 0x02 (confirm) takes target [0], bit 0x04 (cancel) target [1]; the screen is
      // deactivated and released before Game switches.
      if((Game.flags & 0x040) != 0)
      {
         if((screenParams[ 2] & 0x0006) != 0)
         {
            Game.flags |= 0x0008 | 0x02;
            screenParams[ 2] &= ~0x01;

            Game.nextTarget = ((screenParams[2] & 0x02) != 0? screenParams[0]: screenParams[1]);

            releaseScreen();

            if(Game.nextTarget == -1)
            {
               Game.flags |= 0x0100;
               return true;
            }
         }
      }

      return false;
   }

   
   /**
    * Draws the open screen when active and sets Game.flags bit 0x40 to tell updateScreen a frame
    * was shown. Work is skipped unless repaint bit 0x40 is set, so a static screen draws only
    * after setup or input request it.
    */
   public static void paintScreen(Graphics g)
   {
      int width;

      if(screenParams == null || (screenParams[ 2] & 0x01) == 0) return;

      TileMap2.setTextTable(charTable, charIndex);

      Game.flags |= 0x040;

      if((screenParams[ 2] & 0x040) != 0)
      {
         // Background in the screen's colour; bit 0x1000000 without 0x800000 adds an inner panel
         // two pixels in.
         g.setColor(screenParams[8]);
         g.fillRect(TileMap2.viewX, TileMap2.viewY, TileMap2.viewWidth, TileMap2.viewHeight);

         
         if((screenParams[ 2] & 0x1000000) != 0)
         if((screenParams[ 2] & 0x800000) == 0)
         {
            g.setColor(0x832052);
            g.fillRect(TileMap2.viewX + 2, TileMap2.viewY + 2, TileMap2.viewWidth - 4, TileMap2.viewHeight - 4);
         }

         if((screenParams[ 2] & 0x200) == 0) screenParams[ 2] &= ~0x020;
      }

      if((screenParams[ 2] & 0x040) == 0) return;

      if((screenParams[ 2] & 0x0400) != 0) drawHeader(g);


      if((screenParams[ 2] & 0x08) != 0 && screenParams[6] != -1)
      {
         TileMap2.drawSprite(g, sprites[1], (byte) screenParams[35]);
      }

      
      // Title text [5] is centred at (viewWidth - width) >> 1, since the shift binds after the
      // subtraction; with a 176-pixel view and a 60-pixel title it starts at 58.
      if(screenParams[ 5] != -1)
      {
        width = TileMap2.measureText(screenParams[ 4], screenParams[ 5]);
        width = TileMap2.viewWidth - width >> 1;
        TileMap2.drawText(g, screenParams[ 5], width, 4, 0, 0, 0, screenParams[ 4]);
      }

      if((screenParams[ 2] & 0x4000) != 0)
      {
         drawMenu(2, g);
      }
      else if((screenParams[ 2] & 0x8000) != 0)
      {
         drawList(2, g);
      }

      if((screenParams[ 2] & 0x0800) != 0) drawHeader(g);

      // Both 0x200000 and 0x400000 must be set to draw corner icons; [3] bit 1 gives the right
      // icon, bits 4 or 8 one left icon, otherwise bit 2 another.
      if((screenParams[ 2] & 0x600000) == 0x600000)
      {
         if((screenParams[ 3] & 1) != 0)
            GameCore.drawImageRegion(g, sprites[0], screenParams[33], screenParams[38]-18, Graphics.TOP | Graphics.LEFT, 54, 0, 18, 18, Sprite.TRANS_NONE);

         if((screenParams[ 3] & 12) != 0)
         {
            GameCore.drawImageRegion(g, sprites[0], screenParams[34], screenParams[38]-18, Graphics.TOP | Graphics.LEFT, 126, 0, 18, 18, Sprite.TRANS_NONE);
         }
         else
         if((screenParams[ 3] & 2) != 0)
         {
            GameCore.drawImageRegion(g, sprites[0], screenParams[34], screenParams[38]-18, Graphics.TOP | Graphics.LEFT, 72, 0, 18, 18, Sprite.TRANS_NONE);
         }
      }

      // The repaint bit is cleared unless bit 0x100 asks for drawing every frame.
      if((screenParams[ 2] & 0x0100) == 0) screenParams[ 2] &= ~0x040;
      // Bit 0x20000 confirms right after the first painted frame.
      if((screenParams[ 2] & 0x20000) != 0) screenParams[ 2] |= 0x02;
   }

   
   /**
    * Consumes one pending key for the screen and returns true only when the screen asked to leave
    * to target -1. Screens with bit 0x40000 see the raw key in handleMenuAction first; menus and
    * lists then handle it, and only if they did not do key -202 and key -203 or FIRE act as cancel
    * or confirm as allowed by [3], while up and down move the selection.
    */
   private static boolean handleInput()
   {
      // The key is cleared before any other test, so each press is handled once even when the
      // screen is inactive.
      if(!TileMap2.keyPending) return false;
      TileMap2.keyPending = false;

      if(screenParams == null || (screenParams[ 2] & 0x01) == 0) return false;

      if((screenParams[ 2] & 0x040000) != 0)
      {
         if(handleMenuAction(TileMap2.keyCode, false, false))
         {
            return (Game.nextTarget == -1);
         }
      }

      boolean result = false;

      if((screenParams[ 2] & 0x4000) != 0)
      {
        result = drawMenu(0x03, null);
      }
      else if((screenParams[ 2] & 0x8000) != 0)
      {
        result = drawList(0x03, null);
      }

      // drawMenu and drawList return true only when handleMenuAction consumed the key, such as
      // left or right in an options menu.
      if(!result)
      if(TileMap2.keyCode == -202)
      {
         // [3] bits 2 or 4 let -202 cancel; otherwise bit 8 makes it confirm with the selected
         // item's target.
         if((screenParams[ 3] & 6) != 0)
         {
            screenParams[ 2] |= 0x04;
         }
         else if((screenParams[ 3] & 8) != 0)
         {
            // The high byte of the selected item, cast to a signed byte, becomes the confirm
            // target; 0xFF turns into -1, which leaves the menu system.
            if(menuItems != null) screenParams[ 0] = (byte) (menuItems[screenParams[20]] >> 8);

            screenParams[ 2] |= 0x02;
         }
      }
      else if(TileMap2.keyCode == -203 || TileMap2.keyCode == Canvas.FIRE)
      {
         if((screenParams[ 3] & 1) != 0)
         {
            if(menuItems != null) screenParams[ 0] = (byte) (menuItems[screenParams[20]] >> 8);

            screenParams[ 2] |= 0x02;
         }
      }
      else
      {
         // keyMode 2 moves up and 4 down, clamped to 0 and [14]-1; lists scroll in drawList
         // instead.
         if(TileMap2.keyMode == 0x02)
         {
            if((screenParams[ 2] & 0x4000) != 0)
            {
               screenParams[20]--;

               if(screenParams[20] <= 0) screenParams[20] = 0;
            }
         }
         else
         if(TileMap2.keyMode == 0x04)
         {
            if((screenParams[ 2] & 0x4000) != 0)
            {
               screenParams[20]++;

               if(screenParams[20] >= screenParams[14]) screenParams[20] = screenParams[14]-1;
            }
         }
      }

      // Any handled key asks for a repaint.
      screenParams[ 2] |= 0x060;

      return false;
   }

   
   /**
    * Draws a horizontal frame of 18-pixel cells: a cap, alternating middle tiles and the mirrored
    * cap. Width is rounded up to whole cells, so 60 gives 4 cells and 2 middles. An x of -1
    * centres the frame in the view; a selected frame shifts 4 pixels right unless only one row is
    * visible.
    */
   private static void drawFrameBar(Graphics g, int x, int y, int width, boolean selected)
   {
      if(x == -1)
         x = TileMap2.viewX + (TileMap2.viewWidth - (width + 18 - 1) / 18 * 18 >> 1);

      int drawX = x;

      if(selected && screenParams[15] != 1)
         drawX += 4;

      // The caps take two of the rounded cells, so widths up to 36 leave no middle.
      int middle = (width + 18 - 1) / 18 - 2;

      GameCore.drawImageRegion(g, sprites[0], drawX, y, Graphics.TOP | Graphics.LEFT, 0, 0, 18, 18, Sprite.TRANS_NONE);
      drawX += 18;

      for(int i = 0; i < middle; i++, drawX += 18)
      {
         GameCore.drawImageRegion(g, sprites[0], drawX, y, Graphics.TOP | Graphics.LEFT, 18 + i % 2 * 18, 0, 18, 18, Sprite.TRANS_NONE);
      }

      GameCore.drawImageRegion(g, sprites[0], drawX, y, Graphics.TOP | Graphics.LEFT, 0, 0, 18, 18, Sprite.TRANS_MIRROR);
   }

   
   /**
    * Prepares per-screen text arguments and flags before setupScreen reads the menu, and returns
    * the menu id to use, which some screens replace. setupScreen passes the record's id, or -1 for
    * screens without a menu.
    */
   private static int prepareMenu(int menu)
   {
      switch(Game.target)
      {
         // Screen 2 chooses its confirm target by optionFlags bit 0x01.
         case 2:
            if((optionFlags & 1) != 0)
               screenParams[0] = 3;
            else
               screenParams[0] = 17;
            break;

         // Screen 4 picks one of four menus: 1 or 2 without a link URL, 3 or 4 with one, the
         // higher of each pair when optionFlags bit 0x02 is set, which startLevel sets. [40] = 129
         // starts the key-sequence match in handleMenuAction.
         case 4:
            if((optionFlags & 1) != 0)
               optionFlags &= ~1;

            menu = linkUrl != null ? ((optionFlags & 2) != 0 ? 4 : 3) : ((optionFlags & 2) != 0 ? 2 : 1);
            screenParams[11] = 2048;
            screenParams[40] = 129;
            break;

         case 6:
            menu = 11;
            updateOptionText(5, 1, 0);
            return menu;

         // The argument is the best rating total kept at saveBuffer offset 9.
         case 7:
            TileMap2.setTextArg(0, 0, TileMap2.readInt(saveBuffer, 9), null, 0, 0);
            return menu;

         case 20:
            if((Game.flags & 0x4000) != 0)
            {
               screenParams[1] = 4;
               Game.flags &= ~0x4000;
            }
            // falls through

         case 8:
         {
            String name = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Name");
            TileMap2.setTextArg(0, 0, 0, name.toCharArray(), 0, name.length());
            String version = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Version");
            TileMap2.setTextArg(0, 0, 0, version.toCharArray(), 0, version.length());
            String vendor = ((MIDlet) Game.midlet).getAppProperty("MIDlet-Vendor");
            TileMap2.setTextArg(0, 0, 0, vendor.toCharArray(), 0, vendor.length());
            screenParams[18] = 0;
            break;
         }

         // Screen 14 checks bit 0 of the slot's first record byte: clear means no game, so a new
         // record is made and stored; set means the stored record is reloaded.
         case 14:
            saveSlot = 0;

            if((readSlotBits(saveSlot, 0, 8) & 1) == 0)
            {
               optionFlags &= ~2;
               newGame();
               writeSave();
               return menu;
            }

            reloadSave();
            return menu;

         case 16:
            updateCheatText(0, 0);
            return menu;

         case 17:
            menu = 23;
            return menu;

         // The argument is the rating total kept at saveData offset 5.
         case 18:
            TileMap2.setTextArg(0, 0, TileMap2.readInt(saveData, 5), null, 0, 0);
            return menu;

         // In-game pause screens get bit 0x10000000 so layoutMenu sizes a panel; the menu depends
         // on whether state 23 or the intro (12) is showing.
         case 22:
            menu = state != 23 && state != 12 ? 14 : 15;
            screenParams[2] |= 0x10000000;
            break;

         case 24:
            menu = 18;
            updateOptionText(1, 0, 0);
            screenParams[2] |= 0x10000000;
            break;

         // Other targets above 21 also get a panel; the rest keep the given menu id.
         default:
            if(Game.target > 21)
            {
               screenParams[2] |= 0x10000000;
               break;
            }
            return menu;
      }

      return menu;
   }

   
   /**
    * Applies screen-specific effects of a key or menu event and returns true when it consumed the
    * input. handleInput calls it with the raw key and no confirm or cancel for screens with bit
    * 0x40000; drawMenu mode 3 calls it with key 0 and the confirm or cancel result.
    */
   private static boolean handleMenuAction(int key, boolean confirm, boolean cancel)
   {
      switch(Game.target)
      {
         // Confirming the language screen sets the language from the selected row, 5 plus the row,
         // and reloads the texts.
         case 3:
            if(confirm)
            {
               TileMap2.languageIndex = screenParams[20];
               language = 5 + TileMap2.languageIndex;
               Game.releaseTexts();
               Game.loadTexts();
            }
            break;

         case 4:
         {
            // Key 0 comes from menu handling: each direction press is matched against the sequence
            // at dataInts[129] onward, whose length is dataInts[128]. A mismatch restarts at 129
            // and is checked again, so a wrong press equal to the first entry counts as step one.
            // With length 3 the match completes once [40] passes 131, and the screen confirms to
            // target 16.
            if(key == 0)
            {
               if(TileMap2.keyMode != dataInts[screenParams[40]])
                  screenParams[40] = 129;

               // key sequence from the data table
               if(TileMap2.keyMode == dataInts[screenParams[40]])
               {
                  screenParams[40]++;

                  if(screenParams[40] > 128 + dataInts[128])
                  {
                     screenParams[0] = 16;
                     screenParams[2] |= 2;
                     return true;
                  }
               }
               break;
            }

            // A confirm on item 1 with a link opens it through the platform and leaves the menu
            // system with target -1.
            if(key != -203 && key != Canvas.FIRE || linkUrl == null || screenParams[20] != 1)
               break;

            Game.nextTarget = -1;
            openUrl(Game.midlet, linkUrl);
            return true;
         }

         // Options screens: 6 from the title with sound and language rows, 24 in game with sound
         // only. Items are recognised by their text id: textBase + 2 is sound, textBase + 3
         // language.
         case 6:
         case 24:
         {
            int inGame;
            int textBase;
            int options;

            if(Game.target == 6)
            {
               inGame = 0;
               textBase = 1;
               options = 5;
            }
            else
            {
               inGame = 1;
               textBase = 0;
               options = 1;
            }

            // Cancel restores the in-game text from its snapshot and stores option flags and
            // language in the save header.
            if(cancel)
            {
               if(inGame != 0)
                  updateOptionText(1, 0, 3);

               writeHeader();
               break;
            }

            // Only a left or right press without up or down changes a value.
            if((TileMap2.keyMode & 0x18) != 0 && (TileMap2.keyMode & 6) == 0)
            {
               screenParams[2] |= 0x40;
               int item = menuItems[screenParams[20]] & 0xff;
               int itemId = textBase + 2;

               if(item == itemId++)
               {
                  // Unmuting on the title screen restarts its music at once.
                  boolean muted = GameCore.toggleMute();

                  if(inGame == 0 && !muted)
                     requestMusic(screenParams[26], 6);

                  updateOptionText(options, textBase, 2);
                  drawMenu(4, null);
               }

               // Language cycles 5 to 9 and wraps, so 9 plus one gives 5; texts, char table,
               // option line and menu width are rebuilt in that order, since each step reads the
               // text the previous one loaded.
               if(inGame == 0 && item == itemId)
               {
                  if((TileMap2.keyMode & 8) != 0)
                  {
                     language--;

                     if(language < 5)
                        language = 9;
                  }
                  else
                  {
                     language++;

                     if(language > 9)
                        language = 5;
                  }

                  unloadTexts();
                  TileMap2.languageIndex = language - 5;
                  Game.releaseTexts();
                  Game.loadTexts();
                  updateCharTable();
                  updateOptionText(options, textBase, 0);
                  drawMenu(4, null);
                  Game.flags |= 0x100000;
               }

               return true;
            }
            break;
         }

         // Confirm on screen 17 unmutes and reports the choice, cancel mutes; confirm on 25 sets
         // state 2 with hudFlags bit 0x02, which updateGame turns into target 15.
         case 9:
         case 17:
         case 25:
            if(confirm)
            {
               if(Game.target == 17)
               {
                  GameCore.setMuted(false);
                  Game.applySoundChoice(true);
                  break;
               }

               if(Game.target == 25)
               {
                  state = 2;
                  hudFlags |= 2;
               }
               break;
            }

            if(cancel && Game.target == 17)
               GameCore.setMuted(true);
            break;

         // Confirming item 1 clears record bit 0, so screen 14 starts a new game next time.
         case 10:
            if(confirm && screenParams[20] == 1)
            {
               saveData[0] &= ~1;
               writeSave();
            }
            break;

         // Cheat screen: row 0 picks a level 0 to 21, rows 1 to 4 toggle flags held in each item's
         // high byte. Cancel commits them; a level choice n of 1 or more is stored as n + 9, so 3
         // becomes 12 and 0 stays 0.
         case 16:
            if(cancel)
            {
               setCheats(screenParams[11] + (screenParams[11] >= 1 ? 9 : 0), (menuItems[1] & 0xff00) >> 8 == 1, (menuItems[2] & 0xff00) >> 8 == 1,
                     (menuItems[3] & 0xff00) >> 8 == 1, (menuItems[4] & 0xff00) >> 8 == 1);
               break;
            }

            if((TileMap2.keyMode & 0x18) != 0 && (TileMap2.keyMode & 6) == 0)
            {
               screenParams[2] |= 0x40;
               int item;

               // Right sets a row's high byte to 1, left to 0, keeping its text id.
               if((item = screenParams[20]) > 0)
               {
                  menuItems[item] = (short) ((((TileMap2.keyMode & 8) != 0 ? 0 : 1) << 8) + (menuItems[item] & 0xff));
                  updateCheatText(screenParams[11], 2);
                  break;
               }

               if((TileMap2.keyMode & 8) != 0)
               {
                  screenParams[11]--;

                  if(screenParams[11] < 0)
                     screenParams[11] = 0;
               }
               else
               {
                  screenParams[11]++;

                  if(screenParams[11] >= 22)
                     screenParams[11] = 21;
               }

               updateCheatText(screenParams[11], 2);
            }
            break;

         // Confirm on 26 sets state 2 (save and leave), on 27 state 6 (back to the level kept in
         // slot 26).
         case 26:
            if(confirm)
               state = 2;
            break;

         case 27:
            if(confirm)
               state = 6;
            break;

         default:
            break;
      }

      return false;
   }

   
   /**
    * Draws the header part of special screens: a gradient for screen 4, and for screens 8 and 20
    * one page of text at a time.
    */
   private static void drawHeader(Graphics g)
   {
      int lineHeight = TileMap2.fontHeight(screenParams[4]);

      switch(Game.target)
      {
         case 4:
            TileMap2.fillGradient(g, 0, 0, TileMap2.viewWidth, TileMap2.viewHeight, 59135, 14589067, 16);
            break;

         case 8:
         case 20:
         {
            int pos;

            // [18] is the first line of the page; running past the last line marks cancel so the
            // screen closes after its last page.
            if((pos = screenParams[18]) < 0)
            {
               pos = 0;
            }
            else if(pos >= TileMap2.textOffsets.length)
            {
               pos = TileMap2.textOffsets.length - 1;
               screenParams[2] |= 4;
            }

            int first = pos;
            int count = 0;

            // a page of text ends at a '$' line
            while(pos < TileMap2.textOffsets.length && TileMap2.textChars[TileMap2.textOffsets[pos] & 0xffff] != '$')
            {
               pos++;
               count++;
            }

            // Every 18th frame the page advances to the line after its '$' terminator.
            if(TileMap2.frameCounter != 0 && TileMap2.frameCounter % 18 == 0)
               screenParams[18] = pos + 1;

            // The first call, with no Graphics, only supplies the wrapped line count so the page
            // can be centred vertically.
            int lines = TileMap2.drawText(null, first, 0, 0, 11, count << 24 | TileMap2.viewWidth, 0, 0);
            TileMap2.drawText(g, first, TileMap2.viewWidth >> 1, TileMap2.viewHeight - lineHeight * lines >> 1, 11, count << 24 | TileMap2.viewWidth, 0, 0);
            return;
         }

         default:
            break;
      }
   }

   
   /**
    * Loads the screen's text bank, (id & 0xff) + 128, and remembers its tables; -1 means the
    * screen has no text. Bit 0x80000000 also reserves the copy used by copyText.
    */
   private static void updateCharTable()
   {
      if(screenParams[9] == -1)
         return;

      TileMap2.loadTexts((screenParams[9] & 0xff) + 128);
      charTable = TileMap2.textChars;
      charIndex = TileMap2.textOffsets;

      if((screenParams[2] & 0x80000000) != 0)
         textBackup = new char[TileMap2.textChars.length];
   }

   
   private static void unloadTexts()
   {
      TileMap2.unloadTexts();
      charTable = null;
      charIndex = null;
      textBackup = null;
   }

   
   /**
    * Sets the view size and recentres the corner icons on the full screen using the saved play
    * view size; a 240-pixel screen with a 176-pixel saved width puts the left icon at 32 and the
    * right one at 190.
    */
   private static void resizePanel(int width, int height, boolean flag)
   {
      TileMap2.setViewSize(width, height, flag);
      int left = TileMap2.screenWidth - savedWidth >> 1;
      screenParams[34] = left;
      screenParams[33] = left + savedWidth - 18;
      screenParams[38] = (TileMap2.screenHeight - savedHeight >> 1) + savedHeight;
   }

   
   /**
    * Copies all of TileMap2.textChars into textBackup when backup is true, or back again
    * otherwise; textBackup must exist and be at least as long.
    */
   private static void copyText(boolean backup)
   {
      char[] target;
      char[] source;

      if(backup)
      {
         target = textBackup;
         source = TileMap2.textChars;
      }
      else
      {
         target = TileMap2.textChars;
         source = textBackup;
      }

      for(int i = 0; i < TileMap2.textChars.length; i++)
         target[i] = source[i];
   }

   
   /**
    * Mode 0 snapshots the text before filling arguments, mode 2 restores the snapshot and fills
    * again, mode 3 only restores. Arguments start at line textBase + 2: options bit 0x01 adds the
    * sound text (textBase when on, textBase + 1 when muted), bit 0x04 the current language's name,
    * whose text id is the language number.
    */
   private static void updateOptionText(int options, int textBase, int mode)
   {
      if(mode == 0)
      {
         copyText(true);

         if(mode == 1)
            return;
      }
      else
      {
         copyText(false);

         if(mode == 3)
            return;
      }

      int line = textBase + 2;

      if((options & 1) != 0)
      {
         int text = !GameCore.isMuted() ? textBase : textBase + 1;
         TileMap2.setTextArg(line++, 0, 0, TileMap2.textChars, TileMap2.textOffsets[text] & 0xffff, TileMap2.textOffsets[text] >> 16);
      }

      if((options & 4) != 0)
         TileMap2.setTextArg(line, 0, 0, TileMap2.textChars, TileMap2.textOffsets[language] & 0xffff, TileMap2.textOffsets[language] >> 16);
   }

   
   /**
    * Fills the cheat screen text: the level split into two numbers by splitLevel, then for rows 1
    * to 4 text 1 when off and text 2 when on. Mode 0 takes a fresh snapshot; any other mode
    * restores it first.
    */
   private static void updateCheatText(int level, int mode)
   {
      copyText(mode == 0);
      int split = splitLevel(level);
      TileMap2.setTextArg(3, 0, split >> 16, null, 0, 0);
      TileMap2.setTextArg(3, 0, split & 0xffff, null, 0, 0);

      for(int i = 1; i < 5; i++)
      {
         int text;

         if(menuItems != null)
            text = (menuItems[i] & 0xff00) >> 8 == 0 ? 1 : 2;
         else
            text = 1;

         TileMap2.setTextArg(3 + i, 0, 0, TileMap2.textChars, TileMap2.textOffsets[text] & 0xffff, TileMap2.textOffsets[text] >> 16);
      }
   }

   
   /**
    * Scrolling text for screens with bit 0x8000. Mode 0 measures and lays out, mode 2 draws from
    * line [16] with arrows, mode 3 scrolls; every mode returns false so handleInput still sees the
    * key.
    */
   private static boolean drawList(int mode, Graphics g)
   {
      if(mode == 0)
      {
         screenParams[16] = 0;
         // Text width leaves an 18-pixel cell and [36] padding on both sides.
         screenParams[17] = TileMap2.viewWidth - 18 - screenParams[36] * 2;
         int format = 0xff000000 | screenParams[17];
         screenParams[14] = TileMap2.drawText(null, screenParams[13], 0, 0, 11, format, 0, screenParams[4]);
         // [14] first holds the total line count, then the largest scroll offset: 12 lines with 5
         // visible give 7.
         int visible = layoutMenu(0);
         screenParams[14] -= visible;
         // The format word carries the visible line count in bits 16-23 next to the width.
         screenParams[11] = 0xff000000 | (visible & 0xff) << 16 | screenParams[17];
         return false;
      }

      if(mode == 2)
      {
         TileMap2.drawText(g, screenParams[13], (TileMap2.viewWidth >> 1) - 1, screenParams[19], 11, screenParams[11], screenParams[16], screenParams[4]);

         // Up arrow when scrolled down, down arrow while lines remain below.
         if(screenParams[16] > 0)
         {
            TileMap2.drawChar(g, '\u00b2', TileMap2.viewWidth - screenParams[44] - TileMap2.drawChar(null, '\u00b2', 0, 0, screenParams[4], -1), screenParams[31] + screenParams[45],
                  screenParams[4], -1);
         }

         if(screenParams[16] < screenParams[14])
         {
            TileMap2.drawChar(g, '\u00b0', TileMap2.viewWidth - screenParams[44] - TileMap2.drawChar(null, '\u00b0', 0, 0, screenParams[4], -1),
                  TileMap2.viewHeight - screenParams[32] - 2 - screenParams[45] - 6 - 1, screenParams[4], -1);
         }
         return false;
      }

      if(mode != 3)
         return false;

      if(TileMap2.keyMode == 2)
      {
         if(screenParams[16] <= 0)
            return false;

         screenParams[16]--;
      }
      else
      {
         if(TileMap2.keyMode != 4 || screenParams[16] >= screenParams[14])
            return false;

         screenParams[16]++;
      }

      return false;
   }

   
   /**
    * Selectable menu for screens with bit 0x4000. Mode 0 resets the selection and lays out, mode 4
    * recomputes width and layout keeping the selection, mode 2 draws, and mode 3 hands confirm
    * (-203 or FIRE) or cancel (-202) to handleMenuAction.
    */
   private static boolean drawMenu(int mode, Graphics g)
   {
      int rowHeight = 2 * screenParams[37] + TileMap2.fontHeight(screenParams[4]);

      if(mode == 0 || mode == 4)
      {
         if(mode == 0)
         {
            // Framed menus overlap rows by 3 pixels.
            screenParams[21] = (screenParams[2] & 0x800000) != 0 ? -3 : 0;
            screenParams[20] = 0;
            screenParams[14] = menuItems.length;
         }

         screenParams[17] = 0;

         for(int i = 0; i < menuItems.length; i++)
         {
            int width;

            // Width is that of the widest item plus [36] padding each side, with 20 more for side
            // markers when bits 0xc000000 ask for them.
            if((width = TileMap2.measureText(screenParams[4], menuItems[i] & 0xff)) > screenParams[17])
               screenParams[17] = width;
         }

         screenParams[17] += 2 * screenParams[36];

         if((screenParams[2] & 0xc000000) != 0)
            screenParams[46] = 20;

         int maxWidth;

         // Unframed menus are clamped to the view width minus padding.
         if((screenParams[2] & 0x800000) == 0 && (maxWidth = TileMap2.viewWidth - 2 * screenParams[36]) < screenParams[17])
            screenParams[17] = maxWidth;

         layoutMenu(screenParams[37]);
      }
      else if(mode == 2)
      {
         int selectedY = 0;
         // The first row keeps the selection visible: with 4 visible rows and item 6 selected,
         // rows start at item 3.
         int first = screenParams[20] < screenParams[15] ? 0 : screenParams[20] - screenParams[15] + 1;
         int width;
         int left;
         int step;

         if((screenParams[2] & 0x800000) == 0)
         {
            width = screenParams[17] + screenParams[46];
            left = TileMap2.viewWidth - width >> 1;
            step = rowHeight;
         }
         else
         {
            // Framed menus round width up to whole 18-pixel cells.
            width = (screenParams[17] + screenParams[46] + 18 - 1) / 18 * 18;
            left = TileMap2.viewWidth - width >> 1;
            step = 18;
            int frameY = screenParams[19];

            if((screenParams[2] & 0x800000) != 0)
            {
               for(int item = first, row = 0; row < screenParams[15] && item < menuItems.length; item++, row++, frameY += 18 + screenParams[21])
               {
                  if(item == screenParams[20])
                     selectedY = frameY;
                  else
                     drawFrameBar(g, TileMap2.viewX + left, TileMap2.viewY + frameY, width, item == screenParams[20]);
               }

               // the selected frame is drawn last, on top of the others
               drawFrameBar(g, TileMap2.viewX + left, TileMap2.viewY + selectedY, width, true);
            }
         }

         int y = screenParams[19];

         for(int item = first, row = 0; row < screenParams[15] && item < menuItems.length; item++, row++, y += step + screenParams[21])
         {
            if(item == screenParams[20])
               selectedY = y;
            else
               TileMap2.drawText(g, menuItems[item] & 0xff, (TileMap2.viewWidth >> 1) - 1, y + screenParams[37], 11, 0, 0, screenParams[4]);
         }

         // Framed menus with several items shift the selected text by the same 4 pixels as its
         // frame.
         int indent = (screenParams[2] & 0x800000) != 0 && screenParams[14] > 1 ? 4 : 0;

         // Bit 0x4000000 shows a marker left of the selected row, 0x8000000 markers on both sides
         // that move with bit 1 of frameCounter; otherwise a colour bar marks the selection when
         // there is a choice.
         if((screenParams[2] & 0xc000000) != 0)
         {
            if((screenParams[2] & 0x4000000) != 0)
            {
               TileMap2.drawChar(g, '\u00b1', left + indent + 1, selectedY + screenParams[37], 0, -1);
            }
            else
            {
               TileMap2.drawChar(g, '\u00b3', left + indent + (TileMap2.frameCounter & 2), selectedY + screenParams[37], 0, -1);
               TileMap2.drawChar(g, '\u00b1', left + indent + width - 10 - (TileMap2.frameCounter & 2), selectedY + screenParams[37], 0, -1);
            }
         }
         else if(screenParams[14] > 1)
         {
            g.setColor(screenParams[8]);
            g.fillRect(TileMap2.viewX + 2, TileMap2.viewY + selectedY, TileMap2.viewWidth - 4, step);
         }

         // The selected item is drawn last so it sits above its highlight.
         TileMap2.drawText(g, menuItems[screenParams[20]] & 0xff, indent + (TileMap2.viewWidth >> 1) - 1, selectedY + screenParams[37], 11, 0, 0, screenParams[4]);

         // Scroll arrows blink off on every 20th frame and show only when not every item fits.
         if(screenParams[15] != menuItems.length && TileMap2.frameCounter % 20 != 0)
         {
            if(first > 0)
               TileMap2.drawChar(g, '\u00b2', 0, screenParams[19] - (6 + 2 * screenParams[45]), 0, TileMap2.viewWidth);

            if(screenParams[20] < menuItems.length - 1)
               TileMap2.drawChar(g, '\u00b0', 0, y + screenParams[45] + 2, 0, TileMap2.viewWidth);
         }
      }
      else if(mode == 3)
      {
         return handleMenuAction(0, TileMap2.keyCode == -203 || TileMap2.keyCode == Canvas.FIRE, TileMap2.keyCode == -202);
      }

      return false;
   }

   
   /**
    * Fits [15] rows of the given padding between margins [31] and [32], sets [19] to the first
    * row's y and returns the rows shown. If rows overflow, two arrow bands of 6 + 2*[45] pixels
    * are reserved: with 100 pixels of space, [45] = 0, 18-pixel rows and no gap, (100 - 12)/18
    * gives 4 rows.
    */
   private static int layoutMenu(int padding)
   {
      int rowHeight = 2 * padding + TileMap2.fontHeight(screenParams[4]);
      screenParams[19] = 0;

      // A zero row limit means all rows.
      if(screenParams[15] == 0)
         screenParams[15] = screenParams[14];

      if((screenParams[2] & 0x10000000) != 0)
      {
         // The panel is the content width plus 4, rounded down to even so 41 becomes 40, and tall
         // enough for the rows plus 4.
         panelWidth = screenParams[17] + screenParams[46] + 4 >> 1 << 1;
         panelHeight = screenParams[15] * rowHeight + 4;
         resizePanel(panelWidth, panelHeight, false);
      }

      int visible = screenParams[15];
      int step = (screenParams[2] & 0x800000) != 0 ? 18 : rowHeight;
      int total = screenParams[14] * (step + screenParams[21]) - screenParams[21];
      int space = TileMap2.viewHeight - screenParams[31] - screenParams[32];

      if(total > space || screenParams[14] > screenParams[15])
      {
         int arrows;

         if(total > space)
         {
            arrows = 2 * (6 + 2 * screenParams[45]);

            if((visible = (space - arrows) / (step + screenParams[21])) > screenParams[15])
               visible = screenParams[15];
         }
         else
         {
            arrows = 2 * (6 + 2 * screenParams[45]);
            visible = screenParams[15];
         }

         screenParams[19] += 6 + 2 * screenParams[45];
         total = arrows + ((step + screenParams[21]) * visible - screenParams[21]);
      }

      // Alignment 14 places the rows against the bottom margin; initScreen sets 15, which centres
      // them.
      if(screenParams[41] == 14)
         screenParams[19] += TileMap2.viewHeight - (screenParams[32] + total);
      else
         screenParams[19] += screenParams[31] + (space - total) / 2 + padding;

      return visible;
   }

   
   /**
    * Loads all level tables by resource id and the hint text bank 133, then creates entities and
    * common animations; unloadLevelData reverses it.
    */
   static void loadLevelData()
   {
      npcInfo = TileMap2.loadInts(298);
      itemInfo = TileMap2.loadInts(306);
      animTable = TileMap2.loadShorts(302);
      frameTable = TileMap2.loadShorts(307);
      enemyTable = TileMap2.loadShorts(297);
      pickupTable = TileMap2.loadShorts(305);
      TileMap2.loadBytes(309);
      extraBytes = TileMap2.loadBytes(308);
      levelTable = TileMap2.loadShorts(299);
      eventTable = TileMap2.loadBytes(296);
      TileMap2.loadTexts(133);
      hintText = TileMap2.textChars;
      hintIndex = TileMap2.textOffsets;
      createEntities();
      loadCommonAnims();
   }

   
   static void unloadLevelData()
   {
      npcInfo = null;
      itemInfo = null;
      animTable = null;
      frameTable = null;
      enemyTable = null;
      pickupTable = null;
      extraBytes = null;
      levelTable = null;
      eventTable = null;
      hintText = null;
      hintIndex = null;
      releaseEntities();
   }

   
   /**
    * Creates the hero and 16 creatures; every animation handle starts at -1.
    */
   private static void createEntities()
   {
      images = new ImageSet[2];
      animIds = new int[19];
      playerParams = new int[12];
      entities = new Entity[17];
      entities[0] = new PlayerSprite();

      for(int i = 0; i < 16; i++)
         entities[1 + i] = new Creature(1 + i);

      for(int i = 0; i < animIds.length; i++)
         animIds[i] = -1;

      releaseAnims(true);
   }

   
   /**
    * Releases every animation and image, disposes every entity and drops the arrays.
    */
   private static void releaseEntities()
   {
      releaseAnims(true);

      if(entities != null)
      {
         for(int i = 0; i < entities.length; i++)
         {
            if(entities[i] != null)
            {
               entities[i].dispose();
               entities[i] = null;
            }
         }
      }

      entities = null;
      images = null;
      animIds = null;
      playerParams = null;
   }

   
   /**
    * Runs one loading step per call so paintGame can show progress between them: 0 resets
    * animations and creates the player and effect table, 1 loads the map and sizes the spawn
    * arrays, 2 loads spawn animations, 3 fills spawn slots and starts the level. Level changes set
    * loadProgress to 1, skipping step 0 and keeping the player.
    */
   private static void advanceLoading()
   {
      switch(loadProgress)
      {
         case 0:
            releaseAnims(false);
            createPlayer();
            createEffects(15);
            break;

         case 1:
            loadLevel();
            countSpawns();
            break;

         case 2:
            scanSpawns(2);
            scanSpawns(3);
            break;

         case 3:
            startLevel();
            break;

         default:
            break;
      }

      loadProgress++;
   }

   
   /**
    * Releases image sets and animation handles; with all false the two image sets and the first
    * three animations, loaded by loadCommonAnims, stay.
    */
   private static void releaseAnims(boolean all)
   {
      if(images != null)
      {
         for(int i = all ? 0 : 2; i < images.length; i++)
         {
            GameCore.releaseImageSet(images[i]);
            images[i] = null;
         }
      }

      if(animIds != null)
      {
         for(int i = all ? 0 : 3; i < animIds.length; i++)
         {
            TileMap2.releaseAnim(animIds[i], 3);
            animIds[i] = -1;
         }
      }
   }

   
   /**
    * Loads the two shared image sets and animation numbers 0 to 2 from the first three animTable
    * pairs, with no set (-1).
    */
   private static void loadCommonAnims()
   {
      images[0] = GameCore.loadImageSet(27, 0);
      images[1] = GameCore.loadImageSet(45, 0);
      int pos = 0;

      for(int i = 0; i < 3; i++)
      {
         animIds[i] = TileMap2.loadAnim(animTable[pos + 0], -1, 3);
         pos += 2;
      }
   }

   
   /**
    * Counts map objects that can spawn something and sizes the spawn arrays. Each object has 5
    * shorts: a type word (type in bits 13-15) then x1, y1, x2, y2. Type 0x8000 counts when its
    * creature index in bits 5-12 is not 0, type 0xC000 when bit 0x1000 is clear.
    */
   private static void countSpawns()
   {
      int count = 0;
      int pos = 0;

      for(int i = 0; i < TileMap2.mapObjectCount; i++)
      {
         int type;

         if((type = TileMap2.mapObjects[pos] & 0xe000) == 32768 && (TileMap2.mapObjects[pos] & 0x1fe0) >> 5 != 0
               || type == 49152 && (TileMap2.mapObjects[pos] & 0x1000) == 0)
         {
            count++;
         }

         pos += 5;
      }

      spawnFlags = new int[count];
      spawnLife = new int[count];
      spawnEvent = new int[count];
      spawnX = new short[count];
      spawnY = new short[count];

      // Every slot starts inactive; scanSpawns pass 3 clears the flag for each slot it fills, and
      // slots left over for skipped objects stay inactive.
      for(int i = 0; i < count; i++)
         spawnFlags[i] = 1;

      for(int i = 0; i < 16; i++)
      {
         Creature npc;

         if((npc = (Creature) entities[1 + i]) != null)
            npc.activate();
      }
   }

   
   /**
    * Releases level animations from index 3 and the creatures' level data; with all also the
    * common animations and the hero. Spawn arrays are dropped in both cases.
    */
   private static void unloadEntities(boolean all)
   {
      for(int i = 3; i < animIds.length; i++)
      {
         TileMap2.releaseAnim(animIds[i], 3);
         animIds[i] = -1;
      }

      for(int i = 0; i < 16; i++)
      {
         if(entities[1 + i] != null)
            entities[1 + i].dispose(all);
      }

      if(all)
      {
         for(int i = 0; i < 3; i++)
         {
            TileMap2.releaseAnim(animIds[i], 3);
            animIds[i] = -1;
         }

         for(int i = 0; i < 1; i++)
         {
            if(entities[0] != null)
               entities[0].dispose(all);
         }
      }

      spawnFlags = null;
      spawnLife = null;
      spawnEvent = null;
      spawnX = null;
      spawnY = null;
   }

   
   /**
    * Walks the map objects countSpawns counted and skips those whose save bit says they were taken
    * before. Pass 2 loads the needed animations, also a linked creature type's, and pass 3 stores
    * spawn point, kind, index, life and save bit into consecutive slots.
    */
   private static void scanSpawns(int pass)
   {
      int found = 0;
      int event = -1;
      int index = -1;
      int kind = -1;
      short anim = -1;
      short animSet = -1;
      int life = 0;
      int slot = 0;
      int pos = 0;

      for(int i = 0; i < TileMap2.mapObjectCount; i++, pos += 5)
      {
         int data = TileMap2.mapObjects[pos] & 0x1fff;

         switch(TileMap2.mapObjects[pos] & 0xe000)
         {
            case 32768:
               if((index = (data & 0x1fe0) >> 5) == 0)
                  continue;

               // npcInfo field 3 bit 0x01 gives kind 2 instead of 1; bit 0x02 marks a creature the
               // level needs, setting levelFlags 0x400.
               kind = (npcInfo[index * 4 + 3] & 1) != 0 ? 2 : 1;
               // Save-bit index for the creature: the level's base from levelInfo plus the 5-bit
               // number in the object, with the slot-28 byte (levelAt minus 80) as the level.
               event = itemEventIndex(levelAt(28) - 80, data & 0x1f);

               if((npcInfo[index * 4 + 3] & 2) != 0)
               {
                  levelFlags |= 0x400;
                  hudFlags &= ~0x4000;
               }

               // A set bit means taken before; for a needed creature this records levelFlags
               // 0x800, which onExit checks for type 16 levels.
               if(TileMap2.testBit(saveData, event, 0, 1, itemBitsOffset))
               {
                  if((levelFlags & 0x400) != 0)
                     levelFlags |= 0x800;

                  continue;
               }

               anim = enemyTable[index * 16 + 0];
               animSet = animTable[anim * 2 + 1];
               // Stored life is ten times the table value.
               life = enemyTable[index * 16 + 6] * 10;
               found = 1;
               break;

            case 49152:
               kind = 3;
               index = (data & 0xfc0) >> 6;

               // Objects with bit 0x1000 were not counted; pickups with itemInfo bit 0x2000 were
               // counted, so their slot stays inactive.
               if((data & 0x1000) != 0 || (itemInfo[index * 2 + 0] & 0x2000) != 0)
                  continue;

               event = baseEventIndex(levelAt(28) - 80, data & 0x3f);

               // Pickup bits start at record byte 132, where loadSave places the base-object bit
               // area.
               if(TileMap2.testBit(saveData, event, 0, 1, 132))
                  continue;

               anim = pickupTable[index * 5 + 0];
               animSet = animTable[anim * 2 + 1];
               life = 0;
               found = 1;
               break;

            default:
               break;
         }

         if(found != 0)
         {
            found = 0;

            if(anim == -1)
               return;

            switch(pass)
            {
               case 2:
                  if(animIds[anim] == -1)
                  {
                     short animId = animTable[anim * 2 + 0];
                     animIds[anim] = TileMap2.loadAnim(animId, animSet, 3);
                  }

                  if(kind == 1 && (index = enemyTable[index * 16 + 9]) != -1)
                  {
                     anim = enemyTable[index * 16 + 0];
                     animSet = animTable[anim * 2 + 1];
                     short animId = animTable[anim * 2 + 0];
                     animIds[anim] = TileMap2.loadAnim(animId, animSet, 3);
                  }
                  break;

               case 3:
               {
                  // The spawn point is the horizontal centre of the object's box, one pixel above
                  // its bottom edge.
                  int x = TileMap2.mapObjects[pos + 1] + TileMap2.mapObjects[pos + 3] >> 1;
                  int y = TileMap2.mapObjects[pos + 4] - 1;
                  spawnX[slot] = (short) x;
                  spawnY[slot] = (short) y;
                  // Writing the whole word clears bit 1, making the slot spawnable; the entity
                  // field stays 0 until spawned.
                  spawnFlags[slot] = (kind & 0xff) << 24 | (index & 0xff) << 8;
                  spawnLife[slot] = life;
                  spawnEvent[slot] = event;
                  slot++;
                  break;
               }

               default:
                  break;
            }
         }
      }
   }

   
   /**
    * Marks a creature's spawn slot inactive so it never respawns; creatures not from a slot have
    * slot -1.
    */
   static void markDefeated(Creature npc)
   {
      if(npc.slot != -1)
         spawnFlags[npc.slot] |= 1;
   }

   
   /**
    * Spawns and despawns creatures around the camera each frame. The active area is the camera
    * rectangle from sysMapInfo grown by 36 pixels each side, and downward by the hero's offset
    * when negative: a camera at x 100, 176 wide, gives 64 to 312. Type 0 map objects are regions;
    * slots inside a region touching the area are in range (bit 4). Live slots out of range
    * despawn, saving health and position; active, not live slots in range spawn.
    */
   static void updateSpawns()
   {
      int layer = 22 * TileMap2.activeMap;
      int left = TileMap2.sysMapInfo[layer + 10] - 36;
      int top = TileMap2.sysMapInfo[layer + 11] - 36;
      int right = left + TileMap2.sysMapInfo[layer + 12] + 72;
      int bottom = top + TileMap2.sysMapInfo[layer + 13] - (hero.offsetY < 0 ? hero.offsetY : 0) + 72;

      for(int i = 0; i < spawnFlags.length; i++)
         spawnFlags[i] &= ~4;

      for(int i = 0; i < 16; i++)
      {
         Creature npc;

         // Creatures not tied to a slot are cleared once they leave the area, and the boss bar
         // hides if it was tracking one.
         if((npc = (Creature) entities[1 + i]) != null && npc.slot == -1 && (npc.status & 0x400) == 0)
         {
            int x = npc.posX >> 8;
            int y = npc.posY >> 8;

            if(right < x || bottom < y || left > x || top > y)
            {
               if(npc.maxHealth >= bossBar[3] && bossBar[2] == npc.health)
                  bossBar[3] = 0;

               npc.clearState();
            }
         }
      }

      int pos = 0;

      for(int i = 0; i < TileMap2.mapObjectCount; i++)
      {
         // Type 0 objects are region boxes; either branch advances one object of 5 shorts.
         if((TileMap2.mapObjects[pos] & 0xe000) == 0)
         {
            pos++;
            short x1 = TileMap2.mapObjects[pos++];
            short y1 = TileMap2.mapObjects[pos++];
            short x2 = TileMap2.mapObjects[pos++];
            short y2 = TileMap2.mapObjects[pos++];

            if(right >= x1 && bottom >= y1 && left <= x2 && top <= y2)
            {
               for(int k = 0; k < spawnFlags.length; k++)
               {
                  // Bits 1 and 4 clear: the slot is active and not yet marked.
                  if((spawnFlags[k] & 5) == 0 && spawnX[k] >= x1 && spawnX[k] <= x2 && spawnY[k] >= y1 && spawnY[k] <= y2)
                     spawnFlags[k] |= 4;
               }
            }
         }
         else
         {
            pos += 5;
         }
      }

      for(int i = 0; i < spawnFlags.length; i++)
      {
         if((spawnFlags[i] & 1) == 0 && (spawnFlags[i] & 2) != 0 && (spawnFlags[i] & 4) == 0)
         {
            int entity = spawnFlags[i] >> 16 & 0xff;
            Creature npc = (Creature) entities[entity];

            if(((npc.flags2 & 0x800) == 0 || (npc.status & 0x2000000) != 0) && (npc.status & 0x400) == 0
                  && (npc.flags & 0x40) == 0)
            {
               // State bits 0xc move the creature ahead by its pending counter so it reappears
               // where that motion would end.
               if((npc.state & 0xc) != 0)
               {
                  npc.posX += npc.counter * npc.velX;
                  npc.posY += npc.counter * npc.velY;
               }

               spawnLife[i] = npc.health;

               // Creatures with flags2 bit 0x200 respawn at their start point instead of where
               // they left.
               if((npc.flags2 & 0x200) != 0)
               {
                  spawnX[i] = (short) (npc.startX >> 8);
                  spawnY[i] = (short) (npc.startY >> 8);
               }
               else
               {
                  spawnX[i] = (short) (npc.posX >> 8);
                  spawnY[i] = (short) (npc.posY >> 8);
               }

               npc.clearState();
               onNpcHit(-1, null);
               spawnFlags[i] &= ~2;

               if(npc.maxHealth >= bossBar[3] && bossBar[2] == npc.health)
                  bossBar[3] = 0;

               if((npc.status & 0x20000) != 0)
                  markDefeated(npc);
            }
         }
      }

      for(int i = 0; i < spawnFlags.length; i++)
      {
         // Bits 0x01 and 0x10 clear, not live and in range: spawn now.
         if((spawnFlags[i] & 0x11) == 0 && (spawnFlags[i] & 2) == 0 && (spawnFlags[i] & 4) != 0)
         {
            int kind = spawnFlags[i] >> 24 & 0xff;
            int index = spawnFlags[i] >> 8 & 0xff;
            int entity;

            // With no free creature, the remaining slots wait for a later frame.
            if((entity = spawnNpc(spawnX[i] << 8, spawnY[i] << 8, kind, -1, index, spawnEvent[i])) == -1)
               return;

            Creature npc = (Creature) entities[entity];
            npc.slot = (byte) i;
            npc.variant = spawnEvent[i];
            npc.health = spawnLife[i];
            // The entity index goes into bits 16-23 so the despawn pass can find the creature.
            spawnFlags[i] &= ~0xff0000;
            spawnFlags[i] |= (entity & 0xff) << 16;
            spawnFlags[i] |= 2;
         }
      }
   }

   
   /**
    * Binds an entity to animation data by handle and restarts it with -65536.
    */
   static void assignAnim(int type, int entity, int anim)
   {
      entities[entity].kind = type;
      entities[entity].animBytes = (byte[]) TileMap2.animData[anim];
      entities[entity].startAnim(-65536);
   }

   
   /**
    * True if any creature lacks status bit 0x08, the in-use bit spawnNpc looks for.
    */
   public static boolean hasFreeSlot()
   {
      for(int i = 0; i < 16; i++)
      {
         Creature npc;

         if(((npc = (Creature) entities[1 + i]).status & 8) == 0)
            return true;
      }

      return false;
   }

   
   /**
    * Counts creatures with both status bits 0x008 and 0x200 set (0x208 is 520).
    */
   public static int countActive()
   {
      int count = 0;

      for(int i = 0; i < 16; i++)
      {
         Creature npc;

         if(((npc = (Creature) entities[1 + i]).status & 0x208) == 520)
            count++;
      }

      return count;
   }

   
   /**
    * Allocates the effect table with every slot free and the counters at zero.
    */
   private static void createEffects(int size)
   {
      effectPos = new int[size];
      effectData = new int[size];

      for(int i = 0; i < effectPos.length; i++)
         effectPos[i] = -1;

      effectSlot = 0;
      sparkCount = 0;
      effectCount = 0;
   }

   
   private static void releaseEffects()
   {
      effectPos = null;
      effectData = null;
   }

   
   /**
    * Adds a floating number (type 5) or another effect. Type 5 is capped at three: when full, the
    * next slot already holding a type 5 is reused. Other types stop at twelve and take the next
    * free slot. The search starts at effectSlot and wraps; finding nothing within the table size
    * overwrites the slot under the cursor. Type 3 with dir 1 puts (3 << 5 | 1) = 0x61 into bits
    * 8-15.
    */
   static void addEffect(int value, int x, int y, int dir, int spread, int data, int type)
   {
      int tries = 0;

      if(type == 5 && sparkCount >= 3)
      {
         for(; tries < effectPos.length && (effectData[effectSlot] >> 13 & 7) != 5; tries++)
         {
            effectSlot++;

            if(effectSlot >= effectPos.length)
               effectSlot = 0;
         }
      }
      else
      {
         if(type != 5 && effectCount >= 12)
            return;

         for(; tries < effectPos.length && effectPos[effectSlot] != -1; tries++)
         {
            effectSlot++;

            if(effectSlot >= effectPos.length)
               effectSlot = 0;
         }
      }

      if(type == 5)
      {
         // Floating numbers live 10 frames and start data pixels above y, scattered by up to half
         // of spread either way.
         effectData[effectSlot] = 10;
         int jitter = TileMap2.random(0, spread) - (spread >> 1);
         effectPos[effectSlot] = x + jitter << 16 | y - data & 0xffff;
         sparkCount++;
      }
      else
      {
         effectData[effectSlot] = data & 0xff;
         effectPos[effectSlot] = x << 16 | y & 0xffff;
         effectCount++;
      }

      effectData[effectSlot] |= ((type & 7) << 5 | dir & 0x1f) << 8;
      // Negative values are stored as their magnitude.
      effectData[effectSlot] |= (Math.abs(value) & 0xffff) << 16;
   }

   
   /**
    * Frees every effect without reallocating, run as each level starts.
    */
   private static void clearEffects()
   {
      effectSlot = 0;
      sparkCount = 0;
      effectCount = 0;

      for(int i = 0; i < effectPos.length; i++)
         effectPos[i] = -1;
   }

   
   /**
    * Draws and ages every effect, skipped while an overlay screen is open. Positions unpack with x
    * signed and y as 0 to 65535.
    */
   private static void paintEffects(Graphics g)
   {
      if((levelFlags & 4) != 0)
         return;

      for(int i = 0; i < effectPos.length; i++)
      {
         if(effectPos[i] != -1)
         {
            int x = effectPos[i] >> 16;
            int y = effectPos[i] & 0xffff;
            int screenX = TileMap2.viewX + TileMap2.toScreenX(TileMap2.activeMap, x);
            int screenY = TileMap2.viewY + TileMap2.depthAt(TileMap2.activeMap, y);
            int value = (effectData[i] & ~0xffff) >> 16;
            int type = effectData[i] >> 13 & 7;
            int dir = effectData[i] >> 8 & 0x1f;

            // Floating numbers rise 5 pixels a frame and vanish when their life count of 10
            // reaches zero.
            if(type == 5)
            {
               int life = effectData[i] & 0xff;
               TileMap2.drawAnim(g, TileMap2.drawNumber(g, value, screenX - TileMap2.viewX, screenY - TileMap2.viewY, 0, -1, 0),
                     screenY - TileMap2.viewY, 0, 0, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);

               if(--life <= 0)
               {
                  effectPos[i] = -1;
                  sparkCount--;
                  continue;
               }

               y -= 5;
               effectPos[i] = (effectPos[i] & ~0xffff) + (y & 0xffff);
               effectData[i] = (effectData[i] & ~0xff) + (life & 0xff);
            }
            else
            {
               int frame = (byte) (effectData[i] & 0xff);
               int drawX = x;
               int drawY = y;

               // Type 3 moves out along one of four diagonals selected by dir: distance 7*frame
               // with the angle shifted by 2*frame, so frame 4 gives 28 pixels at angle 24 for dir
               // 0.
               if(type == 3)
               {
                  int distance = 9 * frame - (frame << 1);
                  int turn = (frame << 2) - (frame << 1);

                  switch(dir)
                  {
                     case 0:
                        drawX = x + GameCore.mulSine(distance, 32 - turn);
                        drawY = y + GameCore.mulCos(distance, 32 - turn);
                        break;

                     case 1:
                        drawX = x + GameCore.mulSine(distance, 96 - turn);
                        drawY = y + GameCore.mulCos(distance, 96 - turn);
                        break;

                     case 2:
                        drawX = x + GameCore.mulSine(distance, -32 - turn);
                        drawY = y + GameCore.mulCos(distance, -32 - turn);
                        break;

                     case 3:
                        drawX = x + GameCore.mulSine(distance, -96 - turn);
                        drawY = y + GameCore.mulCos(distance, -96 - turn);
                        break;

                     default:
                        break;
                  }
               }

               // A true result from drawAnim frees the slot; dir 0 draws unmirrored, any other
               // direction mirrored.
               boolean done = TileMap2.drawAnim(g, TileMap2.toScreenX(TileMap2.activeMap, drawX), TileMap2.depthAt(TileMap2.activeMap, drawY),
                     frameTable[91 + type], frame, -1, true, dir == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, (byte[]) TileMap2.animData[animIds[2]]);
               frame++;

               if(done)
               {
                  effectPos[i] = -1;
                  effectCount--;
                  continue;
               }

               effectData[i] = (effectData[i] & ~0xff) + (frame & 0xff);
               effectPos[i] = x << 16 | y & 0xffff;
            }
         }
      }
   }

   
   /**
    * The health cap grows with the first stat, saveData[30]; it is 9 with no points.
    */
   static int maxHealth()
   {
      return 9 + saveData[30];
   }

   
   /**
    * Sets up a play session: HUD text, bookkeeping arrays and flags, loading restarted at step 0
    * and the next level taken from slot 29. Stat points are copied from the record.
    */
   static void startGame()
   {
      TileMap2.loadTexts(142);
      uiText = TileMap2.textChars;
      uiIndex = TileMap2.textOffsets;
      bossBar = new short[6];
      particles = new int[84];
      drawOrder = new int[20];
      pendingEvent = -1;
      Game.flags &= ~0x4000;
      nextLevel = levelAt(29);
      levelFlags = 515;
      hudFlags = 2048;
      state = 0;
      statCursor = 0;
      statPoints = new int[3];

      for(int i = 0; i < statPoints.length; i++)
         statPoints[i] = saveData[30 + i];

      loadProgress = 0;
      TileMap2.shakeY = 0;
      TileMap2.shakeX = 0;
      showHint = false;
      showLevelName = false;
      levelIndex = -1;
      waveOffset = -1;
      powerBarWidth = 0;
      tildeIndex = -1;
      healthBarWidth = 0;
   }

   
   /**
    * Ends a play session: unloads the level, which saves, keeps the common animations and drops
    * the session arrays; state returns to 0.
    */
   static void endGame()
   {
      unloadLevel(false);
      releaseAnims(false);
      releaseEffects();
      hero = null;
      TileMap2.unloadTexts();
      uiText = null;
      uiIndex = null;
      bossBar = null;
      particles = null;
      drawOrder = null;
      statPoints = null;
      state = 0;
      Game.flags |= 0x100000;
   }

   
   /**
    * Clears the map and entities, frees weather images, requests a black clear on the next paint
    * and saves. It returns commitProgress's result, which is true in every case.
    */
   private static boolean unloadLevel(boolean all)
   {
      TileMap2.clearLevel();
      unloadEntities(all);

      if(borderImage != null)
      {
         GameCore.releaseImageSet(borderImage);
         borderImage = null;
      }

      if(particleImage != null)
      {
         GameCore.releaseImageSet(particleImage);
         particleImage = null;
      }

      levelFlags |= 0x200;
      return commitProgress(false);
   }

   
   /**
    * Saves the record; with restoreLevels the return point stored in slots 26 and 27 first becomes
    * the current and previous level.
    */
   static boolean commitProgress(boolean restoreLevels)
   {
      if(restoreLevels)
      {
         storeLevel(28, levelAt(26));
         storeLevel(29, levelAt(27));
      }

      writeSave();
      return true;
   }

   
   /**
    * Gives the hero animation 0 and parameters 0, stores it as hero and sets levelFlags 0x02,
    * which makes paintHud recompute the health bar.
    */
   private static void createPlayer()
   {
      assignAnim(0, 0, animIds[0]);
      entities[0].activate();
      playerParams[0] = 0;
      playerParams[1] = 0;
      entities[0].loadData(playerParams);
      hero = (PlayerSprite) entities[0];
      levelFlags |= 2;
   }

   
   /**
    * Loads the map of the level in slot 28 and resets per-level counters. Keeps only hudFlags bit
    * 0x800 and sets it again for types 16, 18, 22, 24 and 25, which shows the loading screen. Type
    * 23 maps record themselves as the return point in slots 26 and 27 and mark finished levels
    * with their rating.
    */
   private static void loadLevel()
   {
      levelFlags &= ~0x4540;
      hudFlags &= 0x800;
      int level;
      int type;

      if((type = levelType(level = levelAt(28))) == 16 || type == 18 || type == 25 || type == 22 || type == 24)
         hudFlags |= 0x800;

      TileMap2.loadLevel(level, 0, 0, levelType(level) == 23);
      levelIndex = level - levelTable[0];

      if(type == 23)
      {
         storeLevel(26, levelAt(28));
         storeLevel(27, levelAt(29));
         int pos = 0;

         for(int i = 0; i < TileMap2.mapObjectCount; i++, pos += 5)
         {
            int data = TileMap2.mapObjects[pos] & 0x1fff;
            int target;
            int targetType;

            if((TileMap2.mapObjects[pos] & 0xe000) == 16384 && (data & 0x1000) == 0
                  && ((targetType = levelType(target = data & 0x1ff)) < 21 || targetType > 25))
            {
               // Ratings live from saveData 75, one per level index from 10: index 12 uses slot
               // 77.
               int ratingSlot = target - levelTable[0] - 10 + 75;

               // mark finished levels on the map with their rating
               if(saveData[ratingSlot] > 0)
               {
                  int tileX = TileMap2.mapObjects[pos + 1] / 12;
                  int tileY = TileMap2.mapObjects[pos + 2] / 12;
                  // Map tiles are 12 pixels; the tile number is 19 minus the rating, so rating 4
                  // sets tile 15.
                  GameCore.setCell(TileMap2.layerTiles[TileMap2.activeMap], tileX, tileY, 18 - saveData[ratingSlot] + 1, 0, false);
               }
            }
         }
      }

      TileMap2.prepareLayer(TileMap2.activeMap);
      eventDelay = 0;
      // A level event becomes a pending dialog, offset by 128 like all event numbers.
      pendingEvent = TileMap2.levelEvent == -1 ? -1 : TileMap2.levelEvent + 128;
      TileMap2.fadeTimer = 0;
      TileMap2.cameraY = 0;
      TileMap2.cameraX = 0;
      elapsed = 0;
      tick = 0;
      answerScore = 0;
      bossBar[3] = 0;
   }

   
   /**
    * Type of a level from field 1 of its 7-short record.
    */
   static int levelType(int level)
   {
      int pos = (level - levelTable[0]) * 7 + 1;
      return levelTable[pos];
   }

   
   /**
    * Final loading step: time limit for types 16 to 20, effects, hero placement, weather, cleared
    * effects, state and music. Without music and without a pending event the sound banks are
    * reset. optionFlags bit 0x02 is set here, which lets screen 4 offer its alternative menu
    * later.
    */
   private static void startLevel()
   {
      int index = levelAt(28) - levelTable[0];
      int type;
      timeLimit = (type = levelType(levelAt(28))) >= 16 && type <= 20 ? levelTable[index * 7 + 3] : 0;
      drawCount = 0;
      levelEffects = levelTable[index * 7 + 5];
      hero.enterLevel();
      initWeather();
      clearEffects();
      resetLevelState();
      int noMusic = !requestMusic(TileMap2.levelMusic, 2) ? 1 : 0;

      if(pendingEvent == -1 && noMusic != 0)
      {
         GameCore.resetBanks(2);
         Game.flags |= 0x100000;
      }

      rating = -1;
      exitCode = -1;
      levelFlags |= 2;
      // Clears bits 0x01, 0x04 and 0x40000000, the last being the bit that pins the result
      // animation.
      levelFlags &= 0xbffffffa;
      // hudFlags 0x1000 makes the next paintGame call skip the world and only clear the bit.
      hudFlags |= 0x1000;
      TileMap2.flushCache();
      optionFlags |= 2;
      updateDrawOrder();
   }

   
   /**
    * Chooses the playing state for the current level: 23 for type 23 maps, else 10, or 6 once the
    * failure dialog has been shown (hudFlags 0x200). State 6 is kept as is.
    */
   private static void resetLevelState()
   {
      if(state == 6)
         return;

      int index = levelAt(28) - levelTable[0];

      if(levelTable[index * 7 + 1] == 23)
      {
         hero.animOffset = 24;
         state = 23;
      }
      else
      {
         state = (hudFlags & 0x200) != 0 ? 6 : 10;
      }

      levelFlags &= ~0x80000;
   }

   
   /**
    * Handles an exit word: bits 0-8 the target level, 9-10 the entry side, bit 11 forced.
    * Non-forced exits, except in type 18, move on at once. Otherwise the level may finish, be
    * rated or fail; while a result or dialog still has to be seen (levelFlags 0x100000 clear) it
    * returns true and the exit is retried later. Taking it sets nextLevel and levelFlags 0x08,
    * which updatePlay turns into a level change.
    */
   static boolean onExit(int exit)
   {
      int forced = (exit & 0x800) != 0 ? 1 : 0;
      int side = exit >> 9 & 3;
      int type = levelType(levelAt(28));
      int finished = 0;

      if(forced == 0 && type != 18)
      {
         levelFlags &= ~0x40;
      }
      else
      {
         // Levels of types 21 to 25 have no completion rule.
         if(type < 21 || type > 25)
         {
            // Type 16 finishes only when the needed creature has been taken (levelFlags 0x800) and
            // the hero lacks status 0x1000000; type 19 when time has run out; type 18 never
            // finishes here but lets the exit proceed after time out or a non-forced exit.
            if(type == 16)
            {
               if((levelFlags & 0x800) != 0 && (hero.status & 0x1000000) == 0)
               {
                  finished = 1;
                  levelFlags &= ~0x800;
               }
            }
            else if(type == 19)
            {
               if(timeLimit - elapsed <= 0)
                  finished = 1;
            }
            else if(type == 18)
            {
               if(timeLimit - elapsed <= 0 || forced == 0)
                  levelFlags |= 0x100000;
            }
            else
            {
               finished = 1;
            }

            // A rating of -1 kills the hero on type 15 levels and shows dialog 157 once; any other
            // rating queues the result screen through hudFlags 0x400.
            if(finished != 0 && state != 11 && hero.state != 6)
            {
               rating = rateLevel();

               if(rating == -1)
               {
                  if(type == 15)
                     hero.die();

                  if((hudFlags & 0x200) == 0)
                  {
                     hudFlags |= 0x200;
                     showDialog(157);
                  }
               }
               else
               {
                  hudFlags |= 0x400;
                  exitCode = exit;

                  if((levelFlags & 0x40000000) != 0)
                     levelFlags &= 0xbfffffff;
               }
            }
         }

         // The index shown by the name and result displays becomes the target level's.
         levelIndex = (exit & 0x1ff) - levelTable[0];

         if((levelFlags & 0x100000) == 0)
            return true;

         levelFlags |= 0x40;
      }

      nextLevel = exit & 0x1ff;
      nextLevel |= (side & 3) << 9;
      // Sets 0x08 (level change), 0x200 (black clear) and 0x10000; the cleared bits include
      // 0x100000, so the next exit waits again.
      levelFlags |= 0x10208;
      levelFlags &= ~0x901000;
      return false;
   }

   
   /**
    * Routes one pending key by game state; while a dialog is open every key goes to the dialog.
    */
   private static void handleGameInput()
   {
      if(!TileMap2.keyPending)
         return;

      TileMap2.keyPending = false;

      if((levelFlags & 0x80) != 0)
      {
         TileMap2.dialogKey(TileMap2.keyCode);
         return;
      }

      switch(state)
      {
         case 10:
         case 18:
         {
            // In touch mode 2 the key code is dropped so only keyMode counts.
            if(TileMap2.touchMode == 2)
               TileMap2.keyCode = 0;

            if((TileMap2.keyMode & 1) != 0 && (hero.status & 0x400000) == 0)
            {
               // Action on an object under the hero, when such triggers are allowed (levelFlags
               // 0x400000), schedules its event at once.
               if(TileMap2.hitIndex != -1 && (levelFlags & 0x80) == 0 && (levelFlags & 0x400000) != 0)
               {
                  eventDelay = 0;
                  pendingEvent = 128 + (TileMap2.hitIndex & 0xfff);
                  return;
               }
               break;
            }

            // Key -203 opens the pause menu unless the hero is in state 6.
            openPauseMenu(TileMap2.keyCode == -203 && hero.state != 6);
            return;
         }

         // On the result screen an action records the rating and lets onExit proceed.
         case 11:
            if((TileMap2.keyMode & 1) != 0)
            {
               recordRating(rating);
               levelFlags |= 0x100000;
               return;
            }
            break;

         // Intro screen: -202, -203 or action close it back to state 23; -203 or action then enter
         // the level, while -202 asks updateGame to run the hero's triggers again.
         case 12:
         {
            if(TileMap2.keyCode != -202 && TileMap2.keyCode != -203 && (TileMap2.keyMode & 1) == 0)
               break;

            showHint = false;
            state = 23;

            if(TileMap2.keyCode != -203 && (TileMap2.keyMode & 1) == 0)
            {
               if(TileMap2.keyCode == -202)
                  levelFlags |= 0x20000000;
            }
            else
            {
               levelFlags |= 0x100000;
            }

            hudFlags &= ~0x2c;
            return;
         }

         // Stat menu: up and down move the cursor with wrap, left returns a point, right adds one
         // while none is spent and the stat plus points stays under 5, so a stat at 4 can reach 5
         // but not more. With exactly one point spent, action or -203 confirms.
         case 13:
         {
            int spent = statPoints[0] + statPoints[1] + statPoints[2];

            if((TileMap2.keyMode & 1) == 0 && TileMap2.keyCode != -203 || spent != 1)
            {
               if((TileMap2.keyMode & 4) != 0)
               {
                  statCursor = (statCursor + 1) % 3;
                  return;
               }

               if((TileMap2.keyMode & 2) != 0)
               {
                  statCursor--;

                  if(statCursor < 0)
                  {
                     statCursor = 2;
                     return;
                  }
                  break;
               }

               if((TileMap2.keyMode & 8) != 0 && statPoints[statCursor] > 0)
               {
                  statPoints[statCursor]--;
                  return;
               }

               if((TileMap2.keyMode & 0x10) != 0 && spent < 1 && statPoints[statCursor] + saveData[30 + statCursor] < 5)
               {
                  statPoints[statCursor]++;
                  return;
               }
               break;
            }

            levelFlags |= 0x80000000;
            return;
         }

         // State 23: action while a hint shows opens the level intro (state 12); -203 opens the
         // pause menu.
         case 23:
         {
            if(TileMap2.touchMode == 2)
               TileMap2.keyCode = 0;

            if((TileMap2.keyMode & 1) != 0 && showHint)
            {
               showHint = false;
               levelFlags |= 2;
               state = 12;
               return;
            }

            openPauseMenu(TileMap2.keyCode == -203 && hero.state != 6);
            break;
         }

         default:
            break;
      }
   }

   
   /**
    * Opens pause screen 22 when no overlay is open: saves the view size for painting, freezes
    * everything until released and clears hudFlags 0x20. Returns true when it opened.
    */
   private static boolean openPauseMenu(boolean open)
   {
      if((levelFlags & 4) == 0 && open)
      {
         savedWidth = TileMap2.viewWidth;
         savedHeight = TileMap2.viewHeight;
         setFreeze(true, -1, true);
         openScreen(22);
         hudFlags &= ~0x20;
         return true;
      }

      return false;
   }

   
   /**
    * Runs one game frame and returns true when the level or session changed. An open overlay
    * screen takes the whole frame. Otherwise music retry, pause requests from Game.flags 0x400000,
    * input and the dialog run first; then the state machine advances, and states 3 and 4 end in
    * the shared level-change code at the bottom.
    */
   static boolean updateGame()
   {
      if(state != 0)
         hudFlags &= ~0x800;

      if((levelFlags & 4) != 0)
      {
         updateScreen();

         // Overlays opened over the result, intro or stat menu request a repaint of that view when
         // closed (hudFlags 0x10).
         if(state == 12 || state == 11 || state == 13)
         {
            hudFlags &= ~8;
            hudFlags |= 0x10;
         }

         // Game.flags bit 0x02 means the screen chose a target; 21 or -1 close the overlay.
         if((Game.flags & 2) != 0)
            openScreen(Game.nextTarget);

         TileMap2.setTextTable(uiText, uiIndex);
         return false;
      }

      tick++;

      if((Game.flags & 0x40000) != 0 && requestMusic(TileMap2.levelMusic, 6))
         Game.flags &= ~0x40000;

      // Game.flags 0x400000 pauses the game once a level is running (state 10 or later) unless a
      // dialog is open.
      if((Game.flags & 0x400000) != 0)
      {
         if((hudFlags & 0x800) != 0)
            levelFlags |= 0x200;

         TileMap2.flushCache();

         if((levelFlags & 0x80) == 0)
         {
            boolean opened = openPauseMenu(state >= 10);

            if(state == 12)
               hudFlags &= ~8;

            if(opened)
               return false;
         }
      }

      handleGameInput();

      if((levelFlags & 0x80) != 0)
      {
         // updateDialog returns false while the dialog runs: state 31 asks for the price text and
         // then waits as 34; state 33 delivers an answer with event, step, step count and whether
         // the first choice was taken.
         if(!TileMap2.updateDialog())
         {
            if(TileMap2.dialogState == 31)
            {
               fillDialogText();
               TileMap2.dialogState = 34;
            }
            else if(TileMap2.dialogState == 33)
            {
               answerDialog(TileMap2.dialogEvent, TileMap2.dialogAnswer >> 8 & 0xff, TileMap2.dialogAnswer & 0xff, (TileMap2.dialogAnswer >> 16 & 0xff) == 0);
            }
         }
         else
         {
            closeDialog();
         }

         TileMap2.setTextTable(uiText, uiIndex);
      }
      else if((levelFlags & 0x8000) != 0)
      {
         // A dialog result that opened the stat menu (levelFlags 0x8000) moves to state 13; a
         // queued rating moves to the result screen.
         state = 13;
      }
      else if((hudFlags & 0x400) != 0)
      {
         state = 11;
         hudFlags |= 0x10;
         hudFlags &= ~0x400;
      }

      // States advance when no dialog is open or the dialog has been painted at least once
      // (dialogFlags bit 0x01).
      if((levelFlags & 0x80) == 0 || (levelFlags & 0x80) != 0 && (TileMap2.dialogFlags & 1) != 0)
      {
         switch(state)
         {
            case 0:
               advanceLoading();
               return false;

            // State 1 ends the game: the record marks it at byte 74, fixed level numbers are
            // stored and Game goes to target 18.
            case 1:
               saveData[74] |= 1;
               storeLevel(29, 110);
               storeLevel(28, 126);
               Game.nextTarget = 18;
               Game.flags |= 0x400a;
               endGame();
               return true;

            // State 2 saves with the return point restored and leaves to target 15 if hudFlags bit
            // 0x02 asked for it, otherwise to 4.
            case 2:
            {
               commitProgress(true);
               Game.flags |= 0xa;

               if((hudFlags & 2) != 0)
               {
                  hudFlags &= ~2;
                  Game.nextTarget = 15;
               }
               else
               {
                  Game.nextTarget = 4;
               }

               endGame();
               return true;
            }

            // State 3 fades out, then falls to the level change once fadeTimer is not negative.
            case 3:
               if(TileMap2.fadeOut(240))
                  return false;

               TileMap2.fadeTimer++;

               if(TileMap2.fadeTimer < 0)
                  return false;
               break;

            case 4:
               break;

            // State 5 restarts the current level from the stored record, skipping loading step 0.
            case 5:
            {
               int level = levelAt(28);
               reloadSave();
               levelFlags |= 0x10000;
               unloadLevel(false);
               storeLevel(28, level);
               loadProgress = 1;
               state = 0;
               levelFlags &= ~0x10;
               return true;
            }

            // State 6 goes back to the level kept in slot 26 and remembers the current one as
            // previous.
            case 6:
            {
               unloadLevel(false);
               storeLevel(29, levelAt(28));
               storeLevel(28, levelAt(26));
               loadProgress = 1;
               state = 0;
               levelFlags &= ~0x10;
               levelFlags &= ~0x8000;
               return true;
            }

            // A requested trigger check runs once before play continues.
            case 18:
            case 23:
               if((levelFlags & 0x20000000) != 0)
               {
                  hero.checkTriggers(hero.posX, hero.posY, hero.posX, hero.posY);
                  levelFlags &= 0xdfffffff;
               }
               // falls through

            case 10:
               if(!updatePlay())
                  return false;

               return false;

            case 11:
            {
               // The exit replays each frame until the rating is recorded (levelFlags 0x100000);
               // the level change through state 4 follows.
               onExit(exitCode);

               if((levelFlags & 8) != 0 && state != 23)
                  state = 4;

               return false;
            }

            // Confirmed stat points move into the record and play resumes in state 10.
            case 13:
               if((levelFlags & 0x80000000) != 0)
               {
                  for(int i = 0; i < statPoints.length; i++)
                  {
                     if(statPoints[i] > 0)
                     {
                        saveData[30 + i] += statPoints[i];
                        statPoints[i] = 0;
                     }
                  }

                  levelFlags &= 0x7fff7fff;
                  state = 10;
                  TileMap2.flushCache();
               }

               levelFlags &= ~0x8000;
               return false;

            default:
               return false;
         }

         // Level change: save through unloadLevel, the current level becomes the previous one, the
         // next one from onExit becomes current, and loading restarts at step 1.
         if(unloadLevel(false))
            Game.flags |= 0x100000;

         levelFlags &= ~8;
         storeLevel(29, levelAt(28));
         storeLevel(28, nextLevel & 0x1ff);
         loadProgress = 1;
         state = 0;
         return true;
      }

      return false;
   }

   
   /**
    * Plays one frame: pending events, freeze countdown, hero, timer, camera and creatures. Returns
    * false while a dialog is open and true otherwise; levelFlags 0x08 then schedules the level
    * change, directly (state 4) or from state 23 with a 20-frame fade (state 3).
    */
   private static boolean updatePlay()
   {
      eventDelay--;

      if(eventDelay <= 0)
      {
         eventDelay = 0;

         // Events wait while levelFlags bits 0x100 or 0x02 are set.
         if((levelFlags & 0x102) == 0)
            firePendingEvent();
      }

      if((levelFlags & 0x80) == 0)
      {
         if((levelFlags & 0x10) != 0)
         {
            // Only a positive freeze counts down to zero; -1 goes further negative and stays
            // frozen.
            freezeTimer--;

            if(freezeTimer == 0)
            {
               freezeTimer = 0;
               setFreeze(false, 0, false);
            }
         }

         hero.update();

         // The timer stops when time is up, in hero states 6, 11 and 12, and while levelFlags
         // 0x900 are set.
         if(timeLimit - elapsed > 0 && hero.state != 12 && hero.state != 6 && hero.state != 11 && (levelFlags & 0x900) == 0)
            elapsed++;

         int type;

         if((type = levelType(levelAt(28))) >= 16 && type <= 19 && type == 17 && timeLimit - elapsed <= 0 && hero.state != 6)
            hero.die();

         // A frozen hero (status 0x02) leaves the camera alone. Effect bit 0x1000 uses
         // scrollCamera outside state 22 and levelFlags 0x900; otherwise types other than 15 and
         // 20, or a hero with status 0x100000, use updateCamera, and the rest use scrollCamera
         // unless the hero is in state 11 or 12.
         if((hero.status & 2) == 0)
         {
            if((levelEffects & 0x1000) != 0 && state != 22 && (levelFlags & 0x900) == 0)
               hero.scrollCamera(false, true);
            else if(type != 15 && type != 20 || (hero.status & 0x100000) != 0)
               hero.updateCamera(false);
            else if(hero.state != 11 && hero.state != 12)
               hero.scrollCamera(false, false);
         }
      }

      updateDrawOrder();

      if((levelFlags & 0x80) != 0)
         return false;

      if((levelFlags & 8) != 0)
      {
         if(state != 23)
         {
            state = 4;
         }
         else
         {
            TileMap2.fadeTimer = 20;
            TileMap2.cameraY = 0;
            TileMap2.cameraX = 0;
            state = 3;
         }
      }

      return true;
   }

   
   /**
    * Rebuilds the draw list: the hero's depth first, then each in-use creature, which is also
    * updated here. Creatures with zOrder 1024 or more are left out and drawn above effects by
    * paintGame. Spawned creatures with an active slot keep that slot's position current.
    */
   private static void updateDrawOrder()
   {
      drawCount = 0;
      drawOrder[drawCount++] = TileMap2.depthAt(TileMap2.activeMap, hero.posY >> 8) & 0xffff;

      for(int i = 0; i < 16; i++)
      {
         Creature npc;

         if(((npc = (Creature) entities[1 + i]).status & 8) != 0 && (npc.status & 0x400) == 0)
         {
            npc.update();

            if((npc.status & 8) != 0)
            {
               if((npc.kind == 3 || npc.kind == 1 || npc.kind == 2) && npc.slot != -1 && npc.variant != -1 && (spawnFlags[npc.slot] & 1) == 0)
               {
                  spawnX[npc.slot] = (short) (npc.posX >> 8);
                  spawnY[npc.slot] = (short) (npc.posY >> 8);
               }

               if(npc.zOrder < 1024)
                  drawOrder[drawCount++] = (1 + i & 0xff) << 24 | 0x10000 | npc.zOrder & 0xffff;
            }
         }
      }
   }

   
   /**
    * Paints a game frame: a black clear when requested, the loading bar, then world, sprites,
    * effects, weather and HUD, message bars, dialog and any overlay screen, drawn in a panel sized
    * by layoutMenu.
    */
   static void paintGame(Graphics g)
   {
      if((levelFlags & 0x200) != 0)
      {
         levelFlags &= ~0x200;
         g.setColor(0);
         g.fillRect(0, 0, TileMap2.screenWidth, TileMap2.screenHeight);
      }

      TileMap2.setTextTable(uiText, uiIndex);

      if((hudFlags & 0x800) != 0)
      {
         g.setColor(16777215);
         TileMap2.drawText(g, 32, TileMap2.viewWidth / 2, TileMap2.viewHeight / 2, 15, 0, 0, 0);
         // The loading bar grows a quarter per step: a 176-pixel view gives a 156-pixel bar,
         // filled 76 pixels at step 2.
         int barX = TileMap2.viewX + 10;
         int barY = TileMap2.viewY + TileMap2.viewHeight - 3 - 10;
         int barWidth = TileMap2.viewWidth - 20;
         g.setColor(16777215);
         g.drawRect(barX, barY, barWidth, 10);
         g.setColor(16759552);
         g.fillRect(barX + 2, barY + 2, (barWidth - 2 - 1) * loadProgress / 4, 7);
         return;
      }

      if(state != 0 && (hudFlags & 0x1000) == 0)
      {
         // With an overlay open, the world is repainted only when the screen asked for a repaint
         // or a pause event is pending, and at the saved full view size.
         if((levelFlags & 4) != 0)
         {
            if((Game.flags & 0x400000) == 0 && (screenParams[2] & 0x40) == 0)
               return;

            TileMap2.setViewSize(savedWidth, savedHeight, false);
         }

         hudFlags &= ~0x80;

         if(state == 23 || state == 10 || state == 22 || state == 18 || state == 3 || (hudFlags & 0x10) != 0 || (Game.flags & 0x400000) != 0)
         {
            if((hudFlags & 0x10) != 0)
            {
               hudFlags |= 0x20;
               hudFlags &= ~0x10;
            }

            // hudFlags 0x80 lets the pause icon show in state 23 and during play.
            if(state == 23 || state == 10 && hero.state != 6)
               hudFlags |= 0x80;

            if(TileMap2.mapLayerCount > 1)
               TileMap2.drawLayer(TileMap2.viewLayer, g, TileMap2.shakeX, TileMap2.shakeY, false);

            TileMap2.drawLayer(TileMap2.activeMap, g, TileMap2.shakeX, TileMap2.shakeY, false);

            // One-frame full-view flash set by onHit.
            if((levelFlags & 0x4000000) != 0)
            {
               levelFlags &= 0xfbffffff;
               g.setColor(flashColor);
               g.fillRect(TileMap2.viewX, TileMap2.viewY, TileMap2.viewWidth, TileMap2.viewHeight);
            }

            if(hero.state != 11 && hero.state != 12)
               paintWeather(g, 1);

            for(int i = 0; i < 16; i++)
            {
               Creature npc;

               if(((npc = (Creature) entities[1 + i]).status & 8) != 0 && (npc.status & 0x400) == 0)
                  npc.paintShadow(g);
            }

            hero.paintShadow(g);
            paintSorted(g);
            paintEffects(g);

            if(hero.state != 11 && hero.state != 12)
            {
               for(int i = 0; i < 16; i++)
               {
                  Creature npc;

                  if(((npc = (Creature) entities[1 + i]).status & 8) != 0 && npc.zOrder >= 1024 && (npc.status & 0x400) == 0)
                     npc.paint(g);
               }
            }

            if(hero.state != 11 && hero.state != 12)
               paintWeather(g, 2);

            // Shake applies for one frame; onHit or paintWeather set it again.
            TileMap2.shakeY = 0;
            TileMap2.shakeX = 0;

            if(state != 23 && state != 12)
               TileMap2.drawForeground(g, 0);

            if((levelFlags & 4) == 0 && (levelFlags & 0x80000) == 0)
            {
               if(state == 23)
               {
                  paintCounters(g);
               }
               else if(state == 10)
               {
                  g.setColor(0);
                  g.fillRect(0, 0, TileMap2.screenWidth, 38);
                  paintHud(g, false);
               }
            }

            levelFlags &= ~2;
            levelFlags &= 0xfeffffff;

            // Level name or hint bar: the title text comes from the level type's record at
            // dataInts 56 + (type - 14)*6, so type 16 reads 68.
            if((showLevelName || showHint) && state != 12 && (levelFlags & 0x84) == 0)
            {
               int pos = 56 + (levelTable[levelIndex * 7 + 1] - 14) * 6;
               int text = dataInts[pos + 0];
               drawMessageBar(g, 0, text, text == 6);

               if(showLevelName)
               {
                  if(tildeIndex == -1)
                  {
                     for(int i = 0; i < uiText.length; i++)
                     {
                        if(uiText[i] == '~')
                        {
                           tildeIndex = i;
                           break;
                        }
                     }
                  }

                  // Eight characters from the first '~' are set back to '~' before the level
                  // number argument is applied.
                  if(tildeIndex != -1)
                  {
                     for(int i = 0; i < 8; i++)
                        uiText[tildeIndex + i] = '~';
                  }

                  TileMap2.setTextArg(1, 0, levelTable[levelIndex * 7 + 2], null, 0, 0);
                  drawMessageBar(g, 1, 1, false);
               }
               else if(showHint)
               {
                  drawMessageBar(g, 1, 0, false);
               }
            }

            if((hudFlags & 0x100) != 0)
            {
               drawMessageBar(g, 1, 0, false);
               hudFlags &= ~0x100;
            }
         }

         if(state == 12)
         {
            hudFlags |= 4;

            if((hudFlags & 0x20) == 0 && (Game.flags & 0x400000) == 0)
               hudFlags |= 0x10;
            else
               paintLevelIntro(g);
         }

         if(state == 11)
         {
            paintResult(g);
            paintHud(g, true);
         }
         else if(state == 13)
         {
            hudFlags &= ~0x80;
            paintStatMenu(g);
         }

         paintDialog(g);

         // An open overlay paints at its panel size, then the view and HUD text table are
         // restored.
         if((levelFlags & 4) != 0)
         {
            resizePanel(panelWidth, panelHeight, false);
            paintScreen(g);
            TileMap2.setViewSize(savedWidth, savedHeight, false);
            TileMap2.setTextTable(uiText, uiIndex);
            return;
         }

         if((hudFlags & 0x80) != 0 && (levelFlags & 4) == 0 && state != 22 && state != 11)
         {
            int x = TileMap2.viewX + TileMap2.viewWidth - 18;
            int y = TileMap2.viewY + TileMap2.viewHeight - 18;
            GameCore.drawImageRegion(g, images[0], x, y, Graphics.TOP | Graphics.LEFT, 90, 0, 18, 18, Sprite.TRANS_NONE);
         }

         if((levelFlags & 0x80) != 0 || state == 22)
         {
            int x = TileMap2.viewX + TileMap2.viewWidth - 18;
            int y = TileMap2.viewY + TileMap2.viewHeight - 18;
            GameCore.drawImageRegion(g, images[0], x, y, Graphics.TOP | Graphics.LEFT, 54, 0, 18, 18, Sprite.TRANS_NONE);

            if((TileMap2.dialogFlags & 0x80) == 0)
            {
               int left = TileMap2.viewX;
               GameCore.drawImageRegion(g, images[0], left, y, Graphics.TOP | Graphics.LEFT, 108, 0, 18, 18, Sprite.TRANS_NONE);
            }
         }
         return;
      }

      if((hudFlags & 0x1000) != 0)
         hudFlags &= ~0x1000;
   }

   
   /**
    * Sorts the draw list by depth in its low 16 bits, taken as signed so 0xFFF0 (-16) sorts before
    * 5, then paints the hero and creatures in that order.
    */
   private static void paintSorted(Graphics g)
   {
      if(drawCount == 0)
         return;

      // sort by screen depth, lowest first
      for(int i = 0; i < drawCount - 1; i++)
      {
         for(int k = i + 1; k < drawCount; k++)
         {
            int first = drawOrder[i];
            int second = drawOrder[k];

            if((short) (first & 0xffff) > (short) (second & 0xffff))
            {
               drawOrder[i] = second;
               drawOrder[k] = first;
            }
         }
      }

      for(int i = 0; i < drawCount; i++)
      {
         int entry;
         int kind = (entry = drawOrder[i]) >> 16 & 0xff;
         // Entity index from the top byte; the hero's entry has 0 there.
         int entity = entry >> 24;

         switch(kind)
         {
            case 0:
               if(state != 22)
                  hero.paint(g);
               break;

            case 1:
               if(hero.state != 11 && hero.state != 12)
                  ((Creature) entities[entity]).paint(g);
               break;

            default:
               break;
         }
      }
   }

   
   /**
    * Claims the first creature without status bit 0x08, clears its motion and places it: kinds 1
    * to 3 through place, kinds 4, 7, 11 and 14 through spawn, other kinds are reset without
    * either. Returns the entity index 1 to 16, or -1 when all are in use.
    */
   public static int spawnNpc(int x, int y, int kind, int dir, int index, int event)
   {
      int i = 0;

      while(i < 16)
      {
         Creature npc;

         if(((npc = (Creature) entities[1 + i]).status & 8) != 0)
         {
            i++;
            continue;
         }

         npc.status &= ~0x100000;
         npc.status &= ~0x10;
         npc.velY = 0;
         npc.velX = 0;
         npc.offsetX = 0;
         npc.offsetY = 0;
         npc.counter = 0;

         switch(kind)
         {
            case 1:
            case 2:
            case 3:
            {
               npc.place(x, y, kind, index, event);
               break;
            }

            case 4:
            case 7:
            case 11:
            case 14:
               npc.spawn(kind, x, y, dir, index, event);
               break;

            default:
               break;
         }

         return 1 + i;
      }

      return -1;
   }

   
   /**
    * Counts a hit with negative damage on a creature with flags bit 0x02: the counter at saveData
    * 4 goes up and levelFlags 0x800 is set.
    */
   static void onNpcHit(int damage, Creature npc)
   {
      if(npc != null && damage < 0 && (npc.flags & 2) != 0)
      {
         saveData[4]++;
         levelFlags |= 0x800;
      }
   }

   
   /**
    * Opens the dialog for an event: the hero stops in the frameTable[19] animation unless it is in
    * state 6, the game is in state 23, or the hero has status 0x4000; then everything freezes
    * until released and levelFlags 0x80 (dialog) and 0x80000 (no HUD) are set.
    */
   private static void showDialog(int event)
   {
      if(hero.state != 6 && state != 23 && (hero.status & 0x4000) == 0)
      {
         hero.updateState();
         hero.startAnim(frameTable[19]);
      }

      answerScore = 0;
      setFreeze(true, -1, true);
      levelFlags |= 0x80080;
      TileMap2.openDialog(event, -1, TileMap2.viewWidth, 0, 0, 0);
   }

   
   /**
    * Reverses showDialog: unfreezes, picks the playing state again, clears dialog, HUD and trigger
    * bits and requests a black clear on the next paint.
    */
   private static void closeDialog()
   {
      setFreeze(false, 0, false);
      resetLevelState();
      levelFlags &= ~0x480080;
      levelFlags |= 0x200;
      TileMap2.flushCache();
      GameCore.resetBanks(2);
      Game.flags |= 0x100000;
      TileMap2.flushCache();
   }

   
   /**
    * Runs the pending event once and clears it.
    */
   private static void firePendingEvent()
   {
      if(pendingEvent != -1)
      {
         runEvent(pendingEvent);
         pendingEvent = -1;
      }
   }

   
   /**
    * Shows an event's dialog. One-shot events (a flag bit in levelInfo) show only the first time,
    * recorded in the record's event bit area. An event 149 to 155 of kind 3 becomes event 158 when
    * all three stats are already 5.
    */
   private static void runEvent(int event)
   {
      int show = 1;

      if(isOneShot(event))
      {
         if(TileMap2.testBit(saveData, event - 128, 0, 1, eventBitsOffset))
            show = 0;
         else
            TileMap2.setBit(saveData, event - 128, 0, 1, eventBitsOffset);
      }

      if(!TileMap2.testBit(saveData, event - 128, 0, 1, eventBitsOffset) && event >= 149 && event < 156 && eventTable[0 + (event - 149) * 16] == 3
            && saveData[30] == 5 && saveData[31] == 5 && saveData[32] == 5)
      {
         event = 158;
      }

      if(show != 0)
         showDialog(event);
   }

   
   /**
    * Fills the price argument for a dialog event from its eventTable record: price byte 5 times
    * the count at the record offset in byte 7 (1 when -1). Kind 3 multiplies by total stats plus
    * one: price 10 with stats 2, 1 and 0 gives 40. Kind 6 also ORs byte 3 into the record byte
    * named by byte 2.
    */
   private static void fillDialogText()
   {
      if(TileMap2.dialogData == null)
         return;

      if(TileMap2.dialogEvent >= 149 && TileMap2.dialogEvent < 156)
      {
         int pos = (TileMap2.dialogEvent - 149) * 16;
         int kind = eventTable[0 + pos] & 0xff;
         int target = eventTable[2 + pos] & 0xff;
         byte countIndex = eventTable[7 + pos];
         int price = eventTable[5 + pos] & 0xff;

         if(kind == 3)
            price *= saveData[30] + saveData[31] + saveData[32] + 1;

         int bits = eventTable[3 + pos] & 0xff;
         TileMap2.setTextArg(0, 0, price * (countIndex == -1 ? 1 : saveData[countIndex] & 0xff), null, 0, 0);

         if(kind == 6)
            saveData[target] |= bits;
      }
   }

   
   /**
    * Draws an open dialog and, above it, the hint line from the hint text bank when the dialog
    * names one; dialogFlags bit 0x01 tells updateGame the dialog has been seen.
    */
   private static void paintDialog(Graphics g)
   {
      if((levelFlags & 0x80) == 0)
         return;

      if(TileMap2.dialogState == 30)
         return;

      hudFlags &= ~0x80;
      TileMap2.dialogFlags |= 1;

      if(!TileMap2.drawDialog(g, 0, TileMap2.fontHeight(0) + 3, 0))
         return;

      if(TileMap2.dialogHint < 0)
         return;

      if(hintIndex != null && TileMap2.dialogHint < hintIndex.length)
      {
         TileMap2.setTextTable(hintText, hintIndex);
         int height = TileMap2.fontHeight(0) + 3;
         g.setColor(7752448);
         g.fillRect(TileMap2.viewX, TileMap2.viewY, TileMap2.viewWidth, height);
         g.setColor(16755215);
         g.fillRect(TileMap2.viewX + 2, TileMap2.viewY + 2, TileMap2.viewWidth - 4, height - 2);
         TileMap2.drawText(g, TileMap2.dialogHint, 2, 2, 0, 0, 0, 0);
         TileMap2.setTextTable(uiText, uiIndex);
      }
   }

   
   /**
    * Adds one answer's score and, at the last step, settles the event. Each step has two bytes
    * from offset 8: step 2 with the first choice reads byte 10 of the record. Success needs enough
    * currency, the target below its limit and the score equal to byte 6. The dialog result is 2 to
    * continue, 3 for success, 4 for failure.
    */
   private static void answerDialog(int event, int step, int steps, boolean first)
   {
      int pos = (event - 149) * 16;
      byte kind = eventTable[0 + pos];
      byte costIndex;
      // Cost source: gold as an int at offset 22, no cost (255 available) for -1, else a record
      // byte.
      int available = (costIndex = eventTable[1 + pos]) == 22 ? TileMap2.readInt(saveData, costIndex) : costIndex == -1 ? 255 : saveData[costIndex];
      byte targetIndex;
      int current = (targetIndex = eventTable[2 + pos]) == 22 ? TileMap2.readInt(saveData, targetIndex) : saveData[targetIndex];
      byte source = eventTable[3 + pos];
      int limit = eventTable[4 + pos] & 0xff;
      int price = eventTable[5 + pos] & 0xff;

      if(kind == 3)
         price *= saveData[30] + saveData[31] + saveData[32] + 1;

      byte required = eventTable[6 + pos];
      byte countIndex;
      byte count = (countIndex = eventTable[7 + (TileMap2.dialogEvent - 149) * 16]) == -1 ? 1 : saveData[countIndex];
      int answer = (step - 1) * 2 + pos;

      answerScore = answerScore + eventTable[(first ? 8 : 9) + answer];

      if(step >= steps)
      {
         int success;

         if(available >= price * count && current < limit && answerScore == required)
         {
            success = 1;

            // Kind 3 pays, then adds gold when the target is offset 22, opens the stat menu with
            // points reset when byte 3 is not -1, or else raises the target byte by one.
            if(kind == 3)
            {
               if(costIndex == 22)
                  addGold(-price * count);
               else
                  saveData[costIndex] -= price * count;

               if(targetIndex == 22)
               {
                  addGold(source);
               }
               else if(source != -1)
               {
                  if(kind == 3)
                  {
                     levelFlags |= 0x8000;

                     for(int i = 0; i < 3; i++)
                        statPoints[i] = 0;
                  }
                  else
                  {
                     saveData[targetIndex] = saveData[source];
                  }
               }
               else
               {
                  saveData[targetIndex]++;
               }
            }
            else if(kind == 8)
            {
               // Kind 8 pays and lets the pending exit proceed.
               levelFlags |= 0x100000;

               if(costIndex == 22)
                  addGold(-price * count);
               else
                  saveData[costIndex] = (byte) (saveData[costIndex] - price * count);
            }
         }
         else
         {
            success = 0;
         }

         // Kind 0 uses the score as a choice: 0 sets levelFlags 0x20000, 1 also saves, 3 only
         // saves.
         if(kind == 0)
         {
            switch(answerScore)
            {
               case 0:
                  levelFlags |= 0x20000;
                  break;

               case 1:
                  levelFlags |= 0x20000;
                  writeSave();
                  break;

               case 3:
                  writeSave();
                  break;

               default:
                  break;
            }
         }

         TileMap2.dialogResult = success != 0 ? 3 : 4;
         hero.loadState();
         return;
      }

      TileMap2.dialogResult = 2;
   }

   
   /**
    * Adds to gold at offset 22, clamping at 99999: 99990 plus 20 stores 99999. Negative amounts
    * are not clamped.
    */
   private static void addGold(int amount)
   {
      int gold;

      if((gold = TileMap2.readInt(saveData, 22)) + amount > 99999)
         TileMap2.writeValue(saveData, 22, 99999);
      else
         TileMap2.writeValue(saveData, 22, gold + amount);
   }

   
   /**
    * Damage is 1 + attack * (1 + level/10) / defense, with defense at least 1; attack 12, defense
    * 4 and level 25 give 1 + 36/4 = 10.
    */
   public static int calcDamage(int attack, int defense, int level)
   {
      if(defense <= 0)
         defense = 1;

      return 1 + attack * (1 + level / 10) / defense;
   }

   
   /**
    * Rates the finished level 1 to 4 against the target in field 3, or -1 when the type has no
    * rating or a type 15 level falls under half. The measured value replaces timeLimit: kills for
    * type 14, remaining time against half the limit for 16 and 17, health against its cap for 19
    * and 20. Limit 900 with 300 used leaves 600 against 450, rating 4; with 600 used, 300 is under
    * 337 but over 225, rating 2.
    */
   private static int rateLevel()
   {
      int level;
      int index = (level = levelAt(28)) - levelTable[0];
      int type = levelType(level);
      int target = levelTable[index * 7 + 3];

      switch(type)
      {
         case 14:
            timeLimit = hero.killCount;
            break;

         case 15:
            break;

         case 16:
         case 17:
         {
            int half = timeLimit * 50 / 100;
            target = timeLimit - half;
            timeLimit = timeLimit - elapsed;
            break;
         }

         case 19:
         case 20:
            timeLimit = TileMap2.readShort(saveData, 2);
            target = hero.healthCap;
            break;

         default:
            timeLimit = -1;
            break;
      }

      return timeLimit != -1
            ? timeLimit >= target ? 4 : timeLimit >= target * 3 / 4 ? 3 : timeLimit >= target / 2 ? 2 : timeLimit < target / 2 && type == 15 ? -1 : 1 : -1;
   }

   
   /**
    * Stores a better rating, sums the 21 rating bytes into offset 5 and raises the best total kept
    * at saveBuffer offset 9. Combo and kill counters reset either way.
    */
   private static boolean recordRating(int newRating)
   {
      boolean improved = false;
      int slot = levelAt(28) - levelTable[0] - 10 + 75;

      if(newRating != -1 && saveData[slot] < newRating)
      {
         saveData[slot] = (byte) newRating;
         int total = 0;

         for(int i = 0; i < 21; i++)
            total += saveData[75 + i];

         TileMap2.writeValue(saveData, 5, total);

         if(total > TileMap2.readInt(saveBuffer, 9))
            TileMap2.writeValue(saveBuffer, 9, total);

         levelFlags |= 0x10000;
         improved = true;
      }

      hero.maxCombo = 0;
      hero.killCount = 0;
      return improved;
   }

   
   /**
    * Freezes or releases the hero and all in-use creatures through status bit 0x02. A duration of
    * 0 does nothing; -1 freezes until released. The hero is released only if a freeze stopped it
    * (levelFlags 0x20).
    */
   static void setFreeze(boolean freeze, int duration, boolean stopHero)
   {
      if(freeze)
      {
         if(duration == 0)
            return;

         freezeTimer = duration;
         levelFlags |= 0x10;

         if(stopHero && (hero.status & 2) == 0)
         {
            if(hero.companion != null)
               hero.companion.status |= 2;

            levelFlags |= 0x20;
            hero.status |= 2;
         }
      }
      else
      {
         if((levelFlags & 0x20) != 0)
         {
            hero.status &= ~2;

            if(hero.companion != null)
               hero.companion.status &= ~2;
         }

         levelFlags &= ~0x30;
      }

      for(int i = 0; i < 16; i++)
      {
         Entity entity;

         if(((entity = (Creature) entities[1 + i]).status & 8) != 0)
         {
            if(freeze)
               entity.status |= 2;
            else
               entity.status &= ~2;
         }
      }
   }

   
   /**
    * Moves the view by amount, alternating sign each tick so the picture shakes.
    */
   static void shake(boolean horizontal, boolean vertical, int amount)
   {
      if(horizontal)
         TileMap2.shakeX = (tick & 1) != 0 ? amount : -amount;

      if(vertical)
         TileMap2.shakeY = (tick & 1) != 0 ? amount : -amount;
   }

   
   /**
    * Prepares weather for the level's effect bits: border and particle images, moving records for
    * bits 0x02 or 0x100 spread over the map area and 48 pixels beyond each side, drifting
    * particles for 0x40 and orbiting particles for 0x2000.
    */
   private static void initWeather()
   {
      if(borderImage == null && (levelEffects & 0x800) != 0)
         borderImage = GameCore.loadImageSet(41, 0);

      if(particleImage == null && (levelEffects & 0x40) != 0)
         particleImage = GameCore.loadImageSet(-1, 0);

      if((levelEffects & 2) != 0 || (levelEffects & 0x100) != 0)
      {
         for(int i = 0; i < 84; i += 7)
         {
            int layer = TileMap2.activeMap * 22;
            particles[i + 0] = TileMap2.random(TileMap2.playAreaX + TileMap2.sysMapInfo[layer + 10] - 48,
                  TileMap2.playAreaX + TileMap2.sysMapInfo[layer + 10] + TileMap2.sysMapInfo[layer + 12] + 48);
            particles[i + 1] = TileMap2.random(TileMap2.playAreaY + TileMap2.sysMapInfo[layer + 11],
                  TileMap2.playAreaY + TileMap2.sysMapInfo[layer + 11] + TileMap2.sysMapInfo[layer + 13]);
            particles[i + 2] = TileMap2.random(4, 5);
            int speedX;
            int speedY;

            // Bit 0x100 moves 1 to 3 across and 2 more down; otherwise 4 to 5 across and 32 to 40
            // down. Fields 4 and 5 keep a random 80/256 to 200/256 share of those speeds.
            if((levelEffects & 0x100) != 0)
            {
               speedX = TileMap2.random(1, 3);
               particles[i + 2] = speedX;
               speedY = speedX + 2;
            }
            else
            {
               speedX = TileMap2.random(4, 5);
               particles[i + 2] = speedX;
               speedY = TileMap2.random(32, 40);
            }

            particles[i + 3] = speedY;
            int scale = TileMap2.random(80, 200);
            particles[i + 4] = scale * speedX >> 8;
            particles[i + 5] = scale * speedY >> 8;
            particles[i + 6] = 32;
         }
      }

      if((levelEffects & 0x40) != 0)
      {
         for(int i = 0; i < 56; i += 7)
         {
            spawnParticle(i, true);
            particles[i + 6] = TileMap2.random(0, 18);
         }
      }

      if((levelEffects & 0x2000) != 0)
      {
         // particles[4] is the shared orbit angle that orbitParticle adds to each position.
         particles[4] = 0;

         for(int i = 0; i < 56; i += 7)
            orbitParticle(i);
      }
   }

   
   /**
    * Places a drifting particle in 1/256 pixel units, anywhere in the view or left of it (at least
    * 18 pixels, 4608, off screen), moving about one pixel per frame across.
    */
   private static void spawnParticle(int index, boolean anywhere)
   {
      int y;

      if(anywhere)
      {
         int x = TileMap2.random(0, TileMap2.viewWidth << 8);
         y = TileMap2.random(0, TileMap2.viewHeight << 8);
         particles[index + 0] = x;
      }
      else
      {
         int x = -TileMap2.random(0, (TileMap2.viewWidth << 8) / 2);
         y = TileMap2.random(0, TileMap2.viewHeight << 8) * 2 - (TileMap2.viewHeight << 8);
         particles[index + 0] = x - 4608;
      }

      particles[index + 1] = y;
      int jitterX = TileMap2.random(0, 8) * 2 - 8;
      int jitterY = TileMap2.random(0, 8) * 2 - 8;
      particles[index + 2] = 256 + jitterX;
      particles[index + 3] = 5 + jitterY * 4;
   }

   
   /**
    * Puts particle index/7 on a circle of radius 3584 (14 pixels in 1/256 units), 32 angle units
    * apart plus the shared angle; its frame picks one of 16 directions, particle 2 at base angle 0
    * getting frame 4.
    */
   private static void orbitParticle(int index)
   {
      int angle = (index / 7 * 32 + particles[4]) % 256;
      int x = GameCore.mulSine(3584L, angle);
      int y = GameCore.mulCos(3584L, angle);
      particles[index + 0] = x;
      particles[index + 1] = y;
      particles[index + 6] = (angle + 8) / 16 & 0xf;
   }

   
   /**
    * Draws weather for one pass: pass 1 under sprites, pass 2 over them. Water (0x200) fills below
    * a moving wave line, orbiting particles (0x2000) circle the centre at particles[2] and [3],
    * bit 0x08 shakes the view, and bit 0x800 tiles the border image around the play area with a
    * two-line outline.
    */
   private static void paintWeather(Graphics g, int pass)
   {
      if((levelEffects & 0) != 0)
         return;

      if((levelEffects & 0x200) != 0 && pass == 1)
      {
         short waveHeight = levelTable[saveData[28] * 7 + 6];
         waveOffset = GameCore.cosLookup(tick * 4) * waveHeight >> 16;
         int waterY = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] - waveHeight + waveOffset;
         int top = TileMap2.depthAt(TileMap2.activeMap, waterY) + TileMap2.shakeY;
         g.setColor(1084415);
         g.fillRect(TileMap2.viewX, top + (waveHeight >> 1), TileMap2.viewWidth, TileMap2.viewHeight - top);

         for(int i = 0; i < 7; i++)
         {
            if(i <= 6)
            {
               g.setColor(16777215);
               int y = top - (GameCore.cosLookup(TileMap2.playAreaX + (tick + i) * 8) * 3 >> 16);
               g.fillRect(TileMap2.viewX + TileMap2.viewWidth / 6 * i, y, TileMap2.viewWidth / 6 + 1, waveHeight);
            }

            g.setColor(43775);
            int y = (waveHeight >> 1) + top - (GameCore.cosLookup(TileMap2.playAreaX + (tick + i + 4) * 16) * 3 >> 16);
            g.fillRect(TileMap2.viewX + TileMap2.viewWidth / 6 * i, y, TileMap2.viewWidth / 6 + 1, waveHeight);
         }

         waveOffset -= waveHeight;
      }
      else if((levelEffects & 0x2000) != 0 && pass == 2)
      {
         for(int i = 0; i < 56; i += 7)
         {
            if((hudFlags & 4) == 0)
               orbitParticle(i);

            TileMap2.drawAnim(g, TileMap2.screenX(TileMap2.activeMap, particles[2] + particles[i + 0]) >> 8,
                  TileMap2.screenY(TileMap2.activeMap, particles[3] + particles[i + 1]) >> 8, 13, particles[i + 6], -1, true,
                  Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[15]]);
         }
      }

      if((levelEffects & 8) != 0)
         shake(true, true, 4);

      if((levelEffects & 0x800) != 0 && pass == 2)
      {
         int right = TileMap2.playAreaX + TileMap2.playAreaW;
         int bottom = TileMap2.playAreaY + TileMap2.playAreaH;
         TileMap2.tileImage(g, 0, 0, TileMap2.playAreaX, TileMap2.viewHeight, borderImage, 0, 64, 64);
         TileMap2.tileImage(g, right, 0, TileMap2.viewWidth - right, TileMap2.viewHeight, borderImage, 0, 64, 64);
         TileMap2.tileImage(g, 0, 0, TileMap2.viewWidth, TileMap2.playAreaY, borderImage, 0, 64, 64);
         TileMap2.tileImage(g, 0, bottom, TileMap2.viewWidth, TileMap2.viewHeight - bottom, borderImage, 0, 64, 64);
         g.setColor(0);
         g.drawRect(TileMap2.viewX + TileMap2.playAreaX - 2, TileMap2.viewY + TileMap2.playAreaY - 2, TileMap2.playAreaW + 3, TileMap2.playAreaH + 3);
         g.drawRect(TileMap2.viewX + TileMap2.playAreaX - 1, TileMap2.viewY + TileMap2.playAreaY - 1, TileMap2.playAreaW + 1, TileMap2.playAreaH + 1);
      }
   }

   
   /**
    * Hit feedback: a shake of attackPower/8 along axes chosen by the hero's mode record, a
    * one-frame flash alternating colour each tick, and a spark at a random point in the box. x and
    * y are in 1/256 pixels, so the pixel offset is shifted up before the sum is scaled back.
    */
   static void onHit(int x, int y, int width, int height, boolean spark, boolean flash)
   {
      if(flash)
      {
         shake(animTable[6 + 6 * hero.mode + 4] != 0, animTable[6 + 6 * hero.mode + 5] != 0, hero.attackPower >> 3);

         if((tick & 1) != 0)
         {
            flashColor = 0;
            levelFlags |= 0x4000000;
         }

         if((tick & 1) == 0)
         {
            flashColor = 16711680;
            levelFlags |= 0x4000000;
         }
      }

      if(spark)
      {
         addEffect(0, x + (TileMap2.random(0, width) - (width >> 1) << 8) >> 8, y + (TileMap2.random(0, height) - (height >> 1) << 8) >> 8, 0, 0, 0, 4);
      }
   }

   
   /**
    * Draws a time split into parts; 125 seconds gives 2 minutes and 5 seconds. The fraction uses
    * the remaining level time at 9 frames per second.
    */
   private static void drawTime(Graphics g, int seconds, int x, int y, boolean hours, boolean minutes, boolean secs, boolean fraction)
   {
      if(hours)
      {
         x = TileMap2.drawNumber(g, seconds / 3600, x, y, 2, -1, 0);

         if(minutes)
            x = TileMap2.drawChar(g, 'h', x, y, 0, -1);

         seconds -= seconds / 3600 * 3600;
      }

      if(minutes)
      {
         x = TileMap2.drawNumber(g, seconds / 60, x, y, 2, -1, 0);

         if(secs)
            x = TileMap2.drawChar(g, ':', x, y, 0, -1);

         seconds -= seconds / 60 * 60;
      }

      if(secs)
      {
         x = TileMap2.drawNumber(g, seconds, x, y, 2, -1, 0);

         if(fraction)
            x = TileMap2.drawChar(g, ':', x, y, 0, -1);
      }

      if(fraction)
      {
         int rest = (timeLimit - elapsed << 8) / 9 - (seconds << 8);
         TileMap2.drawNumber(g, rest * 100 >> 8, x, y, 2, -1, 0);
      }
   }

   
   /**
    * Shows a level index as two numbers: below 10 as 0 and the index, otherwise world 1 +
    * (index-10)/5 and stage 1 + (index-10)%5, so 17 shows 2 and 3.
    */
   private static void drawLevelNumber(Graphics g, int x, int y, boolean current)
   {
      int level = current ? levelAt(28) - levelTable[0] : levelIndex;
      TileMap2.drawText(g, 9, x, y, 11, 0, 0, 0);
      TileMap2.drawNumber(g, level < 10 ? 0 : 1 + (level - 10) / 5, x - 11, y, 0, -1, 0);
      TileMap2.drawNumber(g, level < 10 ? level : 1 + (level - 10) % 5, x + 6, y, 0, -1, 0);
   }

   
   /**
    * Draws a message bar at the top (position 0) or bottom, as tall as the wrapped text plus 5 but
    * at least 18, and returns that height. withLevel moves the text left and adds the level number
    * to the right.
    */
   private static int drawMessageBar(Graphics g, int position, int text, boolean withLevel)
   {
      int lines;
      int height;

      if((height = (lines = TileMap2.drawText(null, text, 0, 0, -501, 0x1000000 | TileMap2.viewWidth - 18, 0, 0)) * TileMap2.fontHeight(0) + 5) < 18)
         height = 18;

      int y = position == 0 ? 0 : TileMap2.viewHeight - height;
      TileMap2.drawBox(g, 16777215, 0, 0, y, TileMap2.viewWidth, height, 1);

      if(withLevel)
      {
         int center = TileMap2.viewWidth / 2;
         int width = TileMap2.measureText(0, text);
         TileMap2.drawText(g, text, center - width * 3 / 4, y + 2, 11, 0x1000000 | TileMap2.viewWidth - 18, 0, 0);
         drawLevelNumber(g, center + width * 3 / 4, y + 2, false);
      }
      else
      {
         TileMap2.drawText(g, text, TileMap2.viewWidth / 2, y + 2, 11, 0x1000000 | TileMap2.viewWidth - 18, 0, 0);
      }

      return height;
   }

   
   /**
    * Stat menu: a 126 by 34 box above the prompt bar, three stat rows with bars and markers at the
    * cursor; the confirm icon shows once exactly one point is spent.
    */
   private static void paintStatMenu(Graphics g)
   {
      int left = (TileMap2.viewWidth - 126) / 2;
      int top = (TileMap2.viewHeight - 34) / 2;
      int lineHeight;

      if((lineHeight = TileMap2.fontHeight(0)) < 6)
         lineHeight = 6;

      // The box moves up by half the bar's height.
      int y = top - drawMessageBar(g, 1, 29, false) / 2;
      TileMap2.drawBox(g, 16777215, 128, left, y, 126, 34, 1);

      for(int i = 0; i < 3; i++)
      {
         TileMap2.drawText(g, 3 + i, left + 37, y + 2 + lineHeight * i, 11, 0, -1, 0);
         drawStatBar(g, left + 77, y + 4 + lineHeight * i, 30, 6, saveData[30 + i], statPoints[i]);
      }

      TileMap2.drawChar(g, '\u00b1', left + 2, y + 4 + lineHeight * statCursor - 2, 0, -1);
      TileMap2.drawChar(g, '\u00b3', left + 63, y + 4 + lineHeight * statCursor - 2, 0, -1);
      TileMap2.drawChar(g, '\u00b1', left + 63 + 30 + 18, y + 4 + lineHeight * statCursor - 2, 0, -1);

      if(statPoints[0] + statPoints[1] + statPoints[2] == 1 && (levelFlags & 4) == 0)
      {
         int iconY = TileMap2.viewY + TileMap2.viewHeight - 18;
         int iconX = TileMap2.viewX + TileMap2.viewWidth - 13;
         GameCore.drawImageRegion(g, images[0], iconX, iconY, Graphics.TOP | Graphics.LEFT, 54, 0, 18, 18, Sprite.TRANS_NONE);
      }
   }

   
   /**
    * Intro card for a level: title, name and description from the type's record at dataInts 56 +
    * (type-14)*6, border and fill colours from the same record, and the best rating. The card is
    * drawn once until hudFlags bit 0x08 is cleared; the animated icon redraws every frame.
    */
   private static void paintLevelIntro(Graphics g)
   {
      int lineHeight = TileMap2.fontHeight(0) - 2;
      int pos = 56 + (levelTable[levelIndex * 7 + 1] - 14) * 6;
      int title = dataInts[pos + 0];
      int description = dataInts[pos + 3];
      int border = dataInts[pos + 4];
      int fill = dataInts[pos + 5];
      int width;

      if((width = TileMap2.measureText(0, dataInts[pos + 1]) + 6) < 70)
         width = 70;

      int left = (TileMap2.viewWidth - width) / 2 + 2;
      int lines = TileMap2.drawText(null, description, 0, 0, -501, 0x1000000 | width - 4, 0, 0);
      int titleHeight = 18;

      if(18 < 2 * lineHeight)
         titleHeight = 2 * lineHeight;

      int textHeight;
      int boxHeight;

      // Short texts get a fixed box: one line at line height 8 needs 24, raised to 26, giving a
      // height of 58.
      if((textHeight = (lines + 2) * lineHeight) < 26 && titleHeight == 18)
      {
         textHeight = 26;
         boxHeight = 58;
      }
      else
      {
         boxHeight = titleHeight + 10 + textHeight + 7;
      }

      int top = (TileMap2.viewHeight - boxHeight) / 2;
      int iconY = top + 3;

      if((hudFlags & 8) == 0)
      {
         TileMap2.drawBox(g, 0, border, (TileMap2.viewWidth - width) / 2, top, width, boxHeight, 2);
         TileMap2.drawBox(g, fill, border, (TileMap2.viewWidth - width) / 2 + 2, top + 2, width - 16, titleHeight, 1);
         top += 2;

         if(title == 6)
            drawLevelNumber(g, left + (width - 16) / 2, top + lineHeight + 1, false);

         TileMap2.drawText(g, title, left + (width - 16) / 2, top, 11, 0x1000000 | width - 16, 0, 0);
         int name = dataInts[pos + 1];
         TileMap2.drawBox(g, fill, fill, (TileMap2.viewWidth - width) / 2 + width - 10 - 2, top, 10, titleHeight, 1);
         int textY = top + (titleHeight + 1);
         TileMap2.drawBox(g, fill, fill, left, textY, width - 4, textHeight, 1);
         TileMap2.drawText(g, name, left + (width - 4) / 2, textY, 11, 0x1000000 | width - 4, 0, 0);
         TileMap2.drawText(g, description, left + (width - 4) / 2, textY + lineHeight + 1, -501, 0x1000000 | width - 4, 0, 0);
         int buttonY = textY + (textHeight + 1);
         TileMap2.drawBox(g, fill, border, left, buttonY, width - 4, 10, 1);
         TileMap2.drawText(g, 7, left + (width - 4) / 2, buttonY + (10 - lineHeight) / 2, 11, 0x1000000 | width - 4, 0, 0);

         if((levelFlags & 4) == 0)
         {
            int leftX = TileMap2.viewX;
            int bottomY = TileMap2.viewY + TileMap2.viewHeight - 18;
            GameCore.drawImageRegion(g, images[0], leftX, bottomY, Graphics.TOP | Graphics.LEFT, 72, 0, 18, 18, Sprite.TRANS_NONE);
            int rightX = TileMap2.viewX + TileMap2.viewWidth - 18;
            GameCore.drawImageRegion(g, images[0], rightX, bottomY, Graphics.TOP | Graphics.LEFT, 54, 0, 18, 18, Sprite.TRANS_NONE);
         }

         hudFlags |= 8;
      }

      int frame = dataInts[pos + 2];

      // The icon switches frames every 8 ticks.
      if(tick % 16 <= 8)
         frame++;

      TileMap2.drawAnim(g, (TileMap2.viewWidth - width) / 2 + width - 10 - 2 + 5, iconY + titleHeight / 2, 5, frame, -1, true, Sprite.TRANS_NONE,
            (byte[]) TileMap2.animData[animIds[1]]);

      // Best rating for this level; frame 18 minus the rating is drawn over the icon.
      int slot = levelIndex - 10 + 75;
      byte best = slot < 0 ? 0 : saveData[slot];
      int stars = best == 0 ? 0 : 18 - best;

      if(stars > 0)
      {
         TileMap2.drawAnim(g, (TileMap2.viewWidth - width) / 2 + width - 10 - 2 + 5, iconY + titleHeight / 2, 5, stars, -1, true, Sprite.TRANS_NONE,
               (byte[]) TileMap2.animData[animIds[1]]);
      }
   }

   
   /**
    * Result screen: level label and number, an icon chosen by rating 1 to 4 and its animation.
    * Once the animation finishes, levelFlags 0x40000000 pins its last frame and the prompt bar
    * shows. Level 111 shows no rating.
    */
   private static void paintResult(Graphics g)
   {
      int icon = -1;
      int hub = levelAt(28) == 111 ? 1 : 0;
      int labelWidth = TileMap2.measureText(0, 6);
      int y = TileMap2.viewHeight - 18 >> 1;

      if(hub == 0)
      {
         TileMap2.fillBand(g, TileMap2.viewX, y + TileMap2.viewY, TileMap2.viewWidth, 18, 16777215, 128, 16);
         TileMap2.drawText(g, 6, 10 + labelWidth / 2, y + 2, 11, 0x1000000 | TileMap2.viewWidth, 0, 0);
         drawLevelNumber(g, TileMap2.viewWidth / 2, y + 2, true);

         switch(rating)
         {
            case 1:
               icon = 222;
               break;

            case 2:
               icon = 185;
               break;

            case 3:
               icon = 96;
               break;

            case 4:
               icon = 259;
               break;

            default:
               icon = -1;
               break;
         }
      }

      boolean finished;

      if(icon == -1 && hub == 0)
      {
         finished = true;
      }
      else
      {
         TileMap2.drawAnim(g, TileMap2.viewWidth / 2, 45, 296, TileMap2.languageIndex, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);

         if(hub == 0)
         {
            y += 16;
            g.setColor(16777215);
            g.fillRect(TileMap2.viewX, y + TileMap2.viewY, TileMap2.viewWidth, 15);
            g.setColor(128);
            g.fillRect(TileMap2.viewX, y + 1 + TileMap2.viewY, TileMap2.viewWidth, 13);
            int nameWidth = TileMap2.measureText(0, 2);
            TileMap2.drawBox(g, 16777215, 128, 10, y + 2, nameWidth + 6, 11, 1);
            TileMap2.drawText(g, 2, 10 + nameWidth / 2 + 1, y + 3, 11, 0x1000000 | nameWidth + 6, 0, 0);
            int animY = y + TileMap2.fontHeight(0);
            TileMap2.drawAnim(g, TileMap2.viewWidth / 2, animY, 296, 5, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
            int frames;

            if((frames = TileMap2.frameCount((byte[]) TileMap2.animData[animIds[1]], icon)) == 0)
               frames = 1;

            int frame = tick % frames;

            if((levelFlags & 0x40000000) != 0)
               frame = TileMap2.frameCount((byte[]) TileMap2.animData[animIds[1]], icon) - 1;

            finished = TileMap2.drawAnim(g, TileMap2.viewWidth / 2, animY, icon, frame, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
         }
         else
         {
            finished = true;
         }
      }

      if(finished)
      {
         levelFlags |= 0x40000000;
         drawMessageBar(g, 1, 0, false);
      }
   }

   
   /**
    * Counters for state 23: the rating total at offset 5 and the byte at 130.
    */
   private static void paintCounters(Graphics g)
   {
      TileMap2.drawAnim(g, 0, TileMap2.viewHeight - 22, 5, 3, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
      TileMap2.drawNumber(g, TileMap2.readShort(saveData, 5), 27, TileMap2.viewHeight - 29, 0, -1, 0);
      TileMap2.drawAnim(g, 16, TileMap2.viewHeight - 35, 5, 18, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
      TileMap2.drawNumber(g, saveData[130], 20, TileMap2.viewHeight - 35 - 3, 0, -1, 0);
   }

   
   /**
    * Draws the HUD; resultOnly draws just the level-type part. The health bar is 21 pixels at full
    * health, so 6 of 12 gives 10. The boss bar, when its maximum is non-zero, is at most 21 wide
    * and fills from the right; a value above 21 keeps it full and blends its colour.
    */
   private static void paintHud(Graphics g, boolean resultOnly)
   {
      int originX = TileMap2.viewX;
      int originY = TileMap2.viewY;
      int index = levelAt(28) - levelTable[0];
      short type = levelTable[index * 7 + 1];

      if(!resultOnly)
      {
         if((levelFlags & 2) != 0)
            healthBarWidth = TileMap2.readShort(saveData, 2) * 21 / hero.healthCap;

         powerBarWidth = (levelFlags & 0x1000000) != 0 ? bossBar[4] * 5 / bossBar[5] : 0;
      }

      if(type != 17 && type != 19 && type != 18 && type != 16)
      {
         if(type == 15)
         {
            if(resultOnly)
               return;

            int remaining;

            // Type 15 shows how many remain to half the target, or a done icon.
            if((remaining = levelTable[index * 7 + 3] / 2 - timeLimit) > 0)
            {
               TileMap2.drawAnim(g, TileMap2.viewWidth / 2, 5, 5, 20, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
               TileMap2.drawNumber(g, remaining, TileMap2.viewWidth / 2 - 6, 17, 0, -1, 0);
            }
            else
            {
               TileMap2.drawAnim(g, TileMap2.viewWidth / 2, 5, 5, 21, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
            }
         }
      }
      else
      {
         TileMap2.drawAnim(g, TileMap2.viewWidth / 2, 5, 5, 22, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
         // Timed types show remaining seconds at 9 frames each.
         drawTime(g, (levelTable[index * 7 + 3] - elapsed) / 9, TileMap2.viewWidth / 2 - 6, 25, false, false, true, false);
      }

      if(resultOnly)
         return;

      TileMap2.drawBox(g, 0, 16777215, 0, 9, 34, 6, 1);
      TileMap2.drawBox(g, 12255232, 12255232, 11, 11, 21, 2, 1);
      g.setColor(16776960);
      g.fillRect(TileMap2.viewX + 11, TileMap2.viewY + 11, healthBarWidth, 2);
      TileMap2.drawAnim(g, 0, 5, 5, 0, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
      TileMap2.drawAnim(g, -1, 23, 5, 2, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
      TileMap2.drawNumber(g, TileMap2.readShort(saveData, 22), 14, 19, 0, -1, 0);

      if(bossBar[3] != 0)
      {
         int color = 16776960;
         short barWidth;
         short fillWidth;

         if(bossBar[3] / 21 >= 1)
         {
            barWidth = 21;

            if(bossBar[2] > 21)
            {
               fillWidth = 21;
               color = TileMap2.blendColor(16776960, 65535, bossBar[2]);
            }
            else
            {
               fillWidth = bossBar[2];
            }
         }
         else
         {
            barWidth = bossBar[3];
            fillWidth = bossBar[2];
         }

         int barX = TileMap2.viewWidth - barWidth - 11 + 2;
         TileMap2.drawBox(g, 0, 16777215, barX, 9, TileMap2.viewWidth - barX, 6, 1);
         TileMap2.drawBox(g, 12255232, 12255232, barX + 2, 11, barWidth + 2, 2, 1);
         g.setColor(color);
         g.fillRect(barX + 2 + barWidth - fillWidth + originX, 11 + originY, fillWidth, 2);

         if(frameTable[bossBar[1] + 3] != -1)
            TileMap2.drawAnim(g, TileMap2.viewWidth - 1, 5, frameTable[bossBar[1] + 3], 0, -1, true, Sprite.TRANS_NONE, entities[bossBar[0]].animBytes);
      }

      TileMap2.drawAnim(g, 8, 5, 5, 1, -1, true, Sprite.TRANS_NONE, (byte[]) TileMap2.animData[animIds[1]]);
      g.setColor(15881522);
      g.fillRect(TileMap2.viewX + 31, TileMap2.viewY + 3, 5, 3);
      g.setColor(65280);
      g.fillRect(TileMap2.viewX + 31, TileMap2.viewY + 3, powerBarWidth, 3);
   }

   
   /**
    * Five cells split width evenly: base cells one colour, extra cells another, the rest a third.
    * Base 2 and extra 1 at width 30 give 6-pixel cells: two base, one extra, two empty.
    */
   private static void drawStatBar(Graphics g, int x, int y, int width, int height, int base, int extra)
   {
      int cell = width / 5;

      for(int i = 0; i < 5; i++)
      {
         TileMap2.drawBox(g, 0, i >= base + extra ? 16711680 : i >= base ? 65280 : 16776960, x + i * cell, y, cell, height, 1);
      }
   }

   
   /**
    * Opens a screen as an overlay (levelFlags and hudFlags 0x04, music stopped), or for 21 and -1
    * closes it: unfreezes, releases the screen, requests music unless in state 2 or 6, and closes
    * a dialog left open in state 6.
    */
   private static void openScreen(int screen)
   {
      Game.flags &= ~0xa;
      Game.target = screen;

      if(screen != 21 && screen != -1)
      {
         levelFlags |= 4;
         hudFlags |= 4;
         initScreen();
         stopMusic();
         return;
      }

      levelFlags &= ~4;
      hudFlags &= ~4;
      hudFlags &= ~0x20;
      setFreeze(false, 0, false);
      releaseScreen();
      Game.flags |= 0x100000;

      if(state != 6 && state != 2)
         Game.flags |= 0x40000;

      if(state == 6 && (levelFlags & 0x80) != 0)
         closeDialog();

      TileMap2.flushCache();
   }

   
   /**
    * Reads the layout counts from resource 19, derives the record size and bit area offsets,
    * allocates the buffers and loads the stored record. Base bits start at 132; with 20 base, 10
    * event, 9 item and 5 info entries event bits start at 135, item bits at 137 and the record is
    * 140 bytes. Invalid data sets options and language to 5.
    */
   static void loadSave()
   {
      ByteReader chunk;

      if((chunk = GameCore.loadByteReader(19)) != null)
      {
         levelInfo = GameCore.readBytes(chunk, GameCore.sizeOf(chunk));
         chunk.data = null;
         GameCore.setBitBuffer(levelInfo);
         infoCount = GameCore.readBits(8);
         eventCount = GameCore.readBits(8);
         baseCount = GameCore.readBits(16);
         itemCount = GameCore.readBits(16);
      }

      recordSize = 132 + (baseCount + 7 >> 3);
      eventBitsOffset = recordSize;
      recordSize += eventCount + 7 >> 3;
      itemBitsOffset = recordSize;
      recordSize += itemCount + 7 >> 3;
      recordSize += infoCount + 7 >> 3;
      saveDataSize = recordSize;
      saveBuffer = new byte[saveDataSize + 13];
      saveData = new byte[recordSize];
      GameCore.loadRecord(saveBuffer);

      if(!checkSave())
      {
         optionFlags = 5;
         language = 5;
      }

      cheatSkill = false;
      cheatItems = false;
      cheatGold = false;
      cheatExtra = false;
      cheatLevel = -1;
      linkUrl = readLink(Game.midlet);
   }

   
   static void unloadSave()
   {
      levelInfo = null;
      saveData = null;
      saveBuffer = null;
      linkUrl = null;
   }

   
   /**
    * Reloads the stored record and copies slot saveSlot into saveData, discarding unsaved changes.
    */
   private static void reloadSave()
   {
      GameCore.loadRecord(saveBuffer);
      transferSlot(saveSlot, 0);
   }

   
   /**
    * Copies saveData into the buffer, then writes the header with a fresh checksum and stores the
    * buffer.
    */
   private static void writeSave()
   {
      transferSlot(saveSlot, 1);
      writeHeader();
   }

   
   /**
    * Moves recordSize bytes between saveData and the slot in saveBuffer starting at bit (13 +
    * slot*recordSize) * 8; direction 0 reads, 1 writes.
    */
   private static void transferSlot(int slot, int direction)
   {
      GameCore.setBitBuffer(saveBuffer);
      GameCore.bitPos = 13 + slot * recordSize << 3;

      if(direction == 0)
      {
         for(int i = 0; i < recordSize; i++)
            saveData[i] = (byte) GameCore.readBits(8);
      }
      else if(direction == 1)
      {
         for(int i = 0; i < recordSize; i++)
            GameCore.writeBits(saveData[i] & 0xff, 8);
      }
   }

   
   /**
    * Reads count bits at a byte offset within a slot.
    */
   private static int readSlotBits(int slot, int offset, int count)
   {
      GameCore.setBitBuffer(saveBuffer);
      GameCore.bitPos = 13 + slot * recordSize + offset << 3;
      return GameCore.readBits(count);
   }

   
   /**
    * Checks the header: two id bytes, version 1, then option flags and language (taken even when
    * the check fails), and a 32-bit sum over bytes 9 to 9 + saveDataSize + 3, covering the best
    * total and the record.
    */
   private static boolean checkSave()
   {
      GameCore.setBitBuffer(saveBuffer);
      GameCore.bitPos = 0;
      byte idHigh = (byte) GameCore.readBits(8);
      byte idLow = (byte) GameCore.readBits(8);
      byte version = (byte) GameCore.readBits(8);
      optionFlags = (byte) GameCore.readBits(8);
      language = (byte) GameCore.readBits(8);
      int high = GameCore.readBits(16) << 16;
      int stored = high + GameCore.readBits(16);

      if(idHigh == 6 && idLow == 13 && version == 1)
      {
         if(checksum(9, saveDataSize + 4) == stored)
            return true;

         return false;
      }

      return false;
   }

   
   /**
    * Writes the header in the order checkSave reads it, with a fresh checksum, and stores the
    * whole buffer.
    */
   private static void writeHeader()
   {
      GameCore.setBitBuffer(saveBuffer);
      GameCore.bitPos = 0;
      GameCore.writeBits(6, 8);
      GameCore.writeBits(13, 8);
      GameCore.writeBits(1, 8);
      GameCore.writeBits(optionFlags, 8);
      GameCore.writeBits(language, 8);
      int sum = checksum(9, saveDataSize + 4);
      GameCore.writeBits(sum >> 16, 16);
      GameCore.writeBits(sum & 0xffff, 16);
      GameCore.saveRecord(saveBuffer);
   }

   
   /**
    * Sums signed bytes, so bytes above 127 lower the total.
    */
   private static int checksum(int start, int length)
   {
      int sum = 0;

      for(int i = start; i < start + length; i++)
         sum += saveBuffer[i];

      return sum;
   }

   
   /**
    * True when the event's one-shot flag is set; the flags follow the header and the two 16-bit
    * tables of infoCount entries each.
    */
   private static boolean isOneShot(int event)
   {
      GameCore.setBitBuffer(levelInfo);
      GameCore.bitPos = (6 + infoCount * 4 << 3) + (event - 128);

      if(GameCore.readBits(1) != 0)
         return true;

      return false;
   }

   
   /**
    * Start of a level's base-object bits: the 16-bit entry at byte 6 + level*2, so level 3 reads
    * byte 12.
    */
   private static int baseEventIndex(int level, int offset)
   {
      GameCore.setBitBuffer(levelInfo);
      GameCore.bitPos = 6 + level * 2 << 3;
      return offset + GameCore.readBits(16);
   }

   
   /**
    * The same lookup in the second table, infoCount entries further on.
    */
   private static int itemEventIndex(int level, int offset)
   {
      GameCore.setBitBuffer(levelInfo);
      GameCore.bitPos = 6 + infoCount * 2 + level * 2 << 3;
      return offset + GameCore.readBits(16);
   }

   
   /**
    * Clears the record and starts a new game: bit 0 marks it used, all level slots hold 117 unless
    * a cheat level was chosen, health is maxHealth and cheat extras are applied.
    */
   private static void newGame()
   {
      for(int i = 0; i < saveData.length; i++)
         saveData[i] = 0;

      saveData[0] = 1;
      saveData[1] = 0;

      if(cheatLevel == -1)
      {
         storeLevel(26, 117);
         storeLevel(27, 117);
         storeLevel(28, 117);
         storeLevel(29, 117);
      }
      else
      {
         // Cheat level n starts at levelForIndex(80 + n) with n stored raw as previous level, and
         // the return point copies both.
         storeLevel(28, levelForIndex(80 + cheatLevel));
         storeLevel(29, cheatLevel);
         saveData[26] = saveData[28];
         saveData[27] = saveData[29];
      }

      saveData[15] = 1;
      saveData[16] = 1;
      TileMap2.writeValue(saveData, 22, 0);
      TileMap2.writeValue(saveData, 11, 0);
      TileMap2.writeValue(saveData, 2, (short) maxHealth());
      TileMap2.writeValue(saveData, 5, (short) 0);
      saveData[74] = 0;

      if(cheatSkill)
         saveData[66] = 15;

      if(cheatItems)
         saveData[131] = 99;

      if(cheatItems)
         saveData[130] = 99;

      if(cheatGold)
         TileMap2.writeValue(saveData, 22, 9999);
   }

   
   private static void setCheats(int level, boolean skill, boolean items, boolean gold, boolean extra)
   {
      cheatSkill = skill;
      cheatItems = items;
      cheatGold = gold;
      cheatExtra = extra;
      cheatLevel = level;
   }

   
   /**
    * Splits a cheat level into world and stage packed as world << 16 | stage: 7 gives world 2,
    * stage 2; 0 gives world 0, stage 1.
    */
   private static int splitLevel(int level)
   {
      int world;
      int stage;

      if(level >= 1)
      {
         level--;
         world = level / 5 + 1;
         stage = level % 5 + 1;
      }
      else
      {
         world = 0;
         stage = 1;
      }

      return ((world & 0xffff) << 16) + (stage & 0xffff);
   }

   
   /**
    * Maps an index of 90 or more to a level number, two numbers per group of five with the fifth
    * on the odd one: 94 gives 119, 95 gives 120. Lower indexes give 117.
    */
   private static int levelForIndex(int index)
   {
      int level;

      if(index >= 90)
      {
         level = 118 + (index - 90) / 5 * 2;

         if((index - 90 + 1) % 5 == 0)
            level++;
      }
      else
      {
         level = 117;
      }

      return level;
   }

   
   /**
    * Level number in a record slot, stored minus 80; a negative byte gives 79.
    */
   static int levelAt(int slot)
   {
      return 80 + (saveData[slot] >= 0 ? saveData[slot] : -1);
   }

   
   /**
    * Stores a level number minus 80, or unchanged below 80; 117 is stored as 37.
    */
   private static void storeLevel(int slot, int level)
   {
      saveData[slot] = (byte) (level >= 80 ? level - 80 : level);
   }

   
   /**
    * Returns the text after truePrefix unless it equals nullText; falsePrefix or any other text
    * gives null. Both prefixes are 3 characters, so one substring serves both.
    */
   private static String readLink(MIDlet midlet)
   {
      byte[] bytes = (byte[]) GameCore.loadResource(midlet, linkResource, 4);
      String text;
      boolean enabled;

      if((enabled = (text = new String(bytes)).startsWith(truePrefix)) || text.startsWith(falsePrefix))
      {
         String url = text.substring(truePrefix.length(), text.length());

         if(enabled && !url.equals(nullText))
            return url;
      }

      return null;
   }

   
   /**
    * Asks the platform to open the URL; any exception yields false.
    */
   private static boolean openUrl(MIDlet midlet, String url)
   {
      try
      {
         midlet.platformRequest(url);
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }
}
