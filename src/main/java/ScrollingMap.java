/*
 * Keeps a window of the tile map in an offscreen image used as a wrap-around buffer: world pixel
 * (wx, wy) is stored at (wx mod wrapWidth, wy mod wrapHeight), so scrolling never moves pixels
 * already drawn. drawCentered fills the whole window around a point, and drawScrollStrips then
 * repaints only the strips a scroll brings into view. drawWrapped copies the buffer to the screen
 * in four clipped pieces so the view reads as one picture. drawArea does the tile drawing for
 * both, taking tile records from AssetLoader and cell codes from the map's tileMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingMap {
    /**
     * Size of the buffer in pixels and the period of the wrap; the view is this size, centred on
     * the scroll position.
     */
    private int wrapWidth;
    private int wrapHeight;
    private int cellWidth;
    private int cellHeight;
    private int cols;
    private int rows;
    private int marginX;
    private int marginY;
    private Image buffer;
    /**
     * Graphics of the buffer; because it is static, it belongs to the most recently constructed
     * instance.
     */
    public static Graphics bufferGraphics;
    private GameScreen map;

    public ScrollingMap(int wrapWidth, int wrapHeight, int cellWidth, int cellHeight,
                        int cols, int rows, int marginX, int marginY, GameScreen map) {
        this.map = map;
        this.wrapWidth = wrapWidth;
        this.wrapHeight = wrapHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.cols = cols;
        this.rows = rows;
        this.marginX = marginX;
        this.marginY = marginY;
        this.buffer = Image.createImage(wrapWidth, wrapHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Copies the buffer so that the window centred on (scrollX, scrollY) appears on screen with
     * its top at offsetY. x1..x2 and y1..y2 are the window's edges in buffer coordinates, and the
     * buffer's wrap seam splits the window into four pieces, each drawn with its own clip. With
     * wrapWidth 176 and scrollX 50, x1 is -38: buffer columns 0 to 137 go to screen x 38 onward,
     * and columns 138 to 175 are drawn at -138 so they fill screen x 0 to 37.
     */
    public final void drawWrapped(Graphics graphics, int scrollX, int scrollY, int offsetY) {
        int prevClipX = graphics.getClipX();
        int prevClipY = graphics.getClipY();
        int prevClipWidth = graphics.getClipWidth();
        int prevClipHeight = graphics.getClipHeight();
        int x = scrollX % wrapWidth;
        int y = scrollY % wrapHeight;
        int x1 = x - (wrapWidth >> 1);
        int y1 = y - (wrapHeight >> 1);
        int x2 = x + (wrapWidth >> 1);
        int y2 = y + (wrapHeight >> 1);

        // The case is chosen by which edge the seam crosses. x1 <= 0 means the window's left part
        // comes from the buffer's right end; x2 >= wrapWidth means its right part comes from the
        // buffer's left start. The same holds for y with the top and bottom.
        if (x1 <= 0 && y1 <= 0) {
            graphics.setClip(-x1, -y1 + offsetY, wrapWidth + x1, wrapHeight + y1);
            graphics.drawImage(buffer, -x1, -y1 + offsetY, 0);
            graphics.setClip(0, -y1 + offsetY, -x1, wrapHeight + y1);
            graphics.drawImage(buffer, -wrapWidth - x1, -y1 + offsetY, 0);
            graphics.setClip(0, 0 + offsetY, -x1, -y1);
            graphics.drawImage(buffer, -wrapWidth - x1, -wrapHeight - y1 + offsetY, 0);
            graphics.setClip(-x1, 0 + offsetY, wrapWidth + x1, -y1);
            graphics.drawImage(buffer, -x1, -wrapHeight - y1 + offsetY, 0);
        } else if (x1 <= 0 && y2 >= wrapHeight) {
            int overflowY = y2 - wrapHeight;
            graphics.setClip(-x1, 0 + offsetY, wrapWidth + x1, wrapHeight - overflowY);
            graphics.drawImage(buffer, -x1, -overflowY + offsetY, 0);
            graphics.setClip(0, 0 + offsetY, -x1, wrapHeight - overflowY);
            graphics.drawImage(buffer, -wrapWidth - x1, -overflowY + offsetY, 0);
            graphics.setClip(0, wrapHeight - overflowY + offsetY, -x1, overflowY);
            graphics.drawImage(buffer, -wrapWidth - x1, wrapHeight - overflowY + offsetY, 0);
            graphics.setClip(-x1, wrapHeight - overflowY + offsetY, wrapWidth + x1, overflowY);
            graphics.drawImage(buffer, -x1, wrapHeight - overflowY + offsetY, 0);
        } else if (x2 >= wrapWidth && y1 <= 0) {
            int overflowX = x2 - wrapWidth;
            graphics.setClip(0, -y1 + offsetY, wrapWidth - overflowX, wrapHeight + y1);
            graphics.drawImage(buffer, -overflowX, -y1 + offsetY, 0);
            graphics.setClip(wrapWidth - overflowX, -y1 + offsetY, overflowX, wrapHeight + y1);
            graphics.drawImage(buffer, wrapWidth - overflowX, -y1 + offsetY, 0);
            graphics.setClip(wrapWidth - overflowX, 0 + offsetY, overflowX, -y1);
            graphics.drawImage(buffer, wrapWidth - overflowX, -wrapHeight - y1 + offsetY, 0);
            graphics.setClip(0, 0 + offsetY, wrapWidth - overflowX, -y1);
            graphics.drawImage(buffer, -overflowX, -wrapHeight - y1 + offsetY, 0);
        } else {
            int overflowX = x2 - wrapWidth;
            int overflowY = y2 - wrapHeight;
            graphics.setClip(0, 0 + offsetY, wrapWidth - overflowX, wrapHeight - overflowY);
            graphics.drawImage(buffer, -overflowX, -overflowY + offsetY, 0);
            graphics.setClip(wrapWidth - overflowX, 0 + offsetY, overflowX, wrapHeight - overflowY);
            graphics.drawImage(buffer, wrapWidth - overflowX, -overflowY + offsetY, 0);
            graphics.setClip(wrapWidth - overflowX, wrapHeight - overflowY + offsetY, overflowX, overflowY);
            graphics.drawImage(buffer, wrapWidth - overflowX, wrapHeight - overflowY + offsetY, 0);
            graphics.setClip(0, wrapHeight - overflowY + offsetY, wrapWidth - overflowX, overflowY);
            graphics.drawImage(buffer, -overflowX, wrapHeight - overflowY + offsetY, 0);
        }

        // Restores the caller's clip, which every branch changes.
        graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /**
     * Maps a negative cell code to the tile drawn over it in drawArea's second pass; -1 means
     * nothing is drawn. Some codes share a tile: -8, -9, -10 and -19 give 13, and any code from
     * -20 to -26 gives 40. Zero, positive codes and unlisted ones such as -18 give -1.
     */
    public static final int mapTileType(byte tileId) {
        int type = -1;

        if (tileId == -1) {
            type = 10;
        } else if (tileId == -2) {
            type = 28;
        } else if (tileId == -3) {
            type = 9;
        } else if (tileId == -4) {
            type = 30;
        } else if (tileId == -5) {
            type = 29;
        } else if (tileId == -6) {
            type = 31;
        } else if (tileId == -40) {
            type = 77;
        } else if (tileId == -7) {
            type = 60;
        } else if (tileId != -8 && tileId != -9 && tileId != -10 && tileId != -19) {
            if (tileId == -11) {
                type = 32;
            } else if (tileId != -12 && tileId != -14 && tileId != -16) {
                if (tileId != -13 && tileId != -15 && tileId != -17) {
                    if (tileId <= -20 && tileId >= -26) {
                        type = 40;
                    } else if (tileId != -36 && tileId != -38) {
                        if (tileId == -37) {
                            type = 33;
                        } else if (tileId == -100) {
                            type = 1;
                        } else if (tileId == -101) {
                            type = 35;
                        } else if (tileId == -102) {
                            type = 76;
                        } else if (tileId == -103) {
                            type = 41;
                        } else if (tileId == -104) {
                            type = 45;
                        } else if (tileId == -105) {
                            type = 42;
                        } else if (tileId == -106) {
                            type = 44;
                        } else if (tileId == -27) {
                            type = 36;
                        } else if (tileId == -28) {
                            type = 0;
                        } else if (tileId == -29) {
                            type = 62;
                        } else if (tileId == -30) {
                            type = 62;
                        } else if (tileId == -31) {
                            type = 61;
                        } else if (tileId == -32) {
                            type = 39;
                        } else if (tileId == -33) {
                            type = 46;
                        } else if (tileId == -34) {
                            type = 47;
                        } else if (tileId == -35) {
                            type = 66;
                        } else if (tileId == -39) {
                            type = 69;
                        }
                    } else {
                        type = 34;
                    }
                } else {
                    type = 35;
                }
            } else {
                type = 1;
            }
        } else {
            type = 13;
        }

        return type;
    }

    private final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void drawArea(Graphics graphics, int x1, int y1, int x2, int y2, boolean mirror) {
        // Turns the pixel rectangle (inclusive corners) into a cell range and widens it by marginX
        // and marginY cells on each side, since a tile's anchor offset can make it reach past its
        // own cell.
        int col1 = x1 / cellWidth;
        int row1 = y1 / cellHeight;
        int col2 = x2 / cellWidth;
        int row2 = y2 / cellHeight;
        int spanX = col2 - col1 + (marginX << 1);
        int spanY = row2 - row1 + (marginY << 1);

        // Division truncates toward zero, so for x1 = -5 and cellWidth 16, col1 is 0 though that
        // pixel lies in cell -1; starting one cell earlier covers it.
        int startX = x1 < 0 ? -1 - marginX : -marginX;
        int startY = y1 < 0 ? -1 - marginY : -marginY;

        // Pass 0 draws the base layer first, walking the cells in reverse order; pass 1 then draws
        // the overlay from mapTileType, so overlays cover base tiles.
        for (byte pass = 0; pass < 2; pass++) {
            for (int dy = startY; dy <= spanY; dy++) {
                for (int dx = startX; dx <= spanX; dx++) {
                    int col;
                    int row;

                    if (pass == 1) {
                        col = col1 + dx;
                        row = row1 + dy;
                    } else {
                        col = col1 + spanX - dx;
                        row = row1 + spanY - dy;
                    }

                    // Cells outside the map are skipped, so the margins need no bounds of their
                    // own.
                    if (col < 0 || row < 0 || col >= cols || row >= rows) {
                        continue;
                    }

                    int tileId = -1;
                    byte cell = map.tileMap[row][col];

                    // Base tiles: positive cells index GameScreen.heatSprites, zero draws tile 87
                    // and negative cells draw tile 89.
                    if (pass == 0) {
                        if (cell > 0) {
                            tileId = GameScreen.heatSprites[cell];
                        } else if (cell == 0) {
                            tileId = 87;
                        } else if (cell < 0) {
                            tileId = 89;
                        }
                    } else {
                        tileId = mapTileType(cell);
                    }

                    if (tileId == -1) {
                        continue;
                    }

                    int offsetX = AssetLoader.getIndexValue(tileId, 4);
                    int offsetY = AssetLoader.getIndexValue(tileId, 5);
                    int tileW = AssetLoader.getIndexValue(tileId, 2);
                    int tileH = AssetLoader.getIndexValue(tileId, 3);
                    // worldX, worldY is the tile's top-left corner, and clipX and clipW keep the
                    // part inside x1..x2. With cellWidth 16, col 3, offset 0, width 16, x1 50 and
                    // x2 200, worldX is 48, clipX 2 and clipW 14, so tile columns 2 to 15 are
                    // drawn.
                    int worldX = col * cellWidth - offsetX;
                    int worldY = row * cellHeight - offsetY;
                    int clipX = x1 - worldX;
                    if (clipX < 0) clipX = 0;
                    int clipW = x2 - worldX + 1;
                    if (clipW > tileW) clipW = tileW;
                    clipW -= clipX;

                    if (worldX + clipX + clipW < x1 || worldX + clipX > x2) {
                        continue;
                    }

                    int clipY = y1 - worldY;
                    if (clipY < 0) clipY = 0;
                    int clipH = y2 - worldY + 1;
                    if (clipH > tileH) clipH = tileH;
                    clipH -= clipY;

                    if (worldY + clipY + clipH < y1 || worldY + clipY > y2) {
                        continue;
                    }

                    // Buffer position of the tile; adding the wrap size first keeps the remainder
                    // non-negative for world positions down to minus that size.
                    int screenX = (worldX + wrapWidth) % wrapWidth;
                    int screenY = (worldY + wrapHeight) % wrapHeight;
                    setClipRect(graphics, screenX + clipX, screenY + clipY, clipW, clipH);
                    // drawTile subtracts the anchor offset, so it is added back here to put the
                    // tile's corner at screenX, screenY.
                    AssetLoader.drawTile(screenX + offsetX, screenY + offsetY, tileId, graphics);

                    byte repeatAxis = 0;

                    // A clipped piece that reaches or passes the buffer's right edge is drawn
                    // again one wrap width to the left. Its clip covers the part that falls back
                    // inside the buffer, so that part shows at the left edge.
                    if (screenX + clipX + clipW >= wrapWidth) {
                        if (screenX + clipX < wrapWidth) {
                            setClipRect(graphics, 0, screenY + clipY,
                                    screenX + clipX + clipW - wrapWidth, clipH);
                        } else {
                            setClipRect(graphics, screenX + clipX - wrapWidth,
                                    screenY + clipY, clipW, clipH);
                        }
                        AssetLoader.drawTile(screenX - wrapWidth + offsetX,
                                screenY + offsetY, tileId, graphics);
                        repeatAxis = 1;
                    }

                    // The same for the bottom edge, drawn again one wrap height up.
                    if (screenY + clipY + clipH >= wrapHeight) {
                        if (screenY + clipY < wrapHeight) {
                            setClipRect(graphics, screenX + clipX, 0, clipW,
                                    screenY + clipY + clipH - wrapHeight);
                        } else {
                            setClipRect(graphics, screenX + clipX,
                                    screenY + clipY - wrapHeight, clipW, clipH);
                        }
                        AssetLoader.drawTile(screenX + offsetX,
                                screenY - wrapHeight + offsetY, tileId, graphics);
                        repeatAxis++;
                    }

                    // When both axes wrap, the piece also belongs in the opposite corner, so a
                    // third copy is drawn there with a clip combining both axis cases.
                    if (repeatAxis == 2) {
                        int colX;
                        int rowW;
                        int colY;
                        int rowH;

                        if (screenX + clipX < wrapWidth) {
                            colX = 0;
                            rowW = screenX + clipX + clipW - wrapWidth;
                        } else {
                            colX = screenX + clipX - wrapWidth;
                            rowW = clipW;
                        }

                        if (screenY + clipY < wrapHeight) {
                            colY = 0;
                            rowH = screenY + clipY + clipH - wrapHeight;
                        } else {
                            colY = screenY + clipY - wrapHeight;
                            rowH = clipH;
                        }

                        setClipRect(graphics, colX, colY, rowW, rowH);
                        AssetLoader.drawTile(screenX - wrapWidth + offsetX,
                                screenY - wrapHeight + offsetY, tileId, graphics);
                    }

                    if (tileId == 27) {
                        dx--;
                    }
                }
            }
        }
    }

    /**
     * Fills the whole buffer around (x, y): the inclusive window spans wrapWidth pixels, so with
     * wrapWidth 176 and x 300 it covers 212 to 387.
     */
    public final void drawCentered(int x, int y) {
        int viewX1 = x - (wrapWidth >> 1);
        int viewX2 = x + (wrapWidth >> 1) - 1;
        int viewY1 = y - (wrapHeight >> 1);
        int viewY2 = y + (wrapHeight >> 1) - 1;
        drawArea(bufferGraphics, viewX1, viewY1, viewX2, viewY2, false);
    }

    /**
     * After the scroll point moves from (oldX, oldY) to (newX, newY), repaints only the pixels
     * that entered the window. Moving left by 4 with wrapWidth 176 and oldX 300 repaints columns
     * 208 to 211 over the new window's full height. The vertical move then repaints whole rows
     * across the new window's width, which also covers the corner a diagonal move exposes.
     */
    public final void drawScrollStrips(int oldX, int oldY, int newX, int newY) {
        if (newX < oldX) {
            int repaintX1 = newX - (wrapWidth >> 1);
            int repaintX2 = oldX - (wrapWidth >> 1) - 1;
            int repaintY1 = newY - (wrapHeight >> 1);
            int repaintY2 = newY + (wrapHeight >> 1) - 1;
            drawArea(bufferGraphics, repaintX1, repaintY1, repaintX2, repaintY2, false);
        } else if (newX > oldX) {
            int repaintX1 = oldX + (wrapWidth >> 1);
            int repaintX2 = newX + (wrapWidth >> 1) - 1;
            int repaintY1 = newY - (wrapHeight >> 1);
            int repaintY2 = newY + (wrapHeight >> 1) - 1;
            drawArea(bufferGraphics, repaintX1, repaintY1, repaintX2, repaintY2, false);
        }

        if (newY < oldY) {
            int repaintX1 = newX - (wrapWidth >> 1);
            int repaintX2 = newX + (wrapWidth >> 1) - 1;
            int repaintY1 = newY - (wrapHeight >> 1);
            int repaintY2 = oldY - (wrapHeight >> 1) - 1;
            drawArea(bufferGraphics, repaintX1, repaintY1, repaintX2, repaintY2, false);
        } else if (newY > oldY) {
            int repaintX1 = newX - (wrapWidth >> 1);
            int repaintX2 = newX + (wrapWidth >> 1) - 1;
            int repaintY1 = oldY + (wrapHeight >> 1);
            int repaintY2 = newY + (wrapHeight >> 1) - 1;
            drawArea(bufferGraphics, repaintX1, repaintY1, repaintX2, repaintY2, false);
        }
    }
}
