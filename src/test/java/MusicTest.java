/*
 * Checks, through the Phone helper, which music track plays on each screen. playing reads
 * GameLogic's private current by reflection and counts it only while isPlaying holds. The test
 * swaps the menu track's player in GameLogic's static array for a proxy that counts start calls
 * and forwards every call to the real player. With it the test asserts that moving between menus
 * does not restart the menu track and that coming back from a round starts it once. It then turns
 * sound off, checks that a practice round stays silent, and turns sound on again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    private static int playing() {
        int track = (Integer) Phone.field(GameLogic.class, "current");
        return GameLogic.isPlaying() ? track : -1;
    }

    /**
     * Waits for track to play (-1: for none), as the game's loop asks for it just after the screen
     * changes.
     */
    private static void plays(int track) {
        Phone.waitFor("track " + track, () -> playing() == track);
    }

    @Test
    public void eachScreenPlaysItsTrackOnceAndNothingPlaysWithSoundOff() {
        Phone.start();
        Phone.toMainMenu(true);
        plays(1);

        // Counts the menu track's starts, to see that it is not started again while it plays.
        Player[] players = (Player[]) Phone.field(GameLogic.class, "players");
        Player menuTrack = players[1];
        int[] starts = { 0 };
        // play calls start on whatever the array holds, so the proxy sees every start of track 1.
        players[1] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        starts[0]++;
                    }
                    return method.invoke(menuTrack, args);
                });
        Phone.choose(8, "the exit question", () -> Phone.onMenu(17));
        Phone.choose(1, "the main menu", () -> Phone.onMenu(19));
        plays(1);
        assertEquals(0, starts[0]);

        Phone.choose(0, "practice", () -> Phone.canvas.state == 20);
        plays(4);
        Phone.waitFor("play", () -> Phone.screen() == 0);
        Phone.type("11771");
        Phone.waitFor("the win band", () -> Phone.screen() == 10);
        plays(8);
        Phone.pressUntil(Phone.SELECT, "the tally", () -> Phone.screen() == 12);
        plays(1);
        assertEquals(1, starts[0]);
        Phone.pressUntil(Phone.SELECT, "name entry", () -> Phone.screen() == 23);
        plays(6);
        Phone.type("2");
        Phone.pressUntil(Phone.SELECT, "the table", () -> Phone.onMenu(27));
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));

        Phone.choose(5, "sound off", () -> !GameCanvas2.soundEnabled);
        plays(-1);
        Phone.choose(0, "practice", () -> Phone.canvas.state == 20);
        Phone.waitFor("play", () -> Phone.screen() == 0);
        // The wait gives the loop several 40 ms frames in which to start a track.
        Phone.sleep(300);
        assertFalse(GameLogic.isPlaying());
        Phone.pressUntil(Phone.SELECT, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(5, "sound on", () -> GameCanvas2.soundEnabled);
        plays(1);
    }
}
