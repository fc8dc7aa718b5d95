/*
 * The player's jobs through the running game, in the order a player meets them, on one start of
 * the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Names fix the order: every test continues from the screen the one before left, on one MIDlet
 * start, and game carries the running level between them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static GameScreen game;

    @Test
    public void a_firstStartAsksLanguageAndSoundThenShowsSplashesAndMainMenu() throws Exception {
        Play.start("memory");
        // The headless device with the system class loader names no locale, as some phones do.
        assertNull(System.getProperty("microedition.locale"));
        // Menu -1 is the language list; with no locale set, item 0 starts selected.
        Config languages = Play.menu(-1);
        assertEquals("English", Play.itemText(languages, 0));
        assertEquals(0, languages.selected);
        Play.tap(Play.SOFT_LEFT);
        // Confirming the language leads to menu 8, and the choice's index is saved in the lang
        // record.
        Play.menu(8);
        assertArrayEquals(new byte[] {0}, GameEngine.readRecord("lang"));
        Play.choose(0);
        Play.await("a splash", () -> GameEngine.currentScreen instanceof ProgressBar
                && ((ProgressBar) GameEngine.currentScreen).skipsOnKey);
        Config main = Play.menu(0);
        assertTrue(MidiPlayer.isEnabled());
        assertEquals("Play", Play.itemText(main, 0));
    }

    @Test
    public void b_languageCanBeChangedFromOptions() throws Exception {
        // Main item 1 opens options, menu 2, whose item 2 leads back to the language list.
        Play.choose(1);
        Config options = Play.menu(2);
        assertEquals("Language", Play.itemText(options, 2));
        Play.choose(2);
        Play.menu(-1);
        // Picking language 1 saves it; Packer writes one English bank for all five languages, so
        // later texts stay English.
        Play.choose(1);
        Play.menu(2);
        assertArrayEquals(new byte[] {1}, GameEngine.readRecord("lang"));
    }

    @Test
    public void c_soundCanBeToggledInOptions() {
        Config options = Play.menu(2);
        // Down selects the sound item; the left soft key turns sound off and Right turns it on.
        Play.tap(Play.DOWN);
        Play.tap(Play.SOFT_LEFT);
        Play.await("sound off", () -> !MidiPlayer.isEnabled());
        assertEquals("Sound: off", Play.itemText(options, 1));
        Play.tap(Play.RIGHT);
        Play.await("sound on", () -> MidiPlayer.isEnabled());
        Play.settle();
        // The label is rewritten in the same Config rather than in a new menu.
        assertSame(options, Play.menu(2));
        assertEquals("Sound: on", Play.itemText(options, 1));
        Play.tap(Play.SOFT_RIGHT);
        Play.menu(0);
    }

    @Test
    public void d_levelListShowsOpenLevelsWithCountsAndLocksTheRest() {
        // Play opens the level list, menu 1: an open level shows goals lit out of its total, a
        // locked one only its name.
        Play.choose(0);
        Config levels = Play.menu(1);
        assertEquals("First light   0/2", Play.itemText(levels, 0));
        assertEquals("Cellar", Play.itemText(levels, 1));
        Play.tap(Play.DOWN);
        // Choosing the locked second level leaves the list on screen; Up restores the selection
        // for the next test.
        Play.tap(Play.SOFT_LEFT);
        Play.sleep(300);
        assertSame(levels, GameEngine.currentScreen);
        Play.tap(Play.UP);
    }

    @Test
    public void e_levelStartsFromItsIntro() {
        Play.choose(0);
        // Menu 6 is the level intro; its first item starts the level, 15 columns by 16 rows as the
        // packed maps begin.
        Config intro = Play.menu(6);
        assertEquals("Walk onto the lamp, pick it up and light your way to the exit.", Play.itemText(intro, 0));
        Play.choose(0);
        game = Play.game();
        assertEquals(0, EventHandler.currentLevel);
        assertEquals(15, game.mapCols);
        assertEquals(16, game.mapRows);
    }

    @Test
    public void f_playerWalksOntoALampAndCarriesItLit() {
        // Walking onto the lamp does not take it; F does, lighting it and setting the player's
        // cell to 7.
        Play.moves("R");
        assertEquals(-1, game.carriedObject);
        Play.moves("F");
        int lamp = game.carriedObject;
        assertEquals(1, game.objects[4][lamp]);
        assertEquals(7, game.tileMap[1][3]);
        int ahead = game.tileMap[4][3];
        // One step down carries the lamp to (2,3) and brightens (4,3) by one.
        Play.moves("D");
        assertEquals(2, game.objects[0][lamp]);
        assertEquals(3, game.objects[1][lamp]);
        assertEquals(7, game.tileMap[2][3]);
        assertEquals(ahead + 1, game.tileMap[4][3]);
    }

    @Test
    public void g_gameIsPausedFromItsSoftKeyAndResumed() {
        // The left soft key pauses into the main menu, whose first item now reads Resume and
        // returns to the same GameScreen at row 2.
        Play.tap(Play.SOFT_LEFT);
        Config main = Play.menu(0);
        assertEquals("Resume", Play.itemText(main, 0));
        Play.choose(0);
        assertSame(game, Play.game());
        assertEquals(2, game.player.row);
    }

    @Test
    public void h_hostPauseShowsThePauseMenuOnResume() throws Exception {
        MIDlet midlet = GameEngine.midlet;
        // GameMIDlet sends command 2 on pause and, once started, command 3 on start; together they
        // bring up the pause menu.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Config main = Play.menu(0);
        assertEquals("Resume", Play.itemText(main, 0));
        Play.choose(0);
        assertSame(game, Play.game());
    }

    @Test
    public void i_reachingTheExitSavesTheBestCountAndOpensTheNextLevel() throws Exception {
        // The route to the exit lights both goals; the result saves best count 2 for level 0 and
        // opens level 1 with 0, and the same array sits in dfsave.
        Play.moves("DD RRRRRRR r");
        Play.await("the result", () -> GameEngine.currentScreen instanceof ScrollMenu);
        assertEquals("Level done! Goals lit: 2/2 2 is your new best!", String.join(" ", game.dialogItems[0].lines));
        Play.dismiss();
        Play.menu(6);
        assertEquals(1, EventHandler.currentLevel);
        assertEquals(2, EventHandler.saveData[0]);
        assertEquals(0, EventHandler.saveData[1]);
        assertArrayEquals(EventHandler.saveData, GameEngine.readRecord("dfsave"));
        Play.tap(Play.SOFT_RIGHT);
        Config levels = Play.menu(1);
        assertEquals("First light   2/2", Play.itemText(levels, 0));
        assertEquals("Cellar   0/1", Play.itemText(levels, 1));
    }

    @Test
    public void j_darknessKillsThePlayerAndTryAgainRestartsTheLevel() {
        // Four steps right into Cellar's darkness end in menu 5; its first item starts a new
        // GameScreen on the same level with health 5.
        Play.choose(1);
        Play.menu(6);
        Play.choose(0);
        game = Play.game();
        Play.moves("RRRR");
        Play.menu(5);
        Play.choose(0);
        GameScreen again = Play.game();
        assertNotSame(game, again);
        assertEquals(1, EventHandler.currentLevel);
        assertEquals((byte) 5, Play.field(again, "health"));
        game = again;
    }

    @Test
    public void k_resetProgressLocksTheLevelsAgain() throws Exception {
        // Options item 0 resets progress: level 0's count returns to 0 and level 1 is locked again
        // with -1.
        Play.tap(Play.SOFT_LEFT);
        Play.menu(0);
        Play.choose(2);
        Play.menu(2);
        Play.choose(0);
        Config options = Play.menu(2);
        assertEquals(-1, EventHandler.saveData[1]);
        assertEquals(0, EventHandler.saveData[0]);
        assertArrayEquals(EventHandler.saveData, GameEngine.readRecord("dfsave"));
        Play.tap(Play.SOFT_LEFT);
        Play.sleep(300);
        assertSame(options, GameEngine.currentScreen);
        // Back in the main menu the first item reads Play, not Resume.
        Play.tap(Play.SOFT_RIGHT);
        assertEquals("Play", Play.itemText(Play.menu(0), 0));
    }

    @Test
    public void l_exitDestroysTheMidlet() {
        MIDlet midlet = GameEngine.midlet;
        // Four presses of Down from Play select Exit, item 4.
        for (int i = 0; i < 4; i++) {
            Play.tap(Play.DOWN);
        }
        assertEquals("Exit", Play.itemText(Play.menu(0), Play.menu().selected));
        Play.tap(Play.SOFT_LEFT);
        Play.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Reads GameEngine.threadStates by name; no entry may still be 2 once the MIDlet has
        // ended.
        for (int state : (int[]) Play.field(GameEngine.class, "threadStates")) {
            assertNotEquals("a worker still runs", 2, state);
        }
    }
}
