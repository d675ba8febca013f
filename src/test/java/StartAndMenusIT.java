/*
 * Integration tests that start the game, sometimes on a fresh save, and drive its splash,
 * first-run questions and menus with key presses. They check the order of screens, the language
 * and sound settings and whether they persist, the save that play writes, records, about, cheats,
 * more games and exit. Saved records are changed between runs by stopping the phone, reading
 * save(), editing bytes, re-signing them and writing them back before start(false). Screens are
 * recognised by their numbers in Game.target and in the screens list.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

// The start and the menus, played with the phone's keys.
public class StartAndMenusIT extends Phone
{
   @After
   public void close() throws Exception
   {
      stop();
   }


   static boolean musicPlays()
   {
      // Music counts as playing only when a player exists and is in the MMAPI STARTED state.
      return GameCore.player != null && GameCore.player.getState() == Player.STARTED;
   }


   @Test
   public void theSplashIsDrawnAndFlowsOnThroughTheFirstRunQuestionsToTheMainMenu() throws Exception
   {
      start(true);
      // Both must already be loaded when start(true) returns.
      assertTrue("engine and save loaded", GameScreen.dataInts != null && GameScreen.saveBuffer != null);
      // More than one colour on screen counts as the splash having been drawn.
      waitFor("the splash drawn", () -> colours() > 1);
      waitFor("the language screen of the first run", () -> Game.target == 3);
      press(FIRE, 17);
      press(OK, 4);
      // Screens in the order shown, with the language screen 3 among them.
      assertEquals(asList(0, 2, 3, 17, 4), screens);
   }


   @Test
   public void theLanguageChosenFirstAndInTheOptionsReloadsTheTextsAndIsKeptAfterARestart() throws Exception
   {
      start(true);
      skipSplash();
      // Copies of the text tables are taken before the choice and compared afterwards to show that
      // the texts were reloaded.
      String texts = new String(GameScreen.charTable);
      String hints = new String(GameScreen.hintText);
      select(2);
      press(FIRE, 17);
      // Choice 2 gives language code 7 and index 2; later, RIGHT on options item 1 gives code 8
      // and index 3.
      assertEquals(7, GameScreen.language);
      assertEquals(2, TileMap2.languageIndex);
      assertNotEquals("the menu texts reloaded", texts, new String(GameScreen.charTable));
      assertNotEquals("the hints reloaded", hints, new String(GameScreen.hintText));
      press(OK, 4);
      choose(2, 6);
      texts = new String(GameScreen.charTable);
      select(1);
      press(RIGHT);
      assertEquals(8, GameScreen.language);
      assertNotEquals("the options texts reloaded", texts, new String(GameScreen.charTable));
      // Options item text 4 must end with text 8.
      assertTrue(text(4), text(4).endsWith(text(8)));
      press(BACK, 4);
      start(false);
      assertEquals(8, GameScreen.language);
      assertEquals(3, TileMap2.languageIndex);
      skipSplash();
      // Screens 3 and 4 are missing after the restart, so the first-run question is skipped.
      assertEquals("not asked again", asList(0, 2, 17), screens);
   }


   @Test
   public void soundIsAskedThenTurnedOnAndOffInTheOptionsAndTheChoiceIsKept() throws Exception
   {
      start(true);
      toMenu(BACK);
      // Leaving the first-run question with BACK leaves the game muted.
      assertTrue("muted", GameCore.isMuted());
      assertFalse(musicPlays());
      choose(2, 6);
      press(RIGHT);
      assertFalse(GameCore.isMuted());
      assertTrue(musicPlays());
      // Bit 4 of optionFlags is set with sound on.
      assertEquals(4, GameScreen.optionFlags & 4);
      assertTrue("the item shows the sound on", text(3).endsWith(text(1)));
      press(LEFT);
      assertTrue(GameCore.isMuted());
      assertTrue("the item shows the sound off", text(3).endsWith(text(2)));
      assertFalse(musicPlays());
      press(BACK, 4);
      start(false);
      // The muted setting comes back after the restart, and OK on the way to the menu turns sound
      // on.
      assertTrue("muted as saved", GameCore.isMuted());
      skipSplash();
      press(OK, 4);
      assertFalse(GameCore.isMuted());
      assertTrue(musicPlays());
   }


   @Test
   public void theMainMenuMovesItsCursorAndOpensItsItems() throws Exception
   {
      start(true);
      toMenu(OK);
      assertEquals("play, more games, options, records, about, exit", asList(14, -1, 6, 7, 8, -1), menu());
      press(DOWN);
      press(DOWN);
      press(UP);
      // screenParams[20] is the cursor, which stops at 0 and at 5, the sixth item.
      assertEquals(1, GameScreen.screenParams[20]);
      press(UP);
      press(UP);
      assertEquals("stops at the top", 0, GameScreen.screenParams[20]);

      for(int i = 0; i < 7; i++)
         press(DOWN);

      assertEquals("stops at the bottom", 5, GameScreen.screenParams[20]);
      // Item 3 opens screen 7, and BACK returns to 4.
      select(3);
      press(OK, 7);
      press(BACK, 4);
      choose(2, 6);
      press(BACK, 4);
   }


   @Test
   public void playMakesASaveThatContinueLoadsAfterARestartAndNewGameErases() throws Exception
   {
      start(true);
      toMenu(OK);
      choose(0, 21);
      assertEquals(asList(14, 21), screens.subList(screens.size() - 2, screens.size()));
      // Bit 1 of the first data byte marks slot 0 as used.
      assertEquals("slot 0 used", 1, save()[13] & 1);
      waitFor("the level loaded", () -> GameScreen.state != 0);
      stop();
      byte[] record = save();
      // Gold is an int at data offset 22; the edited record is re-signed with its own bytes 3 and
      // 4.
      TileMap2.writeValue(record, 13 + 22, 1234);
      writeSave(sign(record, record[3], record[4]));
      start(false);
      toMenu(OK);
      // With a save present, the menu has an extra item, 10, after more games.
      assertEquals("continue, more games, new game, ...", asList(14, -1, 10, 6, 7, 8, -1), menu());
      choose(0, 21);
      assertEquals(1234, gold());
      stop();
      start(false);
      toMenu(OK);
      // Screen 10, then item 1, starts the new game, and gold is 0 both in memory and in the saved
      // record.
      choose(2, 10);
      choose(1, 21);
      assertEquals(0, gold());
      assertEquals(0, TileMap2.readInt(save(), 13 + 22));
   }


   @Test
   public void recordsShowTheBestTotalOfStars() throws Exception
   {
      start(true);
      stop();
      byte[] record = save();
      // Offset 9, outside the data area, holds the best total, written here as 37.
      TileMap2.writeValue(record, 9, 37);
      writeSave(sign(record, 4, 5));
      start(false);
      toMenu(OK);
      choose(3, 7);
      // The only digits in the records text must be 37.
      assertTrue(text(0), text(0).matches("\\D*37\\D*"));
      press(BACK, 4);
   }


   @Test
   public void aboutShowsTheSuiteAndTurnsItsPagesThenGoesBack() throws Exception
   {
      Properties jad = new Properties();
      // The game.jad system property names the descriptor; the about text must be name, version
      // and vendor joined by spaces.
      jad.load(new FileReader(System.getProperty("game.jad")));
      start(true);
      toMenu(OK);
      choose(4, 8);
      assertEquals(jad.getProperty("MIDlet-Name") + " " + jad.getProperty("MIDlet-Version") + " " + jad.getProperty("MIDlet-Vendor"), text(0));
      Set<Integer> pages = new HashSet<Integer>();
      // Page numbers come from screenParams[18] while screen 8 shows, until the game returns to 4
      // on its own.
      waitFor("back to the menu", () -> {
         if(Game.target == 8)
            pages.add(GameScreen.screenParams[18]);

         return Game.target == 4;
      });
      assertTrue("pages " + pages, pages.size() >= 2);
   }


   @Test
   public void theCheatCodeOpensTheCheatsWhichApplyToTheNextNewGame() throws Exception
   {
      // After cheatStart(90, 3) the stage is 118, gold is 9999 and item byte 131 is cleared.
      cheatStart(90, 3);
      assertEquals("world 1 stage 1", 118, GameScreen.levelAt(28));
      assertEquals("gold", 9999, gold());
      assertEquals("items off", 0, GameScreen.saveData[131]);
   }


   @Test
   public void moreGamesAsksThePhoneToOpenTheLinkAndEnds() throws Exception
   {
      Path gmg = Paths.get(System.getProperty("game.jad")).resolveSibling("classes/gmg");
      // The link is the second CRLF-separated line of the gmg file beside the jad, read as
      // ISO-8859-1.
      String link = new String(Files.readAllBytes(gmg), "ISO-8859-1").split("\r\n")[1];
      start(true);
      toMenu(OK);
      select(1);
      press(FIRE);
      waitFor("the MIDlet ended", Phone::ended);
      // await looks in the phone's logged messages for the URL request text.
      await("the URL request", () -> messages.contains("MIDlet requests that the device handle the following URL: " + link));
   }


   @Test
   public void exitAndTheBackKeyOfTheMainMenuEndTheMidlet() throws Exception
   {
      start(true);
      toMenu(OK);
      select(5);
      press(FIRE);
      waitFor("the MIDlet ended", Phone::ended);
      // Exit must leave saveBuffer null.
      assertNull("Game.exit unloaded the save", GameScreen.saveBuffer);
      start(false);
      toMenu(OK);
      // BACK on the main menu must end the MIDlet as well.
      press(BACK);
      waitFor("the MIDlet ended", Phone::ended);
   }
}
