/*
 * Shows the story character by alternating its two actions: start shows action 0 at its first
 * frame, and each update advances the action by one tick and switches to the other once it has
 * finished.
 */
import javax.microedition.lcdui.Graphics;

import com.game5u.action.AnimSprite;

/**
 * The character of the level's story, standing at the right end of the floor. Its two actions play
 * in turn, so that it loops.
 */
public final class Npc {
   AnimSprite anim = new AnimSprite("/npc.bin");
   /**
    * The place is fixed from the stage width when the Npc is built, so it must be made after
    * Stage.load for its level.
    */
   int x = FrogCanvas.stage.width - 24;
   int y = Frog.FLOOR - 8;
   int action = 0;

   public final void start() {
      this.anim.update(this.action, 0);
   }

   public final void update() {
      this.anim.update(this.action, 1);
      if(this.anim.isFinished(this.action)) {
         this.action = 1 - this.action;
      }

   }

   public final void draw(Graphics graphics) {
      this.anim.draw(this.action, graphics, this.x - FrogCanvas.stage.scrollX, this.y);
   }
}
