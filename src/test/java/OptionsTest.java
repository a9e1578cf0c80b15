/*
 * Walks each options row and checks the setting it switches. After a restart on the same record
 * store, it checks that language, gems and hint mode were kept and that the gems are drawn. It
 * then checks the records list before and after a level is solved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest extends Game {
    @Test
    public void eachRowSwitchesItsSettingAndTheSettingsOutlastARestart() throws Exception {
        toMenu(); // English, music off
        press('6', '6', '5'); // item 4: options
        // toMenu turned music off, so the first press turns it on and the second closes the player
        // and leaves the field null.
        press('5'); // row 1: music
        assertTrue(SudokuCanvas.musicOn);
        assertEquals(Player.STARTED, canvas.soundPlayer.player.getState());
        press('5');
        assertFalse(SudokuCanvas.musicOn);
        assertNull(canvas.soundPlayer.player);
        press('8', '5'); // row 2: language
        // A code of -1 goes with German, and message 42 changes at once.
        assertEquals(-1, SudokuCanvas.languageCode);
        assertEquals("OPTIONEN", SudokuCanvas.messages[42]);
        press('8', '5'); // row 3: gems
        assertTrue(SudokuCanvas.gemTheme);
        press('8');
        // Hint mode starts at 2 on a fresh store, and each press steps it by one, wrapping after
        // 2; five presses leave it at 1, as checked after the restart.
        for (int mode : new int[] {0, 1, 2, 0, 1}) { // row 4: hint mode, from 2
            press('5');
            assertEquals(mode, SudokuCanvas.hintMode);
        }
        press(LEFT_SOFT);
        assertEquals(2, SudokuCanvas.screenId);

        restart();
        assertEquals(30, SudokuCanvas.screenId); // music is asked again
        assertEquals("OPTIONEN", SudokuCanvas.messages[42]);
        assertTrue(SudokuCanvas.gemTheme);
        assertEquals(1, SudokuCanvas.hintMode);
        press('8', '5');
        await(() -> SudokuCanvas.screenId == 2);
        press('5', '5');
        newGame(false);
        int[] given = firstCell(1);
        int digit = SudokuCanvas.board[given[0]][given[1]];
        int gem = ImageIO.read(Game.class.getResource("/st" + digit + "gem.png")).getRGB(0, 0) & 0xffffff;
        // Cell x, y starts at 6 + 13x, 29 + 12y, and adding 5 lands inside it; for cell (2, 3)
        // that is pixel (37, 70), which must show the top left colour of the gem image.
        assertEquals(gem, pixel(6 + 13 * given[0] + 5, 29 + 12 * given[1] + 5)); // the board draws gems
    }

    @Test
    public void recordsListShowsOnAFreshStoreAndMarksASolvedLevel() throws Exception {
        toMenu();
        press('6', '6', '5', '8', '8', '8', '8', '5'); // options, row 5: records
        assertEquals(11, SudokuCanvas.screenId);
        assertFalse(SudokuCanvas.repaintNeeded); // the list was drawn
        int font = ImageIO.read(Game.class.getResource("/font.png")).getRGB(0, 0) & 0xffffff;
        // The top left colour of font.png is taken as the text colour; here level 1 shows "..."
        // and the pixel differs from it.
        assertNotEquals(font, pixel(104, 89)); // level 1: "..."
        press('8', '8', '8', '8', '8', '8');
        assertEquals(1, SudokuCanvas.scrollOffset);
        press(LEFT_SOFT);
        assertEquals(5, SudokuCanvas.screenId);
        press(LEFT_SOFT, '2'); // to the main menu, which the records list left at page 2
        newGame(false);
        fillButOne();
        press('5');
        await(() -> SudokuCanvas.feedbackTimer == 0);
        // 5 leaves the solved puzzle for the main menu, and 6, 6, 5, four 8s and 5 reach the
        // records list again.
        press('5', '6', '6', '5', '8', '8', '8', '8', '5');
        assertEquals(11, SudokuCanvas.screenId);
        assertEquals(font, pixel(104, 89)); // level 1: solved
    }
}
