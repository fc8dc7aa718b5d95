/*
 * The rules of play in GameScreen, on levels built by hand in the running game: light and its
 * hotspots, blocks, doors, keys and plates, damage, healing and death.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {
    /**
     * Indices into keyHandled, as move passes them.
     */
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;

    @BeforeClass
    public static void begin() {
        Play.begin("memory", false);
    }

    static GameScreen level(int n) {
        // The darkness test waits for health to fall from 3, the byte passed here.
        return new GameScreen(n, (byte) 3);
    }

    static void at(GameScreen game, int row, int col) {
        game.player.row = (byte) row;
        game.player.col = (byte) col;
    }

    static void move(GameScreen game, int key) {
        // Holds the key for exactly one moveByInput call, then clears it so later calls do not
        // step again.
        game.keyHandled[key] = true;
        game.moveByInput();
        game.keyHandled[key] = false;
    }

    static byte health(GameScreen game) {
        return (Byte) Play.field(game, "health");
    }

    @Test
    public void aCarriedLampLightsCellsByDistanceButNotPastWalls() {
        GameScreen game = level(6);
        // The first step right stands on the lamp and actionButton takes it; five more steps reach
        // column 8, where light falls by one a cell from 4 to 2 at column 6, while column 10 stays
        // dark.
        move(game, RIGHT);
        game.actionButton();
        for (int i = 0; i < 5; i++) {
            move(game, RIGHT);
        }
        assertEquals(8, game.player.col);
        assertEquals(4, game.tileMap[1][8]);
        assertEquals(3, game.tileMap[1][7]);
        assertEquals(2, game.tileMap[1][6]);
        assertEquals(0, game.tileMap[1][10]);
        assertTrue(game.hotspotCount > 0);
        // Each hotspot is a cell of brightness 1 with at least one dark neighbour, the edge of the
        // lit area.
        for (int i = 0; i < game.hotspotCount; i++) {
            int row = game.hotspots[i][0], col = game.hotspots[i][1];
            assertEquals(1, game.tileMap[row][col]);
            assertTrue(game.tileMap[row - 1][col] == 0 || game.tileMap[row + 1][col] == 0
                    || game.tileMap[row][col - 1] == 0 || game.tileMap[row][col + 1] == 0);
        }
    }

    @Test
    public void aDirectionalLampLightsOnlyTheWayItFacesAndTurnsWithThePlayer() {
        GameScreen game = level(9);
        at(game, 4, 3);
        move(game, RIGHT);
        game.actionButton();
        assertTrue(game.tileMap[4][6] > 0);
        assertEquals(0, game.tileMap[4][2]);
        // Up turns the lamp without a step, so the row stays 4 and the lit side moves from column
        // 6 to row 2.
        move(game, UP);
        assertEquals(4, game.player.row);
        assertTrue(game.tileMap[2][4] > 0);
        assertEquals(0, game.tileMap[4][6]);
    }

    @Test
    public void aBlockIsPushedAheadAndPulledBackOffAWall() {
        GameScreen game = level(1);
        at(game, 3, 5);
        // The block at column 6 goes to 7 as the player takes its place; five more steps put it at
        // 12, and one more leaves it at 11 with the player at 10.
        move(game, RIGHT);
        assertEquals(-7, game.tileMap[3][7]);
        assertEquals(0, game.tileMap[3][6]);
        assertEquals(6, game.player.col);
        for (int i = 0; i < 5; i++) {
            move(game, RIGHT);
        }
        assertEquals(-7, game.tileMap[3][12]);
        move(game, RIGHT);
        assertEquals(-7, game.tileMap[3][11]);
        assertEquals(0, game.tileMap[3][12]);
        assertEquals(10, game.player.col);
    }

    @Test
    public void aLockedDoorOpensOnlyWithAKeyAndAPlainDoorOpensWhenBumped() {
        GameScreen game = level(3);
        at(game, 3, 8);
        // Bumping the locked door only opens a dialog; the key at (1,6) raises keyCount to 1, and
        // the next bump spends it and opens the door.
        move(game, RIGHT);
        assertEquals(-14, game.tileMap[3][9]);
        assertTrue(game.showDialogFlag);
        at(game, 1, 5);
        move(game, RIGHT);
        assertEquals(-11, game.tileMap[1][6]);
        assertEquals((byte) 1, Play.field(game, "keyCount"));
        at(game, 3, 8);
        move(game, RIGHT);
        assertEquals(0, game.tileMap[3][9]);
        assertEquals((byte) 0, Play.field(game, "keyCount"));
        move(game, RIGHT);
        assertEquals(9, game.player.col);

        game = level(14);
        // Level 14's door is plain: bumping it from the right opens it.
        at(game, 5, 16);
        move(game, LEFT);
        assertEquals(0, game.tileMap[5][15]);
    }

    @Test
    public void aPlateHoldsItsDoorOpenWhileSomethingStandsOnIt() {
        GameScreen game = level(6);
        // At (3,4) the player is on the plate and the door at (3,9) is open; stepping off closes
        // it to -17, and a block pushed down onto the plate keeps it open after the player walks
        // on.
        at(game, 3, 3);
        move(game, RIGHT);
        assertEquals(0, game.tileMap[3][9]);
        move(game, RIGHT);
        assertEquals(-17, game.tileMap[3][9]);
        at(game, 1, 4);
        move(game, DOWN);
        assertEquals(-7, game.tileMap[3][4]);
        assertEquals(0, game.tileMap[3][9]);
        move(game, RIGHT);
        assertEquals(0, game.tileMap[3][9]);
    }

    @Test
    public void darknessHurtsHealingHelpsAndNoHealthLeftEndsTheGame() {
        GameScreen game = level(8);
        at(game, 5, 8);
        // In the dark at (5,8), health drops from 3 to 2 within 100 ticks of 100; the pickup at
        // (3,10) brings it back to 3.
        for (int i = 0; i < 100 && health(game) == 3; i++) {
            game.onTick(100);
        }
        assertEquals(2, health(game));
        at(game, 3, 9);
        move(game, RIGHT);
        assertEquals(-11, game.tileMap[3][10]);
        assertEquals(3, health(game));
        game.showDialogFlag = false;
        at(game, 5, 8);
        for (int i = 0; i < 400 && health(game) > 0; i++) {
            game.onTick(100);
        }
        // After health reaches 0, one more tick comes before the wait for menu 5, the menu a death
        // leads to.
        game.onTick(400);
        Play.menu(5);
    }
}
