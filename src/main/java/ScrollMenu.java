/*
 * Shows MenuItems stacked with 2-pixel gaps in a bordered box centred on the screen, drawn over
 * the next screen. The box height is capped so it fits between two soft-key bars. Up and down keys
 * scroll 20 pixels at a time within maxScroll, and select keys make nextScreen the pending screen.
 * paintItems draws the arrow icons in the full view and then clips the items to the inner
 * viewport.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends BaseCanvas {
	private final int upIcon = Config.upIcon;
	private final int downIcon = Config.downIcon;
	private MenuItem[] items;
	private BaseCanvas nextScreen = null;
	private boolean nextShown = false;
	public final int viewHeight;
	public final int viewWidth;
	private int topOffset;
	private int viewportHeight;
	private int scrollPos = 0;
	private final int maxScroll;
	private boolean hasTitle = false;

	public ScrollMenu(MenuItem[] items, int height, BaseCanvas next, String title) {
		int maxW = 0;
		for (int i = 0; i < items.length; i++) {
			if (maxW < items[i].width)
				maxW = items[i].width;
		}

		int totalH = 0;
		for (int i = 0; i < items.length; i++) {
			totalH = totalH + items[i].height + 2;
		}
		// Removes the trailing gap: two items 10 high give 22.
		totalH -= 2;

		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int softkey = font.getHeight() + 4;
		// Soft-key bars are a font line plus 4. The 8 covers the 4-pixel box padding on each side,
		// so with a 16-pixel font and a 320-pixel screen the height is capped at 272.
		if (height + 8 > screenHeight - softkey * 2) {
			height = screenHeight - softkey * 2 - 8;
		}

		this.nextScreen = next;
		this.items = items;
		this.viewHeight = height;
		this.viewWidth = maxW;
		this.topOffset = 0;
		this.viewportHeight = height;

		int upIndicator = upIcon != -1 ? AssetLoader.getIndexValue(upIcon, 3) + 2 : 0;
		int downIndicator = downIcon != -1 ? AssetLoader.getIndexValue(downIcon, 3) + 2 : 0;

		// Only scrollable content reserves room for the arrow icons (icon height plus 2).
		// maxScroll is the content height minus the shrunken viewport.
		if (totalH > viewportHeight) {
			topOffset += upIndicator;
			viewportHeight -= upIndicator + downIndicator;
			maxScroll = totalH - viewportHeight;
		} else {
			maxScroll = 0;
		}

		if (title != null) {
			setLabel(title, 0);
			hasTitle = true;
		}
	}

	public final void scrollDown() {
		if (scrollPos + 20 > maxScroll) {
			scrollPos = maxScroll;
		} else {
			scrollPos += 20;
		}
	}

	public final void scrollUp() {
		if (scrollPos - 20 < 0) {
			scrollPos = 0;
		} else {
			scrollPos -= 20;
		}
	}

	public final void onKeyPress(int key) {
		switch (key) {
			case 1:
				scrollUp();
				break;
			case 2:
				scrollDown();
				break;
			case 5:
			case 7:
			case 15:
				// The left soft key acts only when the title labels it.
				if (key == 5 && !hasTitle)
					return;
				if (nextScreen != null) {
					// Resets the scroll position so that the menu opens at the top the next time
					// it is shown.
					scrollPos = 0;
					GameEngine.setPendingScreen(nextScreen);
				}
				break;
		}
	}

	/**
	 * Clears nextShown so that the next paint draws the underlying screen again.
	 */
	public final void onShow() {
		if (nextScreen != null)
			nextShown = false;
	}

	public final void paintItems(Graphics g, int offsetX, int offsetY) {
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);

		if (maxScroll > 0) {
			// Each arrow appears only when there is content beyond that edge. It is centred
			// horizontally using the icon's index entries 2, 4 and 5.
			if (upIcon != -1 && scrollPos > 0) {
				AssetLoader.drawTile(offsetX + (viewWidth >> 1) + AssetLoader.getIndexValue(upIcon, 4)
						- (AssetLoader.getIndexValue(upIcon, 2) >> 1), offsetY + AssetLoader.getIndexValue(upIcon, 5),
						upIcon, g);
			}
			if (downIcon != -1 && scrollPos < maxScroll) {
				AssetLoader.drawTile(offsetX + (viewWidth >> 1) + AssetLoader.getIndexValue(downIcon, 4)
						- (AssetLoader.getIndexValue(downIcon, 2) >> 1),
						offsetY + viewHeight - AssetLoader.getIndexValue(downIcon, 5)
								- AssetLoader.getIndexValue(downIcon, 3),
						downIcon, g);
			}
		}

		// The second clip keeps scrolled items out of the arrow areas.
		g.setClip(offsetX, offsetY + topOffset, viewWidth, viewportHeight);
		int drawY = offsetY + topOffset;
		for (int i = 0; i < items.length; i++) {
			int drawX = offsetX;
			// Flag 2 centres the item horizontally within the widest item's width.
			if ((items[i].flags & 2) != 0) {
				drawX = offsetX + (viewWidth - items[i].width >> 1);
			}
			items[i].draw(g, drawX, drawY - scrollPos);
			drawY += items[i].height + 2;
		}
	}

	public final void paint(Graphics g) {
		// The screen behind is painted only once after each onShow, not on every frame.
		if (nextScreen != null && !nextShown) {
			nextScreen.paint(g);
			nextShown = true;
		}

		int boxX = (screenWidth - viewWidth >> 1) - 4;
		int boxY = (screenHeight - viewHeight >> 1) - 4;
		int boxW = viewWidth + 8;
		int boxH = viewHeight + 8;

		g.setClip(boxX, boxY, boxW, boxH);
		g.setColor(0);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(13421772);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		g.setColor(13421772);
		paintItems(g, boxX + 4, boxY + 4);
	}
}
