/*
 * Runs the MIDlet's frame loop and screen states: a thread calls step, then repaints, about 25
 * times a second. step advances the current state and paint draws it, and both hand most of the
 * work to the GameView the constructor builds. keyPressed ORs each key's action bits into the
 * static pressedKeys mask, which the state logic reads and then clears. step, keyPressed and the
 * score thread's callback all hold the canvas lock. Menus arrive through setMenu, which switches
 * to state 10; settings and tables persist in the record store "game" through the view's readState
 * and writeState, and scores go to an HTTP server on a worker thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its loop. States: 1 loading, 30 the title (the sound question answered), 4 the
 * paused screen, 10 a menu, 20 the view runs.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {
    public static final String[] LANGUAGES = { "English" };
    public static String[] keyLabels;
    public static boolean mirrorKeys;
    public static boolean paused;
    public static boolean resumePending;
    public static int musicTrack = -1;
    public static boolean soundEnabled;
    public static int initCount;
    private static int pressedKeys;
    private static int resourcePak;
    private static Main midlet;
    public boolean highscoreEnabled;
    private String scoreUrl;
    GameView view;
    int state;
    private int interruptedState;
    Menu menu;
    private int menuShown;
    private int softKeys;
    private boolean running;

    public GameCanvas2(Main midlet) {
        GameCanvas2.midlet = midlet;
        // The score server address comes from the Score-Server-URL application property; without
        // it scoreUrl stays null and highscoreEnabled is false.
        scoreUrl = midlet.getAppProperty("Score-Server-URL");
        highscoreEnabled = scoreUrl != null;
        // The view reads menuarrows.png from pak 0 as it is built, also when the runtime starts the
        // MIDlet again.
        loadResourcePak(0);
        view = new GameView(this);
        // Settings are read only after the view exists, since readState fills the view.
        loadRecord(0);
        view.openMenu(-1);
    }

    public final void start() {
        // run loops while running is true; stop clears it, so the thread ends after the frame it
        // is in.
        running = true;
        new Thread(this).start();
    }

    final void stop() {
        running = false;
    }

    public final void run() {
        GameCanvas.command(0);
        while (running) {
            long frameStart = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // A frame lasts 40 ms, 25 frames a second.
            long wait = 40 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Holds the canvas lock, as keyPressed and the score callback do, so keys and results never
     * arrive halfway through a frame's update.
     */
    private synchronized void step() {
        // While paused is set, nothing advances and the loop only repaints.
        if (paused) {
            return;
        }
        // resumePending is consumed once: the first unpaused frame clears it and has the view show
        // its paused screen.
        if (resumePending) {
            resumePending = false;
            view.showPaused();
        }
        switch (state) {
            case 1:
                // loadNextAsset runs once a frame until it returns true, then menu 6 opens.
                if (view.loadNextAsset()) {
                    view.openMenu(6);
                } else {
                    handleScene(null, 1);
                }
                break;
            case 4:
                // Any key leaves the paused screen for the state setState saved on pausing, and
                // the view's timer is reset on the way.
                if (pressedKeys != 0) {
                    clearKeys();
                    state = interruptedState;
                    view.resetTimer();
                }
                break;
            case 10:
                stepMenu();
                break;
            case 20:
                view.update();
                break;
            case 30:
                handleScene(null, 1);
                // On the title screen any key frees the title images and opens menu 0.
                if (pressedKeys != 0) {
                    view.releaseImages();
                    view.openMenu(0);
                }
                break;
        }
    }

    private void stepMenu() {
        // menuShown counts the lines revealed so far, one more a frame up to five; paint draws no
        // more lines than that.
        if (menuShown < 5) {
            menuShown++;
        }
        // Kind 2 pages show five lines, so their last index leaves five lines shown.
        int lastIndex = menu.kind == 2 ? menu.size() - Math.min(5, menu.size()) : menu.size() - 1;
        // Only one action is taken a frame: mask 1 moves the selection back one, mask 2 forward
        // one, then select, then the -1 choice.
        if (isKeyPressed(1)) {
            if (menu.selectedIndex > 0) {
                menu.selectedIndex--;
            }
        } else if (isKeyPressed(2)) {
            if (menu.selectedIndex < lastIndex) {
                menu.selectedIndex++;
            }
        } else if (isKeyPressed(64 | 16) && (softKeys & (2 | 4)) != 0) {
            view.onMenuSelect(menu, menu.selectedIndex);
        } else if (isKeyPressed(128) && (softKeys & (1 | 8 | 16)) != 0) {
            view.onMenuSelect(menu, -1);
        }
        // Every pressed bit is dropped after the frame, so a press that the branches above ignored
        // does not carry over to the next frame.
        clearKeys();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 1:
            case 30:
                // Step 0 loads the title images; until then the screen before stays.
                if (view.loadStep > 0) {
                    view.drawMessageScreen(g, Main.strings[state == 1 ? 181 : 182]);
                }
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameView.drawWhiteText(g, Main.strings[183], 120, 150, 17);
                drawSoftKeys(g, 2);
                break;
            case 10: {
                // Five lines for pages and the title-less language list, three items under a title.
                int count = menu.kind == 2 || menu.title == null ? 5 : 3;
                int start = menu.selectedIndex;
                if (menu.kind != 2) {
                    // Titled menus centre the selection among three lines. Example: 8 items,
                    // selected 6: start = max(0, min(5, 5)) = 5, so items 5 to 7 show. Kind 2
                    // pages start at the selected line instead.
                    start = Math.max(0, Math.min(start - (count >> 1), menu.size() - count));
                }
                int end = Math.min(menu.size(), start + count);
                // During the reveal, only menuShown lines from start are drawn.
                view.drawMenu(g, menu, start, Math.min(end, start + menuShown));
                break;
            }
            case 20:
                view.paint(g);
                break;
        }
    }

    /**
     * Bits: 1 back, 2 OK, 4 menu, 8 feedback, 16 delete. OK and menu stand over the select key,
     * the others over the back key; mirrorKeys swaps the sides.
     */
    public final void drawSoftKeys(Graphics g, int bits) {
        // The bits are kept so that stepMenu accepts only the keys whose labels are shown.
        softKeys = bits;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i++) {
            if ((bits & (1 << i)) != 0) {
                // Bits 1 and 2 (OK, menu) go left and the rest go right; mirrorKeys flips both.
                boolean left = (i == 1 || i == 2) != mirrorKeys;
                // Labels are strings 94 to 98; 36 and 40 equal the Graphics anchor values
                // BOTTOM|LEFT and BOTTOM|RIGHT.
                GameView.drawWhiteText(g, Main.strings[94 + i], left ? 3 : 237, 318, left ? 36 : 40);
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // Action bits accumulate until the state logic clears them; the raw key code also goes to
        // the view.
        pressedKeys |= keyToAction(keyCode);
        view.onKey(keyCode);
    }

    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static void clearKeys() {
        pressedKeys = 0;
    }

    public final void setState(int newState) {
        // Pausing while already paused is ignored, so interruptedState keeps the state to return
        // to instead of becoming 4.
        if (newState == 4) {
            if (state == 4) {
                return;
            }
            interruptedState = state;
            clearKeys();
        }
        state = newState;
    }

    /**
     * A menu of kind 1 or 2 gets the menu shown before it as its back target, unless it is that
     * menu's own back target.
     */
    public final void setMenu(Menu next, boolean animate) {
        // Example: from menu A, opening kind 1 menu B sets B.backMenu to A; going back from B to A
        // leaves A's own target alone, because B.backMenu is A. Kind 0 menus never get one.
        if (menu != null && next != menu && next.kind != 0 && menu.backMenu != next) {
            next.backMenu = menu;
        }
        menu = next;
        // With animate, the line reveal starts from none; otherwise all five lines show at once.
        menuShown = animate ? 0 : 5;
        // No soft key counts until the new screen draws its own.
        softKeys = 0;
        clearKeys();
        state = 10;
    }

    public final void selectLanguage(int selection) {
        // A negative selection leaves both the language and the state unchanged.
        if (selection >= 0) {
            Main.loadStrings(LANGUAGES[selection]);
            state = 1;
        }
    }

    public static void loadResourcePak(int pak) {
        // Only readResource uses the pak number, so the change affects later reads.
        resourcePak = pak;
    }

    /**
     * A pak is a folder of the jar, pak0 or pak1.
     */
    public static byte[] readResource(String name) {
        return readBytes("/pak" + resourcePak + "/" + name);
    }

    /**
     * Returns null when the resource is missing.
     */
    static byte[] readBytes(String path) {
        try {
            InputStream in = GameCanvas2.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads 1 KB at a time until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record 0 holds the settings and record 1 the tables, names and series progress, as
     * GameView.writeState writes them. A missing store or record leaves the view's defaults.
     */
    public final void loadRecord(int which) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            // Record store ids are handed out from 1 upward, so record which is id which + 1 and
            // exists only when the next id is beyond it. Example: once both records are saved the
            // next id is 3, and both load.
            byte[] data = store.getNextRecordID() > which + 1 ? store.getRecord(which + 1) : null;
            store.closeRecordStore();
            // getRecord returns null for a record with no data, such as a placeholder added by
            // saveRecord, so that record also keeps the defaults.
            if (data != null) {
                view.readState(new DataInputStream(new ByteArrayInputStream(data)), which);
            }
        } catch (Exception e) {
        }
    }

    public final void saveRecord(int which) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            view.writeState(new DataOutputStream(bytes), which);
            byte[] data = bytes.toByteArray();
            // true creates the store on the first save.
            RecordStore store = RecordStore.openRecordStore("game", true);
            // Record ids start at 1: record 0 is id 1 and record 1 is id 2.
            while (store.getNextRecordID() <= which + 1) {
                // Empty placeholders fill the lower ids, so saving record 1 first also creates an
                // empty id 1.
                store.addRecord(null, 0, 0);
            }
            store.setRecord(which + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Music commands run only while sound is on.
     */
    public static void sendCommand(int type, int arg) {
        if (soundEnabled) {
            runCommand(type, arg);
        }
    }

    public static void exitGame() {
        // destroyApp(true) stops the frame loop before notifyDestroyed tells the runtime the
        // MIDlet has ended.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Sends name and score to the score server, or nothing when name is null, and hands the top
     * ten and the score's place to the view. Any failure gives code 1.
     */
    public final void submitScore(final String name, final int score) {
        // The network exchange runs on its own thread so the frame loop keeps going meanwhile.
        new Thread() {
            public void run() {
                String[] names = null;
                int[] scores = null;
                int place = -1;
                int code = 1;
                try {
                    HttpConnection connection = (HttpConnection) Connector.open(scoreUrl);
                    try {
                        // With a null name no body is sent and the connection keeps its default
                        // GET method, so the request only fetches the table.
                        if (name != null) {
                            connection.setRequestMethod(HttpConnection.POST);
                            DataOutputStream out = connection.openDataOutputStream();
                            out.writeUTF(name);
                            out.writeInt(score);
                            out.close();
                        }
                        // The reply is the place, a count, then that many name and score pairs;
                        // any status other than 200 leaves code 1 and null tables.
                        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                            DataInputStream in = connection.openDataInputStream();
                            place = in.readInt();
                            names = new String[in.readInt()];
                            scores = new int[names.length];
                            for (int i = 0; i < names.length; i++) {
                                names[i] = in.readUTF();
                                scores[i] = in.readInt();
                            }
                            in.close();
                            code = 0;
                        }
                    } finally {
                        // The connection is closed after success, failure and non-200 replies
                        // alike.
                        connection.close();
                    }
                } catch (Exception e) {
                    code = 1;
                }
                // The result reaches the view under the canvas lock, between frames.
                synchronized (GameCanvas2.this) {
                    view.onResult(code, names, scores, place);
                }
            }
        }.start();
    }
}
