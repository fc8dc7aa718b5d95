/*
 * The suite's MIDlet: the first start hands the MIDlet to GameEngine and starts the game; later
 * starts resume it, and a pause from the host pauses it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   private boolean started = false;

   protected final void startApp() {
      if (started) {
         GameEngine.handleCommand(3);
         return;
      }
      started = true;
      GameEngine.midlet = this;
      GameEngine.handleCommand(1);
   }

   protected final void pauseApp() {
      GameEngine.handleCommand(2);
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
