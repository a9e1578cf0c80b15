/*
 * Checks the game's data and rules through private methods called by reflection. It checks that
 * each of the 300 levels builds a valid solution with given flags from the bundled sets, and what
 * countConflicts returns and marks. It also checks the byte layout that syncRecords writes to the
 * record store and reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest extends Game {
    @Test
    public void everyLevelTakesAValidGridAndTheGivenFlagsOfItsBlock() throws Exception {
        start();
        // Each set resource holds 81 cells of two bytes: the digit at 2i and its given flag at 2i
        // + 1, with x = i / 9 and y = i % 9.
        byte[][] sets = new byte[30][162];
        Set<String> grids = new HashSet<>();
        int[] fewest = {81, 81, 81};
        int[] most = new int[3];
        for (int n = 0; n < 30; n++) {
            new DataInputStream(Game.class.getResourceAsStream("/set" + n)).readFully(sets[n]);
            int givens = 0;
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < 81; i++) {
                givens += sets[n][2 * i + 1];
                digits.append(sets[n][2 * i]);
            }
            grids.add(digits.toString());
            // By n / 10, sets 0 to 9 count as easy, 10 to 19 as medium and 20 to 29 as hard.
            fewest[n / 10] = Math.min(fewest[n / 10], givens);
            most[n / 10] = Math.max(most[n / 10], givens);
        }
        assertEquals(30, grids.size());
        // Every set of a harder block must have fewer givens than any set of the block before it.
        assertTrue(fewest[0] > most[1] && fewest[1] > most[2]); // easy, medium, hard
        for (int level = 0; level < 300; level++) {
            call("loadPuzzle", level);
            byte[] grid = sets[level % 29];
            // The given flags come from the level's difficulty block, with the set picked by the
            // level's last digit: level 123 takes set 1 × 10 + 3 = 13.
            byte[] flags = sets[level / 100 * 10 + level % 10];
            for (int i = 0; i < 81; i++) {
                assertEquals(grid[2 * i], SudokuCanvas.solution[i / 9][i % 9]);
                assertEquals(flags[2 * i + 1], SudokuCanvas.givenMask[i / 9][i % 9]);
            }
            for (int line = 0; line < 9; line++) {
                Set<Integer> row = new HashSet<>();
                Set<Integer> column = new HashSet<>();
                Set<Integer> box = new HashSet<>();
                for (int i = 0; i < 9; i++) {
                    row.add((int) SudokuCanvas.solution[i][line]);
                    column.add((int) SudokuCanvas.solution[line][i]);
                    box.add((int) SudokuCanvas.solution[line / 3 * 3 + i / 3][line % 3 * 3 + i % 3]);
                }
                Set<Integer> all = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));
                assertEquals(all, row);
                assertEquals(all, column);
                assertEquals(all, box);
            }
        }
    }

    @Test
    public void countConflictsReturnsTheLastFailedCheckAndMarksByHintMode() throws Exception {
        start();
        call("loadPuzzle", 0);
        byte[][] grid = SudokuCanvas.solution;
        SudokuCanvas.givenMask = new byte[9][9];
        // Swapping a cell with itself leaves the solution in place, so countConflicts returns 0.
        assertEquals(0, conflictsAfter(grid, 0, 0, 0, 0));
        setBoard(grid);
        SudokuCanvas.board[4][4] = 0;
        // An empty cell alone gives 1, though no digit clashes.
        assertEquals(1, call("countConflicts", 0, 0));
        assertEquals(2, conflictsAfter(grid, 0, 0, 0, 1)); // two cells of one x swap: clashes along x
        assertEquals(3, conflictsAfter(grid, 0, 0, 1, 0)); // two cells of one y swap: clashes along y
        setBoard(grid);
        for (int x = 0; x < 9; x++) { // two lines of different boxes swap: clashes in the boxes only
            SudokuCanvas.board[x][0] = grid[x][3];
            SudokuCanvas.board[x][3] = grid[x][0];
        }
        // Every line still holds all nine digits, so only the box check fails and the result is 4.
        assertEquals(4, call("countConflicts", 0, 0));

        // The cursor cell (4, 4) takes the digit of (3, 3), in its box; the same digit stands on both its axes.
        byte digit = grid[3][3];
        // Starts with the box clash at (3, 3); the loops add each cell on the x = 4 and y = 4
        // lines that holds the same digit.
        Set<String> all = new HashSet<>(Arrays.asList("3,3"));
        for (int i = 0; i < 9; i++) {
            if (grid[i][4] == digit) {
                all.add(i + ",4");
            }
            if (grid[4][i] == digit) {
                all.add("4," + i);
            }
        }
        SudokuCanvas.cursorRow = 4;
        SudokuCanvas.cursorCol = 4;
        setBoard(grid);
        SudokuCanvas.board[4][4] = digit;
        for (int mode = 0; mode < 3; mode++) {
            SudokuCanvas.hintMode = mode;
            call("countConflicts", 4, 4);
            Set<String> marked = new HashSet<>();
            for (int x = 0; x < 9; x++) {
                for (int y = 0; y < 9; y++) {
                    if (SudokuCanvas.conflictMarks[x][y] == 1) {
                        marked.add(x + "," + y);
                    }
                }
            }
            // Hint mode 0 marks nothing, 1 marks only the clash in the box, and 2 marks every cell
            // in all; a mark is a 1 in conflictMarks.
            assertEquals(mode == 0 ? new HashSet<>() : mode == 1 ? new HashSet<>(Arrays.asList("3,3")) : all, marked);
        }
    }

    /**
     * Returns countConflicts for the cell (0, 0) after the digits of two cells swap; with both
     * cells the same, the board stays the solution.
     */
    private int conflictsAfter(byte[][] grid, int x1, int y1, int x2, int y2) throws Exception {
        setBoard(grid);
        SudokuCanvas.board[x1][y1] = grid[x2][y2];
        SudokuCanvas.board[x2][y2] = grid[x1][y1];
        return (Integer) call("countConflicts", 0, 0);
    }

    /**
     * Rows are cloned, so later edits to board leave the solution grid as it was.
     */
    private static void setBoard(byte[][] grid) {
        for (int x = 0; x < 9; x++) {
            SudokuCanvas.board[x] = grid[x].clone();
        }
    }

    @Test
    public void syncRecordsWritesItsLayoutAndReadsItBack() throws Exception {
        start();
        SudokuCanvas.solvedLevels[0][1] = true;
        SudokuCanvas.solvedLevels[1][300] = true;
        SudokuCanvas.bestTimes[300] = new byte[] {9, 5, 8, 4};
        SudokuCanvas.musicOn = false;
        SudokuCanvas.gemTheme = true;
        SudokuCanvas.savedLevel = 200;
        SudokuCanvas.savedGameMode = 2;
        SudokuCanvas.timeDigits = new byte[] {1, 2, 3, 4};
        SudokuCanvas.languageCode = -1;
        SudokuCanvas.hintMode = 1;
        SudokuCanvas.savedBoard[8][0] = 7;
        // Argument 2 writes the record; argument 1, called below, reads it back into the fields.
        call("syncRecords", 2);
        RecordStore store = RecordStore.openRecordStore("meins", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2100, record.length);
        // Mode 0 solved flags sit at level - 1 and mode 1 flags at 299 + level, so level 300 is at
        // 599. The four best-time digits of level 300 are at 899, 1199, 1499 and 1799, in blocks
        // of 300. Music is at 1850 and gems at 1853. Saved level 200 is stored as 1 and 72 at 1854
        // and 1855, and 1 × 128 + 72 = 200. Game mode is at 1856, time digits at 1857 to 1860,
        // language at 1861, hint mode at 1862, and board cell x, y at 1900 + 9x + y.
        byte[] expected = {1, 0, 1, 9, 5, 8, 4, 0, 1, 1, 72, 2, 1, 2, 3, 4, -1, 1, 7};
        int[] at = {0, 300, 599, 899, 1199, 1499, 1799, 1850, 1853, 1854, 1855, 1856, 1857, 1858, 1859, 1860, 1861,
                1862, 1900 + 8 * 9};
        for (int i = 0; i < at.length; i++) {
            assertEquals("byte " + at[i], expected[i], record[at[i]]);
        }

        // Every field is reset before reading, so each value checked below can only come from the
        // record.
        SudokuCanvas.solvedLevels = new boolean[2][301];
        SudokuCanvas.bestTimes = new byte[301][4];
        SudokuCanvas.musicOn = true;
        SudokuCanvas.gemTheme = false;
        SudokuCanvas.savedLevel = 0;
        SudokuCanvas.savedGameMode = 0;
        SudokuCanvas.timeDigits = new byte[4];
        SudokuCanvas.languageCode = 0;
        SudokuCanvas.hintMode = 0;
        SudokuCanvas.savedBoard = new byte[9][9];
        call("syncRecords", 1);
        assertTrue(SudokuCanvas.solvedLevels[0][1] && SudokuCanvas.solvedLevels[1][300]);
        assertFalse(SudokuCanvas.solvedLevels[1][1]);
        assertArrayEquals(new byte[] {9, 5, 8, 4}, SudokuCanvas.bestTimes[300]);
        assertFalse(SudokuCanvas.musicOn);
        assertTrue(SudokuCanvas.gemTheme);
        assertEquals(200, SudokuCanvas.savedLevel);
        assertEquals(2, SudokuCanvas.savedGameMode);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, SudokuCanvas.timeDigits);
        assertEquals(-1, SudokuCanvas.languageCode);
        assertEquals(1, SudokuCanvas.hintMode);
        assertEquals(7, SudokuCanvas.savedBoard[8][0]);
    }
}
