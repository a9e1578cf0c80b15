/*
 * Follows a first start on an empty record store through the language and music prompts to the
 * main menu, with its page and cursor keys, and then a second start that keeps the language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends Game {
    @Test
    public void firstStartAsksLanguageThenMusicAndOpensTheMenu() {
        start();
        // A fresh store opens on the language screen, 13.
        assertEquals(13, SudokuCanvas.screenId);
        press('5'); // German is the first choice
        assertEquals(-1, SudokuCanvas.languageCode);
        assertEquals("NEUES SPIEL", SudokuCanvas.messages[11]);
        assertEquals(30, SudokuCanvas.screenId);
        press('5'); // music on
        assertTrue(SudokuCanvas.musicOn);
        assertEquals(10, SudokuCanvas.screenId);
        // After the music choice, screen 10 shows, and the main menu, 2, follows without a key.
        await(() -> SudokuCanvas.screenId == 2);
        assertEquals(Player.STARTED, canvas.soundPlayer.player.getState());
        assertEquals(1, SudokuCanvas.menuPage);
        // Key 2 steps the menu page up by one.
        press('2');
        assertEquals(2, SudokuCanvas.menuPage);
        press('2');
        assertEquals(3, SudokuCanvas.menuPage);
        assertEquals(2, SudokuCanvas.menuCursor); // no puzzle to continue, so item 1 is left out
        // The cursor wraps over items 2 to 5: 6 from 5 goes to 2, and 4 from 2 goes back to 5.
        press('6', '6', '6');
        assertEquals(5, SudokuCanvas.menuCursor);
        press('6');
        assertEquals(2, SudokuCanvas.menuCursor);
        press('4');
        assertEquals(5, SudokuCanvas.menuCursor);
    }

    @Test
    public void secondStartSkipsTheLanguageScreen() {
        start();
        // 8 moves to English, and the left soft key confirms as 5 does.
        press('8', LEFT_SOFT); // English, confirmed with the left soft key
        assertEquals(1, SudokuCanvas.languageCode);
        assertEquals("NEW GAME", SudokuCanvas.messages[11]);
        assertEquals(30, SudokuCanvas.screenId);
        // On the same store the restart opens on the music prompt, 30, with English kept.
        restart();
        assertEquals(30, SudokuCanvas.screenId);
        assertEquals(1, SudokuCanvas.languageCode);
        assertEquals("NEW GAME", SudokuCanvas.messages[11]);
    }
}
