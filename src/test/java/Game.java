import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs MrSuDoku in MicroEmulator, in-process as Headless starts it, and drives it by its keys. */
public abstract class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    MrSuDoku midlet;
    SudokuCanvas canvas;

    /** Starts the MIDlet on a new, empty record store. */
    void start() {
        Headless.main(new String[] {"--usesystemclassloader", "MrSuDoku"});
        attach();
    }

    /** Starts the MIDlet again in the same emulator, so on the same record store. */
    void restart() {
        if (canvas.gameThread.isAlive()) {
            stop();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() {
        final MrSuDoku previous = midlet;
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof MrSuDoku && MIDletBridge.getCurrentMIDlet() != previous
                && ((MrSuDoku) MIDletBridge.getCurrentMIDlet()).gameCanvas.gameThread != null);
        midlet = (MrSuDoku) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
    }

    @After
    public void stop() {
        if (canvas != null && canvas.gameThread.isAlive()) {
            canvas.requestExit();
            await(() -> !canvas.gameThread.isAlive());
        }
    }

    /** Presses a key, holds it until the game loop has read it and finished that frame, then releases it. */
    void press(int... keys) {
        for (int key : keys) {
            awaitFrameEnd();
            canvas.keyPressed(key);
            await(() -> SudokuCanvas.keyCode == 0 && SudokuCanvas.gameAction == 0);
            awaitFrameEnd();
            canvas.keyReleased(key);
        }
    }

    /** Waits until the game thread sleeps between two frames. */
    void awaitFrameEnd() {
        await(() -> {
            StackTraceElement[] stack = canvas.gameThread.getStackTrace();
            return !canvas.gameThread.isAlive() || stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
        });
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** From a first start: picks English, answers the music prompt with off and waits for the main menu. */
    void toMenu() {
        start();
        press('8', '5', '8', '5');
        await(() -> SudokuCanvas.screenId == 2);
        press('5', '5');
    }
}
