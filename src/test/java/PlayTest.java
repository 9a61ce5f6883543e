/*
 * Plays whole games through Phone. Each test starts the MIDlet, walks the menus with keys and
 * checks scores, tables, screens and flags by reading GameView's private fields. The last three
 * tests call its static helpers, or drive a GameMode, directly. The helpers enter a row colour by
 * colour and build and replay a row that cannot win, waiting on screen and counter values rather
 * than on fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class PlayTest {
    private static Board board() {
        return (Board) Phone.field(Phone.view, "boardState");
    }

    private static Selection pegs() {
        return (Selection) Phone.field(Phone.view, "pegSelection");
    }

    private static int intField(String name) {
        return (Integer) Phone.field(Phone.view, name);
    }

    /**
     * Enters row on an empty selection with the keys, slot by slot, and submits it on the button.
     */
    private static void submit(int[] row) {
        // Needs an empty selection with the slider on slot 0. Each slot is stepped with DOWN, one
        // awaited colour change at a time, until it holds its colour, and then RIGHT moves on.
        // After slot 3 the slider sits on the button, index 4.
        int rows = board().playedRows;
        for (int slot = 0; slot < 4; slot++) {
            final int index = slot;
            while (pegs().pegs[slot] != row[slot]) {
                int before = pegs().pegs[slot];
                Phone.pressUntil(Phone.DOWN, "a colour", () -> pegs().pegs[index] != before);
            }
            Phone.pressUntil(Phone.RIGHT, "the next slot", () -> intField("sliderIndex") == index + 1);
        }
        // Placing the row shows the markers (screen 1). The helper returns only once they are
        // gone, so the next key is not lost to their animation.
        Phone.pressUntil(Phone.FIRE, "the row placed", () -> board().playedRows == rows + 1);
        Phone.waitFor("the markers", () -> Phone.screen() == 1);
        Phone.waitFor("the markers' end", () -> Phone.screen() != 1);
    }

    /**
     * Starts practice, or prompt mode with mode 2, and returns the round's secret.
     */
    private static int[] startGame(int mode, String what, BooleanSupplier arrived) {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(mode, what, arrived);
        return board().secret.code;
    }

    /**
     * A row of two colours, none of them in place: never the secret.
     */
    private static int[] missing(int[] secret) {
        // Example: secret[0] = 3 with six colours gives {4, 4, 5, 5}. With two colours or more,
        // slot 0 always differs from the secret's, so the row cannot win.
        int colors = ((GameMode) Phone.field(Phone.view, "currentMode")).colorCount;
        int other = (secret[0] + 1) % colors;
        int third = (secret[0] + 2) % colors;
        return new int[] { other, other, third, third };
    }

    /**
     * Submits row, then the same row until the tenth, and waits for the answer to show.
     */
    private static void missTenTimes(int[] row) {
        submit(row);
        for (int played = 1; played < 10; played++) {
            // Later rows reuse the pegs still in the selection. FIRE is pressed until the slider
            // reaches the button, then again to place the same row. played counts the rows on the
            // board, so rows 2 to 10 are placed here.
            Phone.pressUntil(Phone.FIRE, "the button", () -> intField("sliderIndex") == 4);
            int rows = played;
            Phone.pressUntil(Phone.FIRE, "row " + (played + 1), () -> board().playedRows == rows + 1);
        }
        Phone.waitFor("the answer", () -> Phone.screen() == 11 && (Boolean) Phone.field(Phone.view, "revealDone"));
        assertTrue(board().hasFlag(64));
    }

    private static Object call(String name, Object... args) throws Exception {
        // Matches on the name alone and invokes with no receiver, so the method must be static and
        // not overloaded. Results come back boxed, and an int result compares equal to an int
        // literal.
        for (Method method : GameView.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void practiceSolvedScoresTheTallyAndEntersTheTable() {
        submit(startGame(0, "practice", () -> Phone.canvas.state == 20));
        // Feedback is exact matches times 16 plus colour-only matches, so four exact gives 4 × 16
        // = 64.
        assertEquals(64, board().feedbacks[0]);
        Phone.waitFor("the win band", () -> Phone.screen() == 10 && (Boolean) Phone.field(Phone.view, "revealDone"));
        Phone.pressUntil(Phone.SELECT, "the tally", () -> Phone.screen() == 12);
        Phone.pressUntil(Phone.SELECT, "name entry", () -> Phone.screen() == 23);
        // One row played leaves nine unused, 20 points each; every second left of ten minutes is a point.
        assertEquals(180, intField("attemptBonus"));
        int timeBonus = intField("timeBonusPoints");
        // Ten minutes allow 600 points at most. More than 500 holds as long as the test reaches
        // this point within 100 s.
        assertTrue(timeBonus > 500 && timeBonus <= 600);
        assertEquals(timeBonus + 180, intField("currentScore"));
        // One press of key 8 gives its first letter. The score then takes the top place in the
        // practice table.
        Phone.type("8");
        Phone.pressUntil(Phone.SELECT, "the practice table", () -> Phone.onMenu(27));
        assertEquals("T", ((String[]) Phone.field(Phone.view, "practiceNames"))[0]);
        assertEquals(timeBonus + 180, ((int[]) Phone.field(Phone.view, "practiceScores"))[0]);
    }

    @Test
    public void practiceInPlayKeysScrollShowHistoryFeedbackAndMenu() {
        submit(missing(startGame(0, "practice", () -> Phone.canvas.state == 20)));
        Phone.pressUntil(Phone.BACK, "the feedback in words", () -> Phone.screen() == 14);
        Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
        // Key '0' opens the history, and pressed again closes it. Key '3' scrolls the board, which
        // shows as scrollPos dropping below 195.
        Phone.pressUntil('0', "the history", () -> Phone.screen() == 15);
        Phone.pressUntil('0', "play", () -> Phone.screen() == 0);
        Phone.pressUntil('3', "the board scrolled up", () -> intField("scrollPos") < 195);
        // SELECT in play opens the main menu, and BACK returns to the same round: its one played
        // row is still there.
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        Phone.pressUntil(Phone.BACK, "play resumed", () -> Phone.canvas.state == 20 && Phone.screen() == 0);
        assertEquals(1, board().playedRows);
    }

    @Test
    public void practiceUnsolvedAfterTenRowsShowsTheAnswerThenTheMenu() {
        missTenTimes(missing(startGame(0, "practice", () -> Phone.canvas.state == 20)));
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
    }

    @Test
    public void aSeriesOfSixRoundsUnlocksAThemeAndEntersTheSeriesTable() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(1, "round 1's intro", () -> Phone.screen() == 20);
        for (int round = 0; round < 6; round++) {
            Phone.waitFor("round " + (round + 1) + "'s intro", () -> Phone.screen() == 20);
            // Each round takes its colour count from roundColorCounts, so round n must match entry
            // n.
            assertEquals(GameView.roundColorCounts[round], ((GameMode) Phone.field(Phone.view, "currentMode")).colorCount);
            Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
            Phone.winByCode();
            Phone.waitFor("the round's end text", () -> Phone.screen() == 21);
            Phone.pressUntil(Phone.SELECT, "the next screen", () -> Phone.screen() != 21);
        }
        Phone.waitFor("the victory text", () -> Main.strings[121].equals(Phone.field(Phone.view, "messageText")));
        assertEquals(22, Phone.screen());
        // Finishing a first series raises maxTheme to 2.
        assertEquals(2, intField("maxTheme"));
        Phone.pressUntil(Phone.SELECT, "name entry", () -> Phone.screen() == 23);
        Phone.type("5");
        Phone.pressUntil(Phone.SELECT, "the series table", () -> Phone.screen() == 31 && Phone.canvas.state == 10);
        assertEquals("J", ((String[]) Phone.field(Phone.view, "seriesNames"))[0]);
    }

    @Test
    public void aFifthFinishedSeriesStaysWithinTheVictoryTexts() {
        Phone.start();
        Phone.toMainMenu(true);
        // Progress is set by reflection: maxTheme already at 5, and roundIndex 5, the sixth round,
        // so choosing the series asks whether to continue.
        Phone.set(Phone.view, "maxTheme", 5);
        Phone.set(Phone.view, "roundIndex", 5);
        Phone.choose(1, "the continue question", () -> Phone.onMenu(7));
        Phone.choose(0, "round 6's intro", () -> Phone.screen() == 20);
        Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
        Phone.winByCode();
        Phone.waitFor("the round's end text", () -> Phone.screen() == 21);
        Phone.pressUntil(Phone.SELECT, "name entry", () -> Phone.screen() == 23);
        // maxTheme is not raised past 5 when this series ends.
        assertEquals(5, intField("maxTheme"));
    }

    @Test
    public void aLostSeriesRoundEndsTheSeries() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(1, "round 1's intro", () -> Phone.screen() == 20);
        Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
        // The secret is read before any row is played, so the losing row is built from it
        // directly.
        missTenTimes(missing(board().secret.code));
        Phone.pressUntil(Phone.SELECT, "the round's end text", () -> Phone.screen() == 21);
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        assertEquals(0, intField("roundIndex"));
    }

    @Test
    public void promptModeShowsAPromptAfterAGuess() {
        int[] secret = startGame(2, "the prompt count", () -> Phone.screen() == 24);
        Phone.pressUntil(Phone.UP, "three", () -> intField("promptCycle") == 3);
        Phone.pressUntil(Phone.SELECT, "the first prompt", () -> Phone.screen() == 13);
        Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
        submit(missing(secret));
        // After a guess in prompt mode, the prompt screen (13) comes back showing string entry
        // 100.
        assertEquals(13, Phone.screen());
        assertEquals(Main.strings[100], Phone.field(Phone.view, "messageText"));
    }

    @Test
    public void themesOpenWhenUnlockedAndTheCodeUnlocksThemAll() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(4, "the themes", () -> Phone.onMenu(14));
        Phone.choose(1, "theme 1", () -> intField("themeIndex") == 1);
        Phone.pressUntil(Phone.DOWN, "a locked theme", () -> Phone.canvas.menu.selectedIndex == 3);
        Phone.press(Phone.SELECT);
        // A locked theme changes nothing that could be awaited, so a fixed half-second pause comes
        // before checking that the theme is still 1.
        Phone.sleep(500);
        assertEquals(1, intField("themeIndex"));
        Phone.pressUntil(Phone.BACK, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(0, "practice", () -> Phone.canvas.state == 20);
        Phone.waitFor("play", () -> Phone.screen() == 0);
        // Typed during play, 17711 unlocks every theme, which choosing theme 5 afterwards proves.
        Phone.type("17711");
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(4, "the themes", () -> Phone.onMenu(14));
        Phone.choose(5, "the last theme", () -> intField("themeIndex") == 5);
    }

    @Test
    public void theTutorialPlaysItsStagesAndAsksBeforeQuitting() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(6, "help", () -> Phone.onMenu(9));
        Phone.choose(3, "the tutorial", () -> Phone.canvas.state == 20 && (Boolean) Phone.field(Phone.view, "inTutorial"));
        Phone.pressUntil(Phone.BACK, "the quit question", () -> Phone.onMenu(18));
        Phone.choose(1, "the tutorial again", () -> Phone.canvas.state == 20);
        // Stage 3 plays down three times and up twice on the first slot; stage 4 right, right, left.
        Phone.pressUntil(Phone.SELECT, "stage 4", () -> intField("stageIndex") == 4);
        // Stage 3's moves leave slot 0 on colour 0, and stage 4's leave the slider on 0 + 1 + 1 −
        // 1 = 1.
        assertEquals(0, pegs().pegs[0]);
        Phone.pressUntil(Phone.SELECT, "stage 5", () -> intField("stageIndex") == 5);
        assertEquals(1, intField("sliderIndex"));
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
    }

    @Test
    public void aGuessIsPackedAsExactThenColourOnlyMatches() throws Exception {
        Phone.start();
        // Slot 0 matches exactly, 2 and 3 are swapped and 4 and 5 miss: one exact and two
        // colour-only, 0x12.
        assertEquals(0x12, call("countMatches", new int[] { 1, 2, 3, 4 }, new int[] { 1, 3, 2, 5 }, 4));
        assertEquals(64, call("countMatches", new int[] { 2, 1, 0, 2 }, new int[] { 2, 1, 0, 2 }, 4));
        // A colour matched in place is not counted again as a colour-only match.
        assertEquals(0x10, call("countMatches", new int[] { 1, 5, 6, 7 }, new int[] { 1, 1, 2, 3 }, 4));
        // Colour 2 is twice in one row and once in the other, counting 1. Colour 0 is twice in
        // each, counting 2. That makes three colour-only matches, 0x03.
        assertEquals(0x03, call("countMatches", new int[] { 2, 2, 0, 0 }, new int[] { 0, 0, 2, 3 }, 4));
        assertEquals(0, call("countMatches", new int[] { 0, 1, 2, 3 }, new int[] { 4, 5, 6, 7 }, 4));
    }

    @Test
    public void aScoreTakesItsPlaceInATable() throws Exception {
        Phone.start();
        int[] table = { 900, 800, 700, 600, 500, 400, 300, 200, 100, 50 };
        assertEquals(0, call("findSlot", table, 950));
        // A tie goes above the entry it ties.
        assertEquals(2, call("findSlot", table, 700));
        // 50 ties the last entry and takes slot 9. 49 is below all ten entries and does not place.
        assertEquals(9, call("findSlot", table, 50));
        assertEquals(-1, call("findSlot", table, 49));
    }

    @Test
    public void aNewSecretRepeatsAColourOnlyWhenTheRoundAllowsIt() {
        Phone.start();
        GameMode mode = new GameMode(Phone.view);
        // The six-entry counts array below assumes this setup yields colours 0 to 5.
        mode.setup(1, 2, 4, 6, 10);
        boolean repeated = false;
        for (int i = 0; i < 200; i++) {
            // Even i allows repeats, with at most two of a colour; odd i forbids them.
            mode.reset(i % 2 == 0);
            int[] counts = new int[6];
            for (int peg : mode.board().secret.code) {
                counts[peg]++;
            }
            for (int count : counts) {
                assertTrue(count <= (i % 2 == 0 ? 2 : 1));
                repeated |= count == 2;
            }
        }
        // Over 100 repeat-allowed secrets at least one must repeat, or the limit was never
        // exercised.
        assertTrue(repeated);
        assertTrue(mode.active);
    }
}
