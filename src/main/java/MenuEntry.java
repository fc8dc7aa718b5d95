/**
 * Plain record for one menu entry, read and changed directly by Config.
 */
public final class MenuEntry
{
    public byte      kind;
    public MenuItem[] frames;
    public short     actionCode;
    public short     actionParam;
    public boolean   enabled = true;
    public int       frameIndex = 0;
}
