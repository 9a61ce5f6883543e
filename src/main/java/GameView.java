/*
 * Runs the screens of a peg-guessing board game: the player fills four slots from a set of
 * colours, submits rows against a secret code and gets exact and colour-only match counts over ten
 * rows. loadNextAsset has to be called step by step until it returns true, because it builds the
 * menus, modes, selections and tables every other method uses. After that, update animates, reads
 * keys through handleInput and runs the logic of screenState, while paint and drawMenu draw it.
 * While the shared box resizes or the board scrolls, isBusy drops keys and update skips game
 * logic. readState and writeState keep settings and score tables in two records.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Names used without qualification, such as DIGIT_WIDTHS, TALLY_TEXT_IDS, STEP_DELTA,
 * STEP_DELTA_ROUND, PEG_COLS, HOLE_COLS and ARROW_RECTS, come from BoardTables, the one type this
 * class implements.
 */
public final class GameView implements BoardTables {

    /**
     * Read only by onKey, where false stops both hidden key sequences from being tracked; nothing
     * in this class assigns it.
     */
    private static boolean codeEnabled = true;

    /**
     * Colours available in each of the six series rounds, indexed by roundIndex. enterMode passes
     * the entry to currentMode.setup, and state 20 draws that many peg images followed by blank
     * frame 10 up to ten places; round 3 (index 2) shows eight colours and two blanks.
     */
    public static final int[] roundColorCounts = new int[] {6, 7, 8, 8, 9, 10};
    /**
     * Each entry is passed to resetRound as repeats for its round.
     */
    public static final boolean[] roundRepeats = new boolean[] {false, false, true, true, true, true};
    /**
     * Frame indices that drawDigits draws left to right for the header timer. drawBoard overwrites
     * slots 1, 2, 4 and 5 with the time on every paint; the array is static, so it holds the last
     * painted time between calls.
     */
    private static final int[] timerDigits = new int[] {10, 0, 0, 11, 0, 0};
    /**
     * This is the width of the header timer when every digit is 0, since drawDigits advances by
     * DIGIT_WIDTHS[frame]. timerX centres that width on x 120.
     */
    private static final int timerWidth = ((4 * DIGIT_WIDTHS[0]) + DIGIT_WIDTHS[11]) + DIGIT_WIDTHS[10];
    private static final int timerX = 120 - (timerWidth >> 1);
    /**
     * X of the two-digit row label 10 in the 19-pixel label column: a width of 12 +
     * DIGIT_WIDTHS[1] is centred by halving the space left over. drawBoard uses x 3 for rows 1 to
     * 9. The local labelX in paint's state 12 shadows this field.
     */
    private static final int labelX = (19 - (12 + DIGIT_WIDTHS[1])) >> 1;
    /**
     * These seven colours read column 0 of PegRenderer.COLORS at the same indices that drawMenu
     * reads through renderer.color for themed menus, so the language menu is drawn with the same
     * colours whatever themeIndex holds.
     */
    private static final int normalRowColor = PegRenderer.COLORS[8][0];
    private static final int normalRowFill = PegRenderer.COLORS[3][0];
    private static final int normalRowEdge = PegRenderer.COLORS[5][0];
    private static final int selectedRowColor = PegRenderer.COLORS[7][0];
    private static final int selectedRowFill = PegRenderer.COLORS[2][0];
    private static final int selectedRowEdge = PegRenderer.COLORS[5][0];
    private static final int rowDividerColor = PegRenderer.COLORS[6][0];
    /**
     * ARGB colour for each peg value 0 to 9. drawBoard fills the arrow boxes above and below the
     * active slot with the colours before and after its current value.
     */
    private static final int[] pegColors = new int[] {-16735977, -13931572, -1769472, -5054, -13551266, -6974059, -1973791, -62323, -551908, -6396628};
    /**
     * Third Menu argument for each entry of menus, indexed the same way. Every menu here is kind 0
     * or 1; kind 2 is given only to infoMenu, tutorialMenu and tableMenu, and it changes the
     * down-arrow limit and soft keys in drawMenu and the back handling in onMenuSelect.
     */
    private static final int[] menuKinds = new int[] {0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0};
    /**
     * Title string id of each menu. Every entry is non-negative, so the >= 0 test in step 11 gives
     * each menu a title.
     */
    private static final int[] menuTitleIds = new int[] {19, 7, 9, 12, 13, 14, 2, 5, 32, 17, 18};
    /**
     * Name ids of the six board themes. They fill menu 5 at load, and openMenu(5) writes them back
     * for unlocked entries, replacing string 93 shown for locked ones.
     */
    private static final int[] themeNameIds = new int[] {125, 126, 127, 128, 129, 130};
    /**
     * Entries are string ids. onMenuSelect switches on these ids, not on positions, and menus 7 to
     * 10 share ids 3 and 4.
     */
    private static final int[][] menuItemTextIds = new int[][] {new int[] {6, 7, 8, 12, 14, 25, 9, 15, 16}, new int[] {23, 24}, new int[] {20, 21, 22, 10, 11}, new int[] {27, 28}, new int[] {29, 30, 31}, themeNameIds, new int[] {0, 1}, new int[] {3, 4}, new int[] {3, 4}, new int[] {3, 4}, new int[] {3, 4}};
    /**
     * Icon frame of each theme in menu 5, indexed by theme. drawMenu uses frame 6 for entries
     * above maxTheme, so the seven frames split from menuIcons.png cover the six themes plus the
     * locked icon.
     */
    private static final int[] themeIcons = new int[] {0, 2, 1, 3, 4, 5};

    /**
     * Four peg values that resetRound writes into the tutorial's secret code; paint draws the same
     * values under the hint box during stages 10 to 12.
     */
    private static final int[] TUTORIAL_CODE = new int[] {2, 1, 0, 2};

    /**
     * Simulated key bits for each of the sixteen tutorial stages, null where a stage has no
     * demonstration. update ORs one entry per step into stepFlagsPending, and handleInput reads 1
     * as up, 2 down, 4 left, 8 right, 16 fire, 512 scroll up and 2048 scroll down. Stage 3 presses
     * down three times, then up twice.
     */
    private static final int[][] stepFlags = new int[][] {null, null, null, new int[] {2, 2, 2, 1, 1}, new int[] {8, 8, 4}, new int[] {8, 8, 8, 16}, null, null, null, null, null, null, null, new int[] {512, 512, 2048, 2048}, null, null};
    /**
     * Time in ms that each step waits before the next one. Stage 4 traced: right at once, right
     * again after 800 ms, left after another 800 ms, and 250 ms later stepCounter reaches 3, the
     * flag count, so update calls nextStage.
     */
    private static final int[][] stepDurations = new int[][] {null, null, null, new int[] {800, 800, 800, 800, 800, 250}, new int[] {800, 800, 250}, new int[] {250, 250, 1000, 250}, null, null, null, null, null, null, null, new int[] {800, 800, 800, 250}, null, null};
    /**
     * Starting currentScore for each series round, read by resetRound when currentMode.mode is 1.
     */
    public static final int[] roundScores = new int[] {0, 0, 0, 0, 0, 0};
    /**
     * Default scores copied into the practice and series tables for all ten places in step 11.
     */
    public static final int[] startScores = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * String ids of the ten default names stored beside startScores.
     */
    public static final int[] nameIds = new int[] {166, 167, 168, 169, 170, 171, 172, 173, 174, 175};

    private static final int[] promptTextIds;
    private static final int[] statusTextIds;

    private static final int[][] roundTextIds;

    private static final int[] victoryTextIds;

    private static final int[] tutorialTextIds;
    private static final int[] tipTextIds;

    private static final int[] keyCharIds;

    /**
     * Eight rows of key characters, one per entry of letterKeyCodes. Step 11 builds TypingBox with
     * this array and then fills its rows from keyCharIds, writing into the same array object it
     * passed.
     */
    private static char[][] keyChars = new char[8][];

    private static final int[] letterKeyCodes;

    static {
        // Texts that showPrompt shows in mode 2, indexed by promptIndex. promptIndex stays below
        // promptCycle, which is at most 5, so indices 0 to 4 are used.
        promptTextIds = new int[] {99, 100, 101, 102, 103};
        // Titles of the state 12 tally in mode 2, indexed by the same promptIndex as
        // promptTextIds.
        statusTextIds = new int[] {107, 108, 109, 110, 111};

        // Series texts indexed by roundIndex: row 0 holds the round names, row 1 the quote of
        // state 20, rows 2 and 3 three quotes per round for state 21 (row 3 when
        // boardState.hasFlag(64)), and row 4 the quote for a row that passes isValid but not
        // isAllowed.
        roundTextIds = new int[5][];
        roundTextIds[0] = new int[] {39, 40, 41, 42, 43, 44};
        roundTextIds[1] = new int[] {45, 46, 47, 48, 49, 50};
        roundTextIds[2] = new int[] {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68};
        roundTextIds[3] = new int[] {69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86};
        roundTextIds[4] = new int[] {87, 88, 89, 90, 91, 92};

        // Victory texts of state 22, indexed by maxTheme - 2. maxTheme starts at 1 and is raised
        // before victoryPending is set, so the first victory reads index 0.
        victoryTextIds = new int[] {121, 122, 123, 124};

        // The six pages of showInfo(4), indexed by tutorialPage, which onMenuSelect wraps from 5
        // back to 0.
        tutorialTextIds = new int[] {136, 137, 138, 139, 140, 141};
        // Hint text of each tutorial stage 0 to 15. Stages 3, 4, 5, 13 and 14 call Main.format(142
        // + stageIndex, parts) instead, and 142 + stageIndex is the id this table holds for those
        // stages.
        tipTextIds = new int[] {142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157};
        // Ids of the strings whose characters fill keyChars, one per entry of letterKeyCodes.
        keyCharIds = new int[] {187, 188, 189, 190, 191, 192, 193, 194};
        // Number keys 2 to 9, in the same order as keyChars and keyCharIds, passed to TypingBox
        // for name entry.
        letterKeyCodes = new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
    }

    /**
     * This gives the track passed to playMusic for each themeIndex on returning to play.
     */
    private static final int[] themeTracks = new int[] {4, 1, 0, 2, 5, 3};

    /**
     * Created on first use by randomInt and seeded from the clock.
     */
    private static Random random;
    private GameCanvas2 canvas;
    /**
     * Current screen; update, handleInput and paint each switch on it. Values used: 0 editing a
     * row, 1 feedback holes lighting, 10 and 11 the end-of-round band (10 after four exact
     * matches), 12 score tally, 13 message box, 14 feedback text, 15 row history, 20 and 21 series
     * round intro and outro, 22 victory text, 23 name entry, 24 choosing promptCycle, 30 to 32
     * score tables, 33 after a score request, 34 online place, 60 info text, 69 a non-zero
     * onResult code.
     */
    public int screenState;
    /**
     * State that menu 10's item 4 returns to; set to 0 or 1 when back opens menu 10 during the
     * tutorial.
     */
    private int returnState;
    private long lastTickMillis;
    /**
     * Milliseconds since the previous update, 0 on the first call and after resetTimer; every
     * timer in the class is stepped by it.
     */
    private int frameDelta;
    /**
     * While positive, update counts it down and skips input and state logic; finishRound sets 500
     * ms, select in state 10 sets 1500 ms, and the tally sets 1000 ms between stages.
     */
    private int pauseTimer;
    private StringBuffer timeBuffer = new StringBuffer();
    public int loadStep;
    private PegRenderer[] pegViews;
    /**
     * Index into pegViews that picks the board theme; stored in record 0 and limited to maxTheme
     * by onMenuSelect.
     */
    private int themeIndex;
    private int tutorialPage;
    /**
     * Set when onResult delivers a table; menu 4 then opens the online table directly instead of
     * asking through menu 8.
     */
    private boolean onlineTableLoaded;
    /**
     * Highest series score entered in state 23; beating it sets newRecord, which lets menu 4
     * submit the top series entry. onResult clears newRecord.
     */
    private int bestScore;
    private boolean newRecord;
    /**
     * Set by select at the end of the round-six tally; update's state 21 branch reads it when the
     * series wraps.
     */
    private boolean victoryPending;
    /**
     * currentMode points at practiceMode for modes 0 to 2 and at tutorialMode for mode 3, so a
     * tutorial leaves the practice board in place for restorePractice.
     */
    private GameMode currentMode;
    private GameMode practiceMode;
    private GameMode tutorialMode;
    private Board boardState;
    /**
     * The four slots being edited; drawBoard draws them with their offsets in the bottom bar.
     */
    private Selection pegSelection;
    /**
     * Copy of slot edits made outside the tutorial, written back by restorePractice.
     */
    private Selection savedPegSelection;
    /**
     * The last submitted row, given a 600 ms animation by applyGuess; drawBoard draws the newest
     * board row from it instead of boardState.rows.
     */
    private Selection placedRow;
    /**
     * Cursor: 0 to 3 select a slot and 4 the submit button; left and right wrap through all five.
     */
    private int sliderIndex;
    /**
     * Exact plus colour-only count of the last guess; applyGuess lights that many feedback holes.
     */
    private int matchCount;
    private int tableReturnMenu;
    /**
     * roundIndex at the moment a series round was lost, kept because finishRound resets roundIndex
     * to 0; state 21 uses it when boardState.hasFlag(64).
     */
    private int previousRound;
    /**
     * 1-based place from onResult, or -1 for none; state 34 reads the online table at onlinePlace
     * - 1.
     */
    private int onlinePlace;
    private int currentScore;
    private int seriesScore;
    /**
     * Play time in ms, counted in states 0 and 15 and capped at 3599000, so the header timer and
     * formatTime stop at 59:59.
     */
    private int elapsedMillis;
    /**
     * Set by back during play; update's state 0 branch then builds the feedback text and opens
     * state 14, whose select or fire clears it.
     */
    private boolean feedbackPending;
    private int remainingRows;
    private int timeLeft;
    /**
     * timeBonusPoints and attemptBonus are the bonus totals of the tally, and timeBonusCount and
     * attemptBonusCount their counted-up values shown in state 12.
     */
    private int timeBonusPoints;
    private int attemptBonus;
    private int timeBonusCount;
    private int attemptBonusCount;
    /**
     * The seriesScore at which tally stage 2 stops; set in mode 1 only.
     */
    private int pointsCap;
    /**
     * Pixel offset of the board view, 0 to 195: 195 is ten 42-pixel rows (420) less the 225-pixel
     * visible area and shows row 1 at the bottom, while 0 shows row 10 at the top.
     */
    private int scrollPos;
    private int scrollStart;
    private int scrollTarget;
    private int scrollRemain;
    /**
     * Length of the current scroll, 250 ms per 42 pixels and at most 500 ms.
     */
    private int scrollDuration;
    private boolean isScrolling;

    /**
     * Per-hole countdowns in ms for the feedback animation of state 1.
     */
    private int[] slotTimers;

    /**
     * Per-hole frame of the newest row: -1 hidden until its timer runs out, then 0, 1 and 2 at 50
     * ms steps; 3 marks a hole with no peg.
     */
    private int[] slotStates;
    private int roundIndex;
    private int maxTheme;
    private int pendingMode;
    /**
     * True while the tutorial runs; it blocks direction, scroll and history keys, the hidden
     * sequences, fire jumping to the button and select opening menu 0.
     */
    private boolean inTutorial;
    /**
     * Tutorial stage 0 to 15; nextStage ends the tutorial when it reaches 16.
     */
    private int stageIndex;
    /**
     * First hint line shown, moved on five lines at a time by advanceHint.
     */
    private int hintScroll;
    private int hintLineCount;

    /**
     * Bits from stepFlags not yet acted on; handleInput clears it after a handled frame.
     */
    private int stepFlagsPending;
    /**
     * Index of the current demonstration step, -1 before the first.
     */
    private int stepCounter;
    private int stepTimer;

    /**
     * While positive, isBusy reports busy and keys are dropped; update counts it down.
     */
    private int shakeTimer;
    private int blinkTimer;
    /**
     * Milliseconds banked for the tally; each counted step uses up its share, 3 ms per time point
     * and 80 ms per 20 attempt points.
     */
    private int scoreAccumulator;
    /**
     * Tally stage: 0 time bonus, 1 attempt bonus, 2 series total (mode 1 only), 3 finished and
     * waiting for select.
     */
    private int scoreStage;
    /**
     * Countdown to the next random peg flash, 3000 to 5999 ms.
     */
    private int flashDelay;
    /**
     * Progress through each of the two sequences of GameCanvas.KEY_SEQUENCES.
     */
    private int[] keyPos;
    /**
     * True while a tutorial demonstration plays; keys come from stepFlags instead of the player,
     * and paint hides the soft keys.
     */
    private boolean showingSteps;
    private boolean busyFlag;

    /**
     * Text being shown; messageLines holds its wrapped lines for drawLines and showInfo.
     */
    private String messageText;

    private String titleText;

    private String[] messageLines;

    /**
     * Indexed like menuTitleIds; infoMenu, tutorialMenu and tableMenu are separate menus whose
     * items or titles change at runtime.
     */
    private Menu[] menus;

    private Menu infoMenu;

    private Menu tableMenu;

    private Menu languageMenu;

    private Menu tutorialMenu;

    /**
     * Menu that update passes to the canvas in states 30, 31, 32 and 60.
     */
    private Menu activeMenu;
    public static Sprite[] menuArrowImages;

    /**
     * Passed to canvas.setMenu by the next update in states 30 to 60 and then cleared, so only
     * that first call animates.
     */
    private boolean menuAnimating;

    /**
     * Remaining time of a peg flash; drawBoard draws flashRow and flashPeg with state 1 for themes
     * 2 to 5 while it is positive.
     */
    private int flashTimer;

    private int flashPeg;

    private int flashRow;
    /**
     * Height in pixels of the band of states 10 and 11, grown from 0 to 36.
     */
    private int slideOffset;
    private TypingBox typingBox;
    /**
     * Current box size, drawn by drawCurrentBox; 1 × 1 is a closed box, which several update
     * branches wait for.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Size at the start of the move, interpolated toward targetWidth and targetHeight.
     */
    private int startWidth;
    private int startHeight;
    private int targetWidth;
    private int targetHeight;

    /**
     * Remaining ms of the 300 ms box move.
     */
    private int moveTimer;

    private boolean moving;
    /**
     * Y of the first message line; setState centres messageLines with it, and for info menus it is
     * an offset added to 173.
     */
    private int textY;
    private int promptIndex;
    private int promptCycle;

    /**
     * Growth per update of slideOffset; it rises by 2 every update, so the band opens faster and
     * faster.
     */
    private int slideSpeed;

    /**
     * Top of the band, kept at 80 - slideOffset / 2 so the band stays centred on y 80.
     */
    private int slideY;

    /**
     * Table row drawn in the highlight colour; -1 for none.
     */
    private int highlightIndex;
    /**
     * Set once the band is fully open; texts and select are active only then.
     */
    private boolean revealDone;

    /**
     * Set by select during the tally; the counting loops then finish in one update and the pauses
     * between stages are dropped.
     */
    private boolean fastForward;
    /**
     * Blink phase of the submit button in state 0.
     */
    private boolean blinkOn;

    /**
     * Set when the first hidden sequence submits the secret; the state 10 tally then awards no
     * bonus.
     */
    private boolean answerGiven;

    /**
     * Ten scores per table, highest first, as findSlot and insertScore expect; the names arrays
     * run in parallel.
     */
    private int[] practiceScores;
    private int[] seriesScores;
    private int[] onlineScores;
    private String[] practiceNames;
    private String[] seriesNames;
    private String[] onlineNames;
    private String lastName;

    /**
     * Title sprites are dropped by releaseImages; the others stay for the life of the view.
     */
    private Sprite titleBackground;
    private Sprite titleForeground;

    private Sprite menuBackground;
    private Sprite[] pegImages;
    private Sprite[] miniPegImages;
    private Sprite[] facialImages;
    private Sprite[] sliderArrowImages;
    private Sprite[] numberImages;
    private Sprite[] menuIconImages;
    private Sprite[] tutorialIconImages;

    /**
     * Only the menu arrow sprites are loaded here; everything else waits for loadNextAsset.
     */
    public GameView(GameCanvas2 canvas) {
        this.loadStep = 0;
        // -1 means no table is shown, and update skips its menu logic while it stays at -1.
        this.tableReturnMenu = -1;
        this.maxTheme = 1;
        this.highlightIndex = -1;
        this.promptIndex = 0;
        // promptCycle stays between 2 and 5.
        this.promptCycle = 2;
        this.pegViews = new PegRenderer[6];
        this.slotTimers = new int[4];
        this.slotStates = new int[4];
        this.facialImages = new Sprite[6];
        this.keyPos = new int[2];
        this.newRecord = false;
        this.practiceScores = new int[10];
        this.seriesScores = new int[10];
        this.onlineScores = new int[10];
        this.practiceNames = new String[10];
        this.seriesNames = new String[10];
        this.onlineNames = new String[10];
        this.lastName = "";

        this.canvas = canvas;
        menuArrowImages = new Sprite("menuarrows.png").split(2);
    }

    /**
     * Target offset that puts the 0-based row at the top of the view: row 9 gives 0 and row 5
     * gives 168, while rows 4 and below give more than 195 and are clamped to the bottom.
     */
    private void scrollToRow(int row) {
        scrollTo((10 - (row + 1)) * 42);
    }

    /**
     * Relative scroll; scrollTo clamps the result, so a 42-pixel step near either end can stop
     * short.
     */
    private void scrollBy(int delta) {
        scrollTo(scrollPos + delta);
    }

    /**
     * Starts an animated scroll from scrollPos; updateAnimations then moves scrollPos linearly
     * toward the target over scrollDuration.
     */
    private void scrollTo(int target) {
        if (target < 0) {
            target = 0;
        } else if (target > 195) {
            target = 195;
        }

        scrollStart = scrollPos;
        scrollTarget = target;
        int dist;
        // A zero distance returns before isScrolling is set, so updateAnimations never divides by a
        // zero scrollDuration. Any distance of 1 or more gives a duration of at least 5 ms.
        if ((dist = target - scrollPos) == 0) {
            return;
        }
        if (dist < 0) {
            dist = -dist;
        }
        // 250 ms per 42 pixels: one row takes 250 ms, and the full 195 pixels would take 1160 ms,
        // so it is capped at 500.
        scrollDuration = dist * 250 / 42;
        if (scrollDuration > 500) {
            scrollDuration = 500;
        }
        scrollRemain = scrollDuration;
        isScrolling = true;
    }

    /**
     * Call once per loading step until it returns true. Step 0 loads the base images, steps 1 to 6
     * load the six PegRenderers' themes through the default branch, and steps 7 to 11 load the
     * rest, with step 11 returning true. Stop calling after that, because the default branch only
     * handles steps 1 to 6.
     */
    public final boolean loadNextAsset() {
        boolean done = false;
        int i;
        switch (loadStep) {
            case 0: {
                GameCanvas2.loadResourcePak(0);
                PegRenderer.loadImages();
                // The six renderers exist from here on, so steps 1 to 6 can each call loadTheme on
                // pegViews[loadStep - 1].
                for (i = 6; --i >= 0;) {
                    pegViews[i] = new PegRenderer(i);
                }
                menuBackground = new Sprite("menuScreen.png");
                titleForeground = new Sprite("titlefore.png");
                canvas.handleScene(null, 0);
                titleBackground = new Sprite("titleScreen.png");
                break;
            }
            case 7: {
                GameCanvas2.loadResourcePak(1);
                for (i = 0; i < 6; i++) {
                    facialImages[i] = new Sprite(new StringBuffer().append("facials").append(i).append(".png").toString());
                }
                break;
            }
            case 8: {
                menuIconImages = new Sprite("menuIcons.png").split(7);
                numberImages = new Sprite("numbers.png").split(12);
                break;
            }
            case 9: {
                miniPegImages = new Sprite("miniScorePegs.png").split(3);
                pegImages = new Sprite("preroundPegs.png").split(11);
                sliderArrowImages = new Sprite("sliderArrows.png").split(2);
                break;
            }
            case 10: {
                tutorialIconImages = new Sprite("tutorialIcons.png").split(2);
                break;
            }
            case 11: {
                // Menu titles and items are read from Main.strings, so the strings have to be
                // loaded by this step.
                menus = new Menu[11];
                int i2;
                String[] strings;
                int j;
                for (i2 = 11; --i2 >= 0;) {
                    String title = null;
                    if (menuTitleIds[i2] >= 0) {
                        title = Main.strings[menuTitleIds[i2]];
                    }
                    strings = new String[j = menuItemTextIds[i2].length];
                    while (--j >= 0) {
                        strings[j] = Main.strings[menuItemTextIds[i2][j]];
                    }
                    menus[i2] = new Menu(title, strings, menuKinds[i2]);
                }
                // infoMenu and tutorialMenu start empty; showInfo fills their items with wrapped
                // lines.
                infoMenu = new Menu(null, new String[0], 2);
                tutorialMenu = new Menu(null, new String[0], 2);
                // Two separate modes, so the tutorial can run without replacing a game in
                // progress.
                practiceMode = new GameMode(this);
                tutorialMode = new GameMode(this);
                pegSelection = new Selection(4);
                savedPegSelection = new Selection(4);
                placedRow = new Selection(4);
                // Practice and series tables start from startScores and the default names; the
                // online table starts at 0 with empty names.
                for (i = 10; --i >= 0;) {
                    practiceScores[i] = startScores[i];
                    seriesScores[i] = startScores[i];
                    onlineScores[i] = 0;
                    practiceNames[i] = Main.strings[nameIds[i]];
                    seriesNames[i] = Main.strings[nameIds[i]];
                    onlineNames[i] = "";
                }
                tableMenu = new Menu(null, new String[10], 2);
                // typingBox has to exist before readState(in, 1), which calls typingBox.setText;
                // it is created before loadRecord(1) here.
                typingBox = new TypingBox(keyChars, letterKeyCodes, 1000, 8);
                canvas.loadRecord(1);
                // Each row assigned here goes into the array object just passed to TypingBox.
                i = 8;
                while (--i >= 0) {
                    keyChars[i] = Main.strings[keyCharIds[i]].toCharArray();
                }
                done = true;
                break;
            }
            default: {
                GameCanvas2.loadResourcePak(0);
                // loadStep 1 to 6 maps to renderers 0 to 5.
                pegViews[loadStep - 1].loadTheme();
                break;
            }
        }
        // loadStep advances after every step, including the last, so it is 12 once loading is
        // done.
        ++loadStep;
        return done;
    }

    /**
     * Starts a mode with series progress reset; enterMode(1, false) is used instead to continue a
     * series.
     */
    private void selectMode(int mode) {
        enterMode(mode, true);
    }

    /**
     * Sets up currentMode and picks the first screen: mode 0 goes straight to state 0, mode 1
     * opens the round intro (state 20) in a 220 × 133 box, mode 2 opens the promptCycle choice
     * (state 24), and mode 3 starts the tutorial at stage 0 in state 0.
     */
    private void enterMode(int mode, boolean resetProgress) {
        startWidth = 1;
        startHeight = 1;
        switch (mode) {
            case 0: {
                showingSteps = false;
                inTutorial = false;
                // Modes 0 to 2 all use practiceMode, so starting one replaces the board of any
                // other.
                currentMode = practiceMode;
                currentMode.setup(mode, 2, 4, 8, 10);
                resetRound(true);
                setState(0);
                break;
            }
            case 1: {
                showingSteps = false;
                inTutorial = false;
                if (resetProgress) {
                    roundIndex = 0;
                    seriesScore = 0;
                }
                currentMode = practiceMode;
                // The fourth setup argument is 8 for the other modes and
                // roundColorCounts[roundIndex] here, so roundIndex must already hold the round
                // being entered.
                currentMode.setup(mode, 2, 4, roundColorCounts[roundIndex], 10);
                resetRound(roundRepeats[roundIndex]);
                resizeBox(220, 133, 3);
                setState(20);
                break;
            }
            case 2: {
                showingSteps = false;
                inTutorial = false;
                currentMode = practiceMode;
                currentMode.setup(mode, 2, 4, 8, 10);
                promptIndex = 0;
                resetRound(true);
                resizeBox(202, 110, 3);
                setState(24);
                break;
            }
            case 3: {
                currentMode = tutorialMode;
                currentMode.setup(mode, 2, 4, 8, 10);
                resetRound(true);
                // nextStage increments before use, so -1 starts at stage 0; it also sets
                // inTutorial, which makes setState(0) pick track 2.
                stageIndex = -1;
                nextStage();
                setState(0);
                break;
            }
        }
        // playMusic does not restart track 2 when it is already playing.
        if (mode == 3) {
            playMusic(2);
        }
    }

    /**
     * Restarts the board of currentMode and clears the slots, the placed row, the view position
     * and the timer.
     */
    private void resetRound(boolean repeats) {
        currentMode.reset(repeats);
        boardState = currentMode.board();
        sliderIndex = 0;
        pegSelection.reset();
        placedRow.reset();
        // The first flash comes after 3000 to 5999 ms.
        flashDelay = 3000 + randomInt(3000);
        // 195 is the bottom of the board, where row 1 is.
        scrollPos = 195;
        currentScore = 0;
        // Mode 1 starts from roundScores for the round; other modes start from 0.
        if (currentMode.mode == 1) {
            currentScore = roundScores[roundIndex];
        }
        // The tutorial always uses TUTORIAL_CODE as its secret, the same pegs that stages 10 to 12
        // draw on screen.
        if (currentMode.mode == 3) {
            boardState.secret.setCode(TUTORIAL_CODE);
        }
        // Clearing elapsedMillis restarts the header timer and the time bonus.
        elapsedMillis = 0;
    }

    /**
     * Submits pegSelection: copies it into placedRow for the drop animation, scores it against the
     * secret, adds it to the board, scrolls to it and starts the feedback holes in state 1.
     */
    private void applyGuess() {
        placedRow.reset();
        placedRow.begin(pegSelection.pegs, 600);

        int[] answer = boardState.secret.code;
        // countMatches gives the same counts whichever array comes first.
        int feedback = countMatches(pegSelection.pegs, answer, 4);
        boardState.addRow(pegSelection.pegs, feedback);
        scrollToRow(boardState.playedRows - 1);

        // Example: feedback 0x21 (two exact, one colour-only) gives matchCount 3, so holes 0 to 2
        // get timers 200, 400 and 600 ms with state -1, and hole 3 gets state 3 and stays dark.
        matchCount = (feedback & 0xf) + (feedback >> 4);

        // matched slots light up one after another, 200 ms apart
        int delay = 200;
        for (int i = 0; i < 4; i++) {
            boolean hasMatch = i < matchCount;
            slotTimers[i] = hasMatch ? delay : 0;
            slotStates[i] = hasMatch ? -1 : 3;
            delay += 200;
        }
        setState(1);
    }

    /**
     * Ends the round: a feedback() of 64, which is 4 << 4 in countMatches packing, means four
     * exact matches and leads to state 10; anything else to state 11, where a series round also
     * resets roundIndex to 0 and saves record 1.
     */
    private void finishRound() {
        currentMode.end();
        int feedback = boardState.feedback();
        int nextState;
        if (feedback == 64) {
            nextState = 10;
        } else {
            if (currentMode.mode == 1) {
                previousRound = roundIndex;
                roundIndex = 0;
                canvas.saveRecord(1);
            }
            nextState = 11;
        }
        setState(nextState);
        // The band starts closed at y 80 with speed 1; pauseTimer keeps update from growing it for
        // 500 ms.
        slideOffset = 0;
        slideSpeed = 1;
        slideY = 80;
        revealDone = false;
        pauseTimer = 500;
    }

    /**
     * setState(13) sizes the box from messageLines, so the lines are wrapped before the state is
     * set.
     */
    private void showPrompt() {
        messageText = Main.strings[promptTextIds[promptIndex]];
        messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 230);
        setState(13);
    }

    /**
     * Sets the screen, starts its music and prepares its text; each call ends with
     * canvas.setState(20). Texts are centred with textY = centre - lines × 22 / 2: three lines
     * around 145 start at 112.
     */
    private void setState(int newState) {
        screenState = newState;
        switch (newState) {
            case 0: {
                if (inTutorial) {
                    playMusic(2);
                } else {
                    playMusic(themeTracks[themeIndex]);
                }
                break;
            }
            case 10:
            case 11: {
                playMusic(newState == 10 ? 8 : 7);
                messageText = Main.strings[106];
                messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 202);
                textY = 145 - ((messageLines.length * 22) >> 1);
                break;
            }
            case 12: {
                if (currentMode.mode == 2) {
                    titleText = Main.strings[statusTextIds[promptIndex]];
                } else {
                    titleText = Main.strings[104];
                }
                break;
            }
            case 13: {
                int height = messageLines.length * 22;
                textY = 80 - (height >> 1);
                int top;
                // Box height is lines × 22 + 10 but at least 98: three lines (66) get 98 and five
                // lines (110) get 120.
                if (height > 88) {
                    top = height + 10;
                } else {
                    top = 98;
                }
                resizeBox(240, top, 3);
                break;
            }
            // Title is string 165, then n/6, a colon and the round name; the message is the
            // round's quote in double quotes.
            case 20: {
                String roundName = Main.strings[roundTextIds[0][roundIndex]];
                titleText = new StringBuffer()
                        .append(Main.strings[165]).append(" ")
                        .append(roundIndex + 1).append("/")
                        .append(6).append(" : ")
                        .append(roundName).toString();
                messageText = new StringBuffer()
                        .append("\"")
                        .append(Main.strings[roundTextIds[1][roundIndex]])
                        .append("\"")
                        .toString();
                messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 204);
                textY = 187 - ((messageLines.length * 22) >> 1);
                break;
            }
            // Mode 2 shows string 113; other modes pick one of three quotes at random.
            case 21: {
                if (currentMode.mode == 2) {
                    messageText = Main.strings[113];
                } else {
                    int variant = randomInt(3);
                    // roundTextIds[2] and [3] hold three texts per round. Example: round 4 (index
                    // 3) with variant 2 picks entry 11.
                    int textIndex = (((boardState.hasFlag(64) ? previousRound : roundIndex) * 3) + variant);
                    String roundName;
                    if (boardState.hasFlag(64)) {
                        roundName = Main.strings[roundTextIds[0][previousRound]];
                        titleText = new StringBuffer().append(Main.strings[165]).append(" ").append(previousRound + 1).append("/").append(6).append(" : ").append(roundName).toString();
                        messageText = new StringBuffer().append("\"").append(Main.strings[roundTextIds[3][textIndex]]).append("\"").toString();
                    } else {
                        roundName = Main.strings[roundTextIds[0][roundIndex]];
                        titleText = new StringBuffer().append(Main.strings[165]).append(" ").append(roundIndex + 1).append("/").append(6).append(" : ").append(roundName).toString();
                        messageText = new StringBuffer().append("\"").append(Main.strings[roundTextIds[2][textIndex]]).append("\"").toString();
                    }
                }
                messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 204);
                int height = messageLines.length * 22;
                // Mode 2 centres the lines on 233 instead of 204.
                textY = 204 - (height >> 1);
                if (currentMode.mode == 2) {
                    textY = 233 - (height >> 1);
                }
                break;
            }
            case 22: {
                messageText = Main.strings[victoryTextIds[maxTheme - 2]];
                messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 202);
                textY = 228 - ((messageLines.length * 22) >> 1);
                break;
            }
            case 23: {
                messageText = Main.strings[115];
                messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 202);
                playMusic(6);
                break;
            }
        }
        // Runs for every newState, including those without a case above.
        canvas.setState(20);
    }

    /**
     * Advances the tutorial stage and loads its hint into messageLines and a 223 × 136 box, or
     * after stage 15 restores the practice game and opens menu 0.
     */
    private void nextStage() {
        stageIndex++;
        if (stageIndex >= 16) {
            restorePractice();
            openMenu(0);
            return;
        }
        hintScroll = 0;
        inTutorial = true;
        showingSteps = false;
        // These stages fill key names into their text: 3 and 4 get two key labels, 5 one, 13
        // three, and 14 string 134 or 135 depending on GameCanvas2.mirrorKeys.
        if (stageIndex == 3 || stageIndex == 4 || stageIndex == 5 || stageIndex == 13 || stageIndex == 14) {
            String[] parts = {""};
            switch (stageIndex) {
                case 3: {
                    parts = new String[]{GameCanvas2.keyLabels[0], GameCanvas2.keyLabels[1]};
                    break;
                }
                case 4: {
                    parts = new String[]{GameCanvas2.keyLabels[2], GameCanvas2.keyLabels[3]};
                    break;
                }
                case 5: {
                    parts = new String[]{GameCanvas2.keyLabels[4]};
                    break;
                }
                case 13: {
                    parts = new String[]{GameCanvas2.keyLabels[5], GameCanvas2.keyLabels[6], GameCanvas2.keyLabels[7]};
                    break;
                }
                case 14: {
                    parts = new String[1];
                    if (GameCanvas2.mirrorKeys) {
                        parts[0] = Main.strings[134];
                    } else {
                        parts[0] = Main.strings[135];
                    }
                    break;
                }
            }
            messageText = Main.format(142 + stageIndex, parts);
        } else {
            messageText = Main.strings[tipTextIds[stageIndex]];
        }
        // 209 pixels of text fit inside the 223-pixel hint box opened below.
        messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 209);
        hintLineCount = messageLines.length;
        resizeBox(223, 136, 3);
    }

    /**
     * Called on select or fire in the tutorial. Example with 12 lines: hintScroll goes 0, 5, 10;
     * at 10, 10 + 5 is not below 12, so the stage's demonstration starts, or the next stage if the
     * stage has none.
     */
    private void advanceHint() {
        boolean hasMore = false;
        if (hintScroll + 5 < hintLineCount) {
            hasMore = true;
        }
        if (hasMore) {
            hintScroll += 5;
            return;
        }
        // stepTimer 0 makes the next update apply the first step at once.
        int[] steps = stepFlags[stageIndex];
        if (steps != null) {
            showingSteps = true;
            stepTimer = 0;
            stepCounter = -1;
            return;
        }
        nextStage();
    }

    /**
     * Per-frame driver. Order matters: animations first; nothing more while the box moves or the
     * board scrolls; then the pause; then input; then demonstration steps; then a second pause
     * test, because input such as select in state 10 can set pauseTimer; then the current state's
     * logic.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        // The first update after construction or resetTimer gets 0, so time before that call is
        // not counted.
        frameDelta = lastTickMillis == 0L ? 0 : (int) (now - lastTickMillis);
        lastTickMillis = now;
        updateAnimations(frameDelta);
        if (moving || isScrolling) {
            return;
        }
        if (shakeTimer > 0) {
            shakeTimer -= frameDelta;
        }
        if (pauseTimer > 0) {
            pauseTimer -= frameDelta;
            return;
        }
        handleInput();
        if (showingSteps) {
            stepTimer -= frameDelta;
            // Flags applied here are read by handleInput in a later update, since input already
            // ran this frame.
            if (stepTimer <= 0) {
                stepCounter++;
                int[] flags = stepFlags[stageIndex];
                if (stepCounter < flags.length) {
                    stepFlagsPending |= flags[stepCounter];
                    stepTimer = stepDurations[stageIndex][stepCounter];
                } else {
                    nextStage();
                }
            }
        }
        if (pauseTimer > 0) {
            return;
        }
        switch (screenState) {
            case 0: {
                // Builds the text for the last row: the exact count with string 131, a line break
                // when both counts are set, the colour-only count with string 132, or string 133
                // when both are 0; Main.format fills %num%.
                if (feedbackPending) {
                    hintScroll = 0;
                    int fb = boardState.feedbacks[boardState.playedRows - 1];
                    int exact = fb >> 4;
                    int partial = fb & 0xf;
                    messageText = "";
                    if (fb > 0) {
                        if (exact > 0) {
                            messageText = Main.format(Main.strings[131], "%num%", "" + exact);
                            if (partial > 0) {
                                messageText = new StringBuffer().append(messageText).append("\n").toString();
                            }
                        }
                        if (partial > 0) {
                            messageText = new StringBuffer().append(messageText).append(Main.format(Main.strings[132], "%num%", "" + partial)).toString();
                        }
                    } else {
                        messageText = Main.strings[133];
                    }
                    messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 209);
                    textY = 84 - ((messageLines.length * 22) >> 1);
                    resizeBox(223, 120, 3);
                    setState(14);
                }
                elapsedMillis += frameDelta;
                if (elapsedMillis > 3599000) {
                    elapsedMillis = 3599000;
                    break;
                }
                break;
            }
            // Waits for both row animations and, before tutorial stage 8, for the player to
            // advance the hint; each hole's state then steps as described for slotStates.
            case 1: {
                if (pegSelection.isAnimating()) {
                    break;
                }
                if (placedRow.isAnimating()) {
                    break;
                }
                if (inTutorial && stageIndex < 8) {
                    break;
                }
                boolean finished = true;
                for (int i = 0; i < 4; i++) {
                    if (slotStates[i] < 2) {
                        slotTimers[i] -= frameDelta;
                        if (slotTimers[i] <= 0) {
                            slotStates[i]++;
                            slotTimers[i] += 50;
                        }
                        finished = false;
                    }
                }
                if (!finished) {
                    break;
                }
                // Then the round ends if solved or boardState.finished, mode 2 shows its next
                // prompt, or play returns to state 0; sliderIndex goes back to the first slot in
                // each case.
                int fbCheck = boardState.feedback();
                if (fbCheck == 64 || boardState.finished) {
                    finishRound();
                } else if (currentMode.mode == 2) {
                    // promptIndex cycles from 0 to promptCycle - 1, and showPrompt picks
                    // promptTextIds[promptIndex]. promptCycle stays within 2 to 5.
                    promptIndex++;
                    if (promptIndex == promptCycle) {
                        promptIndex = 0;
                    }
                    showPrompt();
                } else {
                    setState(0);
                }
                sliderIndex = 0;
                break;
            }
            case 10:
            case 11: {
                if (revealDone) {
                    if (!pegSelection.isAnimating()) {
                        pegSelection.settle();
                    }
                } else if (slideOffset < 36) {
                    slideOffset += slideSpeed;
                    slideY = 80 - (slideOffset >> 1);
                    slideSpeed += 2;
                } else {
                    revealDone = true;
                }
                break;
            }
            case 12: {
                scoreAccumulator += frameDelta;
                switch (scoreStage) {
                    case 0: {
                        // One time point per 3 banked ms: 400 points take about 1200 ms, or a
                        // single update once fastForward is set.
                        while (timeBonusCount < timeBonusPoints && (scoreAccumulator >= 3 || fastForward)) {
                            timeBonusCount++;
                            currentScore++;
                            scoreAccumulator -= 3;
                        }
                        if (timeBonusCount >= timeBonusPoints) {
                            timeBonusCount = timeBonusPoints;
                            pauseTimer = 1000;
                            if (fastForward) {
                                pauseTimer = 0;
                            }
                            scoreStage++;
                        }
                        break;
                    }
                    case 1: {
                        // Counts 20 at a time; attemptBonus is a multiple of 20, so the count
                        // lands on it exactly.
                        while (attemptBonusCount < attemptBonus && (scoreAccumulator >= 80 || fastForward)) {
                            attemptBonusCount += 20;
                            currentScore += 20;
                            scoreAccumulator -= 80;
                        }
                        if (attemptBonusCount >= attemptBonus) {
                            attemptBonusCount = attemptBonus;
                            // Other modes skip stage 2, since pointsCap is set only in mode 1.
                            if (currentMode.mode == 1) {
                                pauseTimer = 1000;
                                if (fastForward) {
                                    pauseTimer = 0;
                                }
                                scoreStage++;
                            } else {
                                scoreStage += 2;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Stage 2 counts seriesScore up to pointsCap, which only mode 1 sets.
                        while (seriesScore < pointsCap && (scoreAccumulator >= 3 || fastForward)) {
                            ++seriesScore;
                            scoreAccumulator -= 3;
                        }
                        if (seriesScore >= pointsCap) {
                            seriesScore = pointsCap;
                            scoreStage++;
                        }
                        break;
                    }
                }

                // The box reaches 1 × 1 only when select at tally stage 3 calls resizeBox(1,
                // 1, 0). update does not run while the box is moving, so this test sees the
                // closing animation finish, not the opening one.
                if (boxWidth == 1 && boxHeight == 1) {
                    // Mode 0 offers name entry when the score makes the practice table, mode 1
                    // moves to the outro, and mode 2 returns to menu 0.
                    switch (currentMode.mode) {
                        case 0: {
                            highlightIndex = findSlot(practiceScores, currentScore);
                            if (highlightIndex >= 0) {
                                setState(23);
                                resizeBox(224, 54, 3);
                                break;
                            }
                            openMenu(0);
                            break;
                        }
                        case 1: {
                            setState(21);
                            resizeBox(220, 120, 3);
                            break;
                        }
                        case 2: {
                            openMenu(0);
                            break;
                        }
                    }
                }
                break;
            }
            case 13:
            case 20: {
                if (moving) {
                    break;
                }
                // Waits for the close started by select before returning to play.
                if (boxWidth != 1 || boxHeight != 1) {
                    break;
                }
                setState(0);
                break;
            }
            // The history view keeps counting play time.
            case 15: {
                elapsedMillis += frameDelta;
                if (elapsedMillis > 3599000) {
                    elapsedMillis = 3599000;
                }
                break;
            }
            case 21: {
                // Proceeds only after select has asked for a 1 × 1 box; update does not get here
                // until that move ends.
                if (targetWidth != 1 || targetHeight != 1) {
                    break;
                }
                if (!boardState.hasFlag(64)) {
                    // Moving past the sixth round wraps the index to 0 and checks seriesScore
                    // against the second table. When victoryPending was set at the end of round
                    // six, the victory text in state 22 comes first.
                    roundIndex++;
                    if (roundIndex >= 6) {
                        roundIndex = 0;
                        highlightIndex = findSlot(seriesScores, seriesScore);
                        if (victoryPending) {
                            setState(22);
                            resizeBox(224, 120, 3);
                        } else if (highlightIndex >= 0) {
                            setState(23);
                            resizeBox(224, 54, 3);
                        } else {
                            openMenu(0);
                        }
                    } else {
                        // Passing false keeps roundIndex and seriesScore, so the series continues.
                        enterMode(1, false);
                    }
                } else {
                    openMenu(0);
                }
                break;
            }
            case 22: {
                if (boxWidth == 1 && boxHeight == 1) {
                    if (highlightIndex >= 0) {
                        setState(23);
                        resizeBox(224, 54, 3);
                    } else {
                        openMenu(0);
                    }
                }
                break;
            }
            // The name box stays until select in handleInput stores the entry and closes it; then
            // the mode's table opens with tableReturnMenu 0, so any choice there leads back to
            // menu 0.
            case 23: {
                typingBox.tick(frameDelta);
                if (boxWidth == 1 && boxHeight == 1) {
                    showTable(currentMode.mode == 1 ? 31 : 30);
                    tableReturnMenu = 0;
                }
                break;
            }
            // Once the place screen closes, the online table opens.
            case 34: {
                if (boxWidth == 1 && boxHeight == 1) {
                    showTable(32);
                }
                break;
            }
            // Once select has closed the promptCycle box, the first prompt is shown.
            case 24: {
                if (moving) {
                    break;
                }
                if (boxWidth != 1 || boxHeight != 1) {
                    break;
                }
                showPrompt();
                break;
            }
            case 30:
            case 31:
            case 32:
            case 60: {
                // menuAnimating is used once and then cleared.
                canvas.setMenu(activeMenu, menuAnimating);
                menuAnimating = false;
                // tableReturnMenu 4 is set by onResult. The table then goes back to menu 4, and
                // from there to menu 0. Any other value leaves no back target.
                if (tableReturnMenu <= -1) {
                    break;
                }
                if (tableReturnMenu == 4) {
                    activeMenu.backMenu = menus[tableReturnMenu];
                    activeMenu.backMenu.backMenu = menus[0];
                    activeMenu.selectedIndex = 0;
                } else {
                    activeMenu.backMenu = null;
                    activeMenu.selectedIndex = 0;
                }
                break;
            }
        }
    }

    /**
     * Starts a 300 ms box move to the target size. Bit 1 of axis starts the width from 1 and bit 2
     * the height, so axis 3 grows a box from a point, while axis 0 moves from the current size;
     * resizeBox(1, 1, 0) closes a box.
     */
    private void resizeBox(int targetWidth, int targetHeight, int axis) {
        if ((axis & 1) > 0) {
            boxWidth = 1;
        }
        if ((axis & 2) > 0) {
            boxHeight = 1;
        }
        startWidth = boxWidth;
        startHeight = boxHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // Every move lasts 300 ms and is interpolated linearly in updateAnimations.
        moveTimer = 300;
        moving = true;
        canvas.setState(20);
    }

    /**
     * Steps the scroll, the box move, the selection animations and the state 0 flash and blink by
     * delta ms.
     */
    private void updateAnimations(int delta) {
        if (isScrolling) {
            scrollRemain -= delta;
            if (scrollRemain <= 0) {
                scrollPos = scrollTarget;
                isScrolling = false;
            }
        }
        // Example: 42 pixels over 250 ms, 125 ms in, gives scrollStart + 21.
        if (isScrolling) {
            int elapsed = scrollDuration - scrollRemain;
            int dist = scrollTarget - scrollStart;
            scrollPos = scrollStart + ((dist * elapsed) / scrollDuration);
        }
        // In state 14 the feedback box waits until the scroll started by back has ended.
        if (screenState == 14 && isScrolling) {
            return;
        }
        if (moving) {
            moveTimer -= delta;
            if (moveTimer <= 0) {
                startWidth = targetWidth;
                boxWidth = targetWidth;
                startHeight = targetHeight;
                boxHeight = targetHeight;
                moving = false;
            }
        }
        // Once the move ends, start equals target, so dx and dy are 0 and the box keeps the target
        // size.
        int elapsed = 300 - moveTimer;
        int dx = targetWidth - startWidth;
        int dy = targetHeight - startHeight;
        if (dx != 0) {
            boxWidth = startWidth + ((dx * elapsed) / 300);
        }
        if (dy != 0) {
            boxHeight = startHeight + ((dy * elapsed) / 300);
        }
        pegSelection.update(delta);
        placedRow.update(delta);
        if (screenState == 0) {
            flashDelay -= delta;
            if (flashTimer > 0) {
                flashTimer -= delta;
            } else if (flashDelay < 0) {
                flashDelay = 3000 + randomInt(3000);
                flashTimer = 500;
                // Visible rows: with scrollPos 195, minRow is 0 and maxRow 5, capped at
                // playedRows; with no rows played maxRow becomes 0 and randomInt(0) returns 0.
                int minRow = (420 - (scrollPos + 225)) / 42;
                int maxRow = (420 - scrollPos) / 42;
                if (maxRow > boardState.playedRows) {
                    maxRow = boardState.playedRows;
                }
                flashRow = minRow + randomInt(maxRow - minRow);
                flashPeg = randomInt(4);
            }
            // The button is lit for 400 ms and dark for 800 ms.
            blinkTimer -= delta;
            if (blinkTimer < 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkOn ? 400 : 800;
            }
        }
        // State 1 keeps the button lit.
        if (screenState == 1) {
            blinkOn = true;
        }
    }

    /**
     * Draws the current state, then its soft keys unless isBusy or a demonstration holds them
     * back; isBusy also clears pending keys.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int softKeys = 0;
        switch (screenState) {
            case 0:
            case 1: {
                drawBoard(g);

                if (inTutorial) {
                    g.setClip(0, 0, 240, 320);
                    // The hint box is centred on 114, 92, above the bottom bar.
                    drawCurrentBox(g, 114, 92, 3);

                    if (stageIndex >= 10 && stageIndex < 13) {
                        drawBox(g, 81, 168, 66, 21, 20);
                        int x = 84;
                        for (int i = 0; i < 4; i++) {
                            int peg = TUTORIAL_CODE[i];
                            pegImages[peg].drawClipped(g, x, 171);
                            x += 15;
                        }
                    }

                    if (!moving) {
                        int top = 29;
                        int remaining;
                        // Fewer than five remaining lines are centred: three lines move the top
                        // down by 22.
                        if ((remaining = hintLineCount - hintScroll) < 5) {
                            top = 29 + ((5 - remaining) * 22 >> 1);
                        }
                        g.setClip(0, 0, 240, 320);
                        drawLines(g, 114, top, 17, hintScroll, 5);

                        // Icon 0 while more hint lines follow, icon 1 while the demonstration
                        // plays.
                        if (hintScroll + 5 < hintLineCount) {
                            tutorialIconImages[0].drawClipped(g, 105, 141);
                        } else if (showingSteps) {
                            tutorialIconImages[1].drawClipped(g, 105, 141);
                        }
                    }
                }

                break;
            }
            case 10:
            case 11: {
                drawBoard(g);
                g.setClip(0, 0, 240, 320);

                int headerColor = -16749709;
                int fillColor = -16735977;
                // State 11 uses the second colour pair; only state 11 shows string 105, the
                // message and the secret code.
                if (screenState == 11) {
                    headerColor = -4784128;
                    fillColor = -512512;
                }

                g.setColor(headerColor);
                g.fillRect(0, slideY, 240, slideOffset);
                g.setColor(fillColor);
                g.fillRect(0, slideY + 1, 240, slideOffset - 2);
                g.setColor(-16777216);
                // The black line under the band is drawn once it is taller than 1 pixel.
                if (slideOffset > 1) {
                    g.fillRect(0, slideY + slideOffset, 240, 1);
                }
                if (revealDone) {
                    if (screenState == 10) {
                        drawText(g, Main.strings[104], 120, 69, 17, -1);
                    } else {
                        drawText(g, Main.strings[105], 120, 69, 17, -1);
                        drawBox(g, 120, 122, 224, 65, 17);
                        drawLines(g, 120, textY, 17, 0, 0);

                        // The secret's four pegs, 15 pixels apart from x 90.
                        int[] answer = boardState.secret.code;
                        int px = 90;
                        for (int i = 0; i < 4; i++) {
                            int peg = answer[i];
                            pegImages[peg].drawClipped(g, px, 168);
                            px += 15;
                        }
                    }
                }
                break;
            }
            case 12: {
                drawTitle(g, titleText, false);
                drawCurrentBox(g, 120, 228, 3);

                // Mode 1 shows the face image of the round.
                if (currentMode.mode == 1) {
                    facialImages[roundIndex].drawClipped(g, 0, 215);
                }

                if (moving) {
                    break;
                }
                g.setClip(0, 0, 240, 320);

                // Mode 1 lists six tally items and other modes five, in TALLY_TEXT_IDS order.
                int itemCount = 6;
                if (currentMode.mode == 0 || currentMode.mode == 2) {
                    itemCount = 5;
                }

                int py = 172;
                if (currentMode.mode == 1) {
                    py = 161;
                }

                for (int i = 0; i < itemCount; i++) {
                    int id = TALLY_TEXT_IDS[i];
                    String text = Main.strings[id];
                    // Ids 184 and 186 get the time and the row count added to the label.
                    switch (id) {
                        case 184: {
                            text = new StringBuffer().append(text).append(": ").append(formatTime(elapsedMillis)).toString();
                            break;
                        }
                        case 186: {
                            text = new StringBuffer().append(text).append(": ").append(boardState.playedRows).toString();
                            break;
                        }
                    }

                    int value = -1;
                    int labelX = 24;
                    if (currentMode.mode == 1 && i >= 2) {
                        labelX = 79;
                    }
                    drawText(g, text, labelX, py, 20, -16769731);

                    // Ids 185, 36, 34 and 37 show their counters right-aligned at x 221; other ids
                    // show no number.
                    switch (id) {
                        case 185: {
                            value = timeBonusCount;
                            break;
                        }
                        case 36: {
                            value = attemptBonusCount;
                            break;
                        }
                        case 34: {
                            value = currentScore;
                            break;
                        }
                        case 37: {
                            value = seriesScore;
                            break;
                        }
                    }

                    if (value != -1) {
                        drawInt(g, value, 221, py, 24, -16769731);
                    }

                    // Rows are 22 apart plus an extra per item, from STEP_DELTA_ROUND in mode 1 or
                    // STEP_DELTA otherwise.
                    py += (currentMode.mode == 1 ? STEP_DELTA_ROUND[i] : STEP_DELTA[i]) + 22;
                }

                break;
            }
            case 13: {
                drawBoard(g);
                g.setClip(0, 0, 240, 320);
                drawCurrentBox(g, 120, 80, 3);

                // Returns without soft keys while the box still moves.
                if (moving) {
                    return;
                }

                g.setClip(0, 0, 240, 320);
                drawLines(g, 120, textY, 17, 0, 0);
                break;
            }
            case 14: {
                drawBoard(g);
                if (isScrolling) {
                    break;
                }
                g.setClip(0, 0, 240, 320);
                drawCurrentBox(g, 114, 92, 3);

                if (moving) {
                    break;
                }

                g.setClip(0, 0, 240, 320);
                drawLines(g, 114, textY, 17, 0, 0);
                break;
            }
            case 15: {
                drawBoard(g);
                if (!moving) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(-13279070);
                    g.fillRect(68, 31, 106, 213);
                }
                drawCurrentBox(g, 120, 137, 3);

                if (moving) {
                    break;
                }

                // Row 10 is at the top and row 1 at the bottom, 21 pixels each from y 32: pegs,
                // then mini feedback pegs with frame 0 for exact, 1 for colour-only and 2 for
                // empty.
                int[][] rows = boardState.rows;
                int rowY = 32;

                for (int r = 10; --r >= 0; rowY += 21) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(-1);
                    g.fillRect(69, rowY, 103, 21);
                    g.setColor(-5529660);
                    g.fillRect(145, rowY, 1, 21);

                    if (r < boardState.playedRows) {
                        int[] row = rows[r];
                        int colX = 74;
                        int col = 0;
                        while (col < 4) {
                            int peg = row[col];
                            pegImages[peg].drawClipped(g, colX, rowY + 3);
                            colX += 17;
                            col++;
                        }
                        // Exact pegs fill the first positions in PEG_COLS and PEG_ROWS order,
                        // colour-only pegs the next ones.
                        int packed = boardState.feedbacks[r];
                        int exact = packed >> 4;
                        int partial = packed & 0xf;
                        for (int i = 0; i < 4; i++) {
                            int mx = 146 + PEG_COLS[i];
                            int my = rowY + PEG_ROWS[i];
                            int imgIdx = 2;
                            if (exact > 0) {
                                imgIdx = 0;
                                --exact;
                            } else if (partial > 0) {
                                imgIdx = 1;
                                --partial;
                            }
                            miniPegImages[imgIdx].drawClipped(g, mx, my);
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            int mx = 146 + PEG_COLS[i];
                            int my = rowY + PEG_ROWS[i];
                            miniPegImages[2].drawClipped(g, mx, my);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    // No divider under row 1.
                    if (r > 0) {
                        g.setColor(-5529660);
                        g.fillRect(69, rowY + 21 - 1, 103, 1);
                    }
                }
                break;
            }
            case 20: {
                drawTitle(g, titleText, false);
                drawCurrentBox(g, 120, 207, 3);
                facialImages[roundIndex].drawClipped(g, 0, 215);

                if (moving) {
                    break;
                }

                g.setClip(0, 0, 240, 320);
                drawLines(g, 120, textY, 17, 0, 0);
                drawText(g, Main.strings[119], 148, 232, 17, -16769731);

                int count = roundColorCounts[roundIndex];
                int px = 73;
                // Ten places: the round's colours, then blank frame 10.
                for (int i = 0; i < 10; i++) {
                    if (i < count) {
                        pegImages[i].drawClipped(g, px, 255);
                    } else {
                        pegImages[10].drawClipped(g, px, 255);
                    }
                    px += 15;
                }
                break;
            }
            case 21: {
                int headerY;
                if (currentMode.mode == 2) {
                    drawTitle(g, Main.strings[112], false);
                    headerY = 173;
                } else {
                    drawTitle(g, titleText, false);
                    headerY = 144;
                }

                // The centre follows targetHeight, so the top edge settles at headerY once the box
                // is open.
                drawCurrentBox(g, 120, headerY + (targetHeight >> 1), 3);

                if (currentMode.mode == 1) {
                    int idx = roundIndex;
                    if (boardState.hasFlag(64)) {
                        idx = previousRound;
                    }
                    facialImages[idx].drawClipped(g, 0, 215);
                }

                if (moving) {
                    break;
                }
                g.setClip(0, 0, 240, 320);
                drawLines(g, 120, textY, 17, 0, 0);
                break;
            }
            case 22: {
                drawTitle(g, Main.strings[158], false);
                drawCurrentBox(g, 120, 228, 3);

                if (moving) {
                    break;
                }
                g.setClip(0, 0, 240, 320);
                drawLines(g, 120, textY, 17, 0, 0);
                break;
            }
            case 23: {
                drawTitle(g, Main.strings[116], false);
                drawCurrentBox(g, 120, 182, 3);
                drawCurrentBox(g, 120, 269, 3);

                if (moving) {
                    break;
                }

                g.setClip(0, 0, 240, 320);
                // Mode 1 shows and ranks the series score; other modes the current score.
                int score = currentScore;
                int[] scoring = practiceScores;

                if (currentMode.mode == 1) {
                    score = seriesScore;
                    scoring = seriesScores;
                }

                // findSlot gives a 0-based place, shown 1-based.
                int slot = findSlot(scoring, score);
                drawText(g, Main.strings[161], 24, 160, 20, -16769731);
                drawInt(g, score, 216, 160, 24, -16769731);
                drawText(g, Main.strings[162], 24, 182, 20, -16769731);
                drawInt(g, slot + 1, 216, 182, 24, -16769731);
                drawText(g, Main.strings[163], 120, 247, 17, -16769731);
                drawTypingText(g, GameCanvas.LABEL_FONT, 269);
                break;
            }
            case 24: {
                drawTitle(g, Main.strings[8], false);
                drawCurrentBox(g, 120, 228, 3);

                if (moving) {
                    break;
                }
                drawText(g, Main.strings[114], 120, 206, 17, -16769731);
                // promptCycle is drawn between the two arrow boxes.
                drawInt(g, promptCycle, 120, 228, 17, -16769731);

                drawArrowBox(g, 120, 138, 0, -65536);
                drawArrowBox(g, 120, 302, 1, -65536);
                break;
            }
            case 34: {
                drawTitle(g, Main.strings[116], false);
                drawCurrentBox(g, 120, 182, 3);
                drawCurrentBox(g, 120, 269, 3);

                if (moving) {
                    break;
                }

                g.setClip(0, 0, 240, 320);
                drawText(g, Main.strings[161], 24, 160, 20, -16769731);
                // onlinePlace is 1-based, hence onlinePlace - 1.
                drawInt(g, onlineScores[onlinePlace - 1], 216, 160, 24, -16769731);
                drawText(g, Main.strings[162], 24, 182, 20, -16769731);
                drawInt(g, onlinePlace, 216, 182, 24, -16769731);
                drawText(g, Main.strings[164], 120, 247, 17, -16769731);
                drawText(g, onlineNames[onlinePlace - 1], 120, 269, 17, -16769731);
                break;
            }
            case 30:
            case 31:
            case 32:
            case 60: {
                drawTitle(g, activeMenu.title, false);
                drawCurrentBox(g, 120, 228, 3);
                break;
            }
            // States 33 and 69 show only a large title.
            case 33: {
                drawTitle(g, Main.strings[118], true);
                break;
            }
            case 69: {
                drawTitle(g, Main.strings[120], true);
                break;
            }
        }

        // Soft key bits for each state; menu screens set their own in drawMenu.
        switch (screenState) {
            case 0: {
                if (inTutorial) {
                    softKeys = 3;
                } else {
                    softKeys = 4;
                    // State 0 outside the tutorial uses 4, or 12 once a row has been played.
                    if (boardState.playedRows > 0) {
                        softKeys = 12;
                    }
                }
                break;
            }
            case 1: {
                if (inTutorial) {
                    softKeys = 3;
                }
                break;
            }
            case 10:
            case 11: {
                if (revealDone) {
                    softKeys = 2;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 69: {
                softKeys = 2;
                break;
            }
            case 23: {
                if (typingBox.length > 0) {
                    softKeys = 18;
                }
                break;
            }
            case 33:
            case 60: {
                break;
            }
            default: {
                softKeys = 3;
                break;
            }
        }
        // Nothing more is drawn while anything moves or a demonstration runs.
        if (isBusy() || showingSteps) {
            return;
        }
        canvas.drawSoftKeys(g, softKeys);
    }

    /**
     * Draws the play screen: the ten rows scrolled inside y 21 to 246, the bottom bar of slots
     * with the submit slider, the header timer and the scrollbar on the right.
     */
    private void drawBoard(Graphics g) {
        PegRenderer renderer = pegViews[themeIndex];
        g.setColor(-16777216);
        g.setClip(0, 21, 19, 225);
        g.fillRect(0, 21, 19, 225);
        int[][] rows = boardState.rows;
        int[] feedbackPegs = placedRow.pegs;
        // Row i's top is 21 - scrollPos + (9 - i) × 42, because rows are drawn from 10 down to 1.
        int rowY = 21 - scrollPos;
        int i = 10;
        while (--i >= 0) {
            // rows scrolled out of the visible area are skipped
            if (rowY + 42 < 21 || rowY > 246) {
                rowY += 42;
                continue;
            }
            int colX = 19;
            int j = 0;
            while (j < 4) {
                // Column 0, the middle columns and column 3 use cells 0, 1 and 2.
                if (j == 0) {
                    renderer.drawCell(g, colX, rowY, 0);
                } else if (j == 3) {
                    renderer.drawCell(g, colX, rowY, 2);
                } else {
                    renderer.drawCell(g, colX, rowY, 1);
                }
                colX += 42;
                ++j;
            }
            // Rows 1 to 9 draw one digit at x 3 and row 10 draws at labelX; drawNumber with base
            // 10 covers values below 100.
            drawNumber(g, i < 9 ? 3 : labelX, rowY + 12, i + 1, 10, false);
            int j2 = 0;
            int[] row = rows[i];
            // The newest row shows placedRow's pegs so that their placement animation is
            // visible. Every other row reads the board.
            if (i == boardState.playedRows - 1) {
                row = feedbackPegs;
            }
            int colX2 = 40;
            while (j2 < 4) {
                int peg = row[j2];
                int offset = 0;
                if (row == feedbackPegs) {
                    offset = placedRow.offsets[j2];
                }
                // Unplayed rows get no pegs; themes 2 to 5 draw the flashed peg with state 1.
                if (i < boardState.playedRows) {
                    int state = 0;
                    switch (themeIndex) {
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            if (flashTimer > 0 && flashRow == i && flashPeg == j2) {
                                state = 1;
                            }
                            break;
                        }
                    }
                    renderer.drawSlot(g, colX2, rowY + 20, peg, offset, state);
                }
                j2++;
                colX2 += 42;
            }
            renderer.drawMarkerCell(g, 187, rowY);
            // Holes fill with exact pegs first, then colour-only; the newest row takes its frames
            // from slotStates, so its pegs appear one by one, while older rows use frame 2.
            int packed = boardState.feedbacks[i];
            int exact = packed >> 4;
            int partial = packed & 0xf;
            int k = 0;
            while (k < 4) {
                int fx = 187 + HOLE_COLS[k];
                int fy = rowY + HOLE_ROWS[k];
                int type = -1;
                if (exact > 0) {
                    type = 0;
                    --exact;
                } else if (partial > 0) {
                    type = 1;
                    --partial;
                }
                int frame = 2;
                if (row == feedbackPegs) {
                    frame = slotStates[k];
                }
                // Negative frames and holes with no peg are not drawn.
                if (frame >= 0 && type >= 0) {
                    PegRenderer.drawFeedback(g, fx - 4, fy - 6, type, frame);
                }
                k++;
            }
            rowY += 42;
        }
        renderer.drawRowBar(g, 240, 246);
        g.setClip(0, 288, 240, 32);
        g.setColor(renderer.color(0));
        g.fillRect(0, 288, 240, 32);
        // The bottom bar: four slots 42 pixels apart from x 40.
        int colors = currentMode.colorCount;
        int slot = 0;
        int x = 40;
        while (slot < 4) {
            int pegValue = pegSelection.pegs[slot];
            int offsetValue = pegSelection.offsets[slot];
            // Themes 2 to 5 use slot background 0, the others 1.
            int bg = 1;
            switch (themeIndex) {
                case 2:
                case 3:
                case 4:
                case 5: {
                    bg = 0;
                    break;
                }
            }
            renderer.drawSlot(g, x, 281, pegValue, offsetValue, bg);
            if (slot == sliderIndex && screenState == 0) {
                // Neighbour colours wrap: with 8 colours, peg 0 shows 7 above and 1 below, peg 7
                // shows 6 and 0, and a negative value shows 7 and 0.
                int prev = pegValue - 1;
                if (prev < 0) {
                    prev = colors - 1;
                }
                drawArrowBox(g, x, 243, 0, pegColors[prev]);
                int next = pegValue;
                if (pegValue < 0 || ++next >= colors) {
                    next = 0;
                }
                drawArrowBox(g, x, 302, 1, pegColors[next]);
            }
            x += 42;
            ++slot;
        }
        // Slider frame: 3 with the cursor on the button and the row allowed, or in state 1; 1 on
        // the button otherwise; 2 when the row is allowed with the cursor elsewhere; 0 otherwise.
        // Blinking subtracts 1 only on the button, so frames stay in 0 to 3.
        int btnState = 0;
        if (sliderIndex == 4 && boardState.isAllowed(pegSelection.pegs) || screenState == 1) {
            btnState = 3;
        } else if (sliderIndex == 4) {
            btnState = 1;
        } else if (boardState.isAllowed(pegSelection.pegs)) {
            btnState = 2;
        }
        int blinkAdj = 0;
        if (blinkOn && sliderIndex == 4) {
            blinkAdj = -1;
        }
        PegRenderer.drawSlider(g, 193, 266, btnState + blinkAdj);
        g.setClip(0, 0, 240, 21);
        g.setColor(renderer.color(0));
        g.fillRect(0, 0, 240, 20);
        g.setColor(renderer.color(1));
        g.fillRect(0, 20, 240, 1);
        int total = elapsedMillis;
        // Example: 754000 ms (12:34) gives 1, 2, 3, 4. Slots 0 and 3 keep the fixed frames 10 and
        // 11.
        int tensMin = total / 600000;
        total -= tensMin * 600000;
        int minutes = total / 60000;
        total -= minutes * 60000;
        int tensSec = total / 10000;
        total -= tensSec * 10000;
        int seconds = total / 1000;
        timerDigits[1] = tensMin;
        timerDigits[2] = minutes;
        timerDigits[4] = tensSec;
        timerDigits[5] = seconds;
        drawDigits(g, timerX, 1, timerDigits);
        g.setColor(renderer.color(1));
        g.setClip(229, 20, 11, 227);
        g.drawRect(229, 20, 10, 226);
        g.fillRect(230, 32, 9, 1);
        g.fillRect(230, 234, 9, 1);
        // The scrollbar track starts at y 33 and is 201 pixels long.
        g.setColor(-4784128);
        g.fillRect(230, 33, 9, 201);
        // The 107-pixel thumb moves over 94 pixels: scrollPos 0 puts it at 33 and 195 at 127,
        // whose bottom at 234 meets the end of the track.
        int thumbY = 33 + ((94 * scrollPos) / 195);
        g.setColor(-1);
        g.fillRect(230, thumbY, 9, 107);
        g.setColor(-5529660);
        g.fillRect(230, thumbY, 9, 1);
        g.fillRect(230, thumbY + 107 - 1, 9, 1);
        g.setColor(-16777216);
        g.fillRect(230, thumbY + 107, 9, 1);
        sliderArrowImages[1].drawClipped(g, 230, 21);
        sliderArrowImages[0].drawClipped(g, 230, 235);
    }

    /**
     * Draws value in decimal without leading zeros, starting at the place given by base; each
     * place counts how many times divisor can be subtracted. Example 10: the tens place counts 1,
     * then the units place draws 0 because value is 0. The leading place stays below 10 only when
     * value is below 10 × base.
     */
    private void drawNumber(Graphics g, int x, int y, int value, int base, boolean forceDrawZero) {
        int divisor = base;
        int digit = 0;
        int drawn = 0;
        while (divisor > 0) {
            if (value >= divisor) {
                ++digit;
                value -= divisor;
            } else {
                if (digit > 0 || forceDrawZero || value == 0) {
                    // Each digit after the first adds 1 pixel back to the DIGIT_WIDTHS - 1
                    // advance.
                    if (drawn > 0) {
                        x++;
                    }
                    numberImages[digit].drawClipped(g, x, y);
                    x += DIGIT_WIDTHS[digit] - 1;
                    ++drawn;
                }
                divisor /= 10;
                digit = 0;
            }
        }
    }

    /**
     * Draws each frame index in turn, advancing by its width with no gap.
     */
    private void drawDigits(Graphics g, int x, int y, int[] digits) {
        for (int i = 0; i < digits.length; i++) {
            int digit = digits[i];
            numberImages[digit].drawClipped(g, x, y);
            x += DIGIT_WIDTHS[digit];
        }
    }

    /**
     * Draws a 24 × 17 arrow box centred on x with its top at y: the background rectangles of
     * ARROW_RECTS[type] in color, then arrow frame type. Type 0 is the box drawn above a control
     * and 1 the one below.
     */
    private static void drawArrowBox(Graphics g, int x, int y, int type, int color) {
        int w = 24;
        int h = 17;
        x -= 12;
        g.setClip(x, y, w, h);
        g.setColor(color);
        // the table holds x, y, width, height quadruples
        int[] data = ARROW_RECTS[type];
        // The clip keeps the rectangles inside the box.
        for (int i = 0; i < data.length;) {
            int rx = x + data[i++];
            int ry = y + data[i++];
            int rw = data[i++];
            int rh = data[i++];
            g.fillRect(rx, ry, rw, rh);
        }
        menuArrowImages[type].drawClipped(g, x, y);
    }

    /**
     * Draws the entered name centred at x 120 with an underline cursor 23 pixels below y.
     */
    private void drawTypingText(Graphics g, Font font, int y) {
        String text = typingBox.text();
        int width = font.stringWidth(text);
        int x = 120;
        drawText(g, text, x, y, 17, -16769731);
        g.setColor(-16769731);
        int cursorPos = typingBox.cursor;
        int len = text.length();
        x += width >> 1;
        int charWidth = 10;
        // Empty text gives a 10-pixel cursor centred on 120; with the cursor inside the text it
        // sits under the last character; otherwise it follows the text. It is hidden once the
        // cursor reaches maxLength.
        if (cursorPos == 0 && len == 0) {
            x -= 5;
        } else if (cursorPos < len) {
            charWidth = font.charWidth(text.charAt(len - 1));
            x += 1 - charWidth;
        }
        if (cursorPos < typingBox.maxLength) {
            g.fillRect(x, y + 22 + 1, charWidth, 1);
        }
    }

    private void drawCurrentBox(Graphics g, int x, int y, int anchor) {
        drawBox(g, x, y, boxWidth, boxHeight, anchor);
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int anchor) {
        // The anchor bits are Graphics' own. Callers pass 3, HCENTER | VCENTER, to centre the box
        // on (x, y).
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y -= height >> 1;
        }
        // The clip reaches 1 pixel past each side and 2 extra below for the shadow.
        g.setClip(x - 1, y - 1, width + 2, height + 3);
        g.setColor(-16777216);
        // Three shadow lines along the bottom: 1 pixel wider on each side, then flush, then 1
        // pixel narrower and 1 pixel lower.
        int offset = 1;
        int k = 3;
        while (--k >= 0) {
            g.fillRect(x - offset, y + height - offset, width + (offset * 2), 1);
            --offset;
        }
        // Two overlapping frames round the corners, and the two white fills leave the corner
        // pixels out.
        g.setColor(-8953685);
        g.drawRect(x + 1, y - 1, width - 3, height + 1);
        g.drawRect(x - 1, y + 1, width + 1, height - 3);
        g.setColor(-5529660);
        g.drawRect(x + 2, y - 1, width - 5, height + 1);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x - 1, y + 2, width + 1, height - 5);
        g.setColor(-1);
        g.fillRect(x + 1, y, width - 2, height);
        g.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Draws items start to end - 1 of a menu in one of three layouts: score tables with rank, name
     * and score, info or tutorial text lines, or option bars 42 pixels apart with a thicker
     * selected bar. Then it draws the scroll arrows and soft keys.
     */
    public final void drawMenu(Graphics g, Menu menu, int start, int end) {
        drawTitle(g, menu.title, false);
        PegRenderer renderer = pegViews[themeIndex];
        int centerY = 228;
        int totalHeight;
        // The table shown by the shared tableMenu depends on screenState 30, 31 or 32.
        if (menu == tableMenu) {
            String[] names = new String[10];
            int[] scores = new int[10];
            switch (screenState) {
                case 30: {
                    names = practiceNames;
                    scores = practiceScores;
                    break;
                }
                case 31: {
                    names = seriesNames;
                    scores = seriesScores;
                    break;
                }
                case 32: {
                    names = onlineNames;
                    scores = onlineScores;
                    break;
                }
            }
            drawBox(g, 120, 228, boxWidth, boxHeight, 3);
            int ty = 173;
            int i = start;
            while (i < end) {
                // highlightIndex marks the entry just made.
                int color = i == highlightIndex ? -1237980 : -16769731;
                drawInt(g, i + 1, 24, ty, 17, color);
                drawText(g, names[i], 40, ty, 20, color);
                drawInt(g, scores[i], 222, ty, 24, color);
                ty += 22;
                ++i;
            }
            totalHeight = 120;
        } else if (menu == infoMenu || menu == tutorialMenu) {
            drawBox(g, 120, 228, boxWidth, boxHeight, 3);
            // textY shifts short info texts so they centre; showInfo computes it.
            int ty = 173 + textY;
            int i = start;
            while (i < end) {
                drawText(g, menu.items[i], 120, ty, 17, -16769731);
                ty += 22;
                ++i;
            }
            totalHeight = 120;
        } else {
            if (menu == languageMenu) {
                centerY = 160;
            }
            // Example: three options give 3 × 42 - 20 = 106 pixels, so the first bar is at 228 -
            // 53 = 175.
            totalHeight = (end - start) * 42 - 20;
            int top = centerY - (totalHeight >> 1);

            for (int i = start; i < end; i++) {
                int textColor, outerColor, innerColor;
                int outerThick, innerThick;
                int dividerColor;
                if (menu != languageMenu) {
                    textColor = renderer.color(8);
                    outerColor = renderer.color(3);
                    innerColor = renderer.color(5);
                    outerThick = 2;
                    innerThick = 1;
                    dividerColor = renderer.color(6);
                    if (i == menu.selectedIndex) {
                        textColor = renderer.color(7);
                        outerColor = renderer.color(2);
                        innerColor = renderer.color(4);
                        outerThick = 6;
                        innerThick = 5;
                    }
                } else {
                    textColor = normalRowColor;
                    outerColor = normalRowFill;
                    innerColor = normalRowEdge;
                    outerThick = 2;
                    innerThick = 1;
                    dividerColor = rowDividerColor;
                    if (i == menu.selectedIndex) {
                        textColor = selectedRowColor;
                        outerColor = selectedRowFill;
                        innerColor = selectedRowEdge;
                        outerThick = 6;
                        innerThick = 5;
                    }
                }

                // The colour called innerColor fills the wider band (outerThick) and outerColor
                // the narrower one (innerThick); selection widens them from 2 and 1 to 6 and 5
                // pixels.
                g.setColor(innerColor);
                g.fillRect(0, top - outerThick, 240, 22 + (outerThick << 1));
                g.setColor(outerColor);
                g.fillRect(0, top - innerThick, 240, 22 + (innerThick << 1));
                g.setColor(dividerColor);
                g.fillRect(0, top + 22 + outerThick, 240, 1);

                int iconOffset = 0;
                // Theme entries move their text 13 pixels left so the icon at x 186 fits beside
                // it.
                if (menus != null && menu == menus[5]) {
                    iconOffset = -13;
                    // Entries above maxTheme show icon frame 6. Unlocked entries use themeIcons.
                    int idx = i > maxTheme ? 6 : themeIcons[i];
                    Sprite icon = menuIconImages[idx];
                    icon.drawClipped(g, 186, top - 9);
                    g.setClip(0, 0, 240, 320);
                }
                drawText(g, menu.items[i], 120 + iconOffset, top, 17, textColor);
                top += 42;
            }

        }
        // Highest selectedIndex that still shows the down arrow: size - 1 for option menus, and
        // size minus the rows shown for kind 2. Example: a kind 2 menu of 10 items with 5 shown
        // stops at 5.
        int lastIndex = menu.size();
        if (menu.kind == 2) {
            lastIndex -= end - start;
        } else {
            --lastIndex;
        }

        {
            // Arrows sit 10 pixels beyond the content, above and below.
            int upY = centerY - (10 + (totalHeight >> 1) + 17);
            int downY = centerY + (totalHeight >> 1) + 10 + 2;
            int arrowColor = -65536;
            if (menu.selectedIndex > 0) {
                drawArrowBox(g, 120, upY, 0, arrowColor);
            }
            if (menu.selectedIndex < lastIndex) {
                drawArrowBox(g, 120, downY, 1, arrowColor);
            }
        }

        // Soft key bits: the language menu uses 2. Others add 2 for the theme menu, a table
        // reached from name entry, the tutorial and menus with a label or a kind other than 2
        // (menu 5 excepted), and 1 for menus with a back target or an active game, except menu 10.
        int softKeys = 0;

        if (menu == languageMenu) {
            softKeys = 2;
        } else {
            if (menu == menus[5] && maxTheme > 0) {
                softKeys = 2;
            }
            if (menu == tableMenu && tableReturnMenu == 0) {
                softKeys = softKeys | 2;
            }
            if (menu == tutorialMenu) {
                softKeys = softKeys | 2;
            }
            if ((menu.backMenu != null || practiceMode.active) && menu != menus[10]) {
                softKeys = softKeys | 1;
            }
            if ((menu.label != null || menu.kind != 2) && menu != menus[5]) {
                softKeys |= 2;
            }
        }

        canvas.drawSoftKeys(g, softKeys);
    }

    /**
     * Draws the title background, the canvas scene, the foreground and the outlined text at y 172.
     */
    public final void drawMessageScreen(Graphics g, String text) {
        g.setClip(0, 0, 240, 320);
        titleBackground.draw(g, 0, 0);
        canvas.handleScene(g, 2);
        titleForeground.draw(g, 0, 0);
        drawOutlinedText(g, text, 120, 172, 17);
    }

    /**
     * Drops the title sprites; drawMessageScreen uses them without a null check, so it must not
     * run after this.
     */
    public final void releaseImages() {
        titleBackground = null;
        titleForeground = null;
        canvas.handleScene(null, 3);
    }

    /**
     * Always the menu background, type 1.
     */
    private void drawTitle(Graphics g, String text, boolean large) {
        drawBanner(g, text, 1, large);
    }

    /**
     * Fills the screen, draws the title background for type 0 or the menu background otherwise
     * when loaded, then the text: a black band at y 110 normally, outlined text for large type 0,
     * or a band at y 170 for other large titles.
     */
    private void drawBanner(Graphics g, String text, int type, boolean large) {
        g.setColor(-13279070);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        Sprite bg = null;
        if (type == 0) {
            bg = titleBackground;
        } else {
            bg = menuBackground;
        }
        if (bg != null) {
            bg.drawClipped(g, 0, 0);
        }
        if (text != null) {
            g.setClip(0, 0, 240, 320);
            g.setColor(-16777216);
            if (!large) {
                g.fillRect(0, 110, 240, 26);
                drawText(g, text, 120, 112, 17, -1);
            } else if (type == 0) {
                drawOutlinedText(g, text, 120, 172, 17);
            } else {
                g.fillRect(0, 170, 240, 26);
                drawText(g, text, 120, 172, 17, -1);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws lineCount lines from startLine, 22 pixels apart; 0 means every line, and drawing stops
     * at the end of messageLines.
     */
    private void drawLines(Graphics g, int x, int y, int anchor, int startLine, int lineCount) {
        int total = messageLines.length;
        if (lineCount == 0) {
            lineCount = total;
        }

        for (int line = startLine, shown = 0;
                shown < lineCount && line < total; ++shown, ++line) {
            String msg = messageLines[line];
            drawText(g, msg, x, y, anchor, -16769731);
            y += 22;
        }
    }

    /**
     * Every text goes through LABEL_FONT.
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameCanvas.LABEL_FONT);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawWhiteText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, -1);
    }

    /**
     * Four black copies one pixel off in each direction, then white on top, give an outline.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x - 1, y, anchor, -16777216);
        drawText(g, text, x + 1, y, anchor, -16777216);
        drawText(g, text, x, y - 1, anchor, -16777216);
        drawText(g, text, x, y + 1, anchor, -16777216);
        drawText(g, text, x, y, anchor, -1);
    }

    private static void drawInt(Graphics g, int value, int x, int y, int anchor, int color) {
        drawText(g, Integer.toString(value), x, y, anchor, color);
    }

    /**
     * Refreshes the menu's changing entries and hands it to canvas.setMenu; -1 builds the language
     * menu from GameCanvas2.LANGUAGES on each call.
     */
    public final void openMenu(int menuId) {
        if (menuId == -1) {
            languageMenu = new Menu(null, GameCanvas2.LANGUAGES, 0);
            canvas.setMenu(languageMenu, false);
            return;
        }

        Menu menu = menus[menuId];
        switch (menuId) {
            case 0: {
                if (GameCanvas2.soundEnabled) {
                    // Entry 5 shows string 25 when sound is on and 26 when it is off.
                    menu.items[5] = Main.strings[25];
                } else {
                    menu.items[5] = Main.strings[26];
                }
                break;
            }
            // The theme menu opens on the current theme.
            case 5: {
                menu.selectedIndex = themeIndex;
                int i = 6;
                // Entries above maxTheme show the locked label, string 93.
                while (--i >= 0) {
                    if (i > maxTheme) {
                        menu.items[i] = Main.strings[93];
                    } else {
                        menu.items[i] = Main.strings[themeNameIds[i]];
                    }
                }
                break;
            }
            // Menus 7 and 9 open on their second entry, id 4.
            case 7: {
                menu.selectedIndex = 1;
                break;
            }
            case 9: {
                menu.selectedIndex = 1;
                break;
            }
            // Opening menu 10 clears inTutorial; its item 4 sets it back when resuming.
            case 10: {
                inTutorial = false;
                break;
            }
        }

        // Menu 0 plays track 1, and menus 0 and 10 open animated.
        if (menuId == 0) {
            playMusic(1);
        }
        boolean animate = false;
        if (menuId == 0 || menuId == 10) {
            animate = true;
        }
        canvas.setMenu(menu, animate);
    }

    /**
     * Handles a choice on menu, -1 meaning back. Special menus come first: back with a target,
     * infoMenu, the tutorial pages, a table reached from name entry and the language list. Other
     * menus are found in menus, and selection is mapped to its string id before switching.
     */
    public final void onMenuSelect(Menu menu, int selection) {
        int item;
        int menuId;

        // A selection of -1 on a menu with a back target goes back. Text screens of kind 2, except
        // the tutorial, close through state 60; other menus open the back target directly.
        if (menu.backMenu != null && selection == -1) {
            if (menu.kind == 2 && menu != tutorialMenu) {
                activeMenu = menu.backMenu;
                resizeBox(1, 1, 0);
                setState(60);
                return;
            }
            menu.selectedIndex = 0;
            canvas.setMenu(menu.backMenu, false);
            return;
        }

        if (menu == infoMenu) {
            return;
        }
        // Any choice on the tutorial pages moves to the next page, wrapping after six.
        if (menu == tutorialMenu) {
            ++tutorialPage;
            if (tutorialPage >= 6) {
                tutorialPage = 0;
            }
            showInfo(4);
            return;
        }
        // A table reached from name entry returns to menu 0 and clears the highlight and return
        // target.
        if (menu == tableMenu && tableReturnMenu == 0 && selection != -1) {
            tableReturnMenu = -1;
            highlightIndex = -1;
            openMenu(0);
            return;
        }

        if (menu == languageMenu) {
            item = selection;
            menuId = -1;
        } else {
            // Searches menus from the end; the menu has to be one of them.
            menuId = 11;
            while (--menuId >= 0 && menu != menus[menuId]) {
            }
            // -1 stays -1, so each menu can handle back itself.
            item = selection >= 0 ? menuItemTextIds[menuId][selection] : -1;
        }

        switch (menuId) {
            case -1: {
                canvas.selectLanguage(selection);
                return;
            }
            case 0: {
                switch (item) {
                    // Back from menu 0 resumes play only when a game is active.
                    case -1: {
                        if (practiceMode.active) {
                            setState(0);
                        }
                        return;
                    }
                    // Items 6, 7 and 8 start modes 0, 1 and 2; with a game active, menu 7 asks
                    // first and pendingMode remembers the mode.
                    case 6: {
                        if (practiceMode.active) {
                            pendingMode = 0;
                            openMenu(7);
                            return;
                        }
                        selectMode(0);
                        return;
                    }
                    case 7: {
                        if (practiceMode.active) {
                            pendingMode = 1;
                            openMenu(7);
                            return;
                        }
                        // A series in progress (roundIndex above 0) asks through menu 1 whether to
                        // continue with 23 or restart with 24.
                        if (roundIndex > 0) {
                            openMenu(1);
                            return;
                        }
                        selectMode(1);
                        return;
                    }
                    case 8: {
                        if (practiceMode.active) {
                            pendingMode = 2;
                            openMenu(7);
                            return;
                        }
                        selectMode(2);
                        return;
                    }
                    case 9: {
                        openMenu(2);
                        return;
                    }
                    case 12: {
                        openMenu(3);
                        return;
                    }
                    case 14: {
                        openMenu(5);
                        return;
                    }
                    case 15: {
                        showInfo(0);
                        return;
                    }
                    case 16: {
                        openMenu(9);
                        return;
                    }
                    // Item 25 shows while sound is on and turns it off; 26 turns it on and starts
                    // track 1. Menu 0 is reopened to show the new label and record 0 is saved.
                    case 25:
                    case 26: {
                        switch (item) {
                            case 25: {
                                GameCanvas2.soundEnabled = !GameCanvas2.soundEnabled;
                                stopMusic();
                                break;
                            }
                            case 26: {
                                GameCanvas2.soundEnabled = !GameCanvas2.soundEnabled;
                                playMusic(1);
                                break;
                            }
                        }
                        openMenu(0);
                        canvas.saveRecord(0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                switch (item) {
                    case 23: {
                        enterMode(1, false);
                        return;
                    }
                    case 24: {
                        selectMode(1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (item) {
                    case 10: {
                        selectMode(3);
                        return;
                    }
                    case 11: {
                        tutorialPage = 0;
                        showInfo(4);
                        return;
                    }
                    case 20: {
                        showInfo(1);
                        return;
                    }
                    case 21: {
                        showInfo(2);
                        return;
                    }
                    case 22: {
                        showInfo(3);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (item) {
                    case 27: {
                        showTable(30);
                        return;
                    }
                    // With highscoreEnabled the series entry opens menu 4 with online options;
                    // otherwise it shows the local series table.
                    case 28: {
                        if (canvas.highscoreEnabled) {
                            openMenu(4);
                            return;
                        }
                        showTable(31);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                switch (item) {
                    case 29: {
                        showTable(31);
                        return;
                    }
                    // The online table opens once loaded; otherwise menu 8 asks first.
                    case 30: {
                        if (onlineTableLoaded) {
                            showTable(32);
                            return;
                        }
                        openMenu(8);
                        return;
                    }
                    // Submits the top series entry when newRecord is set and moves to state 33;
                    // otherwise info 5 is shown.
                    case 31: {
                        if (newRecord) {
                            canvas.submitScore(seriesNames[0], seriesScores[0]);
                            Thread.yield();
                            setState(33);
                            return;
                        }
                        showInfo(5);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 5: {
                // Locked entries, those above maxTheme, are ignored.
                if (selection <= maxTheme) {
                    themeIndex = selection;
                    canvas.saveRecord(0);
                }
                return;
            }
            // Sets sound from the choice, then moves the canvas to state 30.
            case 6: {
                switch (item) {
                    case 0: {
                        GameCanvas2.soundEnabled = true;
                        break;
                    }
                    case 1: {
                        GameCanvas2.soundEnabled = false;
                        break;
                    }
                }
                canvas.setState(30);
                return;
            }
            // Menu 7 confirms leaving a game: 3 starts pendingMode, 4 returns to menu 0.
            case 7: {
                switch (item) {
                    case 3: {
                        selectMode(pendingMode);
                        return;
                    }
                    case 4: {
                        openMenu(0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // 3 requests the online table with submitScore(null, 0) and shows state 33; 4 returns
            // to menu 4 and falls through to the default return.
            case 8: {
                switch (item) {
                    case 3: {
                        setState(33);
                        canvas.submitScore(null, 0);
                        return;
                    }
                    case 4: {
                        openMenu(4);
                    }
                    default: {
                        return;
                    }
                }
            }
            // 3 exits the game, 4 returns to menu 0.
            case 9: {
                switch (item) {
                    case 3: {
                        GameCanvas2.exitGame();
                        return;
                    }
                    case 4: {
                        openMenu(0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Tutorial pause menu: 3 leaves the tutorial, restoring a practice game in progress,
            // and 4 resumes the state kept in returnState.
            case 10: {
                switch (item) {
                    case 3: {
                        if (practiceMode != null && practiceMode.active) {
                            restorePractice();
                        }
                        openMenu(0);
                        return;
                    }
                    case 4: {
                        inTutorial = true;
                        setState(returnState);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives raw key codes. In state 23 every code goes to the name box; in state 0 outside the
     * tutorial, with no demonstration and codeEnabled set, each code is matched against the two
     * sequences of GameCanvas.KEY_SEQUENCES.
     */
    public final void onKey(int keyCode) {
        if (screenState == 23) {
            typingBox.addChar(keyCode);
            return;
        }
        if (screenState != 0 || showingSteps || inTutorial || !codeEnabled) {
            return;
        }

        // track progress through each hidden key sequence
        int seq = 2;
        // Both sequences are checked for the same key. A wrong key resets that sequence to 0
        // without counting as its first key.
        while (--seq >= 0) {
            int[] expected = GameCanvas.KEY_SEQUENCES[seq];
            int pos = keyPos[seq];
            if (keyCode == expected[pos]) {
                ++pos;
                if (pos == expected.length) {
                    switch (seq) {
                        case 0: {
                            int[] answer = boardState.secret.code;
                            int k = 4;
                            while (--k >= 0) {
                                pegSelection.pegs[k] = answer[k];
                            }
                            // answerGiven makes the state 10 tally zero both bonuses and
                            // pointsCap.
                            answerGiven = true;
                            applyGuess();
                            break;
                        }
                        case 1: {
                            // 6 is above every entry of menu 5, so every entry becomes
                            // selectable.
                            maxTheme = 6;
                            break;
                        }
                    }
                    keyPos[seq] = 0;
                } else {
                    keyPos[seq]++;
                }
            } else {
                keyPos[seq] = 0;
            }
        }
    }

    /**
     * Collects this frame's keys, from the key state or, during a demonstration, from
     * stepFlagsPending, then acts on screenState. It returns at once while isBusy, which leaves
     * stepFlagsPending to build up for the next call.
     */
    private void handleInput() {
        boolean left;
        boolean right;
        boolean up;
        boolean down;
        boolean scrollUp;
        boolean scrollDown;
        boolean history;
        boolean select;
        boolean back;
        boolean fire;
        if (isBusy()) {
            return;
        }

        // During a demonstration history, select and back are off, so only the shown moves happen.
        if (showingSteps) {
            left = (stepFlagsPending & 4) > 0;
            right = (stepFlagsPending & 8) > 0;
            up = (stepFlagsPending & 1) > 0;
            down = (stepFlagsPending & 2) > 0;
            scrollUp = (stepFlagsPending & 512) > 0;
            scrollDown = (stepFlagsPending & 2048) > 0;
            history = false;
            fire = (stepFlagsPending & 16) > 0;
            select = false;
            back = false;
        } else {
            // In the tutorial only fire, select and back are read from the keys.
            if (inTutorial) {
                history = false;
                scrollDown = false;
                scrollUp = false;
                down = false;
                up = false;
                right = false;
                left = false;
            } else {
                left = GameCanvas2.isKeyPressed(4);
                right = GameCanvas2.isKeyPressed(8);
                up = GameCanvas2.isKeyPressed(1);
                down = GameCanvas2.isKeyPressed(2);
                scrollUp = GameCanvas2.isKeyPressed(512);
                scrollDown = GameCanvas2.isKeyPressed(2048);
                history = GameCanvas2.isKeyPressed(32);
            }
            fire = GameCanvas2.isKeyPressed(16);
            select = GameCanvas2.isKeyPressed(64);
            back = GameCanvas2.isKeyPressed(128);
        }

        switch (screenState) {
            case 0: {
                if ((select || fire) && inTutorial && !showingSteps) {
                    advanceHint();
                }
                if (back && inTutorial) {
                    openMenu(10);
                    returnState = 0;
                    break;
                }

                // Back during play, with at least one row placed, scrolls toward the newest row
                // (no further than row 8) and queues its feedback text. feedbackPending stops the
                // text being queued twice.
                if (back && !inTutorial && boardState.playedRows > 0 && !feedbackPending) {
                    if (boardState.playedRows > 8) {
                        scrollToRow(8);
                    } else {
                        scrollToRow(boardState.playedRows + 1);
                    }
                    feedbackPending = true;
                }

                // Select during play opens menu 0 outside the tutorial.
                if (select && !inTutorial) {
                    openMenu(0);
                    break;
                }

                // History opens the row list in a 103 × 210 box.
                if (history) {
                    setState(15);
                    resizeBox(103, 210, 3);
                    break;
                }

                // Left and right move through slots 0 to 3 and button 4, wrapping both ways.
                if (left) {
                    --sliderIndex;
                    if (sliderIndex < 0) {
                        sliderIndex = 4;
                    }
                } else if (right) {
                    ++sliderIndex;
                    if (sliderIndex > 4) {
                        sliderIndex = 0;
                    }
                } else if (up && sliderIndex < 4) {
                    pegSelection.set(sliderIndex, 0, currentMode.colorCount);
                    if (!inTutorial && !showingSteps) {
                        // savedPegSelection records only edits made outside the tutorial.
                        // restorePractice restores them after the tutorial ends.
                        savedPegSelection.pegs[sliderIndex] = pegSelection.pegs[sliderIndex];
                    }
                } else if (down && sliderIndex < 4) {
                    pegSelection.set(sliderIndex, 1, currentMode.colorCount);
                    if (!inTutorial && !showingSteps) {
                        savedPegSelection.pegs[sliderIndex] = pegSelection.pegs[sliderIndex];
                    }
                } else if (fire) {
                    if (sliderIndex == 4) {
                        // A row that passes isAllowed is submitted. One that only passes isValid
                        // shows a message in state 13 instead of being submitted.
                        if (boardState.isAllowed(pegSelection.pegs)) {
                            applyGuess();
                        } else if (boardState.isValid(pegSelection.pegs)) {
                            if (currentMode.mode == 1) {
                                messageText = new StringBuffer().append("\"").append(Main.strings[roundTextIds[4][roundIndex]]).append("\"").toString();
                            } else {
                                messageText = currentMode.mode == 0 ? Main.strings[159] : Main.strings[160];
                            }
                            messageLines = wrapText(GameCanvas.LABEL_FONT, messageText, 230);
                            setState(13);
                        }
                    } else if (!inTutorial) {
                        sliderIndex = 4;
                    }
                }

                // Scroll keys move the view one row, 42 pixels.
                if (scrollUp) {
                    scrollBy(-42);
                } else if (scrollDown) {
                    scrollBy(42);
                }
                break;
            }
            case 1: {
                if (pegSelection.isAnimating()) {
                    break;
                }
                if (placedRow.isAnimating()) {
                    break;
                }
                // Before stage 8 the player advances the hint during state 1.
                if ((select || fire) && inTutorial && stageIndex < 8) {
                    advanceHint();
                }
                if (back && inTutorial) {
                    openMenu(10);
                    returnState = 1;
                }
                break;
            }
            case 10: {
                if (!revealDone || !select) {
                    break;
                }
                // update waits 1500 ms before running the tally.
                pauseTimer = 1500;
                scoreAccumulator = 0;
                scoreStage = 0;
                remainingRows = 10 - boardState.playedRows;
                timeLeft = 600000 - elapsedMillis;
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
                // This gives one point per whole second left of a 10-minute allowance and 20
                // points per unused row. Example: solving in 4 rows at 3:20 gives 400 + 120
                // points. In mode 1, pointsCap adds both bonuses to seriesScore.
                timeBonusPoints = timeLeft / 1000;
                attemptBonus = remainingRows * 20;
                timeBonusCount = 0;
                attemptBonusCount = 0;
                // Example: seriesScore 1000 with bonuses 400 and 120 gives pointsCap 1520.
                if (currentMode.mode == 1) {
                    pointsCap = seriesScore + timeBonusPoints + attemptBonus;
                }
                if (answerGiven) {
                    timeBonusPoints = 0;
                    attemptBonus = 0;
                    pointsCap = 0;
                    answerGiven = false;
                }
                // setState(12) picks the tally title; the box is 220 × 144 in mode 1, which lists
                // one more item, and 220 × 132 otherwise.
                setState(12);

                if (currentMode.mode == 1) {
                    resizeBox(220, 144, 3);
                } else {
                    resizeBox(220, 132, 3);
                }
                playMusic(1);
                break;
            }
            // After a loss, mode 0 returns to menu 0 and modes 1 and 2 go to the outro, state 21.
            case 11: {
                if (revealDone && select) {
                    switch (currentMode.mode) {
                        case 0: {
                            openMenu(0);
                            break;
                        }
                        case 1: {
                            setState(21);
                            resizeBox(220, 120, 3);
                            break;
                        }
                        case 2: {
                            setState(21);
                            resizeBox(220, 120, 3);
                            break;
                        }
                    }
                    playMusic(1);
                }
                break;
            }
            case 12: {
                if (select) {
                    // Select before stage 3 sets fastForward; select at stage 3 ends the game,
                    // saves record 1 and closes the box, which update's state 12 branch waits for.
                    if (scoreStage == 3) {
                        currentMode.active = false;
                        // Finishing round six raises maxTheme by one, up to 5, the last of the
                        // victory texts. victoryPending makes state 21 show the victory text.
                        if (currentMode.mode == 1 && roundIndex == 5) {
                            ++maxTheme;
                            victoryPending = true;
                            if (maxTheme > 5) {
                                --maxTheme;
                                victoryPending = false;
                            }
                        }
                        fastForward = false;
                        canvas.saveRecord(1);
                        resizeBox(1, 1, 0);
                    } else {
                        fastForward = true;
                    }
                }
                break;
            }
            // Select or fire closes the message box; update then returns to state 0.
            case 13: {
                if (!select && !fire) {
                    break;
                }
                resizeBox(1, 1, 0);
                break;
            }
            // Clearing feedbackPending lets back queue the feedback text again.
            case 14: {
                if (!select && !fire) {
                    break;
                }
                feedbackPending = false;
                setState(0);
                break;
            }
            // Either history or select closes the history.
            case 15: {
                if (!history && !select) {
                    break;
                }
                setState(0);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 34: {
                if (select) {
                    resizeBox(1, 1, 0);
                }
                break;
            }
            case 23: {
                // Stores the name at the score's place in the mode's table; mode 1 also updates
                // bestScore and newRecord. Back deletes a character instead.
                if (select && typingBox.length > 0) {
                    String input = typingBox.text();
                    if (currentMode.mode == 1) {
                        insertScore(seriesScores, seriesNames, seriesScore, input);
                        if (seriesScore > bestScore) {
                            newRecord = true;
                            bestScore = seriesScore;
                        }
                    } else {
                        insertScore(practiceScores, practiceNames, currentScore, input);
                    }
                    lastName = input;
                    canvas.saveRecord(1);
                    resizeBox(1, 1, 0);
                    break;
                }
                if (back) {
                    typingBox.deleteChar();
                }
                break;
            }
            // Select closes the box, and update then shows the first prompt.
            case 24: {
                if (select) {
                    resizeBox(1, 1, 0);
                } else if (down) {
                    --promptCycle;
                    // promptCycle wraps within 2 to 5.
                    if (promptCycle < 2) {
                        promptCycle = 5;
                    }
                } else if (up) {
                    ++promptCycle;
                    if (promptCycle > 5) {
                        promptCycle = 2;
                    }
                } else if (back) {
                    currentMode.active = false;
                    openMenu(0);
                }
                break;
            }
            case 69: {
                if (select) {
                    openMenu(4);
                    canvas.setState(10);
                }
                break;
            }
        }

        // Cleared after each handled frame, so each simulated step acts once; pending keys are
        // cleared too.
        stepFlagsPending = 0;
        GameCanvas2.clearKeys();
    }

    /**
     * Busy while the box moves, the view scrolls, busyFlag is set or shakeTimer runs; keys pressed
     * then are cleared so they do not act later.
     */
    private boolean isBusy() {
        boolean busy = moving || isScrolling || busyFlag || shakeTimer > 0;
        if (busy) {
            GameCanvas2.clearKeys();
        }
        return busy;
    }

    /**
     * Leaves the tutorial and points currentMode back at the practice game; when it has played
     * rows, placedRow gets the last row and pegSelection the slot values saved outside the
     * tutorial.
     */
    private void restorePractice() {
        inTutorial = false;
        showingSteps = false;
        currentMode = practiceMode;
        int rowIndex;
        boardState = currentMode.board();
        if ((rowIndex = boardState.playedRows - 1) >= 0) {
            placedRow.reset();
            int i = 4;
            while (--i >= 0) {
                placedRow.pegs[i] = boardState.rows[rowIndex][i];
                pegSelection.pegs[i] = savedPegSelection.pegs[i];
            }
        }
    }

    // returns exact matches in the high nibble and colour-only matches in the low nibble
    private static int countMatches(int[] secret, int[] guess, int pegCount) {
        // Exact matches are counted first and mark their positions used; each other position of
        // the first array then takes the first unused equal value of the second. Example {1, 2, 3,
        // 4} against {1, 3, 2, 2}: one exact and two colour-only give 0x12 = 18.
        boolean[] exactMatches = new boolean[pegCount];
        boolean[] used = new boolean[pegCount];
        int exact = 0;
        for (int i = pegCount; --i >= 0;) {
            if (secret[i] == guess[i]) {
                used[i] = true;
                exactMatches[i] = true;
                ++exact;
            }
        }
        int partial = 0;
        for (int i = pegCount; --i >= 0;) {
            if (exactMatches[i]) {
                continue;
            }
            for (int j = pegCount; --j >= 0;) {
                if (used[j]) {
                    continue;
                }
                if (secret[i] == guess[j]) {
                    used[j] = true;
                    ++partial;
                    break;
                }
            }
        }
        return (exact << 4) | partial;
    }

    /**
     * Formats ms as minutes and seconds, reusing timeBuffer: 754000 gives 12:34 and 65000 gives
     * 1:05. toString returns a new String, so later calls do not change earlier results.
     */
    private final String formatTime(int ms) {
        timeBuffer.delete(0, timeBuffer.length());
        int total = ms / 1000;
        int minutes = total / 60;
        int seconds = total - (minutes * 60);
        timeBuffer.append(minutes);
        timeBuffer.append(':');
        if (seconds < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(seconds);
        return timeBuffer.toString();
    }

    /**
     * Reads record which in the order writeState writes it: 0 holds the count, sound and theme; 1
     * holds the three tables, the last name, maxTheme and series progress.
     */
    public final void readState(DataInputStream in, int which) throws IOException {
        if (which == 0) {
            int savedCount = in.readInt();
            // The larger of the stored and current count is kept.
            if (GameCanvas2.initCount < savedCount) {
                GameCanvas2.initCount = savedCount;
            }
            GameCanvas2.soundEnabled = in.readBoolean();
            themeIndex = in.readInt();
        }

        if (which == 1) {
            int i = 10;
            while (--i >= 0) {
                practiceScores[i] = in.readInt();
                seriesScores[i] = in.readInt();
                onlineScores[i] = in.readInt();
                // newRecord and bestScore are stored with each of the ten table rows, so they are
                // read ten times and the last read wins.
                newRecord = in.readBoolean();
                bestScore = in.readInt();
                practiceNames[i] = in.readUTF();
                seriesNames[i] = in.readUTF();
                onlineNames[i] = in.readUTF();
            }
            lastName = in.readUTF();
            // The last entered name becomes the default in the name box.
            typingBox.setText(lastName);
            maxTheme = in.readInt();
            roundIndex = in.readInt();
            seriesScore = in.readInt();
            // A stored 6, which writeState writes when saving during the tally of round six,
            // starts the series again at round 0.
            if (roundIndex >= 6) {
                roundIndex = 0;
            }
        }
    }

    /**
     * Writes record which field for field in the order readState reads it; changing one means
     * changing the other.
     */
    public final void writeState(DataOutputStream out, int which) throws IOException {
        if (which == 0) {
            out.writeInt(GameCanvas2.initCount);
            out.writeBoolean(GameCanvas2.soundEnabled);
            out.writeInt(themeIndex);
        }

        if (which == 1) {
            int i = 10;
            while (--i >= 0) {
                out.writeInt(practiceScores[i]);
                out.writeInt(seriesScores[i]);
                out.writeInt(onlineScores[i]);
                out.writeBoolean(newRecord);
                out.writeInt(bestScore);
                out.writeUTF(practiceNames[i]);
                out.writeUTF(seriesNames[i]);
                out.writeUTF(onlineNames[i]);
            }
            out.writeUTF(lastName);
            out.writeInt(maxTheme);
            // During the tally, state 12, the round counts as done, so the next index is stored: 2
            // becomes 3, and 5 becomes 6, which readState turns into 0.
            int index = roundIndex;
            if (screenState == 12) {
                ++index;
            }
            out.writeInt(index);
            out.writeInt(seriesScore);
        }
    }

    /**
     * Returns 0 to bound - 1, creating the generator on first use; bound 0 returns 0.
     */
    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        if (bound == 0) {
            return 0;
        }

        // Negative values are made positive before the remainder.
        int val = random.nextInt();
        if (val < 0) {
            val = -val;
        }
        val %= bound;
        return val;
    }

    /**
     * Shows an info screen: sets a title and text, wraps the text to 202 pixels into the menu's
     * items, opens a 224 × 120 box and enters state 60. Type 4 uses tutorialMenu and animates; the
     * other types use infoMenu.
     */
    private void showInfo(int infoType) {
        String text = null;
        int wrapWidth = 0;

        textY = 0;
        Menu menu = infoMenu;
        switch (infoType) {
            case 0: {
                menu.title = Main.strings[15];
                text = Main.strings[195];
                wrapWidth = 202;
                break;
            }
            case 1: {
                menu.title = Main.strings[20];
                text = Main.strings[178];
                wrapWidth = 202;
                break;
            }
            case 2: {
                menu.title = Main.strings[21];
                text = Main.strings[179];
                wrapWidth = 202;
                break;
            }
            case 3: {
                menu.title = Main.strings[22];
                text = Main.strings[180];
                wrapWidth = 202;
                break;
            }
            case 4: {
                menu = tutorialMenu;
                menu.title = new StringBuffer()
                        .append(Main.strings[33])
                        .append(" ").append(tutorialPage + 1).append("/")
                        .append(6).toString();
                text = Main.strings[tutorialTextIds[tutorialPage]];
                wrapWidth = 202;
                menuAnimating = true;
                break;
            }
            case 5: {
                menu.title = Main.strings[176];
                text = Main.strings[177];
                wrapWidth = 202;
                break;
            }
        }

        messageLines = wrapText(GameCanvas.LABEL_FONT, text, wrapWidth);
        // Short texts of types 4 and 5 centre on 228: three lines give textY 22, so drawMenu
        // starts them at 195.
        if (infoType == 4 || infoType == 5) {
            int lineCount = messageLines.length;
            int totalHeight = lineCount * 22;
            if (lineCount < 5) {
                int extraHeight = totalHeight >> 1;
                textY = 228 - (extraHeight + 173);
            }
        }
        // Each wrapped line becomes one menu item.
        menu.items = messageLines;
        menu.selectedIndex = 0;
        activeMenu = menu;
        resizeBox(224, 120, 3);
        setState(60);
    }

    /**
     * Opens table dialogType (30 practice, 31 series, 32 online) in tableMenu and enters that
     * state; drawMenu picks the arrays from screenState.
     */
    private void showTable(int dialogType) {
        String title = "";
        activeMenu = tableMenu;
        switch (dialogType) {
            case 30: {
                title = Main.strings[27];
                break;
            }
            case 31: {
                if (canvas.highscoreEnabled) {
                    title = Main.strings[29];
                } else {
                    title = Main.strings[28];
                }
                break;
            }
            case 32: {
                title = Main.strings[30];
                break;
            }
        }
        tableMenu.selectedIndex = 0;
        activeMenu.title = title;
        playMusic(1);
        resizeBox(224, 120, 3);
        setState(dialogType);
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking after spaces, around wide characters
     * and at newlines, and cutting a word that is too wide by itself. text needs at least one
     * character, because findLineBreak reads its first char.
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        int end;
        do {
            end = start;
            int newline = text.indexOf('\n', end);
            do {
                int idx = end;
                String prevLine = line;
                // Each pass extends the line to the next break; once it gets too wide, the
                // previous end and line are kept.
                end = findLineBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                if (font.stringWidth(line) > maxWidth) {
                    if (idx == start) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        int next = line.length() - 1;
                        while (next > 0) {
                            String nextLine = line.substring(0, next);
                            if (font.stringWidth(nextLine) <= maxWidth) {
                                end = idx + next;
                                line = nextLine;
                                break;
                            }
                            --next;
                        }
                        break;
                    }
                    end = idx;
                    line = prevLine;
                    break;
                }
                // A newline ends the line and is skipped.
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < length);
            lines.addElement(line);
            start = end;
        } while (end < length);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the next piece: just after a wide character at start, before a wide
     * character inside the word, or after the next space or at the end of text.
     */
    private static int findLineBreak(String text, int start) {
        if (isWideChar(text.charAt(start))) {
            return start + 1;
        }

        int space;
        while ((space = text.indexOf(' ', start)) == 0) {
            ++start;
        }

        int end = space == -1 ? text.length() : space + 1;
        for (int i = start + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    // CJK and full-width ranges may break anywhere
    private static boolean isWideChar(int c) {
        // A char in these ranges is a piece of its own in findLineBreak.
        return (c >= 11904 && c < 44032)
                || (c >= 63744 && c < 64256)
                || (c >= 65280 && c < 65504);
    }

    /**
     * Returns the first place whose score the given score equals or beats, or -1. Example: scores
     * 500, 400, 300 and a score of 400 give 1, so a tie goes above the existing entry.
     */
    private static int findSlot(int[] targetScores, int score) {
        int index;
        for (index = 0; index < 10; ++index) {
            if (score >= targetScores[index]) {
                break;
            }
        }
        if (index == 10) {
            index = -1;
        }
        return index;
    }

    /**
     * Inserts at findSlot's place, moving lower entries down one so the tenth drops off; returns
     * the place, or -1 with nothing changed.
     */
    private int insertScore(int[] targetScores, String[] targetNames, int score, String name) {
        int index = findSlot(targetScores, score);
        if (index >= 0) {
            for (int i = 10; --i > index; ) {
                targetScores[i] = targetScores[i - 1];
                targetNames[i] = targetNames[i - 1];
            }
            targetScores[index] = score;
            targetNames[index] = name;
        }
        return index;
    }

    /**
     * Code 0 copies names.length and scores.length entries, so both arrays must hold at most ten.
     * Any other code shows state 69.
     */
    public final void onResult(int code, String[] names, int[] scores, int place) {
        if (code == 0) {
            // Code 0 carries the returned table. A place of -1 means no placement, so only the
            // table is shown; otherwise state 34 shows the 1-based place.
            System.arraycopy(names, 0, onlineNames, 0, names.length);
            System.arraycopy(scores, 0, onlineScores, 0, scores.length);
            onlineTableLoaded = true;
            newRecord = false;
            onlinePlace = place;
            tableReturnMenu = 4;
            if (onlinePlace == -1) {
                showTable(32);
                return;
            }
            setState(34);
            resizeBox(224, 54, 3);
            return;
        }
        setState(69);
    }

    public static void playMusic(int track) {
        // The same track is not started again while command(4) returns 1.
        if (GameCanvas.command(4) == 1 && GameCanvas2.musicTrack == track) {
            return;
        }
        GameCanvas2.musicTrack = track;
        GameCanvas2.sendCommand(3, track);
    }

    private static void stopMusic() {
        // With musicTrack at -1, the next playMusic call sends its track whatever was playing.
        GameCanvas2.musicTrack = -1;
        GameCanvas.command(1);
    }

    /**
     * The next update measures no time since the last tick, so frameDelta is 0.
     */
    public final void resetTimer() {
        lastTickMillis = 0L;
    }

    /**
     * Asks the canvas for state 4 unless state 33 is on screen.
     */
    public final void showPaused() {
        if (screenState != 33) {
            canvas.setState(4);
        }
    }
}
