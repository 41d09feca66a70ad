/*
 * Creates the game screen on the first start and shows it on every start; the constructor records
 * the MIDlet in instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. GameScreen reaches it through instance, to read its packed
 * resources and to end the program after the title menu's exit entry.
 */
public final class nv extends MIDlet {

    public static nv instance;
    public GameScreen screen;

    public nv() {
        // Phone.start waits for this field to change, to know that a new start has built its
        // MIDlet.
        instance = this;
    }

    public final void startApp() {
        // A start after a pause keeps the running game.
        if (this.screen == null) {
            this.screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
