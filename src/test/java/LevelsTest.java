/*
 * Each level's own code played to its end, one start of the MIDlet: the level-skip keys, the
 * maps of levels 1 to 14 walked by their solutions, and the story choices of levels 10 and 12.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    /** Steps from each level's start to its end (see Play.moves); the goals each level can light. */
    static final String[] SOLUTIONS = {
        null,
        "RF DDDD RRRRRRRRR r",
        "RF DDDDDDDDDDDDDD RRRRRRRRRR r d",
        "RF RR r DD RRR r RR D RR r",
        "RF RRRRRRRRRRRRRRRRRRR DD r D R DDDDDDD r d",
        "RF DDDDDDDD RRRR R r",
        "RF R D RRRR D R R D D R R r",
        "RF RR DD RRR RRR DD r",
        "RF DDDD RRRRRRRRR r",
        "RF DDD RRRRRRRRR r",
        "RF RR r",
        "RF L DDDD RR U F DDD R d",
        "RF RRRRRR DDDDD d UUUUU RRRRR r",
        "RF RRR D D",
    };
    static final int[] GOALS = {2, 1, 1, 1, 3, 0, 1, 1, 1, 4, 2, 3, 0, 1};

    /** Starts the level the intro menu shows and closes its first dialogs. */
    static GameScreen start() {
        Play.menu(6);
        Play.choose(0);
        return Play.game();
    }

    /** Closes the level's result and checks the count saved for it. */
    static void finish(int level) {
        Play.await("the result", () -> GameEngine.currentScreen instanceof ScrollMenu);
        Play.menu(6);
        assertEquals(level + 1, EventHandler.currentLevel);
        assertEquals("level " + level, GOALS[level], EventHandler.saveData[level]);
    }

    @Test
    public void a_levelSkipKeysFinishTheLevelWithEveryGoal() {
        Play.begin("memory", false);
        Play.startLevel(0);
        Play.skipLevel();
        finish(0);
    }

    @Test
    public void b_levelsOneToNineAreFinishedByPlay() {
        for (int level = 1; level <= 9; level++) {
            start();
            Play.moves(SOLUTIONS[level]);
            finish(level);
        }
    }

    @Test
    public void c_storyChoiceOnLevelTenSavesItsFlags() throws Exception {
        start();
        Play.moves(SOLUTIONS[10]);
        Config choice = Play.menu(7);
        assertEquals("Part 2", Play.itemText(choice, 2));
        assertEquals("Go on alone", Play.itemText(choice, 1));
        Play.choose(0);
        Play.game();
        assertEquals(1, EventHandler.saveData[30]);
        assertEquals(1, EventHandler.saveData[32]);
        assertArrayEquals(EventHandler.saveData, GameEngine.readRecord("dfsave"));
        Play.moves("DDD RRRRRRR r");
        finish(10);
    }

    @Test
    public void d_levelsElevenToThirteenFollowTheChoices() {
        start();
        Play.moves(SOLUTIONS[11]);
        finish(11);

        start();
        Play.menu(7);
        assertEquals("Wait for help", Play.itemText(Play.menu(), 0));
        Play.choose(0);
        assertEquals(1, EventHandler.saveData[31]);
        assertEquals(1, EventHandler.saveData[33]);
        Play.moves(SOLUTIONS[12]);
        finish(12);

        start();
        Play.moves(SOLUTIONS[13]);
        finish(13);
    }

    @Test
    public void e_lastLevelRunsToItsEndingAndTheAboutMenu() {
        Play.menu(6);
        Play.choose(0);
        long end = System.currentTimeMillis() + 240000;
        while (!(Play.menu() != null && Play.menu().slot == 4)) {
            assertTrue("the last level did not end", System.currentTimeMillis() < end);
            Play.dismiss();
            Play.sleep(200);
        }
    }
}
