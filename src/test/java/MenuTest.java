/*
 * Opens the party and system menus with the soft keys and checks what each screen does to the
 * game's tables: member choice, equipment, items, skills, saving, loading, the title and the
 * message box. panel packs subState, panelMode and activeMember into one string, so one assert
 * shows which screen is open and for whom.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTest {

    @Before
    public void start() throws Exception {
        phone.newGame();
    }

    int owned(final int item) throws Exception {
        return phone.on(() -> (int) game.itemCounts[item][0]);
    }

    String panel() throws Exception {
        return phone.on(() -> game.subState + "/" + game.panelMode + "/" + game.activeMember);
    }

    /**
     * Column 0 of playerStats marks membership, the same mark a map script's member action sets.
     */
    void danJoins() throws Exception {
        phone.on(() -> game.playerStats[1][0] = 1);
    }

    @Test
    public void thePartyMenuChoosesOnlyMembersInThePartyThenOpensTheirScreens() throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("1/0/0", panel());
        phone.press(Phone.DOWN);
        // With only member 0 in the party, DOWN stays on 0. Once 丹 joins, it goes to 1 and then
        // wraps past 林 back to 0.
        assertEquals("1/0/0", panel());
        danJoins();
        phone.press(Phone.DOWN);
        assertEquals("1/0/1", panel());
        phone.press(Phone.DOWN);
        assertEquals("林 is not in the party", "1/0/0", panel());
        phone.press(Phone.UP, Phone.FIVE);
        // From the member's screen, mode 1, list row 0 opens mode 2, row 1 mode 3 and row 2 mode
        // 5. That list keeps its cursor after the right soft key.
        assertEquals("1/1/1", panel());
        phone.press(Phone.FIVE);
        assertEquals("1/2/1", panel());
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals("1/3/1", panel());
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals("1/5/1", panel());
        // Three right soft keys back out to the map and keep member 1 active.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("0/0/1", panel());
    }

    /** In the equipment screen: picks the slot, then the row of the list of owned ids 20..45. */
    void equip(int slot, int row) throws Exception {
        for (int i = 0; i < slot; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIVE);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIVE);
    }

    @Test
    public void equipmentGoesOnSwapsComesOffAndKeepsItsRules() throws Exception {
        phone.on(() -> game.itemCounts[20][0] = game.itemCounts[21][0] = game.itemCounts[41][0] = 1);
        danJoins();
        phone.press(Phone.RIGHT_SOFT, Phone.FIVE, Phone.FIVE);
        // Slot 4 writes column 21: 猎刀 adds 5 to the 50 in column 6 and leaves stock.
        equip(4, 0);
        assertEquals("辛装备上猎刀", phone.readMessage());
        assertEquals(50 + 5, member(0, 6));
        assertEquals(20, member(0, 21));
        assertEquals(0, owned(20));
        // With 猎刀 gone from stock, row 0 is 悍刀, which adds 15 and returns 猎刀 to stock.
        equip(4, 0);
        assertEquals("辛卸下猎刀\n装备上悍刀", phone.readMessage());
        assertEquals(50 + 15, member(0, 6));
        assertEquals(1, owned(20));
        equip(5, 0);
        assertEquals("猎刀不能装在此位置！", phone.readMessage());
        assertEquals(0, member(0, 22));
        assertEquals(1, owned(20));
        // Row 2 takes the weapon off: column 21 goes to 0, 悍刀 goes back to stock and column 6
        // returns to 50.
        equip(4, 2);
        assertEquals("辛卸下悍刀\n", phone.readMessage());
        assertEquals(50, member(0, 6));
        assertEquals(0, member(0, 21));
        assertEquals(1, owned(21));
        assertEquals(1, owned(45));

        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE, Phone.FIVE);
        assertEquals("1/2/1", panel());
        // Slot 0 is column 17. Row 2 is 火虫, with 20 and 21 above it, and 丹 may not wear it.
        equip(0, 2);
        assertEquals("只有虫师才能装备虫！", phone.readMessage());
        assertEquals(0, member(1, 17));
        assertEquals(1, owned(41));
    }

    @Test
    public void anItemOnTheMapIsUsedOnTheChosenMemberUpToTheMaximum() throws Exception {
        danJoins();
        phone.on(() -> {
            game.itemCounts[0][0] = 2;
            game.itemCounts[1][0] = 1;
            return game.playerStats[1][2] = 10;
        });
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE);
        assertEquals("1/3/1", panel());
        // Row 1 is item 1, 补血丹, used on 丹. From 10 HP it heals only up to 50, member 0 keeps 70,
        // and the stock is used up.
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals("丹使用了一个补血丹", phone.readMessage());
        assertEquals(50, member(1, 2));
        assertEquals(70, member(0, 2));
        assertEquals(0, owned(1));
        assertEquals("back to the top of the list", 0, (int) phone.on(() -> game.itemTop + game.itemOffset));
        // With item 1 gone, the list restarts at row 0, so 5 uses 止血丹.
        phone.press(Phone.FIVE);
        assertEquals("丹使用了一个止血丹", phone.readMessage());
        assertEquals(1, owned(0));
    }

    @Test
    public void theSkillListShowsOnlyLearnedSkillsAndCastsNoneOnTheMap() throws Exception {
        phone.on(() -> game.playerStats[0][23] = 1);
        // UP wraps from row 0 to row 2 of the member's list, the skill list.
        phone.press(Phone.RIGHT_SOFT, Phone.FIVE, Phone.UP, Phone.FIVE);
        assertEquals("1/5/0", panel());
        phone.press(Phone.DOWN);
        assertEquals("only one skill is learned", 0, (int) phone.on(() -> (int) game.skillCursor));
        // Called directly, since press would wait for the screen to clear the key.
        phone.on(() -> {
            game.keyPressed(Phone.FIVE);
            return null;
        });
        phone.frames(2);
        assertEquals("1/5/0", panel());
        assertEquals(10, member(0, 3));
        assertFalse(phone.on(() -> game.messageOpen));
    }

    @Test
    public void theSystemMenuSavesLoadsShowsHelpAndGoesToTheTitle() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, (int) phone.on(() -> game.subState));
        phone.press(Phone.FIVE);
        assertEquals(0, (int) phone.on(() -> game.subState));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals("保存成功", phone.readMessage());
        phone.press(Phone.RIGHT_SOFT);
        phone.walk(Phone.RIGHT);
        phone.on(() -> {
            game.playerStats[1][0] = 1;
            game.itemCounts[1][0] = 5;
            return game.storyFlags[1] = 1;
        });
        // The cursor stayed on row 1 after the save, so DOWN reaches row 2. That row loads the
        // save made at 1:4,4 and undoes the step and the changes.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        phone.waitOnMap();
        assertEquals("1:4,4", where());
        assertEquals(0, member(1, 0));
        assertEquals(0, owned(1));
        assertEquals(0, (int) phone.on(() -> (int) game.storyFlags[1]));
        assertTrue("丹 is back", phone.on(() -> game.findEntityAt(6, 4, 0) >= 0));

        // Row 3 opens help as subState 5. Key 5 turns to page 1, the right soft key returns to the
        // menu, and row 4 goes to the title.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals(5, (int) phone.on(() -> game.subState));
        phone.press(Phone.FIVE);
        assertEquals(1, (int) phone.on(() -> game.textPage));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, (int) phone.on(() -> game.subState));
        phone.press(Phone.DOWN, Phone.FIVE);
        phone.waitFor("the title", () -> game.state == 1 && game.subState == 0);
    }

    @Test
    public void continueLoadsTheSaveAfterTheProgramWasClosedAndStartedAgain() throws Exception {
        phone.stop();
        // A file record store under a new id each run, so the save outlives the program and no
        // earlier run's save is found.
        String[] args = {"--rms", "file", "--id", "restart" + System.nanoTime()};
        phone = Phone.start(args);
        game = phone.game;
        phone.newGame();
        phone.walk(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals("保存成功", phone.readMessage());
        // After the save the cursor is on row 1, so two UPs wrap to row 4, the title entry.
        phone.press(Phone.UP, Phone.UP, Phone.FIVE);
        phone.waitFor("the title", () -> game.state == 1 && game.subState == 0);
        // On the title menu, UP from row 0 reaches the exit entry, which ends the MIDlet.
        phone.press(Phone.UP, Phone.FIVE);
        phone.waitDestroyed();

        phone = Phone.start(args);
        game = phone.game;
        // Title row 1 continues from the save.
        phone.press(Phone.DOWN, Phone.FIVE);
        phone.waitOnMap();
        assertEquals("1:5,4", where());
        assertEquals(1, member(0, 0));
        assertEquals("the MP cost of 低级虫术, which the save does not hold", 30, member(0, 26));
    }

    @Test
    public void theMessageBoxPagesTwoLinesAtATime() throws Exception {
        phone.on(() -> {
            // Twenty characters with icon -1 fill two pages: the first 5 scrolls to 1, and the
            // second closes the box and empties the buffer.
            game.showMessage("一二三四五六七八九十一二三四五六七八九十", -1);
            return null;
        });
        phone.press(Phone.FIVE);
        assertTrue(phone.on(() -> game.messageOpen));
        assertEquals(1, (int) phone.on(() -> game.messageScroll));
        phone.press(Phone.FIVE);
        assertFalse(phone.on(() -> game.messageOpen));
        assertEquals("", phone.on(() -> game.messageBuf));
    }
}
