/*
 * Walks the main menu after a normal start. It checks the menu's nine entries, then opens the
 * tables, help with its rules, the paged guide and about, and returns from each with BACK, telling
 * screens apart by their menu titles.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theStartReachesTheMainMenuWhoseEntriesLeadThereAndBack() {
        Phone.start();
        Phone.toMainMenu(true);
        assertEquals(9, Phone.canvas.menu.size());
        Phone.choose(3, "the tables", () -> Phone.onMenu(12));
        // Without a score server, the series entry shows the series table at once.
        Phone.choose(1, "the series table", () -> Phone.onMenu(28));
        Phone.pressUntil(Phone.BACK, "the tables", () -> Phone.onMenu(12));
        Phone.pressUntil(Phone.BACK, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(6, "help", () -> Phone.onMenu(9));
        Phone.choose(0, "the rules", () -> Phone.onMenu(20));
        // The rules page scrolls by moving the menu selection.
        Phone.pressUntil(Phone.DOWN, "the page scrolled", () -> Phone.canvas.menu.selectedIndex == 1);
        Phone.pressUntil(Phone.BACK, "help", () -> Phone.onMenu(9));
        // Guide pages are told apart by the n/6 ending of their title.
        Phone.choose(4, "the guide", () -> Phone.canvas.state == 10 && Phone.canvas.menu.title.endsWith("1/6"));
        Phone.pressUntil(Phone.SELECT, "its second page", () -> Phone.canvas.state == 10 && Phone.canvas.menu.title.endsWith("2/6"));
        Phone.pressUntil(Phone.BACK, "help", () -> Phone.onMenu(9));
        Phone.pressUntil(Phone.BACK, "the main menu", () -> Phone.onMenu(19));
        Phone.choose(7, "about", () -> Phone.onMenu(15));
        Phone.pressUntil(Phone.BACK, "the main menu", () -> Phone.onMenu(19));
    }
}
