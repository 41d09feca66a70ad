/*
 * Keeps one scripted map entity: the story-flag conditions under which it is present, the cell it
 * places on the map, and a script of dialogs, an optional battle and effects. The add and set
 * methods only fill vectors and arrays, and init, isActive and act then read and write
 * GameScreen's public arrays and state directly. Progress lives in step, so a script spread over
 * many frames resumes where it left off. When the script ends, it can hand control to another
 * entity through nextId.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A figure or trigger on a map, read by GameScreen.loadMap. Kind 0 is talked to with key 5 from
 * the next tile, and kind 1 runs when the player steps on its tile. act(gs, null) starts the
 * script; render then calls act(gs, g) each frame, and the script goes one step a frame, waiting
 * while a message box is open or a battle runs: each dialog in order, then the battle, then the
 * actions, flags and events at once.
 */
public final class MapEntity {

    public int kind;
    public int id;
    public int x;
    public int y;
    /**
     * Id of the entity whose script starts when this one's ends, if that entity is active at that
     * moment; -1 ends the chain.
     */
    public int nextId = -1;
    /**
     * Each element is an int[] pair or, for events, five ints. A condition (flag, value) holds
     * while storyFlags[flag] == value. An action (0, item) gains one of the item and (1, member)
     * puts the member in the party. A flag (flag, value) sets storyFlags[flag]. An event (0, map,
     * x, y, facing) goes to another map, and (1, x, y, block, object) changes a cell of this map.
     */
    public Vector conditions = new Vector();
    public Vector actions = new Vector();
    public Vector flags = new Vector();
    public Vector events = new Vector();
    /**
     * Kept in step with dialogIcons through addDialog, so index step names a text and its icon
     * together.
     */
    public Vector dialogs = new Vector();
    public Vector dialogIcons = new Vector();
    /**
     * The cell, as ground, block and object, that stands at (x, y) while the entity is active.
     */
    public int[] sprite = new int[3];
    /**
     * Monster ids to fight after the dialogs, or null for no battle.
     */
    public int[] battle = null;
    /**
     * The next dialog to show; one past the dialogs is the battle, and after it the rest.
     */
    public int step;

    public final void addCondition(int flag, int value) {
        this.conditions.addElement(new int[]{flag, value});
    }

    public final void addAction(int type, int value) {
        this.actions.addElement(new int[]{type, value});
    }

    public final void addDialog(String text, int icon) {
        this.dialogs.addElement(text);
        this.dialogIcons.addElement(new Integer(icon));
    }

    public final void addFlag(int flag, int value) {
        this.flags.addElement(new int[]{flag, value});
    }

    public final void addEvent(int type, int a, int b, int c, int d) {
        this.events.addElement(new int[]{type, a, b, c, d});
    }

    public final void setSprite(int ground, int block, int object) {
        this.sprite[0] = ground;
        this.sprite[1] = block;
        this.sprite[2] = object;
    }

    /**
     * There are always three slots, but act adds only ids of 3 or more, so setBattle(4, 0, 0)
     * fights a single monster 4.
     */
    public final void setBattle(int first, int second, int third) {
        this.battle = new int[]{first, second, third};
    }

    /**
     * Puts the sprite into the map's cell while the entity is active; otherwise the map's own
     * cell stays.
     */
    public final void init(GameScreen gs) {
        if (this.isActive(gs)) {
            gs.groundTiles[this.x][this.y] = (byte) this.sprite[0];
            gs.blockFlags[this.x][this.y] = (byte) this.sprite[1];
            gs.objectTiles[this.x][this.y] = (byte) this.sprite[2];
        }
    }

    /**
     * The first condition that differs ends the check with false; with no conditions the entity is
     * always active.
     */
    public final boolean isActive(GameScreen gs) {
        for (int i = 0; i < this.conditions.size(); ++i) {
            int[] condition = (int[]) this.conditions.elementAt(i);
            if (gs.storyFlags[condition[0]] != condition[1]) {
                return false;
            }
        }
        return true;
    }

    public final void act(GameScreen gs, Graphics g) {
        // A start only arms the script: interacting goes up and step goes back to 0, so a second
        // talk replays from the first dialog. Nothing runs until the next call that passes a
        // Graphics.
        if (g == null) {
            gs.interacting = true;
            this.step = 0;
            return;
        }
        // Waiting here while a box is open or state is 3 means each dialog is read before the
        // next, and the effects wait for the battle to end.
        if (gs.messageOpen || gs.state == 3) {
            return;
        }
        if (this.step < this.dialogs.size()) {
            gs.showMessage((String) this.dialogs.elementAt(this.step), ((Integer) this.dialogIcons.elementAt(this.step)).intValue());
            ++this.step;
            return;
        }
        // step moves past the battle before it starts, so the first call after the battle falls
        // through to the effects instead of fighting again.
        if (this.step == this.dialogs.size() && this.battle != null) {
            ++this.step;
            gs.clearBattleState();
            for (int i = 0; i < 3; ++i) {
                if (this.battle[i] >= 3) {
                    gs.addMonster(this.battle[i]);
                }
            }
            gs.startBattle();
            return;
        }
        int i;
        // Actions, flags and events all run in this one call. An item action adds one to column 0
        // of its row in itemCounts; a member action sets column 0 of playerStats, the in-party
        // mark the tests read.
        for (i = 0; i < this.actions.size(); ++i) {
            int[] action = (int[]) this.actions.elementAt(i);
            if (action[0] == 0) {
                gs.itemCounts[action[1]][0]++;
            } else if (action[0] == 1) {
                gs.playerStats[action[1]][0] = 1;
            }
        }
        // Flags set here can make this entity's own conditions fail, which keeps it from running
        // again, as MapTest's chest shows.
        for (i = 0; i < this.flags.size(); ++i) {
            int[] flag = (int[]) this.flags.elementAt(i);
            gs.storyFlags[flag[0]] = (byte) flag[1];
        }
        // Lowered before the events and the chain, so a chained entity's act(gs, null) raises it
        // again for its own script; without a next entity the script is over.
        gs.interacting = false;
        for (i = 0; i < this.events.size(); ++i) {
            int[] event = (int[]) this.events.elementAt(i);
            if (event[0] == 0) {
                // The way a new game starts: loadMap schedules the load and drops the entities.
                gs.loadMap(event[1]);
                gs.playerX = (short) event[2];
                gs.playerY = (short) event[3];
                gs.facing = (byte) event[4];
            } else if (event[0] == 1) {
                gs.blockFlags[event[1]][event[2]] = (byte) event[3];
                gs.objectTiles[event[1]][event[2]] = (byte) event[4];
            }
        }
        // entities is null once a map change is scheduled
        if (this.nextId != -1 && gs.entities != null) {
            // The first active entity with that id becomes entityIndex and is armed; when none
            // matches, the chain just stops.
            for (i = 0; i < gs.entityCount; ++i) {
                if (gs.entities[i] != null && gs.entities[i].id == this.nextId && gs.entities[i].isActive(gs)) {
                    gs.entityIndex = (byte) i;
                    gs.entities[i].act(gs, null);
                    return;
                }
            }
        }
    }
}
