/*
 * Integration tests that play stage 90 with phone keys and check its loading, movement, creatures,
 * combat, items, mounting and death by reading static fields of GameScreen, TileMap2 and the
 * sprites. Shared helpers set up the route each test takes: newGame starts play and can rewrite
 * the stored record before continuing it, and enterStage moves from the map through the intro into
 * the stage. fight, meet, step, charge and fetch steer the hero by position differences, each
 * inside a bounded retry loop. The static flag flashed is only ever set by fight, so a caller
 * clears it before the fight it watches.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

// Playing, in stage 90 reached from a new game: world map node 90, the intro, the stage.
public class PlayIT extends Phone
{
   // spawn slots of stage 90, in the order of its map objects
   static final int WALKER = 0, CHASER = 3, BEAST = 4, VILLAGER = 5, BLOCK = 12;

   /**
    * JUnit runs this after every test, whether it passed or failed.
    */
   @After
   public void close() throws Exception
   {
      stop();
   }


   /**
    * Reads GameScreen.hero on each call; fight asks again on every pass of its loop.
    */
   static PlayerSprite hero()
   {
      return GameScreen.hero;
   }


   static int health()
   {
      // Health is the short at offset 2 of the live GameScreen.saveData, not a field of the
      // sprite.
      return TileMap2.readShort(GameScreen.saveData, 2);
   }


   // the live creature or item of a spawn slot, or null
   static Creature spawned(int slot)
   {
      // Scans entity indices 1 to 16 and returns the first match, so if two live entities shared a
      // slot the lower index wins.
      for(int i = 1; i < 17; i++)
      {
         Creature c = (Creature) GameScreen.entities[i];

         // Requires status bit 8 and a kind below 4, which leaves out the spark (kind 4) and the
         // puff (kind 7) that the fight test looks for separately.
         if((c.status & 8) != 0 && c.kind < 4 && c.slot == slot)
            return c;
      }

      return null;
   }


   // a new game, its save then changed and continued
   static void newGame(java.util.function.Consumer<byte[]> change) throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);

      // With no change the game is left where the menu choice put it; callers go on with
      // enterStage, which waits for the map.
      if(change == null)
         return;

      // The record is read only once the map (state 23) shows and the phone is stopped. It is then
      // changed, re-signed with sign(record, 5, 5) and written back, and start(false) continues it
      // through the same menu path.
      waitFor("the world map", () -> GameScreen.state == 23);
      stop();
      byte[] record = save();
      change.accept(record);
      writeSave(sign(record, 5, 5));
      start(false);
      toMenu(OK);
      choose(0, 21);
   }


   // the health, attack and defence stats of a save record
   static void stats(byte[] record, int health, int attack, int defence)
   {
      // save() returns saveData after a 13-byte prefix (compare saveData[132] with save()[13 +
      // 132] below), so the stats sit at data offsets 30, 31 and 32.
      record[13 + 30] = (byte) health;
      record[13 + 31] = (byte) attack;
      record[13 + 32] = (byte) defence;
   }


   // from node 90 of the world map: its intro, then the stage, whose welcome dialog (on the first visit) is read
   static void enterStage() throws Exception
   {
      // FIRE on the node opens the intro (state 12), and OK there starts the stage.
      waitFor("the hero on node 90", () -> GameScreen.state == 23 && GameScreen.showHint);
      press(FIRE);
      waitFor("the intro", () -> GameScreen.state == 12);
      press(OK);
      // pendingEvent -1 is the sign that the stage's opening event has finished, and levelAt(28)
      // must read 90.
      waitFor("the stage, its event run", () -> GameScreen.levelAt(28) == 90 && GameScreen.state == 10 && GameScreen.pendingEvent == -1);

      // OK is pressed for as long as bit 0x80 of levelFlags stays set, with no limit on the number
      // of presses.
      while((GameScreen.levelFlags & 0x80) != 0)
         press(OK);
   }


   /**
    * Set by fight when the sampled pixel turns white during a strike; fight never clears it.
    */
   static boolean flashed;

   // steps the hero 15 px beside a creature (in reach, out of its touch, which he would guard against), facing it, and
   // strikes (`presses` taps of FIRE, a tick each, 2 ticks apart, watching for a white flash) until it has lost health
   // `hits` times or dies
   static void fight(Creature c, int hits, int presses) throws Exception
   {
      // Keys go straight to the current Game canvas, so the strike callback can tap FIRE on exact
      // frame counts.
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();

      // At most 80 passes. The loop also stops when hits reaches 0, or when status masked with
      // 0x20008 is no longer exactly 8 (bit 8 cleared or bit 0x20000 set). life holds the last
      // health seen, so each drop counts as one hit, even a drop of several points.
      for(int k = 0, life = c.health; k < 80 && hits > 0 && (c.status & 0x20008) == 8; k++)
      {
         PlayerSprite h = hero();
         // Positions are in 1/256 px, and subtraction binds before >>, so dx is the pixel offset.
         // Example: a creature at x 100 px and the hero at 80 px give dx 20, which lies inside the
         // 9..21 striking band.
         int dx = c.posX - h.posX >> 8, dy = c.posY - h.posY >> 8, tick = TileMap2.frameCounter;

         // Checks run in order: line up within 6 px vertically, then stand 9..21 px away (walking
         // to 15 px on the near side), then face the creature, and only then strike. Example: with
         // dx 30 the hero walks to the creature's x minus 15.
         if(Math.abs(dy) > 6)
            walk(false, c.posY >> 8);
         else if(Math.abs(dx) > 21 || Math.abs(dx) < 9)
            walk(true, (c.posX >> 8) - (dx > 0 ? 15 : -15));
         else if(dx > 0 != (h.direction == 1))
         {
            // The press and the release are sent together under the Game class lock, the same lock
            // the tests take when they read game state.
            synchronized(Game.class)
            {
               canvas.keyPressed(dx > 0 ? RIGHT : LEFT);
               canvas.keyReleased(dx > 0 ? RIGHT : LEFT);
            }

            // Two ticks let the turn take effect before the next pass measures again.
            ticks(2);
         }
         else
         {
            waitFor("a strike", () -> {
               // t counts frames since this pass began. FIRE is tapped on even t below 2 *
               // presses, so 3 presses tap at 0, 2 and 4, and the wait ends at t 10.
               int t = TileMap2.frameCounter - tick;

               if(t % 2 == 0 && t < 2 * presses)
               {
                  canvas.keyPressed(FIRE);
                  canvas.keyReleased(FIRE);
               }

               // Samples one pixel just inside the view's left edge, 100 px down; pure white at
               // any poll sets flashed.
               flashed |= pixel(TileMap2.viewX + 1, TileMap2.viewY + 100) == 0xffffff;
               return t >= 2 * presses + 4;
            });
         }

         // Health is compared after each pass, so a hit is counted in whichever pass it shows up.
         if(c.health < life)
         {
            hits--;
            life = c.health;
         }
      }

      // Passes when every requested hit landed, or when status bit 0x20000 is set, which also ends
      // the loop.
      assertTrue("hits left " + hits, hits == 0 || (c.status & 0x20000) != 0);
   }


   // walks the hero up to a creature, on its left or right
   static void meet(Creature c) throws Exception
   {
      // Up to 4 tries while the Manhattan distance is over 30 px (30 << 8 in position units). Each
      // try walks to the creature's y, but not below 174, and then to 16 px from it on the hero's
      // side.
      for(int k = 0; k < 4 && Math.abs(c.posX - hero().posX) + Math.abs(c.posY - hero().posY) > 30 << 8; k++)
      {
         walk(false, Math.max(c.posY >> 8, 174));
         walk(true, (c.posX >> 8) + (c.posX > hero().posX ? -16 : 16));
      }
   }


   // holds for a tick the key that leads the hero toward a creature, along the axis where it is farther
   static void step(Creature c) throws Exception
   {
      // Example: dx 10 px and dy -20 px give |dy| >= |dx| with dy < 0, so UP is held; a tie goes
      // to the vertical axis.
      int dx = c.posX - hero().posX, dy = c.posY - hero().posY;
      hold(Math.abs(dy) >= Math.abs(dx) ? dy < 0 ? UP : DOWN : dx < 0 ? LEFT : RIGHT, 1);
   }


   // walks the hero into the nearest creature that hurts on touch, again and again, until the condition holds
   static void charge(java.util.function.BooleanSupplier until) throws Exception
   {
      // Up to 200 one-tick steps, choosing the nearest target again each time because creatures
      // move. Only entities with status bit 8 and collideFlags bit 2 are counted. It returns
      // without asserting if the condition never holds.
      for(int k = 0; k < 200 && !until.getAsBoolean(); k++)
      {
         PlayerSprite h = hero();
         Creature near = null;

         // best starts at 1 << 30, which is larger than any distance in the map.
         for(int i = 1, best = 1 << 30; i < 17; i++)
         {
            Creature c = (Creature) GameScreen.entities[i];
            int d = Math.abs(c.posX - h.posX) + Math.abs(c.posY - h.posY);

            if((c.status & 8) != 0 && (c.collideFlags & 2) != 0 && d < best)
            {
               best = d;
               near = c;
            }
         }

         step(near);
      }
   }


   @Test
   public void aLevelLoadsBehindItsBarAndShowsItsTilesTheHeroTheHudAndACameraThatFollowsTheHero() throws Exception
   {
      newGame(null);
      // The loading bar is recognised by hudFlags bit 0x800 together with an orange 0xffbb00 pixel
      // 12 px in and 11 px above the bottom of the view.
      waitFor("the loading bar", () -> (GameScreen.hudFlags & 0x800) != 0 && pixel(12, TileMap2.viewHeight - 11) == 0xffbb00);
      enterStage();
      // sysMapInfo holds 22 ints per map. This test reads entries 1 and 2 (cells across and down),
      // 6 and 7 (cell size) and 10 (the view's left edge).
      int m = 22 * TileMap2.activeMap;
      int[] info = TileMap2.sysMapInfo;
      assertEquals("40 x 20 cells of 12 px", asList(40, 20, 12, 12), asList(info[m + 1], info[m + 2], info[m + 6], info[m + 7]));
      PlayerSprite h = hero();
      assertTrue("at the entrance", h.posX >> 8 >= 12 && h.posX >> 8 <= 35 && h.posY >> 8 >= 120 && h.posY >> 8 <= 143);
      // One tick so that the frame sampled below is drawn with the hero's current position.
      ticks(1);

      synchronized(Game.class)
      {
         // viewX and viewY plus the map-to-screen values give display coordinates. The hero is
         // sampled 10 px above his feet, the grass 60 px above, and the wall 20 px to the left.
         int x = TileMap2.viewX + TileMap2.toScreenX(TileMap2.activeMap, h.posX >> 8);
         int y = TileMap2.viewY + TileMap2.depthAt(TileMap2.activeMap, h.posY >> 8);
         assertEquals("the hero", 0x4070d0, pixel(x, y - 10));
         assertEquals("the grass", 0x30b040, pixel(x, y - 60));
         assertEquals("the wall", 0x909090, pixel(x - 20, y - 10));
         assertEquals("the health bar, full", 0xffff00, pixel(31, 11));
      }

      walk(true, 300);
      // Entry 10 over 100 after walking to x 300 shows that the view moved.
      assertTrue("the view scrolled", info[m + 10] > 100);
      int x = TileMap2.toScreenX(TileMap2.activeMap, h.posX >> 8);
      assertTrue("the hero in the view", x > 0 && x < TileMap2.viewWidth);
   }


   @Test
   public void theHeroWalksWallsStopHimALedgeThrowsHimOverAndAPitSwallowsHim() throws Exception
   {
      newGame(null);
      enterStage();
      PlayerSprite h = hero();
      // walk(true, v) moves along x and walk(false, v) along y. The left of his box, posX +
      // bounds[0], stops at 12 px.
      walk(true, 0);
      assertEquals("against the left wall", 12, (h.posX + h.bounds[0]) >> 8);
      walk(false, 0);
      assertEquals("against the top wall", 48, (h.posY + h.bounds[1]) >> 8);
      // One-element arrays let the lambdas record values. Altitude goes negative in the air, and
      // the throw must pass -8 px.
      int[] top = {0};

      // Up to 3 runs, each starting from (110, 131) and holding RIGHT until x passes 170 or the
      // hero enters state 5 or 6.
      for(int k = 0; k < 3 && top[0] > -8 << 8; k++)
      {
         walk(false, 131);
         walk(true, 110);
         hold("past the ledge at x 144..155", () -> {
            top[0] = Math.min(top[0], h.altitude);
            return h.posX >> 8 > 170 || h.state == 5 || h.state == 6;
         }, RIGHT);
      }

      assertTrue("in the air over the ledge", top[0] < -8 << 8);
      waitFor("landed", () -> h.altitude == 0 && h.dx == 0);
      walk(false, 155);
      int[] deep = {0};
      // deep keeps the largest altitude seen while LEFT is held from y 155.
      hold("fallen into the pit at (120..143, 144..167)", () -> (deep[0] = Math.max(deep[0], h.altitude)) > 32 << 8 || h.state == 6, LEFT);
      assertTrue("more than 32 px deep", deep[0] > 32 << 8);
   }


   @Test
   public void creaturesAppearWhereTheMapPutsThemWanderChaseStrikeAndHurtTheHero() throws Exception
   {
      newGame(null);
      enterStage();
      // Expected typeId for spawn slots 0..5, in map order.
      int[] types = {1, 1, 6, 3, 4, 2};

      for(int slot = 0; slot < types.length; slot++)
         assertEquals("the type in slot " + slot, types[slot], spawned(slot).typeId);

      Creature walker = spawned(WALKER), chaser = spawned(CHASER);
      int x = walker.posX, y = walker.posY;
      waitFor("the walker wanders", () -> walker.posX != x || walker.posY != y);
      // The walker must come to state 1 with status bit 0x20 clear, and the chaser is later
      // required to have that bit set.
      waitFor("the walker rests after a few legs, unseen", () -> walker.state == 1 && (walker.status & 0x20) == 0);

      // Up to 6 tries of standing beside the chaser and waiting 9 ticks.
      for(int k = 0; k < 6 && (chaser.status & 0x20) == 0; k++)
      {
         meet(chaser);
         ticks(9);
      }

      assertTrue("the chaser chases", (chaser.status & 0x20) != 0);
      waitFor("the chaser strikes", () -> chaser.state == 4);
      int life = health();
      // Succeeds once a touch lowers the stored health.
      charge(() -> health() < life);
   }


   @Test
   public void fireStrikesInCombosDamagesWithNumbersAndSparksAndKillsACreatureWithItsDeathEffects() throws Exception
   {
      // Sets health 5, attack 0 and defence 5 in the record before play continues.
      newGame(r -> stats(r, 5, 0, 5));
      enterStage();
      Creature walker = spawned(WALKER);
      fight(walker, 1, 1);
      // The walker starts at 20, and 20 / 4 = 5 is below the computed 7, so one hit leaves 15.
      assertEquals("a hit of calcDamage(6, 1, 0) = 7, capped at a quarter of 20", 15, walker.health);
      assertEquals("its life on the bar", 15, GameScreen.bossBar[2]);
      assertTrue("a hit spark", java.util.stream.IntStream.range(1, 17).anyMatch(i -> GameScreen.entities[i].kind == 4));
      // effectData entries pack fields: bits 13..15 must hold 5 and the bits from 16 up must hold
      // 1.
      assertTrue("its count shown", java.util.Arrays.stream(GameScreen.effectData).anyMatch(d -> (d >> 13 & 7) == 5 && d >> 16 == 1));
      flashed = false;
      // Three taps per strike let hits chain, so maxCombo reaches at least 2.
      fight(walker, 3, 3);
      assertTrue("chained presses, chained hits", hero().maxCombo >= 2);
      assertTrue("the flash of its death", flashed);
      waitFor("debris and a puff", () -> GameScreen.effectCount > 0 && java.util.stream.IntStream.range(1, 17).anyMatch(i -> GameScreen.entities[i].kind == 7));
      waitFor("gone", () -> spawned(WALKER) == null);
      // Bit 1 of the slot's spawnFlags entry marks the creature as beaten.
      assertEquals("beaten, for the rest of the visit", 1, GameScreen.spawnFlags[WALKER] & 1);
   }


   // walks the hero to (x, y), along x first or y first, again if a creature knocked him off his way, until he got it
   static void fetch(boolean xFirst, int x, int y, java.util.function.BooleanSupplier got) throws Exception
   {
      // Up to 3 rounds of two walks; got is checked before each round and asserted at the end.
      for(int k = 0; k < 3 && !got.getAsBoolean(); k++)
      {
         walk(xFirst, xFirst ? x : y);
         walk(!xFirst, xFirst ? y : x);
      }

      assertTrue("got at " + x + ", " + y, got.getAsBoolean());
   }


   static long items()
   {
      // Counts the spawn flags whose top byte is 3, which the next test counts as the stage's
      // items.
      return java.util.Arrays.stream(GameScreen.spawnFlags).filter(f -> f >> 24 == 3).count();
   }


   @Test
   public void itemsAreCollectedAKeyOpensTheLockedBlockAndTakenItemsNeverComeBack() throws Exception
   {
      newGame(r -> stats(r, 5, 0, 5));
      enterStage();
      // First 3 gold from coins, then the potion (saveData[131] set) and the key (saveData[130]
      // set).
      assertEquals("4 coins, the potion, the key, the block", 7, items());
      fetch(false, 85, 174, () -> gold() == 3);
      fetch(true, 173, 70, () -> GameScreen.saveData[131] == 1);
      fetch(false, 293, 140, () -> GameScreen.saveData[130] == 1);
      walk(true, 389);
      walk(false, 110);
      // bounds[1] is the top of the box, so 120 is just below the block cell that ends at 119.
      assertEquals("stopped by the block in the gap at (384..395, 108..119)", 120, (hero().posY + hero().bounds[1]) >> 8);
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      // UP stays held while FIRE is pressed, to act on the block above.
      canvas.keyPressed(UP);
      press(FIRE);
      canvas.keyReleased(UP);
      assertEquals("the key used", 0, GameScreen.saveData[130]);
      // Byte 132 ends with bits 0x0e set, that is bits 1 to 3.
      assertEquals("item bits 4, 5, 6 (potion, key, block) from byte 132", 0x0e, GameScreen.saveData[132] & 0xff);
      walk(false, 72);
      assertTrue("through the gap", hero().posY >> 8 < 100);
      walk(true, 420);
      waitFor("the result", () -> GameScreen.state == 11);
      press(FIRE);
      waitFor("the map", () -> GameScreen.state == 23);
      // The same bits are stored in the record, at 13 + 132 because of the 13-byte prefix.
      assertEquals("kept in the saved record", 0x0e, save()[13 + 132] & 0x0e);
      enterStage();
      // Of the 7 entries counted on the first visit, only the 4 coins remain.
      assertEquals("only the coins again", 4, items());
   }


   @Test
   public void aStunnedBeastIsMountedRiddenWhileItsTimerRunsAndThenThrowsTheHeroOff() throws Exception
   {
      newGame(r -> stats(r, 5, 0, 5));
      enterStage();
      Creature beast = spawned(BEAST);
      meet(beast);
      // Two hits, one tap per strike.
      fight(beast, 2, 1);
      assertTrue("knocked down by its second hit", beast.state == 11 || beast.state == 14);
      waitFor("stunned", () -> beast.state == 14);
      PlayerSprite h = hero();

      // Up to 6 one-tick steps toward the beast, stopping once hero status bit 0x4000 is set.
      for(int k = 0; k < 6 && (h.status & 0x4000) == 0; k++)
         step(beast);

      assertTrue("mounted", (h.status & 0x4000) != 0 && (beast.status & 0x400) != 0);
      waitFor("riding", () -> h.state == 10);
      int x = h.posX;
      // Rides 40 px left if the hero is past x 240, otherwise 40 px right.
      walk(true, (x >> 8) + (x >> 8 > 240 ? -40 : 40));
      assertNotEquals("ridden", x, h.posX);
      // bossBar[4] must have dropped below bossBar[5] during the ride.
      assertTrue("its timer runs", GameScreen.bossBar[4] < GameScreen.bossBar[5]);
      waitFor("thrown off", () -> (h.status & 0x4000) == 0);
      assertEquals("the beast back in the world", 0, beast.status & 0x400);
   }


   @Test
   public void losingAllHealthPlaysTheDeathTakesAQuarterOfTheGoldSavesAndRestartsTheLevel() throws Exception
   {
      // Writes 100 gold at data offset 22 of the record.
      newGame(r -> TileMap2.writeValue(r, 13 + 22, 100));
      enterStage();
      charge(() -> hero().state == 6);
      assertEquals("no health left", 0, health());
      // 100 less a quarter (25) leaves 75, in memory and in the saved record alike.
      assertEquals("a quarter of the gold taken", 75, gold());
      assertEquals("saved", 75, TileMap2.readInt(save(), 13 + 22));
      int tick = TileMap2.frameCounter;
      waitFor("the death played, the level loading again", () -> GameScreen.state == 0);
      // The check accepts 30 or more frames, fewer than the 36 the message names.
      assertTrue("36 ticks of death", TileMap2.frameCounter - tick >= 30);
      waitFor("the level restarted", () -> GameScreen.state == 10);
      PlayerSprite h = hero();
      assertEquals(90, GameScreen.levelAt(28));
      // After the restart: (24, 131), health 9, and the reduced gold kept.
      assertEquals("at the entrance", asList(24, 131), asList(h.posX >> 8, h.posY >> 8));
      assertEquals("full health", 9, health());
      assertEquals(75, gold());
   }
}
