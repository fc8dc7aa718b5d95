/*
 * AssetLoader: the string bank and its placeholders, the language list, tile sheets loaded into
 * and released from the tile table, and raw assets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test here shares the one start in begin and the loader state that the earlier tests leave.
 */
public class AssetRulesTest {
    @BeforeClass
    public static void begin() {
        Play.begin("memory", false);
    }

    @Test
    public void stringsAreReadFromTheBankAndPlaceholdersFilledIn() {
        // String 23 has one placeholder, filled from the array; string 11 has none.
        assertEquals("Lamps\nVersion 2.5", AssetLoader.formatString(23, new String[] {"2.5"}));
        assertEquals("OK", AssetLoader.formatString(11, new String[0]));
        assertEquals("Part", AssetLoader.getString(88));
        String[] languages = AssetLoader.readTitles();
        // Packer writes five identical language entries ahead of the bank, so the last one is also
        // English.
        assertEquals(5, languages.length);
        assertEquals("English;en", languages[4]);
    }

    @Test
    public void aTileSheetFillsItsTilesUntilItIsReleased() {
        AssetLoader.loadObject(3);
        assertTrue(AssetLoader.getCachedObject(3) instanceof Image);
        // Packer stores each tile as x, 0, 12, 12, 0, 0 with x = (tile - first) * 12, so tile 96
        // on a sheet starting at 90 gives x 72 and width 12.
        assertEquals(12, AssetLoader.getIndexValue(96, 2));
        assertEquals((96 - 90) * 12, AssetLoader.getIndexValue(96, 0));
        AssetLoader.release(3);
        assertNull(AssetLoader.getCachedObject(3));
        try {
            AssetLoader.getIndexValue(96, 2);
            fail("a released tile is still in the table");
        } catch (NullPointerException expected) {
        }
        // Tile 84 lies below asset 3's range, so its entry outlives the release.
        assertEquals(12, AssetLoader.getIndexValue(84, 3));
    }

    @Test
    public void rawAssetsAreHandedOverAsBytes() {
        // A raw asset comes back as an array whose first element holds the bytes.
        byte[] tune = (byte[]) ((Object[]) AssetLoader.loadObject(17))[0];
        assertEquals("MThd", new String(tune, 0, 4));
        byte[] maps = (byte[]) ((Object[]) AssetLoader.loadObject(12))[0];
        // The maps asset opens with map 0's cols and rows, 15 and 16.
        assertEquals(15, maps[0]);
        assertEquals(16, maps[1]);
    }
}
