/*
 * Tests the rule classes without the emulator: how a board judges rows and finishes, how a
 * selection steps colours and animates placed pegs, and how multi-tap name entry builds a name
 * from key presses and time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aRowIsValidWhenFullAndCorrectWithinTheRepeatLimit() {
        Board board = new Board(10, 4, 2);
        // -1 marks an empty slot, so the row is neither valid nor allowed.
        assertFalse(board.isValid(new int[] { 0, 1, -1, 2 }));
        assertFalse(board.isAllowed(new int[] { 0, 1, -1, 2 }));
        assertTrue(board.isAllowed(new int[] { 3, 1, 3, 2 }));
        // Three 3s make a full row, so it is valid, but they break the limit of two; two 3s pass.
        assertTrue(board.isValid(new int[] { 3, 3, 1, 3 }));
        assertFalse(board.isAllowed(new int[] { 3, 3, 1, 3 }));
    }

    @Test
    public void theBoardIsFinishedAfterItsLastRow() {
        Board board = new Board(10, 4, 2);
        for (int row = 0; row < 10; row++) {
            assertFalse(board.finished);
            board.addRow(new int[] { row % 8, 1, 2, 3 }, row);
        }
        assertTrue(board.finished);
        // feedback gives the value passed with the last row, 9, and row 9 holds 9 % 8 = 1 in slot
        // 0.
        assertEquals(9, board.feedback());
        assertArrayEquals(new int[] { 1, 1, 2, 3 }, board.rows[9]);
    }

    @Test
    public void aSlotWrapsAroundTheColours() {
        Selection selection = new Selection(4);
        selection.set(0, 0, 6);
        selection.set(1, 1, 6);
        selection.set(2, 1, 6);
        selection.set(2, 0, 6);
        selection.set(3, 0, 6);
        selection.set(3, 1, 6);
        // Slots 2 and 3 take the two directions in opposite orders and end on opposite sides of
        // the wrap, 5 and 0 of six colours.
        assertArrayEquals(new int[] { 5, 0, 5, 0 }, selection.pegs);
        assertTrue(selection.isAnimating());
    }

    @Test
    public void placedPegsAnimateForTheirTimeThenRest() {
        Selection selection = new Selection(4);
        selection.begin(new int[] { 1, 2, 3, 4 }, 600);
        selection.update(300);
        assertTrue(selection.isAnimating());
        assertTrue(selection.offsets[0] > 0);
        // The second 300 ms reaches the 600 ms given to begin, which ends the animation.
        selection.update(300);
        assertFalse(selection.isAnimating());
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, selection.offsets);
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, selection.pegs);
    }

    private static TypingBox box() {
        char[][] letters = { "ABC".toCharArray(), "DEF".toCharArray() };
        // Keys 50 and 51 are '2' and '3', holding ABC and DEF. A letter is fixed after 1000 ms,
        // and a name holds at most three letters.
        return new TypingBox(letters, new int[] { 50, 51 }, 1000, 3);
    }

    @Test
    public void aKeyCyclesItsLettersUntilAnotherKeyOrTheTimeFixesThem() {
        TypingBox box = box();
        box.addChar(50);
        box.addChar(50);
        box.addChar(50);
        box.addChar(50);
        // Four presses cycle A, B, C and back to A, still open at cursor 0.
        assertEquals("A", box.text());
        assertEquals(0, box.cursor);
        box.addChar(51);
        assertEquals("AD", box.text());
        box.tick(999);
        assertEquals(1, box.cursor);
        box.tick(1);
        // The letter is fixed at exactly 1000 ms, not before.
        assertEquals(2, box.cursor);
        box.addChar(51);
        assertEquals("ADD", box.text());
    }

    @Test
    public void otherKeysAreIgnoredAndTheNameStopsAtItsLength() {
        TypingBox box = box();
        box.addChar(-6);
        box.addChar(53);
        assertEquals(0, box.length);
        box.addChar(50);
        box.addChar(51);
        box.addChar(50);
        // This fourth key finds the name full at three letters and is dropped.
        box.addChar(51);
        assertEquals("ADA", box.text());
        box.deleteChar();
        assertEquals("AD", box.text());
        assertEquals(2, box.cursor);
    }
}
