/*
 * Plays frame animations read from a binary resource. The constructor parses the file, or reuses
 * it from the static cache. update steps the current action through its frames by ticks, and
 * isFinished reports when that action has used all of its last frame's ticks. draw renders a frame
 * centred on a point. The image and frame arrays are shared by every instance made from the same
 * file, while action, frame and tick belong to each instance.
 */
package com.game5u.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.GameUtil;

public final class AnimSprite {
   // File name to its loaded data, an Object[] of the image and the actions' frames.
   public static Hashtable cache = new Hashtable();
   public String name;
   Image image;
   // Each action holds its frames, five values a frame: the source x, y, width, height and ticks.
   int[][] actions;
   int action = -1;
   int frame;
   int tick;

   /**
    * The file holds the image's path as a UTF string, then the number of actions, then for each
    * action its number of frames and each frame's five values, all as shorts.
    */
   public AnimSprite(String name) {
      this.name = name;
      Object[] data = (Object[])cache.get(name);
      if(data == null) {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));

         try {
            Image image = GameUtil.loadImage(stream.readUTF());
            int[][] actions = new int[stream.readShort()][];

            for(int action = 0; action < actions.length; ++action) {
               // The stored frame count times five values gives the length of the action's row.
               actions[action] = new int[stream.readShort() * 5];

               for(int value = 0; value < actions[action].length; ++value) {
                  actions[action][value] = stream.readShort();
               }
            }

            data = new Object[]{image, actions};
            cache.put(name, data);
         } catch (IOException e) {
            e.printStackTrace();
            return;
         }
      }

      this.image = (Image)data[0];
      this.actions = (int[][])data[1];
   }

   /**
    * A switch to another action starts it at its first frame. Otherwise the action advances by step
    * ticks and stays at the end of its last frame.
    */
   public final void update(int action, int step) {
      // The call that switches only resets the action; its step is not counted.
      if(action != this.action) {
         this.action = action;
         this.frame = 0;
         this.tick = 0;
         return;
      }

      int[] frames = this.actions[action];
      this.tick += step;

      // The loop moves on while the ticks cover the current frame and a next frame exists. With
      // four frames of 3 ticks, tick 0 plus a step of 11 passes frames 0, 1 and 2, leaving frame 3
      // at tick 2.
      while(this.tick >= frames[this.frame * 5 + 4] && this.frame * 5 + 5 < frames.length) {
         this.tick -= frames[this.frame * 5 + 4];
         ++this.frame;
      }

      // Capping at the current frame's length keeps tick from growing once the last frame is
      // reached, so isFinished stays true on later calls.
      this.tick = Math.min(this.tick, frames[this.frame * 5 + 4]);
   }

   public final boolean isFinished(int action) {
      int[] frames = this.actions[action];
      // frames.length - 1 holds the last frame's tick count.
      return action == this.action && this.frame * 5 + 5 == frames.length && this.tick >= frames[frames.length - 1];
   }

   // The frame is centred on x, y. An action that is not the current one shows its last frame.
   public final void draw(int action, Graphics graphics, int x, int y) {
      int[] frames = this.actions[action];
      // The playing action uses its current frame; any other action uses its last frame, which
      // starts at length minus five.
      int offset = action == this.action?this.frame * 5:frames.length - 5;
      GameUtil.drawRegion(graphics, this.image, x - frames[offset + 2] / 2, y - frames[offset + 3] / 2, frames[offset], frames[offset + 1], frames[offset + 2], frames[offset + 3], 0);
   }
}
