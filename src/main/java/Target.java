/*
 * Each frame, a dot compares its place with the frog it was built with. It removes itself from
 * FrogCanvas.objects once the frog is within 8 px on both axes, which is a square test, not a
 * circle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A flashing dot, eaten when the frog comes within a few pixels of it.
 */
public final class Target extends Sprite {
   Frog frog;

   public Target(Frog frog, int x, int y) {
      this.frog = frog;
      this.x = x;
      this.y = y;
   }

   public final void update() {
      if(Math.abs(this.frog.x - this.x) <= 8 && Math.abs(this.frog.y - this.y) <= 8) {
         // Stepping the index back keeps FrogCanvas's update loop from skipping the next object.
         FrogCanvas.objects.removeElement(this);
         --FrogCanvas.objectIndex;
      }

   }

   // The dot shows every other half second.
   public final void draw(Graphics graphics) {
      // frameCount / 15 % 2 is 0 for frames 0 to 14, 30 to 44 and so on, so the dot is drawn on
      // alternate spans of 15 frames.
      if(FrogCanvas.frameCount / 15L % 2L == 0L) {
         graphics.setColor(16776960);
         graphics.fillArc(this.x - FrogCanvas.stage.scrollX - 4, this.y - 4, 8, 8, 0, 360);
      }

   }
}
