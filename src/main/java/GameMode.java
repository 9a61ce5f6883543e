/**
 * One way of playing: its rules and the board of its current round.
 */
public final class GameMode {
    public int mode;
    public int colorCount;
    public boolean active;
    private int maxSame;
    private int pegCount;
    private int rowCount;
    private Board board;

    public GameMode(GameView view) {
        // An empty board stands until the first round, for the view to draw.
        board = new Board(10, 4, 2);
    }

    public final void setup(int mode, int maxSame, int pegs, int colors, int rows) {
        // setup only stores the rules; they take effect at the next reset.
        this.mode = mode;
        this.maxSame = maxSame;
        pegCount = pegs;
        colorCount = colors;
        rowCount = rows;
    }

    /**
     * Starts a round: an empty board and a new secret of random colours, a colour standing in up to
     * maxSame slots when repeats is set, and in one otherwise.
     */
    public final void reset(boolean repeats) {
        board = new Board(rowCount, pegCount, maxSame);
        int[] code = new int[pegCount];
        for (int i = 0; i < pegCount; i++) {
            do {
                code[i] = GameView.randomInt(colorCount);
            } while (Board.count(code, i, code[i]) >= (repeats ? maxSame : 1));
        }
        board.secret.setCode(code);
        active = true;
    }

    public final Board board() {
        return board;
    }

    /**
     * Ends the round; flag 64 marks a round that ended unsolved.
     */
    public final void end() {
        active = false;
        // end needs at least one played row, as feedback reads the last one; 64 there is four
        // exact pegs.
        if (board.feedback() != 64) {
            board.flags |= 64;
        }
    }
}
