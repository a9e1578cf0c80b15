/*
 * Plays puzzles through keys: choosing mode, difficulty and level, moving the cursor and cycling
 * digits, solving, best times, leaving and continuing, and saving, loading and keeping records
 * across a restart. The tests set the static board and clock fields of SudokuCanvas directly to
 * reach a state quickly. A key press or the game loop then acts on that state, and the tests read
 * the static fields back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PuzzleTest extends Game {
    @Test
    public void newGameStartsTheChosenLevelAndItsClock() {
        toMenu();
        press('5'); // item 2: new game
        assertEquals(15, SudokuCanvas.screenId);
        press('6', '5'); // against the clock
        assertEquals(8, SudokuCanvas.screenId);
        press('6', '5'); // medium: levels 101 to 200
        assertEquals(14, SudokuCanvas.screenId);
        // The medium list opens with its cursor on its first level, 101.
        assertEquals(101, SudokuCanvas.menuCursor);
        press('8', '8', '8', '8', '8', '8');
        assertEquals(1, SudokuCanvas.scrollOffset); // six lines show, so the seventh scrolls
        press('5');
        assertEquals(1, SudokuCanvas.screenId);
        assertEquals(106, SudokuCanvas.level);
        assertTrue(SudokuCanvas.timerEnabled);
        assertTrue(SudokuCanvas.animTimer > 0);
        // Waits for the reveal countdown to start and then to end, so the board is checked only
        // once fully shown: given cells hold their solution digit and all others hold 0.
        await(() -> SudokuCanvas.revealCountdown > 0);
        await(() -> SudokuCanvas.revealCountdown == 0);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int given = SudokuCanvas.givenMask[x][y] == 1 ? SudokuCanvas.solution[x][y] : 0;
                assertEquals(given, SudokuCanvas.board[x][y]);
            }
        }
        press('6');
        assertEquals(1, SudokuCanvas.cursorRow);
        // Once the first second has ticked, lastTickMillis is reset so the next tick comes a full
        // second after the hand-set 09:59.
        await(() -> SudokuCanvas.secondsUnit == 1);
        SudokuCanvas.lastTickMillis = System.currentTimeMillis();
        SudokuCanvas.minutesTens = 0;
        SudokuCanvas.minutesUnit = 9;
        SudokuCanvas.secondsTens = 5;
        SudokuCanvas.secondsUnit = 9;
        await(() -> SudokuCanvas.minutesTens == 1); // 09:59 turns to 10:00
        assertEquals(0, SudokuCanvas.minutesUnit + SudokuCanvas.secondsTens + SudokuCanvas.secondsUnit);
    }

    @Test
    public void keysMoveTheCursorEnterDigitsAndClearThem() {
        toMenu();
        newGame(false);
        assertFalse(SudokuCanvas.timerEnabled);
        int[] open = firstCell(0);
        // Starting one step past the open cell on both axes lets the 4 and 2 presses show that
        // each key moves back by one.
        moveTo(open[0] + 1, open[1] + 1);
        press('4', '2');
        assertEquals(open[0], SudokuCanvas.cursorRow);
        assertEquals(open[1], SudokuCanvas.cursorCol);
        // Each 5 steps an open cell's digit up by one from empty, and the press after 9 wraps to
        // 1.
        for (int digit = 1; digit <= 9; digit++) {
            press('5');
            assertEquals(digit, SudokuCanvas.board[open[0]][open[1]]);
        }
        press('5');
        assertEquals(1, SudokuCanvas.board[open[0]][open[1]]);
        press(LEFT_SOFT);
        assertEquals(0, SudokuCanvas.board[open[0]][open[1]]);
        int[] given = firstCell(1);
        byte digit = SudokuCanvas.board[given[0]][given[1]];
        moveTo(given[0], given[1]);
        // Neither 5 nor the left soft key changes a given cell.
        press('5', LEFT_SOFT);
        assertEquals(digit, SudokuCanvas.board[given[0]][given[1]]);
    }

    @Test
    public void aFullBoardWithoutClashIsSolved() {
        toMenu();
        newGame(false);
        fillButOne();
        press('5');
        assertTrue(SudokuCanvas.puzzleSolved);
        // The first index of solvedLevels is the mode, 0 for this untimed game, and the second is
        // the level, here 1.
        assertTrue(SudokuCanvas.solvedLevels[0][1]);
        assertFalse(SudokuCanvas.solvedLevels[1][1]);
        await(() -> SudokuCanvas.feedbackTimer == 0);
        press('5');
        assertEquals(2, SudokuCanvas.screenId);
        assertFalse(SudokuCanvas.continueAvailable);
    }

    @Test
    public void theBestTimeIsTheFirstSolveThenOnlyAFasterOne() {
        toMenu();
        newGame(true);
        fillButOne();
        solveAt(3, 0); // 03:00, the first solve
        assertArrayEquals(new byte[] {0, 0, 3, 0}, SudokuCanvas.bestTimes[1]);
        solveAt(4, 0); // slower: the record stays
        assertArrayEquals(new byte[] {0, 0, 3, 0}, SudokuCanvas.bestTimes[1]);
        solveAt(2, 5); // 02:50 is faster
        assertArrayEquals(new byte[] {0, 5, 2, 0}, SudokuCanvas.bestTimes[1]);
    }

    /**
     * Sets the cursor cell to one below its solution digit, so one press of 5 completes the board,
     * and sets the clock to the wanted time. lastTickMillis is reset so no tick moves the clock
     * before the press. puzzleSolved is cleared so the check afterwards shows this press solved
     * the board again. A best time is held as seconds unit, seconds tens, minutes unit, minutes
     * tens, so 02:50 is stored as {0, 5, 2, 0}.
     */
    private void solveAt(int minutes, int tensOfSeconds) {
        int x = SudokuCanvas.cursorRow;
        int y = SudokuCanvas.cursorCol;
        SudokuCanvas.board[x][y] = (byte) (SudokuCanvas.solution[x][y] - 1);
        SudokuCanvas.lastTickMillis = System.currentTimeMillis();
        SudokuCanvas.secondsUnit = 0;
        SudokuCanvas.secondsTens = (byte) tensOfSeconds;
        SudokuCanvas.minutesUnit = (byte) minutes;
        SudokuCanvas.puzzleSolved = false;
        press('5');
        assertTrue(SudokuCanvas.puzzleSolved);
    }

    @Test
    public void theRightSoftKeyLeavesThePuzzleAndContinueReturnsToIt() {
        toMenu();
        newGame(true);
        int[] open = firstCell(0);
        moveTo(open[0], open[1]);
        press('5');
        // A hand-set minutes digit makes it easy to see that the clock is restored.
        SudokuCanvas.minutesUnit = 7;
        press(RIGHT_SOFT);
        assertEquals(2, SudokuCanvas.screenId);
        assertTrue(SudokuCanvas.continueAvailable);
        // Leaving puts the menu cursor on item 1, continue.
        assertEquals(1, SudokuCanvas.menuCursor);
        // The seconds digit read on the menu is expected to be unchanged after continuing.
        byte seconds = SudokuCanvas.secondsUnit;
        press('5');
        assertEquals(1, SudokuCanvas.screenId);
        assertEquals(1, SudokuCanvas.board[open[0]][open[1]]);
        assertEquals(7, SudokuCanvas.minutesUnit);
        assertEquals(seconds, SudokuCanvas.secondsUnit);
    }

    @Test
    public void saveAndExitEndsTheGameAndLoadGameRestoresIt() {
        toMenu();
        newGame(true);
        int[] open = firstCell(0);
        moveTo(open[0], open[1]);
        press('5', '5');
        SudokuCanvas.minutesTens = 1;
        press(RIGHT_SOFT, '4'); // from item 1 back round to item 5: save and exit
        byte[][] saved = new byte[9][];
        for (int x = 0; x < 9; x++) {
            saved[x] = SudokuCanvas.board[x].clone();
        }
        byte[] clock = {SudokuCanvas.secondsUnit, SudokuCanvas.secondsTens, SudokuCanvas.minutesUnit, 1};
        press('5');
        await(() -> !canvas.gameThread.isAlive());
        // Save and exit ends the game thread, and the current MIDlet changes.
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        restart();
        // The language was kept, so after the restart 8 and 5 answer the music prompt with off, as
        // in toMenu.
        press('8', '5');
        await(() -> SudokuCanvas.screenId == 2);
        press('5', '5', '6', '5'); // item 3: load game
        assertEquals(1, SudokuCanvas.screenId);
        assertEquals(0, SudokuCanvas.level);
        assertEquals(2, SudokuCanvas.gameMode);
        assertArrayEquals(clock, new byte[] {SudokuCanvas.secondsUnit, SudokuCanvas.secondsTens,
                SudokuCanvas.minutesUnit, SudokuCanvas.minutesTens});
        assertArrayEquals(saved, SudokuCanvas.board);
    }

    @Test
    public void loadGameWithNothingSavedStaysOnTheMenu() {
        toMenu();
        // From item 2 of menu page 3, 6 moves to item 3, load game; with nothing saved, the menu
        // stays and errorFlash is set.
        press('6', '5');
        assertEquals(2, SudokuCanvas.screenId);
        assertTrue(SudokuCanvas.errorFlash > 0);
    }

    @Test
    public void exitKeepsTheRecordsForTheLevelList() throws Exception {
        toMenu();
        newGame(true);
        fillButOne();
        // Five minutes on the clock at the solve become level 1's best time, kept in
        // bestTimes[1][2].
        SudokuCanvas.minutesUnit = 5;
        press('5');
        await(() -> SudokuCanvas.feedbackTimer == 0);
        press('5', '4', '5'); // back to the menu, then item 5: exit
        await(() -> !canvas.gameThread.isAlive());
        restart();
        // Both records are read back on the restart before any key is pressed.
        assertTrue(SudokuCanvas.solvedLevels[1][1]);
        assertEquals(5, SudokuCanvas.bestTimes[1][2]);
        press('8', '5');
        await(() -> SudokuCanvas.screenId == 2);
        press('5', '5', '5', '6', '5', '5'); // new game, against the clock, easy
        assertEquals(14, SudokuCanvas.screenId);
        int font = ImageIO.read(Game.class.getResource("/font.png")).getRGB(0, 0) & 0xffffff;
        awaitFrameEnd();
        assertEquals(font, pixel(104, 89)); // level 1 shows its time, not "..."
        // A point ten pixels lower still differs from the text colour.
        assertNotEquals(font, pixel(104, 99));
    }
}
