/*
 * Runs a 9x9 number-placement puzzle game on a MIDP GameCanvas. One thread loops over update and
 * paint, and the key callbacks only store the last key for that loop to read. Each frame,
 * readInput turns the stored key into one-frame flags, and update then dispatches on screenId to
 * updatePuzzle for the board or updateScreen for the menus. paint draws from the same static
 * fields and also changes some of them: it times the splash, scrolls the level lists and clears
 * repaintNeeded. Puzzles pair the solution of one bundled set file with the given-cell pattern of
 * another. Progress, best times, settings and one saved game live in a single 2100-byte record
 * that syncRecords reads at start and writes on demand.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Keeps nearly all state in static fields that the loop thread reads and writes each frame, while
 * keyPressed and keyReleased, called by the platform, only write keyCode and gameAction.
 */
class SudokuCanvas extends GameCanvas implements Runnable {
    /**
     * Logical screen size in pixels that all layout math uses; it is not read from the device.
     */
    static int screenWidth = 128;

    static int screenHeight = 160;

    /**
     * Computed once when the class loads, which gives 64 with the initial width; changing
     * screenWidth later does not update it.
     */
    static int centerX = (screenWidth >> 1);

    static int centerY = (screenHeight >> 1);

    /**
     * Pixel position of the top-left board cell: a cell's x is cellWidth times the first board
     * index plus this value, and its y is cellHeight times the second index plus boardOriginY.
     */
    static int boardOriginX = 6;

    static int boardOriginY = 29;

    /**
     * Frame count of the first intro step; updatePuzzle uses half of it (5) for the middle steps
     * and double (20) for the last one.
     */
    static int animSpeed = 10;

    /**
     * Cell size in pixels; with the origin, first index 8 lands at x = 6 + 13 * 8 = 110.
     */
    static int cellWidth = 13;

    static int cellHeight = 12;

    Thread gameThread;

    private MrSuDoku midlet;

    static boolean redrawFlags[];

    /**
     * 1 marks a cell fixed by the puzzle, 0 a cell the player may fill; indexed like board.
     */
    static byte givenMask[][];

    /**
     * Digit of every cell in the finished puzzle, read from a set file; paint draws given cells
     * from here rather than from board.
     */
    static byte solution[][];

    /**
     * A 1 makes paint draw the red digit over a cell's normal one, subject to hintMode;
     * countConflicts rebuilds the whole array.
     */
    static byte conflictMarks[][];

    /**
     * Current digits, 0 for empty; the first index is the horizontal position on screen and the
     * second the vertical.
     */
    static byte board[][];

    /**
     * Copy of board for the saved game, stored in record bytes 1900 to 1980 and copied back by
     * startPuzzle(-98, ...).
     */
    static byte savedBoard[][];

    static byte pendingHint;

    /**
     * Time of the last counted stopwatch second; startPuzzle resets it so time spent outside the
     * puzzle is not counted.
     */
    static long lastTickMillis;

    static boolean solvedLevels[][];

    /**
     * Four digits per level in the order seconds unit, seconds tens, minutes unit, minutes tens,
     * matching timeDigits and the stopwatch fields.
     */
    static byte bestTimes[][];

    /**
     * Stopwatch of the saved game, in the same digit order as bestTimes.
     */
    static byte timeDigits[];

    /**
     * Stopwatch digits shown as minutesTens minutesUnit : secondsTens secondsUnit; updateTimer
     * keeps each one in its decimal range.
     */
    static byte secondsUnit;

    static byte secondsTens;

    static byte minutesUnit;

    static byte minutesTens;

    /**
     * Reveal position: revealColumn steps along the first board index and revealRow along the
     * second, one cell per frame.
     */
    static int revealRow;

    static int revealColumn;

    /**
     * Frames left in the reveal: 83 starts it, paint draws the board image at 82, and 0 means the
     * board is fully shown and input counts.
     */
    static int revealCountdown;

    /**
     * 1 plays untimed and 2 timed; the value minus 1 picks the solvedLevels row.
     */
    static int savedGameMode;

    static int gameMode;

    static int spareD;

    /**
     * Mode picked on screen 15, used by the next level list and by the records list.
     */
    static int gameModeChoice;

    /**
     * Cycles 0, 1, 2: at 0 no marks survive, at 1 only box duplicates stay marked and only givens
     * are drawn red, at 2 all marks stay and player digits are drawn red as well.
     */
    static int hintMode;

    /**
     * Index into manImages for the intro and the solved animation, 0 to 4.
     */
    static int animFrame;

    /**
     * Lines the level list has scrolled past levelBase; paint adjusts it to keep menuCursor
     * visible.
     */
    static int scrollOffset;

    static int spareF;

    static int ticker;

    static int idleFrames;

    static int moveCount;

    static int savedStatus;

    static int spareS;

    /**
     * First level number of a list: 1, 101 or 201 on screen 14, and 1 on screen 11.
     */
    static int levelBase;

    /**
     * When 1 during play, updatePuzzle copies the solution into the board; readInput resets it
     * every frame.
     */
    static int solveRequested;

    static int leftSoftPressed;

    /**
     * Board cursor, each index 0 to 8: cursorRow is the first board index and moves with left and
     * right, cursorCol the second and moves with up and down.
     */
    static int cursorRow;

    static int cursorCol;

    static int menuX0;

    static int menuY;

    static int menuX1;

    static int menuX2;

    /**
     * Stage of the main menu: any key advances it by one from 1 to 3, and only stage 3 shows and
     * handles the options.
     */
    static int menuPage;

    static int menuSwitch;

    static int backRequested;

    static int spareV;

    /**
     * -1 selects the DE text files and any other value the EN files; 0, the value in a new record,
     * makes initGame open the language screen first.
     */
    static int languageCode;

    static int selectPressed;

    /**
     * Level of the saved game, or -1 when there is none; stored as the two bytes level / 128 and
     * level % 128.
     */
    static int savedLevel;

    static int spareTry;

    static int spareBh;

    /**
     * Vertical text offset that paint reassigns for each screen layout.
     */
    static int textOffsetY;

    /**
     * Highlighted item on most screens; on the level lists it holds the level number itself.
     */
    static int menuCursor;

    static int spareX;

    /**
     * Milliseconds the loop sleeps after each frame.
     */
    static int frameDelay;

    /**
     * Counts update calls; its value mod 6 drives the blinking arrows on the main menu.
     */
    static int frameCounter;

    static int spareM;

    /**
     * Frames of the solved animation, set to 50 and counted down by updatePuzzle.
     */
    static int feedbackTimer;

    /**
     * Pixel position of the board cursor, kept in step with cursorRow and cursorCol.
     */
    static int cursorY;

    static int cursorX;

    /**
     * Help page shown, 1 to 18, seven help lines per page.
     */
    static int helpPage;

    static int spareAd;

    /**
     * Paint calls spent on the splash screen; at 40 paint moves on to the main menu.
     */
    static int splashFrames;

    static int ticksSinceStart;

    static boolean inputLocked;

    static boolean timerEnabled;

    static boolean exitRequested;

    /**
     * While true, updatePuzzle ignores cursor moves and digit input, and the -7 key does not
     * suspend the puzzle.
     */
    static boolean paused;

    static boolean puzzleSolved;

    static boolean soundEffects;

    static boolean showBoard;

    /**
     * True while a suspended puzzle is kept in memory; the main menu then offers option 1 to
     * resume it, and option 5 saves it before exit.
     */
    static boolean continueAvailable;

    /**
     * Paint draws the menu screens only while this is true and clears it afterwards; readInput
     * sets it on any key outside the puzzle.
     */
    static boolean repaintNeeded;

    static boolean musicOn;

    static boolean canInteract;

    /**
     * Paint redraws the whole puzzle screen only when this is true; updatePuzzle clears it at the
     * start of each frame and sets it on any visible change.
     */
    static boolean boardDirty;

    /**
     * Chooses the gem image sets instead of the digit image sets on the board.
     */
    static boolean gemTheme;

    /**
     * True for a frame in which a key code or game action was pending.
     */
    static boolean inputActive;

    Image backImage;

    Image backgroundImage;

    Image spareImage;

    Image cursorImage1;

    Image cursorImage2;

    Image deleteImage;

    Image lanternImage;

    Image spareImage2;

    Image handImage;

    Image oeWhiteImage;

    Image oeBlackImage;

    Image omWhiteImage;

    Image omBlackImage;

    Image ohWhiteImage;

    Image ohBlackImage;

    Image gcWhiteImage;

    Image gcBlackImage;

    Image gtWhiteImage;

    Image gtBlackImage;

    Image splashImage;

    Image menuArrowImage;

    Image spareImage4;

    Image spareImage3;

    Image shadowImage;

    Image boardImage;

    Image dotImage;

    /**
     * Indexed by digit 0 to 9: normal images for givens, green for player entries, and red drawn
     * on top of either to mark a conflict.
     */
    Image normalDigitImages[];

    Image greenDigitImages[];

    Image redDigitImages[];

    Image normalGemImages[];

    Image greenGemImages[];

    Image redGemImages[];

    /**
     * Five figure frames, indexed by animFrame.
     */
    Image manImages[];

    /**
     * Frames left to show the no-saved-game message on the main menu.
     */
    static int errorFlash;

    final static int ALIGN_LEFT = 0;

    /**
     * Last key pressed, 0 when none; readInput clears it once handled, so a held key acts once
     * until the next keyPressed.
     */
    static int keyCode = 0;

    static int gameAction = 0;

    /**
     * Screen in use: 1 puzzle, 2 main menu, 4 help, 5 settings, 8 level block, 9 name and version
     * text, 10 splash, 11 records list, 13 language, 14 level list, 15 game mode, 30 music choice.
     */
    static int screenId;

    /**
     * Zero-based level of the current puzzle; solvedLevels and bestTimes use level + 1.
     */
    static int level;

    static int pageDirection;

    /**
     * Option chosen this frame; updateScreen resets it to 0 at the end of every call.
     */
    static int menuSelection;

    static int spareO;

    /**
     * Frames until the next intro step; 0 once the intro is over.
     */
    static int animTimer;

    /**
     * 1 for the frame in which readInput read that direction, else 0.
     */
    short pressUp = 0;

    short pressDown = 0;

    short pressRight = 0;

    short pressLeft = 0;

    /**
     * loadLanguage fills 70 entries; the array has 80 slots.
     */
    static String messages[];

    /**
     * Holds 130 help lines while the help screen is open; clearHelp drops them when it closes.
     */
    static String helpTexts[];

    SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * One image strip with all glyphs side by side; a glyph is drawn by clipping to its slice of
     * the strip.
     */
    static Image fontImage;

    static int fontHeight = 9;

    /**
     * Per glyph index: {x offset of the glyph inside fontImage, glyph width}.
     */
    static int glyphMetrics[][];

    final static int ALIGN_RIGHT = 1;

    final static int ALIGN_CENTER = 3;

    public SudokuCanvas(MrSuDoku midlet) {
        // Passing false keeps key events going to keyPressed and keyReleased, which this class
        // relies on instead of GameCanvas key-state polling.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void onPause() {
        hideNotify();
    }

    // Each set file holds 81 byte pairs: the solution digit and the given flag of a cell.
    private void loadPuzzle(int level) {
        // Solution and givens come from two set files chosen separately; for level 123 the
        // solution is set 7 (123 % 29) and the givens are set 13 (123 % 10 + 10).
        int solutionSet = level % 29;
        int givenSet = level % 28;
        if (level <= 99)
            givenSet = level % 10;
        if (level > 99 && level <= 199)
            givenSet = level % 10 + 10;
        if (level > 199)
            givenSet = level % 10 + 20;
        DataInputStream solutionStream = new DataInputStream(getClass().getResourceAsStream("/set" + solutionSet));
        try {
            // The file's 81 pairs are read with the first board index outer and the second inner,
            // so the file order follows the same layout.
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    solution[row][col] = (byte) solutionStream.read();
                    // Skips the given flag of this pair; givens are taken from the other file.
                    solutionStream.read();
                }
            }
            solutionStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the remaining solution cells keep their previous values and the
            // givens are not read at all.
            return;
        }
        solutionStream = null;
        DataInputStream givenStream = new DataInputStream(getClass().getResourceAsStream("/set" + givenSet));
        try {
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    givenStream.read();
                    // Keeps only the flag byte of each pair; its digit byte was already consumed
                    // above.
                    givenMask[row][col] = (byte) givenStream.read();
                }
            }
            givenStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        System.gc();
    }

    private Image loadImage(String name) {
        Image image = null;
        try {
            // Appends ".png" to the resource path; on IOException the method returns null.
            image = Image.createImage(name + ".png");
        } catch (IOException e) {
        }
        return image;
    }

    private void loadImages(int scenario) {
        System.gc();
        // Only scenario 0 loads anything; any other value just runs the collector twice.
        if (scenario == 0) {
            splashImage = loadImage("/gamgo");
            dotImage = loadImage("/punkt");
            backgroundImage = loadImage("/background");
            menuArrowImage = loadImage("/menuarrow");
            deleteImage = loadImage("/del");
            lanternImage = loadImage("/latern");
            cursorImage1 = loadImage("/cursor_1");
            cursorImage2 = loadImage("/cursor_2");
            handImage = loadImage("/hand");
            boardImage = loadImage("/board");
            backImage = loadImage("/back");
            oeWhiteImage = loadImage("/oew");
            oeBlackImage = loadImage("/oeb");
            omWhiteImage = loadImage("/omw");
            omBlackImage = loadImage("/omb");
            ohWhiteImage = loadImage("/ohw");
            ohBlackImage = loadImage("/ohb");
            gcWhiteImage = loadImage("/gcw");
            gcBlackImage = loadImage("/gcb");
            gtWhiteImage = loadImage("/gtw");
            gtBlackImage = loadImage("/gtb");
            normalDigitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                // Digit images are indexed by cell value, so slot 0 is loaded too, though paint
                // only draws values above 0.
                normalDigitImages[i] = loadImage("/st" + i);
            }
            greenDigitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                greenDigitImages[i] = loadImage("/st" + i + "g");
            }
            redDigitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                redDigitImages[i] = loadImage("/st" + i + "r");
            }
            normalGemImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                normalGemImages[i] = loadImage("/st" + i + "gem");
            }
            greenGemImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                greenGemImages[i] = loadImage("/st" + i + "gemg");
            }
            redGemImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                redGemImages[i] = loadImage("/st" + i + "gemr");
            }
            manImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                // Frames are numbered from 1 in the resource names but stored from index 0.
                manImages[i] = loadImage("/man" + (i + 1));
            }
            shadowImage = loadImage("/shadow");
        }
        System.gc();
    }

    public void loadFont() {
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception e) {
        }
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/font.dat");
            // The first token of font.dat is discarded, and the second gives the number of glyph
            // lines that follow.
            readToken(resourceAsStream);
            int count = Integer.parseInt(readToken(resourceAsStream));
            glyphMetrics = new int[count][2];
            for (int entry = 0; entry < count; entry++) {
                // Each glyph line holds three comma-terminated fields; the first is skipped and
                // the next two become offset and width, so "X,40,6," gives the entry {40, 6}.
                String line = readToken(resourceAsStream);
                int length = line.length();
                int field = 0;
                int column = 0;
                int pos;
                for (int start = 0; start < length; start = pos + 1) {
                    // A field with no comma after it makes indexOf return -1 and substring throw,
                    // which ends loading with the metrics read so far.
                    pos = line.indexOf(",", start);
                    String part = line.substring(start, pos);
                    if (field > 0) {
                        glyphMetrics[entry][column++] = Integer.parseInt(part);
                    }
                    field++;
                }
            }
            resourceAsStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public void drawText(Graphics graphics, String text, int x, int y, int align, int style) {
        // The clip is saved here and restored at the end because drawGlyphs narrows it to each
        // glyph.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        if (align == ALIGN_CENTER) {
            // Sums the width drawGlyphs lays out, with one pixel of overlap per glyph and 5
            // assumed for unknown characters; widths 6 and 5 give 5 + 4 = 9, so x moves left by 4.
            int widthSum = 0;
            for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                int index = glyphIndex(text.charAt(charIndex));
                int glyphWidth;
                if (index != -1) {
                    glyphWidth = glyphMetrics[index][1];
                } else {
                    glyphWidth = 5;
                }
                widthSum += glyphWidth - 1;
            }
            x -= widthSum / 2;
            align = ALIGN_LEFT;
            drawGlyphs(graphics, text, align, x, y, style);
        }
        if (align == ALIGN_LEFT) {
            drawGlyphs(graphics, text, align, x, y, style);
        }
        if (align == ALIGN_RIGHT) {
            drawGlyphs(graphics, text, align, x, y, style);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Mode ALIGN_LEFT lays glyphs out rightwards from x. Mode ALIGN_RIGHT lays them out leftwards
     * from x, with x as the right edge. Any other mode draws nothing.
     */
    void drawGlyphs(Graphics graphics, String text, int mode, int x, int y, int style) {
        switch (mode) {
            case ALIGN_LEFT:
                for (int index = 0; index < text.length(); index++) {
                    int glyph = glyphIndex(text.charAt(index));
                    if (glyph == -1) {
                        // A character with no glyph advances the pen by 3 pixels and draws
                        // nothing.
                        x += 3;
                    } else {
                        int leftBearing = glyphMetrics[glyph][0];
                        int glyphWidth = glyphMetrics[glyph][1];
                        graphics.setClip(x, y, glyphWidth, fontHeight);
                        // The whole font strip is drawn, shifted by the glyph's left bearing, so
                        // that only this glyph shows through the clip.
                        graphics.drawImage(fontImage, x - leftBearing, y, Graphics.TOP | Graphics.LEFT);
                        // Adjacent glyphs overlap by one pixel column.
                        x += glyphWidth - 1;
                    }
                }
                break;
            case ALIGN_RIGHT:
                for (int i = text.length() - 1; i > -1; i--) {
                    int glyph = glyphIndex(text.charAt(i));
                    if (glyph == -1) {
                        // In right-to-left mode an unknown character advances 4 pixels.
                        x -= 4;
                    } else {
                        int leftBearing = glyphMetrics[glyph][0];
                        int glyphWidth = glyphMetrics[glyph][1];
                        // The pen moves left before drawing, so the passed x is the right edge of
                        // the text.
                        x -= glyphWidth - 1;
                        graphics.setClip(x, y, glyphWidth, fontHeight);
                        graphics.drawImage(fontImage, x - leftBearing, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps digits to 0 to 9, capitals to 10 to 35, and ten punctuation characters plus 'c' to 36
     * to 45; anything else gives -1. For example 'K' gives 10 + 10 = 20.
     */
    public int glyphIndex(int ch) {
        int index = -1;
        switch (ch) {
            case '!':
                index = 38;
                break;
            case '(':
                index = 40;
                break;
            case ')':
                index = 41;
                break;
            case ',':
                index = 36;
                break;
            case '.':
                index = 37;
                break;
            case ':':
                index = 39;
                break;
            case '<':
                index = 42;
                break;
            case '>':
                index = 43;
                break;
            case '@':
                index = 45;
                break;
            case 'c':
                index = 44;
                break;
            default:
                break;
        }
        if (ch >= '0' && ch <= '9') {
            index = ch - '0';
        } else if (ch >= 'A' && ch <= 'Z') {
            index = ch - 'A' + 10;
        }
        return index;
    }

    /**
     * Returns the text before the next ';' and then discards the two characters after it; an
     * IOException returns an empty string, because token is only assigned after the loop.
     */
    private String readToken(InputStream stream) {
        String token = "";
        String buffer = "";
        try {
            char ch;
            do {
                ch = (char) stream.read();
                if (ch != ';') {
                    buffer = buffer + ch;
                }
            } while (ch != ';');
            token = buffer;
            stream.read();
            stream.read();
        } catch (Exception e) {
        }
        return token;
    }

    private void loadLanguage(int code) {
        String fileName;
        // -1 picks the DE file; every other code, 0 included, picks the EN file.
        if (code == -1) {
            fileName = "/langDE.txt";
        } else {
            fileName = "/langEN.txt";
        }
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(fileName);
            // Each of the 70 entries is parsed like readToken: the text up to ';', then two
            // characters skipped.
            for (int entry = 0; entry < 70; entry++) {
                String text = "";
                char ch;
                do {
                    ch = (char) resourceAsStream.read();
                    if (ch != ';') {
                        text = text + ch;
                    }
                } while (ch != ';');
                messages[entry] = text;
                resourceAsStream.read();
                resourceAsStream.read();
            }
            resourceAsStream.close();
            return;
        } catch (Exception e) {
            // An error stops the loop; entries already read are kept, and later slots keep
            // whatever text they held before.
            return;
        }
    }

    private void clearHelp() {
        // Releases the help lines; setScreen(4) reloads them through loadHelp on the next visit.
        for (int entry = 0; entry < 130; entry++) {
            helpTexts[entry] = null;
        }
    }

    private void loadHelp(int code) {
        String fileName;
        if (code == -1) {
            fileName = "/hilfeDE.txt";
        } else {
            fileName = "/hilfeEN.txt";
        }
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(fileName);
            // Reads 130 lines, while paint reads at most index 125 (page 18, seventh line: 17 * 7
            // + 6).
            for (int entry = 0; entry < 130; entry++) {
                String text = "";
                char ch;
                do {
                    ch = (char) resourceAsStream.read();
                    if (ch != ';') {
                        text = text + ch;
                    }
                } while (ch != ';');
                helpTexts[entry] = text;
                resourceAsStream.read();
                resourceAsStream.read();
            }
            resourceAsStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public void initGame() {
        inputActive = false;
        ticksSinceStart = 0;
        // These arrays must exist before syncRecords(1) writes into them; otherwise the write
        // throws, the exception is swallowed and the fields keep their defaults.
        timeDigits = new byte[4];
        // Index 0 of the level dimension is never used: levels are stored from 1 to 300, so arrays
        // have 301 slots. The first dimension of solvedLevels is the game mode minus 1.
        solvedLevels = new boolean[2][301];
        bestTimes = new byte[301][4];
        for (int outer = 0; outer < 2; outer++) {
            for (int inner = 0; inner < 301; inner++) {
                solvedLevels[outer][inner] = false;
            }
        }
        for (int outer = 0; outer < 301; outer++) {
            for (int inner = 0; inner < 4; inner++) {
                bestTimes[outer][inner] = 0;
            }
        }
        animFrame = 0;
        moveCount = 0;
        idleFrames = 0;
        gameModeChoice = 1;
        ticker = 0;
        menuPage = 1;
        errorFlash = 0;
        backRequested = 0;
        // Allocated here because loadLanguage writes into it below.
        messages = new String[80];
        helpTexts = new String[140];
        redrawFlags = new boolean[10];
        for (int outer = 0; outer < 10; outer++) {
            redrawFlags[outer] = false;
        }
        continueAvailable = false;
        repaintNeeded = false;
        givenMask = new byte[9][9];
        solution = new byte[9][9];
        board = new byte[9][9];
        savedBoard = new byte[9][9];
        conflictMarks = new byte[9][9];
        frameDelay = 30;
        frameCounter = 0;
        spareM = 0;
        exitRequested = false;
        selectPressed = 0;
        musicOn = true;
        gemTheme = false;
        savedStatus = 0;
        savedLevel = 0;
        savedGameMode = 0;
        // Reads progress, settings, the saved game and languageCode, which loadLanguage needs on
        // the next line.
        syncRecords(1);
        loadLanguage(languageCode);
        loadFont();
        loadImages(0);
        // Language code 0 means none was chosen yet, so the language screen comes first; otherwise
        // the music choice opens.
        if (languageCode == 0) {
            setScreen(13);
        } else {
            setScreen(30);
        }
    }

    // Persists the game state to/from the "meins" record store.
    // op == 1 reads the state into fields, anything else writes the current fields to disk.
    private void syncRecords(int op) {
        // Record 1 uses a fixed 2100-byte layout. Bytes 0 to 299 hold solved flags for game mode
        // 1 and bytes 300 to 599 hold them for game mode 2. Bytes 600 to 1799 hold four best-time
        // digit blocks of 300 bytes each. Bytes 1850 to 1862 hold settings and the saved game, and
        // bytes 1900 to 1980 hold the saved board in row-major order.
        RecordStore store = null;
        try {
            try {
                // Opening without create throws when the store does not exist, and the catch then
                // creates it with one default record.
                store = RecordStore.openRecordStore("meins", false);
            } catch (Exception e) {
                store = RecordStore.openRecordStore("meins", true);
                byte buffer[] = new byte[2100];
                for (int i = 0; i < 2100; i++) {
                    buffer[i] = 0;
                }
                // Defaults: music, sound effects and board image on, gems off, saved level bytes 0
                // and -1 (read back as -1, no saved game), language 0 (not chosen) and hintMode 2.
                buffer[1850] = 1;
                buffer[1851] = 1;
                buffer[1852] = 1;
                buffer[1853] = 0;
                buffer[1854] = 0;
                buffer[1855] = -1;
                buffer[1861] = 0;
                buffer[1862] = 2;
                // The first record added to a new store gets ID 1, the ID read and written below.
                store.addRecord(buffer, 0, buffer.length);
            }
            if (op == 1) {
                byte record[] = store.getRecord(1);
                for (int i = 0; i < 300; i++) {
                    if (record[i] == 0) {
                        // Record byte i belongs to level i + 1, since level slot 0 is unused.
                        solvedLevels[0][i + 1] = false;
                    } else {
                        solvedLevels[0][i + 1] = true;
                    }
                }
                for (int i = 0; i < 300; i++) {
                    if (record[i + 300] == 0) {
                        solvedLevels[1][i + 1] = false;
                    } else {
                        solvedLevels[1][i + 1] = true;
                    }
                }
                for (int i = 0; i < 300; i++) {
                    bestTimes[i + 1][0] = record[i + 600];
                }
                for (int i = 0; i < 300; i++) {
                    bestTimes[i + 1][1] = record[i + 900];
                }
                for (int i = 0; i < 300; i++) {
                    bestTimes[i + 1][2] = record[i + 1200];
                }
                for (int i = 0; i < 300; i++) {
                    bestTimes[i + 1][3] = record[i + 1500];
                }
                if (record[1850] == 0) {
                    musicOn = false;
                } else {
                    musicOn = true;
                }
                if (record[1851] == 0) {
                    soundEffects = false;
                } else {
                    soundEffects = true;
                }
                if (record[1852] == 0) {
                    showBoard = false;
                } else {
                    showBoard = true;
                }
                if (record[1853] == 0) {
                    gemTheme = false;
                } else {
                    gemTheme = true;
                }
                // Bytes are signed; 1 and 122 give 128 + 122 = 250, and 0 and -1 give -1.
                savedLevel = record[1854] * 128 + record[1855];
                savedGameMode = record[1856];
                timeDigits[0] = record[1857];
                timeDigits[1] = record[1858];
                timeDigits[2] = record[1859];
                timeDigits[3] = record[1860];
                languageCode = record[1861];
                hintMode = record[1862];
                int recordPos = 1900;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        // Restores the saved board in the same order it is written below.
                        savedBoard[row][col] = record[recordPos];
                        recordPos++;
                    }
                }
            } else {
                byte buffer[] = new byte[2100];
                for (int i = 0; i < 300; i++) {
                    if (solvedLevels[0][i + 1]) {
                        buffer[i] = 1;
                    } else {
                        buffer[i] = 0;
                    }
                }
                for (int i = 0; i < 300; i++) {
                    if (solvedLevels[1][i + 1]) {
                        buffer[i + 300] = 1;
                    } else {
                        buffer[i + 300] = 0;
                    }
                }
                for (int i = 0; i < 300; i++) {
                    buffer[i + 600] = bestTimes[i + 1][0];
                }
                for (int i = 0; i < 300; i++) {
                    buffer[i + 900] = bestTimes[i + 1][1];
                }
                for (int i = 0; i < 300; i++) {
                    buffer[i + 1200] = bestTimes[i + 1][2];
                }
                for (int i = 0; i < 300; i++) {
                    buffer[i + 1500] = bestTimes[i + 1][3];
                }
                if (!musicOn) {
                    buffer[1850] = 0;
                } else {
                    buffer[1850] = 1;
                }
                if (!soundEffects) {
                    buffer[1851] = 0;
                } else {
                    buffer[1851] = 1;
                }
                if (!showBoard) {
                    buffer[1852] = 0;
                } else {
                    buffer[1852] = 1;
                }
                if (!gemTheme) {
                    buffer[1853] = 0;
                } else {
                    buffer[1853] = 1;
                }
                // Java division truncates toward zero, so -1 is stored as 0 and -1 and reads back
                // as -1.
                buffer[1854] = (byte) (savedLevel / 128);
                buffer[1855] = (byte) (savedLevel % 128);
                buffer[1856] = (byte) savedGameMode;
                buffer[1857] = timeDigits[0];
                buffer[1858] = timeDigits[1];
                buffer[1859] = timeDigits[2];
                buffer[1860] = timeDigits[3];
                buffer[1861] = (byte) languageCode;
                buffer[1862] = (byte) hintMode;
                int recordPos = 1900;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        buffer[recordPos] = savedBoard[row][col];
                        recordPos++;
                    }
                }
                // Replaces the whole 2100-byte record in one call.
                store.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path; if both opens failed, store is null, the close throws and the
            // catch swallows it.
            try {
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    // Starts the game thread which runs the update/paint loop.
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Main game loop: each iteration updates the state, repaints the canvas and then sleeps
    // frameDelay ms to limit the frame rate. Ends when exitRequested is set.
    public void run() {
        while (!exitRequested) {
            update();
            repaint();
            // Blocks until paint has run, so each paint sees this frame's update, and paint's own
            // changes (splash count, scroll, repaintNeeded) land before the next update.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }
        if (exitRequested) {
            // Once the loop ends the midlet is told to shut down.
            this.midlet.destroyApp(false);
        }
    }

    // Flags the game loop (and thus the thread) to shut down on the next iteration.
    public void requestExit() {
        exitRequested = true;
    }

    // Drops the current puzzle and returns to the main menu.
    private void leavePuzzle() {
        // Clearing continueAvailable drops the suspended puzzle, so the main menu no longer offers
        // to resume it.
        continueAvailable = false;
        setScreen(2);
    }

    // Context dependent select/confirm handler: behaves differently depending on the current screen.
    private void handleSelect() {
        if (screenId == 12) {
            backRequested = 1;
        }
        if (screenId == 2) {
            if (menuPage == 1) {
                selectPressed = 1;
            }
            if (menuPage == 2) {
                selectPressed = 1;
            }
            // On the option page, select picks the highlighted option through menuSelection, which
            // updateScreen acts on in the same frame.
            if (menuPage == 3) {
                menuSelection = menuCursor;
            }
        }
        if (screenId == 1) {
            // Once solved, select leaves the puzzle instead of editing a cell.
            if (puzzleSolved) {
                leavePuzzle();
                repaintNeeded = true;
            } else {
                selectPressed = 1;
            }
        } else {
            selectPressed = 1;
        }
    }

    // Reads keyboard/key actions and converts them into the various direction, menu and navigation flags.
    public void readInput() {
        selectPressed = 0;
        pressLeft = 0;
        pressRight = 0;
        pressUp = 0;
        pressDown = 0;
        leftSoftPressed = 0;
        solveRequested = 0;
        inputActive = false;
        // A pending key marks this frame as having input, and menu screens are repainted for it.
        if (keyCode != 0 || gameAction != 0) {
            menuSwitch = 0;
            inputActive = true;
            if (screenId != 1) {
                repaintNeeded = true;
            }
        }

        // Each matched key clears keyCode and gameAction, so one press yields a single flag and
        // the later checks in this method see nothing.
        if (keyCode == '4' || gameAction == LEFT) {
            pressLeft = 1;
            keyCode = 0;
            gameAction = 0;
        }

        if (keyCode == '6' || gameAction == RIGHT) {
            pressRight = 1;
            keyCode = 0;
            gameAction = 0;
        }

        if (keyCode == '8' || gameAction == DOWN) {
            pressDown = 1;
            keyCode = 0;
            gameAction = 0;
        }

        if (keyCode == '2' || gameAction == UP) {
            pressUp = 1;
            keyCode = 0;
            gameAction = 0;
        }

        // Key code -6 raises leftSoftPressed, which deletes a cell in the puzzle and goes back in menus.
        // On the two start-up choice screens (13 and 30) it confirms instead.
        if (keyCode == -6) {
            leftSoftPressed = 1;
            if (screenId == 13 || screenId == 30) {
                selectPressed = 1;
            }
            keyCode = 0;
        }

        if (keyCode == '5' || gameAction == FIRE) {
            handleSelect();
            keyCode = 0;
            gameAction = 0;
        }

        // On the main menu with a suspended puzzle, menuSelection 1 asks updateScreen to resume
        // it.
        if (keyCode == -7) {
            if (continueAvailable && screenId == 2) {
                menuSelection = 1;
                keyCode = 0;
            }
            // Suspends only a running, unsolved, unpaused puzzle; continueAvailable makes the main
            // menu offer option 1 to return.
            if (!paused && !puzzleSolved && screenId == 1 && canInteract) {
                continueAvailable = true;
                setScreen(2);
                repaintNeeded = true;
                keyCode = 0;
            }
            if (canInteract) {
                backRequested = 1;
                keyCode = 0;
            }
            // A solved puzzle is left instead of suspended.
            if (screenId == 1 && puzzleSolved) {
                leavePuzzle();
                repaintNeeded = true;
                keyCode = 0;
            }
        }
    }

    // MIDP callback: polling mode only keeps the last pressed key/game action around.
    public void keyPressed(int key) {
        // Only the last key is kept; a second key before the next frame replaces the first.
        keyCode = key;
        gameAction = getGameAction(key);
    }

    // MIDP callback: clears the stored key/game action once the key was released again.
    public void keyReleased(int key) {
        // A release clears the pending key whether or not readInput has handled it yet.
        keyCode = 0;
        gameAction = 0;
    }

    // Activates a screen: resets the menu state and triggers the necessary initializations for that screen.
    private void setScreen(int screen) {
        backRequested = 0;
        // updateScreen checks screens one after another in a single call, so after screen 8
        // switches to 14, the screen 14 block runs in the same frame and would start a puzzle from
        // the same select without this reset.
        selectPressed = 0;
        leftSoftPressed = 0;
        repaintNeeded = true;
        menuCursor = 1;
        pageDirection = 2;
        frameCounter = 0;
        menuSelection = 0;
        helpPage = 1;
        spareO = 1;
        redrawFlags[1] = true;
        if (screen == 2) {
            // The main menu opens on option 2, or on option 1 when a suspended puzzle can be
            // resumed.
            menuCursor = 2;
            if (continueAvailable) {
                menuCursor = 1;
            }
        }
        if (screen == 10) {
            splashFrames = 0;
        }
        if (screen == 4) {
            menuCursor = 3;
            // Help lines are loaded on entry and dropped again by clearHelp on exit.
            loadHelp(languageCode);
        }
        if (screen == 13) {
            menuCursor = 1;
        }
        if (screen == 30) {
            menuCursor = 1;
        }
        if (screen == 8) {
            menuCursor = 1;
        }
        if (screen == 14) {
            scrollOffset = 0;
        }
        if (screen == 11) {
            // The records list always starts at level 1 with no scrolling.
            scrollOffset = 0;
            menuPage = 2;
            levelBase = 1;
        }
        // Assigned last, so the checks above still see the previous screen untouched.
        screenId = screen;
    }

    // Sets up and starts a puzzle: resets the runtime state and loads the level either fresh from
    // the templates (mode == 1) or as a restored game (newLevel == -98).
    private void startPuzzle(int newLevel, int newGameMode, int mode) {
        redrawFlags[1] = true;
        revealRow = 0;
        inputLocked = false;
        puzzleSolved = false;
        feedbackTimer = 0;
        // Marks from the previous puzzle or session are cleared before any redraw.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                conflictMarks[row][col] = 0;
            }
        }
        // Mode 1 loads the level fresh with every editable cell empty and starts the intro from
        // animTimer 10 and animFrame 1.
        if (mode == 1) {
            animTimer = animSpeed;
            animFrame = 1;
            level = newLevel;
            gameMode = newGameMode;
            if (newGameMode == 1) {
                timerEnabled = false;
            }
            if (newGameMode == 2) {
                timerEnabled = true;
            }
            cursorX = boardOriginX;
            cursorY = boardOriginY;
            cursorRow = 0;
            cursorCol = 0;
            pendingHint = -1;
            secondsUnit = 0;
            secondsTens = 0;
            minutesUnit = 0;
            minutesTens = 0;
            loadPuzzle(level);
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    if (givenMask[row][col] == 1) {
                        board[row][col] = solution[row][col];
                    } else {
                        board[row][col] = 0;
                    }
                }
            }
        }
        // -98 restores the saved level, mode and clock and takes the whole board from savedBoard;
        // loadPuzzle is still needed for solution and givenMask. Any other level with mode 0 skips
        // both branches and resumes the puzzle in memory as it was.
        if (newLevel == -98) {
            level = savedLevel;
            gameMode = savedGameMode;
            cursorX = boardOriginX;
            cursorY = boardOriginY;
            if (gameMode == 1) {
                timerEnabled = false;
            }
            if (gameMode == 2) {
                timerEnabled = true;
            }
            cursorRow = 0;
            cursorCol = 0;
            pendingHint = -1;
            secondsUnit = timeDigits[0];
            secondsTens = timeDigits[1];
            minutesUnit = timeDigits[2];
            minutesTens = timeDigits[3];
            loadPuzzle(level);
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    if (givenMask[row][col] == 1) {
                        board[row][col] = solution[row][col];
                    }
                }
            }
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    board[row][col] = savedBoard[row][col];
                }
            }
        }
        // Restarts the tick base so the time spent in menus is not counted.
        if (timerEnabled) {
            lastTickMillis = System.currentTimeMillis();
        }
        // Sets screenId directly instead of calling setScreen, so the menu cursor and flags are
        // left as they are.
        screenId = 1;
        boardDirty = true;
    }

    // Per-screen update logic for all the menu/UI based screens (splash, menus, help, records...).
    private void updateScreen() {
        canInteract = true;
        if (errorFlash > 0) {
            errorFlash--;
            repaintNeeded = true;
        }
        if (menuCursor < 1) {
            menuCursor = 1;
        }
        if (screenId == 2) {
            // Repaints twice per six frames so the arrows blink: shown while frameCounter % 6 is 0
            // to 2, hidden at 3 to 5.
            if (frameCounter % 6 == 0) {
                repaintNeeded = true;
            }
            if (frameCounter % 6 == 3) {
                repaintNeeded = true;
            }
            // Checked before the page-1 test so a single key press advances only one page.
            if (menuPage == 2 && inputActive) {
                menuPage = 3;
            }
            if (menuPage == 1 && inputActive) {
                menuPage = 2;
            }
            if (menuPage == 3) {
                if (pressLeft == 1) {
                    menuCursor--;
                }
                if (pressRight == 1) {
                    menuCursor++;
                }
                // Options 1 to 5 wrap, and option 1 exists only with a suspended puzzle: without
                // one, right from 5 gives 6 and then 2, and left from 2 gives 1 and then 5.
                if (menuCursor > 5) {
                    if (continueAvailable) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 2;
                    }
                }
                if (!continueAvailable && menuCursor < 2) {
                    menuCursor = 5;
                }
                if (menuCursor < 1) {
                    menuCursor = 5;
                }
                if (menuSelection == 1) {
                    redrawFlags[1] = true;
                    if (continueAvailable) {
                        // Level -99 with mode 0 resumes the puzzle in memory without reloading it.
                        startPuzzle(-99, gameMode, 0);
                    }
                }
                if (menuSelection == 2) {
                    redrawFlags[1] = true;
                    setScreen(15);
                }
                if (menuSelection == 3) {
                    redrawFlags[1] = true;
                    // savedLevel is -1 when nothing was saved; errorFlash then shows message 16
                    // for 10 frames.
                    if (savedLevel > -1) {
                        startPuzzle(-98, savedGameMode, 0);
                    } else {
                        errorFlash = 10;
                        repaintNeeded = true;
                    }
                }
                if (menuSelection == 4) {
                    redrawFlags[1] = true;
                    setScreen(5);
                }
                // Exit first copies a suspended puzzle into the saved-game slot, then writes the
                // record, then ends the loop.
                if (menuSelection == 5) {
                    if (continueAvailable) {
                        savedLevel = level;
                        savedGameMode = gameMode;
                        timeDigits[0] = secondsUnit;
                        timeDigits[1] = secondsTens;
                        timeDigits[2] = minutesUnit;
                        timeDigits[3] = minutesTens;
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 9; col++) {
                                savedBoard[row][col] = board[row][col];
                            }
                        }
                    }
                    syncRecords(2);
                    exitRequested = true;
                }
            }
        }
        if (screenId == 4) {
            // Cleared so only a direction pressed in this frame turns the page.
            menuSelection = 0;
            if (pressLeft == 1) {
                pageDirection = 1;
                menuSelection = 1;
                pressLeft = 0;
            }
            if (pressRight == 1) {
                pageDirection = 2;
                menuSelection = 2;
                pressRight = 0;
            }
            if (menuSelection == 1 && helpPage > 1) {
                helpPage--;
            }
            // Back returns to the main menu and the -6 key to settings; both free the help text
            // first.
            if (backRequested == 1) {
                clearHelp();
                setScreen(2);
            }
            if (menuSelection == 2 && helpPage < 18) {
                helpPage++;
            }
            if (leftSoftPressed == 1) {
                clearHelp();
                setScreen(5);
            }
        }
        if (screenId == 5) {
            if (leftSoftPressed == 1) {
                // Leaving settings with the -6 key is where setting changes are written to the
                // record.
                syncRecords(2);
                setScreen(2);
            }
            if (pressUp == 1) {
                menuCursor--;
            }
            if (pressDown == 1) {
                menuCursor++;
            }
            if (menuCursor > 7) {
                menuCursor = 7;
            }
            if (menuCursor < 1) {
                menuCursor = 1;
            }
            if (selectPressed == 1) {
                menuSelection = menuCursor;
            }
            if (menuSelection == 1) {
                musicOn = !musicOn;
                menuSelection = 0;
                if (!musicOn) {
                    soundPlayer.play(null, 0);
                } else {
                    soundPlayer.play("/mrsudoku2.mid", 127);
                }
            }
            if (menuSelection == 2) {
                // Negation flips between -1 and 1, and the texts reload at once.
                languageCode = -languageCode;
                loadLanguage(languageCode);
                menuSelection = 0;
            }
            if (menuSelection == 3) {
                gemTheme = !gemTheme;
                menuSelection = 0;
            }
            if (menuSelection == 4) {
                // Steps hintMode through 0, 1, 2 and back to 0.
                hintMode++;
                if (hintMode == 3) {
                    hintMode = 0;
                }
                menuSelection = 0;
            }
            if (menuSelection == 5) {
                redrawFlags[1] = true;
                setScreen(11);
            }
            if (menuSelection == 6) {
                redrawFlags[1] = true;
                setScreen(4);
            }
            if (menuSelection == 7) {
                redrawFlags[1] = true;
                setScreen(9);
            }
        }
        if (screenId == 8) {
            menuSelection = 0;
            if (pressLeft == 1) {
                menuCursor--;
            }
            if (pressRight == 1) {
                menuCursor++;
            }
            if (menuCursor < 1) {
                menuCursor = 1;
            }
            if (menuCursor > 3) {
                menuCursor = 3;
            }
            if (selectPressed == 1) {
                // The three blocks start at levels 1, 101 and 201.
                levelBase = 100 * menuCursor - 99;
                setScreen(14);
            }
            if (leftSoftPressed == 1) {
                setScreen(15);
            }
        }
        if (screenId == 15) {
            menuSelection = 0;
            if (pressLeft == 1) {
                menuCursor--;
            }
            if (pressRight == 1) {
                menuCursor++;
            }
            if (menuCursor < 1) {
                menuCursor = 1;
            }
            if (menuCursor > 2) {
                menuCursor = 2;
            }
            if (selectPressed == 1) {
                // gameModeChoice becomes 1 or 2, the value startPuzzle later uses as the game
                // mode.
                gameModeChoice = menuCursor;
                setScreen(8);
            }
            if (leftSoftPressed == 1) {
                setScreen(2);
            }
        }
        if (screenId == 14) {
            if (pressUp == 1) {
                menuCursor--;
            }
            if (pressDown == 1) {
                menuCursor++;
            }
            // The cursor stays within the block's 100 levels, for example 101 to 200.
            if (menuCursor < levelBase) {
                menuCursor = levelBase;
            }
            if (menuCursor > levelBase + 99) {
                menuCursor = levelBase + 99;
            }
            if (selectPressed == 1) {
                // List entries are 1-based and levels 0-based, so entry 101 starts level 100.
                startPuzzle(menuCursor - 1, gameModeChoice, 1);
            }
            if (leftSoftPressed == 1) {
                setScreen(8);
            }
        }
        if (screenId == 9) {
            menuCursor = 1;
            if (leftSoftPressed == 1) {
                setScreen(5);
            }
        }
        if (screenId == 10) {
            menuCursor = 0;
        }
        if (screenId == 11) {
            if (pressUp == 1) {
                menuCursor--;
            }
            if (pressDown == 1) {
                menuCursor++;
            }
            if (menuCursor < levelBase) {
                menuCursor = levelBase;
            }
            // The records list covers all 300 levels.
            if (menuCursor > 300) {
                menuCursor = 300;
            }
            if (leftSoftPressed == 1) {
                setScreen(5);
            }
        }
        if (screenId == 13) {
            if (pressUp == 1) {
                menuCursor--;
            }
            if (pressDown == 1) {
                menuCursor++;
            }
            if (menuCursor < 1) {
                menuCursor = 1;
            }
            if (menuCursor > 2) {
                menuCursor = 2;
            }
            if (selectPressed == 1) {
                menuSelection = menuCursor;
            }
            if (menuSelection == 1) {
                languageCode = -1;
                loadLanguage(languageCode);
                // Written at once, so the next start skips the language screen.
                syncRecords(2);
                repaintNeeded = true;
                setScreen(30);
            }
            if (menuSelection == 2) {
                languageCode = 1;
                loadLanguage(languageCode);
                syncRecords(2);
                repaintNeeded = true;
                setScreen(30);
            }
        }
        if (screenId == 30) {
            if (pressUp == 1) {
                menuCursor--;
            }
            if (pressDown == 1) {
                menuCursor++;
            }
            if (menuCursor < 1) {
                menuCursor = 1;
            }
            if (menuCursor > 2) {
                menuCursor = 2;
            }
            if (selectPressed == 1) {
                menuSelection = menuCursor;
            }
            if (menuSelection == 1) {
                musicOn = true;
                repaintNeeded = true;
                // Only the flag is set here; paint starts the music when the splash ends.
                setScreen(10);
            }
            if (menuSelection == 2) {
                musicOn = false;
                repaintNeeded = true;
                setScreen(10);
            }
        }
        // Clearing here makes every selection act only in the frame it was made.
        menuSelection = 0;
    }

    // Advances the in-game stopwatch by one second if more than 1000 ms elapsed and
    // rolls the digits over in a mm:ss style (seconds units/tens, minutes units/tens).
    private void updateTimer() {
        long now = System.currentTimeMillis();
        // The strict comparison and the assignment below drop the extra milliseconds, so each
        // counted second takes a little over 1000 ms.
        if (now - lastTickMillis > 1000) {
            boardDirty = true;
            lastTickMillis = now;
            secondsUnit++;
            // Carries cascade in one call: at 09:59 one more second takes the seconds unit 10 to
            // 0, tens 6 to 0, minutes unit 10 to 0 and minutes tens 0 to 1, showing 10:00.
            if (secondsUnit > 9) {
                secondsUnit = 0;
                secondsTens++;
            }
            if (secondsTens > 5) {
                secondsTens = 0;
                minutesUnit++;
            }
            if (minutesUnit > 9) {
                minutesUnit = 0;
                minutesTens++;
            }
            // After 59:59 the clock wraps to 00:00.
            if (minutesTens > 5) {
                minutesTens = 0;
            }
        }
    }

    // Recomputes the duplicate/conflict marks of the board. Returns 0 if the board is complete and
    // free of duplicates, otherwise the code of the last failed check (1 empty cell, 2 and 3
    // duplicate along either board axis, 4 duplicate in a 3x3 box).
    private int countConflicts(int selRow, int selCol) {
        int conflict = 0;
        for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
            for (int colIdx = 0; colIdx < 9; colIdx++) {
                conflictMarks[colIdx][rowIdx] = 0;
            }
        }
        // Any empty cell gives code 1, so only a full board can return 0.
        for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
            for (int colIdx = 0; colIdx < 9; colIdx++) {
                if (board[colIdx][rowIdx] == 0) {
                    conflict = 1;
                }
            }
        }
        // Compares cells along the first index for each fixed second index. Empty cells compare
        // equal to each other and count as duplicates too; their marks never show, since paint
        // draws only digits above 0.
        for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
            for (int colIdx = 0; colIdx < 9; colIdx++) {
                for (int otherIdx = 0; otherIdx < 9; otherIdx++) {
                    if (colIdx != otherIdx && board[colIdx][rowIdx] == board[otherIdx][rowIdx]) {
                        conflict = 2;
                        // Only cells that duplicate the selected cell are marked, and these loops
                        // never mark the selected cell itself.
                        if (selRow == colIdx && selCol == rowIdx) {
                            conflictMarks[otherIdx][rowIdx] = 1;
                        }
                    }
                }
            }
        }
        // Same comparison along the second index for each fixed first index.
        for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
            for (int colIdx = 0; colIdx < 9; colIdx++) {
                for (int otherIdx = 0; otherIdx < 9; otherIdx++) {
                    if (colIdx != otherIdx && board[rowIdx][colIdx] == board[rowIdx][otherIdx]) {
                        conflict = 3;
                        if (selRow == rowIdx && selCol == colIdx) {
                            conflictMarks[rowIdx][otherIdx] = 1;
                        }
                    }
                }
            }
        }
        // hintMode 1 drops the line marks before the box check, so only box marks survive.
        if (hintMode == 1) {
            for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
                for (int colIdx = 0; colIdx < 9; colIdx++) {
                    conflictMarks[colIdx][rowIdx] = 0;
                }
            }
        }
        // boxRow and boxCol pick the 3x3 block starting at index 3 * boxRow and 3 * boxCol; every
        // ordered pair of distinct cells inside it is compared.
        for (int boxRow = 0; boxRow < 3; boxRow++) {
            for (int boxCol = 0; boxCol < 3; boxCol++) {
                for (int cellRow = 0; cellRow < 3; cellRow++) {
                    for (int cellCol = 0; cellCol < 3; cellCol++) {
                        for (int otherRow = 0; otherRow < 3; otherRow++) {
                            for (int otherCol = 0; otherCol < 3; otherCol++) {
                                if (cellCol != otherCol || cellRow != otherRow) {
                                    if (board[cellRow + 3 * boxRow][cellCol + 3 * boxCol] == board[otherRow + 3 * boxRow][otherCol + 3 * boxCol]) {
                                        conflict = 4;
                                        if (selRow == cellRow + 3 * boxRow && selCol == cellCol + 3 * boxCol) {
                                            conflictMarks[otherRow + 3 * boxRow][otherCol + 3 * boxCol] = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // hintMode 0 clears every mark, while the return code still reflects all the checks.
        if (hintMode == 0) {
            for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
                for (int colIdx = 0; colIdx < 9; colIdx++) {
                    conflictMarks[colIdx][rowIdx] = 0;
                }
            }
        }
        // Uses the cursor position rather than the arguments, so the editable cell under the
        // cursor stays unmarked even after the solve call with (0, 0).
        if (givenMask[cursorRow][cursorCol] == 0) {
            conflictMarks[cursorRow][cursorCol] = 0;
        }
        return conflict;
    }

    // Per-frame update of the running puzzle: handles the intro reveal animation, cursor
    // movement, digit entry, solve request, timer, conflict marking and the solved feedback.
    private void updatePuzzle() {
        canInteract = true;
        boardDirty = false;
        // Starts at 1 so completion is checked only on frames where select or solve ran
        // countConflicts.
        int result = 1;
        // From animTimer 10 and animFrame 1, the figure steps to frames 2, 3 and 4 after 9, 4 and
        // 4 frames, holds frame 4 for 19 more, and then the reveal starts: 36 frames in all.
        if (animTimer > 0) {
            animTimer--;
            if (animTimer == 1) {
                if (animFrame < 4) {
                    animFrame++;
                    boardDirty = true;
                    if (animFrame == 1) {
                        animTimer = animSpeed / 2;
                    }
                    if (animFrame == 2) {
                        animTimer = animSpeed / 2;
                    }
                    if (animFrame == 3) {
                        animTimer = animSpeed / 2;
                    }
                    if (animFrame == 4) {
                        animTimer = animSpeed * 2;
                        redrawFlags[2] = true;
                    }
                } else {
                    // Ends the intro and arms the reveal; the animTimer == 0 block below runs in
                    // this same call.
                    animTimer = 0;
                    animFrame = 0;
                    revealCountdown = 83;
                    revealRow = 0;
                    revealColumn = 0;
                    boardDirty = true;
                }
            }
        }
        if (animTimer == 0) {
            // Runs once, so paint sees 82 exactly once and draws the board image then; the next
            // frame drops the count to 80 and moves one cell, and 80 moves from cell (0, 0) reach
            // cell (8, 8) at countdown 1.
            if (revealCountdown > 81) {
                revealCountdown--;
            }
            if (revealCountdown > 0 && revealCountdown <= 81) {
                revealCountdown--;
                revealColumn++;
                if (revealColumn == 9) {
                    revealColumn = 0;
                    revealRow++;
                }
                // At 0 the full board is painted, and input starts to count in this same call.
                if (revealCountdown == 0) {
                    boardDirty = true;
                }
            }
            if (revealCountdown == 0 && !paused && !puzzleSolved) {
                // Cursor at first index 2 sits at x = 6 + 2 * 13 = 32; the bounds keep both
                // indices within 0 to 8.
                if (pressRight == 1 && cursorRow < 8) {
                    cursorX += cellWidth;
                    cursorRow++;
                    boardDirty = true;
                }
                if (pressLeft == 1 && cursorRow > 0) {
                    cursorX -= cellWidth;
                    cursorRow--;
                    boardDirty = true;
                }
                if (pressDown == 1 && cursorCol < 8) {
                    cursorY += cellHeight;
                    cursorCol++;
                    boardDirty = true;
                }
                if (pressUp == 1 && cursorCol > 0) {
                    cursorY -= cellHeight;
                    cursorCol--;
                    boardDirty = true;
                }
                // A cursor move recomputes the marks for the new cell; on a given cell all marks
                // are cleared instead.
                if (boardDirty) {
                    if (givenMask[cursorRow][cursorCol] != 0) {
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 9; col++) {
                                conflictMarks[row][col] = 0;
                            }
                        }
                    } else {
                        countConflicts(cursorRow, cursorCol);
                    }
                }
                if (solveRequested == 1) {
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            board[row][col] = solution[row][col];
                        }
                    }
                    result = countConflicts(0, 0);
                    boardDirty = true;
                }
                if (leftSoftPressed == 1) {
                    // Given cells cannot be cleared, but the board is still redrawn.
                    if (givenMask[cursorRow][cursorCol] == 0) {
                        board[cursorRow][cursorCol] = 0;
                    }
                    boardDirty = true;
                }
                if (selectPressed == 1) {
                    if (givenMask[cursorRow][cursorCol] == 0) {
                        // A cell value cycles from 1 to 9 and then back to 1. Clearing a cell to 0
                        // needs the left soft key instead.
                        board[cursorRow][cursorCol]++;
                        if (board[cursorRow][cursorCol] > 9) {
                            board[cursorRow][cursorCol] = 1;
                        }
                    }
                    // Runs even on a given cell, so select there can still complete the puzzle.
                    result = countConflicts(cursorRow, cursorCol);
                    boardDirty = true;
                    redrawFlags[1] = true;
                }
                if (timerEnabled) {
                    updateTimer();
                }
                // Code 0 means the board is full and free of duplicates.
                if (result == 0) {
                    puzzleSolved = true;
                    // Only timed games (game mode 2) record a best time. Times are compared in
                    // seconds, for example 1:05 is 65. The first solve always becomes the record.
                    if (gameMode == 2) {
                        int improved = 0;
                        int levelIndex = level + 1;
                        int currentTime = secondsUnit + secondsTens * 10 + minutesUnit * 60 + minutesTens * 60 * 10;
                        int recordTime = bestTimes[levelIndex][0] + bestTimes[levelIndex][1] * 10 + bestTimes[levelIndex][2] * 60 + bestTimes[levelIndex][3] * 60 * 10;
                        if (solvedLevels[gameMode - 1][levelIndex] && currentTime < recordTime) {
                            improved = 1;
                        }
                        if (!solvedLevels[gameMode - 1][levelIndex]) {
                            improved = 1;
                        }
                        if (improved == 1) {
                            bestTimes[levelIndex][0] = secondsUnit;
                            bestTimes[levelIndex][1] = secondsTens;
                            bestTimes[levelIndex][2] = minutesUnit;
                            bestTimes[levelIndex][3] = minutesTens;
                        }
                    }
                    // Set after the best-time check, because that check reads the earlier flag to
                    // spot a first solve.
                    solvedLevels[gameMode - 1][level + 1] = true;
                    // Starts the 50-frame celebration; cursor and digit input stop while
                    // puzzleSolved is true.
                    feedbackTimer = 50;
                }
            }
        }
        // The figure shows frame 1 at 30, 2 at 20, and 1 at 10 and 0; paint overlays it from 30
        // down and adds message 63 at 0.
        if (feedbackTimer > 0) {
            feedbackTimer--;
            if (feedbackTimer == 30) {
                animFrame = 1;
                boardDirty = true;
            }
            if (feedbackTimer == 20) {
                animFrame = 2;
                boardDirty = true;
            }
            if (feedbackTimer == 10) {
                redrawFlags[4] = true;
                animFrame = 1;
                boardDirty = true;
            }
            if (feedbackTimer == 0) {
                animFrame = 1;
                boardDirty = true;
            }
        }
    }

    // Main update dispatcher; called once per frame by the game loop.
    private void update() {
        // Input is read first so this frame's flags reach the logic below.
        readInput();
        frameCounter++;
        if (screenId == 1) {
            updatePuzzle();
        } else {
            updateScreen();
        }
    }

    // Draws the small "menu" button at the bottom right (arrow during a puzzle, back icon elsewhere).
    private void drawMenuButton(Graphics graphics) {
        if (screenId == 1) {
            graphics.drawImage(menuArrowImage, screenWidth - 40, screenHeight - 10, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backImage, screenWidth - 16, screenHeight - 26, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the back navigation icon in the bottom left corner.
    private void drawBackIcon(Graphics graphics) {
        graphics.drawImage(backImage, 4, screenHeight - 12, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the delete key icon in the bottom left corner.
    private void drawDeleteButton(Graphics graphics) {
        graphics.drawImage(deleteImage, 10, screenHeight - 10, Graphics.TOP | Graphics.LEFT);
    }

    // Main paint dispatcher: draws the splash screen, the animated board and all menu/UI screens.
    public void paint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The splash is timed here: each paint adds one, and after 40 the music starts if enabled
        // and the main menu opens.
        if (screenId == 10) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1),
                    (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (splashFrames < 40) {
                splashFrames++;
            } else {
                if (musicOn) {
                    soundPlayer.play("/mrsudoku2.mid", 127);
                }
                setScreen(2);
            }
        }
        if (screenId == 1 && revealCountdown > 0) {
            // The board image is drawn once at 82; each later frame draws only the given cell
            // under the reveal position, which is matched with revealColumn against the first
            // index and revealRow against the second.
            if (revealCountdown == 82) {
                graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 9; col++) {
                    if (revealRow == col && revealColumn == row && solution[row][col] > 0
                            && givenMask[row][col] == 1) {
                        if (!gemTheme) {
                            graphics.drawImage(normalDigitImages[solution[row][col]],
                                    cellWidth * row + boardOriginX, cellHeight * col + boardOriginY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(normalGemImages[solution[row][col]],
                                    cellWidth * row + boardOriginX, cellHeight * col + boardOriginY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // Full redraw: a black fill, then either the intro figure or the board with its digits.
        if (screenId == 1 && boardDirty && revealCountdown == 0) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (animTimer > 0) {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int shift = 0;
                // The last intro frame is drawn 9 pixels to the right.
                if (animFrame == 4) {
                    shift = 9;
                }
                graphics.drawImage(shadowImage, centerX - (shadowImage.getWidth() >> 1), 148,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(manImages[animFrame],
                        centerX - (manImages[animFrame].getWidth() >> 1) + shift,
                        150 - manImages[animFrame].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (animTimer == 0) {
                if (showBoard) {
                    graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                drawMenuButton(graphics);
                drawDeleteButton(graphics);
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        // Givens are drawn from solution and player entries from board in green; a
                        // red digit is drawn over a marked given at hintMode 1 or more, and over a
                        // marked entry only at hintMode 2.
                        if (solution[row][col] > 0 && givenMask[row][col] == 1) {
                            if (!gemTheme) {
                                graphics.drawImage(normalDigitImages[solution[row][col]],
                                        cellWidth * row + boardOriginX,
                                        cellHeight * col + boardOriginY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (hintMode > 0 && conflictMarks[row][col] == 1) {
                                    graphics.drawImage(redDigitImages[solution[row][col]],
                                            cellWidth * row + boardOriginX,
                                            cellHeight * col + boardOriginY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                graphics.drawImage(normalGemImages[solution[row][col]],
                                        cellWidth * row + boardOriginX,
                                        cellHeight * col + boardOriginY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (hintMode > 0 && conflictMarks[row][col] == 1) {
                                    graphics.drawImage(redGemImages[solution[row][col]],
                                            cellWidth * row + boardOriginX,
                                            cellHeight * col + boardOriginY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        if (board[row][col] > 0 && givenMask[row][col] == 0) {
                            if (!gemTheme) {
                                graphics.drawImage(greenDigitImages[board[row][col]],
                                        cellWidth * row + boardOriginX,
                                        cellHeight * col + boardOriginY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (hintMode > 1 && conflictMarks[row][col] == 1) {
                                    graphics.drawImage(redDigitImages[board[row][col]],
                                            cellWidth * row + boardOriginX,
                                            cellHeight * col + boardOriginY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                graphics.drawImage(greenGemImages[board[row][col]],
                                        cellWidth * row + boardOriginX,
                                        cellHeight * col + boardOriginY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (hintMode > 1 && conflictMarks[row][col] == 1) {
                                    graphics.drawImage(redGemImages[board[row][col]],
                                            cellWidth * row + boardOriginX,
                                            cellHeight * col + boardOriginY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                if (timerEnabled) {
                    drawText(graphics, "" + minutesTens + minutesUnit + ":" + secondsTens + secondsUnit,
                            centerX, 150, ALIGN_CENTER, 1);
                }
                // Dots sit at the four inner box corners: x = 6 + 39 - 3 = 42 and 6 + 78 - 3 = 81,
                // y = 29 + 36 - 3 = 62 and 29 + 72 - 3 = 98.
                graphics.drawImage(dotImage, boardOriginX + cellWidth * 3 - 3,
                        boardOriginY + cellHeight * 3 - 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(dotImage, boardOriginX + cellWidth * 6 - 3,
                        boardOriginY + cellHeight * 3 - 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(dotImage, boardOriginX + cellWidth * 3 - 3,
                        boardOriginY + cellHeight * 6 - 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(dotImage, boardOriginX + cellWidth * 6 - 3,
                        boardOriginY + cellHeight * 6 - 3, Graphics.TOP | Graphics.LEFT);
                // From feedbackTimer 30 down, the celebration figure covers the board.
                if (puzzleSolved && feedbackTimer <= 30) {
                    graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(shadowImage, centerX - (shadowImage.getWidth() >> 1), 148,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(manImages[animFrame], centerX - (manImages[animFrame].getWidth() >> 1),
                            150 - manImages[animFrame].getHeight(), Graphics.TOP | Graphics.LEFT);
                    if (feedbackTimer == 0) {
                        drawText(graphics, messages[63], centerX, 66, ALIGN_CENTER, 2);
                    }
                }
            }
        }
        // Drawn every frame, using cursorImage2 on given cells; every cursor move sets boardDirty,
        // so the full redraw above runs first in the same paint.
        if (screenId == 1 && animTimer == 0 && !puzzleSolved) {
            if (givenMask[cursorRow][cursorCol] == 1) {
                graphics.drawImage(cursorImage2, cursorX - 1, cursorY - 1, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(cursorImage1, cursorX - 1, cursorY - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (repaintNeeded) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Menu screens get the background image, and every screen except the main menu gets
            // the back icon.
            if (screenId != 1 && screenId != 10) {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (screenId == 2 && continueAvailable) {
                    drawMenuButton(graphics);
                }
                if (screenId != 2) {
                    drawBackIcon(graphics);
                }
                if (screenId == 2 && continueAvailable) {
                    drawText(graphics, messages[1], centerX, 1, ALIGN_CENTER, 2);
                }
            }
            if (screenId == 2) {
                graphics.drawImage(manImages[0], 35, 78, Graphics.TOP | Graphics.LEFT);
                if (menuPage == 1) {
                    drawText(graphics, messages[3], centerX, screenHeight - 9, ALIGN_CENTER, 2);
                }
                if (menuPage == 2) {
                    textOffsetY = 106;
                    drawText(graphics, messages[4], centerX, 16 + textOffsetY, ALIGN_CENTER, 1);
                    drawText(graphics, messages[5], centerX, 25 + textOffsetY, ALIGN_CENTER, 1);
                    drawText(graphics, messages[6], centerX, 34 + textOffsetY, ALIGN_CENTER, 1);
                    drawText(graphics, messages[3], centerX, screenHeight - 9, ALIGN_CENTER, 2);
                }
                if (menuPage == 3) {
                    if (frameCounter % 6 < 3) {
                        // Arrows blink with frameCounter; updateScreen requests the repaints that
                        // show and hide them.
                        drawText(graphics, "<<", 8, screenHeight + textOffsetY, ALIGN_LEFT, 1);
                        drawText(graphics, ">>", screenWidth - 8, screenHeight + textOffsetY, ALIGN_RIGHT, 1);
                    }
                    // Without a suspended puzzle options 2 to 5 are labelled from messages 11 to
                    // 14; with one, option 1 uses message 10 and option 5 message 15.
                    if (!continueAvailable) {
                        textOffsetY = -14;
                        if (menuCursor == 2) {
                            drawText(graphics, messages[11], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 3) {
                            drawText(graphics, messages[12], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 4) {
                            drawText(graphics, messages[13], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 5) {
                            drawText(graphics, messages[14], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                    } else {
                        textOffsetY = -14;
                        if (menuCursor == 1) {
                            drawText(graphics, messages[10], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 2) {
                            drawText(graphics, messages[11], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 3) {
                            drawText(graphics, messages[12], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 4) {
                            drawText(graphics, messages[13], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                        if (menuCursor == 5) {
                            drawText(graphics, messages[15], centerX, screenHeight + textOffsetY, ALIGN_CENTER, 2);
                        }
                    }
                    if (errorFlash > 0) {
                        drawText(graphics, messages[16], centerX, screenHeight + textOffsetY - 10, ALIGN_CENTER, 2);
                    }
                }
            } else if (screenId == 8) {
                drawText(graphics, messages[20], centerX, 66, ALIGN_CENTER, 1);
                drawText(graphics, messages[21], centerX, 76, ALIGN_CENTER, 1);
                // Lanterns sit at x 11, 48 and 85 (centerX 64 minus 53, minus 16, plus 21).
                int buttonOffset = 16;
                menuX0 = centerX - 37 - buttonOffset;
                menuY = 91;
                menuX1 = centerX - buttonOffset;
                menuX2 = centerX + 37 - buttonOffset;
                graphics.drawImage(lanternImage, menuX0, menuY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(lanternImage, menuX1, menuY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(lanternImage, menuX2, menuY, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == 1) {
                    graphics.drawImage(oeWhiteImage, menuX0 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(handImage, menuX0 + 10, menuY + 22, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[22], centerX, screenHeight - 13, ALIGN_CENTER, 1);
                } else {
                    graphics.drawImage(oeBlackImage, menuX0 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                }
                if (menuCursor == 2) {
                    graphics.drawImage(omWhiteImage, menuX1 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(handImage, menuX1 + 10, menuY + 22, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[23], centerX, screenHeight - 13, ALIGN_CENTER, 1);
                } else {
                    graphics.drawImage(omBlackImage, menuX1 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                }
                if (menuCursor == 3) {
                    graphics.drawImage(ohWhiteImage, menuX2 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(handImage, menuX2 + 10, menuY + 22, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[24], centerX, screenHeight - 13, ALIGN_CENTER, 1);
                } else {
                    graphics.drawImage(ohBlackImage, menuX2 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (screenId == 14 || screenId == 11) {
                String heading = messages[25];
                if (gameModeChoice == 2) {
                    heading = messages[26];
                }
                if (screenId == 14) {
                    drawText(graphics, heading, centerX, 5, ALIGN_CENTER, 2);
                }
                if (screenId == 14) {
                    drawText(graphics, messages[27], centerX, 64, ALIGN_CENTER, 1);
                    drawText(graphics, messages[28], centerX, 73, ALIGN_CENTER, 1);
                }
                if (screenId == 11) {
                    drawText(graphics, messages[29], centerX, 64, ALIGN_CENTER, 1);
                    drawText(graphics, messages[30], centerX, 73, ALIGN_CENTER, 1);
                }
                int lineIndex = 0;
                int visibleLines = 6;
                if (menuCursor > levelBase + scrollOffset + visibleLines - 1) {
                    scrollOffset++;
                }
                if (menuCursor < levelBase + scrollOffset) {
                    scrollOffset--;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                int listTop = 75;
                // Line y = 10 * lineIndex + 75, so the six lines fall at 85 to 135.
                for (int line = levelBase + scrollOffset; line < levelBase + visibleLines + scrollOffset; line++) {
                    lineIndex++;
                    int lineStyle;
                    if (menuCursor == line) {
                        lineStyle = 2;
                    } else {
                        lineStyle = 1;
                    }
                    if (lineStyle == 2) {
                        graphics.setColor(128, 128, 255);
                        graphics.fillRect(3, 10 * lineIndex + listTop - 1, screenWidth - 6, 10);
                    }
                    drawText(graphics, messages[31] + line, 4, 10 * lineIndex + listTop, ALIGN_LEFT, lineStyle);
                    // The first index of solvedLevels comes from gameModeChoice, which is 1 or 2 here:
                    // initGame starts it at 1 and screen 15 sets it.
                    if (solvedLevels[gameModeChoice - 1][line]) {
                        if (gameModeChoice == 2) {
                            // The best time shows as mm:ss from the stored digits, highest digit
                            // first.
                            drawText(graphics,
                                    messages[32] + " " + bestTimes[line][3] + bestTimes[line][2] + ":"
                                            + bestTimes[line][1] + bestTimes[line][0],
                                    screenWidth - 4, 10 * lineIndex + listTop, ALIGN_RIGHT, lineStyle);
                        } else {
                            drawText(graphics, messages[33], screenWidth - 4, 10 * lineIndex + listTop, ALIGN_RIGHT,
                                    lineStyle);
                        }
                    } else {
                        drawText(graphics, "...", screenWidth - 4, 10 * lineIndex + listTop, ALIGN_RIGHT, lineStyle);
                    }
                }
            } else if (screenId == 15) {
                drawText(graphics, messages[35], centerX, 66, ALIGN_CENTER, 1);
                drawText(graphics, messages[36], centerX, 76, ALIGN_CENTER, 1);
                int buttonOffset = 16;
                // Two lanterns at x 25 and 71.
                menuX0 = centerX - 23 - buttonOffset;
                menuY = 91;
                menuX1 = centerX + 23 - buttonOffset;
                graphics.drawImage(lanternImage, menuX0, menuY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(lanternImage, menuX1, menuY, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == 1) {
                    graphics.drawImage(gcWhiteImage, menuX0 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(handImage, menuX0 + 10, menuY + 22, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[25], centerX, screenHeight - 13, ALIGN_CENTER, 1);
                } else {
                    graphics.drawImage(gcBlackImage, menuX0 + 6, menuY + 8, Graphics.TOP | Graphics.LEFT);
                }
                if (menuCursor == 2) {
                    graphics.drawImage(gtWhiteImage, menuX1 + 7, menuY + 8, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(handImage, menuX1 + 10, menuY + 22, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, messages[26], centerX, screenHeight - 13, ALIGN_CENTER, 1);
                } else {
                    graphics.drawImage(gtBlackImage, menuX1 + 7, menuY + 8, Graphics.TOP | Graphics.LEFT);
                }
            } else if (screenId == 4) {
                drawText(graphics, messages[40], centerX, 64, ALIGN_CENTER, 2);
                textOffsetY = 60;
                for (int item = 0; item < 7; item++) {
                    int itemX = 1;
                    int itemAlign = ALIGN_LEFT;
                    // Help line 125 is always centred, and lines 11 and 12 are centred in German.
                    if (item + (helpPage - 1) * 7 == 125) {
                        itemX = centerX;
                        itemAlign = ALIGN_CENTER;
                    }
                    if (languageCode == -1 && item + (helpPage - 1) * 7 == 11) {
                        itemX = centerX;
                        itemAlign = ALIGN_CENTER;
                    }
                    if (languageCode == -1 && item + (helpPage - 1) * 7 == 12) {
                        itemX = centerX;
                        itemAlign = ALIGN_CENTER;
                    }
                    drawText(graphics, helpTexts[item + (helpPage - 1) * 7], itemX, 20 + 8 * item + textOffsetY,
                            itemAlign, 1);
                }
                if (helpPage > 1) {
                    drawText(graphics, "<<", 20, 146, ALIGN_LEFT, 1);
                }
                drawText(graphics, messages[41] + " " + helpPage, centerX, 146, ALIGN_CENTER, 1);
                if (helpPage < 18) {
                    drawText(graphics, ">>", 108, 146, ALIGN_RIGHT, 1);
                }
            } else if (screenId == 5) {
                textOffsetY = -3;
                int labelX = 4;
                drawText(graphics, messages[42], centerX, 66, ALIGN_CENTER, 1);
                graphics.setColor(128, 128, 255);
                // The bar's y is 8 * menuCursor + 76, one pixel above its row's text at 8 *
                // menuCursor + 77; items 5 to 7 are centred, so their bar is narrower.
                if (menuCursor < 5) {
                    graphics.fillRect(2, 8 * menuCursor + textOffsetY - 1 + 80, screenWidth - 4, 10);
                } else {
                    graphics.fillRect(22, 8 * menuCursor + textOffsetY - 1 + 80, screenWidth - 44, 10);
                }
                int highlight1;
                if (menuCursor == 1) {
                    highlight1 = 2;
                } else {
                    highlight1 = 1;
                }
                drawText(graphics, messages[44], labelX, 88 + textOffsetY, ALIGN_LEFT, highlight1);
                int highlight2;
                if (menuCursor == 2) {
                    highlight2 = 2;
                } else {
                    highlight2 = 1;
                }
                drawText(graphics, messages[46], labelX, 96 + textOffsetY, ALIGN_LEFT, highlight2);
                int highlight3;
                if (menuCursor == 3) {
                    highlight3 = 2;
                } else {
                    highlight3 = 1;
                }
                drawText(graphics, messages[47], labelX, 104 + textOffsetY, ALIGN_LEFT, highlight3);
                int highlight4;
                if (menuCursor == 4) {
                    highlight4 = 2;
                } else {
                    highlight4 = 1;
                }
                drawText(graphics, messages[48], labelX, 112 + textOffsetY, ALIGN_LEFT, highlight4);
                int highlight5;
                // Uses the same cursor value as highlight1, so a row's label and its value
                // highlight together.
                if (menuCursor == 1) {
                    highlight5 = 2;
                } else {
                    highlight5 = 1;
                }
                if (musicOn) {
                    drawText(graphics, messages[49], screenWidth - labelX, 88 + textOffsetY, ALIGN_RIGHT, highlight5);
                } else {
                    drawText(graphics, messages[50], screenWidth - labelX, 88 + textOffsetY, ALIGN_RIGHT, highlight5);
                }
                int highlight6;
                if (menuCursor == 2) {
                    highlight6 = 2;
                } else {
                    highlight6 = 1;
                }
                if (languageCode == -1) {
                    drawText(graphics, messages[51], screenWidth - labelX, 96 + textOffsetY, ALIGN_RIGHT, highlight6);
                } else {
                    drawText(graphics, messages[52], screenWidth - labelX, 96 + textOffsetY, ALIGN_RIGHT, highlight6);
                }
                int highlight7;
                if (menuCursor == 3) {
                    highlight7 = 2;
                } else {
                    highlight7 = 1;
                }
                if (gemTheme) {
                    drawText(graphics, messages[53], screenWidth - labelX, 104 + textOffsetY, ALIGN_RIGHT, highlight7);
                } else {
                    drawText(graphics, messages[54], screenWidth - labelX, 104 + textOffsetY, ALIGN_RIGHT, highlight7);
                }
                int highlight8;
                if (menuCursor == 4) {
                    highlight8 = 2;
                } else {
                    highlight8 = 1;
                }
                if (hintMode == 0) {
                    drawText(graphics, messages[55], screenWidth - labelX, 112 + textOffsetY, ALIGN_RIGHT, highlight8);
                }
                if (hintMode == 1) {
                    drawText(graphics, messages[56], screenWidth - labelX, 112 + textOffsetY, ALIGN_RIGHT, highlight8);
                }
                if (hintMode == 2) {
                    drawText(graphics, messages[58], screenWidth - labelX, 112 + textOffsetY, ALIGN_RIGHT, highlight8);
                }
                int highlight9;
                if (menuCursor == 5) {
                    highlight9 = 2;
                } else {
                    highlight9 = 1;
                }
                drawText(graphics, messages[59], centerX, 120 + textOffsetY, ALIGN_CENTER, highlight9);
                int highlight10;
                if (menuCursor == 6) {
                    highlight10 = 2;
                } else {
                    highlight10 = 1;
                }
                drawText(graphics, messages[40], centerX, 128 + textOffsetY, ALIGN_CENTER, highlight10);
                int highlight11;
                if (menuCursor == 7) {
                    highlight11 = 2;
                } else {
                    highlight11 = 1;
                }
                drawText(graphics, messages[60], centerX, 136 + textOffsetY, ALIGN_CENTER, highlight11);
            } else if (screenId == 9) {
                drawText(graphics, messages[60], centerX, 66, ALIGN_CENTER, 2);
                textOffsetY = 20;
                drawText(graphics, "MR.SUDOKU", centerX, 60 + textOffsetY, ALIGN_CENTER, 1);
                drawText(graphics, "(V1.0)", centerX, 69 + textOffsetY, ALIGN_CENTER, 1);
                drawText(graphics, "(C) 2005 STUDIO", centerX, 79 + textOffsetY, ALIGN_CENTER, 1);
                drawText(graphics, messages[62], centerX, 94 + textOffsetY, ALIGN_CENTER, 2);
                drawText(graphics, "SUPPORT@STUDIO.EXAMPLE", centerX, 105 + textOffsetY, ALIGN_CENTER, 1);
                drawText(graphics, "WWW.STUDIO.EXAMPLE", centerX, 114 + textOffsetY, ALIGN_CENTER, 1);
            } else if (screenId == 13) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(128, 128, 255);
                // The bar's y is 10 * menuCursor + 70, covering the option text at centerY + 1 =
                // 81 or centerY + 11 = 91.
                graphics.fillRect(22, 10 * menuCursor + centerY + 1 - 11, screenWidth - 44, 10);
                drawText(graphics, messages[46], centerX, centerY - 20, ALIGN_CENTER, 1);
                drawText(graphics, messages[61], centerX, centerY - 10, ALIGN_CENTER, 1);
                drawText(graphics, messages[51], centerX, centerY + 1, ALIGN_CENTER, 1);
                drawText(graphics, messages[52], centerX, centerY + 11, ALIGN_CENTER, 1);
            } else if (screenId == 30) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(128, 128, 255);
                graphics.fillRect(22, 10 * menuCursor + centerY + 1 - 11, screenWidth - 44, 10);
                drawText(graphics, messages[65], centerX, centerY - 20, ALIGN_CENTER, 1);
                drawText(graphics, messages[66], centerX, centerY - 10, ALIGN_CENTER, 1);
                drawText(graphics, messages[67], centerX, centerY + 1, ALIGN_CENTER, 1);
                drawText(graphics, messages[68], centerX, centerY + 11, ALIGN_CENTER, 1);
            }
            // Cleared after drawing so menu screens repaint only when something asks for it again.
            repaintNeeded = false;
        }
    }
}
