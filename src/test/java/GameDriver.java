/*
 * Gives the tests a scripted player. launch boots MicroEmulator without a display once per JVM,
 * and start and restart seed the record stores and relaunch a fresh FrogCanvas. The navigation
 * helpers press keys and wait for the screen state they expect. Keys go straight to keyPressed and
 * keyReleased, while frames and until poll the game's own frameCount and state from the test
 * thread, so each step waits on what the game has done. until fails the test if its condition
 * stays false for 20 seconds.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.game5u.util.GameUtil;

/**
 * Runs GameMIDlet in MicroEmulator's Headless inside the test's JVM, and plays it through
 * FrogCanvas's keyPressed and keyReleased with the handset's key codes, frame by frame.
 */
abstract class GameDriver {
   /**
    * Negative codes that the game reads as the handset's keys, as RulesTest's mapping checks;
    * digits are passed as their character codes.
    */
   static final int UP = -1;
   static final int DOWN = -6;
   static final int LEFT = -2;
   static final int RIGHT = -5;
   static final int SELECT = -20;
   static final int LEFT_SOFT = -21;
   static final int RIGHT_SOFT = -22;

   static void launch() {
      if(GameMIDlet.instance == null) {
         // The memory RMS keeps records in this JVM only. The system class loader gives the game
         // and the tests the same classes, so the tests can read the game's static fields.
         Headless.main(new String[]{"--device", "handset/device.xml", "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
         // Waits until startApp has built the canvas.
         until(() -> FrogCanvas.instance != null);
      }
   }

   // A new game, with the "smscount" record (full-game count, save-feature count, highest level),
   // music on and the billing unpaid.
   static FrogCanvas start(int fullGame, int saveFeature, int maxLevel) {
      launch();
      // Each start resets the billing answer to unpaid, so a test that changed it leaves no trace.
      SmsClient.answerPaid(false);
      // The records are written before restart, so the new game reads them as it starts.
      GameUtil.accessRecord(false, new byte[]{(byte)fullGame, (byte)saveFeature, (byte)maxLevel}, "smscount");
      GameUtil.accessRecord(false, new byte[]{1, 1}, "sound");
      return restart();
   }

   // Quits the running game and starts GameMIDlet again, as MicroEmulator's launcher does.
   static FrogCanvas restart() {
      // old is kept so that the waits below can tell the relaunched canvas from the one shutting
      // down.
      FrogCanvas old = FrogCanvas.instance;
      old.quit = true;
      until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      until(() -> FrogCanvas.instance != old);
      return FrogCanvas.instance;
   }

   // From the logo to the main menu, its first animation played.
   static FrogCanvas toMenu(FrogCanvas game) {
      until(() -> game.state == 1);
      press(SELECT);
      until(() -> game.state == 2 && !game.menuAnimating);
      return game;
   }

   static void moveTo(FrogCanvas game, int entry) {
      // Moves down only, so reaching an entry above relies on the menu wrapping from entry 4 to
      // entry 0, as JobsTest's moves show.
      while(game.menuIndex != entry) {
         press(DOWN);
         until(() -> !game.menuAnimating);
      }

   }

   static void pick(FrogCanvas game, int entry) {
      moveTo(game, entry);
      press(SELECT);
   }

   // Continue from the menu with no purchase: level 1, after its pan.
   static FrogCanvas play(FrogCanvas game) {
      pick(game, 1);
      until(() -> game.state == 3 && !game.introScroll);
      return game;
   }

   /**
    * Looks the frog up on each call, since a retry builds a new one; returns null when no frog is
    * in the objects.
    */
   static Frog frog() {
      for(int index = 0; index < FrogCanvas.objects.size(); ++index) {
         if(FrogCanvas.objects.elementAt(index) instanceof Frog) {
            return (Frog)FrogCanvas.objects.elementAt(index);
         }
      }

      return null;
   }

   static int targets() {
      int count = 0;

      for(int index = 0; index < FrogCanvas.objects.size(); ++index) {
         if(FrogCanvas.objects.elementAt(index) instanceof Target) {
            ++count;
         }
      }

      return count;
   }

   // Moves the aim ball, charges to the full power and jumps; returns once the frog is at rest or
   // play has stopped.
   static void jump(FrogCanvas game, int aimKey, int aimFrames) {
      hold(aimKey, aimFrames);
      // Holding fire five frames past MAX_POWER makes sure the charge is full before the release.
      hold(SELECT, Frog.MAX_POWER + 5);
      // The state check also ends the wait when the jump ends the level or the game.
      until(() -> !frog().flying || game.state != 3);
   }

   // Ends the level in play with a failed attempt on its last life.
   static void failLastLife(FrogCanvas game) {
      // Keys are read only by a resting frog, so any flight must end before the charge below.
      until(() -> !frog().flying);
      // With one life and one step, the short hop below spends the last step, and its landing with
      // dots left spends the last life.
      FrogCanvas.hud.lives = 1;
      FrogCanvas.hud.steps = 1;
      hold(SELECT, 3);
      // The wait ends at the shop, or at state 8, the game over that a full-game count leads to.
      until(() -> game.showingShop || game.state == 8);
   }

   static void press(int key) {
      hold(key, 2);
   }

   static void hold(int key, int count) {
      FrogCanvas.instance.keyPressed(key);
      frames(count);
      FrogCanvas.instance.keyReleased(key);
      // The two frames after the release let the game see the key up before the next call presses
      // again.
      frames(2);
   }

   static void frames(int count) {
      // Counts the game's frames rather than wall time, so the helpers keep pace with however fast
      // the emulator runs.
      long end = FrogCanvas.frameCount + count;
      until(() -> FrogCanvas.frameCount >= end);
   }

   static void until(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000L;

      while(!condition.getAsBoolean()) {
         // The condition is checked before each sleep, so one already true returns at once, and
         // one that stays false fails with "timed out".
         assertTrue("timed out", System.currentTimeMillis() < end);

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }

   }
}
