/*
 * Runs the Sudoku game as a MIDlet: it builds and initialises the canvas once, shows it and starts
 * its thread on each start, and pauses it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrSuDoku extends MIDlet{

    SudokuCanvas gameCanvas;
    Display display;


    public MrSuDoku() {
        gameCanvas = new SudokuCanvas(this);
        display = Display.getDisplay(this);
        
        
        gameCanvas.initGame();
    }

    public void startApp() {

        display.setCurrent(gameCanvas);

        gameCanvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {

        display.setCurrent(null);

        gameCanvas.onPause();

        // Comes last because it tells the platform the MIDlet has finished, so the display and
        // canvas are handled first.
        notifyDestroyed();

    }

    
}
