/*
 * Lets tests drive the game the way a user would: start boots the emulator and waits for the
 * title, press and walk send keys, and the wait methods poll the game until it reaches a state.
 * Every read and write of the game goes through on, so the test thread never touches GameScreen
 * during a frame. Each wait fails the test after LIMIT_MS.
 */
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game the way the phone does, through the MIDlet nv in MicroEmulator's Headless, and
 * drives it with keyPressed. The game runs in paint, on the emulator's event thread, so keys and
 * reads go through Display.callSerially, between two frames.
 */
public class Phone {
    /**
     * Key codes as the screen receives them; 53 is MIDP's KEY_NUM5.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;
    static final long LIMIT_MS = 60000;

    nv midlet;
    GameScreen game;

    /** Starts the program and waits for the title menu. Extra arguments go to MicroEmulator. */
    static Phone start(String... extra) throws Exception {
        final String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--appclassloader";
        args[extra.length + 1] = "system";
        args[extra.length + 2] = "nv";
        // The instance from any earlier start, so the loop below waits for a new one.
        final nv before = nv.instance;
        // a thread of its own, so no MIDlet context of an earlier start is left on it
        Thread starter = new Thread(() -> Headless.main(args));
        starter.start();
        starter.join();
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + LIMIT_MS;
        // instance is set in nv's constructor and screen in startApp, so both must be seen before
        // the game is used.
        while (nv.instance == before || nv.instance.screen == null) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet nv did not start");
            }
            Thread.sleep(20);
        }
        phone.midlet = nv.instance;
        phone.game = nv.instance.screen;
        phone.waitFor("the title menu", () -> phone.game.state == 1 && phone.game.subState == 0);
        // One more frame, so the title is drawn before the first key arrives.
        phone.frames(1);
        return phone;
    }

    /** Ends the game loop, as the exit entry does, and waits until the MIDlet is destroyed. */
    void stop() throws Exception {
        // No context means the MIDlet has already ended, as it does after the title's exit entry.
        if (MIDletBridge.getMIDletContext(this.midlet) == null) {
            return;
        }
        on(() -> GameScreen.running = false);
        waitDestroyed();
    }

    void waitDestroyed() throws Exception {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (MIDletBridge.getMIDletContext(this.midlet) != null) {
            if (System.currentTimeMillis() > end) {
                fail("destroyApp was not called");
            }
            Thread.sleep(20);
        }
    }

    /** Runs on the event thread, between two frames, and returns the result. */
    <T> T on(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        Display.getDisplay(this.midlet).callSerially(task);
        // get rethrows what the work threw, and times out if the event thread does not run it
        // within LIMIT_MS.
        return task.get(LIMIT_MS, TimeUnit.MILLISECONDS);
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (!on(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until at least n whole frames have been drawn. */
    void frames(int n) throws Exception {
        // n + 1 changes are awaited, since the first may only end a frame that was already under
        // way.
        for (int i = 0; i <= n; i++) {
            final long last = on(() -> game.lastFrameTime);
            waitFor("a frame", () -> game.lastFrameTime != last);
        }
    }

    /** A key that the screen uses and clears. */
    void press(final int key) throws Exception {
        on(() -> {
            game.keyPressed(key);
            return null;
        });
        // The next key is sent only once the screen has read this one, so no key overwrites
        // another.
        waitFor("key " + key + " to be used", () -> game.keyCode != key);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a direction on the map until one step has begun, then lets go. */
    void walk(final int key) throws Exception {
        on(() -> {
            game.keyPressed(key);
            return null;
        });
        // One frame with the key held begins the step; releasing it then keeps a second step from
        // starting.
        frames(1);
        on(() -> {
            game.keyReleased(key);
            return null;
        });
        // A step onto a door or into a battle leaves the map state, which also ends the wait.
        waitFor("the step to end", () -> game.moveState == 1 || game.state != 2 || game.subState != 0);
    }

    /** Pages the open message box to its end and returns all of its text. */
    String readMessage() throws Exception {
        waitFor("a message", () -> game.messageOpen);
        // The text is taken before paging, since the box empties messageBuf when it closes.
        String text = on(() -> game.messageBuf);
        while (on(() -> game.messageOpen)) {
            press(FIVE);
        }
        return text;
    }

    /** Attacks the first enemy with every member until the battle ends; returns the result. */
    String winBattle() throws Exception {
        while (true) {
            waitFor("a command or the result", () -> game.subState == 1 || game.messageOpen);
            if (on(() -> game.messageOpen)) {
                String result = readMessage();
                waitOnMap();
                return result;
            }
            // Each member's turn is two 5s: the command under the ring and the first target.
            press(FIVE, FIVE);
        }
    }

    /** Title menu entry 0 and the map load that follows. */
    void newGame() throws Exception {
        press(FIVE);
        waitOnMap();
    }

    void waitOnMap() throws Exception {
        waitFor("the map", () -> game.state == 2 && game.subState == 0);
    }
}
