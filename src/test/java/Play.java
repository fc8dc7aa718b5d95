/*
 * Test helper: starts the game in MicroEmulator's headless device, as GameMIDlet joins it, and
 * plays it through GameCanvas's key methods.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

final class Play {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Play() {
    }

    /** Starts the MIDlet with the record store in memory, or in files when rms is "file". */
    static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
        await("a screen", () -> GameEngine.currentScreen != null);
    }

    /** First start on an empty record store: language, sound (on or off), splashes, main menu. */
    static Config begin(String rms, boolean sound) {
        start(rms);
        menu(-1);
        tap(SOFT_LEFT);
        menu(8);
        choose(sound ? 0 : 1);
        return menu(0);
    }

    /** The text an item of a menu shows. */
    static String itemText(Config menu, int index) {
        MenuEntry item = (MenuEntry) ((java.util.Vector) field(menu, "items")).elementAt(index);
        return String.join(" ", item.frames[item.frameIndex].lines);
    }

    /** A private field's value (static where owner is a class), for state the game keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the level-skip keys (3 3 7 8 9) into the game, which then counts every goal as lit. */
    static void skipLevel() {
        game();
        for (int key : new int[] {'3', '3', '7', '8', '9'}) {
            tap(key);
        }
    }

    /** Starts level n (0-based, unlocked) from the main menu through the level list and its intro. */
    static void startLevel(int level) {
        menu(0);
        choose(menu().isSelectable(5) ? 1 : 0);
        menu(1);
        choose(level);
        menu(6);
        choose(0);
        await("the level", () -> GameEngine.currentScreen instanceof GameScreen
                || GameEngine.currentScreen instanceof ScrollMenu);
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + GameEngine.currentScreen);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The raw key code of a game action (Canvas.UP...), or a raw code (soft keys, digits). */
    static int code(int key) {
        return key >= Canvas.UP && key <= Canvas.GAME_D ? GameEngine.canvas.getKeyCode(key) : key;
    }

    static void tap(int key) {
        GameEngine.canvas.keyPressed(code(key));
        GameEngine.canvas.keyReleased(code(key));
    }

    static Config menu() {
        return GameEngine.currentScreen instanceof Config ? (Config) GameEngine.currentScreen : null;
    }

    /** Waits for menu slot n (or a hand-built menu for -1), closing dialogs before it, and returns it. */
    static Config menu(int slot) {
        await("menu " + slot, () -> {
            dismiss();
            return menu() != null && menu().slot == slot;
        });
        return menu();
    }

    /** Waits until the game has run every command queued so far. */
    static void settle() {
        int last = (Integer) field(GameEngine.class, "queueCounter");
        await("the queue", () -> GameEngine.isProcessed(last));
        sleep(50);
    }

    /** Moves the selection of the current menu down n items and chooses it with the left soft key. */
    static void choose(int downs) {
        Config menu = menu();
        for (int i = 0; i < downs; i++) {
            tap(DOWN);
        }
        tap(SOFT_LEFT);
        await("the menu to close", () -> GameEngine.currentScreen != menu);
    }

    /** The game, once the dialogs it has to show are closed (level 0 opens with one). */
    static GameScreen game() {
        await("the game", () -> {
            dismiss();
            BaseCanvas screen = GameEngine.currentScreen;
            return screen instanceof GameScreen && screen == field(GameEngine.class, "pendingScreen")
                    && (((GameScreen) screen).initHandled || EventHandler.currentLevel != 0)
                    && ((GameScreen) screen).scriptIndex == -1 && !((GameScreen) screen).showDialogFlag;
        });
        return (GameScreen) GameEngine.currentScreen;
    }

    /** Closes the dialogs that show. */
    static void dismiss() {
        sleep(100);
        while (GameEngine.currentScreen instanceof ScrollMenu) {
            BaseCanvas dialog = GameEngine.currentScreen;
            tap(FIRE);
            await("the dialog to close", () -> GameEngine.currentScreen != dialog);
            sleep(100);
        }
    }

    /** A step in a direction (repeated until the player has moved), or a bump that moves nothing. */
    static void step(int direction, boolean bump) {
        for (int tries = 0; tries < 5; tries++) {
            GameScreen game = game();
            int row = game.player.row, col = game.player.col;
            GameEngine.canvas.keyPressed(code(direction));
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end && game.player.row == row && game.player.col == col
                    && GameEngine.currentScreen == game) {
                sleep(5);
            }
            GameEngine.canvas.keyReleased(code(direction));
            await("the step to end", () -> game.player.moveTimer == 0 || GameEngine.currentScreen != game);
            sleep(50);
            if (bump || game.player.row != row || game.player.col != col) {
                return;
            }
        }
        fail("the player does not move");
    }

    /**
     * Plays keys written as letters: U D L R a step that must move the player, u d l r a bump, F
     * fire; dialogs that come up before a key are closed.
     */
    static void moves(String keys) {
        for (char key : keys.toCharArray()) {
            if (key == 'F') {
                game();
                tap(FIRE);
                sleep(100);
            } else if (key != ' ') {
                int direction = "udlr".indexOf(Character.toLowerCase(key));
                step(new int[] {UP, DOWN, LEFT, RIGHT}[direction], Character.isLowerCase(key));
            }
        }
    }
}
