/**
 * The rows played in a round. Feedback is packed as exact << 4 | partial, so 64 is four exact
 * pegs.
 */
public final class Board {
    /**
     * rows[i] and feedbacks[i] belong to the i-th guess; playedRows is both the count played and
     * the index of the next row.
     */
    public int[][] rows;
    public int[] feedbacks;
    public int playedRows;
    public boolean finished;
    public Code secret = new Code();
    int flags;
    private int maxSame;

    public Board(int rowCount, int pegCount, int maxSame) {
        rows = new int[rowCount][pegCount];
        feedbacks = new int[rowCount];
        this.maxSame = maxSame;
    }

    public final void addRow(int[] pegs, int feedback) {
        // The pegs are copied, so the caller may reuse its array; on a full board this throws.
        System.arraycopy(pegs, 0, rows[playedRows], 0, pegs.length);
        // Example: two exact pegs and one partial peg pack as 2 << 4 | 1 = 33.
        feedbacks[playedRows] = feedback;
        finished = ++playedRows == rows.length;
    }

    public final int feedback() {
        return feedbacks[playedRows - 1];
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Every slot holds a colour.
     */
    public final boolean isValid(int[] pegs) {
        for (int i = 0; i < pegs.length; i++) {
            // A negative value is an empty slot.
            if (pegs[i] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Valid, and no colour stands in more than maxSame slots.
     */
    public final boolean isAllowed(int[] pegs) {
        if (!isValid(pegs)) {
            return false;
        }
        for (int i = 0; i < pegs.length; i++) {
            // Counts run over the whole row. Example: maxSame 2 and pegs [1, 1, 1, 0] give 3 for
            // colour 1, so the row is refused.
            if (count(pegs, pegs.length, pegs[i]) > maxSame) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the slots before end that hold color.
     */
    static int count(int[] pegs, int end, int color) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (pegs[i] == color) {
                count++;
            }
        }
        return count;
    }
}
