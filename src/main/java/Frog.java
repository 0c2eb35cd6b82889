/*
 * Runs the player each frame. At rest, it reads the held keys to move the aim ball and charge
 * power. On release, it turns aim and power into a launch speed in 1/256 px. In flight, it adds
 * gravity until the frog leaves the stage box, then clamps it back onto that edge. Each launch
 * spends one of Hud's steps, and the steps are checked only at rest; each Target tests this frog's
 * x and y. The frog also sets the stage scroll and moves FrogCanvas.tutorialStep on as each
 * control is first used, and update does nothing during the intro pan.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.GameUtil;

/**
 * The player. It rests stuck to an edge of the stage: the floor, a wall or the top. Held 2/4/6/8
 * move the aim ball within REACH of it, holding 5 charges the power and letting go jumps towards
 * the ball on a gravity arc, until the frog meets an edge again.
 */
public final class Frog extends Sprite {
   // The frog's centre rests at y = FLOOR on the floor, y = TOP on the top and 8 px from a wall.
   static final int FLOOR = 180;
   static final int TOP = 24;
   static final int REACH = 24;
   static final int MAX_POWER = 30;
   // Speeds and places in flight are in 1/256 px, and gravity adds this much speed each frame.
   static final int GRAVITY = 64;
   Image image;
   int aimX = 0;
   /**
    * The ball starts straight above the frog at full reach, so a jump made without aiming goes
    * straight up.
    */
   int aimY = -REACH;
   /**
    * Counts the frames fire has been held, from 0 to MAX_POWER; a value above 0 with fire released
    * triggers the launch.
    */
   int power;
   boolean flying;
   int flightX;
   int flightY;
   int speedX;
   int speedY;

   public Frog(int x, int y) {
      this.x = x;
      this.y = y;
      this.z = 1;
      this.image = GameUtil.loadImage("/frog.png");
   }

   public final void update() {
      if(FrogCanvas.instance.introScroll) {
         return;
      }

      int width = FrogCanvas.stage.width;
      if(this.flying) {
         this.speedY += GRAVITY;
         this.flightX += this.speedX;
         this.flightY += this.speedY;
         this.x = this.flightX >> 8;
         this.y = this.flightY >> 8;
         // Leaving the box on any side ends the flight in the same frame. The clamps put the frog
         // on that edge, where it rests from the next frame.
         if(this.y > FLOOR || this.y < TOP || this.x < 8 || this.x > width - 8) {
            this.x = Math.max(8, Math.min(this.x, width - 8));
            this.y = Math.max(TOP, Math.min(this.y, FLOOR));
            this.flying = false;
         }
      } else if(FrogCanvas.hud.steps == 0) {
         // Out of steps: the attempt fails unless the last jump ate the last dot.
         for(int index = 0; index < FrogCanvas.objects.size(); ++index) {
            if(FrogCanvas.objects.elementAt(index) instanceof Target) {
               FrogCanvas.hud.fail();
               break;
            }
         }
      } else {
         // 8192 moves the aim left and 16384 right, one pixel a frame within plus or minus REACH;
         // with both held, left wins.
         if(FrogCanvas.isHeld(8192) || FrogCanvas.isHeld(16384)) {
            this.aimX = Math.max(-REACH, Math.min(this.aimX + (FrogCanvas.isHeld(8192)?-1:1), REACH));
            if(FrogCanvas.tutorialStep == 0) {
               FrogCanvas.tutorialStep = 1;
            }
         }

         if(FrogCanvas.isHeld(2048) || FrogCanvas.isHeld(4096)) {
            this.aimY = Math.max(-REACH, Math.min(this.aimY + (FrogCanvas.isHeld(2048)?-1:1), REACH));
         }

         if(FrogCanvas.isHeld(32768)) {
            this.power = Math.min(this.power + 1, MAX_POWER);
            if(FrogCanvas.tutorialStep == 1) {
               FrogCanvas.tutorialStep = 2;
            }
         } else if(this.power > 0) {
            // Full aim 24 at full power 30 gives 24 * 30 * 3 = 2160, about 8.4 px a frame.
            this.speedX = this.aimX * this.power * 3;
            this.speedY = this.aimY * this.power * 3;
            this.flightX = this.x << 8;
            this.flightY = this.y << 8;
            this.power = 0;
            this.flying = true;
            // The step is spent at launch, so the out-of-steps check above runs only after the
            // frog has landed.
            --FrogCanvas.hud.steps;
            if(FrogCanvas.tutorialStep == 2) {
               FrogCanvas.tutorialStep = 3;
            }
         }
      }

      // The view follows the frog within the stage.
      FrogCanvas.stage.scrollX = Math.max(0, Math.min(this.x - 88, width - 176));
   }

   // The frog, then the aim ball while it rests, and the power gauge in the bottom row.
   public final void draw(Graphics graphics) {
      // Stage x becomes screen x by subtracting the scroll; anchor 3 centres the image on that
      // point.
      int x = this.x - FrogCanvas.stage.scrollX;
      graphics.drawImage(this.image, x, this.y, 3);
      graphics.setColor(16777215);
      if(!this.flying) {
         graphics.fillArc(x + this.aimX - 3, this.y + this.aimY - 3, 6, 6, 0, 360);
      }

      // The frame is 31 px wide, so a full 30 px fill fits inside it.
      graphics.drawRect(70, 192, MAX_POWER + 1, 8);
      graphics.setColor(16711680);
      graphics.fillRect(71, 193, this.power, 7);
   }
}
