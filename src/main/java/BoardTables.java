/**
 * Constant tables for implementing classes: four-entry row and column sets for holes and pegs, two
 * arrow rectangles, twelve digit widths, two seven-step delta sequences and six text ids.
 */
public interface BoardTables {
    int[] HOLE_ROWS = { 11, 26, 11, 26 };
    int[] HOLE_COLS = { 8, 8, 23, 23 };
    int[] PEG_ROWS = { 3, 12, 3, 12 };
    int[] PEG_COLS = { 2, 2, 10, 10 };
    int[][] ARROW_RECTS = { { 8, 5, 7, 3, 3, 8, 15, 4 }, { 4, 6, 14, 4, 8, 10, 5, 4 } };
    int[] DIGIT_WIDTHS = { 12, 7, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5 };
    int[] STEP_DELTA = { -1, 3, -1, 3, -1, 3, -1 };
    int[] STEP_DELTA_ROUND = { -1, 2, -1, 2, -1, 2, 0 };
    int[] TALLY_TEXT_IDS = { 184, 185, 186, 36, 34, 37 };
}
