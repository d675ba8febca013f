/*
 * Integration tests of rules that play in stage 90 depends on: the hero's box kept out of solid
 * cells when he slides along wall corners, the damage formula with its cap of a quarter of the
 * target's health, and creatures and items placed or removed as the view moves. They reuse
 * PlayIT's helpers to start a new game with changed stats and enter the stage. slide, cell and
 * view read the hero's box corners, his grid cell and the view's left edge.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

// The rules playing rests on, in stage 90: wall corners, damage, spawns around the view.
public class PlayRulesIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   // holds the keys together until the hero has stood still for 3 ticks, then lets him come to rest; true when no
   // corner of his box was in a wall or block cell meanwhile
   static boolean slide(int... keys) throws Exception
   {
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      PlayerSprite h = PlayIT.hero();
      boolean out = true;

      for(int key : keys)
         canvas.keyPressed(key);

      // Stops after 200 ticks, or once the pixel position has stayed the same for 3 ticks in a row
      // with state below 5. at packs x + 1000 * y, so (24, 131) becomes 131024.
      for(int k = 0, still = 0, last = -1; k < 200 && still < 3; k++)
      {
         ticks(1);

         synchronized(Game.class)
         {
            // Corners 0..3 pair bounds[0] or bounds[2] for x with bounds[1] or bounds[3] for y;
            // corner 3 uses bounds[2] and bounds[3]. A nonzero solidAt on any tick sets out false
            // for good.
            for(int corner = 0; corner < 4; corner++)
               out &= TileMap2.solidAt(TileMap2.activeMap, h.posX + h.bounds[corner % 2 * 2], h.posY + h.bounds[1 + corner / 2 * 2]) == 0;

            int at = (h.posX >> 8) + (h.posY >> 8) * 1000;
            still = at == last && h.state < 5 ? still + 1 : 0;
            last = at;
         }
      }

      for(int key : keys)
         canvas.keyReleased(key);

      // The keys are released before the wait for dx and dy to reach 0, so the result covers the
      // slide and the stop after it.
      waitFor("the hero at rest", () -> h.dx == 0 && h.dy == 0);

      return out;
   }


   // the cell the hero stands in, as col + 100 * row
   static int cell()
   {
      // Cells are 12 px. Example: (24, 131) px is column 2, row 10, which gives 1002.
      return (PlayIT.hero().posX >> 8) / 12 + (PlayIT.hero().posY >> 8) / 12 * 100;
   }


   @Test
   public void walkingIntoAWallCornerTheHeroNeitherPassesThroughNorSticks() throws Exception
   {
      PlayIT.newGame(r -> PlayIT.stats(r, 5, 0, 5));
      PlayIT.enterStage();
      assertTrue("kept out of the walls", slide(UP, LEFT));
      assertEquals("in the room's top-left corner", 1 + 4 * 100, cell());
      walk(false, 100);
      walk(true, 300);
      walk(false, 150);
      walk(true, 311);
      assertTrue("kept out of the walls", slide(UP));
      assertEquals("slipped round the corner of the wall cell (26, 9) at (312, 119), up to the top wall", 25 + 4 * 100, cell());
   }


   @Test
   public void damageIsCalcDamageAndAHitTakesAtMostAQuarterOfTheTargetsHealth() throws Exception
   {
      // With integer division, 1 + 6 * (1 + 10 / 10) / 4 = 1 + 12 / 4 = 4.
      assertEquals("1 + attack * (1 + level / 10) / defence", 1 + 6 * 2 / 4, GameScreen.calcDamage(6, 4, 10));
      // 6 * (1 + 9 / 10) / 1 = 6, plus 1 gives 7.
      assertEquals("a defence of 0 counts as 1", 7, GameScreen.calcDamage(6, 0, 9));
      // Attack 5 pushes the strike to 17, so the 5-point cap is what shows.
      PlayIT.newGame(r -> PlayIT.stats(r, 0, 5, 5));
      PlayIT.enterStage();
      Creature walker = PlayIT.spawned(PlayIT.WALKER);
      PlayIT.fight(walker, 1, 1);
      assertEquals("calcDamage(2 * (3 + 5), 1, 0) = 17, capped at 20 / 4", 15, walker.health);
      int life = PlayIT.health();
      PlayIT.charge(() -> PlayIT.health() < life);
      // 1 + 2 * (1 + 1 / 10) / 7 = 1 + 2 / 7 = 1, so one touch costs exactly 1.
      assertEquals("a touch: calcDamage(2, 2 + 5, 1)", life - 1, PlayIT.health());
   }


   // the left edge of the view, in px
   static int view()
   {
      return TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10];
   }


   // regions x 0..170 (the villager at 53, 70), 150..340 and 320..479 (the block at 389, 118); the view is 176 px wide
   @Test
   public void creaturesAndItemsAppearWhenTheirRegionIsWithin36PxOfTheViewAndLeaveWhenItIsNot() throws Exception
   {
      PlayIT.newGame(r -> PlayIT.stats(r, 5, 0, 5));
      PlayIT.enterStage();
      // Entry 12 is the view width, 176 px.
      assertEquals(176, TileMap2.sysMapInfo[22 * TileMap2.activeMap + 12]);
      assertNotNull("the villager", PlayIT.spawned(PlayIT.VILLAGER));
      assertNull("the block", PlayIT.spawned(PlayIT.BLOCK));
      Game canvas = (Game) Display.getDisplay(Game.midlet).getCurrent();
      int[] at = new int[2];
      canvas.keyPressed(RIGHT);
      // Each wait stores view() in at; the >= 0 test only lets that assignment sit inside the
      // condition.
      waitFor("the block placed", () -> (at[0] = view()) >= 0 && PlayIT.spawned(PlayIT.BLOCK) != null);
      waitFor("the villager gone", () -> (at[1] = view()) >= 0 && PlayIT.spawned(PlayIT.VILLAGER) == null);
      canvas.keyReleased(RIGHT);
      // The block's region starts at 320 and must appear within 24 px of view travel after the
      // right edge plus 36 reaches it. Example: view 110 gives 110 + 176 + 36 = 322.
      assertTrue("the block's region came within 36 px: " + at[0], at[0] + 176 + 36 >= 320 && at[0] + 176 + 36 < 320 + 24);
      // The villager's region ends at 170 and must go once the left edge minus 36 passes it.
      // Example: view 210 gives 174.
      assertTrue("the villager's region left them: " + at[1], at[1] - 36 > 170 && at[1] - 36 <= 170 + 24);
      canvas.keyPressed(LEFT);
      waitFor("the villager back", () -> (at[1] = view()) >= 0 && PlayIT.spawned(PlayIT.VILLAGER) != null);
      waitFor("the block gone", () -> (at[0] = view()) >= 0 && PlayIT.spawned(PlayIT.BLOCK) == null);
      canvas.keyReleased(LEFT);
      Creature villager = PlayIT.spawned(PlayIT.VILLAGER);
      assertEquals("where it was", 53 + 70 * 1000, (villager.posX >> 8) + (villager.posY >> 8) * 1000);
      // Coming back, the same margins must hold from the other side, again within 24 px.
      assertTrue(at[1] - 36 <= 170 && at[1] - 36 > 170 - 24);
      assertTrue(at[0] + 176 + 36 < 320 && at[0] + 176 + 36 >= 320 - 24);
   }
}
