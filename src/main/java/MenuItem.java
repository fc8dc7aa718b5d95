/*
 * Lays out one menu entry. The constructor word-wraps text into lines no wider than wrapWidth,
 * narrows the lines that sit beside an optional icon, and then fixes where the icon and text go.
 * draw later paints those lines and the icon at a given origin. All layout happens once at
 * construction, so width, height and lines are final and draw only reads them. Icon size and
 * offsets come from AssetLoader index values of icon[0]; no further entries of icon are read here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
    /**
     * Break points are tried in this order for each chunk. A chunk runs up to the next newline, or
     * up to the next space (the space is left for the next chunk), or through the next hyphen (the
     * hyphen stays on the current line).
     */
    private static final char[] SEPARATORS = {
        '\n', ' ', '-'
    };
    public int icon[];
    public final int flags;
    private Font font;
    /**
     * topOffset is the y where the text starts; it becomes iconHeight when the icon leaves no room
     * beside it.
     */
    private int topOffset = 0, iconY, iconX;
    private final int textX;
    /**
     * Lines whose top is above this y count as beside the icon, both when wrapping and when
     * drawing.
     */
    private final int iconHeight;
    public final int width, height;
    public final String lines[];

    public MenuItem (String text, int wrapWidth, int flags)
    {
        this (text, wrapWidth, flags, null);
    }

    public MenuItem (String text, int wrapWidth, int flags, int iconIndex)
    {
        this (text, wrapWidth, flags, new int[] {iconIndex});
    }

    public MenuItem (String text, int wrapWidth, int flags, int iconIndices[])
    {
        int x       = 0;
        int y       = 0;
        int lineNum = 0;
        int len     = 0;
        int realW   = 0, tx, ty;
        int iconWidth;
        Vector tempLines = new Vector (2);

        icon       = iconIndices;
        this.flags = flags;

        // Bit 1 of flags picks a bold medium font, otherwise a plain small one; bit 2, tested
        // later, centres the layout.
        if ( (this.flags & 1) == 1)
            font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        else
            font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        if (icon != null)
        {
            iconHeight = AssetLoader.getIndexValue (icon[0], 3);
            iconWidth  = AssetLoader.getIndexValue (icon[0], 2);
        }
        else
            iconWidth = iconHeight = 0;

        // If the icon is as wide as the whole item, all text starts below it instead of beside it.
        if (wrapWidth <= iconWidth)
            topOffset = iconHeight;

        while (x < text.length() )
        {
            // Lines beside the icon lose iconWidth plus a 5 px gap; e.g. wrapWidth 100 with a 20
            // px icon leaves 75 px.
            int    maxWidth, st, en;

            // Decide how wide we can make each line.
            if (topOffset + lineNum * font.getHeight() < iconHeight)
                maxWidth = wrapWidth - iconWidth - 5;
            else
                maxWidth = wrapWidth;

            // Format as much as possible.
            len = x;
            // tx adds up the pixel width placed on this line, and len marks the end of the text
            // taken so far.
            tx = 0;

            while (tx < maxWidth)
            {
                for (ty = 0; ty < SEPARATORS.length; ty++)
                {
                    st = text.indexOf (SEPARATORS[ty], len);

                    // A newline exactly at len ends the line at once with no text. Setting tx to 1
                    // keeps this from being handled as an over-long word, so two newlines in a row
                    // give an empty line.
                    if (ty == 0 && len == st)
                    {
                        // We got a '\n'.
                        tx = 1;

                        if (ty == 0)
                            ty = SEPARATORS.length;

                        break;
                    }

                    // A space or hyphen at len or len+1 would give an empty or tiny chunk, so the
                    // search restarts one further on; a chunk may therefore begin with the space
                    // left by the previous one. A miss (-1) also passes this test and stays -1.
                    if (ty != 0 && st <= len + 1)
                        st = text.indexOf (SEPARATORS[ty], len + 1);

                    // With no further separator, the chunk runs to the end of the text; a hyphen
                    // that is found gets included by moving past it.
                    if (st == -1)
                        st = text.length();
                    else if (ty != 1 && ty != 0)
                        st++;

                    // A chunk that is empty or would overflow maxWidth is skipped, and the next
                    // separator kind is tried.
                    if (len == st || tx + font.stringWidth (text.substring (len, st) ) > maxWidth)
                        continue;

                    tx += font.stringWidth (text.substring (len, st) );
                    len = st;

                    // A chunk ending at a newline closes the line even if more would fit.
                    if (ty == 0)
                        ty = SEPARATORS.length;

                    break;
                }

                // ty equals SEPARATORS.length either after a newline or when no separator kind
                // gave a chunk that fits, so the line is done.
                if (ty == SEPARATORS.length)
                    break;
            }

            // tx still 0 means not even the first word fits. Characters are then added one at a
            // time until the buffer reaches maxWidth, and the last one is dropped. E.g. at 10 px
            // per character and maxWidth 35, four are added (width 40) and the line keeps three.
            if (tx == 0)
            {
                // Necessary hack to handle super-long strings.
                StringBuffer buf = new StringBuffer();

                for (en = 0, len = x; len < text.length();)
                {
                    if (font.stringWidth (buf.toString() ) < maxWidth)
                    {
                        buf.append (text.charAt (len) );
                        len++;
                        en++;
                    }
                    else
                    {
                        if (en > 0)
                            buf.deleteCharAt (--en);

                        break;
                    }
                }

                // The text can end on the character that overshoots; it is dropped the same way.
                if (en > 0 && font.stringWidth (buf.toString() ) > maxWidth)
                    buf.deleteCharAt (--en);

                x += en;
                tempLines.addElement (buf.toString() );
            }
            else
            {
                tempLines.addElement (text.substring (x, len) );
                x = len;
            }

            // One newline and then one space at the start of the next line are consumed, so a
            // break character never begins a line.
            if ( (x >= 0) && (x < text.length() ) )
            {
                if (text.charAt (x) == '\n')
                    x++;

                if (x < text.length() && text.charAt (x) == ' ')
                    x++;
            }

            lineNum++;
        }

        // This will ensure that lines.length >= 1.
        if (text.length() == 0)
            tempLines.addElement ("");

        len   = tempLines.size();
        lines = new String[len];

        for (ty = 0; ty < lines.length; ty++)
            lines[ty] = tempLines.elementAt (ty).toString();

        // Do the real hack to get the maximum width and correct X offset.
        if (icon != null)
        {
            if ( (this.flags & 2) != 0)
            {
                y = topOffset;

                for (x = 0; x < len && y < iconHeight; y += font.getHeight(), x++)
                    if ( (tx = font.stringWidth (lines[x]) ) > realW)
                        realW = tx;

                if (realW == 0)
                    iconX = (wrapWidth - iconWidth) >> 1;
                else
                    iconX = (wrapWidth - (realW + iconWidth + 5) ) >> 1;
            }
            else
                iconX = 0;

            // textX is taken before the icon's own x offset (index value 4) is added, so that
            // offset moves only the icon.
            textX = iconX + iconWidth + 5;

            iconX += AssetLoader.getIndexValue (icon[0], 4);
            iconY = AssetLoader.getIndexValue (icon[0], 5);
        }
        else
            iconX = iconY = textX = 0;

        width  = wrapWidth;
        // The item is at least as tall as its icon, even when the text is shorter.
        height = Math.max (len * font.getHeight() + topOffset, iconHeight);
    }

    public final void draw (Graphics g, int drawX, int drawY)
    {
        int i, dy, len;
        boolean iconDraw;

        g.setFont (font);

        len = lines.length;
        dy  = topOffset;

        for (i = 0; i < len; i++)
        {
            // Lines that start above the icon's bottom are drawn at textX; with no icon iconHeight
            // is 0, so every line takes the other branch.
            iconDraw = (dy < iconHeight);

            // Below the icon, bit 2 centres each line within width; otherwise lines start at
            // drawX.
            if ( (flags & 2) == 2 && !iconDraw)
                g.drawString (lines[i], drawX + (width >> 1), drawY + dy, Graphics.TOP | Graphics.HCENTER);
            else
                g.drawString (lines[i], drawX + (iconDraw ? textX : 0), drawY + dy, Graphics.TOP | Graphics.LEFT);

            dy += font.getHeight();
        }

        // The icon is drawn after all lines, at the offsets fixed in the constructor.
        if (icon != null)
            AssetLoader.drawTile (drawX + iconX, drawY + iconY, icon[0], g);
    }
}
