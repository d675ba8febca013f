import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

// Level kinds and effects and the rules they rest on: ratings, timers.
public class KindsIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   // the values a reading takes over some ticks
   static Set<Integer> over(int ticks, IntSupplier reading) throws Exception
   {
      Set<Integer> seen = new HashSet<Integer>();

      for(int i = 0; i < ticks; i++)
      {
         seen.add(reading.getAsInt());
         // The first value is read before any tick.
         ticks(1);
      }

      return seen;
   }


   // the left edge of the hero (the blue of its standing frames) as drawn on the screen
   static int heroDrawnAt()
   {
      Image image = screen();
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      for(int x = 0; x < image.getWidth(); x++)
         for(int y = 38; y < image.getHeight(); y++)
            if((pixels[y * image.getWidth() + x] & 0xffffff) == 0x4070d0)
               return x;

      return -1;
   }


   // the earthquake (92), the border (93), water with waves (94), the auto-run (95), the sparks (110)
   @Test
   public void eachStageShowsItsEffects() throws Exception
   {
      cheatStart(92, 4);
      enter(92);
      Set<Integer> drawn = over(6, KindsIT::heroDrawnAt);
      // -1 marks ticks when no hero blue was found.
      drawn.remove(-1);
      assertEquals("the hero shakes " + drawn, 2, drawn.size());
      // The two drawn positions lie 8 px apart.
      assertEquals(8, drawn.stream().mapToInt(i -> i).max().getAsInt() - drawn.stream().mapToInt(i -> i).min().getAsInt());
      toMap();
      toNode(RIGHT, 162, 42);
      enter(93);
      assertNotNull("the border image", GameScreen.borderImage);
      assertEquals("the room, 12 cells wide", 144, TileMap2.playAreaW);
      assertEquals("centred", (TileMap2.viewWidth - 144) / 2, TileMap2.playAreaX);
      toMap();
      toNode(DOWN, 162, 90);
      enter(94);
      assertTrue("the waves move", over(12, () -> GameScreen.waveOffset).size() > 2);
      toMap();
      toNode(LEFT, 114, 90);
      enter(95);
      int x = heroX();
      // This only ticks the game 9 times.
      over(9, () -> 0);
      assertTrue("runs on by itself", heroX() > x + 6);
      toMap();
      toNode(RIGHT, 162, 90);
      toNode(DOWN, 162, 138);
      enter(110);
      assertTrue("the sparks orbit", over(6, () -> GameScreen.particles[0]).size() > 2);
   }


   // the coin run counts the coins the hero runs over
   @Test
   public void theCoinRunRunsOnByItselfAndCountsItsCoins() throws Exception
   {
      cheatStart(91, 4);
      enter(91);
      int x = heroX();
      waitFor("the first coin", () -> GameScreen.timeLimit == 1);
      assertTrue(heroX() > x + 60);
      assertEquals(1, TileMap2.readInt(GameScreen.saveData, 22));
   }


   // rule: a timed stage (type 17) kills the hero when its time is up; the clock is moved on to a second before
   @Test
   public void theRaceKillsTheHeroWhenTheTimeIsUp() throws Exception
   {
      cheatStart(92, 4);
      enter(92);

      synchronized(Game.class)
      {
         // Nine ticks are left on the clock, so the hero must still stand for the first five and
         // fall soon after. The lock is the one waitFor ticks under.
         GameScreen.elapsed = GameScreen.timeLimit - 9;
      }

      assertTrue(over(5, () -> GameScreen.hero.state).stream().noneMatch(s -> s == 6));
      waitFor("the hero falls", () -> GameScreen.hero.state == 6);
      assertTrue(GameScreen.elapsed >= GameScreen.timeLimit);
   }


   // rule: the escape's (type 18) exit holds the hero in until the time is up, then leads out unrated; the clock is
   // moved on
   @Test
   public void theEscapesExitOpensWhenTheTimeIsUp() throws Exception
   {
      cheatStart(93, 4);
      enter(93);
      walkTo(120, 72);
      // After 9 ticks at the exit the hero is still in the room, since the time is not up.
      over(9, () -> 0);
      assertEquals("held in the room", 93, GameScreen.levelAt(28));

      synchronized(Game.class)
      {
         GameScreen.elapsed = GameScreen.timeLimit;
      }

      // State 11 would be the result screen; the escape leaves without one.
      assertFalse("no result", over(27, () -> GameScreen.state).contains(11));
      assertEquals("out on the map", 117, GameScreen.levelAt(28));
      assertEquals("unrated", 0, GameScreen.saveData[75 + 13 - 10]);
   }


   // rule: rateLevel's thresholds: 4 stars from the target, 3 from 3/4, 2 from 1/2, else 1 (a coin run fails)
   @Test
   public void theRatingComparesTheScoreOfEachKindWithItsTarget() throws Exception
   {
      cheatStart(92, 4);
      enter(92);
      press(OK, 22);
      Method rate = GameScreen.class.getDeclaredMethod("rateLevel");
      rate.setAccessible(true);
      int cap = GameScreen.hero.healthCap;
      // stage, score (kills, coins, ticks left or health), rating
      int[][] cases = {{90, 3, 4}, {90, 2, 3}, {90, 1, 2}, {90, 0, 1}, {91, 10, 4}, {91, 7, 3}, {91, 6, 2}, {91, 5, 2}, {91, 4, -1},
            {92, 270, 4}, {92, 202, 3}, {92, 201, 2}, {92, 135, 2}, {92, 134, 1}, {94, cap, 4}, {94, cap / 2, 2}};

      synchronized(Game.class)
      {
         for(int[] c : cases)
         {
            // This byte holds the stage less 80.
            GameScreen.saveData[28] = (byte) (c[0] - 80);
            GameScreen.hero.killCount = c[1];
            // Each kind reads its score from its own field, so all of them are set. For 92 the
            // limit stays 540 and the elapsed below leaves c[1] ticks; for the others the score is
            // c[1] itself.
            GameScreen.timeLimit = c[0] == 92 ? 540 : c[1];
            GameScreen.elapsed = 540 - c[1];
            TileMap2.writeValue(GameScreen.saveData, 2, (short) c[1]);
            assertEquals("stage " + c[0] + " score " + c[1], c[2], rate.invoke(null));
         }

         // The stage byte is put back to 92, the stage the test is in.
         GameScreen.saveData[28] = 92 - 80;
      }
   }
}
