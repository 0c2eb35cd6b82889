/*
 * The common base through which FrogCanvas updates and draws every object of a level.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything in FrogCanvas.objects. x and y are stage coordinates, and z orders the drawing.
 */
public abstract class Sprite {
   public int x;
   public int y;
   public int z;

   public abstract void update();

   public abstract void draw(Graphics graphics);
}
