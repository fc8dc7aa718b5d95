/*
 * NoteTrack: the stepping of a moving piece from cell to cell, its animation frames, its turn
 * and its caught loops.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoteTrackTest {
    /**
     * The tracks here are built from the same constructor values, and only the mode differs.
     */
    static NoteTrack track(int mode) {
        return new NoteTrack((byte) mode, (byte) 2, 600, 100, 170, 400, false, null);
    }

    @Test
    public void aStepMovesTheOutputTowardTheNextCellAndArrives() {
        // Each expected point lies 6 from (24, 60) along one axis: direction 1 is +x, 2 is +y, 3
        // is -x and 4 is -y.
        int[][] expected = {{30, 60}, {24, 66}, {18, 60}, {24, 54}};
        for (int direction = 1; direction <= 4; direction++) {
            NoteTrack step = track(2);
            step.fromCol = 2;
            step.fromRow = 5;
            step.direction = (byte) direction;
            step.moveTimer = 1;
            // advance returns 2 while the step runs, 1 on the call that arrives and clears
            // moveTimer, and 0 when idle.
            assertEquals(2, step.advance(299));
            assertEquals("x, direction " + direction, expected[direction - 1][0], step.x);
            assertEquals("y, direction " + direction, expected[direction - 1][1], step.y);
            assertEquals(1, step.advance(1000));
            assertEquals(0, step.moveTimer);
            assertEquals(0, step.advance(10));
        }
    }

    @Test
    public void framesPingPongInModeThreeAndWrapInOtherModes() {
        // Mode 3 bounces 1, 2, 1, 0, and mode 2 alternates two frames. Row 3 - mode holds each
        // mode's list.
        byte[][] expected = {{1, 2, 1, 0, 1, 2}, {1, 0, 1, 0, 1, 0}};
        for (int mode = 3; mode >= 2; mode--) {
            NoteTrack walk = track(mode);
            // A long moveTime keeps the step running through all six advances.
            walk.moveTime = 100000;
            walk.moveTimer = 1;
            for (byte step : expected[3 - mode]) {
                walk.advance(171);
                assertEquals("mode " + mode, step, walk.frame);
            }
        }
    }

    @Test
    public void aTurnHoldsUntilItsTimeAndACatchLoopsItsCount() {
        NoteTrack turn = track(2);
        turn.turnTimer = 1;
        // A turn returns 2 until its time runs out, which happens within 110 here, and 0 after.
        assertEquals(2, turn.advance(50));
        assertEquals(2, turn.advance(60));
        assertEquals(0, turn.turnTimer);
        assertEquals(0, turn.advance(10));

        NoteTrack caught = track(2);
        caught.caughtTimer = 1;
        // A catch returns 3 per loop, caughtFrame goes 1 then 0, and the timer clears with the
        // last loop.
        assertEquals(3, caught.advance(400));
        assertEquals(1, caught.caughtFrame);
        assertEquals(3, caught.advance(400));
        assertEquals(0, caught.caughtFrame);
        assertEquals(0, caught.caughtTimer);
        assertEquals(0, caught.advance(10));
    }
}
