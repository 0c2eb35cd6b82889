/*
 * Keeps the counters of the level in play. reset refills the time and the steps from the level's
 * entry in levelSteps, and update counts the time down once every 30 frames. update also turns
 * either of two key bits into a pause. fail trades a life for a reset, or sends the player to the
 * shop when no life is left; Frog calls it when the steps run out.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The lives, time and steps of the level in play. FrogCanvas draws the figures.
 */
public final class Hud extends Sprite {
   // Every level allows the same number of seconds.
   public static final int TIME = 90;
   public int lives;
   public int time;
   public int steps;

   public final void reset() {
      this.time = TIME;
      // level starts at 1, so level 1 reads entry 0.
      this.steps = FrogCanvas.instance.levelSteps[FrogCanvas.instance.level - 1];
   }

   public final void update() {
      if(FrogCanvas.instance.introScroll) {
         return;
      }

      if(FrogCanvas.isPressed(262144) || FrogCanvas.isPressed(524288)) {
         FrogCanvas.instance.paused = true;
      } else if(FrogCanvas.frameCount % 30L == 0L && --this.time <= 0) {
         this.fail();
      }

   }

   // A failed attempt costs a life. The last life lost opens the shop.
   public final void fail() {
      if(--this.lives > 0) {
         this.reset();
      } else {
         FrogCanvas.instance.openShop();
      }

   }

   public final void draw(Graphics graphics) {
   }
}
