/*
 * Checks the rules the jobs depend on, each alone where it can: the map from handset codes and
 * digits to game key bits, wrapText's break rules and accessRecord's read and overwrite. It also
 * checks AnimSprite's tick counting, and how a time-out and the purchase counts decide where the
 * last lost life leads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.game5u.action.AnimSprite;
import com.game5u.util.GameUtil;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends GameDriver {
   @Test
   public void theHandsetCodesAndTheDigitsGiveTheGameBitsWithTwoEightFourSixFiveAsDirectionsAndFire() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      // The game is paused first and must still be paused after every key, so none of these codes
      // resumes it.
      press(RIGHT_SOFT);
      // Each row pairs a key code with the one bit it must set. The handset arrows and fire come
      // first, then the digits 2, 8, 4, 6 and 5 as the same bits, then 0, 1, 9, * and #, each with
      // a bit of its own.
      int[][] keys = new int[][]{{UP, 2048}, {DOWN, 4096}, {LEFT, 8192}, {RIGHT, 16384}, {SELECT, 32768}, {50, 2048}, {56, 4096}, {52, 8192}, {54, 16384}, {53, 32768}, {48, 2}, {49, 4}, {57, 1024}, {42, 65536}, {35, 131072}};

      for(int key = 0; key < keys.length; ++key) {
         FrogCanvas.instance.keyPressed(keys[key][0]);
         frames(2);
         assertTrue(FrogCanvas.isHeld(keys[key][1]));
         // The complement mask must not match, so no other bit is reported held along with this
         // one.
         assertFalse(FrogCanvas.isHeld(~keys[key][1]));
         FrogCanvas.instance.keyReleased(keys[key][0]);
         frames(2);
      }

      assertTrue(game.paused);
      press(LEFT_SOFT);
      assertFalse(game.paused);
   }

   @Test
   public void wrapTextBreaksAtEachBarAndBetweenCharactersSoThatNoLineIsWiderThanTheWidth() {
      launch();
      String[] first = GameUtil.wrapText(FrogCanvas.FONT, "青蛙可以附着和跳到任意一处", 40);
      String[] second = GameUtil.wrapText(FrogCanvas.FONT, "吃掉所有的闪烁点", 40);
      String[] lines = GameUtil.wrapText(FrogCanvas.FONT, "青蛙可以附着和跳到任意一处|吃掉所有的闪烁点", 40);
      // Wrapping the text joined by a bar must give the two halves' lines, wrapped alone, in
      // order: the bar adds a break and no character.
      assertEquals(first.length + second.length, lines.length);
      assertEquals(String.join("", first), String.join("", Arrays.copyOf(lines, first.length)));
      // More than one line shows that the 40 px width forces at least one break.
      assertTrue(first.length > 1);

      for(int line = 0; line < lines.length; ++line) {
         assertTrue(FrogCanvas.FONT.stringWidth(lines[line]) <= 40);
         if(line + 1 < first.length) {
            // Adding the next line's first character must overflow 40 px, so each width break
            // comes as late as it can.
            assertTrue(FrogCanvas.FONT.stringWidth(lines[line] + lines[line + 1].charAt(0)) > 40);
         }
      }

   }

   @Test
   public void accessRecordReadsNullWhereNothingIsWrittenAndBackWhatWasWrittenLast() {
      launch();
      // The "rules" store is used by no other test, so nothing is in it yet in this JVM.
      assertNull(GameUtil.accessRecord(true, null, "rules"));
      GameUtil.accessRecord(false, new byte[]{1, 2, 3}, "rules");
      // A shorter second write replaces the whole record, not just its first byte.
      GameUtil.accessRecord(false, new byte[]{4}, "rules");
      assertArrayEquals(new byte[]{4}, GameUtil.accessRecord(true, null, "rules"));
   }

   @Test
   public void anActionStartsAtItsFirstFrameOnASwitchAndFinishesAfterItsTicksAndStaysThere() {
      launch();
      // Each of menu.bin's actions has four frames of three ticks.
      AnimSprite menu = new AnimSprite("/menu.bin");
      // The first call only switches to action 1.
      menu.update(1, 1);
      // A step of 11 ends on the last frame at tick 2 of 3, one tick short of finishing.
      menu.update(1, 11);
      assertFalse(menu.isFinished(1));
      menu.update(1, 1);
      assertTrue(menu.isFinished(1));
      // A large step leaves the action finished, since ticks are capped at the last frame's
      // length.
      menu.update(1, 30);
      assertTrue(menu.isFinished(1));
      // Switching to action 2 makes action 1 unfinished at once, because isFinished requires the
      // current action.
      menu.update(2, 1);
      assertFalse(menu.isFinished(1));
      menu.update(2, 11);
      assertFalse(menu.isFinished(2));
      menu.update(2, 1);
      assertTrue(menu.isFinished(2));
   }

   @Test
   public void timeOutCostsALifeTheFullGameEndsInGameOverAndTheSaveFeatureLeavesThreeOptions() {
      FrogCanvas game = play(toMenu(start(0, 0, 1)));
      // Five steps left means the life is lost to the time running out at the next 30-frame tick.
      FrogCanvas.hud.steps = 5;
      FrogCanvas.hud.time = 1;
      until(() -> FrogCanvas.hud.lives == 2);
      // The time-out refills the time and the steps, just as running out of steps does.
      assertEquals(Hud.TIME, FrogCanvas.hud.time);
      assertEquals(20, FrogCanvas.hud.steps);
      // With a full-game count of 4, the last life leads to game over.
      FrogCanvas owned = toMenu(start(4, 0, 1));
      pick(owned, 1);
      press(SELECT);
      until(() -> owned.state == 3 && !owned.introScroll);
      failLastLife(owned);
      assertEquals(8, owned.state);
      // With a save-feature count of 3, the shop offers three options instead of four.
      FrogCanvas saved = toMenu(start(0, 3, 1));
      pick(saved, 1);
      press(SELECT);
      until(() -> saved.state == 3 && !saved.introScroll);
      failLastLife(saved);
      assertTrue(saved.showingShop);
      assertEquals(3, saved.optionCount);
   }
}
