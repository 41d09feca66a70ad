/*
 * Runs a complete tile-based role-playing game on one 128 by 128 canvas. A background thread
 * started by the constructor repaints about every 139 ms, and each paint dispatches on state (0
 * loading, 1 title menu, 2 map walking and field menus, 3 battle), then on subState within that
 * state. keyPressed stores the latest key in keyCode, and whichever screen draws next handles it
 * and writes 8888 back to mark that no key is pending. Party stats, item counts, story flags and
 * the loaded map live in shared fields that the map, menu, battle, save and load code all read and
 * write. Maps and images come from packed resources read by loadMap and loadImage, and progress
 * goes to a record store as one flat byte record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so drawing covers the whole screen, and implements Runnable so the
 * constructor can pass the instance itself to the frame thread; every method below runs on that
 * thread inside paint, apart from the key callbacks, which only set keyCode.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Screen size in pixels, fixed to 128 by the constructor rather than read from the canvas;
     * most layouts below use literal coordinates sized for that value.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen size over 16, which is 8 with the fixed screen; drawMap draws cellWidth + 2 columns
     * and cellHeight + 2 rows so the partly visible tiles at both edges of a scrolling map are
     * covered.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Tiles kept left of and above the player, minus one: drawMap starts at playerX - viewCols - 1
     * and playerY - viewRows - 1, which puts the player in the fourth drawn column and the fifth
     * drawn row.
     */
    public static int viewCols;
    public static int viewRows;
    /**
     * Characters per line in the message box; drawMessage uses it both to skip to a page and to
     * wrap the page, so the two counts stay in step.
     */
    public static int charsPerLine = 7;
    /**
     * Controls the frame loop in run; the title menu's exit entry clears it, and run then leaves
     * its loop.
     */
    public static boolean running;
    public int idx;
    public int idx2;
    /**
     * Scratch values that many methods set and read within one frame; their meaning changes from
     * one use to the next, so read each right after it is set.
     */
    public int tmpVal;
    public int value;
    /**
     * Set by addGrowth to the bug level row it changes; loadMap also reuses it for dialog text
     * lengths.
     */
    public int itemIndex;
    public int growthLimit;
    public Image tileSheet;
    /**
     * Battle images indexed by fighter id: entries 0..2 are the three party sheets loaded at
     * start-up, and entries 3 and up are monster images that loadMap fills per map and releaseMap
     * clears.
     */
    public Image[] sprites;
    public Image roleSheet;
    public Image npcSheet;
    public Image logoImage;
    public Image titleImage;
    public Image headSheet;
    public Image equipSheet;
    public Image equipIcons;
    public Image shadowImage;
    public Image skullImage;
    /**
     * Top-level screen: 0 loading, 1 title menu, 2 map and field menus, 3 battle; render picks the
     * drawing method from it.
     */
    public int state = 0;
    /**
     * Step within the current state; each state's method gives it its own meaning, and screens
     * move between steps by writing it.
     */
    public int subState = 0;
    /**
     * Set while a map entity has taken over; render then calls that entity's act with the graphics
     * each frame after the screen, and walking input is ignored.
     */
    public boolean interacting = false;
    /**
     * True while a message box is showing; render then holds the key back from the screen below
     * and gives it to the box instead.
     */
    public boolean messageOpen = false;
    /**
     * Latest key after keyPressed mapping; 8888 means no key is waiting, and each screen writes
     * 8888 back after reading it so a press acts once.
     */
    public int keyCode = 0;
    /**
     * Help text, paged seven lines at a time by drawTextPanel; lines break only at newlines
     * because drawTextPanel passes a very large per-line width.
     */
    public String introText = "游戏简介\n游戏围绕着东汉时期南\n召国一个秘密特务组织\n“螽”讲述了男主角对\n自由、正义以及爱情的\n追求。\n\n规则介绍\n玩家通过与人物对话触\n发剧情推动游戏发展，\n同时可与敌人战斗获取\n经验值升级，战斗胜利\n后玩家有机会获取各种\n超级宝物，还可将各种\n武器防具鞋子和虫装备\n在相应位置从而提高属\n性值，虫是一种特殊装\n备，可随玩家升级，获\n得更强的能力\n\n操作说明\n左软键 游戏菜单\n右软键 系统菜单\n数字键5 确定";
    /**
     * Text for the about entry of the title menu, paged the same way as the help text.
     */
    public String creditsText = "示例工作室\n\n客服电话\n000－00000000\n客服信箱\nsupport@studio.example\n公司网址\nwww.studio.example\n内容提供：样例内容方\n\n策划 美工 地图：\n设计者\n程序：\ncoder@mail.example";
    /**
     * Current map number; it picks the map entry and pack in loadMap, the battle backdrop and
     * shadow colour, and how many monsters an encounter can bring.
     */
    public int mapId;
    /**
     * Map size in tiles, read as unsigned bytes, so each is 0..255.
     */
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * Per-tile layers indexed [column][row]: the ground tile index into tileSheet (negative draws
     * black), a blocking flag (0 is walkable) and an object frame index into npcSheet (negative
     * draws nothing).
     */
    public byte[][] groundTiles = null;
    public byte[][] blockFlags = null;
    public byte[][] objectTiles = null;
    /**
     * Monster ids this map can spawn, five read from the map; ids below 3 are party member numbers
     * and are not counted as monsters.
     */
    public byte[] spawnKinds = new byte[5];
    /**
     * How many spawnKinds entries are monster ids (3 or more); loadMap loads images for that many
     * leading entries.
     */
    public byte spawnKindCount;
    /**
     * Chance per thousand, checked after each completed step, that a random battle starts; the map
     * stores it as a byte that loadMap multiplies by ten.
     */
    public short encounterRate = 0;
    /**
     * How many leading spawnKinds entries a random encounter chooses from.
     */
    public byte spawnPoolSize;
    /**
     * Tiles per row of tileSheet, its width over 16; every tile draw uses it to turn a tile index
     * into a sheet row and column.
     */
    public int tilesPerRow;
    /**
     * Entities of the current map, built by loadMap; entityIndex is the one that last triggered,
     * and entityCount bounds findEntityAt's search.
     */
    public MapEntity[] entities = null;
    public byte entityIndex = -1;
    public byte entityCount = 0;
    /**
     * Player position in tiles; moveOffsetX and moveOffsetY add the pixel progress of a step in
     * progress.
     */
    public short playerX = 0;
    public short playerY = 0;
    public byte moveOffsetX = 0;
    public byte moveOffsetY = 0;
    /**
     * 1 standing, 2 walking between tiles; menus open only while it is 1.
     */
    public byte moveState = 1;
    /**
     * Direction the player faces: 1 down, 2 up, 3 right, 4 left, matching the tile change in
     * updateMovement.
     */
    public byte facing = 4;
    /**
     * Frames done in the current step, 0..3; input is read only while it is 0.
     */
    public byte stepCount = 0;
    /**
     * Cumulative experience needed to leave each level; index level - 1, filled once by
     * initTables.
     */
    public int[] expTable = new int[50];
    /**
     * 200 story flag bytes, cleared for a new game and stored whole in the save record.
     */
    public byte[] storyFlags = new byte[200];
    /**
     * Per party member, 32 shorts: 0 in party when 1, 1 level, 2 HP, 3 MP, 4 max HP, 5 max MP, 6
     * attack, 7 defence, 8 agility, 9 spell power, 10..15 per-level gains for 4..9, 17..22 the
     * item id in each of six equipment slots (0 empty), 23..25 skill learned flags, 26..28 skill
     * MP costs, 29..31 skill power.
     */
    public short[][] playerStats = new short[3][32];
    /**
     * Total experience per member, compared with expTable after each won battle.
     */
    public int[] playerExp = new int[3];
    public String[] playerNames = new String[3];
    /**
     * Per member: [2k] the name and [2k + 1] the description of skill k.
     */
    public String[][] skillNames = new String[3][6];
    /**
     * Per item id: [0] the owned count and [1] the item's effect amount. Ids 0..19 are
     * consumables, 20..27 weapons, 28..35 armour, 36..40 shoes, 41..44 bugs and 45 the unequip
     * entry; rows 46..54 hold bug levels in [0] and growth counters in [1], three rows per bug.
     */
    public short[][] itemCounts = new short[70][2];
    /**
     * Per item id: [0] name and [1] description; bugs and the unequip entry have a name only.
     */
    public String[][] itemNames = new String[46][2];
    /**
     * Per monster id: 0 HP, 1 attack, 2 defence, 3 agility, 4 experience given, 5 and 7 drop item
     * ids, 6 and 8 their drop chances per thousand, 10 the chance per thousand of acting again
     * after a hit that does not fell its target. Rows 0..2 stay zero since those ids are party
     * members.
     */
    public short[][] monsterStats = new short[14][11];
    /**
     * Time the last frame's sleep ended; run measures each frame's drawing time from it.
     */
    public long lastFrameTime;
    public long frameDelay = 0L;
    public boolean fixedFrameDelay = false;
    /**
     * Holds the real key while a message box hides it from the screen below; render swaps it back
     * before the box reads keys.
     */
    public int savedKeyCode;
    public long logoStartTime;
    public byte mainMenuSel = 0;
    public String[] mainMenu = {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Page shown by drawTextPanel; reset to 0 when the panel closes.
     */
    public int textPage = 0;
    /**
     * Field panel page: 0 party list, 1 member stats, 2 equipment, 3 and 4 items, 5 skills.
     */
    public byte panelMode;
    /**
     * Curtain step 0..9 of the map-opening effect in renderMenu.
     */
    public byte transitionStep = 0;
    public byte sysMenuSel = 0;
    public String[] sysMenuItems = {"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
    public short tileX;
    public short tileY;
    /**
     * Pixel position of the next tile to draw; drawTerrain and drawBattleGround both move it, so
     * it has no meaning between calls.
     */
    public short drawX = 0;
    public short drawY = 0;
    public int tileCol;
    public int tileRow;
    public short startTileX;
    public short startTileY;
    public short endTileX;
    public short endTileY;
    /**
     * Pixel position of the first drawn tile, kept so drawTerrain can return to the left edge at
     * each row.
     */
    public short originX;
    public short originY;
    /**
     * Member the panels and status bar show; in battle it is also the member choosing an action or
     * the fighter currently acting or being hit.
     */
    public short activeMember = 0;
    /**
     * Choice in the member stats page: 0 equipment, 1 items, 2 skills.
     */
    public short memberMenuSel = 0;
    /**
     * Equipment screen cursor: slot 0..5, equipMode 0 for choosing a slot and 1 for choosing an
     * item, and the item list's scroll top and highlighted row.
     */
    public byte slotCursor = 0;
    public byte equipMode = 0;
    public byte listTop = 0;
    public byte listOffset = 0;
    /**
     * Labels drawn in empty equipment slots 0..5.
     */
    public String[] slotLabels = {"虫", "虫", "虫", "甲", "武", "鞋"};
    /**
     * Item list scroll top and highlighted row, and the last item or skill picked, which is passed
     * on as the action.
     */
    public byte itemTop = 0;
    public byte itemOffset = 0;
    public byte pickedItem = 0;
    public byte skillCursor = 0;
    /**
     * Turn order for a round: 0..2 are party members and 10..12 enemy slots; the first battleCount
     * entries are used, fastest first.
     */
    public byte[] battleOrder = new byte[6];
    /**
     * Per member: [0] the target code (0..2 member, 10..12 enemy slot) and [1] the action, -1
     * attack, 0..19 an item id, 23..25 a skill's stat slot.
     */
    public byte[][] memberAction = new byte[3][2];
    public byte battleCount = 0;
    /**
     * Index into battleOrder of the fighter acting now; it passes battleCount when the round is
     * over.
     */
    public byte walkIndex = 0;
    /**
     * Per enemy slot: 0 monster id (below 3 marks an empty slot), 1 HP, 2 attack, 3 defence, 4
     * agility; copied from monsterStats, so stat-lowering skills change only this fight's copy.
     */
    public short[][] enemies = new short[3][6];
    /**
     * Foot positions in battle: rows 0..2 for party members, rows 3..5 for enemy slots 0..2.
     */
    public short[][] slotPos = {{100, 70}, {80, 100}, {103, 116}, {5, 68}, {27, 96}, {9, 121}};
    /**
     * Result from checkBattleEnd: 0 going on, 1 won, 2 lost.
     */
    public byte battleResult = 0;
    /**
     * Frame of the battle slide-in, 0..8, then past 8 once the field is in place.
     */
    public byte animStep;
    /**
     * Target under the cursor, using the same codes as memberAction[][0].
     */
    public byte targetIndex = 0;
    /**
     * Action being targeted: 0 attack, 1 item, 2 skill.
     */
    public byte actionMode = 0;
    /**
     * Frame counter of the current battle action; applyHit and drawActionStep reset it to 0 when
     * the action ends.
     */
    public byte hitFrame;
    /**
     * Amount worked out on an action's first frame and drawn and applied on later frames.
     */
    public short damage;
    /**
     * Party member chosen by the attacking enemy, -1 when none.
     */
    public byte targetSlot = -1;
    /**
     * 1 while the fall animation after a felled target plays; renderAttack then only runs
     * drawActionStep.
     */
    public byte actionPending = 0;
    /**
     * One shared generator for encounters, enemy targets, drops and extra enemy turns.
     */
    public static Random random = new Random();
    /**
     * Action ring rotation, 0..4, naming the action under the top box.
     */
    public byte menuSel = 0;
    public int mapPixelX;
    public int mapPixelY;
    public int facingOffset;
    /**
     * 0 when the next loadMap call should only schedule the loading screen, 1 when it should do
     * the load.
     */
    public short mapLoadPhase = 0;
    /**
     * Last decoded map cell (ground, block, object); a run-length repeat reuses it without reading
     * new bytes.
     */
    public byte[] tileTriple = new byte[3];
    /**
     * Text waiting in the message box; showMessage appends to it.
     */
    public String messageBuf = "";
    /**
     * Page of the message box, two lines per page.
     */
    public int messageScroll;
    /**
     * Portrait in the message box: 0..11 pick a 30 pixel cell of headSheet, any other value shows
     * part of equipSheet.
     */
    public int messageIcon;
    public short savedEncounterRate = 0;

    /**
     * Fills the fixed tables: names and skill texts, item names with their effect amounts in
     * itemCounts[i][1], monster stats and the cumulative experience table. run calls it once
     * before the frame loop, and none of it is saved.
     */
    public final void initTables() {
        this.playerNames[0] = "辛";
        this.skillNames[0][0] = "低级虫术";
        this.skillNames[0][1] = "入门初期使用的虫术，具有一定的杀伤力";
        this.skillNames[0][2] = "中级虫术";
        this.skillNames[0][3] = "中级高手使用的虫术，能给敌人造成重创";
        this.skillNames[0][4] = "高级虫术";
        this.skillNames[0][5] = "只有大师才能练成的虫术，杀伤力极高，很耗法力";
        this.playerNames[1] = "丹";
        this.skillNames[1][0] = "迟缓术";
        this.skillNames[1][1] = "降低敌人敏捷，对行动快捷的敌人很有效";
        this.skillNames[1][2] = "吸功大法";
        this.skillNames[1][3] = "吸取敌人功法，降低对手攻击力";
        this.skillNames[1][4] = "迷魂术";
        this.skillNames[1][5] = "干扰敌人注意力，有效降低对手防御力";
        this.playerNames[2] = "林";
        // Assigns the same array object, so member 2 shares member 0's skill names; changing an
        // entry through either row changes both.
        this.skillNames[2] = this.skillNames[0];
        this.itemNames[0][0] = "止血丹";
        this.itemNames[0][1] = "体力+50";
        // Effect amounts go in column 1 of itemCounts, beside the owned count in column 0;
        // useItemOn and equipItemStats read them from here, and the save stores only column 0.
        this.itemCounts[0][1] = 50;
        this.itemNames[1][0] = "补血丹";
        this.itemNames[1][1] = "体力+100";
        this.itemCounts[1][1] = 100;
        this.itemNames[2][0] = "大补丹";
        this.itemNames[2][1] = "体力+300";
        this.itemCounts[2][1] = 300;
        this.itemNames[3][0] = "血灵丹";
        this.itemNames[3][1] = "体力+800";
        this.itemCounts[3][1] = 800;
        this.itemNames[4][0] = "益气丹";
        this.itemNames[4][1] = "法力+20";
        this.itemCounts[4][1] = 20;
        this.itemNames[5][0] = "元气丹";
        this.itemNames[5][1] = "法力+100";
        this.itemCounts[5][1] = 100;
        this.itemNames[6][0] = "天元丹";
        this.itemNames[6][1] = "法力+300";
        this.itemCounts[6][1] = 300;
        this.itemNames[7][0] = "密灵丹";
        this.itemNames[7][1] = "体力,法力+200";
        this.itemCounts[7][1] = 200;
        this.itemNames[8][0] = "仙灵丹";
        this.itemNames[8][1] = "体力,法力+600";
        this.itemCounts[8][1] = 600;
        this.itemNames[9][0] = "鹿茸";
        this.itemNames[9][1] = "体力上限+50";
        this.itemCounts[9][1] = 50;
        this.itemNames[10][0] = "冬虫夏草";
        this.itemNames[10][1] = "法力上限+30";
        this.itemCounts[10][1] = 30;
        this.itemNames[11][0] = "五毒蛇酒";
        this.itemNames[11][1] = "攻击力+18";
        this.itemCounts[11][1] = 18;
        this.itemNames[12][0] = "精气草";
        this.itemNames[12][1] = "防御力+18";
        this.itemCounts[12][1] = 18;
        this.itemNames[13][0] = "疾风草";
        this.itemNames[13][1] = "敏捷+18";
        this.itemCounts[13][1] = 18;
        this.itemNames[14][0] = "鼠儿果";
        this.itemNames[14][1] = "法术+18";
        this.itemCounts[14][1] = 18;
        this.itemNames[20][0] = "猎刀";
        this.itemNames[20][1] = "攻击力5";
        this.itemCounts[20][1] = 5;
        this.itemNames[21][0] = "悍刀";
        this.itemNames[21][1] = "攻击力15";
        this.itemCounts[21][1] = 15;
        this.itemNames[22][0] = "拂尘";
        this.itemNames[22][1] = "攻击力30";
        this.itemCounts[22][1] = 30;
        this.itemNames[23][0] = "双\u7b24小刀";
        this.itemNames[23][1] = "攻击力50";
        this.itemCounts[23][1] = 50;
        this.itemNames[24][0] = "藏刀";
        this.itemNames[24][1] = "攻击力90";
        this.itemCounts[24][1] = 90;
        this.itemNames[25][0] = "户撒刀";
        this.itemNames[25][1] = "攻击力180";
        this.itemCounts[25][1] = 180;
        this.itemNames[26][0] = "竹叶";
        this.itemNames[26][1] = "攻击力300";
        this.itemCounts[26][1] = 300;
        this.itemNames[27][0] = "龙须";
        this.itemNames[27][1] = "攻击力600";
        this.itemCounts[27][1] = 600;
        this.itemNames[28][0] = "布衣";
        this.itemNames[28][1] = "防御6";
        this.itemCounts[28][1] = 6;
        this.itemNames[29][0] = "藤甲";
        this.itemNames[29][1] = "防御力20";
        this.itemCounts[29][1] = 20;
        this.itemNames[30][0] = "橡皮甲";
        this.itemNames[30][1] = "防御力60";
        this.itemCounts[30][1] = 60;
        this.itemNames[31][0] = "道袍";
        this.itemNames[31][1] = "防御力180";
        this.itemCounts[31][1] = 180;
        this.itemNames[32][0] = "咒文符衣";
        this.itemNames[32][1] = "防御力300";
        this.itemCounts[32][1] = 300;
        this.itemNames[33][0] = "龙鳞甲";
        this.itemNames[33][1] = "防御力500";
        this.itemCounts[33][1] = 500;
        this.itemNames[36][0] = "拖鞋";
        this.itemNames[36][1] = "敏捷4";
        this.itemCounts[36][1] = 4;
        this.itemNames[37][0] = "布鞋";
        this.itemNames[37][1] = "敏捷40";
        this.itemCounts[37][1] = 40;
        this.itemNames[38][0] = "兽皮靴";
        this.itemNames[38][1] = "敏捷150";
        this.itemCounts[38][1] = 150;
        this.itemNames[39][0] = "仙履";
        this.itemNames[39][1] = "敏捷350";
        this.itemCounts[39][1] = 350;
        // Bugs get no amount here; their power comes from the levels in itemCounts rows 46..54.
        this.itemNames[41][0] = "火虫";
        this.itemNames[42][0] = "目虫";
        this.itemNames[43][0] = "雪虫";
        // Id 45 is the unequip entry; initItems gives it a count of 1 so findItemIndex always
        // lists it.
        this.itemNames[45][0] = "卸载装备";
        // Columns follow the monsterStats layout; this row's drop chances are 0, so it never drops
        // anything.
        this.monsterStats[3][0] = 29999;
        this.monsterStats[3][1] = 1600;
        this.monsterStats[3][2] = 1588;
        this.monsterStats[3][3] = 1300;
        this.monsterStats[3][4] = 100;
        this.monsterStats[3][5] = 0;
        this.monsterStats[3][6] = 0;
        this.monsterStats[3][7] = 0;
        this.monsterStats[3][8] = 0;
        this.monsterStats[3][9] = 0;
        this.monsterStats[3][10] = 500;
        // Monster 4: 30 HP, attack 48, defence 30, agility 25, 4 experience; it drops item 0 at
        // 300 per thousand, else item 4 at 300 per thousand, so the second drop comes about 21% of
        // the time, and it acts again at 120 per thousand.
        this.monsterStats[4][0] = 30;
        this.monsterStats[4][1] = 48;
        this.monsterStats[4][2] = 30;
        this.monsterStats[4][3] = 25;
        this.monsterStats[4][4] = 4;
        this.monsterStats[4][5] = 0;
        this.monsterStats[4][6] = 300;
        this.monsterStats[4][7] = 4;
        this.monsterStats[4][8] = 300;
        this.monsterStats[4][9] = 0;
        this.monsterStats[4][10] = 120;
        this.monsterStats[5][0] = 80;
        this.monsterStats[5][1] = 88;
        this.monsterStats[5][2] = 50;
        this.monsterStats[5][3] = 60;
        this.monsterStats[5][4] = 6;
        this.monsterStats[5][5] = 11;
        this.monsterStats[5][6] = 15;
        this.monsterStats[5][7] = 1;
        this.monsterStats[5][8] = 350;
        this.monsterStats[5][9] = 0;
        this.monsterStats[5][10] = 150;
        this.monsterStats[6][0] = 160;
        this.monsterStats[6][1] = 180;
        this.monsterStats[6][2] = 100;
        this.monsterStats[6][3] = 90;
        this.monsterStats[6][4] = 8;
        this.monsterStats[6][5] = 14;
        this.monsterStats[6][6] = 15;
        this.monsterStats[6][7] = 2;
        this.monsterStats[6][8] = 300;
        this.monsterStats[6][9] = 0;
        this.monsterStats[6][10] = 150;
        this.monsterStats[7][0] = 600;
        this.monsterStats[7][1] = 290;
        this.monsterStats[7][2] = 120;
        this.monsterStats[7][3] = 155;
        this.monsterStats[7][4] = 10;
        this.monsterStats[7][5] = 8;
        this.monsterStats[7][6] = 500;
        this.monsterStats[7][7] = 9;
        this.monsterStats[7][8] = 500;
        this.monsterStats[7][9] = 0;
        this.monsterStats[7][10] = 300;
        this.monsterStats[8][0] = 360;
        this.monsterStats[8][1] = 300;
        this.monsterStats[8][2] = 150;
        this.monsterStats[8][3] = 145;
        this.monsterStats[8][4] = 10;
        this.monsterStats[8][5] = 10;
        this.monsterStats[8][6] = 15;
        this.monsterStats[8][7] = 5;
        this.monsterStats[8][8] = 300;
        this.monsterStats[8][9] = 0;
        this.monsterStats[8][10] = 200;
        this.monsterStats[9][0] = 600;
        this.monsterStats[9][1] = 500;
        this.monsterStats[9][2] = 250;
        this.monsterStats[9][3] = 300;
        this.monsterStats[9][4] = 17;
        this.monsterStats[9][5] = 12;
        this.monsterStats[9][6] = 15;
        this.monsterStats[9][7] = 2;
        this.monsterStats[9][8] = 300;
        this.monsterStats[9][9] = 0;
        this.monsterStats[9][10] = 200;
        this.monsterStats[10][0] = 900;
        this.monsterStats[10][1] = 700;
        this.monsterStats[10][2] = 350;
        this.monsterStats[10][3] = 580;
        this.monsterStats[10][4] = 21;
        this.monsterStats[10][5] = 6;
        this.monsterStats[10][6] = 250;
        this.monsterStats[10][7] = 3;
        this.monsterStats[10][8] = 300;
        this.monsterStats[10][9] = 0;
        this.monsterStats[10][10] = 250;
        this.monsterStats[11][0] = 1200;
        this.monsterStats[11][1] = 1000;
        this.monsterStats[11][2] = 500;
        this.monsterStats[11][3] = 900;
        this.monsterStats[11][4] = 50;
        this.monsterStats[11][5] = 39;
        this.monsterStats[11][6] = 15;
        this.monsterStats[11][7] = 7;
        this.monsterStats[11][8] = 300;
        this.monsterStats[11][9] = 0;
        this.monsterStats[11][10] = 250;
        this.monsterStats[12][0] = 2000;
        this.monsterStats[12][1] = 1400;
        this.monsterStats[12][2] = 700;
        this.monsterStats[12][3] = 1200;
        this.monsterStats[12][4] = 26;
        this.monsterStats[12][5] = 27;
        this.monsterStats[12][6] = 15;
        this.monsterStats[12][7] = 33;
        this.monsterStats[12][8] = 15;
        this.monsterStats[12][9] = 0;
        this.monsterStats[12][10] = 250;
        this.monsterStats[13][0] = 1500;
        this.monsterStats[13][1] = 400;
        this.monsterStats[13][2] = 250;
        this.monsterStats[13][3] = 170;
        this.monsterStats[13][4] = 30;
        this.monsterStats[13][5] = 9;
        this.monsterStats[13][6] = 200;
        this.monsterStats[13][7] = 8;
        this.monsterStats[13][8] = 800;
        this.monsterStats[13][9] = 0;
        this.monsterStats[13][10] = 200;

        // Each level's gain is 20% above the previous gain, truncated, and the table holds running
        // totals. Example: gains 40, 48, 57, 68 give thresholds 40, 88, 145, 213.
        this.expTable[0] = 40;
        this.value = this.expTable[0];

        for (int level = 1; level < 50; ++level) {
            this.value += this.value * 2 / 10;
            this.expTable[level] = this.expTable[level - 1] + this.value;
        }
    }

    /**
     * Resets the party, owned items, bug levels and story flags for a new game. The title menu
     * calls it both before a new game and before loading a save.
     */
    public final void initItems() {
        this.playerStats[0][0] = 1;
        this.playerStats[0][1] = 30;
        this.playerStats[0][2] = 9999;
        this.playerStats[0][3] = 9999;
        this.playerStats[0][4] = 9999;
        this.playerStats[0][5] = 9999;
        this.playerStats[0][6] = 9999;
        this.playerStats[0][7] = 9999;
        this.playerStats[0][8] = 9999;
        this.playerStats[0][9] = 20;
        this.playerStats[0][10] = 8;
        this.playerStats[0][11] = 5;
        this.playerStats[0][12] = 6;
        this.playerStats[0][13] = 5;
        this.playerStats[0][14] = 6;
        this.playerStats[0][15] = 5;
        this.playerStats[0][16] = 0;
        this.playerStats[0][17] = 0;
        this.playerStats[0][18] = 0;
        this.playerStats[0][19] = 0;
        this.playerStats[0][20] = 0;
        this.playerStats[0][21] = 0;
        this.playerStats[0][22] = 0;
        this.playerStats[0][23] = 0;
        this.playerStats[0][24] = 0;
        this.playerStats[0][25] = 0;
        this.playerStats[0][26] = 30;
        this.playerStats[0][27] = 80;
        this.playerStats[0][28] = 150;
        this.playerStats[0][29] = 20;
        this.playerStats[0][30] = 38;
        this.playerStats[0][31] = 50;
        this.playerStats[0][0] = 1;
        this.playerStats[0][1] = 1;
        this.playerStats[0][2] = 70;
        this.playerStats[0][3] = 10;
        this.playerStats[0][4] = 70;
        this.playerStats[0][5] = 10;
        this.playerStats[0][6] = 50;
        this.playerStats[0][7] = 30;
        this.playerStats[0][8] = 30;
        this.playerStats[0][9] = 20;
        this.playerStats[0][10] = 5;
        this.playerStats[0][11] = 4;
        this.playerStats[0][12] = 6;
        this.playerStats[0][13] = 5;
        this.playerStats[0][14] = 4;
        this.playerStats[0][15] = 4;
        this.playerStats[0][16] = 0;
        this.playerStats[0][17] = 0;
        this.playerStats[0][18] = 0;
        this.playerStats[0][19] = 0;
        this.playerStats[0][20] = 0;
        this.playerStats[0][21] = 0;
        this.playerStats[0][22] = 0;
        this.playerStats[0][23] = 0;
        this.playerStats[0][24] = 0;
        this.playerStats[0][25] = 0;
        this.playerStats[0][26] = 30;
        this.playerStats[0][27] = 80;
        this.playerStats[0][28] = 150;
        this.playerStats[0][29] = 20;
        this.playerStats[0][30] = 38;
        this.playerStats[0][31] = 50;
        // Members 1 and 2 start with stat 0 at 0, so menus, turn order and battle drawing leave
        // them out until it is set to 1.
        this.playerStats[1][0] = 0;
        this.playerStats[1][1] = 1;
        this.playerStats[1][2] = 50;
        this.playerStats[1][3] = 40;
        this.playerStats[1][4] = 50;
        this.playerStats[1][5] = 40;
        this.playerStats[1][6] = 37;
        this.playerStats[1][7] = 30;
        this.playerStats[1][8] = 35;
        this.playerStats[1][9] = 30;
        this.playerStats[1][10] = 4;
        this.playerStats[1][11] = 6;
        this.playerStats[1][12] = 4;
        this.playerStats[1][13] = 4;
        this.playerStats[1][14] = 6;
        this.playerStats[1][15] = 5;
        this.playerStats[1][16] = 0;
        this.playerStats[1][17] = 0;
        this.playerStats[1][18] = 0;
        this.playerStats[1][19] = 0;
        this.playerStats[1][20] = 0;
        this.playerStats[1][21] = 0;
        this.playerStats[1][22] = 0;
        this.playerStats[1][23] = 0;
        this.playerStats[1][24] = 0;
        this.playerStats[1][25] = 0;
        this.playerStats[1][26] = 25;
        this.playerStats[1][27] = 75;
        this.playerStats[1][28] = 145;
        this.playerStats[1][29] = 30;
        this.playerStats[1][30] = 48;
        this.playerStats[1][31] = 65;
        this.playerStats[2][0] = 0;
        this.playerStats[2][1] = 1;
        this.playerStats[2][2] = 70;
        this.playerStats[2][3] = 30;
        this.playerStats[2][4] = 70;
        this.playerStats[2][5] = 30;
        this.playerStats[2][6] = 45;
        this.playerStats[2][7] = 35;
        this.playerStats[2][8] = 30;
        this.playerStats[2][9] = 20;
        this.playerStats[2][10] = 6;
        this.playerStats[2][11] = 5;
        this.playerStats[2][12] = 5;
        this.playerStats[2][13] = 6;
        this.playerStats[2][14] = 5;
        this.playerStats[2][15] = 5;
        this.playerStats[2][16] = 0;
        this.playerStats[2][17] = 0;
        this.playerStats[2][18] = 0;
        this.playerStats[2][19] = 0;
        this.playerStats[2][20] = 0;
        this.playerStats[2][21] = 0;
        this.playerStats[2][22] = 0;
        this.playerStats[2][23] = 0;
        this.playerStats[2][24] = 0;
        this.playerStats[2][25] = 0;
        this.playerStats[2][26] = 30;
        this.playerStats[2][27] = 80;
        this.playerStats[2][28] = 160;
        this.playerStats[2][29] = 25;
        this.playerStats[2][30] = 40;
        this.playerStats[2][31] = 55;
        this.playerExp[0] = 0;
        this.playerExp[1] = 0;
        this.playerExp[2] = 0;

        int slot;
        // Only column 0, the owned count, is cleared, so the effect amounts initTables wrote stay
        // in place.
        for (slot = 0; slot <= 42; ++slot) {
            this.itemCounts[slot][0] = 0;
        }

        for (slot = 0; slot < 200; ++slot) {
            this.storyFlags[slot] = 0;
        }

        // Bug levels, three rows per bug for spell, defence and attack: bug 41 starts with attack
        // level 2 (row 48), bug 42 with defence level 4 (row 50), bug 43 with spell level 6 (row
        // 52).
        this.itemCounts[46][0] = 0;
        this.itemCounts[47][0] = 0;
        this.itemCounts[48][0] = 2;
        this.itemCounts[49][0] = 0;
        this.itemCounts[50][0] = 4;
        this.itemCounts[51][0] = 0;
        this.itemCounts[52][0] = 6;
        this.itemCounts[53][0] = 0;
        this.itemCounts[54][0] = 0;
        // One unequip entry so it shows in the equipment list; equipping it only clears a slot and
        // never lowers this count.
        this.itemCounts[45][0] = 1;
    }

    /**
     * Sets a 128 by 128 screen and the start position, then starts the frame thread. The thread
     * begins at once, so every field run needs must be set before the start call at the end.
     */
    public GameScreen() {
        running = true;
        this.tileSheet = null;
        this.sprites = new Image[14];
        this.roleSheet = null;
        this.headSheet = null;
        this.equipSheet = null;
        this.equipIcons = null;
        // No key pending at start.
        this.keyCode = 8888;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.groundTiles = null;
        this.blockFlags = null;
        this.objectTiles = null;
        this.mapId = 2;
        this.playerX = 3;
        this.playerY = 3;
        this.moveOffsetX = 0;
        this.moveOffsetY = 0;
        this.moveState = 1;
        this.facing = 1;
        this.stepCount = 0;
        screenHeight = 128;
        screenWidth = 128;
        // Integer division gives 8 tiles each way.
        cellHeight = screenHeight / 16;
        cellWidth = screenWidth / 16;
        viewCols = 3;
        viewRows = 4;
        // The thread runs run, which fills the tables and then draws frames until running is
        // cleared.
        new Thread(this).start();
    }

    /**
     * The platform calls this for each repaint; every screen draws and reads keys inside it, on
     * the frame thread.
     */
    public final void paint(Graphics g) {
        this.render(g);
    }

    /**
     * Frame loop: draws one frame and waits for it to finish, then sleeps so frames start about
     * 139 ms apart. Example: a frame that took 50 ms sleeps 89 ms; one that took 150 ms gets a 20
     * ms floor instead of a negative sleep.
     */
    public final void run() {
        this.initTables();
        this.state = 0;
        this.subState = 0;
        while (running) {
            try {
                this.repaintNow();
                this.frameDelay = 139L - (System.currentTimeMillis() - this.lastFrameTime);
                if (this.frameDelay <= 0L) {
                    this.frameDelay = 20L;
                }
                // When fixedFrameDelay is set the sleep is always 80 ms, whatever the frame took.
                if (this.fixedFrameDelay) {
                    Thread.sleep(80L);
                } else {
                    Thread.sleep(this.frameDelay);
                }
                // Taken after the sleep, so the next frame's delay measures only drawing time.
                this.lastFrameTime = System.currentTimeMillis();
            } catch (Exception ignored) {
            }
        }
        // Runs only after running is cleared and the loop ends.
        if (nv.instance != null) {
            nv.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so each loop turn draws exactly one
     * frame before the sleep.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the current screen, then any entity interaction, then any message box on top, in that
     * order each frame.
     */
    private void render(Graphics g) {
        // while a message box is open the key is held back from the screen below it
        if (this.messageOpen) {
            this.savedKeyCode = this.keyCode;
            this.keyCode = 8888;
        }
        switch (this.state) {
            case 0:
                this.renderLoading(g);
                break;
            case 1:
                this.renderTitleMenu(g);
                break;
            case 2:
                this.renderMenu(g);
                break;
            case 3:
                this.renderBattle(g);
                break;
            default:
                break;
        }
        // The entity draws over the screen below it every frame until it clears interacting.
        if (this.interacting) {
            this.entities[this.entityIndex].act(this, g);
        }
        // The box gets the held key back, handles it, then draws; a page turned past the end
        // closes the box in drawMessage.
        if (this.messageOpen) {
            this.keyCode = this.savedKeyCode;
            this.scrollMessage();
            this.drawMessage(g);
            // Cleared so the next frame does not restore a stale key.
            this.savedKeyCode = 8888;
        }
    }

    /**
     * subState is post-incremented on every call, so each case runs for exactly one frame: 0 shows
     * the logo, 1 loads sheets and shows the loading text, 2 loads the rest and moves to the title
     * menu.
     */
    private void renderLoading(Graphics g) {
        switch (this.subState++) {
            case 0:
                try {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The logo is read straight from a resource, not from a pack.
                    this.logoImage = Image.createImage("/logo1.png");
                    g.drawImage(this.logoImage, screenWidth - this.logoImage.getWidth() >> 1, screenHeight - this.logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    this.logoStartTime = System.currentTimeMillis();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                try {
                    this.logoImage = null;
                    this.roleSheet = this.loadImage("role.png", "/c.d");
                    this.npcSheet = this.loadImage("npc.png", "/c.d");
                    this.headSheet = this.loadImage("head.png", "/c.d");
                    this.equipSheet = this.loadImage("equipment.png", "/c.d");
                    try {
                        // Keeps the logo up for at least three seconds from when it was drawn; if
                        // loading took longer the wait is negative, sleep throws, and the inner
                        // catch skips the wait.
                        Thread.sleep(3000L - (System.currentTimeMillis() - this.logoStartTime));
                    } catch (Exception ignored) {
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    this.setDefaultFont(g);
                    g.drawString("正在载入...", 35, 55, Graphics.TOP | Graphics.LEFT);
                    // Frees what the logo and the loading used before the next batch of images.
                    System.gc();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 2:
                try {
                    this.logoImage = null;
                    System.gc();
                    this.equipIcons = this.loadImage("equipmentico.png", "/c.d");
                    this.shadowImage = this.loadImage("shadow.png", "/c.d");
                    this.skullImage = this.loadImage("skull.png", "/c.d");
                    // Images f0..f2 are the three party battle sheets drawCombatant reads for
                    // members 0..2.
                    for (int i = 0; i < 3; ++i) {
                        this.sprites[i] = this.loadImage("f" + i + ".png", "/e1.d");
                    }
                    System.gc();
                    // The title menu starts fresh with the first entry selected.
                    this.state = 1;
                    this.subState = 0;
                    this.mainMenuSel = 0;
                    return;
                } catch (Exception ignored) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Step 0 draws the menu and, on confirm, sets subState to the selected entry plus one; steps
     * 1..5 carry out that entry on the next frame: new game, continue, help, about, exit.
     */
    private void renderTitleMenu(Graphics g) {
        switch (this.subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Loads the title image lazily, since leaving the menu sets it null to free
                // memory; tileSheet is dropped here too, so loadMap reads it again for the next
                // map.
                if (this.titleImage == null) {
                    try {
                        this.tileSheet = null;
                        this.titleImage = this.loadImage("title.png", "/b.d");
                    } catch (Exception ignored) {
                    }
                }
                g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.equipSheet, 0, 45, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                this.setDefaultFont(g);
                for (int i = 0; i < 5; ++i) {
                    g.setColor(0);
                    if (i == this.mainMenuSel) {
                        g.setColor(16711680);
                    }
                    g.drawString(this.mainMenu[i], 54, 11 + i * 14, Graphics.TOP | Graphics.LEFT);
                }
                // -6 and key 5 confirm; -2 and -1 move down and up, wrapping between entries 0 and
                // 4.
                switch (this.keyCode) {
                    case -6:
                    case KEY_NUM5:
                        this.subState = this.mainMenuSel + 1;
                        this.keyCode = 8888;
                        break;
                    case -2:
                        if (this.mainMenuSel < 4) {
                            ++this.mainMenuSel;
                        } else {
                            this.mainMenuSel = 0;
                        }
                        this.keyCode = 8888;
                        break;
                    case -1:
                        if (this.mainMenuSel > 0) {
                            --this.mainMenuSel;
                        } else {
                            this.mainMenuSel = 4;
                        }
                        this.keyCode = 8888;
                        break;
                    default:
                        break;
                }
                return;
            // New game: reset, then loadMap only schedules the loading screen by switching to
            // state 2; the start position and facing set after it are what the loaded map uses,
            // since loadMap never moves the player.
            case 1:
                this.titleImage = null;
                this.initItems();
                this.loadMap(1);
                this.facing = 1;
                this.playerX = 4;
                this.playerY = 4;
                return;
            case 2:
                this.titleImage = null;
                // The save does not hold the skill costs and power, so they come from a new party.
                this.initItems();
                // loadGame returns 0 only when no save exists; it has then queued a message, and
                // the menu shows again with the message over it.
                if (this.loadGame() == 0) {
                    this.subState = 0;
                    return;
                }
                break;
            case 3:
                // The panel returns nonzero when -7 closes it, which goes back to the menu.
                if (this.drawTextPanel(g, this.introText) != 0) {
                    this.subState = 0;
                    return;
                }
                break;
            case 4:
                if (this.drawTextPanel(g, this.creditsText) != 0) {
                    this.subState = 0;
                    return;
                }
                break;
            case 5:
                // Ends the frame loop; run then finishes.
                running = false;
                break;
            default:
                break;
        }
    }

    /**
     * Draws one page of text with page and back labels and handles paging; returns 1 when -7
     * closes it, resetting textPage, else 0. Callers call it every frame until it returns 1.
     */
    public final byte drawTextPanel(Graphics g, String text) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(242, 233, 192);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        this.drawFrame(g, 0, 0, screenWidth - 1, screenHeight - 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        this.setDefaultFont(g);
        // The loop below skips 7 * textPage lines by counting newlines, leaving charIndex at the
        // start of the page. Example: textPage 1 stops right after the seventh newline.
        int lineCount = 0;
        int charIndex;

        // seven lines per page
        for (charIndex = 0; charIndex < text.length() && lineCount / 7 < this.textPage; ++charIndex) {
            if (text.charAt(charIndex) == '\n') {
                ++lineCount;
            }
        }

        // Being past the end means the last key went beyond the final page, so the page steps back
        // and the next frame shows the last page again.
        if (charIndex < text.length()) {
            // A per-line width of 1000 means lines break only at newlines.
            this.drawWrappedText(g, text, 4, 2, charIndex, 7, 1000);
        } else {
            --this.textPage;
        }

        // -6, -2 and key 5 page forward, -1 pages back, -7 closes; every other key is dropped.
        switch (this.keyCode) {
            case -7:
                this.keyCode = 8888;
                this.textPage = 0;
                return 1;
            case -6:
            case -2:
            case KEY_NUM5:
                // Pages forward only while text remains after this page's start.
                if (charIndex < text.length()) {
                    ++this.textPage;
                }
                break;
            case -1:
                if (this.textPage > 0) {
                    --this.textPage;
                }
                break;
            default:
                break;
        }

        // Labels are drawn after the key is consumed, so they sit on top of the text.
        this.keyCode = 8888;
        g.setColor(117, 58, 0);
        g.drawRect(0, 113, 25, 14);
        g.drawRect(101, 113, 25, 14);
        g.setColor(240, 229, 209);
        g.fillRect(1, 114, 24, 13);
        g.fillRect(102, 114, 24, 13);
        g.setColor(0);
        this.setDefaultFont(g);
        g.drawString("翻页", 1, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 102, 114, Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    /**
     * Map screen steps: 0 walking, 1 field panel, 2 system menu over the map, 3 loading text, 4
     * load and open the curtain, 5 help opened from the system menu.
     */
    private void renderMenu(Graphics g) {
        switch (this.subState) {
            case 0:
                // Walking and menu keys wait while a message or entity interaction is active; the
                // map is still drawn under them.
                if (!this.messageOpen && !this.interacting) {
                    this.updateMovement();
                    // Menus open only between steps, so a step is never left half done.
                    if (this.moveState == 1) {
                        switch (this.keyCode) {
                            case -7:
                                this.subState = 1;
                                this.panelMode = 0;
                                this.keyCode = 8888;
                                this.activeMember = 0;
                                break;
                            case -6:
                                this.subState = 2;
                                this.panelMode = 0;
                                this.keyCode = 8888;
                                break;
                            default:
                                break;
                        }
                    }
                }
                this.drawMap(g);
                return;
            case 1:
                this.drawPanel(g);
                return;
            case 2:
                this.drawMap(g);
                this.drawSysMenu(g);
                return;
            // Draws only the loading text this frame; the blocking load runs on the next frame in
            // step 4, so the text is on screen while the load happens.
            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                this.setDefaultFont(g);
                g.drawString("读入地图...", 34, 60, Graphics.TOP | Graphics.LEFT);
                this.subState = 4;
                this.transitionStep = 0;
                return;
            case 4:
                // Loads once, at the first curtain step; loadMap is in its loading phase here
                // because step 3 follows its scheduling call.
                if (this.transitionStep == 0) {
                    this.loadMap(this.mapId);
                }

                this.drawMap(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Two black halves slide apart by screenWidth / 20 = 6 pixels per step, so at step
                // 9 each has moved 54 pixels; the next frame returns to walking and the full map.
                g.fillRect(0 - screenWidth / 20 * this.transitionStep, 0, screenWidth >> 1, screenHeight);
                g.fillRect((screenWidth >> 1) + screenWidth / 20 * this.transitionStep, 0, screenWidth >> 1, screenHeight);
                ++this.transitionStep;
                if (this.transitionStep >= 10) {
                    this.subState = 0;
                    return;
                }
                break;
            case 5:
                // Closing the help returns to the system menu rather than the map.
                if (this.drawTextPanel(g, this.introText) != 0) {
                    this.subState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the system menu over the map and handles it: return, save, load, help, back to the
     * title. -7 also returns to the map.
     */
    public final void drawSysMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(34, 13, 58, 89);
        g.setColor(156, 113, 68);
        this.drawFrame(g, 34, 13, 58, 89);
        this.setDefaultFont(g);
        for (int i = 0; i < 5; ++i) {
            g.setColor(0);
            if (i == this.sysMenuSel) {
                g.setColor(16711680);
            }
            g.drawString(this.sysMenuItems[i], 39, 18 + i * 17, Graphics.TOP | Graphics.LEFT);
        }
        // Each key acts once, since keyCode is reset at the end whatever happened.
        switch (this.keyCode) {
            case -7:
                this.subState = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (this.sysMenuSel) {
                    case 0:
                        this.subState = 0;
                        break;
                    case 1:
                        this.saveGame();
                        break;
                    case 2:
                        // loadGame starts the map load itself when a save exists, leaving this
                        // step through the loading screen.
                        this.loadGame();
                        break;
                    case 3:
                        this.subState = 5;
                        break;
                    case 4:
                        // Back to the title drops the map data and monster images first.
                        this.releaseMap();
                        this.state = 1;
                        this.subState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // Down wraps 4 to 0 and up wraps 0 to 4.
                this.sysMenuSel = (byte) ((this.sysMenuSel + 1) % 5);
                break;
            case -1:
                this.sysMenuSel = this.sysMenuSel == 0 ? (byte) 4 : (byte) (this.sysMenuSel - 1);
                break;
            default:
                break;
        }
        this.keyCode = 8888;
    }

    /**
     * Works out which tiles surround the player and where the first one goes, then draws terrain
     * and the player. The map shifts by the step offset while the player sprite stays put, so
     * walking scrolls the map. Example with zero offset: the first tile is drawn at pixel -16 from
     * column playerX - 4, and ten columns and ten rows are drawn.
     */
    public final void drawMap(Graphics g) {
        // The extra -16 keeps a hidden tile at the left and top, so a tile scrolling in is already
        // drawn when it becomes visible.
        this.drawX = (short) (-this.moveOffsetX - 16);
        this.drawY = (short) (-this.moveOffsetY - 16);
        this.originX = this.drawX;
        this.originY = this.drawY;
        this.startTileX = (short) (this.playerX - viewCols - 1);
        this.startTileY = (short) (this.playerY - viewRows - 1);
        this.endTileX = (short) (this.startTileX + cellWidth + 2);
        this.endTileY = (short) (this.startTileY + cellHeight + 2);
        this.drawTerrain(g);
        this.drawPlayerSprite(g);
    }

    /**
     * Draws the field panel page chosen by panelMode, then the confirm and back labels on top.
     */
    public final void drawPanel(Graphics g) {
        this.setDefaultFont(g);
        switch (this.panelMode) {
            case 0:
                this.drawPartyList(g);
                break;
            case 1:
                this.drawMemberStats(g);
                break;
            case 2:
                this.renderEquip(g);
                break;
            case 3:
            case 4:
                this.renderItems(g);
                break;
            case 5:
                this.renderSkillList(g);
                break;
            default:
                break;
        }

        // Labels are drawn after the page so no page covers them.
        g.setColor(117, 58, 0);
        g.drawRect(0, 113, 25, 14);
        g.drawRect(101, 113, 25, 14);
        g.setColor(240, 229, 209);
        g.fillRect(1, 114, 24, 13);
        g.fillRect(102, 114, 24, 13);
        g.setColor(0);
        this.setDefaultFont(g);
        g.drawString("确定", 1, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 102, 114, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three rows 35 pixels apart: a member in the party shows a portrait with HP and MP, others a
     * grey block. Up and down skip members whose stat 0 is not 1, and confirm opens the stats page
     * for the highlighted member.
     */
    public final void drawPartyList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(117, 58, 0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(156, 113, 68);
        g.drawRect(3, 3, 121, 121);
        short rowY = 7;

        int i;
        for (i = 0; i < 3; ++i) {
            if (this.activeMember == i) {
                g.setColor(255, 176, 5);
                g.fillRect(5, rowY - 1, 117, 34);
            }

            g.setColor(156, 113, 68);
            g.drawRect(6, rowY, 31, 31);
            this.drawFrame(g, 40, rowY, 81, 31);
            // Stat 0 equal to 1 marks a member in the party.
            if (this.playerStats[i][0] == 1) {
                g.setClip(7, rowY + 1, 30, 30);
                // Each member's portrait is a cell of headSheet, shown by drawing the sheet
                // shifted left under a 30 by 30 clip.
                switch (i) {
                    case 0:
                        g.drawImage(this.headSheet, 7, rowY + 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(this.headSheet, -53, rowY + 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(this.headSheet, -83, rowY + 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("体力 " + this.playerStats[i][2] + "/" + this.playerStats[i][4], 44, rowY + 4, Graphics.TOP | Graphics.LEFT);
                g.drawString("法力 " + this.playerStats[i][3] + "/" + this.playerStats[i][5], 44, rowY + 18, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(183, 173, 163);
                g.fillRect(7, rowY + 1, 30, 30);
                g.fillRect(41, rowY + 1, 80, 30);
            }

            rowY = (short) (rowY + 35);
        }

        switch (this.keyCode) {
            case -7:
                this.subState = 0;
                break;
            case -6:
            case KEY_NUM5:
                this.panelMode = 1;
                break;
            case -2:
                // Down goes to the next member in the party and wraps back to 0; with nobody else
                // in the party it stays.
                switch (this.activeMember) {
                    case 0:
                        if (this.playerStats[1][0] == 1) {
                            this.activeMember = 1;
                        } else if (this.playerStats[2][0] == 1) {
                            this.activeMember = 2;
                        }
                        break;
                    case 1:
                        if (this.playerStats[2][0] == 1) {
                            this.activeMember = 2;
                        } else {
                            this.activeMember = 0;
                        }
                        break;
                    case 2:
                        this.activeMember = 0;
                }
                break;
            case -1:
                // Up goes to the previous member in the party, wrapping from 0 to the last one
                // present.
                switch (this.activeMember) {
                    case 0:
                        if (this.playerStats[2][0] == 1) {
                            this.activeMember = 2;
                        } else if (this.playerStats[1][0] == 1) {
                            this.activeMember = 1;
                        }
                        break;
                    case 1:
                        this.activeMember = 0;
                        break;
                    case 2:
                        if (this.playerStats[1][0] == 1) {
                            this.activeMember = 1;
                        } else {
                            this.activeMember = 0;
                        }
                }
            default:
        }

        this.keyCode = 8888;
    }

    /**
     * Shows the active member's level, experience and stats, with three boxes that open equipment,
     * items or skills through memberMenuSel; -7 goes back to the party list.
     */
    public final void drawMemberStats(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(156, 113, 68);
        g.drawRect(3, 3, 121, 121);
        g.drawRect(6, 7, 31, 31);
        this.drawFrame(g, 40, 7, 81, 31);
        this.drawFrame(g, 6, 43, 31, 66);
        this.drawFrame(g, 40, 43, 81, 66);
        short rowY = 49;

        int i;
        for (i = 0; i < 3; ++i) {
            // Each box is a square with its four corner pixels set; the selected one gets a red
            // outline.
            g.drawRect(14, rowY, 14, 14);
            g.drawLine(14 + 1, rowY + 1, 14 + 1, rowY + 1);
            g.drawLine(14 + 13, rowY + 1, 14 + 13, rowY + 1);
            g.drawLine(14 + 1, rowY + 14 - 1, 14 + 1, rowY + 14 - 1);
            g.drawLine(14 + 13, rowY + 14 - 1, 14 + 13, rowY + 14 - 1);
            if (i == this.memberMenuSel) {
                g.setColor(255, 0, 0);
                g.drawRect(13, rowY - 1, 16, 16);
                g.setColor(156, 113, 68);
            }

            rowY = (short) (rowY + 19);
        }

        // The clip limits the draw to one 30 pixel portrait cell.
        g.setClip(7, 8, 30, 30);
        switch (this.activeMember) {
            case 0:
                g.drawImage(this.headSheet, 7, 8, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(this.headSheet, -53, 8, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(this.headSheet, -83, 8, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString("等级  " + this.playerStats[this.activeMember][1], 44, 11, Graphics.TOP | Graphics.LEFT);
        g.drawString("经验  " + this.playerExp[this.activeMember], 44, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString("装", 16, 51, Graphics.TOP | Graphics.LEFT);
        g.drawString("物", 16, 70, Graphics.TOP | Graphics.LEFT);
        g.drawString("术", 16, 89, Graphics.TOP | Graphics.LEFT);
        g.drawString("攻击  " + this.playerStats[this.activeMember][6], 44, 48, Graphics.TOP | Graphics.LEFT);
        g.drawString("防御  " + this.playerStats[this.activeMember][7], 44, 63, Graphics.TOP | Graphics.LEFT);
        g.drawString("敏捷  " + this.playerStats[this.activeMember][8], 44, 78, Graphics.TOP | Graphics.LEFT);
        g.drawString("道术  " + this.playerStats[this.activeMember][9], 44, 93, Graphics.TOP | Graphics.LEFT);

        // Up and down cycle memberMenuSel 0, 1, 2 with wrap-around.
        switch (this.keyCode) {
            case -7:
                this.panelMode = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (this.memberMenuSel) {
                    case 0:
                        this.panelMode = 2;
                        break;
                    case 1:
                        this.panelMode = 3;
                        break;
                    case 2:
                        this.panelMode = 5;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                switch (this.memberMenuSel) {
                    case 0:
                        this.memberMenuSel = 1;
                        break;
                    case 1:
                        this.memberMenuSel = 2;
                        break;
                    case 2:
                        this.memberMenuSel = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.memberMenuSel) {
                    case 0:
                        this.memberMenuSel = 2;
                        break;
                    case 1:
                        this.memberMenuSel = 0;
                        break;
                    case 2:
                        this.memberMenuSel = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
        }

        this.keyCode = 8888;
    }

    /**
     * Draws one 8 by 8 icon from the equipIcons strip, chosen by item class: armour at offset 0,
     * weapons 8, shoes 16, bugs and the unequip id 24; any other id uses offset 0. The clip limits
     * the draw to that one icon.
     */
    public final void drawStatIcon(Graphics g, int x, int y, int itemId) {
        g.setClip(x, y, 8, 8);
        int iconOffset = 0;
        if (itemId >= 20 && itemId <= 27) {
            iconOffset = 8;
        }

        if (itemId >= 28 && itemId <= 35) {
            iconOffset = 0;
        }

        if (itemId >= 36 && itemId <= 40) {
            iconOffset = 16;
        }

        if (itemId >= 41 && itemId <= 45) {
            iconOffset = 24;
        }

        g.drawImage(this.equipIcons, x - iconOffset, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Two-step equipment screen: equipMode 0 moves between the six slots, equipMode 1 picks an
     * owned item 20..45 from a two-row list. Both the field panel and battle use it, and -7
     * returns to whichever opened it by checking state.
     */
    public final void renderEquip(Graphics g) {
        this.setDefaultFont(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(156, 113, 68);
        g.drawRect(3, 3, 121, 121);
        g.drawImage(this.equipSheet, 4, 4, Graphics.TOP | Graphics.LEFT);
        this.drawFrame(g, 48, 5, 72, 77);
        this.drawFrame(g, 5, 84, 115, 27);
        // Pixel positions of the six slots over the equipSheet picture.
        byte[] slotX = new byte[6];
        byte[] slotY = new byte[6];
        slotX[0] = 24;
        slotY[0] = 6;
        slotX[1] = 22;
        slotY[1] = 20;
        slotX[2] = 36;
        slotY[2] = 24;
        slotX[3] = 22;
        slotY[3] = 33;
        slotX[4] = 8;
        slotY[4] = 37;
        slotX[5] = 24;
        slotY[5] = 65;

        int slot;
        for (slot = 0; slot < 6; ++slot) {
            // Slot i is stat 17 + i; 0 or less means empty and shows the slot's label.
            if (this.playerStats[this.activeMember][17 + slot] <= 0) {
                g.setColor(255, 255, 255);
                g.fillRect(slotX[slot], slotY[slot], 12, 12);
                if (slot == this.slotCursor) {
                    g.setColor(255, 150, 0);
                    g.fillRect(slotX[slot], slotY[slot], 12, 12);
                }

                g.setColor(0);
                g.drawString(this.slotLabels[slot], slotX[slot], slotY[slot], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(255, 255, 255);
                g.fillRect(slotX[slot], slotY[slot], 10, 10);
                if (slot == this.slotCursor) {
                    g.setColor(255, 0, 0);
                    g.drawRect(slotX[slot] - 1, slotY[slot] - 1, 11, 11);
                }

                this.drawStatIcon(g, slotX[slot] + 1, slotY[slot] + 1, this.playerStats[this.activeMember][17 + slot]);
            }
        }

        g.setColor(16711680);
        // The detail box shows the slot's item while choosing a slot, and the highlighted list
        // item while choosing an item.
        if (this.equipMode == 0) {
            this.value = this.playerStats[this.activeMember][17 + this.slotCursor];
        } else {
            this.value = this.findItemIndex(this.listTop + this.listOffset, 20, 45);
        }

        if (this.value <= 0) {
            g.drawString("无", 51, 7, Graphics.TOP | Graphics.LEFT);
        } else {
            if (this.value != 45) {
                this.drawStatIcon(g, 52, 9, this.value);
            }

            g.drawString(this.itemNames[this.value][0], 61, 7, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            // Ids below 40 show their description text; bugs 41..44 show their three levels
            // instead, from rows 46 + (id - 41) * 3 for spell, defence and attack. Example: id 42
            // reads rows 49, 50 and 51.
            if (this.value < 40) {
                this.drawWrappedText(g, this.itemNames[this.value][1], 52, 20, 0, 5, 5);
            } else if (this.value < 45) {
                g.drawString("术：" + this.itemCounts[46 + (this.value - 41) * 3][0], 52, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("防：" + this.itemCounts[46 + (this.value - 41) * 3 + 1][0], 52, 34, Graphics.TOP | Graphics.LEFT);
                g.drawString("攻：" + this.itemCounts[46 + (this.value - 41) * 3 + 2][0], 52, 48, Graphics.TOP | Graphics.LEFT);
            }
        }

        short rowY = 85;

        // Shows the owned items at list positions listTop and listTop + 1; a -1 from findItemIndex
        // ends the list early.
        for (slot = 0; slot < 2; ++slot) {
            g.setColor(0);
            this.value = this.findItemIndex(this.listTop + slot, 20, 45);
            if (this.value < 0) {
                break;
            }

            if (slot == this.listOffset && this.equipMode == 1) {
                g.setColor(250, 0, 10);
            }

            g.drawString(this.itemNames[this.value][0], 8, rowY, Graphics.TOP | Graphics.LEFT);
            // The unequip entry has no count to show.
            if (this.value != 45) {
                g.drawString(String.valueOf(this.itemCounts[this.value][0]), 108, rowY + 1, Graphics.TOP | Graphics.RIGHT);
            }

            rowY = (short) (rowY + 14);
        }

        // -7 leaves and resets the cursor state, so the screen reopens on slot 0 in slot mode.
        switch (this.keyCode) {
            case -7:
                if (this.state == 2) {
                    this.panelMode = 1;
                } else {
                    this.subState = 1;
                }

                this.slotCursor = 0;
                this.equipMode = 0;
                this.listTop = 0;
                this.listOffset = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (this.equipMode) {
                    case 0:
                        this.equipMode = 1;
                        break;
                    case 1:
                        // The message starts with the member's one-character name; each change
                        // done appends to it.
                        String message = this.playerNames[this.activeMember];
                        this.value = this.playerStats[this.activeMember][17 + this.slotCursor];
                        this.tmpVal = this.findItemIndex(this.listTop + this.listOffset, 20, 45);
                        // Allowed pairs: weapons 20..27 only in slot 4 or 2, armour 28..35 only in
                        // slot 3 or 1, shoes 36..40 only in slot 5, bugs 41..44 anywhere but slots
                        // 3, 4 and 5; the unequip id 45 passes every test. A refused item sets
                        // both ids to -1 so nothing below changes.
                        if ((this.tmpVal < 20 || this.tmpVal > 27 || this.slotCursor == 4 || this.slotCursor == 2) && (this.tmpVal < 28 || this.tmpVal > 35 || this.slotCursor == 3 || this.slotCursor == 1) && (this.tmpVal < 36 || this.tmpVal > 40 || this.slotCursor == 5) && (this.tmpVal < 41 || this.tmpVal >= 45 || (this.slotCursor != 3 && this.slotCursor != 4 && this.slotCursor != 5))) {
                            // Member 1 may not take a bug in any slot.
                            if (this.tmpVal >= 41 && this.tmpVal < 45 && this.activeMember == 1) {
                                message = "只有虫师才能装备虫！";
                                this.tmpVal = -1;
                                this.value = -1;
                            }
                        } else {
                            message = this.itemNames[this.tmpVal][0] + "不能装在此位置！";
                            this.tmpVal = -1;
                            this.value = -1;
                        }

                        // Takes off what the slot holds first: stats lose its amount and it goes
                        // back to the owned count. Consumable ids below 20 never sit in a slot, so
                        // an empty slot (0) skips this.
                        if (this.value >= 20) {
                            this.equipItemStats((byte) this.activeMember, (byte) this.playerStats[this.activeMember][17 + this.slotCursor], (byte) -1);
                            this.itemCounts[this.playerStats[this.activeMember][17 + this.slotCursor]][0]++;
                            message = message + "卸下" + this.itemNames[this.playerStats[this.activeMember][17 + this.slotCursor]][0] + "\n";
                            this.playerStats[this.activeMember][17 + this.slotCursor] = 0;
                        }

                        // Id 45 only takes off, so the slot is left empty.
                        if (this.tmpVal >= 20 && this.tmpVal != 45) {
                            this.equipItemStats((byte) this.activeMember, (byte) this.tmpVal, (byte) 1);
                            this.itemCounts[this.tmpVal][0]--;
                            this.playerStats[this.activeMember][17 + this.slotCursor] = (short) this.tmpVal;
                            message = message + "装备上" + this.itemNames[this.tmpVal][0];
                        }

                        // A name alone is one character, so the message shows only when something
                        // was changed or refused.
                        if (message.length() > 2) {
                            this.showMessage(message, -1);
                        }

                        // After any confirm in item mode the screen goes back to slot 0 in slot
                        // mode.
                        this.slotCursor = 0;
                        this.equipMode = 0;
                        this.listTop = 0;
                        this.listOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            // In slot mode -2 moves down to slot 5 at most; in item mode it moves the highlight
            // down, scrolling the list when the highlight is on the second row and another owned
            // item follows.
            case -2:
                switch (this.equipMode) {
                    case 0:
                        if (this.slotCursor < 6 - 1) {
                            ++this.slotCursor;
                        }
                        break;
                    case 1:
                        if (this.listOffset < 2 - 1 && this.findItemIndex(this.listTop + this.listOffset + 1, 20, 45) >= 0) {
                            ++this.listOffset;
                        } else if (this.findItemIndex(this.listTop + this.listOffset + 1, 20, 45) >= 0) {
                            ++this.listTop;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Up mirrors down: the highlight moves up, or the list scrolls back when the highlight
            // is already on the top row.
            case -1:
                switch (this.equipMode) {
                    case 0:
                        if (this.slotCursor > 0) {
                            --this.slotCursor;
                        }
                        break;
                    case 1:
                        if (this.listOffset > 0) {
                            --this.listOffset;
                        } else if (this.findItemIndex(this.listTop - 1, 20, 45) >= 0) {
                            --this.listTop;
                        }
                        break;
                    default:
                        break;
                }
            default:
        }

        this.keyCode = 8888;
    }

    /**
     * Adds (sign 1) or removes (sign -1) an item's amount from the stat its class raises: weapons
     * attack (6), armour defence (7), shoes agility (8). Bugs and id 45 change nothing here.
     * Example: wearing id 21 adds 15 attack, and taking it off subtracts 15.
     */
    public final void equipItemStats(byte member, byte itemId, byte sign) {
        if (itemId >= 20 && itemId <= 27) {
            this.playerStats[member][6] += this.itemCounts[itemId][1] * sign;
        }

        if (itemId >= 28 && itemId <= 35) {
            this.playerStats[member][7] += this.itemCounts[itemId][1] * sign;
        }

        if (itemId >= 36 && itemId <= 40) {
            this.playerStats[member][8] += this.itemCounts[itemId][1] * sign;
        }

    }

    /**
     * Lists owned consumables 0..19, five rows from itemTop, with the highlighted one's
     * description at the bottom. In the field, confirm uses it at once on the active member; in
     * battle it goes to target choice and advanceTurn takes the count.
     */
    public final void renderItems(Graphics g) {
        this.setDefaultFont(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(156, 113, 68);
        g.drawRect(3, 3, 121, 121);
        this.drawFrame(g, 7, 6, 113, 72);
        this.drawFrame(g, 7, 81, 113, 29);
        short rowY = 9;

        for (int row = 0; row < 5; ++row) {
            g.setColor(0);
            this.value = this.findItemIndex(this.itemTop + row, 0, 19);
            if (this.value < 0) {
                break;
            }

            // The description is drawn first and the colour set to red afterwards, so only the
            // highlighted name turns red.
            if (row == this.itemOffset) {
                this.drawWrappedText(g, this.itemNames[this.value][1], 10, 80, 0, 2, 9);
                g.setColor(250, 0, 10);
            }

            g.drawString(this.itemNames[this.value][0], 10, rowY, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(this.itemCounts[this.value][0]), 110, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY = (short) (rowY + 14);
        }

        switch (this.keyCode) {
            case -7:
                if (this.state == 2) {
                    this.panelMode = 1;
                } else {
                    this.subState = 1;
                }

                this.itemTop = 0;
                this.itemOffset = 0;
                break;
            case -6:
            case KEY_NUM5:
                // A position past the list gives -1, and confirm does nothing.
                this.pickedItem = (byte) this.findItemIndex(this.itemTop + this.itemOffset, 0, 19);
                if (this.pickedItem < 0) {
                    return;
                }

                // State 2 is the field; any other state here is battle, where the item becomes the
                // queued action.
                if (this.state == 2) {
                    this.useItemOn(this.pickedItem, (byte) this.activeMember);
                    --this.itemCounts[this.pickedItem][0];
                    this.showMessage(this.playerNames[this.activeMember] + "使用了一个" + this.itemNames[this.pickedItem][0], -1);
                } else {
                    this.subState = 4;
                }

                // An item whose count has reached zero drops out of the list, so the scroll goes
                // back to the top to keep the highlight on a listed item.
                if (this.itemCounts[this.pickedItem][0] <= 0) {
                    this.itemTop = 0;
                    this.itemOffset = 0;
                }
                break;
            case -2:
                // Down moves the highlight within the five rows, then scrolls while another owned
                // item follows.
                if (this.itemOffset < 5 - 1 && this.findItemIndex(this.itemTop + this.itemOffset + 1, 0, 19) >= 0) {
                    ++this.itemOffset;
                } else if (this.findItemIndex(this.itemTop + this.itemOffset + 1, 0, 19) >= 0) {
                    ++this.itemTop;
                }
                break;
            case -1:
                if (this.itemOffset > 0) {
                    --this.itemOffset;
                } else if (this.findItemIndex(this.itemTop - 1, 0, 19) >= 0) {
                    --this.itemTop;
                }
                break;
            default:
                break;
        }

        this.keyCode = 8888;
    }

    /**
     * Applies consumable type to a member: 0..3 restore HP, 4..6 MP, 7..8 both, each capped at the
     * maximum; 9..14 raise stat type - 5, so 9 max HP, 10 max MP, 11 attack, 12 defence, 13
     * agility, 14 spell. Example: type 1 on a member at 40 of 70 HP gives 140, then caps at 70.
     */
    public final void useItemOn(byte type, byte member) {
        if (type >= 0 && type <= 3) {
            this.playerStats[member][2] += this.itemCounts[type][1];
        }

        if (type >= 4 && type <= 6) {
            this.playerStats[member][3] += this.itemCounts[type][1];
        }

        if (type >= 7 && type <= 8) {
            this.playerStats[member][2] += this.itemCounts[type][1];
            this.playerStats[member][3] += this.itemCounts[type][1];
        }

        // The caps run before the permanent raises, so raising a maximum does not refill HP or MP.
        if (this.playerStats[member][2] > this.playerStats[member][4]) {
            this.playerStats[member][2] = this.playerStats[member][4];
        }

        if (this.playerStats[member][3] > this.playerStats[member][5]) {
            this.playerStats[member][3] = this.playerStats[member][5];
        }

        // Types 15..19 match no case and change nothing.
        if (type >= 9 && type <= 14) {
            this.playerStats[member][type - 5] += this.itemCounts[type][1];
        }

    }

    /**
     * Shows learned skills (stats 23..25 above 0) with the highlighted one's description. Only in
     * battle does confirm act: it checks MP against the cost at 26..28 and goes to target choice
     * with pickedItem set to the skill's stat slot 23..25.
     */
    public final void renderSkillList(Graphics g) {
        this.setDefaultFont(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(156, 113, 68);
        g.drawRect(3, 3, 121, 121);
        g.drawRect(6, 7, 31, 31);
        this.drawFrame(g, 6, 42, 31, 18);
        this.drawFrame(g, 40, 7, 81, 53);
        this.drawFrame(g, 6, 64, 115, 45);
        g.setClip(7, 8, 30, 30);
        g.setColor(0);
        switch (this.activeMember) {
            case 0:
                g.drawImage(this.headSheet, 7, 8, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("虫师", 9, 46, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(this.headSheet, -53, 8, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("术士", 9, 46, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(this.headSheet, -83, 8, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("虫师", 9, 46, Graphics.TOP | Graphics.LEFT);
        }

        short rowY = 12;

        for (int i = 0; i < 3; ++i) {
            // Unlearned skills are left out and the rows close up.
            if (this.playerStats[this.activeMember][23 + i] > 0) {
                if (this.skillCursor == i) {
                    // Descriptions sit at odd indexes, names at even, so skill k's text is index
                    // 2k + 1.
                    this.drawWrappedText(g, this.skillNames[this.activeMember][(this.skillCursor << 1) + 1], 11, 63, 0, 3, 9);
                    g.setColor(255, 0, 10);
                }

                g.drawString(this.skillNames[this.activeMember][i << 1], 46, rowY, Graphics.TOP | Graphics.LEFT);
                rowY = (short) (rowY + 14);
                g.setColor(0);
            }
        }

        switch (this.keyCode) {
            case -7:
                this.skillCursor = 0;
                if (this.state == 2) {
                    this.panelMode = 1;
                } else {
                    this.subState = 1;
                }
                break;
            case -6:
            case KEY_NUM5:
                this.pickedItem = (byte) (23 + this.skillCursor);
                // In the field, or for a skill not learned, confirm does nothing and returns
                // before keyCode is reset.
                if (this.state == 2 || this.playerStats[this.activeMember][this.pickedItem] <= 0) {
                    return;
                }

                // The cost sits three stats after the flag, 26..28; it is taken only when the
                // skill lands, in applyHit.
                if (this.playerStats[this.activeMember][3] < this.playerStats[this.activeMember][this.pickedItem + 3]) {
                    this.showMessage("MP不足", -1);
                    return;
                }

                this.subState = 4;
                this.skillCursor = 0;
                break;
            case -2:
                // Down moves only onto a learned skill, and never past skill 2.
                if (this.skillCursor < 2 && this.playerStats[this.activeMember][23 + this.skillCursor + 1] > 0) {
                    ++this.skillCursor;
                }
                break;
            case -1:
                if (this.skillCursor > 0) {
                    --this.skillCursor;
                }
                break;
            default:
                break;
        }

        this.keyCode = 8888;
    }

    /**
     * Returns the id of the owned item (count above 0) at list position position among ids
     * first..last, counting only owned ones, or -1 when there is none or position is negative.
     * Example: counts id 0 = 2, id 1 = 0, id 4 = 1 give position 0 as 0, 1 as 4 and 2 as -1. Lists
     * scroll by asking for the next position and stopping at -1.
     */
    public final int findItemIndex(int position, int first, int last) {
        int count = 0;
        if (position < 0) {
            return -1;
        } else {
            for (int itemId = first; itemId <= last; ++itemId) {
                if (count == position && this.itemCounts[itemId][0] > 0) {
                    return itemId;
                }

                if (this.itemCounts[itemId][0] > 0) {
                    ++count;
                }
            }

            return -1;
        }
    }

    /**
     * A rectangle with a 2 pixel square drawn into each corner, in the current colour.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
        g.drawRect(x, y, 2, 2);
        g.drawRect(x + width - 2, y, 2, 2);
        g.drawRect(x, y + height - 2, 2, 2);
        g.drawRect(x + width - 2, y + height - 2, 2, 2);
    }

    /**
     * Draws the tile window drawMap set up, row by row, each cell clipped to its 16 by 16 square.
     * Tile index t is drawn by offsetting tileSheet so its cell lands under the clip: row t /
     * tilesPerRow, column the remainder. Example: with 8 tiles per row, index 30 is row 3, column
     * 6, so the sheet is drawn 96 pixels left and 48 up.
     */
    public final void drawTerrain(Graphics g) {
        this.drawX = this.originX;
        this.drawY = this.originY;

        for (this.tileY = this.startTileY; this.tileY < this.endTileY; ++this.tileY) {
            for (this.tileX = this.startTileX; this.tileX < this.endTileX; ++this.tileX) {
                g.setClip(this.drawX, this.drawY, 16, 16);
                if (this.tileX >= 0 && this.tileY >= 0 && this.tileX < this.mapWidth && this.tileY < this.mapHeight) {
                    // Row and column are worked out before the sign check; a negative index fills
                    // black instead and these values go unused.
                    this.tileRow = this.groundTiles[this.tileX][this.tileY] / this.tilesPerRow;
                    this.tileCol = this.groundTiles[this.tileX][this.tileY] - this.tileRow * this.tilesPerRow;
                    if (this.groundTiles[this.tileX][this.tileY] >= 0) {
                        g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0);
                        g.fillRect(this.drawX, this.drawY, 16, 16);
                    }

                    // Object frames are 18 pixels wide and 30 tall, drawn 2 pixels left and 14 up
                    // so a tall object overlaps the tile above it.
                    if (this.objectTiles[this.tileX][this.tileY] >= 0) {
                        g.setClip(this.drawX - 2, this.drawY - 14, 18, 30);
                        g.drawImage(this.npcSheet, this.drawX - 18 * this.objectTiles[this.tileX][this.tileY] - 2, this.drawY - 14, Graphics.TOP | Graphics.LEFT);
                    }

                    this.drawX += 16;
                } else {
                    // Cells off the map use outsideTile, each cell still moving drawX by 16 so the
                    // row stays aligned.
                    this.value = this.outsideTile();
                    if (this.value >= 0) {
                        this.tileRow = this.value / this.tilesPerRow;
                        this.tileCol = this.value - this.tileRow * this.tilesPerRow;
                        g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                        this.drawX += 16;
                    } else {
                        g.setColor(0);
                        g.fillRect(this.drawX, this.drawY, 16, 16);
                        this.drawX += 16;
                    }
                }
            }

            this.drawX = this.originX;
            this.drawY += 16;
        }

    }

    // tile drawn outside the map bounds; none, so those cells are filled black
    public final byte outsideTile() {
        return -1;
    }

    /**
     * Walks the player one tile in four frames of 4 pixels and reads direction and talk keys
     * between steps; a finished step may start an entity event or a random battle. Direction keys
     * are not cleared here, so holding one keeps walking, and keyReleased clears them.
     */
    public final void updateMovement() {
        if (this.moveState == 2) {
            ++this.stepCount;
            // Facing 1 moves down, 2 up, 3 right, 4 left.
            switch (this.facing) {
                case 1:
                    this.moveOffsetY += 4;
                    break;
                case 2:
                    this.moveOffsetY -= 4;
                    break;
                case 3:
                    this.moveOffsetX += 4;
                    break;
                case 4:
                    this.moveOffsetX -= 4;
            }

            // After the fourth frame the tile position moves and the offsets return to 0, which
            // shows the same picture as an offset of 16.
            if (this.stepCount >= 16 / 4) {
                this.stepCount = 0;
                this.moveState = 1;
                this.moveOffsetX = 0;
                switch (this.facing) {
                    case 1:
                        ++this.playerY;
                        this.moveOffsetY = 0;
                        break;
                    case 2:
                        --this.playerY;
                        this.moveOffsetY = 0;
                        break;
                    case 3:
                        ++this.playerX;
                        this.moveOffsetX = 0;
                        break;
                    case 4:
                        --this.playerX;
                        this.moveOffsetX = 0;
                }

                // Kind 1 entities trigger by being stood on; they are checked before the encounter
                // roll, so a step that triggers one never starts a battle.
                this.entityIndex = this.findEntityAt(this.playerX, this.playerY, 1);
                if (this.entityIndex != -1) {
                    this.entities[this.entityIndex].act(this, null);
                } else if (rollChance(this.encounterRate)) {
                    // Map 2 brings 1 or 2 monsters, other maps 1 to 3.
                    this.tmpVal = Math.abs(random.nextInt()) % (this.mapId != 2 ? 3 : 2) + 1;
                    this.clearBattleState();

                    for (int monster = 0; monster < this.tmpVal; ++monster) {
                        // Each monster is drawn from the first spawnPoolSize kinds, so a kind may
                        // appear more than once.
                        this.value = Math.abs(random.nextInt()) % this.spawnPoolSize;
                        this.addMonster(this.spawnKinds[this.value]);
                    }

                    this.startBattle();
                    return;
                }
            }
        }

        // New input is read only between steps.
        if (this.stepCount == 0) {
            switch (this.keyCode) {
                case -4:
                    // Facing changes even when the way is blocked, so the player can turn toward a
                    // wall or an entity to talk.
                    if (this.isWalkable(this.playerX + 1, this.playerY)) {
                        this.moveOffsetX = 0;
                        this.moveState = 2;
                    }
                    this.facing = 3;
                    break;
                case -3:
                    if (this.isWalkable(this.playerX - 1, this.playerY)) {
                        this.moveOffsetX = 0;
                        this.moveState = 2;
                    }
                    this.facing = 4;
                    break;
                case -2:
                    if (this.isWalkable(this.playerX, this.playerY + 1)) {
                        this.moveOffsetY = 0;
                        this.moveState = 2;
                    }
                    this.facing = 1;
                    break;
                case -1:
                    if (this.isWalkable(this.playerX, this.playerY - 1)) {
                        this.moveOffsetY = 0;
                        this.moveState = 2;
                    }
                    this.facing = 2;
                    break;
                // Key 5 looks for a kind 0 entity on the tile faced and lets it act; the key is
                // consumed either way.
                case KEY_NUM5:
                    int targetX = this.playerX;
                    int targetY = this.playerY;
                    switch (this.facing) {
                        case 1:
                            ++targetY;
                            break;
                        case 2:
                            --targetY;
                            break;
                        case 3:
                            ++targetX;
                            break;
                        case 4:
                            --targetX;
                    }

                    this.entityIndex = this.findEntityAt(targetX, targetY, 0);
                    if (this.entityIndex != -1) {
                        this.entities[this.entityIndex].act(this, null);
                    }

                    this.keyCode = 8888;
            }
        }

    }

    /**
     * Zeroes turn order, queued actions and all three enemy slots, so addMonster sees every slot
     * as empty.
     */
    public final void clearBattleState() {
        int row;
        for (row = 0; row < 6; ++row) {
            this.battleOrder[row] = 0;
        }

        for (row = 0; row < 3; ++row) {
            for (int column = 0; column < 2; ++column) {
                this.memberAction[row][column] = 0;
            }
        }

        for (row = 0; row < 3; ++row) {
            for (int column = 0; column < 6; ++column) {
                this.enemies[row][column] = 0;
            }
        }

    }

    /**
     * Fills the first empty enemy slot (id below 3) with the monster and copies its HP, attack,
     * defence and agility; with all three slots full it does nothing.
     */
    public final void addMonster(int monsterId) {
        for (int i = 0; i < 3; ++i) {
            if (this.enemies[i][0] < 3) {
                this.enemies[i][0] = (short) monsterId;

                for (int stat = 1; stat < 5; ++stat) {
                    this.enemies[i][stat] = this.monsterStats[monsterId][stat - 1];
                }

                return;
            }
        }

    }

    // orders the fighters by agility, from position start onwards
    public final void sortBattleOrder(int start) {
        // With start 0 the list is rebuilt: party members with stat 0 above 0, then living enemies
        // as 10 + slot; battleCount is their total. Members at 0 HP stay in the list and
        // renderAttack skips them.
        if (start == 0) {
            int count = 0;

            int slot;
            for (slot = 0; slot < 3; ++slot) {
                if (this.playerStats[slot][0] > 0) {
                    this.battleOrder[count++] = (byte) slot;
                }
            }

            for (slot = 0; slot < 3; ++slot) {
                if (this.enemies[slot][1] > 0) {
                    this.battleOrder[count++] = (byte) (slot + 10);
                }
            }

            this.battleCount = (byte) count;
        }

        // Both loops run over the whole range and swap when the entry at second is slower than the
        // entry at first, which leaves the fastest first. Example: speeds 1, 2: at first = 1,
        // second = 0, 1 is below 2, so they swap to 2, 1. Entries before start keep their places,
        // so a re-sort mid-round leaves turns already taken alone.
        for (int first = start; first < this.battleCount; ++first) {
            for (int second = start; second < this.battleCount; ++second) {
                short firstSpeed;
                if (this.battleOrder[first] < 3) {
                    firstSpeed = this.playerStats[this.battleOrder[first]][8];
                } else {
                    firstSpeed = this.enemies[this.battleOrder[first] - 10][4];
                }

                short secondSpeed;
                if (this.battleOrder[second] < 3) {
                    secondSpeed = this.playerStats[this.battleOrder[second]][8];
                } else {
                    secondSpeed = this.enemies[this.battleOrder[second] - 10][4];
                }

                if (secondSpeed < firstSpeed) {
                    byte swap = this.battleOrder[first];
                    this.battleOrder[first] = this.battleOrder[second];
                    this.battleOrder[second] = swap;
                }
            }
        }

    }

    /**
     * Builds the turn order and enters battle at the slide-in step with member 0 shown.
     */
    public final void startBattle() {
        this.sortBattleOrder(0);
        this.activeMember = 0;
        this.state = 3;
        this.subState = 0;
        this.animStep = 0;
    }

    /**
     * Battle steps: 0 slide-in, 1 action ring, 2 items, 3 skills, 4 target choice, 5 the round
     * playing out, 6 result, 7 fade out, 8 equipment.
     */
    private void renderBattle(Graphics g) {
        switch (this.subState) {
            case 0:
                // Nine frames shift the field up from 128 pixels to 0; keys are dropped meanwhile.
                if (this.animStep <= 8) {
                    this.keyCode = 8888;
                    g.setColor(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.translate(0, (8 - this.animStep) * 16);
                    this.renderBattleField(g);
                    ++this.animStep;
                    return;
                }

                // Then picks the first living member to choose. renderAttack also returns to step
                // 0 after a round, and since animStep is already past 8 this line runs at once.
                this.advanceTurn((byte) -1, (byte) -1, (byte) 0);
                this.subState = 1;
                return;
            case 1:
                this.renderBattleField(g);
                return;
            case 2:
                this.renderBattleItems(g);
                return;
            case 3:
                this.renderBattleSkills(g);
                return;
            case 4:
                this.renderTargetSelect(g);
                return;
            case 5:
                this.renderAttack(g);
                return;
            case 6:
                this.renderResult(g);
                return;
            case 7:
                this.renderFade(g);
                return;
            case 8:
                this.renderEquip(g);
                g.setColor(117, 58, 0);
                g.drawRect(0, 113, 25, 14);
                g.drawRect(101, 113, 25, 14);
                g.setColor(240, 229, 209);
                g.fillRect(1, 114, 24, 13);
                g.fillRect(102, 114, 24, 13);
                g.setColor(0);
                this.setDefaultFont(g);
                g.drawString("确定", 1, 114, Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", 102, 114, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

    }

    /**
     * Draws the field with the active member ringed and handles the action ring: -3 and -4 rotate
     * it, and confirm starts the action under the top box.
     */
    public final void renderBattleField(Graphics g) {
        this.drawStatusBox(g);
        this.drawBattleGround(g);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (this.playerStats[slot][0] > 0) {
                this.drawCombatant(g, this.slotPos[slot][0], this.slotPos[slot][1], slot, 0, 0, slot == this.activeMember ? 1 : 0);
            }
        }

        for (slot = 0; slot < 3; ++slot) {
            if (this.enemies[slot][1] > 0) {
                this.drawCombatant(g, this.slotPos[slot + 3][0], this.slotPos[slot + 3][1], this.enemies[slot][0], 0, 0, 0);
            }
        }

        // The ring labels rotate with menuSel, so the top box always names the action confirm will
        // start.
        this.drawActionRing(g, 45, 55, true);
        switch (this.keyCode) {
            case -6:
            case KEY_NUM5:
                switch (this.menuSel) {
                    case 0:
                        // Attack goes to target choice with the first living enemy preselected;
                        // codes 10..12 name enemy slots.
                        this.subState = 4;
                        this.actionMode = 0;
                        this.targetIndex = 10;

                        for (slot = 0; slot < 3; ++slot) {
                            if (this.enemies[slot][1] > 0) {
                                this.targetIndex = (byte) (slot + 10);
                                break;
                            }
                        }
                        break;
                    case 1:
                        // Items open the item list; the target cursor starts on the first member
                        // in the party.
                        this.subState = 2;
                        this.actionMode = 1;
                        this.targetIndex = 0;

                        for (slot = 0; slot < 3; ++slot) {
                            if (this.playerStats[slot][0] > 0) {
                                this.targetIndex = (byte) slot;
                                break;
                            }
                        }
                        break;
                    case 2:
                        this.subState = 3;
                        this.actionMode = 2;
                        this.targetIndex = 10;

                        for (slot = 0; slot < 3; ++slot) {
                            if (this.enemies[slot][1] > 0) {
                                this.targetIndex = (byte) (slot + 10);
                                break;
                            }
                        }
                        break;
                    case 3:
                        // Equipment can be changed mid-battle; renderEquip's -7 returns to step 1
                        // because state is not 2.
                        this.subState = 8;
                        break;
                    case 4:
                        // undo: step back to the previous living member and refund an item choice
                        this.value = this.activeMember;
                        switch (this.activeMember) {
                            case 1:
                                if (this.playerStats[0][0] > 0 && this.playerStats[0][2] > 0) {
                                    --this.activeMember;
                                }
                                break;
                            case 2:
                                if (this.playerStats[1][0] > 0 && this.playerStats[1][2] > 0) {
                                    --this.activeMember;
                                } else if (this.playerStats[0][0] > 0 && this.playerStats[0][2] > 0) {
                                    this.activeMember -= 2;
                                }
                                break;
                            default:
                                break;
                        }

                        // Refunds only when the cursor moved back and that member had queued an
                        // item, whose count advanceTurn took when it was chosen.
                        if (this.value != this.activeMember && this.memberAction[this.activeMember][1] >= 0 && this.memberAction[this.activeMember][1] < 20) {
                            this.itemCounts[this.memberAction[this.activeMember][1]][0]++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                // -4 turns the ring one way and -3 the other, wrapping over the five entries.
                --this.menuSel;
                if (this.menuSel < 0) {
                    this.menuSel = 4;
                }
                break;
            case -3:
                ++this.menuSel;
                if (this.menuSel > 4) {
                    this.menuSel = 0;
                }
                break;
            default:
                break;
        }

        this.keyCode = 8888;
    }

    /**
     * The item list with confirm and back labels drawn over its bottom corners.
     */
    public final void renderBattleItems(Graphics g) {
        this.renderItems(g);
        g.setColor(117, 58, 0);
        g.drawRect(0, 113, 25, 14);
        g.drawRect(101, 113, 25, 14);
        g.setColor(240, 229, 209);
        g.fillRect(1, 114, 24, 13);
        g.fillRect(102, 114, 24, 13);
        g.setColor(0);
        this.setDefaultFont(g);
        g.drawString("确定", 1, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 102, 114, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The skill list with confirm and back labels drawn over its bottom corners.
     */
    public final void renderBattleSkills(Graphics g) {
        this.renderSkillList(g);
        g.setColor(117, 58, 0);
        g.drawRect(0, 113, 25, 14);
        g.drawRect(101, 113, 25, 14);
        g.setColor(240, 229, 209);
        g.fillRect(1, 114, 24, 13);
        g.fillRect(102, 114, 24, 13);
        g.setColor(0);
        this.setDefaultFont(g);
        g.drawString("确定", 1, 114, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 102, 114, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the fighters with the current target ringed: orange on an enemy for attacks and
     * skills, blue on a member for items. Confirm queues the action through advanceTurn, and -7
     * goes back to the ring.
     */
    public final void renderTargetSelect(Graphics g) {
        this.drawStatusBox(g);
        this.drawBattleGround(g);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (this.playerStats[slot][0] > 0) {
                switch (this.actionMode) {
                    case 0:
                    case 2:
                        this.drawCombatant(g, this.slotPos[slot][0], this.slotPos[slot][1], slot, 0, 0, slot == this.activeMember ? 1 : 0);
                        break;
                    case 1:
                        this.drawCombatant(g, this.slotPos[slot][0], this.slotPos[slot][1], slot, 0, 0, slot == this.targetIndex ? 3 : 0);
                        break;
                    default:
                        break;
                }
            }
        }

        for (slot = 0; slot < 3; ++slot) {
            if (this.enemies[slot][0] > 0 && this.enemies[slot][1] > 0) {
                switch (this.actionMode) {
                    case 0:
                    case 2:
                        this.drawCombatant(g, this.slotPos[slot + 3][0], this.slotPos[slot + 3][1], this.enemies[slot][0], 0, 0, slot == this.targetIndex - 10 ? 2 : 0);
                        break;
                    case 1:
                        this.drawCombatant(g, this.slotPos[slot + 3][0], this.slotPos[slot + 3][1], this.enemies[slot][0], 0, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        // Only -2 and -1 move the cursor; the target stays at the end of its group rather than
        // wrapping.
        switch (this.keyCode) {
            case -7:
                this.subState = 1;
                break;
            case -6:
            case KEY_NUM5:
                switch (this.actionMode) {
                    case 0:
                        // -1 marks a plain attack; items and skills pass the item id or skill stat
                        // slot held in pickedItem.
                        this.value = -1;
                        break;
                    case 1:
                    case 2:
                        this.value = this.pickedItem;
                        break;
                    default:
                        break;
                }

                this.advanceTurn((byte) this.activeMember, (byte) this.value, this.targetIndex);
                break;
            case -2:
                // Down moves to the next valid target in the same group: party targets skip
                // members not in the party, enemy targets skip slots with no HP.
                switch (this.targetIndex) {
                    case 0:
                        if (this.playerStats[1][0] > 0) {
                            ++this.targetIndex;
                        } else if (this.playerStats[2][0] > 0) {
                            this.targetIndex += 2;
                        }
                        break;
                    case 1:
                        if (this.playerStats[2][0] > 0) {
                            ++this.targetIndex;
                        }
                        break;
                    case 10:
                        if (this.enemies[1][1] > 0) {
                            ++this.targetIndex;
                        } else if (this.enemies[2][1] > 0) {
                            this.targetIndex += 2;
                        }
                        break;
                    case 11:
                        if (this.enemies[2][1] > 0) {
                            ++this.targetIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.targetIndex) {
                    case 1:
                        if (this.playerStats[0][0] > 0) {
                            --this.targetIndex;
                        }
                        break;
                    case 2:
                        if (this.playerStats[1][0] > 0) {
                            --this.targetIndex;
                        } else if (this.playerStats[0][0] > 0) {
                            this.targetIndex -= 2;
                        }
                        break;
                    case 11:
                        if (this.enemies[0][1] > 0) {
                            --this.targetIndex;
                        }
                        break;
                    case 12:
                        if (this.enemies[1][1] > 0) {
                            --this.targetIndex;
                        } else if (this.enemies[0][1] > 0) {
                            this.targetIndex -= 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.keyCode = 8888;
    }

    /**
     * Plays the round one fighter at a time: walkIndex points into battleOrder, and each call
     * draws one frame of that fighter's action, counted by hitFrame. applyHit ends an action and
     * either advances walkIndex or sets actionPending for a fall, which drawActionStep plays
     * before advancing. When all fighters are done it checks for the end of the battle.
     */
    public final void renderAttack(Graphics g) {
        // Round over: back to step 0, which skips the slide-in and starts the next round's
        // choices; a win or loss goes to the result step instead.
        if (this.walkIndex >= this.battleCount) {
            this.walkIndex = 0;
            this.subState = 0;
            this.activeMember = 0;
            this.battleResult = this.checkBattleEnd();
            if (this.battleResult == 1 || this.battleResult == 2) {
                this.subState = 6;
            }
            return;
        }

        // actor: 0..2 party members, 10..12 enemies
        this.value = this.battleOrder[this.walkIndex];
        int target;
        if (this.value < 3) {
            // For items the target is a member, so this comes out negative and the retarget below
            // is skipped.
            target = this.memberAction[this.value][0] - 10;
            // A member at 0 HP loses the turn.
            if (this.playerStats[this.value][2] <= 0) {
                ++this.walkIndex;
                return;
            }

            // If the chosen enemy fell earlier this round, the first living enemy takes its place
            // and is stored; with none left the turn is skipped.
            if (this.actionPending == 0 && target >= 0) {
                if (this.enemies[target][1] <= 0) {
                    target = -1;
                    for (int slot = 0; slot < 3; ++slot) {
                        if (this.enemies[slot][1] > 0) {
                            target = slot;
                            this.memberAction[this.value][0] = (byte) (target + 10);
                            break;
                        }
                    }
                }

                if (target == -1) {
                    this.hitFrame = 0;
                    ++this.walkIndex;
                    return;
                }
            }
        } else {
            target = -1;
            // A felled enemy skips its turn unless its own fall animation is still playing.
            if (this.actionPending == 0 && this.enemies[this.value - 10][1] <= 0) {
                ++this.walkIndex;
                return;
            }
        }

        this.drawStatusBox(g);
        this.drawBattleGround(g);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            // Fighters taking part in this action are left out here and drawn by the action code
            // below in their moving positions.
            if (this.playerStats[slot][0] > 0 && this.value != slot && this.targetSlot != slot) {
                this.drawCombatant(g, this.slotPos[slot][0], this.slotPos[slot][1], slot, 0, 0, 0);
            }
        }

        for (slot = 0; slot < 3; ++slot) {
            if (this.enemies[slot][1] > 0 && slot != target && this.value - 10 != slot) {
                this.drawCombatant(g, this.slotPos[slot + 3][0], this.slotPos[slot + 3][1], this.enemies[slot][0], 0, 0, 0);
            }
        }

        this.setDefaultFont(g);
        // While a fall plays only that animation runs; for an enemy actor target is -1, so the
        // fallen member comes from targetSlot.
        if (this.actionPending == 1) {
            this.drawActionStep(this.value, target == -1 ? this.targetSlot : target, g);
            return;
        }

        if (this.value < 3) {
            ++this.hitFrame;
            if (this.memberAction[this.value][1] == -1) {
                switch (this.hitFrame) {
                    case 1:
                        // Plain attack: attack minus defence, raised by a bug in slot 19 by its
                        // attack level * damage / 10 + 1, then at least 1. Example: attack 50
                        // against defence 25 gives 25; with bug 41 at attack level 2 it becomes 25
                        // + 5 + 1 = 31. Frames: 1 lunge, 2 and 3 the number rising, 4 apply.
                        this.damage = (short) (this.playerStats[this.value][6] - this.enemies[target][3]);
                        if (this.playerStats[this.value][19] > 40) {
                            this.damage += this.itemCounts[48 + (this.playerStats[this.value][19] - 41) * 3][0] * this.damage / 10 + 1;
                        }

                        if (this.damage <= 0) {
                            this.damage = 1;
                        }

                        // The status bar follows the member acting.
                        this.activeMember = (short) this.value;
                        this.drawCombatant(g, this.slotPos[target + 3][0], this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                        this.drawCombatant(g, this.slotPos[target + 3][0] + 30, this.slotPos[target + 3][1], this.value, 1, 0, 0);
                        break;
                    case 2:
                        this.drawCombatant(g, this.slotPos[target + 3][0] - 7, this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                        this.drawCombatant(g, this.slotPos[target + 3][0] + 30, this.slotPos[target + 3][1], this.value, 1, 0, 0);
                        g.setColor(16711680);
                        g.drawString(String.valueOf(this.damage), this.slotPos[target + 3][0] + 10, this.slotPos[target + 3][1] - 28, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        this.drawCombatant(g, this.slotPos[target + 3][0], this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                        this.drawCombatant(g, this.slotPos[this.value][0], this.slotPos[this.value][1], this.value, 0, 0, 0);
                        g.setColor(16711680);
                        g.drawString(String.valueOf(this.damage), this.slotPos[target + 3][0] + 10, this.slotPos[target + 3][1] - 32, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        this.drawCombatant(g, this.slotPos[target + 3][0], this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                        this.drawCombatant(g, this.slotPos[this.value][0], this.slotPos[this.value][1], this.value, 0, 0, 0);
                        g.setColor(16711680);
                        g.drawString(String.valueOf(this.damage), this.slotPos[target + 3][0] + 10, this.slotPos[target + 3][1] - 36, Graphics.TOP | Graphics.LEFT);
                        this.applyHit(this.value, target, -1);
                        break;
                    default:
                        break;
                }
            }

            // Item: the member raises it with a flashing dot overhead while rings fall on the
            // target member over frames 1..7; the number shown is the item's effect amount, and it
            // is applied on frame 7.
            if (this.memberAction[this.value][1] >= 0 && this.memberAction[this.value][1] <= 19) {
                this.drawCombatant(g, this.slotPos[this.value][0], this.slotPos[this.value][1], this.value, 2, 0, 0);
                if (this.hitFrame % 2 == 0) {
                    g.setColor(16777215);
                    g.fillArc(this.slotPos[this.value][0] - 8, this.slotPos[this.value][1] - 20, 8, 8, 0, 360);
                }

                switch (this.hitFrame) {
                    case 1:
                        this.damage = this.itemCounts[this.memberAction[this.value][1]][1];
                        this.drawHitEffect(g, 1, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 2:
                        this.drawHitEffect(g, 1, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 2, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 3:
                        this.drawHitEffect(g, 1, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 2, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 3, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 4:
                        this.drawHitEffect(g, 2, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 3, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 4, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 5:
                        this.drawHitEffect(g, 3, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 4, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 5, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 6:
                        this.drawHitEffect(g, 4, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        this.drawHitEffect(g, 5, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    case 7:
                        this.drawHitEffect(g, 5, this.slotPos[this.memberAction[this.value][0]][0] - 7, this.slotPos[this.memberAction[this.value][0]][1] + 8, 0);
                        break;
                    default:
                        break;
                }

                if (this.hitFrame > 4) {
                    g.setColor(16711935);
                    g.drawString(String.valueOf(this.damage), this.slotPos[this.memberAction[this.value][0]][0] + 10, this.slotPos[this.memberAction[this.value][0]][1] - 32 - (this.hitFrame - 4 << 1), Graphics.TOP | Graphics.LEFT);
                    if (this.hitFrame >= 7) {
                        this.applyHit(this.value, this.memberAction[this.value][0], this.memberAction[this.value][1]);
                    }
                }
            }

            // Skill: stat slots 23..25 are the three skills, so their power sits six stats later,
            // at 29..31.
            if (this.memberAction[this.value][1] >= 23) {
                if (this.hitFrame == 1) {
                    // Skill damage is power + power * spell / 10. Example: power 20 with spell 20
                    // gives 20 + 40 = 60.
                    this.damage = (short) (this.playerStats[this.value][this.memberAction[this.value][1] + 6] + this.playerStats[this.value][this.memberAction[this.value][1] + 6] * this.playerStats[this.value][9] / 10);
                    // A bug in slot 17 adds level * damage / 10 + 1, with the level read from row
                    // 46 + (bug - 41) * 3.
                    if (this.playerStats[this.value][17] > 40) {
                        this.damage += this.itemCounts[46 + (this.playerStats[this.value][17] - 41) * 3][0] * this.damage / 10 + 1;
                    }

                    if (this.damage <= 0) {
                        this.damage = 1;
                    }
                }

                this.drawCombatant(g, this.slotPos[this.value][0], this.slotPos[this.value][1], this.value, 2, 0, 0);
                if (this.hitFrame % 2 == 1) {
                    g.setColor(16777215);
                    g.fillArc(this.slotPos[this.value][0] - 8, this.slotPos[this.value][1] - 20, 8, 8, 0, 360);
                }

                // lastFrame is when the target recoils; the damage number rises from there, and
                // the hit lands two frames later.
                int lastFrame = 4;
                if (this.hitFrame == lastFrame) {
                    this.drawCombatant(g, this.slotPos[target + 3][0] - 7, this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                } else {
                    this.drawCombatant(g, this.slotPos[target + 3][0], this.slotPos[target + 3][1], this.enemies[target][0], 0, 0, 0);
                }

                if (this.hitFrame >= lastFrame) {
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.damage), this.slotPos[target + 3][0] + 10, this.slotPos[target + 3][1] - 32 - (this.hitFrame - (lastFrame - 1) << 1), Graphics.TOP | Graphics.LEFT);
                }

                if (this.hitFrame <= lastFrame) {
                    if ((this.value == 0 || this.value == 2) && this.hitFrame < lastFrame) {
                        // Members 0 and 2 throw a projectile from 25 pixels left of themselves
                        // toward the target in lastFrame equal steps, so it arrives on the last
                        // one; a zero step becomes 1 so it still moves. tileX and tileY are reused
                        // as the step sizes.
                        this.tileX = (short) ((this.slotPos[this.value][0] - 25 - this.slotPos[target + 3][0]) / lastFrame);
                        this.tileY = (short) ((this.slotPos[this.value][1] - this.slotPos[target + 3][1]) / lastFrame);
                        this.tileX = this.tileX == 0 ? (short) (this.tileX + 1) : this.tileX;
                        this.tileY = this.tileY == 0 ? (short) (this.tileY + 1) : this.tileY;
                        // The effect level is the skill index plus one, so later skills draw more
                        // layers.
                        this.drawHitEffect(g, this.memberAction[this.value][1] - 23 + 1, this.slotPos[this.value][0] - this.hitFrame * this.tileX - 25, this.slotPos[this.value][1] - this.hitFrame * this.tileY, 1);
                    }

                    // Member 1's skills draw growing circles on the target instead of a
                    // projectile.
                    if (this.value == 1) {
                        this.drawHitEffect(g, this.hitFrame, this.slotPos[target + 3][0] - 4, this.slotPos[target + 3][1], 3);
                    }
                }

                // The hit lands here and applyHit ends the action.
                if (this.hitFrame >= lastFrame + 2) {
                    this.applyHit(this.value, target, this.memberAction[this.value][1]);
                    return;
                }
            }
        } else {
            // Enemy turn: value becomes the enemy slot 0..2.
            this.value -= 10;
            ++this.hitFrame;
            switch (this.hitFrame) {
                case 1:
                    this.tmpVal = 0;
                    for (slot = 0; slot < 3; ++slot) {
                        if (this.playerStats[slot][0] > 0 && this.playerStats[slot][2] > 0) {
                            ++this.tmpVal;
                        }
                    }

                    // With no member standing, the enemy's turn is skipped.
                    if (this.tmpVal == 0) {
                        this.targetSlot = -1;
                        this.hitFrame = 0;
                        ++this.walkIndex;
                        return;
                    }

                    // pick a random living party member
                    slot = 0;
                    // Example: with living members 0 and 2 and a roll of 1, the loop counts member
                    // 0 as 0 and member 2 as 1, stops with slot at 3, and member 2 is chosen.
                    this.tmpVal = Math.abs(random.nextInt()) % this.tmpVal;
                    this.targetSlot = -1;
                    while (this.targetSlot < this.tmpVal) {
                        if (this.playerStats[slot][0] > 0 && this.playerStats[slot][2] > 0) {
                            ++this.targetSlot;
                        }
                        ++slot;
                    }

                    this.targetSlot = (byte) (slot - 1);
                    // Enemy damage is its attack minus the target's defence. A bug in slot 18
                    // takes off level * damage / 10 + 1, with the level read from row 46 + (bug -
                    // 41) * 3 + 1. The result never drops below 2.
                    this.damage = (short) (this.enemies[this.value][2] - this.playerStats[this.targetSlot][7]);
                    if (this.playerStats[this.targetSlot][18] > 40) {
                        this.damage -= this.itemCounts[46 + (this.playerStats[this.targetSlot][18] - 41) * 3 + 1][0] * this.damage / 10 + 1;
                    }

                    if (this.damage <= 0) {
                        this.damage = 2;
                    }

                    // The status bar switches to the member being hit.
                    this.activeMember = this.targetSlot;
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0], this.slotPos[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    // The enemy is drawn 30 pixels left of its target to lunge, and returns to its
                    // own slot on frame 3.
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0] - 30, this.slotPos[this.targetSlot][1], this.enemies[this.value][0], 1, 0, 0);
                    return;
                case 2:
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0] + 7, this.slotPos[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0] - 30, this.slotPos[this.targetSlot][1], this.enemies[this.value][0], 1, 0, 0);
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.damage), this.slotPos[this.targetSlot][0] + 7, this.slotPos[this.targetSlot][1] - 30, Graphics.TOP | Graphics.LEFT);
                    return;
                case 3:
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0], this.slotPos[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawCombatant(g, this.slotPos[this.value + 3][0], this.slotPos[this.value + 3][1], this.enemies[this.value][0], 0, 0, 0);
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.damage), this.slotPos[this.targetSlot][0] + 7, this.slotPos[this.targetSlot][1] - 34, Graphics.TOP | Graphics.LEFT);
                    return;
                case 4:
                    this.drawCombatant(g, this.slotPos[this.targetSlot][0], this.slotPos[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawCombatant(g, this.slotPos[this.value + 3][0], this.slotPos[this.value + 3][1], this.enemies[this.value][0], 0, 0, 0);
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.damage), this.slotPos[this.targetSlot][0] + 7, this.slotPos[this.targetSlot][1] - 38, Graphics.TOP | Graphics.LEFT);
                    // -2 marks an enemy attack for applyHit.
                    this.applyHit(this.value, this.targetSlot, -2);
                    break;
                default:
                    break;
            }
        }
    }

    // effectId: -2 enemy attack, -1 party attack, 0..19 item, 23.. skill
    public final void applyHit(int attacker, int target, int effectId) {
        // Party actions are -1 and up; -2, an enemy attack, takes the branch below.
        if (effectId >= -1) {
            if (effectId == -1) {
                // A plain attack also trains a bug in slot 19.
                this.enemies[target][1] -= this.damage;
                if (this.playerStats[attacker][19] > 40) {
                    this.addGrowth(attacker, 19);
                }
            }

            if (effectId >= 23) {
                switch (attacker) {
                    case 0:
                    case 2:
                        this.enemies[target][1] -= this.damage;
                        break;
                    case 1:
                        switch (effectId) {
                            case 23:
                                // Member 1's skills lower enemy stats instead of HP: 23 lowers
                                // agility, 24 attack and 25 defence, never below 0. Lower agility
                                // re-sorts the rest of the round.
                                this.enemies[target][4] -= this.damage;
                                if (this.enemies[target][4] < 0) {
                                    this.enemies[target][4] = 0;
                                }

                                this.sortBattleOrder(this.walkIndex + 1);
                                break;
                            case 25:
                                this.enemies[target][3] -= this.damage;
                                if (this.enemies[target][3] < 0) {
                                    this.enemies[target][3] = 0;
                                }
                                break;
                            case 24:
                                this.enemies[target][2] -= this.damage;
                                if (this.enemies[target][2] < 0) {
                                    this.enemies[target][2] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // The MP cost at 26..28 is taken only once the skill lands; a bug in slot 17 gains
                // growth with each cast.
                this.playerStats[attacker][3] -= this.playerStats[attacker][effectId + 3];
                if (this.playerStats[attacker][17] > 40) {
                    this.addGrowth(attacker, 17);
                }
            }

            // Items go to useItemOn with target as the member index.
            if (effectId >= 0 && effectId <= 19) {
                this.useItemOn((byte) effectId, (byte) target);
            }

            // A felled target (items never count) starts the fall animation, leaving walkIndex for
            // drawActionStep to advance.
            if (this.enemies[target][1] <= 0 && (effectId < 0 || effectId > 19)) {
                this.enemies[target][1] = 0;
                this.actionPending = 1;
            } else {
                ++this.walkIndex;
            }
        } else {
            // Enemy attack: a member brought to 0 HP falls. Otherwise a roll on the monster's
            // column 10 decides whether the enemy keeps the turn; on success walkIndex stays, so
            // it attacks again next frame.
            this.playerStats[target][2] -= this.damage;
            if (this.playerStats[target][2] <= 0) {
                this.playerStats[target][2] = 0;
                this.actionPending = 1;
            } else {
                if (!rollChance(this.monsterStats[this.enemies[attacker][0]][10])) {
                    ++this.walkIndex;
                }

                this.targetSlot = -1;
            }

            // A bug in slot 18 trains on every hit taken, including the one that fells its wearer.
            if (this.playerStats[target][18] > 40) {
                this.addGrowth(target, 18);
            }
        }

        // Ends this action's frame count so the next fighter starts at frame 1.
        this.hitFrame = 0;
    }

    // raises the growth counter of an equipped bug; slot 17 spell, 18 defence, 19 attack
    public final void addGrowth(int member, int slot) {
        String statName = "";
        // Row for the bug's stat. Example: bug 42 in slot 18 uses (42 - 41) * 3 + (18 - 17) + 46 =
        // 50.
        this.itemIndex = (this.playerStats[member][slot] - 41) * 3 + (slot - 17) + 46;
        switch (slot) {
            case 17:
                this.growthLimit = 10;
                statName = "法术";
                break;
            case 18:
                this.growthLimit = 30;
                statName = "防御力";
                break;
            case 19:
                this.growthLimit = 30;
                statName = "攻击力";
                break;
            default:
                break;
        }

        // Each use adds one to the counter in column 1; at 10 for spell or 30 for defence and
        // attack, the level in column 0 rises and the counter restarts. Example: the 30th hit
        // taken while wearing a defence bug raises its defence level by one.
        if (++this.itemCounts[this.itemIndex][1] >= this.growthLimit) {
            this.itemCounts[this.itemIndex][0]++;
            this.itemCounts[this.itemIndex][1] = 0;
            this.showMessage(this.itemNames[this.playerStats[member][slot]][0] + statName + "上升", -1);
        }

    }

    /**
     * Fall animation after a felled target: draws the actor still, the victim only on the first
     * frame, then a red streak rising over three frames before clearing actionPending and moving
     * to the next fighter. For a party actor target is an enemy slot and is shifted by 3 into
     * slotPos; for an enemy actor it is a member index, drawn with selected -1.
     */
    public final void drawActionStep(int actor, int target, Graphics g) {
        if (actor < 3) {
            this.drawCombatant(g, this.slotPos[actor][0], this.slotPos[actor][1], this.value, 0, 0, 0);
            target += 3;
            if (this.hitFrame == 0) {
                this.drawCombatant(g, this.slotPos[target][0], this.slotPos[target][1], this.enemies[target - 3][0], 0, 0, 0);
            }
        } else {
            int enemySlot = actor - 10 + 3;
            this.drawCombatant(g, this.slotPos[enemySlot][0], this.slotPos[enemySlot][1], this.enemies[enemySlot - 3][0], 0, 0, 0);
            if (this.hitFrame == 0) {
                this.drawCombatant(g, this.slotPos[target][0], this.slotPos[target][1], target, 0, 0, -1);
            }
        }
        switch (++this.hitFrame) {
            case 1:
                this.drawHitEffect(g, 1, this.slotPos[target][0] + 7, this.slotPos[target][1] + 10, 2);
                return;
            case 2:
                this.drawHitEffect(g, 2, this.slotPos[target][0] + 7, this.slotPos[target][1] - 20, 2);
                return;
            case 3:
                this.drawHitEffect(g, 2, this.slotPos[target][0] + 7, this.slotPos[target][1] - 40, 2);
                this.actionPending = 0;
                this.hitFrame = 0;
                ++this.walkIndex;
                this.targetSlot = -1;
                break;
            default:
                break;
        }

    }

    /**
     * Draws one frame of a procedural effect at (x, y): type 0 the item rings falling over a
     * member, type 1 the projectile in up to three stacked layers, type 2 the fall streak, type 3
     * circles for member 1's skills. Ids outside a type's cases draw nothing.
     */
    public final void drawHitEffect(Graphics g, int effectId, int x, int y, int type) {
        if (type == 0) {
            switch (effectId) {
                case 1:
                    g.setColor(216, 255, 0);
                    g.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                    g.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    break;
                case 2:
                    g.setColor(132, 255, 0);
                    g.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    g.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                    g.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    break;
                case 3:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    g.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                    g.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    break;
                case 4:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    g.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                    g.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    break;
                case 5:
                    g.setColor(29, 152, 0);
                    g.drawArc(x, y - 8, 31, 8, 120, 300);
                    g.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                    g.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                    break;
                default:
                    break;
            }
        }

        if (type == 1) {
            switch (effectId) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
                default:
                    break;
            }

            // each level adds one more layer below the previous ones
            switch (effectId) {
                // Cases fall through with no break, so level 3 draws all three layers, level 2 the
                // upper two and level 1 only the top one.
                case 3:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x + 2, y - 4, 24, 3, 0, 360);
                    g.setColor(16777215);
                    g.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);
                case 2:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6 - 8, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x - 6, y - 4 - 8, 24, 3, 0, 360);
                    g.setColor(16777215);
                    g.drawLine(x + 3, y - 3 - 8, x + 3 + 16, y - 3 - 8);
                case 1:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6 - 16, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x + 2, y - 4 - 16, 24, 3, 0, 360);
                    g.setColor(16777215);
                    g.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);
                    break;
                default:
                    break;
            }
        }

        // Frame 1 is a red arc and frame 2 a bar with a filled oval, drawn higher each frame by
        // drawActionStep.
        if (type == 2) {
            switch (effectId) {
                case 1:
                    y -= 4;
                    g.setColor(255, 0, 0);
                    g.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    g.drawArc(x + 1, y - 35, 9, 35, 260, 190);
                    g.drawArc(x, y - 35, 9, 34, 260, 190);
                    g.setColor(118, 0, 0);
                    g.drawArc(x, y - 34, 8, 32, 240, 190);
                    g.drawArc(x, y - 34, 7, 31, 240, 190);
                    g.drawArc(x, y - 34, 7, 30, 240, 190);
                    g.drawArc(x, y - 34, 7, 29, 240, 190);
                    break;
                case 2:
                    g.setColor(255, 0, 0);
                    g.drawLine(x, y - 21, x, y - 3);
                    g.drawLine(x + 1, y - 25, x + 1, y);
                    g.drawLine(x + 2, y - 21, x + 2, y - 3);
                    g.fillArc(x, y - 24, 3, 24, 0, 360);
                    g.setColor(118, 0, 0);
                    g.drawLine(x + 1, y - 21, x + 1, y - 4);
                    break;
                default:
                    break;
            }
        }

        // Each frame of the circles is drawn at a different spot, so the four frames read as
        // circles moving around the target.
        if (type == 3) {
            g.setColor(16777215);
            switch (effectId) {
                case 1:
                    g.drawArc(x + 19, y - 13, 7, 7, 0, 360);
                    break;
                case 2:
                    g.drawArc(x + 16, y - 16, 14, 14, 0, 360);
                    g.drawArc(x + 7, y - 16, 7, 7, 0, 360);
                    break;
                case 3:
                    g.drawArc(x + 4, y - 19, 14, 14, 0, 360);
                    g.drawArc(x + 25, y - 19, 7, 7, 0, 360);
                    break;
                case 4:
                    g.drawArc(x + 22, y - 22, 14, 14, 0, 360);
                    break;
                default:
                    break;
            }
        }

    }

    // 0 battle goes on, 1 all enemies down, 2 party defeated
    public final byte checkBattleEnd() {
        // The party is checked first, so if both sides are down at once the result is a loss.
        this.tmpVal = -1;

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (this.playerStats[slot][0] > 0 && this.playerStats[slot][2] > 0) {
                this.tmpVal = slot;
                break;
            }
        }

        if (this.tmpVal == -1) {
            return 2;
        } else {
            this.tmpVal = -1;

            for (slot = 0; slot < 3; ++slot) {
                if (this.enemies[slot][1] > 0) {
                    this.tmpVal = slot;
                    break;
                }
            }

            if (this.tmpVal == -1) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    // chance is given per thousand
    public static final boolean rollChance(int chance) {
        // The remainder is taken before abs, giving 0..999. Example: a chance of 300 is true about
        // 30% of the time; 0 is never true and 1000 or more always.
        return Math.abs(random.nextInt() % 1000) < chance;
    }

    /**
     * Runs for one frame: on a win it sums experience and drops and levels members up, then queues
     * the text and moves to the fade step.
     */
    public final void renderResult(Graphics g) {
        String message = "";
        switch (this.battleResult) {
            case 1:
                message = message + "战斗获胜！";
                this.value = 0;

                int i;
                for (i = 0; i < 3; ++i) {
                    if (this.enemies[i][0] > 0) {
                        this.value += this.monsterStats[this.enemies[i][0]][4];
                        // The second drop is rolled only when the first misses.
                        if (rollChance(this.monsterStats[this.enemies[i][0]][6])) {
                            message = message + "获得" + this.itemNames[this.monsterStats[this.enemies[i][0]][5]][0] + "，";
                            ++this.itemCounts[this.monsterStats[this.enemies[i][0]][5]][0];
                        } else if (rollChance(this.monsterStats[this.enemies[i][0]][8])) {
                            message = message + "获得" + this.itemNames[this.monsterStats[this.enemies[i][0]][7]][0] + "，";
                            ++this.itemCounts[this.monsterStats[this.enemies[i][0]][7]][0];
                        }
                    }
                }

                message = message + "得到" + this.value + "点经验值！";

                for (i = 0; i < 3; ++i) {
                    // Only members standing at the end gain experience, and they all gain the full
                    // sum.
                    if (this.playerStats[i][0] > 0 && this.playerStats[i][2] > 0) {
                        this.playerExp[i] += this.value;
                        if (this.playerStats[i][1] < 50) {
                            System.out.println(this.playerExp[i] + ":" + this.expTable[this.playerStats[i][1] - 1]);
                            // The threshold is the running total for the current level, so level 1
                            // needs 40 and level 2 needs 88; at most one level is gained per
                            // battle.
                            if (this.playerExp[i] >= this.expTable[this.playerStats[i][1] - 1]) {
                                ++this.playerStats[i][1];

                                // Stats 4..9 each gain their rate from 10..15 plus rate * new
                                // level / 10 + 1. Example: a max HP rate of 5 on reaching level 2
                                // adds 5 + 1 + 1 = 7. HP and MP themselves are not refilled.
                                for (int stat = 4; stat < 10; ++stat) {
                                    this.playerStats[i][stat] += this.playerStats[i][stat + 6] + this.playerStats[i][stat + 6] * this.playerStats[i][1] / 10 + 1;
                                }

                                message = message + this.playerNames[i] + "等级上升至" + this.playerStats[i][1] + "级！";
                                // Levels 5, 10 and 15 set skill flags 23, 24 and 25 and name the
                                // skill learned.
                                if (this.playerStats[i][1] % 5 == 0 && this.playerStats[i][1] <= 15) {
                                    this.playerStats[i][23 + this.playerStats[i][1] / 5 - 1] = 1;
                                    message = message + this.playerNames[i] + "学会" + this.skillNames[i][(this.playerStats[i][1] / 5 - 1) << 1];
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                message = message + "一切都结束了。";
                break;
            default:
                break;
        }

        // The fade step waits for this message to be read before leaving the battle.
        this.subState = 7;
        this.showMessage(message, -1);
    }

    /**
     * Draws the field under a line gradient, every second row from black at the top toward grey,
     * and waits there while the result message is open; after it closes a win returns to the map
     * and a loss to the title menu.
     */
    public final void renderFade(Graphics g) {
        this.drawStatusBox(g);
        this.drawBattleGround(g);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (this.playerStats[slot][0] > 0) {
                this.drawCombatant(g, this.slotPos[slot][0], this.slotPos[slot][1], slot, 0, 0, slot == this.activeMember ? 1 : 0);
            }
        }

        for (slot = 0; slot < 3; ++slot) {
            if (this.enemies[slot][1] > 0) {
                this.drawCombatant(g, this.slotPos[slot + 3][0], this.slotPos[slot + 3][1], this.enemies[slot][0], 0, 0, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        for (slot = 0; slot < screenHeight >> 1; ++slot) {
            g.setColor(slot << 1, slot << 1, slot << 1);
            g.drawLine(0, slot << 1, screenWidth, slot << 1);
        }

        // The message box closing is the signal to leave, so the player reads the result first.
        if (!this.messageOpen) {
            switch (this.battleResult) {
                case 1:
                    this.state = 2;
                    this.subState = 0;
                    return;
                case 2:
                    this.releaseMap();
                    this.state = 1;
                    this.subState = 0;
                    this.interacting = false;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Records a member's chosen action and moves the cursor to the next member in the party with
     * HP. When none is left the round starts: step 5 with walkIndex, hitFrame, targetSlot and
     * actionPending reset. A chosen item is taken from its count here, and undo gives it back.
     */
    public final void advanceTurn(byte member, byte action, byte target) {
        if (member >= 0) {
            this.subState = 1;
            this.memberAction[member][0] = target;
            this.memberAction[member][1] = action;
        } else {
            member = -1;
        }

        byte next;
        // The empty loop only advances next past members not in the party or at 0 HP.
        for (next = (byte) (member + 1); next < 3 && (this.playerStats[next][0] <= 0 || this.playerStats[next][2] <= 0); ++next) {
        }

        this.activeMember = next;
        if (this.activeMember >= 3) {
            this.activeMember = 0;
            this.subState = 5;
            this.walkIndex = 0;
            this.hitFrame = 0;
            this.targetSlot = -1;
            this.actionPending = 0;
        }

        // Takes the item when chosen, so the same last potion cannot be queued twice in one round.
        if (action >= 0 && action < 20) {
            --this.itemCounts[action][0];
        }

    }

    /**
     * Top bar with the active member's portrait, HP and MP; battle code moves activeMember to
     * whoever acts or is hit, so the bar follows them.
     */
    public final void drawStatusBox(Graphics g) {
        this.setDefaultFont(g);
        g.setColor(254, 242, 218);
        g.fillRect(0, 0, 127, 31);
        g.setColor(156, 112, 67);
        this.drawFrame(g, 0, 0, 127, 31);
        g.drawRect(4, 0, 31, 31);
        this.drawFrame(g, 35, 0, 90, 31);
        g.setClip(4, 1, 30, 30);
        switch (this.activeMember) {
            case 0:
                g.drawImage(this.headSheet, 4, 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(this.headSheet, -56, 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(this.headSheet, -86, 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("体力 " + this.playerStats[this.activeMember][2] + "/" + this.playerStats[this.activeMember][4], 44, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("法力 " + this.playerStats[this.activeMember][3] + "/" + this.playerStats[this.activeMember][5], 44, 18, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Picks one of four backdrops from mapId, with unlisted maps using terrain 0: a row of top
     * tiles at y 32, five rows of ground from y 48, then extras for the terrain.
     */
    public final void drawBattleGround(Graphics g) {
        int topTile = 0;
        int groundTile = 0;
        int terrain = 0;
        switch (this.mapId) {
            case 2:
            case 5:
            case 8:
            case 11:
                terrain = 0;
                break;
            case 10:
            case 13:
                terrain = 2;
                break;
            case 12:
                terrain = 1;
                break;
            case 15:
            case 16:
            case 17:
                terrain = 3;
                break;
            default:
                break;
        }

        // Tile indexes go through the same row and column split as drawTerrain.
        switch (terrain) {
            case 0:
                topTile = 30;
                groundTile = 29;
                break;
            case 1:
                topTile = 7;
                groundTile = 10;
                break;
            case 2:
                topTile = 52;
                groundTile = 56;
                break;
            case 3:
                topTile = 38;
                groundTile = 33;
                break;
            default:
                break;
        }

        this.drawX = 0;
        this.drawY = 32;

        for (this.tileX = 0; this.tileX < 8; ++this.tileX) {
            g.setClip(this.drawX, this.drawY, 16, 16);
            this.tileRow = topTile / this.tilesPerRow;
            this.tileCol = topTile - this.tileRow * this.tilesPerRow;
            g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
            this.drawX += 16;
        }

        this.drawY = 48;

        for (this.tileY = 0; this.tileY < 5; ++this.tileY) {
            this.drawX = 0;

            for (this.tileX = 0; this.tileX < 8; ++this.tileX) {
                g.setClip(this.drawX, this.drawY, 16, 16);
                this.tileRow = groundTile / this.tilesPerRow;
                this.tileCol = groundTile - this.tileRow * this.tilesPerRow;
                g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                this.drawX += 16;
            }

            this.drawY += 16;
        }

        // Terrains 0 and 1 add a tile at the right edge and an 8 pixel band at y 45 cut from
        // shadowImage at 16 * terrain; terrain 2 adds one tile at the top, terrain 3 one at each
        // ground edge.
        switch (terrain) {
            case 0:
            case 1: {
                int edgeTile = terrain == 0 ? 22 : 6;
                this.drawX = 112;
                this.drawY = 55;
                g.setClip(this.drawX, this.drawY, 16, 16);
                this.tileRow = edgeTile / this.tilesPerRow;
                this.tileCol = edgeTile - this.tileRow * this.tilesPerRow;
                g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                this.drawX = 0;

                for (this.tileX = 0; this.tileX < 8; ++this.tileX) {
                    g.setClip(this.drawX, 45, 16, 8);
                    g.drawImage(this.shadowImage, this.drawX - (terrain << 4), 45, Graphics.TOP | Graphics.LEFT);
                    this.drawX += 16;
                }
                break;
            }
            case 2:
                this.drawX = 64;
                this.drawY = 32;
                g.setClip(this.drawX, this.drawY, 16, 16);
                this.tileRow = 44 / this.tilesPerRow;
                this.tileCol = 44 - this.tileRow * this.tilesPerRow;
                g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                return;
            case 3:
                this.drawX = 0;
                this.drawY = 48;
                g.setClip(this.drawX, this.drawY, 16, 16);
                this.tileRow = 34 / this.tilesPerRow;
                this.tileCol = 34 - this.tileRow * this.tilesPerRow;
                g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                this.drawX = 112;
                this.drawY = 48;
                g.setClip(this.drawX, this.drawY, 16, 16);
                g.drawImage(this.tileSheet, this.drawX - (this.tileCol << 4), this.drawY - (this.tileRow << 4), Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

    }

    /**
     * Draws a fighter with its feet at (x, y), anchored bottom and left. For party members
     * (unitType 0..2), frame picks the image f0..f2 and unitType the third of it. For monsters,
     * unitType picks the image and frame its left or right half. A member with no HP shows the
     * skull unless selected is -1.
     */
    public final void drawCombatant(Graphics g, int x, int y, int unitType, int frame, int variant, int selected) {
        int width;
        int height;
        if (unitType < 3) {
            width = this.sprites[frame].getWidth() / 3;
            height = this.sprites[frame].getHeight();
        } else {
            width = this.sprites[unitType].getWidth() >> 1;
            height = this.sprites[unitType].getHeight();
        }

        // Images 4 and 7 place their base 12 pixels below the feet instead of 5.
        if (unitType != 4 && unitType != 7) {
            this.drawCombatantBase(g, x, y + 5, unitType, variant, selected, width);
        } else {
            this.drawCombatantBase(g, x, y + 12, unitType, variant, selected, width);
        }

        // The clip limits the draw to one frame of the sheet.
        g.setClip(x, y - height, width, height);
        if (unitType < 3) {
            if (this.playerStats[unitType][2] <= 0 && selected != -1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(this.skullImage, x - 2, y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(this.sprites[frame], x - unitType * width, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            g.drawImage(this.sprites[unitType], x - frame * width, y, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the ring under a selected fighter (1 yellow, 2 orange, 3 light blue), then a ground
     * shadow ellipse coloured for the map; monsters above id 10 get a narrower shadow.
     */
    public final void drawCombatantBase(Graphics g, int x, int y, int unitType, int variant, int selected, int width) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (selected) {
            case 1:
                g.setColor(16776960);
                break;
            case 2:
                g.setColor(255, 90, 0);
                break;
            case 3:
                g.setColor(100, 180, 255);
                break;
            default:
                break;
        }

        // selected 0 or -1 draws no ring.
        if (selected > 0) {
            g.fillArc(x - 5, y - 7 - 4, width + 10, 13, 0, 360);
        }

        // Maps not listed keep whatever colour was set last.
        switch (this.mapId) {
            case 2:
            case 5:
            case 8:
            case 11:
            case 12:
                g.setColor(64, 106, 37);
                break;
            case 10:
            case 13:
            case 15:
            case 16:
            case 17:
                g.setColor(106, 75, 42);
                break;
            default:
                break;
        }

        if (unitType < 3) {
            g.fillArc(x, y - 7, width, 7, 0, 360);
        } else if (unitType <= 10) {
            g.fillArc(x, y - 8, width - 2, 7, 0, 360);
        } else {
            g.fillArc(x, y - 8, width - 8, 7, 0, 360);
        }

    }

    /**
     * Draws the ring and, when asked, its five labels; the labels rotate with menuSel, so the top
     * box, outlined in red, names menuSel's action: 0 attack, 1 item, 2 skill, 3 equipment, 4
     * undo.
     */
    public final void drawActionRing(Graphics g, int x, int y, boolean drawLabels) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(238, 231, 213);
        g.fillArc(x, y, 36, 36, 90, 180);
        g.setColor(153, 114, 71);
        g.fillArc(x, y, 36, 36, 270, 180);
        g.fillArc(x + 9, y, 20, 20, 90, 180);
        g.setColor(238, 231, 213);
        g.fillArc(x + 3, y + 19, 20, 20, 315, 100);
        g.fillArc(x + 20, y + 8, 4, 4, 0, 360);
        g.setColor(153, 114, 71);
        g.fillArc(x + 12, y + 26, 5, 5, 0, 360);
        if (!drawLabels) {
            return;
        }

        this.setDefaultFont(g);
        byte[][] labelPos = new byte[5][2];
        labelPos[0][0] = 11;
        labelPos[0][1] = -12;
        labelPos[1][0] = -12;
        labelPos[1][1] = 6;
        labelPos[2][0] = -5;
        labelPos[2][1] = 28;
        labelPos[3][0] = 26;
        labelPos[3][1] = 28;
        labelPos[4][0] = 32;
        labelPos[4][1] = 6;
        String[] labels = new String[]{"击", "物", "术", "装", "悔"};

        for (int i = 0; i < 5; ++i) {
            g.setColor(153, 114, 71);
            g.drawRect(x + labelPos[i][0], y + labelPos[i][1], 15, 15);
            g.setColor(16777215);
            g.fillRect(x + labelPos[i][0] + 1, y + labelPos[i][1] + 1, 15 - 1, 15 - 1);
            g.setColor(0);
            // Label i shows action (i + menuSel) % 5, so box 0 always holds menuSel's action.
            g.drawString(labels[(i + this.menuSel) % 5], x + labelPos[i][0] + 2, y + labelPos[i][1] + 2, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(16711697);
        g.drawRect(x + labelPos[0][0] - 1, y + labelPos[0][1] - 1, 17, 17);
    }

    /**
     * Returns the index of the last entity at (x, y) of the given kind whose isActive accepts, or
     * -1; with several matches the later entry wins.
     */
    public final byte findEntityAt(int x, int y, int kind) {
        byte found = -1;

        for (int i = 0; i < this.entityCount; ++i) {
            if (this.entities[i] != null && this.entities[i].x == x && this.entities[i].y == y && this.entities[i].kind == kind && this.entities[i].isActive(this)) {
                found = (byte) i;
            }
        }

        return found;
    }

    /**
     * Bounds are checked first, so the flag array is never indexed outside the map.
     */
    public final boolean isWalkable(int x, int y) {
        return x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight && this.blockFlags[x][y] == 0;
    }

    /**
     * Draws the player at the fixed spot drawMap leaves for it, from roleSheet: three 17 pixel
     * frames per facing, facing - 1 picking the group. Walking shows frames 0, 1, 0, 2 over the
     * four steps. Example: facing 3 starts 2 * 17 * 3 = 102 pixels into the sheet.
     */
    public final void drawPlayerSprite(Graphics g) {
        // The player's tile is the fourth drawn column and fifth row, so x = 3 * 16 - 2 = 46 and y
        // = 4 * 16 - 14 = 50; the 30 pixel sprite then ends at the tile's bottom edge.
        this.mapPixelX = (this.playerX - this.startTileX - 1 << 4) - 2;
        this.mapPixelY = (this.playerY - this.startTileY - 1 << 4) - 16 + 2;
        g.setClip(this.mapPixelX, this.mapPixelY, 16 + 1, 30);
        // The shift in the subtraction binds after the arithmetic, so the whole difference is
        // multiplied by 16.
        this.facingOffset = (this.facing - 1) * (16 + 1) * 3;
        switch (this.moveState) {
            case 1:
                g.drawImage(this.roleSheet, this.mapPixelX - this.facingOffset, this.mapPixelY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                switch (this.stepCount) {
                    case 0:
                        g.drawImage(this.roleSheet, this.mapPixelX - this.facingOffset - (16 + 1) * 0, this.mapPixelY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(this.roleSheet, this.mapPixelX - this.facingOffset - (16 + 1) * 1, this.mapPixelY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(this.roleSheet, this.mapPixelX - this.facingOffset - (16 + 1) * 0, this.mapPixelY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(this.roleSheet, this.mapPixelX - this.facingOffset - (16 + 1) * 2, this.mapPixelY, Graphics.TOP | Graphics.LEFT);
                }
        }

    }

    /**
     * Drops the map arrays, entities and monster images 3..12 so the next map loads into free
     * memory; party images 0..2 stay.
     */
    public final void releaseMap() {
        this.groundTiles = null;
        this.blockFlags = null;
        this.objectTiles = null;
        this.drawX = 0;
        this.drawY = 0;

        for (int i = 3; i < 13; ++i) {
            this.sprites[i] = null;
        }

        this.entities = null;
        System.gc();
    }

    // first call only schedules the loading screen; the second call does the loading
    public final void loadMap(int mapId) {
        // Scheduling phase: set state 2 step 3 so the loading text shows, and mark the next call
        // as the real load.
        if (this.mapLoadPhase == 0) {
            this.releaseMap();
            this.mapId = mapId;
            this.state = 2;
            this.subState = 3;
            this.mapLoadPhase = 1;
            return;
        }
        // The tile sheet is loaded once and kept across maps; only the title menu drops it.
        if (this.tileSheet == null) {
            try {
                this.tileSheet = this.loadImage("picmap.png", "/b.d");
            } catch (Exception ignored) {
            }
            this.tilesPerRow = this.tileSheet.getWidth() / 16;
        }
        try {
            String mapName;
            // Example: map 1 is map01.dat in pack m.1; packs group maps below 6, 6..11, 12..15,
            // and 16 and up.
            if (mapId < 10) {
                mapName = "map0" + mapId + ".dat";
            } else {
                mapName = "map" + mapId + ".dat";
            }
            String packName;
            if (mapId < 6) {
                packName = "m.1";
            } else if (mapId < 12) {
                packName = "m.2";
            } else if (mapId < 16) {
                packName = "m.3";
            } else {
                packName = "m.4";
            }
            // Pack layout: 4 skipped bytes, an entry count byte, then per entry a name length
            // byte, the name in ISO8859_1, a 4 byte size and the data. The loop leaves the stream
            // at the start of the matching entry's data.
            DataInputStream stream = new DataInputStream(nv.instance.getClass().getResourceAsStream(packName));
            stream.skipBytes(4);
            byte entryCount = stream.readByte();
            for (int entry = 0; entry < entryCount; entry++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.read(nameBytes, 0, nameLength);
                String entryName = new String(nameBytes, "ISO8859_1");
                int size = stream.readInt();
                if (entryName.equals(mapName)) {
                    break;
                }
                stream.skipBytes(size);
            }
            // Width and height are single bytes; negative values get 256 added so sizes up to 255
            // read correctly.
            this.mapWidth = stream.readByte();
            if (this.mapWidth < 0) {
                this.mapWidth = (short) (256 + this.mapWidth);
            }
            this.mapHeight = stream.readByte();
            if (this.mapHeight < 0) {
                this.mapHeight = (short) (256 + this.mapHeight);
            }
            this.groundTiles = new byte[this.mapWidth][this.mapHeight];
            this.blockFlags = new byte[this.mapWidth][this.mapHeight];
            this.objectTiles = new byte[this.mapWidth][this.mapHeight];
            // cells are run-length coded: -2 followed by a count repeats the previous triple
            short repeat = 0;
            for (int column = 0; column < this.mapWidth; column++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    if (repeat > 0) {
                        repeat--;
                    } else {
                        byte first = stream.readByte();
                        if (first == -2) {
                            // The count includes this cell, which takes the previous triple, so -2
                            // followed by 3 fills three cells with it. Cells run column by column,
                            // top to bottom.
                            repeat = (short) (stream.readShort() - 1);
                        } else {
                            this.tileTriple[0] = first;
                            this.tileTriple[1] = stream.readByte();
                            this.tileTriple[2] = stream.readByte();
                        }
                    }
                    this.groundTiles[column][row] = this.tileTriple[0];
                    this.blockFlags[column][row] = this.tileTriple[1];
                    this.objectTiles[column][row] = this.tileTriple[2];
                }
            }
            this.spawnPoolSize = stream.readByte();
            // Stored as tenths of the per-thousand chance. Example: 5 becomes 50, a 5% chance per
            // step.
            this.encounterRate = (short) (stream.readByte() * 10);
            this.spawnKindCount = 0;
            for (int kind = 0; kind < 5; kind++) {
                this.spawnKinds[kind] = stream.readByte();
                if (this.spawnKinds[kind] >= 3) {
                    this.spawnKindCount++;
                }
            }
            // Entity records: kind, id, x and y, then counted lists of conditions, actions,
            // dialogs (UTF-8 with a length first), flags and five-int events, a sprite triple, an
            // optional battle triple when the flag byte is 1, and a next id; init runs once each
            // is filled.
            this.entityCount = stream.readByte();
            this.entities = new MapEntity[this.entityCount];
            for (int entityNo = 0; entityNo < this.entityCount; entityNo++) {
                MapEntity entity = new MapEntity();
                entity.kind = stream.readByte();
                entity.id = stream.readInt();
                entity.x = stream.readInt();
                entity.y = stream.readInt();
                this.tmpVal = stream.readByte();
                for (int n = 0; n < this.tmpVal; n++) {
                    entity.addCondition(stream.readInt(), stream.readInt());
                }
                this.tmpVal = stream.readByte();
                for (int n = 0; n < this.tmpVal; n++) {
                    entity.addAction(stream.readInt(), stream.readInt());
                }
                this.tmpVal = stream.readByte();
                for (int n = 0; n < this.tmpVal; n++) {
                    this.itemIndex = stream.readInt();
                    byte[] text = new byte[this.itemIndex];
                    stream.read(text, 0, this.itemIndex);
                    entity.addDialog(new String(text, "UTF-8"), stream.readInt());
                }
                this.tmpVal = stream.readByte();
                for (int n = 0; n < this.tmpVal; n++) {
                    entity.addFlag(stream.readInt(), stream.readInt());
                }
                this.tmpVal = stream.readByte();
                for (int n = 0; n < this.tmpVal; n++) {
                    entity.addEvent(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                }
                entity.setSprite(stream.readInt(), stream.readInt(), stream.readInt());
                this.tmpVal = stream.readByte();
                if (this.tmpVal == 1) {
                    entity.setBattle(stream.readInt(), stream.readInt(), stream.readInt());
                }
                entity.nextId = stream.readInt();
                entity.init(this);
                this.entities[entityNo] = entity;
            }
            stream.close();
        } catch (Exception ignored) {
        }
        // Loads images for the first spawnKindCount kinds into sprites[id]; ids up to 6 come from
        // /e1.d, higher ones from /e2.d.
        for (int kind = 0; kind < this.spawnKindCount; kind++) {
            try {
                System.gc();
                if (this.spawnKinds[kind] <= 6) {
                    this.sprites[this.spawnKinds[kind]] = this.loadImage("f" + this.spawnKinds[kind] + ".png", "/e1.d");
                } else {
                    this.sprites[this.spawnKinds[kind]] = this.loadImage("f" + this.spawnKinds[kind] + ".png", "/e2.d");
                }
            } catch (Exception ignored) {
            }
        }
        // Resets the step and drops any key held over the load, so the player does not move on
        // arrival.
        this.moveOffsetX = 0;
        this.moveOffsetY = 0;
        this.moveState = 1;
        this.stepCount = 0;
        this.keyCode = 8888;
        System.gc();
        // Back to phase 0 so the next loadMap call schedules again.
        this.mapLoadPhase = 0;
    }

    /**
     * Appends to any text still waiting, so several messages in one frame show one after another
     * in the same box, and restarts at its first page.
     */
    public final void showMessage(String content, int icon) {
        this.messageBuf = this.messageBuf + content;
        this.messageIcon = icon;
        this.messageOpen = true;
        this.messageScroll = 0;
    }

    /**
     * Confirm and -2 go to the next page and -1 back; drawMessage closes the box once the page is
     * past the end.
     */
    public final void scrollMessage() {
        switch (this.keyCode) {
            case -6:
            case -2:
            case KEY_NUM5:
                ++this.messageScroll;
                break;
            case -1:
                if (this.messageScroll > 0) {
                    --this.messageScroll;
                }
                break;
            default:
                break;
        }

        this.keyCode = 8888;
    }

    /**
     * Draws the box over the bottom 32 pixels with a portrait from headSheet when messageIcon is
     * 0..11, otherwise part of equipSheet, then the current two-line page.
     */
    public final void drawMessage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        this.setDefaultFont(g);
        g.setColor(240, 229, 209);
        g.fillRect(0, 95, 127, 32);
        g.setColor(132, 97, 33);
        g.drawRect(0, 95, 127, 32);
        g.drawLine(125, 95, 125, 97);
        g.drawLine(125, 127 - 2, 125, 127);
        g.drawLine(125, 97, 127, 97);
        g.drawLine(125, 127 - 2, 127, 127 - 2);
        g.setColor(0);
        g.drawLine(123, 95, 123, 97);
        g.drawLine(123, 127 - 2, 123, 127);
        g.drawLine(123, 97, 123 + 1, 97);
        g.drawLine(123, 127 - 2, 123 + 1, 127 - 2);
        g.drawLine(125, 97, 125, 99);
        g.drawLine(125, 123, 125, 125);
        g.drawLine(125, 99, 125 + 1, 99);
        g.drawLine(125, 123, 125 + 1, 123);
        // Portraits are 30 pixel cells side by side, so icon n shifts the sheet 30 * n pixels
        // left.
        if (this.messageIcon >= 0 && this.messageIcon <= 11) {
            g.setClip(3, 97, 30, 30);
            g.drawImage(this.headSheet, 3 - this.messageIcon * 30, 97, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.equipSheet, -10, 80, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // The loop below skips 2 * messageScroll lines, counting a line at every charsPerLine
        // characters or newline, as drawWrappedText does. Example: with 7 per line and no
        // newlines, page 1 starts at character 14.
        int lines = 0;
        int column = 0;
        int position;
        // two lines per page
        for (position = 0; position < this.messageBuf.length() && lines / 2 < this.messageScroll; ++position) {
            ++column;
            if (column >= charsPerLine || this.messageBuf.charAt(position) == '\n') {
                ++lines;
                column = 0;
            }
        }

        // Past the end closes the box and empties the buffer for the next message.
        if (position < this.messageBuf.length()) {
            this.drawWrappedText(g, this.messageBuf, 34, 95, position, 2, charsPerLine);
        } else {
            this.messageScroll = 0;
            this.messageBuf = "";
            this.messageOpen = false;
        }

    }

    /**
     * Every screen sets this font before text, since other code may have changed it.
     */
    public final void setDefaultFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public final void drawWrappedText(Graphics g, String content, int x, int y, int start, int maxLines, int perLine) {
        String line = "";
        int row = 0;
        int column = 0;

        for (; start < content.length() && row < maxLines; ++start) {
            if (content.charAt(start) != '\n') {
                line = line + content.charAt(start);
            }

            // The last-character test flushes a short final line that neither the width nor a
            // newline would end.
            if (++column >= perLine || content.charAt(start) == '\n' || start >= content.length() - 1) {
                g.drawString(line, x, y + (row << 4) + 2, 0);
                ++row;
                column = 0;
                line = "";
            }
        }

    }

    /**
     * Writes one record: map id, x and y as single bytes, then per member stats 0..25 as shorts
     * and experience as an int, owned counts for ids 0..65 as shorts, and 200 story flag bytes,
     * 503 bytes in all. The first save adds the record, later ones overwrite record 1; loadGame
     * reads in the same order.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.mapId);
            out.writeByte(this.playerX);
            out.writeByte(this.playerY);

            for (int member = 0; member < 3; ++member) {
                // Only stats 0..25 are written.
                for (int stat = 0; stat < 26; ++stat) {
                    out.writeShort(this.playerStats[member][stat]);
                }

                out.writeInt(this.playerExp[member]);
            }

            // Only column 0 is stored, which includes the bug levels in rows 46..54 but not their
            // growth counters.
            for (int item = 0; item < 66; ++item) {
                out.writeShort(this.itemCounts[item][0]);
            }

            for (int flag = 0; flag < 200; ++flag) {
                out.writeByte(this.storyFlags[flag]);
            }

            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            // The store is created if missing; record ids start at 1, so the first addRecord
            // creates the record later saves overwrite.
            RecordStore store = RecordStore.openRecordStore("sunx_nirvana", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            System.gc();
            this.showMessage("保存成功", -1);
        } catch (Exception ignored) {
        }

    }

    /**
     * Reads the record saveGame wrote, in the same order, then starts a map load for the saved
     * map. Returns 1 after loading, 0 when no save exists (with a message queued), and 1 when an
     * exception is thrown.
     */
    public final byte loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("sunx_nirvana", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                this.mapId = in.readByte();
                // Read back as signed bytes, so positions come back in -128..127.
                this.playerX = in.readByte();
                this.playerY = in.readByte();

                for (int member = 0; member < 3; ++member) {
                    for (int stat = 0; stat < 26; ++stat) {
                        this.playerStats[member][stat] = in.readShort();
                    }

                    this.playerExp[member] = in.readInt();
                }

                for (int item = 0; item < 66; ++item) {
                    this.itemCounts[item][0] = in.readShort();
                }

                for (int flag = 0; flag < 200; ++flag) {
                    this.storyFlags[flag] = in.readByte();
                }

                in.close();
                bytes.close();
                System.gc();
                // Resets the load phase so loadMap schedules the loading screen; the saved
                // position stays, since loadMap never moves the player.
                this.mapLoadPhase = 0;
                this.loadMap(this.mapId);
                return 1;
            } else {
                store.closeRecordStore();
                this.showMessage("没有进度", -1);
                return 0;
            }
        } catch (Exception ignored) {
            return 1;
        }
    }

    // reads one named image out of a packed resource file
    public final Image loadImage(String name, String resPath) {
        // Uses the same pack layout as the map packs: scans entries and decodes the one whose name
        // matches; returns null when none matches or on any error.
        try {
            DataInputStream dis = new DataInputStream(nv.instance.getClass().getResourceAsStream(resPath));
            dis.skipBytes(4);
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLen = dis.readByte();
                byte[] nameBuf = new byte[nameLen];
                dis.read(nameBuf, 0, nameLen);
                String entryName = new String(nameBuf, "ISO8859_1");
                int size = dis.readInt();
                if (entryName.equals(name)) {
                    byte[] data = new byte[size];
                    dis.read(data, 0, size);
                    Image img = Image.createImage(data, 0, data.length);
                    dis.close();
                    if (this.savedEncounterRate > 0) {
                        this.savedEncounterRate = this.encounterRate;
                        this.encounterRate = 0;
                    }
                    return img;
                } else {
                    dis.skipBytes(size);
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Maps the number keys 2, 4, 6 and 8 to the direction codes, and -10 to 5, so the screens only
     * test -1..-4, -6, -7 and KEY_NUM5.
     */
    public final void keyPressed(int keyCode) {
        // -10 is treated as key 5 before the direction mapping.
        if (keyCode == -10) {
            keyCode = KEY_NUM5;
        }
        switch (keyCode) {
            case KEY_NUM4: keyCode = -3; break; // 左
            case KEY_NUM6: keyCode = -4; break; // 右
            case KEY_NUM2: keyCode = -1; break; // 上
            case KEY_NUM8: keyCode = -2; break; // 下
        }
        // A newer press replaces a key not yet handled; the next frame sees only the last one.
        this.keyCode = keyCode;
    }

    /**
     * On the walking screen with no message, letting go of a direction key clears it, so the
     * player stops after the current step; elsewhere keys stay until a screen consumes them.
     */
    public final void keyReleased(int keyCode) {
        if (this.state == 2 && this.subState == 0 && !this.messageOpen) {
            switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    this.keyCode = 8888;
                    break;
                default:
                    break;
            }
        }
    }
}
