/*
 * Runs the game against a local score server, named in a temporary JAD through the
 * Score-Server-URL property that GameCanvas2 reads to enable online scores. Fetching the table
 * from a new server gives place -1. A series score of 700 for ADA, set by reflection with
 * newRecord raised, is then sent and comes back first in the table. With the server stopped, the
 * same submission leads to the failure screen and then back to the online scores.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class OnlineTest {
    @Test
    public void theBestSeriesScoreIsPlacedOnlineAndAFailureReturnsToTheMenu() throws IOException {
        ScoreServer server = new ScoreServer(0);
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("Score-Server-URL: http://localhost:" + server.port() + "/scores\n").getBytes("UTF-8"));
        Phone.start("--propertiesjad", jad.getPath());
        Phone.toMainMenu(true);
        Phone.choose(3, "the tables", () -> Phone.onMenu(12));
        Phone.choose(1, "the online scores", () -> Phone.onMenu(13));

        // The online table, fetched: empty on a new server.
        Phone.choose(1, "the question", () -> Phone.onMenu(32));
        Phone.choose(0, "the online table", () -> Phone.onMenu(30));
        assertEquals(-1, Phone.field(Phone.view, "onlinePlace"));
        Phone.pressUntil(Phone.BACK, "the online scores", () -> Phone.onMenu(13));

        // A series score recorded, as the series' name entry leaves it.
        Phone.set(Phone.view, "newRecord", true);
        ((int[]) Phone.field(Phone.view, "seriesScores"))[0] = 700;
        ((String[]) Phone.field(Phone.view, "seriesNames"))[0] = "ADA";
        Phone.choose(2, "the place", () -> Phone.screen() == 34);
        assertEquals(1, Phone.field(Phone.view, "onlinePlace"));
        Phone.pressUntil(Phone.SELECT, "the online table", () -> Phone.onMenu(30));
        assertEquals("ADA", ((String[]) Phone.field(Phone.view, "onlineNames"))[0]);
        assertEquals(700, ((int[]) Phone.field(Phone.view, "onlineScores"))[0]);
        Phone.pressUntil(Phone.BACK, "the online scores", () -> Phone.onMenu(13));

        server.stop();
        // newRecord is raised again, as it was before the first submission.
        Phone.set(Phone.view, "newRecord", true);
        Phone.choose(2, "the failure", () -> Phone.screen() == 69);
        Phone.pressUntil(Phone.SELECT, "the online scores", () -> Phone.onMenu(13));
    }
}
