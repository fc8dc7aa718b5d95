/*
 * EventHandler's saved progress: the layout of a fresh save, which must match the goals each map
 * holds, and the bookkeeping when a level is done again with fewer goals lit.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ordered by name so that b_ runs on the game and the save that a_ started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {
    @Test
    public void a_aFreshSaveOpensTheFirstLevelAndCountsEachLevelsGoals() throws Exception {
        Play.begin("memory", false);
        byte[] save = GameEngine.readRecord("dfsave");
        // Byte 0 is 0 for the open first level and bytes 1 to 14 are -1 for locked levels. Bytes
        // 15 to 29 hold the goal count of each of the 15 maps, and bytes 30 to 33 are zero.
        assertEquals(34, save.length);
        assertEquals(0, save[0]);
        for (int level = 0; level < 15; level++) {
            if (level > 0) {
                assertEquals("level " + level + " is locked", -1, save[level]);
            }
            GameScreen map = new GameScreen(level, (byte) 3);
            assertEquals("goals of level " + level, save[15 + level], Play.field(map, "goalCount"));
        }
        for (int flag = 30; flag < 34; flag++) {
            assertEquals(0, save[flag]);
        }
    }

    @Test
    public void b_fewerGoalsLitKeepTheBestCountAndTheOpenLevel() throws Exception {
        Play.startLevel(0);
        Play.skipLevel();
        Play.menu(6);
        // Finishing level 0 with both goals lit stores 2 in byte 0.
        assertEquals(2, EventHandler.saveData[0]);
        Play.tap(Play.SOFT_RIGHT);
        Play.menu(1);
        Play.choose(0);
        Play.menu(6);
        Play.choose(0);
        GameScreen game = Play.game();
        // Replays level 0 to its end without lighting a goal.
        Play.moves("DDD RRRRRRRR r");
        Play.await("the result", () -> GameEngine.currentScreen instanceof ScrollMenu);
        assertEquals("Level done! Goals lit: 0/2", String.join(" ", game.dialogItems[0].lines));
        Play.menu(6);
        // The lower count does not replace the best, level 1 stays open at 0, and the stored
        // record matches saveData.
        assertEquals(2, EventHandler.saveData[0]);
        assertEquals(0, EventHandler.saveData[1]);
        assertArrayEquals(EventHandler.saveData, GameEngine.readRecord("dfsave"));
    }
}
