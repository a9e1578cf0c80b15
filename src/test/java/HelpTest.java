/*
 * Drives the help and about screens from the options menu by key presses, and checks screen ids,
 * the page bounds and which help texts are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpTest extends Game {
    @Test
    public void helpPagesFromOneToEighteenAndLeavesBothWays() {
        toMenu();
        press('6', '6', '5'); // item 4: options
        assertEquals(5, SudokuCanvas.screenId);
        press('8', '8', '8', '8', '8', '5'); // row 6: help
        assertEquals(4, SudokuCanvas.screenId);
        assertEquals(1, SudokuCanvas.helpPage);
        assertEquals("THE RULE", SudokuCanvas.helpTexts[0]);
        // Key 4 on the first page leaves it at page 1, so paging stops at the lower end.
        press('4');
        assertEquals(1, SudokuCanvas.helpPage);
        // Eighteen presses of 6 cover pages 2 to 19; the last press stays at 18, the upper end.
        for (int page = 2; page <= 19; page++) {
            press('6');
            assertEquals(Math.min(page, 18), SudokuCanvas.helpPage);
            assertFalse(SudokuCanvas.repaintNeeded); // the page was drawn
        }
        press(LEFT_SOFT);
        assertEquals(5, SudokuCanvas.screenId);
        // Leaving help empties helpTexts, so the texts are loaded again each time help opens.
        assertNull(SudokuCanvas.helpTexts[0]);

        press('8', '5'); // row 2: German
        press('8', '8', '8', '8', '5');
        assertEquals("DIE REGEL", SudokuCanvas.helpTexts[0]);
        assertEquals("VIEL SPASS!", SudokuCanvas.helpTexts[125]);
        // The right soft key leaves help for the main menu, screen 2, not for the options.
        press(RIGHT_SOFT);
        assertEquals(2, SudokuCanvas.screenId);
        assertNull(SudokuCanvas.helpTexts[0]);
    }

    @Test
    public void aboutOpensFromTheOptionsAndGoesBack() {
        toMenu();
        press('6', '6', '5', '8', '8', '8', '8', '8', '8', '5'); // options, row 7
        assertEquals(9, SudokuCanvas.screenId);
        press(LEFT_SOFT);
        assertEquals(5, SudokuCanvas.screenId);
    }
}
