import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;

// The world map, the exit and rating of a stage, the pause menu, the game completed.
public class WorldIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   static int tile(int column, int row)
   {
      return GameCore.getCell(TileMap2.layerTiles[0], column, row);
   }


   // the record with a rating for stage 90 and the total of stars
   static void rated(int rating, int total) throws Exception
   {
      stop();
      byte[] record = save();
      record[13 + 75] = (byte) rating;
      TileMap2.writeValue(record, 13 + 5, total);
      writeSave(sign(record, record[3], record[4]));
      start(false);
      toMenu(OK);
      choose(0, 21);
   }


   @Test
   public void theMapShowsHintsStarNeedsAndRatingTilesAndItsIntroEntersOrGoesBack() throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);
      waitFor("the map", () -> GameScreen.state == 23);
      rated(3, 3);
      waitFor("the hint of stage 90", () -> GameScreen.state == 23 && GameScreen.showHint);
      assertEquals("3 stars on stage 90", 16, tile(1, 3));
      assertEquals("stage 91 unrated", 8, tile(5, 3));
      toNode(RIGHT, 162, 42);
      assertTrue("stage 93 needs 3", GameScreen.showHint);
      toNode(DOWN, 162, 90);
      toNode(LEFT, 114, 90);
      assertTrue("stage 95 needs 4", GameScreen.showLevelName);
      assertTrue(new String(GameScreen.uiText).replace("\u0001", "").contains("Needs 4 stars"));
      press(FIRE);
      press(FIRE);
      assertEquals("no intro", 23, GameScreen.state);
      toNode(UP, 114, 42);
      press(FIRE);
      waitFor("the intro", () -> GameScreen.state == 12);
      press(BACK);
      waitFor("back on the map", () -> GameScreen.state == 23 && GameScreen.showHint);
      assertEquals(117, GameScreen.levelAt(28));
      enter(92);
   }


   // the race, finished in half its time
   @Test
   public void aStageLeftThroughItsExitIsRatedAndTheBestRatingIsKept() throws Exception
   {
      cheatStart(92, 4);
      enter(92);
      hold("below the first wall", () -> heroY() >= 186, DOWN);
      hold("past it", () -> heroX() >= 76, RIGHT);

      for(int wall = 132, i = 0; wall <= 420; wall += 72, i++)
      {
         boolean up = i % 2 == 0;
         int right = wall + 16;
         hold("past the wall at " + wall, () -> (up ? heroY() <= 90 : heroY() >= 186) && heroX() >= right, RIGHT, up ? UP : DOWN);
      }

      hold("the exit", () -> GameScreen.state == 11, RIGHT, DOWN);
      assertEquals(4, GameScreen.rating);
      press(FIRE);
      waitFor("the map", () -> GameScreen.state == 23 && GameScreen.showHint);
      assertEquals(92, GameScreen.levelAt(29));
      assertEquals("rating of stage 92", 4, GameScreen.saveData[75 + 12 - 10]);
      assertEquals("total", 4, TileMap2.readInt(GameScreen.saveData, 5));
      assertEquals("best total", 4, TileMap2.readInt(GameScreen.saveBuffer, 9));
      assertEquals("the 4-star tile", 15, tile(9, 3));
      press(OK, 22);
      choose(2, 25);
      press(FIRE, 15);
      waitFor("the main menu", () -> Game.target == 4);
      choose(menu().indexOf(7), 7);
      assertTrue(text(0), text(0).matches("\\D*4\\D*"));
   }


   // stage 90 from the map, through its welcome the first time
   static void intro() throws Exception
   {
      waitFor("the hint", () -> GameScreen.state == 23 && GameScreen.showHint);
      press(FIRE);
      waitFor("the intro", () -> GameScreen.state == 12);
      press(OK);
      waitFor("stage 90 loaded", () -> GameScreen.levelAt(28) == 90 && GameScreen.state == 10);
      int loaded = TileMap2.frameCounter;
      waitFor("its welcome, the first time", () -> TileMap2.frameCounter > loaded + 3);

      for(int i = 0; i < 8 && (GameScreen.levelFlags & 0x80) != 0; i++)
      {
         int tick = TileMap2.frameCounter;
         press(OK);
         waitFor("a page", () -> TileMap2.frameCounter > tick + 5);
      }

      waitFor("stage 90", () -> GameScreen.state == 10 && (GameScreen.levelFlags & 0x80) == 0);
   }


   @Test
   public void thePauseMenuResumesOpensTheOptionsGoesToTheMapOrQuits() throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);
      intro();
      press(OK, 22);
      assertEquals("resume, options, map, quit", asList(21, 24, 27, 26), menu());
      choose(0, 21);
      int x = heroX();
      hold("walking", () -> heroX() > x + 12, RIGHT);
      ((Game) Display.getDisplay(Game.midlet).getCurrent()).hideNotify();
      waitFor("paused on leaving the app", () -> Game.target == 22);
      int frozen = heroX();
      choose(1, 24);
      press(BACK, 22);
      assertEquals("frozen", frozen, heroX());
      choose(2, 27);
      press(FIRE);
      waitFor("the world map", () -> GameScreen.state == 23 && GameScreen.showHint);
      assertEquals(90, GameScreen.levelAt(29));
      press(OK, 22);
      assertEquals("resume, options, quit", asList(21, 24, 25), menu());
      choose(0, 21);
      intro();
      press(OK, 22);
      choose(3, 26);
      press(FIRE, 4);
   }


   // the final boss (it needs 5 stars)
   @Test
   public void beatingTheFinalBossShowsTheTotalTheCreditsAndStoresTheEnding() throws Exception
   {
      cheatStart(110, 4);
      waitFor("the map", () -> GameScreen.state == 23);
      rated(3, 5);
      enter(110);
      for(int k = 0; Game.target == 21 && k < 600; k++)
      {
         Creature boss = null;

         synchronized(Game.class)
         {
            for(int i = 1; GameScreen.state == 10 && i < 17; i++)
               if((GameScreen.entities[i].status & 8) != 0 && ((Creature) GameScreen.entities[i]).typeId == 5)
                  boss = (Creature) GameScreen.entities[i];
         }

         if(boss == null)
         {
            ticks(1);
            continue;
         }

         int dx = (boss.posX >> 8) - heroX(), dy = (boss.posY >> 8) - heroY();
         int tick = TileMap2.frameCounter;

         if(Math.abs(dy) > 8 || Math.abs(dx) > 24 || GameScreen.hero.direction != (dx > 0 ? 1 : 3))
            hold("a step", () -> TileMap2.frameCounter > tick + 1, Math.abs(dy) > 8 ? (dy > 0 ? DOWN : UP) : dx > 0 ? RIGHT : LEFT);
         else
            press(FIRE);
      }

      waitFor("the game completed", () -> Game.target == 18);
      assertTrue(text(0), text(0).matches("\\D*5\\D*"));
      waitFor("the credits", () -> Game.target == 20);
      waitFor("the main menu", () -> Game.target == 4);
      assertEquals("the ending stored", 1, save()[13 + 74] & 1);
   }
}
