/*
 * Saved progress read back on the next start: a first run in a JVM of its own finishes level 0
 * and quits; the next start, on the same record store files, remembers the language and the
 * progress.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RestartTest {
    /** The first run: language, sound off, level 0 finished by its level-skip keys. */
    public static void main(String[] args) {
        try {
            System.setProperty("user.home", args[0]);
            Play.begin("file", false);
            Play.startLevel(0);
            Play.skipLevel();
            Play.menu(6);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void savedProgressIsReadBackOnTheNextStart() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process first = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "RestartTest", home).inheritIO().start();
        assertTrue("the first run did not end", first.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        System.setProperty("user.home", home);
        Play.start("file");
        Play.menu(8);
        Play.choose(1);
        Play.menu(0);
        Play.choose(0);
        Config levels = Play.menu(1);
        assertEquals("First light   2/2", Play.itemText(levels, 0));
        assertEquals("Cellar   0/1", Play.itemText(levels, 1));
    }
}
