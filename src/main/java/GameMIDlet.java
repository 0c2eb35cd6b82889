/*
 * Builds the canvas on the first start and passes the platform's pause and resume to it through
 * its suspended flag. A later startApp only clears that flag, so the running game keeps its state
 * across a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;
   FrogCanvas canvas;

   /**
    * The first call starts the game with the logo. A later call is a resume after pauseApp.
    */
   protected final void startApp() {
      if(this.canvas != null) {
         this.canvas.suspended = false;
         return;
      }

      instance = this;
      this.canvas = new FrogCanvas();
      this.canvas.init(0);
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected final void pauseApp() {
      this.canvas.suspended = true;
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
