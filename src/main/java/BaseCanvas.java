/*
 * Base type for the screens GameEngine shows: it keeps two labels and a state, and copies changes
 * to GameEngine.canvas only while it is the current screen, so a hidden screen keeps its values
 * for later. Without a canvas, changes are dropped entirely; painting and input hooks do nothing
 * unless overridden.
 */
import javax.microedition.lcdui.Graphics;

public class BaseCanvas {
   public static int screenWidth = 128;
   public static int screenHeight = 160;
   public String[] labels = new String[2];
   public int state = 1;

   public final void setLabel(String text, int index) {
      if (GameEngine.canvas == null) {
         return;
      }

      this.labels[index] = text;
      if (this == GameEngine.currentScreen) {
         GameEngine.canvas.setLabel(text, index);
      }

   }

   public final void setState(int state) {
      if (GameEngine.canvas == null) {
         return;
      }

      this.state = state;
      if (this == GameEngine.currentScreen) {
         GameEngine.canvas.state = state;
      }

   }

   public void paint(Graphics g) {
   }

   public void onKeyPress(int keyCode) {
   }

   public void onKeyRelease(int keyCode) {
   }

   public void onChar(int x, int y, char ch) {
   }

   public void onShow() {
   }

   public void onTick(int ms) {
   }
}
