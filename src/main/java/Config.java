/*
 * Implements a scrolling menu screen on BaseCanvas. It shows a title with an optional icon that
 * marquees when too wide, a vertical list of MenuEntry records drawn through their current
 * MenuItem frame, and two softkey actions. loadMenu builds a menu from the "/m" resource and
 * restores its selection from static per-slot arrays, which initArrays must create first. Key
 * presses move the selection or scroll by pixels and cycle multi-frame items. The chosen action
 * becomes a code that either opens another menu or is queued on GameEngine, and further keys are
 * ignored until that queued entry is reported processed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Config extends BaseCanvas
{
    /**
     * Tile indices for the scroll arrows, shared by all menus; -1 hides an arrow.
     */
    public static int upIcon = -1, downIcon = -1;
    /**
     * Shared callback that each menu built by loadMenu is handed once its items exist.
     */
    private static EventHandler listener = null;
    /**
     * Per-slot memory of selection index and scroll position, indexed by slot; both stay null
     * until initArrays runs.
     */
    private static int[] savedSelection, savedScroll;

    /**
     * Menu number this screen was loaded from, or -1 when built by hand, in which case nothing is
     * saved to the static arrays.
     */
    public  int slot = -1;
    private String text, actionLabels[] = new String[2];
    /**
     * scrollTimer (ms), scrollOffset (px) and scrollDirection drive the title marquee in
     * onTick.
     */
    private int textWidth, iconIndex, scrollTimer = 0, scrollOffset = 0;
    private int scrollDirection = 1;
    private Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Two softkey slots, index 0 and 1; a nonzero code in actionCodes overrides the selected
     * item's own action.
     */
    private int actionCodes[] = new int[2], actionParams[] = new int[2];
    private boolean actionEnabled[] = new boolean[2];
    private Vector items = new Vector();
    /**
     * Index into items, or -1; only entries with kind != 0 can hold it.
     */
    public  int selected = -1;
    /**
     * scrollPos is the pixel offset of the list content at the top of the view. queueId is the
     * GameEngine entry that must finish before keys are taken again.
     */
    private int scrollPos = 0, queueId = -1;
    private int titleY, leftX, listTop, listWidth, listHeight;
    public  int rowHeight, softkeyHeight;
    private boolean showHighlight = false, showHint = false;
    public  int wrapWidth;

    /**
     * Nine slots, so slot values 0 to 8 fit. savedSelection starts as all zeros, so a menu loaded
     * for the first time tries to select item 0.
     */
    public static final void initArrays()
    {
        savedSelection = new int[9];
        savedScroll = new int[9];
    }

    /**
     * Measures the title and computes the layout through setTitle before any items are added, so
     * wrapWidth is ready when MenuItems are built.
     */
    public Config (String title, int iconIndex)
    {
        setTitle (title, iconIndex);
        setState (2);
    }

    private final void layout()
    {
        int spacing = 5;

        // softkeyHeight and rowHeight are recomputed on every call. The softkey bar is one
        // monospace medium line plus 4 px, and a row is the bold title font plus 4 px, raised to
        // the title icon height.
        softkeyHeight = -1;

        if (softkeyHeight == -1)
            softkeyHeight = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;

        rowHeight = -1;

        if (rowHeight == -1)
        {
            rowHeight = font.getHeight() + 4;

            if (iconIndex != -1)
                rowHeight = Math.max (rowHeight, AssetLoader.getIndexValue (iconIndex, 3) );
        }

        titleY = 0;
        leftX  = spacing;
        listTop = 11 + titleY + rowHeight;
        // Negative sizes act as margins taken from the screen: listWidth becomes screenWidth - 5 -
        // 5, and listHeight loses the softkey bar, the title area and 11 px. E.g. a 176x208 screen
        // with 18 px rows and softkeys gives listTop 29, listWidth 166, listHeight 150 and
        // wrapWidth 162.
        listWidth = -5;

        if (listWidth < 0)
            listWidth = screenWidth - leftX + listWidth;

        listHeight = -11;

        if (listHeight < 0)
            listHeight = screenHeight - softkeyHeight - listTop + listHeight;

        // Leaves 2 px on each side, matching the +2 offset paint uses when drawing items.
        wrapWidth = listWidth - 4;
    }

    /**
     * Values are narrowed to byte and short, so codes outside the short range wrap around. The
     * first selectable item added becomes the selection, while non-selectable items leave selected
     * at -1. Returns the new item's index.
     */
    public final int addItem (MenuItem frames[], int kind, int actionCode, int actionParam)
    {
        MenuEntry item;
        int       i;

        item = new MenuEntry();

        item.frames      = frames;
        item.kind        = (byte) kind;
        item.actionCode  = (short) actionCode;
        item.actionParam = (short) actionParam;

        items.addElement (item);

        i = items.size() - 1;

        if (selected == -1)
            selectItem (i);

        return i;
    }

    public final int addIconItem (MenuItem item, int actionCode)
    {
        return addItem (new MenuItem[] {item}, 1, actionCode, -1);
    }

    /**
     * When the removed item is selected, the selection moves to the previous selectable item, or
     * else to the next. Items after index shift down, so a later selection is decremented to keep
     * pointing at the same entry.
     */
    public final void removeItem (int index)
    {
        if (selected == index)
        {
            selectItem (findPrevSelectable (selected) );

            if (selected == -1)
                selectItem (findNextSelectable (index) );
        }

        items.removeElementAt (index);

        if (selected != -1 && selected > index)
            selectItem (selected - 1);

        ensureVisible();
    }

    /**
     * An index that is out of range or not selectable is ignored, and the current selection stays.
     * -1 clears it without scrolling. A valid choice is saved for the slot, refreshes the softkey
     * labels and is scrolled into view.
     */
    public final void selectItem (int index)
    {
        if (index != -1)
        {
            if (!isSelectable (index) )
                return;

            selected = index;

            if (slot != -1)
                savedSelection[slot] = index;

            refreshLabels();
            setState (2);
            ensureVisible();
        }
        else
            selected = -1;
    }

    public final void setTitle (String title, int iconIndex)
    {
        text      = title;
        textWidth = font.stringWidth (text);
        this.iconIndex = iconIndex;

        // Changing the title or its icon reruns layout, since row height depends on the icon.
        layout();
    }

    /**
     * position must be 0 or 1, and setting an action also enables it.
     */
    public final void setAction (int position, String label, int actionCode, int actionParam)
    {
        actionCodes[position]  = actionCode;
        actionParams[position] = actionParam;
        actionLabels[position] = label;
        actionEnabled[position] = true;

        refreshLabels();
    }

    /**
     * Passes both softkey labels to setLabel, slot i at position i.
     */
    private void refreshLabels()
    {
        int       i;

        for (i = 0; i < 2; i++)
            setLabel (actionLabels[i], i);
    }

    /**
     * Kind 0 entries are shown but can never be selected, and out-of-range indices count as
     * unselectable.
     */
    public final boolean isSelectable (int index)
    {
        if (!(index >= 0 && index < items.size() ) )
            return false;

        return ( ( (MenuEntry) items.elementAt (index)).kind != 0);
    }

    public final void setItemEnabled (int index, boolean enabled)
    {
        ( (MenuEntry) items.elementAt (index) ).enabled = enabled;
    }

    public final int getItemFrame (int index)
    {
        return ( (MenuEntry) items.elementAt (index) ).frameIndex;
    }

    /**
     * There is no range check on frame, and itemHeight and paint index frames with it directly.
     */
    public final void setItemFrame (int index, int frame)
    {
        ( (MenuEntry) items.elementAt (index) ).frameIndex = frame;
    }

    /**
     * Replaces only frame 0, whatever frameIndex is.
     */
    public final void setItemIcon (int index, MenuItem icon)
    {
        ( (MenuEntry) items.elementAt (index) ).frames[0] = icon;
    }

    /**
     * Gives an item's pixel top within the list content: each earlier item adds its height plus a
     * 2 px gap. E.g. items with 20 px frames take 24 + 2 each, so item 2 starts at 52.
     */
    private int heightBefore (int index)
    {
        int i, h;

        h = 0;

        for (i = 0; i < index; i++)
            h += itemHeight ( (MenuEntry) items.elementAt (i) ) + 2;

        return h;
    }

    /**
     * Returns the item's bottom edge: its top plus its height, without the trailing gap.
     */
    private int itemBottom (int index)
    {
        MenuEntry item = (MenuEntry) items.elementAt (index);

        return heightBefore (index) + itemHeight (item);
    }

    private int itemHeight (MenuEntry item)
    {
        // Adds 4 px of padding around the current frame, 2 on each side.
        return item.frames[item.frameIndex].height + 4;
    }

    private int findPrevSelectable (int index)
    {
        for (--index; index >= 0; index--)
            if (isSelectable (index) )
                return index;

        return -1;
    }

    private int findNextSelectable (int index)
    {
        for (++index; index < items.size(); index++)
            if (isSelectable (index) )
                return index;

        return -1;
    }

    /**
     * Moves up by item when the previous selectable item is near the view, and by 20 px steps
     * otherwise, so a tall item can be read piece by piece. If that item's top is already visible
     * it is just selected. If its bottom is within 20 px above the view, selecting it lets
     * ensureVisible set the scroll. With no earlier selectable item the view still scrolls 20 px,
     * and the result is clamped at 0.
     */
    private void scrollUp()
    {
        int n, top, newScroll, bottom;

        if (items.size() == 0)
            return;

        n         = findPrevSelectable (selected);
        newScroll = scrollPos;

        if (n == -1)
            newScroll -= 20;
        else
        {
            top    = heightBefore (n);
            bottom = itemBottom (n);

            if (newScroll <= top)
                selectItem (n);
            else if (bottom > newScroll - 20)
            {
                selectItem (n);
                newScroll = scrollPos;
            }
            else
                newScroll -= 20;
        }

        if (newScroll < 0)
            newScroll = 0;

        scrollPos = newScroll;
    }

    /**
     * Mirror of scrollUp. It selects the next selectable item when that item's bottom is already
     * in view or its top is less than 20 px below the view, and otherwise scrolls 20 px.
     */
    private void scrollDown()
    {
        int n, top, newScroll, bottom;

        if (items.size() == 0)
            return;

        n         = findNextSelectable (selected);
        newScroll = scrollPos;

        if (n == -1)
            newScroll += 20;
        else
        {
            top    = heightBefore (n);
            bottom = itemBottom (n);

            if (newScroll + listHeight > bottom)
                selectItem (n);
            else if (top < newScroll + listHeight + 20)
            {
                selectItem (n);
                newScroll = scrollPos;
            }
            else
                newScroll += 20;
        }

        // Clamps to the content: if the last item's bottom fits in listHeight the list never
        // scrolls, otherwise scrollPos stops at that bottom minus listHeight. items is non-empty
        // here because of the early return.
        if ( (n = itemBottom (items.size() - 1) ) <= listHeight)
            newScroll = 0;
        else if (newScroll > n - listHeight)
            newScroll = n - listHeight;

        scrollPos = newScroll;
    }

    /**
     * Picks the smallest scroll that shows the selected item; if the item is taller than the view
     * its top wins, because the top test comes first.
     */
    private void ensureVisible()
    {
        int cstart, cend;

        if (selected == -1)
            return;

        cstart = heightBefore (selected);
        cend   = itemBottom (selected);

        if (cstart < scrollPos)
            scrollPos = cstart;
        else if (cend > scrollPos + listHeight)
            scrollPos = cend - listHeight;

        if (slot != -1)
            savedScroll[slot] = scrollPos;
    }

    /**
     * Key codes: 1 moves up and 2 down, 3 and 4 cycle a kind-2 item's frames backward and forward,
     * 5 and 7 fire softkey 0 (a kind-2 item also steps its frame), and 6 fires softkey 1.
     */
    public final void onKeyPress (int code)
    {
        int      action, param;
        MenuEntry item = null;
        byte     kind = -1;

        // Input is ignored until GameEngine reports the last queued entry as processed; queueId
        // starts at -1.
        if (! ( (GameEngine.isProcessed (queueId) ) ) )
            return;

        /* Get pointer to selected item. */
        if (selected != -1)
            item = (MenuEntry) items.elementAt (selected);

        // A disabled item is handled as no item: kind stays -1, so it neither cycles nor supplies
        // its own action.
        if (item != null && !item.enabled)
            item = null;

        if (item != null)
            kind = item.kind;

        // action stays -1 when the key produced no action.
        action = param = -1;

        /* Handle keypress. */
        switch (code)
        {
            case 1:
                scrollUp();
                break;
            case 2:
                scrollDown();
                break;
            case 3:
                // The frame index wraps; e.g. with 3 frames, stepping back from 0 gives 2.
                // Changing a frame also fires the item's action with its param.
                if (kind == 2)
                {
                    if (--item.frameIndex < 0)
                        item.frameIndex = item.frames.length - 1;

                    action = item.actionCode;
                    param = item.actionParam;
                }

                break;
            case 4:
                if (kind == 2)
                {
                    if (++item.frameIndex >= item.frames.length)
                        item.frameIndex = 0;

                    action = item.actionCode;
                    param = item.actionParam;
                }

                break;
            case 5:
                /* Fall through... */
            case 6:
                /* Fall through... */
            case 7:
            {
                int n = 0;

                // n picks the softkey: 1 for code 6, and 0 for codes 5 and 7.
                if (code == 6)
                    n = 1;
                else if (kind == 2)
                {
                    if (++item.frameIndex >= item.frames.length)
                        item.frameIndex = 0;
                }

                // A softkey never set by setAction is disabled, and the key then does nothing,
                // even after a frame step.
                if (actionEnabled[n] == false)
                    break;

                // A zero softkey code falls back to the selected item's action; with no enabled
                // item, nothing fires.
                if (actionCodes[n] != 0)
                {
                    action = actionCodes[n];
                    param = actionParams[n];
                }
                else if (item != null)
                {
                    action = item.actionCode;
                    param = item.actionParam;
                }
            }

            break;
        }

        if (action == -1)
            return;

        // Code 1 opens menu number param directly instead of queueing it; whatever loadMenu
        // returns, null included, is handed to setPendingScreen.
        if (action == 1)
        {
            GameEngine.setPendingScreen (Config.loadMenu (param) );
            return;
        }

        // Every other action is queued with this screen as owner, and the returned id holds back
        // the next key.
        queueId = GameEngine.enqueue (action, this);
    }

    public final void onChar (int x, int y, char ch)
    {
        // Menus take no character input.
        throw new RuntimeException ("Unsupported operation");
    }

    /**
     * ms is the time elapsed since the last tick, and it advances the title marquee. Only titles
     * wider than the space right of the icon scroll. After a 3000 ms pause the offset moves at 20
     * px per second, e.g. 1500 ms into a run gives 30 px. At the end the timer resets, and the
     * title returns the same way.
     */
    public final void onTick (int ms)
    {
        int       iconWidth, maxWidth;

        iconWidth = (iconIndex != -1 ? AssetLoader.getIndexValue (iconIndex, 2) + 2 : 0);
        maxWidth = screenWidth - 4 - iconWidth;

        if (maxWidth < textWidth)
        {
            if (scrollTimer >= 3000)
            {
                if (scrollDirection > 0)
                {
                    scrollOffset = ( (scrollTimer - 3000) * 20 / 1000);

                    if (scrollOffset > textWidth - maxWidth)
                    {
                        scrollOffset = textWidth - maxWidth;
                        scrollTimer = 0;
                        scrollDirection = -1;
                    }
                }
                else
                {
                    scrollOffset = textWidth - maxWidth - ( (scrollTimer - 3000) * 20 / 1000);

                    if (scrollOffset <= 0)
                    {
                        scrollOffset = 0;
                        scrollTimer = 0;
                        scrollDirection = 1;
                    }
                }
            }

            // Time is added after the offset is computed, so each tick shows the position for the
            // time before it.
            scrollTimer += ms;
        }
    }

    public final void paint (Graphics g)
    {
        int dx, dy, rowPos;
        int i;
        MenuEntry item;

        g.setColor (0x000000);
        // The whole screen is cleared on each paint before the title, arrows and list are drawn.
        g.fillRect (0, 0, screenWidth, screenHeight);

        if (showHighlight)
        {
            g.setColor (0x444444);
            g.fillRect (0, 0, screenWidth, rowHeight);
        }

        i = 0;
        rowPos = 0;

        // rowPos briefly holds the title icon width plus 2 px, which shifts the title text right.
        if (iconIndex != -1)
        {
            rowPos = AssetLoader.getIndexValue (iconIndex, 2) + 2;
            dx = 2 + AssetLoader.getIndexValue (iconIndex, 4);
            dy = titleY + 2 + AssetLoader.getIndexValue (iconIndex, 5);
            AssetLoader.drawTile (dx, dy, iconIndex, g);
        }

        dx = 2 + rowPos;
        dy = screenWidth - 4;
        g.setFont (font);
        // dy is reused as the title area width, and the clip keeps the marquee text off the icon
        // and the rest of the screen.
        g.setClip (dx, titleY, dy - rowPos, rowHeight);

        // A title that overflows, or any title with an icon, is left-aligned and shifted by
        // scrollOffset; other titles are centred. Each is drawn first in black, 1 px down-right as
        // a shadow, then in light grey.
        if (textWidth > dy || iconIndex != -1)
        {
            g.setColor (0x000000);
            g.drawString (text, dx - scrollOffset + 1, titleY + 2 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor (0xCCCCCC);
            g.drawString (text, dx - scrollOffset, titleY + 2, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor (0x000000);
            g.drawString (text, (screenWidth >> 1) + 1, titleY + 2 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor (0xCCCCCC);
            g.drawString (text, (screenWidth >> 1), titleY + 2, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip (0, 0, screenWidth, screenHeight);

        if (showHint)
        {
            g.setColor (0xFFA0A0);
            g.fillRect (0, screenHeight - softkeyHeight, screenWidth, softkeyHeight);
        }

        // The up arrow, shown only when scrolled down, is centred on the list with its bottom 2 px
        // above listTop. Index values 4 and 5 offset it, and 2 and 3 size it.
        if (upIcon != -1 && scrollPos > 0)
        {
            dx = AssetLoader.getIndexValue (upIcon, 4) - (AssetLoader.getIndexValue (upIcon, 2) >> 1);
            dy = AssetLoader.getIndexValue (upIcon, 5) - AssetLoader.getIndexValue (upIcon, 3);
            AssetLoader.drawTile (dx + (leftX + (listWidth >> 1) ),
                                  dy + (listTop - 2),
                                  upIcon, g);
        }

        // The down arrow shows while content remains below the view, its top 2 px under the list.
        if (downIcon != -1 && !items.isEmpty() && scrollPos < itemBottom (items.size() - 1) - listHeight)
        {
            dx = AssetLoader.getIndexValue (downIcon, 4) - (AssetLoader.getIndexValue (downIcon, 2) >> 1);
            dy = AssetLoader.getIndexValue (downIcon, 5);
            AssetLoader.drawTile (dx + (leftX + (listWidth >> 1) ),
                                  dy + (listTop + listHeight + 2),
                                  downIcon, g);
        }

        // Items are clipped to the list rectangle and placed at their content offset minus
        // scrollPos.
        g.setClip (leftX, listTop, listWidth, listHeight);

        for (i = 0; i < items.size(); i++)
        {
            int realX, realY;

            item = (MenuEntry) items.elementAt (i);

            // Items come in content order, so the first one whose top is below the view ends the
            // loop; items ending above the view are skipped.
            if ( (rowPos = heightBefore (i) ) > scrollPos + listHeight)
                break;

            if ( (dy = rowPos + itemHeight (item) ) < scrollPos)
                continue;

            realX = leftX;
            realY = listTop + rowPos - scrollPos;

            // rowPos now holds the colour: red for the selection and light grey otherwise, both
            // dimmed for disabled items.
            if (item.enabled)
                rowPos = ( (i == selected) ? 0xAA0000 : 0xCCCCCC);
            else
                rowPos = ( (i == selected) ? 0x661111 : 0x666666);

            g.setColor (0x000000);
            // MenuItem.draw uses the colour already set, so the frame is drawn once in black at a
            // 1 px offset as a shadow, and again in colour.
            item.frames[item.frameIndex].draw (g, realX + 2 + 1, realY + 2 + 1);

            g.setColor (rowPos);
            item.frames[item.frameIndex].draw (g, realX + 2, realY + 2);
        }
    }

    /**
     * Applies to every menu loaded after this call.
     */
    public final static void setListener (EventHandler l)
    {
        listener = l;
    }

    /**
     * Menus in "/m" are variable-length records read in order. Every menu before slot is parsed
     * and discarded, and reading stops after slot's own record. Returns null on IOException.
     */
    public final static Config loadMenu (int slot)
    {
        int i, n, n2, n3, savedIndex;

        DataInputStream dis = null;
        Config          menu = null;
        MenuItem        frames[];
        int frameCount, flags, icons[];
        short textIndex, textIndex2, code, param, iconIndex;
        byte            kind;

        savedIndex = savedSelection[slot];

        try
        {
            // The leading int is read only to move past it in the stream.
            dis = new DataInputStream (GameEngine.midlet.getClass().getResourceAsStream ("/m") );

            n = dis.readInt();

            /* Locate menu by number. */
            for (i = 0; i <= slot; i++)
            {
                boolean load = (i == slot);

                // Each menu record starts with a title string index, an icon index and an int that
                // is never used, then a softkey count and the softkey entries, then a short item
                // count.
                textIndex = dis.readShort();
                iconIndex = dis.readShort();
                n = dis.readInt();

                if (load)
                {
                    menu = new Config (AssetLoader.getString (textIndex), iconIndex);
                    menu.slot = slot;
                }

                /* Create softkeys. */
                n = dis.readInt();

                for (n2 = 0; n2 < n; n2++)
                {
                    // Positions are stored 1-based, so subtracting 1 gives softkey slot 0 or 1.
                    n3 = dis.readByte() - 1;

                    textIndex2 = dis.readShort();
                    code  = dis.readShort();
                    param = dis.readShort();

                    if (load)
                        menu.setAction (n3,
                                        AssetLoader.getString (textIndex2),
                                        code,
                                        param);
                }

                /* Create menu items. */
                n = dis.readShort();

                for (n2 = 0; n2 < n; n2++)
                {
                    // Each item holds a kind byte and a frame count short only for kind 2. Each
                    // frame then gives a text index, an icon index (-1 for none) and int flags. A
                    // code follows, plus a param short for kinds other than 2.
                    kind = dis.readByte();

                    /* Get frame count. */
                    if (kind != 2)
                        frameCount = 1;
                    else
                    {
                        frameCount = dis.readShort();
                    }

                    frames = new MenuItem[frameCount];

                    /* Load icon and text of item frames. */
                    for (n3 = 0; n3 < frameCount; n3++)
                    {
                        textIndex = dis.readShort();
                        iconIndex = dis.readShort();
                        flags = dis.readInt();

                        if (load)
                        {
                            icons = null;

                            if (iconIndex != -1)
                                icons = new int[] { iconIndex };

                            // Frames wrap to the menu's wrapWidth, which the Config constructor
                            // has already computed.
                            frames[n3] = new MenuItem (AssetLoader.getString (textIndex),
                                                       menu.wrapWidth,
                                                       flags,
                                                       icons
                                                       );
                        }
                    }

                    /* Load action code and param. */
                    code = dis.readShort();

                    if (kind != 2)
                        param = dis.readShort();
                    else
                    {
                        // Kind-2 items have no stored param and use -1.
                        param = -1;
                    }

                    if (load)
                        menu.addItem (frames,
                                      kind,
                                      code,
                                      param);
                }
            }

            dis.close();
            // Restores the slot's last selection. An unselectable saved index is ignored, which
            // leaves the first selectable item that addItem chose.
            menu.selectItem (savedIndex);

            // The listener gets the built menu and its slot before the menu is returned.
            if (listener != null)
                listener.populateMenu (menu, slot);

            return menu;
        }
        catch (IOException ioe)
        {
            try
            {
                dis.close();
            }
            catch (IOException e)
            {}
        }

        return null;
    }
}
