/*
 * A full-screen wait screen showing an optional icon and label, centred vertically. When animated,
 * it also shows a marker that sweeps across a 100-pixel bar and back every four seconds. onTick
 * advances the clock and the marker, and paint draws them; the background, icon and label are
 * redrawn only after onShow or setColor marks the screen dirty. The command is enqueued to
 * GameEngine once the threshold passes, or on a key press when skipsOnKey is set.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseCanvas
{
    /**
     * elapsed counts milliseconds since onShow or setThreshold; startTick marks where the current
     * sweep began.
     */
    private int startTick, elapsed, barValue;
    private boolean dirty, animated;
    private int maxValue, direction;
    public int command;
    public boolean skipsOnKey;
    private int threshold;
    private int iconId, color;
    private MenuItem label;

    private ProgressBar() {
        this.elapsed = 0;
        this.dirty = true;
        this.animated = false;
        this.maxValue = 100;
        this.barValue = 0;
        this.direction = 1;
        this.command = -1;
        this.skipsOnKey = false;
        this.threshold = -1;
        this.iconId = -1;
        this.label = null;
        this.color = 0;
    }

    public static final ProgressBar withIconAndColor(int icon, int color) {
        ProgressBar bar = new ProgressBar();
        bar.iconId = icon;
        bar.color = color;
        return bar;
    }

    public static final ProgressBar withIcon(int icon) {
        ProgressBar bar = new ProgressBar();
        bar.iconId = icon;
        bar.animated = true;
        return bar;
    }

    public static final ProgressBar withAnimatedIcon(int icon, int color) {
        ProgressBar bar = new ProgressBar();
        bar.iconId = icon;
        bar.animated = true;
        bar.color = color;
        return bar;
    }

    public final void setColor(int color) {
        this.color = color;
        this.dirty = true;
    }

    /**
     * Restarts the clock so the threshold counts from this call.
     */
    public final void setThreshold(int threshold) {
        this.elapsed = 0;
        this.startTick = this.elapsed;
        this.threshold = threshold;
    }

    public final void onShow() {
        this.elapsed = 0;
        this.startTick = this.elapsed;
        this.dirty = true;
    }

    public final void onKeyPress(int key) {
        if (this.command != -1 && this.skipsOnKey) {
            GameEngine.enqueue(this.command, this);
        }
    }

    /**
     * Adds delta milliseconds, then sleeps 100 ms; once past the threshold, the command is
     * enqueued on every tick.
     */
    public final void onTick(int delta) {
        this.elapsed += delta;

        if (this.command != -1 && this.threshold != -1 && this.elapsed > this.threshold) {
            GameEngine.enqueue(this.command, this);
        }

        if (this.animated && this.direction != 0) {
            // Every 4000 ms the sweep restarts and flips direction; with maxValue 100, 1000 ms in
            // gives 25, or 75 when moving back.
            if (this.elapsed - this.startTick >= 4000) {
                this.startTick = this.elapsed;
                this.direction = -this.direction;
            }

            this.barValue = this.maxValue * (this.elapsed - this.startTick) / 4000;
            if (this.direction < 0) {
                this.barValue = this.maxValue - this.barValue;
            }
        }

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    public final void paint(Graphics graphics) {
        // Starting at -4 leaves gaps only between items: a 40-pixel icon plus the bar gives -4 +
        // 44 + 12 = 52, so on a 208-pixel screen y starts at 78.
        int totalHeight = -4;

        if (this.iconId != -1) {
            totalHeight += 4 + AssetLoader.getIndexValue(this.iconId, 3);
        }

        if (this.label != null) {
            totalHeight += this.label.height + 4;
        }

        if (this.animated) {
            totalHeight += 12;
        }

        int y = 0;
        totalHeight = BaseCanvas.screenHeight - totalHeight;
        y = totalHeight >> 1;

        if (this.dirty) {
            graphics.setColor(this.color);
            graphics.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
        }

        if (this.iconId != -1) {
            if (this.dirty) {
                int iconX = BaseCanvas.screenWidth;
                int iconWidth = AssetLoader.getIndexValue(this.iconId, 2);
                int cellX = AssetLoader.getIndexValue(this.iconId, 4);
                // Adding the anchor offsets cancels the ones drawTile subtracts, centring the
                // icon's box horizontally with its top at y.
                AssetLoader.drawTile(((iconX - iconWidth) >> 1) + cellX,
                        y + AssetLoader.getIndexValue(this.iconId, 5), this.iconId, graphics);
            }
            y += 4 + AssetLoader.getIndexValue(this.iconId, 3);
        }

        if (this.label != null) {
            if (this.dirty) {
                graphics.setColor(0);
                this.label.draw(graphics, 0, y);
            }
            y += this.label.height + 4;
        }

        if (this.animated) {
            int left = (BaseCanvas.screenWidth >> 1) - 50;
            // barValue becomes a position out of 100 pixels with 8 fraction bits: 37 gives 9472,
            // then 94, then 9400, then 36, and 32 after the -4. The 8-pixel marker then spans left
            // + 28 to left + 36, and the clip trims it at the bar's ends.
            int rawValue = this.barValue << 8;
            rawValue /= this.maxValue;
            rawValue *= 100;
            int barWidth = rawValue >> 8;
            barWidth -= 4;

            graphics.setClip(left, y, 100, 8);
            graphics.setColor(12303291);
            graphics.drawRect(left, y, 99, 7);
            graphics.setColor(0);
            graphics.fillRect(left + 1, y + 1, 98, 6);
            graphics.setClip(left + 2, y, 96, 8);
            graphics.setColor(12303291);

            // A direction of 0 draws a filled bar from the left instead of the marker.
            if (this.direction != 0) {
                graphics.fillRect(left - 4 + barWidth, y + 2, 8, 4);
            } else {
                graphics.fillRect(left + 2, y + 2, barWidth, 4);
            }
        }

        this.dirty = false;
    }
}
