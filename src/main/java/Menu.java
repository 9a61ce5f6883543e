/**
 * Kind 0 is a menu with no back target, kind 1 a menu that gets one, kind 2 a page of lines.
 */
public final class Menu {
    public String title;
    public String[] items;
    public int kind;
    public int selectedIndex;
    /**
     * setMenu in GameCanvas2 sets this to the menu to return to.
     */
    public Menu backMenu;
    public String label;

    public Menu(String title, String[] items, int kind) {
        this.title = title;
        this.items = items;
        this.kind = kind;
    }

    /**
     * For a kind 2 page, this is the number of lines.
     */
    public final int size() {
        return items.length;
    }
}
