/*
 * Plays the game end to end through GameDriver. Each test starts a fresh MIDlet with chosen record
 * values, drives it by keys from the screen where its job begins, and checks FrogCanvas's fields,
 * the Hud, the frog and the stored records. The counts given to start choose the path. A full-game
 * count of 4 or a save-feature count of 3 makes Continue open the level select, capped at
 * maxLevel. On the last lost life, the full game ends in game over, the save feature leaves a shop
 * of three options, and neither leaves four.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.game5u.util.GameUtil;

/**
 * One test for each job of the game, played from the screen where it begins.
 */
public class JobsTest extends GameDriver {
   @Test
   public void startPlaysTheLogoThenTheFaceThenAnyKeyOpensTheMenu() {
      FrogCanvas game = start(0, 0, 1);
      assertEquals(0, game.state);
      until(() -> game.state == 1);
      // 49 is the character code of '1', a key with no menu role, to show that any key leaves the
      // face.
      press(49);
      assertEquals(2, game.state);
   }

   @Test
   public void menuMovesThroughItsFiveEntriesPlayingEachMoveAndPicksOne() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      // Each row holds a key, then the menu index and menu action expected right after it. RIGHT
      // moves like DOWN and LEFT like UP, with a distinct action for each. Both vertical keys wrap
      // between entries 0 and 4.
      int[][] moves = new int[][]{{DOWN, 1, 1}, {RIGHT, 2, 2}, {UP, 1, 7}, {LEFT, 0, 8}, {UP, 4, 4}, {DOWN, 0, 0}};

      for(int move = 0; move < moves.length; ++move) {
         press(moves[move][0]);
         assertEquals(moves[move][1], game.menuIndex);
         assertEquals(moves[move][2], game.menuAction);
         // Waiting for each move's animation keeps every press on a settled menu.
         until(() -> !game.menuAnimating);
      }

      pick(game, 3);
      assertEquals(6, game.state);
      // The right soft key leaves help. In the menu it also picks the entry, here entry 2, giving
      // state 5.
      press(RIGHT_SOFT);
      moveTo(game, 2);
      press(RIGHT_SOFT);
      assertEquals(5, game.state);
   }

   @Test
   public void newGameScrollsTheControlsThenStartsLevelOneWithTheTutorial() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      // tutorialStep is static and survives the restart, so a nonzero value is set first to show
      // that a new game resets it to 0.
      FrogCanvas.tutorialStep = 4;
      pick(game, 0);
      assertEquals(10, game.state);
      // The controls text scrolls upward, so scrollY falls over ten frames.
      int scrollY = game.scrollY;
      frames(10);
      assertTrue(game.scrollY < scrollY);
      // The right soft key skips the rest of the scroll.
      press(RIGHT_SOFT);
      until(() -> game.state == 3);
      assertEquals(1, game.level);
      assertEquals(0, FrogCanvas.tutorialStep);
   }

   @Test
   public void continueStartsLevelOneOrOpensTheLevelSelectOnceAPurchaseIsComplete() {
      // A high maxLevel alone, with no purchase count, still starts level 1.
      FrogCanvas game = play(toMenu(start(0, 0, 5)));
      assertEquals(1, game.level);
      // A save-feature count of 3 makes the same entry open the level select, state 12.
      game = toMenu(start(0, 3, 5));
      pick(game, 1);
      assertEquals(12, game.state);
   }

   @Test
   public void settingsFlipTheMusicConfirmSavesItBackDiscardsItAndPlayFollowsIt() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      pick(game, 2);
      // LEFT flips the music in the settings screen, and LEFT_SOFT leaves without saving, so the
      // music stays on.
      press(LEFT);
      press(LEFT_SOFT);
      assertEquals(2, game.state);
      assertTrue(game.musicOn);
      pick(game, 2);
      // DOWN flips it too, and RIGHT_SOFT keeps the change.
      press(DOWN);
      press(RIGHT_SOFT);
      assertFalse(game.musicOn);
      // The sound record's first byte now holds the music flag 0; the second byte keeps its 1.
      assertArrayEquals(new byte[]{0, 1}, GameUtil.accessRecord(true, null, "sound"));
      play(game);
      frames(3);
      // With the music off, play leaves the player unstarted.
      assertNotEquals(Player.STARTED, game.music.player.getState());
   }

   @Test
   public void helpPagesTheTextSixLinesAPageAndConfirmReturnsToTheMenu() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      pick(game, 3);
      assertEquals(6, game.state);
      // A lastPage of at least 1 means the help text fills two or more pages.
      assertTrue(game.lastPage >= 1);
      press(DOWN);
      assertEquals(1, game.page);
      press(UP);
      assertEquals(0, game.page);
      press(SELECT);
      assertEquals(2, game.state);
   }

   @Test
   public void quitEndsTheGame() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      moveTo(game, 4);
      // The key is pressed by hand, because press waits for frames that stop once the MIDlet has
      // ended; the wait is on the MIDlet instead.
      FrogCanvas.instance.keyPressed(SELECT);
      until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
      FrogCanvas.instance.keyReleased(SELECT);
   }

   @Test
   public void aJumpSpendsAStepEatsTheDotsOnItsArcAndRestsOnAnEdgeAsTheTimeCountsDown() {
      FrogCanvas game = toMenu(start(0, 0, 1));
      pick(game, 0);
      press(RIGHT_SOFT);
      until(() -> game.state == 3 && !game.introScroll);
      // Level 1 starts the frog at 20,180, with dots at 129,93, 134,38 and 32,111.
      Frog frog = frog();
      int time = FrogCanvas.hud.time;
      // Moving one pixel a frame for 30 frames stops at REACH 24 by the clamp.
      hold(RIGHT, 30);
      assertEquals(Frog.REACH, frog.aimX);
      assertEquals(1, FrogCanvas.tutorialStep);
      FrogCanvas.instance.keyPressed(SELECT);
      frames(Frog.MAX_POWER + 5);
      // Fire held for 35 frames caps the power at 30.
      assertEquals(Frog.MAX_POWER, frog.power);
      assertEquals(2, FrogCanvas.tutorialStep);
      FrogCanvas.instance.keyReleased(SELECT);
      frames(2);
      assertTrue(frog.flying);
      // Level 1 allows 20 steps, as the refill test shows, and the launch spends one.
      assertEquals(19, FrogCanvas.hud.steps);
      assertEquals(3, FrogCanvas.tutorialStep);
      until(() -> !frog.flying);
      // Speeds of 2160 and -2160 in 1/256 px, with 64 of gravity a frame, put the frog at 129,93
      // after 13 frames, eating the first dot. After 18 frames its x of 171 passes 168, so it is
      // clamped to the right wall at 168,70.
      assertEquals(168, frog.x);
      assertEquals(2, targets());
      assertTrue(FrogCanvas.hud.time < time);
      // A horizontal aim key after the first jump takes the tutorial to its last step.
      press(LEFT);
      assertEquals(4, FrogCanvas.tutorialStep);
   }

   @Test
   public void storyLevelsShowTheirTextTwoLinesAtATimeAndTheNpcStartsAfterThePan() {
      FrogCanvas game = toMenu(start(4, 0, 10));
      pick(game, 1);
      // The level cursor stops at the last level reached, so holding DOWN long enough picks level
      // 10.
      hold(DOWN, 12);
      press(SELECT);
      until(() -> game.state == 3);
      assertEquals(10, game.level);
      assertTrue(game.showingDialog);
      // Level 10 shows storyTexts[2], wrapped at 150 px the same way the game wraps it.
      assertArrayEquals(GameUtil.wrapText(FrogCanvas.FONT, game.storyTexts[2], 150), game.dialogLines);

      // Each DOWN shows the next two lines, so dialogLine runs 2, 4 and so on while lines remain.
      for(int line = 2; line < game.dialogLines.length; line += 2) {
         press(DOWN);
         assertEquals(line, game.dialogLine);
      }

      press(SELECT);
      assertFalse(game.showingDialog);
      // Nothing of the play moves, counts or reads keys during the pan.
      hold(RIGHT, 60);
      assertTrue(game.introScroll);
      assertEquals(0, frog().aimX);
      assertEquals(Hud.TIME, FrogCanvas.hud.time);
      // The NPC stays on action 0 throughout the pan.
      assertEquals(0, game.npc.action);
      until(() -> !game.introScroll);
      // After the pan, the NPC's action 0 plays out and it switches to action 1.
      until(() -> game.npc.action == 1);
      jump(game, RIGHT, 30);
      // Level 10 is 352 wide, so the frog from 100,180 lands on the right wall at 344. There x -
      // 88 = 256 is capped at 352 - 176 = 176.
      assertEquals(176, FrogCanvas.stage.scrollX);
   }

   @Test
   public void aSoftKeyPausesLeftSoftResumesAndRightSoftOpensTheInGameMenuWhoseEntryOneResumes() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      // The right soft key pauses play.
      press(RIGHT_SOFT);
      assertTrue(game.paused);
      int time = FrogCanvas.hud.time;
      // Forty frames span at least one 30-frame tick of the countdown, so an unchanged time shows
      // the count stops while paused.
      frames(40);
      assertEquals(time, FrogCanvas.hud.time);
      press(LEFT_SOFT);
      assertFalse(game.paused);
      // LEFT_SOFT pauses again, and RIGHT_SOFT while paused opens the in-game menu.
      press(LEFT_SOFT);
      press(RIGHT_SOFT);
      assertEquals(2, game.state);
      assertTrue(game.inGame);
      // The in-game menu opens on entry 1, which resumes play.
      assertEquals(1, game.menuIndex);
      until(() -> !game.menuAnimating);
      press(SELECT);
      assertEquals(3, game.state);
   }

   @Test
   public void eatingTheLastDotOpensTheVictoryAndFiveStartsTheNextLevelSavingIt() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      // Three full-power jumps eat level 1's three dots. The first is the jump traced in the jump
      // test, and each 55-frame aim crosses the whole 48 px range to the opposite side.
      jump(game, RIGHT, 30);
      jump(game, LEFT, 55);
      jump(game, DOWN, 55);
      // State 9 is the victory screen; SELECT there starts level 2 and saves 2 as the highest
      // level.
      until(() -> game.state == 9);
      press(SELECT);
      until(() -> game.state == 3);
      assertEquals(2, game.level);
      assertEquals(2, GameUtil.accessRecord(true, null, "smscount")[2]);
   }

   @Test
   public void runningOutOfStepsCostsALifeAndRefillsAndTheLastLifeOpensTheShop() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      // One step and 30 seconds left, so the refill of both can be seen.
      FrogCanvas.hud.steps = 1;
      FrogCanvas.hud.time = 30;
      hold(SELECT, 3);
      // The 3-frame charge gives a hop straight up at -24 * 3 * 3 = -216, which lands back on the
      // floor with every dot left and costs a life.
      until(() -> FrogCanvas.hud.lives == 2);
      assertEquals(20, FrogCanvas.hud.steps);
      assertEquals(Hud.TIME, FrogCanvas.hud.time);
      // The refill restores level 1's 20 steps and the full 90 seconds.
      failLastLife(game);
      assertTrue(game.showingShop);
      assertEquals(4, game.optionCount);
   }

   @Test
   public void anUnpaidPurchaseFailsThenConfirmShowsTheOptionsAndBackEndsTheGame() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      failLastLife(game);
      // The shop opens on its last option, 3, of four.
      assertEquals(3, game.shopSelection);
      press(UP);
      assertEquals(2, game.shopSelection);
      press(DOWN);
      // From 2, two DOWNs wrap past 3 to 0.
      press(DOWN);
      assertEquals(0, game.shopSelection);
      press(SELECT);
      // With billing unpaid, the purchase fails and the shop reaches shopState 2.
      until(() -> game.shopState == 2);
      press(RIGHT_SOFT);
      assertEquals(0, game.shopState);
      press(LEFT_SOFT);
      assertEquals(8, game.state);
      // From game over, state 8, SELECT returns to the menu.
      press(SELECT);
      assertEquals(2, game.state);
   }

   @Test
   public void paidPurchasesRetryReviveAndCountAndSaveEachMessage() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      SmsClient.answerPaid(true);
      Frog frog = frog();
      failLastLife(game);
      // From 3, DOWN wraps to 0, the retry: a fresh frog and three lives.
      press(DOWN);
      press(RIGHT_SOFT);
      until(() -> game.state == 3 && !game.showingShop && !game.introScroll);
      assertNotEquals(frog, frog());
      assertEquals(3, FrogCanvas.hud.lives);
      frog = frog();
      failLastLife(game);
      // Option 1 revives in place, keeping the same frog and giving three lives.
      press(DOWN);
      press(DOWN);
      press(RIGHT_SOFT);
      until(() -> !game.showingShop);
      assertEquals(3, FrogCanvas.hud.lives);
      assertEquals(3, game.state);
      assertEquals(frog, frog());
      failLastLife(game);
      // UP to option 2 returns to the menu.
      press(UP);
      press(RIGHT_SOFT);
      until(() -> game.state == 2);
      // The save-feature count is now 3, the full-game count still 0, and the highest level 1.
      assertArrayEquals(new byte[]{0, 3, 1}, GameUtil.accessRecord(true, null, "smscount"));
      until(() -> !game.menuAnimating);
      pick(game, 1);
      press(SELECT);
      until(() -> game.state == 3 && !game.introScroll);
      failLastLife(game);
      // On the next last life, the preselected option records a full-game count of 4.
      press(RIGHT_SOFT);
      until(() -> game.state == 2);
      assertArrayEquals(new byte[]{4, 3, 1}, GameUtil.accessRecord(true, null, "smscount"));
   }

   @Test
   public void theLevelSelectMovesWithinTheLevelsReachedAndStartsTheOneChosen() {
      FrogCanvas game = toMenu(start(4, 0, 3));
      pick(game, 1);
      assertEquals(12, game.state);
      // UP stops at the first level.
      hold(UP, 5);
      assertEquals(0, game.levelCursor);
      // DOWN stops at index 2, the third and highest level reached.
      hold(DOWN, 10);
      assertEquals(2, game.levelCursor);
      press(SELECT);
      until(() -> game.state == 3);
      assertEquals(3, game.level);
      assertEquals(3, FrogCanvas.hud.lives);
      FrogCanvas saved = toMenu(start(0, 3, 3));
      pick(saved, 1);
      // LEFT_SOFT leaves the level select for the menu.
      press(LEFT_SOFT);
      assertEquals(2, saved.state);
      until(() -> !saved.menuAnimating);
      pick(saved, 1);
      hold(DOWN, 10);
      press(SELECT);
      until(() -> saved.state == 3);
      assertEquals(3, saved.level);
      // The saved-game path starts the level with one life, while the full-game path gives three.
      assertEquals(1, FrogCanvas.hud.lives);
   }

   @Test
   public void theRecordsSurviveARestart() {
      FrogCanvas game = toMenu(start(4, 3, 7));
      pick(game, 2);
      // LEFT turns the music off, and RIGHT_SOFT saves it.
      press(LEFT);
      press(RIGHT_SOFT);
      game = restart();
      // The memory RMS outlives the MIDlet within the JVM, so the new game reads back every record
      // written before.
      assertEquals(4, game.fullGameSms);
      assertEquals(3, game.saveFeatureSms);
      assertEquals(7, game.maxLevel);
      assertFalse(game.musicOn);
   }

   @Test
   public void theMusicLoopsInPlayAndStopsInPauseMenuAndGameOver() {
      FrogCanvas game = toMenu(start(4, 0, 1));
      pick(game, 1);
      press(SELECT);
      until(() -> game.state == 3 && !game.introScroll);
      frames(2);
      assertEquals(Player.STARTED, game.music.player.getState());
      // LEFT_SOFT pauses and stops the music; the second press resumes both.
      press(LEFT_SOFT);
      assertNotEquals(Player.STARTED, game.music.player.getState());
      press(LEFT_SOFT);
      assertEquals(Player.STARTED, game.music.player.getState());
      // The first RIGHT_SOFT pauses, and the second opens the in-game menu, with the music still
      // stopped.
      press(RIGHT_SOFT);
      press(RIGHT_SOFT);
      assertNotEquals(Player.STARTED, game.music.player.getState());
      until(() -> !game.menuAnimating);
      press(SELECT);
      assertEquals(Player.STARTED, game.music.player.getState());
      failLastLife(game);
      // Two frames after game over give the game time to stop the player.
      frames(2);
      assertEquals(8, game.state);
      assertNotEquals(Player.STARTED, game.music.player.getState());
   }
}
