/*
 * Plays whole battles through the command ring with key presses and checks the numbers that come
 * out: damage, healing, experience and growth, skill costs and bug levels. Each test moves to map
 * 2 and sets stats and stock inside the battle call. It then turns the ring with command, confirms
 * with key 5 and reads the results back through Phone.on.
 */
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Battles with monster 4 (HP 30, attack 48, defence 30, agility 25) on map 2, where its sprite is
 * loaded, started as the game starts one: clearBattleState, addMonster, startBattle.
 */
public class BattleTest extends GameTest {
    /**
     * Places on the ring as menuSel reports them; UNDO steps back a member and returns an item
     * that member had chosen.
     */
    static final int ATTACK = 0, ITEM = 1, SKILL = 2, EQUIP = 3, UNDO = 4;

    @Before
    public void start() throws Exception {
        phone.newGame();
        goToMapTwo();
    }

    /** Puts the monsters in, arranges the fight, starts it and waits for the ring. */
    void battle(final Callable<Object> arrange, final int... monsters) throws Exception {
        // One event-thread call does both the setup and the start, so no frame runs between the
        // changes and startBattle.
        phone.on(() -> {
            game.clearBattleState();
            for (int monster : monsters) {
                game.addMonster(monster);
            }
            arrange.call();
            game.startBattle();
            return null;
        });
        waitForCommand();
    }

    void waitForCommand() throws Exception {
        phone.waitFor("the command ring", () -> game.state == 3 && game.subState == 1 && !game.messageOpen);
    }

    /** Turns the ring to a command and takes it. */
    void command(int which) throws Exception {
        while (phone.on(() -> (int) game.menuSel) != which) {
            phone.press(Phone.LEFT);
        }
        phone.press(Phone.FIVE);
    }

    /**
     * Row 0 of enemies is the first monster; by the class comment's numbers, column 1 is HP, 2
     * attack, 3 defence and 4 agility.
     */
    int enemy(final int column) throws Exception {
        return phone.on(() -> (int) game.enemies[0][column]);
    }

    @Test
    public void attackTakesAttackMinusDefenceAndTheRoundGoesOnAfterAKnockOut() throws Exception {
        battle(() -> game.playerStats[0][2] = 500, 4, 4);
        command(ATTACK);
        phone.press(Phone.FIVE);
        waitForCommand();
        // Member 0 hits for 50 against defence 30, so 20 damage takes 30 HP to 10; the next hit
        // takes it to 0.
        assertEquals(30 - (50 - 30), enemy(1));
        int hp = member(0, 2);
        command(ATTACK);
        phone.press(Phone.FIVE);
        phone.waitFor("the knock-out", () -> game.actionPending == 1);
        waitForCommand();
        assertEquals(0, enemy(1));
        // The second monster 4 still acts that round, and its hit takes at least 18 HP.
        assertTrue("the second monster still hit", member(0, 2) <= hp - 18);
    }

    @Test
    public void aWonBattleGivesExperienceDropsLevelsAndASkill() throws Exception {
        final int[] before = new int[10];
        battle(() -> {
            // 39 plus the 4 experience this monster gives is 43, which is level 2 for member 0. 丹,
            // at level 4 with 210, reaches 5 and learns his skill in column 23.
            game.playerExp[0] = 39;
            game.playerStats[0][2] = 999;
            game.playerStats[1][0] = 1;
            game.playerStats[1][1] = 4;
            game.playerExp[1] = 210;
            game.playerStats[1][2] = 999;
            for (int stat = 4; stat < 10; stat++) {
                before[stat] = game.playerStats[0][stat];
            }
            return null;
        }, 4);
        String result = phone.winBattle();
        assertTrue(result, result.startsWith("战斗获胜！"));
        assertTrue(result, result.contains("得到4点经验值！辛等级上升至2级！丹等级上升至5级！丹学会迟缓术"));
        // Drops are random, so each stock must match whether the result text names the item.
        assertEquals(result.contains("获得止血丹") ? 1 : 0, (int) phone.on(() -> (int) game.itemCounts[0][0]));
        assertEquals(result.contains("获得益气丹") ? 1 : 0, (int) phone.on(() -> (int) game.itemCounts[4][0]));
        assertEquals(43, (int) phone.on(() -> game.playerExp[0]));
        int[] growth = {0, 0, 0, 0, 5, 4, 6, 5, 4, 4};
        for (int stat = 4; stat < 10; stat++) {
            // Each stat grows by its growth value, plus a fifth of it rounded down, plus 1: growth
            // 6 gives 6 + 1 + 1 = 8.
            assertEquals(before[stat] + growth[stat] + growth[stat] * 2 / 10 + 1, member(0, stat));
        }
        assertEquals(1, member(1, 23));
        assertEquals(0, member(0, 23));
    }

    @Test
    public void aLostBattleEndsOnTheTitle() throws Exception {
        // With 1 HP, the monster's first hit knocks out the only member and loses the battle.
        battle(() -> game.playerStats[0][2] = 1, 4);
        command(ATTACK);
        phone.press(Phone.FIVE);
        assertEquals("一切都结束了。", phone.readMessage());
        phone.waitFor("the title", () -> game.state == 1 && game.subState == 0);
    }

    @Test
    public void anItemIsTakenWhenChosenGivenBackByUndoAndHealsAtItsFrame() throws Exception {
        battle(() -> {
            game.itemCounts[0][0] = 2;
            game.playerStats[0][2] = 10;
            game.playerStats[1][0] = 1;
            game.playerStats[1][2] = 500;
            return null;
        }, 4);
        command(ITEM);
        // The first 5 picks the item and the second picks the member; stock drops at once and the
        // turn passes to member 1.
        phone.press(Phone.FIVE, Phone.FIVE);
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[0][0]));
        assertEquals(1, (int) phone.on(() -> (int) game.activeMember));
        command(UNDO);
        assertEquals(0, (int) phone.on(() -> (int) game.activeMember));
        assertEquals(2, (int) phone.on(() -> (int) game.itemCounts[0][0]));
        command(ITEM);
        phone.press(Phone.FIVE, Phone.FIVE);
        command(ATTACK);
        phone.press(Phone.FIVE);
        // The heal comes only when the item's action plays in the round, 10 + 50 = 60. Stock stays
        // at 1, since the item was taken when it was chosen.
        phone.waitFor("止血丹 to heal 50", () -> game.playerStats[0][2] == 60);
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[0][0]));
    }

    @Test
    public void skillsCostMpDealTheirPowerAndDansLowerTheirOwnStat() throws Exception {
        battle(() -> {
            game.playerStats[0][23] = 1;
            game.playerStats[0][2] = 999;
            game.playerStats[1][0] = 1;
            game.playerStats[1][2] = 999;
            game.playerStats[1][3] = 999;
            game.playerStats[1][23] = 1;
            game.playerStats[1][24] = 1;
            game.playerStats[1][25] = 1;
            game.enemies[0][1] = 999;
            return null;
        }, 4);
        command(SKILL);
        phone.press(Phone.FIVE);
        // Member 0 has 10 MP, too little for the cost of 30 that the later cast shows.
        assertEquals("MP不足", phone.readMessage());
        phone.on(() -> game.playerStats[0][3] = 40);
        phone.press(Phone.FIVE, Phone.FIVE);
        // 丹: 迟缓术
        command(SKILL);
        phone.press(Phone.FIVE, Phone.FIVE);
        waitForCommand();
        // Only member 0's skill does damage, 20 + 20 * 20 / 10 = 60; 丹's first skill only sets
        // agility to 0.
        assertEquals(999 - (20 + 20 * 20 / 10), enemy(1));
        assertEquals(10, member(0, 3));
        assertEquals("agility", 0, enemy(4));
        assertEquals(48, enemy(2));
        assertEquals(30, enemy(3));
        castDansSkill(1);
        assertEquals("吸功大法 lowers the attack", 0, enemy(2));
        assertEquals(30, enemy(3));
        castDansSkill(2);
        assertEquals("迷魂术 lowers the defence", 0, enemy(3));
    }

    /** Member 0 attacks, then 丹 casts his skill at that row of the list. */
    void castDansSkill(int row) throws Exception {
        command(ATTACK);
        phone.press(Phone.FIVE);
        command(SKILL);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIVE, Phone.FIVE);
        waitForCommand();
    }

    @Test
    public void equipmentOpensFromTheRingAndGoesBack() throws Exception {
        battle(() -> null, 4);
        command(EQUIP);
        // subState 8 is the equipment screen reached from the ring; the right soft key returns to
        // the ring.
        assertEquals(8, (int) phone.on(() -> game.subState));
        phone.press(Phone.RIGHT_SOFT);
        waitForCommand();
    }

    @Test
    public void wornBugsAddTheirOwnLevelsAndGrowWithUse() throws Exception {
        battle(() -> {
            game.playerStats[0][2] = 999;
            game.playerStats[0][3] = 999;
            game.playerStats[0][23] = 1;
            game.playerStats[0][17] = 43;
            game.playerStats[0][18] = 42;
            game.playerStats[0][19] = 41;
            // Column 1 counts a bug's uses; 9 leaves the 雪虫 one use short of a new level.
            game.itemCounts[52][1] = 9;
            game.enemies[0][1] = 999;
            return null;
        }, 4);
        // 火虫 attack level 2, 目虫 defence level 4, 雪虫 spell level 6
        command(ATTACK);
        phone.press(Phone.FIVE);
        waitForCommand();
        // 火虫 at level 2 adds 2 * 20 / 10 + 1 = 5 to the 20 damage.
        assertEquals(999 - (20 + 2 * 20 / 10 + 1), enemy(1));
        int hits = phone.on(() -> (int) game.itemCounts[50][1]);
        assertTrue(hits > 0);
        // Each monster hit is 18 less the 目虫 share of 4 * 18 / 10 + 1 = 8, so 10 a hit; row 50
        // counts the hits.
        assertEquals(999 - hits * (18 - (4 * 18 / 10 + 1)), member(0, 2));
        assertEquals(1, (int) phone.on(() -> (int) game.itemCounts[48][1]));
        command(SKILL);
        phone.press(Phone.FIVE, Phone.FIVE);
        assertEquals("雪虫法术上升", phone.readMessage());
        waitForCommand();
        // 雪虫 at level 6 adds 6 * 60 / 10 + 1 = 37 to the skill's 60, on top of the earlier
        // attack's 25.
        assertEquals(999 - 25 - (60 + 6 * 60 / 10 + 1), enemy(1));
        // The tenth use raised the level from 6 to 7 and reset the count to 0.
        assertEquals(7, (int) phone.on(() -> (int) game.itemCounts[52][0]));
        assertEquals(0, (int) phone.on(() -> (int) game.itemCounts[52][1]));
    }
}
