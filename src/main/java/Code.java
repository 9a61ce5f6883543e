/**
 * The secret of a round, one colour a slot.
 */
public final class Code {
    public int[] code;

    public final void setCode(int[] pegs) {
        // Keeps the caller's array itself, not a copy.
        code = pegs;
    }
}
