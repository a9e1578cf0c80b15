import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs MrSuDoku in MicroEmulator, in-process as Headless starts it, and drives it by its keys. */
public abstract class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    MrSuDoku midlet;
    SudokuCanvas canvas;

    /** Starts the MIDlet on a new, empty record store. */
    void start() {
        // With the system class loader the MIDlet shares the test's classes, so the casts to
        // MrSuDoku work and SudokuCanvas statics are read directly.
        Headless.main(new String[] {"--usesystemclassloader", "MrSuDoku"});
        attach();
    }

    /** Starts the MIDlet again in the same emulator, so on the same record store. */
    void restart() {
        // After save and exit or exit the thread has already ended, and there is nothing to stop.
        if (canvas.gameThread.isAlive()) {
            stop();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() {
        final MrSuDoku previous = midlet;
        // Waiting for a MIDlet other than the previous one keeps a restart from attaching to the
        // old instance. gameThread must be set because press and awaitFrameEnd read it.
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
            // Pressing only between frames keeps a key from landing halfway through a frame.
            awaitFrameEnd();
            canvas.keyPressed(key);
            // The game loop clears both statics once it has consumed the key. Releasing earlier
            // could drop the press.
            await(() -> SudokuCanvas.keyCode == 0 && SudokuCanvas.gameAction == 0);
            awaitFrameEnd();
            canvas.keyReleased(key);
        }
    }

    /** Waits until the game thread sleeps between two frames. */
    void awaitFrameEnd() {
        await(() -> {
            StackTraceElement[] stack = canvas.gameThread.getStackTrace();
            // An ended thread has an empty stack trace, so isAlive is checked first and the length
            // guards stack[0].
            return !canvas.gameThread.isAlive() || stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
        });
    }

    static void await(BooleanSupplier condition) {
        // 30 seconds, polled every 2 ms.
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
        // 8 moves to the second choice and 5 confirms it: English on the language screen, then off
        // on the music prompt.
        press('8', '5', '8', '5');
        await(() -> SudokuCanvas.screenId == 2);
        // Two presses of 5 bring the menu to page 3, which newGame expects.
        press('5', '5');
    }

    /** From the main menu's page 3: new game in the given mode, easy, level 1; waits until the cursor takes input. */
    void newGame(boolean timed) {
        press('5');
        if (timed) {
            // The second choice of the mode screen: against the clock.
            press('6');
        }
        press('5', '5', '5');
        await(() -> SudokuCanvas.animTimer == 0 && SudokuCanvas.revealCountdown == 0);
    }

    /** Moves the cursor by keys to the cell board[x][y]. */
    void moveTo(int x, int y) {
        while (SudokuCanvas.cursorRow != x) {
            press(SudokuCanvas.cursorRow < x ? '6' : '4');
        }
        while (SudokuCanvas.cursorCol != y) {
            press(SudokuCanvas.cursorCol < y ? '8' : '2');
        }
    }

    /** Returns the first cell, in the board's order, whose given flag is the one asked for. */
    static int[] firstCell(int given) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (SudokuCanvas.givenMask[x][y] == given) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no such cell");
    }

    /** Fills the board with its solution but for one open cell, which needs one more press of 5; moves there. */
    void fillButOne() {
        int[] cell = firstCell(0);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                SudokuCanvas.board[x][y] = SudokuCanvas.solution[x][y];
            }
        }
        // The cell is open, so 5 cycles its digit. One below the solution means the next 5
        // restores it, and a 1 becomes 0 and then 1.
        SudokuCanvas.board[cell[0]][cell[1]]--;
        moveTo(cell[0], cell[1]);
    }

    /** Calls one of the canvas's private methods. */
    Object call(String name, Object... args) throws Exception {
        // The first method with the name wins. Overloads are not told apart, so args must fit that
        // one.
        for (Method method : SudokuCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The colour on MicroEmulator's screen at x, y. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the value compares with ImageIO colours masked the same way.
        return rgb[0] & 0xffffff;
    }
}
