/*
 * Walks the first two maps with real key presses and checks their scripts: movement and walls, 丹,
 * the chest, the doors, the guards and random encounters. Every test begins a new game at 1:4,4,
 * read as map:x,y through where.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapTest extends GameTest {

    @Before
    public void start() throws Exception {
        phone.newGame();
    }

    @Test
    public void aNewGameStartsOnMapOneAndWalksATileAStep() throws Exception {
        assertEquals("1:4,4", where());
        assertEquals(10, (int) phone.on(() -> (int) game.mapWidth));
        phone.walk(Phone.RIGHT);
        assertEquals("1:5,4", where());
        // 丹 stands at (6, 4): the player only turns
        phone.walk(Phone.RIGHT);
        assertEquals("1:5,4", where());
        phone.walk(Phone.UP);
        phone.walk(Phone.UP);
        // From y 4, three steps up reach y 1; the fourth is refused by the border but still turns
        // the player to facing 2.
        phone.walk(Phone.UP);
        phone.walk(Phone.UP);
        assertEquals("the border is a wall", "1:5,1", where());
        assertEquals(2, (int) phone.on(() -> (int) game.facing));
        // the number keys walk too, and letting go of one stops the walk
        phone.walk(56);
        phone.frames(10);
        assertEquals("1:5,2", where());
    }

    @Test
    public void danTalksJoinsGivesAPillAndStaysGoneAfterALoad() throws Exception {
        phone.walk(Phone.RIGHT);
        // Key 5 talks to the entity on the faced tile, here 丹 at (6, 4).
        phone.press(Phone.FIVE);
        assertEquals("辛，你总算来了。", phone.readMessage());
        assertEquals("我同你一起走吧！", phone.readMessage());
        phone.waitFor("the script to end", () -> !game.interacting);
        assertEquals(1, (int) phone.on(() -> (int) game.playerStats[1][0]));
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[1][0]));
        phone.walk(Phone.RIGHT);
        assertEquals("his cell is free", "1:6,4", where());

        // The left soft key and row 1 save. The menu keeps its cursor, so the same keys later
        // reach row 2 and load.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals("保存成功", phone.readMessage());
        phone.press(Phone.RIGHT_SOFT);
        phone.walk(Phone.LEFT);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        phone.waitOnMap();
        assertEquals("1:6,4", where());
        // The flags set by his script were saved, so after the load 丹 is inactive and his cell
        // stays empty.
        assertEquals(-1, (int) phone.on(() -> (int) game.findEntityAt(6, 4, 0)));
        assertEquals(-1, (int) phone.on(() -> (int) game.objectTiles[6][4]));
        assertEquals(1, (int) phone.on(() -> (int) game.playerStats[1][0]));
    }

    @Test
    public void theChestGivesItsItemsOnce() throws Exception {
        // Two steps left and two up end on the chest's tile (2, 2), and stepping on it runs its
        // script.
        phone.walk(Phone.LEFT);
        phone.walk(Phone.LEFT);
        phone.walk(Phone.UP);
        phone.walk(Phone.UP);
        assertEquals("得到猎刀和火虫。", phone.readMessage());
        phone.waitFor("the script to end", () -> !game.interacting);
        // Stepping off and back on must not start the script a second time.
        phone.walk(Phone.DOWN);
        phone.walk(Phone.UP);
        phone.frames(2);
        assertFalse(phone.on(() -> game.messageOpen || game.interacting));
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[20][0]));
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[41][0]));
        assertEquals(-1, (int) phone.on(() -> (int) game.objectTiles[2][2]));
    }

    @Test
    public void theDoorsLeadToMapTwoAndBack() throws Exception {
        goToMapTwo();
        assertEquals(1, (int) phone.on(() -> (int) game.facing));
        assertTrue("monster 4 is loaded for its encounters", phone.on(() -> game.sprites[4] != null));
        phone.walk(Phone.UP);
        phone.waitOnMap();
        assertEquals("1:4,6", where());
    }

    @Test
    public void theGuardsBattleOnceWonHandsOnToLin() throws Exception {
        goToMapTwo();
        // The player arrives facing the guard, so 5 talks at once: first its dialog, then its
        // battle with monster 4.
        phone.press(Phone.FIVE);
        assertEquals("此路不通！", phone.readMessage());
        phone.waitFor("the battle", () -> game.state == 3);
        assertEquals(4, (int) phone.on(() -> (int) game.enemies[0][0]));
        assertTrue(phone.winBattle().startsWith("战斗获胜！"));
        // This line comes after the battle, which act allows only from an entity chained by
        // nextId; that script adds member 2.
        assertEquals("林：我也随你们去！", phone.readMessage());
        phone.waitFor("the script to end", () -> !game.interacting);
        assertEquals(1, (int) phone.on(() -> (int) game.playerStats[2][0]));
        assertEquals(0, (int) phone.on(() -> (int) game.blockFlags[4][2]));
        phone.press(Phone.FIVE);
        phone.frames(2);
        assertFalse("neither of them talks again", phone.on(() -> game.messageOpen || game.interacting));
    }

    @Test
    public void mapTwoHasRandomEncountersWithMonsterFour() throws Exception {
        goToMapTwo();
        int direction = Phone.LEFT;
        // Walks left until blocked, then right, and so on, until a battle starts or time runs out;
        // a refused step while still on the map turns the walk around.
        long end = System.currentTimeMillis() + Phone.LIMIT_MS;
        while (phone.on(() -> game.state) == 2 && System.currentTimeMillis() < end) {
            String before = where();
            phone.walk(direction);
            if (before.equals(where()) && phone.on(() -> game.state) == 2) {
                direction = direction == Phone.LEFT ? Phone.RIGHT : Phone.LEFT;
            }
        }
        assertEquals(3, (int) phone.on(() -> game.state));
        assertEquals(4, (int) phone.on(() -> (int) game.enemies[0][0]));
        int others = phone.on(() -> game.enemies[1][0] + game.enemies[2][0]);
        // Monster 4 fights alone or with one more monster 4 in slot 1 or 2; an empty slot has id
        // 0.
        assertTrue(others == 0 || others == 4);
    }
}
