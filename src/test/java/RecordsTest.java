/*
 * Checks what survives a restart and an interruption. The first test plays with file-backed
 * records, exits and starts again, then finds sound, theme, the practice table and series progress
 * restored. The second hides and shows the canvas as the phone does for a call, and checks that
 * the time away is kept off the game clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void soundThemeTableAndSeriesProgressComeBackAfterAnExit() throws IOException {
        // Records of an earlier run would stand in for the ones this test makes.
        File records = new File(System.getProperty("user.home"), ".microemulator");
        if (records.exists()) {
            try (Stream<Path> files = Files.walk(records.toPath())) {
                // Deepest paths come first, so each folder is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // --rms file keeps the records in files, so they outlast this first MIDlet.
        Phone.start("--rms", "file");
        Phone.toMainMenu(false);
        Phone.choose(4, "the themes", () -> Phone.onMenu(14));
        Phone.choose(1, "theme 1 chosen", () -> (Integer) Phone.field(Phone.view, "themeIndex") == 1);
        Phone.pressUntil(Phone.BACK, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(0, "practice", () -> Phone.canvas.state == 20);
        Phone.winByCode();
        Phone.waitFor("name entry", () -> Phone.screen() == 23);
        // Three presses of key 2 cycle A, B, C, giving the name C that is checked after the
        // restart.
        Phone.type("222");
        Phone.pressUntil(Phone.SELECT, "the practice table", () -> Phone.onMenu(27));
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(1, "the series", () -> Phone.screen() == 20);
        Phone.pressUntil(Phone.SELECT, "round 1", () -> Phone.screen() == 0);
        Phone.winByCode();
        Phone.waitFor("the round's end text", () -> Phone.screen() == 21);
        Phone.pressUntil(Phone.SELECT, "round 2", () -> Phone.screen() == 20);
        Phone.pressUntil(Phone.SELECT, "play", () -> Phone.screen() == 0);
        // Leaving during round 2 keeps the series at roundIndex 1 for the restart to continue.
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(8, "the exit question", () -> Phone.onMenu(17));
        Main first = Phone.midlet;
        // The first MIDlet is held so the wait watches its canvas until it stops running.
        Phone.choose(0, "the exit", () -> first.canvas.state == 10 && (Boolean) Phone.field(first.canvas, "running") == false);

        // A new start, as on a phone whose runtime starts afresh: sound on until record 0 says otherwise.
        GameCanvas2.soundEnabled = true;
        Phone.start("--rms", "file");
        assertFalse(GameCanvas2.soundEnabled);
        assertEquals(1, Phone.field(Phone.view, "themeIndex"));
        Phone.toMainMenu(false);
        assertEquals("C", ((String[]) Phone.field(Phone.view, "practiceNames"))[0]);
        Phone.choose(1, "the series' continue question", () -> Phone.onMenu(7));
        Phone.choose(0, "round 2", () -> Phone.screen() == 20);
        assertEquals(1, Phone.field(Phone.view, "roundIndex"));
    }

    @Test
    public void anInterruptionShowsThePausedScreenAndKeepsThePauseOffTheClock() {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.choose(0, "practice", () -> Phone.canvas.state == 20);
        // Half a second of play, so the clock is running before the interruption.
        Phone.sleep(500);
        // The phone's part: a call comes in, then the game is shown again.
        Phone.canvas.hideNotify();
        Phone.sleep(100);
        int before = (Integer) Phone.field(Phone.view, "elapsedMillis");
        Phone.sleep(1000);
        assertEquals(before, Phone.field(Phone.view, "elapsedMillis"));
        Phone.canvas.showNotify();
        Phone.waitFor("the paused screen", () -> Phone.canvas.state == 4);
        Phone.sleep(1000);
        Phone.pressUntil(Phone.FIRE, "play", () -> Phone.canvas.state == 20);
        Phone.sleep(300);
        int after = (Integer) Phone.field(Phone.view, "elapsedMillis");
        // About 2.4 s pass between the two readings, most of them hidden or paused. A count under
        // one second shows that both spans were left off the clock.
        assertTrue("counted " + (after - before) + " ms", after - before < 1000);
        assertEquals(0, Phone.screen());
    }
}
