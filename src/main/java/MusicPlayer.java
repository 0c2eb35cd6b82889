/*
 * Wraps one MMAPI Player for a looping MIDI resource; the constructor creates and realizes it.
 * play and stop check the player's state first, so they can be called every frame and act only on
 * a change. Media and I/O errors are printed and go no further.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
   Player player;

   /**
    * Plays "/" + name + ".mid" in a loop. Without a sound device the player still runs, silent.
    */
   public MusicPlayer(String name) {
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
         // A loop count of -1 makes MMAPI repeat the clip without end.
         this.player.setLoopCount(-1);
         this.player.realize();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      }

   }

   // Called every frame, so it starts the player only when it is not playing yet.
   public final void play() {
      try {
         if(this.player.getState() != Player.STARTED) {
            this.player.start();
         }
      } catch (MediaException e) {
         e.printStackTrace();
      }

   }

   public final void stop() {
      try {
         if(this.player.getState() == Player.STARTED) {
            this.player.stop();
         }
      } catch (MediaException e) {
         e.printStackTrace();
      }

   }
}
