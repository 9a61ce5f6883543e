/**
 * A row of pegs being chosen or placed. offsets holds each slot's animation frame: how many
 * pixels the peg still has to drop, 0 at rest.
 */
public final class Selection {
    public int[] pegs;
    public int[] offsets;
    private int[] timers;

    public Selection(int count) {
        pegs = new int[count];
        offsets = new int[count];
        timers = new int[count];
        reset();
    }

    /**
     * Empties every slot (-1) and rests it.
     */
    public final void reset() {
        for (int i = 0; i < pegs.length; i++) {
            pegs[i] = -1;
        }
        settle();
    }

    /**
     * dir 0 goes to the previous colour and 1 to the next, wrapping; an empty slot goes to the
     * last or the first colour.
     */
    public final void set(int slot, int dir, int colors) {
        int peg = pegs[slot];
        if (dir == 0) {
            // Example with 6 colours: going back from 0 or from an empty slot gives 5; going
            // forward from 5 or from an empty slot gives 0.
            peg = peg <= 0 ? colors - 1 : peg - 1;
        } else {
            peg = peg < 0 || peg + 1 >= colors ? 0 : peg + 1;
        }
        pegs[slot] = peg;
        // A changed peg drops in over 150 ms, starting 3 pixels high.
        animate(slot, 150);
    }

    /**
     * Copies the guess and drops every peg in over ms.
     */
    public final void begin(int[] guess, int ms) {
        // guess needs at least as many entries as there are slots.
        for (int i = 0; i < pegs.length; i++) {
            pegs[i] = guess[i];
            animate(i, ms);
        }
    }

    private void animate(int slot, int ms) {
        timers[slot] = ms;
        // The drop shrinks by one pixel for each 50 ms that passes. Example: 300 ms gives 6
        // pixels; after update(40) the 260 ms left give 5.
        offsets[slot] = ms / 50;
    }

    public final boolean isAnimating() {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public final void update(int ms) {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] > 0) {
                // Timers stop at 0, where the offset is 0 and the slot counts as at rest.
                animate(i, Math.max(0, timers[i] - ms));
            }
        }
    }

    public final void settle() {
        for (int i = 0; i < timers.length; i++) {
            animate(i, 0);
        }
    }
}
