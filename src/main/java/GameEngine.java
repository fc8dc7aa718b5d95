/*
 * Runs the MIDlet's worker threads and shared engine state. A startup worker builds the command
 * queue, canvas and resources, then starts a render loop that paints and ticks the current screen
 * and a queue loop that dispatches queued commands in order. handleCommand moves a phase value
 * through pause and resume steps, and both loops sleep while the phase is 3. threadStates, locked
 * on itself, marks each worker as idle, running or asked to stop; the exit worker uses it to wait
 * for the others before destroying the MIDlet. Record-store and clip helpers support saving and
 * drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static EventHandler handler;

    public static BaseCanvas currentScreen = null;
    private static BaseCanvas pendingScreen = null;

    // Worker ids: 0 render loop, 1 queue loop, 2 startup, 3 resume, 4 exit
    private final int threadId;
    // Per worker: 1 = idle, 2 = running, 3 = stop requested
    private static int[] threadStates = new int[5];

    /**
     * Entries are {opcode, id, payload} arrays, appended by enqueue and consumed from the front by
     * the queue loop, so ids are dispatched in increasing order.
     */
    private static Vector commandQueue;
    private static int queueCounter = 0;
    private static int lastProcessed = 0;
    /**
     * Phase 2 is running, 3 is paused, 4 means a resume is waiting out its delay, 5 means resume
     * is in progress, 6 means a pause arrived during that delay, and 7 means exit.
     */
    private static int phase = 1;
    public static int soundEnabled = 1;

    private GameEngine(int id) {
        threadId = id;
        new Thread(this).start();
    }

    /**
     * Command 1 must arrive first, because the startup worker creates the queue and the handler
     * that the other paths use. Trace: at phase 2, command 2 calls onLifecycle(2) and pauses (3).
     * Command 3 then sets 4 and starts the resume worker. If command 2 arrives within its 700 ms,
     * the phase becomes 6, and that worker falls back to 3.
     */
    public static final void handleCommand(int cmd) {
        // Commands 11 and 12 are ignored unless soundEnabled is 1; commands 3 and 2 always act.
        if ((cmd == 11 || cmd == 12) && soundEnabled != 1)
            return;
        switch (cmd) {
            case 1:
                new GameEngine(2);
                return;
            case 3:
            case 11:
                if (phase == 3) {
                    phase = 4;
                    new GameEngine(3);
                    return;
                }
                if (phase == 6) {
                    phase = 4;
                    return;
                }
                break;
            case 2:
            case 12:
                if (phase == 2) {
                    handler.onLifecycle(2);
                    phase = 3;
                    return;
                }
                if (phase == 4)
                    phase = 6;
                break;
        }
    }

    /**
     * Synchronized so that concurrent callers get distinct, increasing ids. The returned id can be
     * passed to isProcessed.
     */
    public static final synchronized int enqueue(int opcode, Object payload) {
        queueCounter++;
        Object[] entry = new Object[3];
        entry[0] = new Integer(opcode);
        entry[1] = new Integer(queueCounter);
        entry[2] = payload;
        commandQueue.addElement(entry);
        return queueCounter;
    }

    public static final boolean isProcessed(int id) {
        // Works because the queue is FIFO and lastProcessed is set even when dispatch throws. Ids
        // start at 1 against an initial 0, so nothing counts as processed before the first
        // dispatch.
        return id <= lastProcessed;
    }

    public static final void setPendingScreen(BaseCanvas screen) {
        pendingScreen = screen;
    }

    public static final BaseCanvas getCurrentScreen() {
        return currentScreen;
    }

    public static final void scheduleExit() {
        phase = 7;
        new GameEngine(4);
    }

    public final void run() {
        try {
            synchronized (threadStates) {
                // A worker already asked to stop does not start its work.
                if (threadStates[threadId] == 3) return;
                threadStates[threadId] = 2;
            }

            if (threadId == 2) {
                commandQueue = new Vector(5);
                canvas = new GameCanvas();
                Display.getDisplay(midlet).setCurrent(canvas);
                // The screen size is stored before Resources.init runs.
                BaseCanvas.screenWidth = canvas.getWidth();
                BaseCanvas.screenHeight = canvas.getHeight();
                Resources.init();

                // All slots are reset to idle before workers 0 and 1 start, so each of them can
                // mark itself running.
                for (int i = 0; i < 5; i++)
                    threadStates[i] = 1;

                new GameEngine(0);
                new GameEngine(1);
                handler = Resources.createHandler();
                phase = 2;
                handler.onLifecycle(1);

            } else if (threadId == 3) {
                // The 700 ms delay lets a pause that follows quickly cancel the resume;
                // handleCommand then changes the phase from 4 to 6.
                Thread.sleep(700L);
                if (phase == 4) {
                    phase = 5;
                    try {
                        handler.onLifecycle(3);
                    } catch (Throwable t) {
                    }
                    phase = 2;
                } else {
                    phase = 3;
                }

            } else if (threadId == 4) {
                try {
                    // Only running workers are flagged; each loop sees the flag on its next pass
                    // and falls through to mark itself idle.
                    synchronized (threadStates) {
                        for (int i = 0; i < 5; i++) {
                            if (threadStates[i] == 2)
                                threadStates[i] = 3;
                        }
                    }
                    try {
                        handler.onLifecycle(4);
                    } catch (Throwable t) {
                    }
                    // The exit worker marks itself idle so that the wait below does not count it.
                    threadStates[4] = 1;

                    boolean busy = true;
                    long waitStart = System.currentTimeMillis();
                    // Polls every 100 ms until every slot is idle or 1.5 s have passed, then
                    // destroys the MIDlet regardless.
                    while (busy && System.currentTimeMillis() - waitStart < 1500L) {
                        busy = false;
                        for (int i = 0; i < 5; i++)
                            busy = busy || threadStates[i] != 1;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable t) {
                }
                midlet.notifyDestroyed();

            } else if (threadId == 0) {
                long lastFrame = System.currentTimeMillis();
                while (threadStates[threadId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    if (currentScreen != null) {
                        canvas.repaint();
                        canvas.serviceRepaints();
                        // Elapsed time is capped so that a long stall, such as 3 s, reaches onTick
                        // as 500 ms.
                        long delta = System.currentTimeMillis() - lastFrame;
                        if (delta > 500L)
                            delta = 500L;
                        lastFrame = System.currentTimeMillis();
                        currentScreen.onTick((int) delta);
                    } else {
                        lastFrame = System.currentTimeMillis();
                    }

                    // The screen is switched after the tick. The two soft-key labels are cleared
                    // when the pending screen is null; otherwise the new screen's labels and state
                    // are copied to the canvas before onShow.
                    if (currentScreen != pendingScreen) {
                        currentScreen = pendingScreen;
                        for (int i = 0; i < 2; i++)
                            canvas.setLabel(currentScreen != null ? currentScreen.labels[i] : null, i);
                        if (currentScreen != null) {
                            canvas.state = currentScreen.state;
                            currentScreen.onShow();
                        }
                    }
                    Thread.yield();
                }

            } else if (threadId == 1) {
                while (threadStates[threadId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // Takes one entry per pass and swallows dispatch errors, so one bad command
                    // does not stop the loop.
                    if (!commandQueue.isEmpty()) {
                        Object[] entry = (Object[]) commandQueue.firstElement();
                        commandQueue.removeElementAt(0);
                        try {
                            Resources.dispatch(((Integer) entry[0]).intValue(), entry[2]);
                        } catch (Throwable t) {
                        }
                        lastProcessed = ((Integer) entry[1]).intValue();
                    }
                    Thread.yield();
                }
            }

        } catch (Throwable t) {
            // A render or queue worker that throws while still running is restarted with the same
            // id after 200 ms. The return skips marking it idle, so the new instance sees it as
            // running and continues.
            if (threadStates[threadId] == 2 && (threadId == 0 || threadId == 1)) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ie) {
                }
                new GameEngine(threadId);
                return;
            }
        }
        synchronized (threadStates) {
            threadStates[threadId] = 1;
        }
    }

    public static final byte[] readRecord(String name) throws Exception {
        RecordStore rs = null;
        try {
            // Does not create the store, so a missing store throws from openRecordStore. An empty
            // store throws NullPointerException. Either way the store is closed in finally.
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null || rs.getNumRecords() < 1)
                throw new NullPointerException();
            return rs.getRecord(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static final void writeRecord(byte[] data, String name) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Adds an empty record first so that record 1 exists before setRecord overwrites it.
            if (rs.getNumRecords() < 1)
                rs.addRecord(null, 0, 0);
            rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the previous clip into out so the caller can restore it. Then the rectangle is clamped
     * to the clip: with clip (0,0,100,100) and x=-10, w=30, the result is x=0, w=20. Returns false
     * without changing the clip when nothing is left.
     */
    public static final boolean intersectClip(Graphics g, int x, int y, int w, int h, int[] out) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        out[0] = cx;
        out[1] = cy;
        out[2] = cw;
        out[3] = ch;

        if (x < cx) {
            w -= cx - x;
            x = cx;
        }
        if (y < cy) {
            h -= cy - y;
            y = cy;
        }
        if (x + w > cx + cw)
            w = cx + cw - x;
        if (y + h > cy + ch)
            h = cy + ch - y;

        if (w <= 0 || h <= 0)
            return false;
        g.setClip(x, y, w, h);
        return true;
    }
}
