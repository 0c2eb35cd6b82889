/*
 * Builds a level from the levels table. load sets the stage width and resets the scroll, then
 * appends a new Frog and one Target for each dot to FrogCanvas.objects, each Target bound to that
 * frog. The background image is loaded once and drawn shifted left by scrollX.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.GameUtil;

public final class Stage {
   public int scrollX;
   public int width;
   Image background;
   // One row a level: the stage's width, the frog's start x and y, then each dot's x and y.
   int[][] levels = new int[][]{
      {176, 20, 180, 129, 93, 134, 38, 32, 111},
      {176, 30, 180, 51, 151, 120, 169, 85, 137, 75, 100},
      {176, 88, 180, 133, 124, 168, 120, 130, 172, 144, 146, 98, 94},
      {264, 40, 180, 101, 119, 64, 79, 8, 124, 109, 69, 184, 174},
      {264, 132, 180, 58, 157, 8, 168, 44, 121, 87, 148, 180, 146, 256, 120},
      {264, 8, 120, 25, 168, 88, 147, 227, 98, 205, 50, 50, 132, 50, 157, 134, 143},
      {352, 60, 180, 91, 173, 258, 111, 321, 115, 304, 157, 209, 112},
      {352, 176, 180, 125, 148, 51, 165, 32, 112, 171, 119, 148, 124, 103, 166, 121, 98},
      {352, 8, 100, 8, 155, 48, 125, 49, 172, 71, 129, 217, 143, 318, 172, 248, 118},
      {352, 100, 180, 43, 101, 109, 118, 246, 134, 329, 141, 225, 174, 305, 120},
   };

   public final void load(int level) {
      // Loaded only on the first call; later levels reuse the same image.
      if(this.background == null) {
         this.background = GameUtil.loadImage("/stage.png");
      }

      // level starts at 1, so level 1 reads row 0.
      int[] data = this.levels[level - 1];
      this.scrollX = 0;
      this.width = data[0];
      Frog frog = new Frog(data[1], data[2]);
      // load only appends; it does not empty FrogCanvas.objects first.
      FrogCanvas.objects.addElement(frog);

      // Dot pairs start at index 3, so row 0's nine values give three dots: 129,93, 134,38 and
      // 32,111.
      for(int index = 3; index < data.length; index += 2) {
         FrogCanvas.objects.addElement(new Target(frog, data[index], data[index + 1]));
      }

   }

   public final void draw(Graphics graphics) {
      graphics.drawImage(this.background, -this.scrollX, 0, 0);
   }
}
