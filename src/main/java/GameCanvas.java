/*
 * The one full-screen Canvas that GameEngine shows. It paints GameEngine.currentScreen, then the
 * two soft key labels, and turns key events into the game's key codes for the current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   public int state = 1;
   private String[] labels = new String[2];
   private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   public GameCanvas() {
      setFullScreenMode(true);
   }

   public final void setLabel(String text, int index) {
      labels[index] = text;
   }

   protected final void paint(Graphics g) {
      BaseCanvas screen = GameEngine.currentScreen;
      if (screen != null) {
         screen.paint(g);
      }

      int w = getWidth();
      int h = getHeight();
      int bar = font.getHeight() + 4;
      g.setClip(0, 0, w, h);
      if (state == 2) {
         g.setColor(0);
         g.fillRect(0, h - bar, w, bar);
      }

      g.setFont(font);
      g.setColor(0xCCCCCC);
      if (labels[0] != null) {
         g.drawString(labels[0], 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (labels[1] != null) {
         g.drawString(labels[1], w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Game key codes: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key, 7 fire,
    * 10 to 19 the digit keys 0 to 9; 0 for any other key.
    */
   private int gameKey(int keyCode) {
      if (keyCode == -6) {
         return 5;
      }
      if (keyCode == -7) {
         return 6;
      }
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return keyCode - KEY_NUM0 + 10;
      }
      switch (getGameAction(keyCode)) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 3;
      case RIGHT:
         return 4;
      case FIRE:
         return 7;
      default:
         return 0;
      }
   }

   public final void keyPressed(int keyCode) {
      BaseCanvas screen = GameEngine.currentScreen;
      int key = gameKey(keyCode);
      if (screen != null && key != 0) {
         screen.onKeyPress(key);
      }
   }

   public final void keyReleased(int keyCode) {
      BaseCanvas screen = GameEngine.currentScreen;
      int key = gameKey(keyCode);
      if (screen != null && key != 0) {
         screen.onKeyRelease(key);
      }
   }

   protected final void showNotify() {
      GameEngine.handleCommand(11);
   }

   protected final void hideNotify() {
      GameEngine.handleCommand(12);
   }
}
