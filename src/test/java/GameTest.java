/*
 * Gives each test a fresh program through Phone, plus helpers that read the player's place and
 * stats on the event thread.
 */
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertEquals;

/** Each test starts the program afresh and ends it afterwards. */
public abstract class GameTest {
    Phone phone;
    GameScreen game;

    @Before
    public void startProgram() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void stopProgram() throws Exception {
        phone.stop();
    }

    String where() throws Exception {
        return phone.on(() -> game.mapId + ":" + game.playerX + "," + game.playerY);
    }

    int member(final int member, final int column) throws Exception {
        return phone.on(() -> (int) game.playerStats[member][column]);
    }

    /** From the start of a new game, through the door of map 1. */
    void goToMapTwo() throws Exception {
        // From 1:4,4 the third step down leads through the door, and waitOnMap waits out the load
        // before the place is read.
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN);
        phone.walk(Phone.DOWN);
        phone.waitOnMap();
        assertEquals("2:4,1", where());
    }
}
