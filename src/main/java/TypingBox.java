/**
 * Multi-tap name entry: key keyCodes[k] cycles through keyChars[k] on presses within timeoutMs of
 * each other; another letter key, or the time running out, fixes the letter.
 */
public final class TypingBox {
    public int length;
    public int cursor;
    public int maxLength;
    private char[][] keyChars;
    private int[] keyCodes;
    private int timeout;
    private StringBuffer text = new StringBuffer();
    private int key = -1;
    private int charIndex;
    private int timer;

    public TypingBox(char[][] keyChars, int[] keyCodes, int timeoutMs, int maxLength) {
        this.keyChars = keyChars;
        this.keyCodes = keyCodes;
        timeout = timeoutMs;
        this.maxLength = maxLength;
    }

    public final void addChar(int keyCode) {
        int k = keyCodes.length;
        // Finds the letter key by its code, searching from the end; a code that is not in keyCodes
        // is ignored.
        while (--k >= 0 && keyCodes[k] != keyCode) {
        }
        if (k < 0) {
            return;
        }
        // Pressing the same key again while its timer runs replaces the last letter with the key's
        // next one. Example: keyChars[k] of A, B, C pressed four times quickly gives A, B, C, then
        // A again.
        if (k == key && timer > 0) {
            charIndex = (charIndex + 1) % keyChars[k].length;
            text.setCharAt(length - 1, keyChars[k][charIndex]);
        } else {
            fix();
            // Once maxLength letters stand, a new letter key is ignored, though the last letter
            // can still cycle.
            if (length == maxLength) {
                return;
            }
            key = k;
            charIndex = 0;
            text.append(keyChars[k][0]);
            length++;
        }
        timer = timeout;
        // While the letter still cycles, the cursor stands on it.
        cursor = length - 1;
    }

    public final void tick(int ms) {
        // The timer counts down only while a letter cycles; when it reaches 0, the letter is
        // fixed.
        if (timer > 0 && (timer -= ms) <= 0) {
            fix();
        }
    }

    private void fix() {
        timer = 0;
        cursor = length;
    }

    public final void deleteChar() {
        if (length > 0) {
            // Removes the last letter, even one still cycling, and fixes the rest.
            text.setLength(--length);
        }
        fix();
    }

    public final String text() {
        return text.toString();
    }

    public final void setText(String s) {
        text = new StringBuffer(s);
        length = s.length();
        fix();
    }
}
