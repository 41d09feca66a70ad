/*
 * Drives the title menu through a simulated phone: phone.press feeds key presses in, and phone.on
 * runs a lambda against the game and returns its result for the assertions. The menu starts at
 * selection 0, so each test reaches an item by counting DOWN or UP presses from there. Selecting
 * an item either opens a sub-panel, recorded in subState, or shows a message, or ends the game
 * loop.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleMenuTest extends GameTest {

    @Test
    public void startsOnTheTitleMenuWithItsArtLoaded() throws Exception {
        assertEquals(0, game.mainMenuSel);
        assertTrue(phone.on(() -> game.roleSheet != null && game.headSheet != null && game.equipSheet != null
                && game.equipIcons != null && game.shadowImage != null && game.skullImage != null
                && game.sprites[2] != null && game.titleImage != null));
    }

    @Test
    public void helpAndAboutPageThroughTheirTextAndGoBack() throws Exception {
        // Two DOWN presses from selection 0 reach item 2, and FIVE opens it as subState 3.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(3, (int) phone.on(() -> game.subState));
        phone.press(Phone.FIVE);
        assertEquals(1, (int) phone.on(() -> game.textPage));
        // past the last page the panel steps back to it
        phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE, Phone.FIVE);
        // One frame runs before the page is read, so the step back has taken effect.
        phone.frames(1);
        assertEquals(3, (int) phone.on(() -> game.textPage));
        phone.press(Phone.UP);
        assertEquals(2, (int) phone.on(() -> game.textPage));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, (int) phone.on(() -> game.subState));
        assertEquals(0, (int) phone.on(() -> game.textPage));

        // One DOWN from item 2 reaches item 3, which opens as subState 4.
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals(4, (int) phone.on(() -> game.subState));
        phone.press(Phone.FIVE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, (int) phone.on(() -> game.subState));
    }

    @Test
    public void continueWithNoSaveSaysSoAndStaysOnTheTitle() throws Exception {
        // Item 1 with no save only shows a message, leaving state 1 and subState 0 unchanged.
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals("没有进度", phone.readMessage());
        assertEquals(1, (int) phone.on(() -> game.state));
        assertEquals(0, (int) phone.on(() -> game.subState));
    }

    @Test
    public void theMenuWrapsAndExitEndsTheGameLoop() throws Exception {
        // UP from selection 0 wraps to 4, the last of five items.
        phone.press(Phone.UP);
        assertEquals(4, (int) phone.on(() -> game.mainMenuSel));
        phone.press(Phone.FIVE);
        // The static running flag is checked only after the screen is destroyed.
        phone.waitDestroyed();
        assertFalse(GameScreen.running);
    }
}
