import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.sun.net.httpserver.HttpServer;

/*
 * Test helper: runs the game once per test JVM inside MicroEmulator (headless, records in
 * memory), with game.jad pointed at a highscore stand-in on a free loopback port. After the intro
 * the frame loop is parked and the tests step frames themselves through GameCanvas.updateScreen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    static HttpServer server;
    static int port;
    static final Vector introStates = new Vector();

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        server = HighscoreServer.start(0);
        port = server.getAddress().getPort();
        final File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        BufferedReader in = new BufferedReader(new FileReader("game.jad"));
        FileWriter out = new FileWriter(jad);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.write(line.startsWith("ProvisionX-Highscore-Url:") ? "ProvisionX-Highscore-Url: http://127.0.0.1:" + port + "/highscore\n" : line + "\n");
        }
        in.close();
        out.close();
        Thread phone = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet", "--propertiesjad", jad.getPath() });
            }
        };
        phone.setDaemon(true);
        phone.start();
        // the intro runs in real time: record the states it passes, then press a key for the menu
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (introStates.isEmpty() || !introStates.lastElement().equals(new Integer(2)))) {
            if (GameCanvas.instance != null && GameCanvas.instance.screen != null && (introStates.isEmpty() || !introStates.lastElement().equals(new Integer(GameCanvas.instance.screen.state)))) {
                introStates.addElement(new Integer(GameCanvas.instance.screen.state));
            }
            Thread.sleep(10);
        }
        GameCanvas.instance.keyPressed(FIRE);
        while (System.currentTimeMillis() < end && GameCanvas.instance.screen != GameCanvas.menuScreen) {
            Thread.sleep(10);
        }
        GameCanvas.instance.keyReleased(FIRE);
        park();
        menu();
    }

    // stops the frame loop from updating (it waits as in a pause); the tests step frames
    static void park() throws Exception {
        GameCanvas.paused = true;
        Thread.sleep(100);
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.instance.updateScreen();
        }
    }

    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        step(1);
        GameCanvas.instance.keyReleased(keyCode);
        GameCanvas.keyState = 0;
    }

    // steps until the menu panel has finished its transition
    static Game menu() {
        Game menu = GameCanvas.menuScreen;
        for (int i = 0; i < 100 && menu.state == 2; i++) {
            step(1);
        }
        return menu;
    }

    static Game toMainMenu() {
        Game menu = GameCanvas.menuScreen;
        menu.pendingConfirm = false;
        menu.confirmed = false;
        menu.showItems(menu.menuItems, 0, 0);
        GameCanvas.setGameScreen(menu);
        return menu;
    }

    // the message of a dialog, its wrapped lines joined again
    static String shown(Game menu) {
        String text = menu.wrappedLines[0];
        for (int i = 1; i < menu.wrappedLines.length; i++) {
            text += " " + menu.wrappedLines[i];
        }
        return text;
    }

    // the Displayable on the screen, once the display has switched to (or away from) a Form
    static Displayable current(boolean form) throws Exception {
        for (int i = 0; i < 100 && GameMidlet.midlet.display.getCurrent() instanceof Form != form; i++) {
            Thread.sleep(20);
        }
        return GameMidlet.midlet.display.getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // the OK soft key on the name Form
    static void nameOk(String name) throws Exception {
        GameScreen game = GameCanvas.activeGame;
        game.nameField.setString(name);
        game.commandAction((Command) field(game, "okCommand"), current(true));
        current(name.length() == 0);
    }
}
