/*
 * Runs the playable stage. It loads a stage from map entries and spawns the player, enemies,
 * props, traps and scenery into the numbered lists of CollisionLists. It advances them once per
 * tick in update() and paints them in render(). init(), update() and render() all switch on
 * GameState.currentState, so each state gets matching resource loading, input handling and
 * drawing. Actor behaviour is table driven: applyActorFlags and applyFrameFlags read rows from
 * actorFlagTable and actorFrameTable, and the per-type update methods turn the current action into
 * a one-bit flag word. Hits go through checkHits, which dispatches on the sprite sets of target
 * and attacker. A separate payment flow in state 18 sends SMS messages and keeps its progress in
 * setting 3.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance drives the current stage, but player, actors, tickCount and all SMS fields are
 * static, so static helpers such as drawActors, faceInputDirection and sendSms work on the same
 * data without a reference to the instance.
 */
public final class GameScreen implements Screen, AssetNames, MapCatalog {

    /**
     * Recreated for every stage in loadStage; supplies map size, edge margin, camera centering,
     * sprite movement and screen shake.
     */
    public GameConfig scene;
    /**
     * Replaced with a new CollisionLists in loadStage; in this class it is only used to remove
     * claw and orb sprites from list 9, while every other list access goes through the static
     * CollisionLists.lists.
     */
    public CollisionLists spriteLists;
    /**
     * Static and null from the player's death until revivePlayer, so most code that reads it
     * checks for null first.
     */
    public static Sprite player;
    /**
     * Viewport constants copied from GameState at class load; every HUD, dialogue and menu
     * position below is relative to them.
     */
    public static final int viewX = GameState.viewX;
    public static final int viewY = GameState.viewY;
    public static final int viewWidth = GameState.viewWidth;
    public static final int viewHeight = GameState.viewHeight;

    /**
     * Stage being played, read from data field 1; stage 0 runs the tutorial director and stage 28
     * switches to the full-screen text state instead of loading a map.
     */
    public int stage;
    /**
     * Highest stage reached, kept in data field 0; the exit marker only raises it, never lowers
     * it.
     */
    public int savedStage;
    /**
     * While set, spawnIfVisible reports an entry as near without spawning or removing it, and
     * spawnVisibleEntities clears it and restarts its scan from the end.
     */
    private boolean redraw;

    /**
     * Images 0 and 1 are the health and mana bars, image 2 is the HUD frame, and images 3 and 4
     * are the soft-key buttons.
     */
    private ImageList gameImages;
    /**
     * Three 9x11 cells cut from pack image 5, one per skill slot key, drawn beside the equipped
     * weapon icons.
     */
    private ImageList keyImages;
    /**
     * Six 25x19 weapon icons cut from pack image 6; indexed by the values stored in
     * equippedWeapons.
     */
    private ImageList weaponImages;

    /**
     * Background and decoration sprites of types 11, 13, 17 and 18. They live outside
     * CollisionLists, so they are never hit-tested; updateActors animates them and drawActors
     * paints them.
     */
    public static Sprite[] actors;
    /**
     * Insert position for spawnActor; after clearActors and each spawnActor it equals
     * actors.length, so new actors are appended at the end.
     */
    private int actorCount;
    // per sprite set and action: a flag word followed by the parameters the flags consume
    public int[][][] actorFlagTable = new int[][][]{
        null,
        null,
        null,
        null,
        new int[][]{
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 12, 0, 0 },
            { 12, 0, 0 },
            { 12, 0, 0 },
            { 8, 0 },
            { 12, 0, 0 },
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 13, 0, 0 },
            { 12, 0, 0 }
        },
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 32, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        },
        null,
        null,
        null,
        null,
        null,
        null,
        new int[][]{
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 },
            { 48, 0, 0 }
        }
    };

    // per sprite set and action: a flag word and the follow-up action
    public final int[][][] actorFrameTable = new int[][][]{
        null,
        null,
        null,
        null,
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 0 },
            { 3, 5 },
            { 3, 6 },
            { 3, 7 },
            { 3, 0 },
            { 4 },
            { 3, 0 },
            { 3, 0 },
            { 3, 0 },
            { 3, 13 },
            { 4 }
        },
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 }
        },
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 }
        },
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 }
        },
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 }
        },
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 },
            { 3, 0 }
        },
        new int[][]{
            { 4 },
            { 4 },
            { 3, 0 },
            { 3, 4 },
            { 3, 5 },
            { 3, 6 },
            { 3, 0 },
            { 4 },
            { 3, 0 },
            { 3, 10 },
            { 4 },
            { 3, 0 }
        },
        null,
        null,
        null,
        null,
        null,
        null,
        new int[][]{
            { 4 },
            { 4 },
            { 3, 3 },
            { 3, 4 },
            { 3, 0 },
            { 4 },
            { 3, 7 },
            { 3, 8 },
            { 3, 0 },
            { 4 }
        }
    };

    /**
     * Incremented once at the top of every update; used with modulo for blinking, spawn rates,
     * enemy re-rolls and the dead-count timer.
     */
    public static int tickCount;
    /**
     * -1 means the hint for stepIndex has not been shown yet; 0 means the director is waiting for
     * the player to perform the step.
     */
    private int phase;
    private int stepIndex;
    /**
     * Ticks left in the current tutorial step; because the check post-decrements, a step of 60
     * lasts 61 ticks.
     */
    private int stepTimer;
    /**
     * Set once the player has performed the expected action during the current step; decides
     * whether the step advances or repeats.
     */
    private boolean stepTriggered;
    /**
     * Set after the last tutorial step; it stops the director and opens the exit marker on stage
     * 0.
     */
    private boolean stepDone;
    /**
     * Sequence matched by GameUtil.matchesKeys against the codes recorded each tick from
     * keyToDirection. Code 3 is the key group on the side the player faces (0x8040 when facing is
     * 0, 0x4010 otherwise), so pressing forward twice triggers a dash.
     */
    public byte[][] dashKeys = new byte[][]{ { 3, 3 } };
    /**
     * Set when one of the player's attacks lands on an enemy or on a trap of set 38;
     * handleAttackKeys only moves the combo on from action 9 to 10 or from 10 to 11 while it is
     * set.
     */
    private boolean chainTriggered;
    /**
     * Maps a weapon index from the select panel (0 to 5) to the skill id passed to useSkill; skill
     * 2 has no entry, so index 2 starts skill 3 and index 5 starts skill 6.
     */
    public final int[] weaponSlots = new int[]{ 0, 1, 3, 4, 5, 6 };
    /**
     * One row per difficulty: [0] and [1] bound the ticks until the next behaviour roll, [2] to
     * [3] is the idle range of a 0 to 99 roll, (4, 5] wander, (6, 7] close in at offset params[2],
     * and any other roll closes in at params[3]. At difficulty 0 a roll of 60 wanders and a roll
     * of 95 picks the last case.
     */
    private int[][] behaviourOdds;
    /**
     * 0, 1 or 2, set by computeDifficulty; selects the behaviourOdds row, the enemy attack
     * cooldown and the speed bonus.
     */
    private int difficulty;
    /**
     * One row per enemy sprite set, indexed by set minus 25: [0] the set, [1] and [2] the maximum
     * step per axis, [3] and [4] the horizontal offsets to the player used by the two approach
     * behaviours, [5] damage and [6] stun for that set's attack.
     */
    private final int[][] enemyStats;
    /**
     * While set, updateFallingSpawns drops a falling shot every tenth tick; spawnCountdown limits
     * how many.
     */
    private boolean spawnActive;
    private int spawnCountdown;
    /**
     * Angle in degrees shared by both orbit skills. The orbit coordinate fields are scratch values
     * overwritten twice per tick and only valid inside the orbit methods.
     */
    public static int orbitAngle;
    public static int orbitX0;
    public static int orbitY0;
    public static int orbitX1;
    public static int orbitY1;
    public static int orbitX2;
    public static int orbitY2;
    /**
     * Claw orbit radius in pixels: it grows to 100 while orbitExpand is set, then shrinks back to
     * 0, which ends skill 4.
     */
    public int orbitRadius;
    public boolean orbitExpand;
    /**
     * Turned on for stages 21 and above by computeDifficulty and never turned off within a stage.
     */
    private boolean rainActive;
    /**
     * Id of the skill most recently started (0 to 6); updateSkill and the effect code branch on
     * it.
     */
    private byte attackMode;
    /**
     * Per-skill counters: fireCountdown limits skill 0's falling pieces, shotsLeft skill 1's
     * strike waves, burstCount skill 2's pieces, ballCount skill 3's ring balls, clawCount skill
     * 4's claws, tentacleCount skill 5's tentacles and orbCount skill 6's orbs.
     */
    private byte fireCountdown;
    private byte shotsLeft;
    private byte burstCount;
    private byte ballCount;
    private byte clawCount;
    private byte tentacleCount;
    private byte orbCount;
    /**
     * True while a skill runs; it blocks the skill keys and keeps the player in action 13. It is
     * cleared by the effect that finishes the skill or by updateSkill.
     */
    private boolean attackActive;
    /**
     * Eight velocities for skill 3's balls, starting straight up and going clockwise; ballCount
     * must not exceed eight.
     */
    private int[][] ringOffsets;
    /**
     * Positions relative to the player where skill 5 places its tentacles; tentacleCount must not
     * exceed four.
     */
    private int[][] tentacleOffsets;
    /**
     * Sprites placed on the orbit each tick; they are also in effect list 9, so they must be
     * removed from there when the skill ends.
     */
    private Sprite[] clawActors;
    private Sprite[] orbActors;
    /**
     * Ticks left for skill 6's orbs; post-decremented, so 60 keeps them for 62 ticks.
     */
    private int orbLife;
    public boolean idle;
    /**
     * HUD layout values computed in loadStage from the button and icon widths; used by drawHud to
     * place the three skill slots.
     */
    private int slotWidth;
    private int weaponIconWidth;
    private int slotSpacing;
    private int slotInset;

    /**
     * Shared by the full-screen text state 7 and the dialogue state 8; null when neither is
     * showing.
     */
    private ScrollingTextBox talkBox;
    private short dialogIndex;
    /**
     * Entry of /talk.pak to show. Ids 10, 12 and 14, shown after the boss deaths, also choose
     * which scene follows the dialogue.
     */
    private int dialogId;
    /**
     * One entry per page of the dialogue; dialogIndex points at the page on screen.
     */
    private String[] dialogLines;
    /**
     * Also acts as the "dialogue loaded" flag: init loads the dialogue only while it is null, and
     * update clears it when the last page closes.
     */
    private ImageList dialogImages;

    /**
     * Thirteen images: indices 0 to 9 are drawn for the countdown value, 10 above it, and 11 and
     * 12 are the dead-screen buttons.
     */
    private ImageList deadNumImages;
    /**
     * Countdown from 10 on the dead screen; the player may revive while it is 0 to 9.
     */
    private byte deadTimer;
    /**
     * Where the player sprite was removed; revivePlayer respawns it there.
     */
    private int deathX;
    private int deathY;

    /**
     * Image 0 is the background, 1 the equip panel, 2 the blinking highlight, 3 to 5 the slot
     * frames, and 6 and 7 the buttons.
     */
    private ImageList weaponUiImages;
    /**
     * Twelve 41x41 cells cut row by row from a 4x3 sheet; only indices 0 to 5 are offered by the
     * panel.
     */
    private ImageList weaponIcons;
    /**
     * Pairs of panel-relative offsets: even entries place a slot frame, odd entries the weapon
     * icon and highlight inside it.
     */
    private int[][] weaponSlotPos;
    /**
     * Per row of three icons: x, y, and the amount taken off viewWidth to give the width the icons
     * are aligned in.
     */
    private int[][] weaponBarPos;
    /**
     * Anchor for weaponCursor % 3, so the three icons of a row sit at left, centre and right of
     * the same box.
     */
    private int[] weaponAnchors;
    /**
     * Highlighted weapon (0 to 5) while browsing; weaponSubCursor picks the slot (0 to 2) while
     * editing.
     */
    private byte weaponCursor;
    private byte weaponSubCursor;
    private boolean weaponEditing;
    /**
     * Weapon index per skill key, or -1 for empty; init for state 0 empties all three, and the
     * same index may be stored in more than one slot.
     */
    private int[] equippedWeapons;
    /**
     * Messages sent so far; it is stored in the bits above the low four of setting 3, so progress
     * survives a restart.
     */
    public static int smsSent;
    public static int smsTotal;
    public static String smsCommand;
    public static String smsNumber;
    public static String smsCommandAlt;
    public static String smsNumberAlt;
    /**
     * 0 waits for the player to send, 1 means all messages are sent, 2 shows the payment prompt
     * after backing out, and 3 sends the alternate message first.
     */
    public static int smsState;
    public static ScrollingTextBox smsBox;
    public static ScrollingTextBox payBox;
    public static SmsPlanner smsInfo;
    /**
     * When set, the next state-0 tick sends without waiting for a key press; cleared straight
     * after.
     */
    public static boolean smsPending;
    public static String[] smsLines;
    public static final int payBoxWidth;
    public static final int talkBoxWidth;

    /**
     * Only fills the data tables; stage loading waits for init, because it depends on
     * GameState.currentState.
     */
    public GameScreen() {
        // Difficulty 0 re-rolls every 60 to 79 ticks; difficulty 2 re-rolls every 15 to 20 and
        // idles on 0 to 20.
        behaviourOdds = new int[][]{
            { 60, 79, 0, 50, 50, 70, 70, 90 },
            { 25, 30, 0, 20, 20, 70, 70, 80 },
            { 15, 20, 0, 20, 20, 30, 30, 59 }
        };
        // Row 1 reads: set 26 steps at most 2 px per axis, approaches at -35 or 43 px from the
        // player, and hits for 8 damage with 2 ticks of stun.
        enemyStats = new int[][]{
            { 25, 3, 3, -35, 43, 1, 1 },
            { 26, 2, 2, -35, 43, 8, 2 },
            { 27, 2, 2, -100, 125, 12, 2 },
            { 28, 2, 2, -35, 43, 30, 18 },
            { 29, 3, 2, -55, 55, 5, 2 },
            { 30, 4, 3, -55, 55, 15, 18 },
            { 31, 1, 1, -100, 125, 15, 18 }
        };
        // The claw orbit starts collapsed; startSkill(4) sets orbitExpand so it grows from here.
        orbitRadius = 0;
        ringOffsets = new int[][]{ { 0, -15 }, { 15, -15 }, { 15, 0 }, { 15, 15 }, { 0, 15 }, { -15, 15 }, { -15, 0 }, { -15, -15 } };
        tentacleOffsets = new int[][]{ { -38, 41 }, { 87, 10 }, { 22, -45 }, { -84, -12 } };
        idle = true;
        // Uses the standard Graphics anchor constants so the cursor highlight lines up with the
        // icon drawn with the same anchor.
        weaponAnchors = new int[]{ Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT };
        // Created zeroed; init for state 0 overwrites every entry with -1 before play.
        equippedWeapons = new int[3];
    }

    // Spawns the map entry at idx once it is within 60 pixels of the camera and removes
    // it from the entry list. Returns whether the entry was near the camera.
    private boolean spawnIfVisible(int idx) {
        // The entry is near when it lies within 60 px outside the camera on every side; with
        // cameraX 100 and width 240, x must be between 40 and 400.
        if (GameConfig.entries[idx].x < GameConfig.cameraX - 60
                || GameConfig.entries[idx].x > GameConfig.cameraX + GameConfig.cameraWidth + 60
                || GameConfig.entries[idx].y < GameConfig.cameraY - 60
                || GameConfig.entries[idx].y > GameConfig.cameraY + GameConfig.cameraHeight + 60) {
            return false;
        }
        // A near entry is spawned exactly once: it is handled here and then removed from the entry
        // list.
        if (!redraw) {
            // Dialogue triggers are map entries too; the variant is the /talk.pak entry to show.
            if (GameConfig.entries[idx].name.equals("dailog")) {
                showDialog(GameConfig.entries[idx].variant);
            }

            // ---- enemy units (enemy2..enemy5, boss1, boss2) ----
            if (GameConfig.entries[idx].name.equals("enemy2")) {
                // Facing 8 spawns unflipped, any other value flips; the variant is the health in
                // tens, turned into hit points by spawnEnemy.
                spawnEnemy(26, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            } else if (GameConfig.entries[idx].name.equals("enemy3")) {
                spawnEnemy(27, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            } else if (GameConfig.entries[idx].name.equals("enemy4")) {
                spawnEnemy(28, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            } else if (GameConfig.entries[idx].name.equals("enemy5")) {
                spawnEnemy(29, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            } else if (GameConfig.entries[idx].name.equals("boss1")) {
                spawnEnemy(30, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            } else if (GameConfig.entries[idx].name.equals("boss2")) {
                spawnEnemy(31, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), GameConfig.entries[idx].variant, (byte)2);
            }

            // ---- breakable map props ----
            else if (GameConfig.entries[idx].name.equals("mapting_wine")) {
                // Breakable props go to list 1 with action 0, the intact state watched by
                // updateStatic.
                spawnStatic(34, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)2, (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), 0);
            } else if (GameConfig.entries[idx].name.equals("mapthing_bucket")) {
                spawnStatic(35, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        (byte)2, (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), 0);
            }

            // ---- traps ----
            else if (GameConfig.entries[idx].name.equals("organ_hands")) {
                // Trap 37 only animates and hurts on contact, so it gets no mode.
                spawnTrap(37, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        0, 0, (byte)0,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), (byte)2);
            } else if (GameConfig.entries[idx].name.equals("organ_fire")) {
                // For trap 38 the variant reaches spawnTrap as the action argument, which
                // spawnTrap stores as the mode choosing between the two attack cycles.
                spawnTrap(38, GameConfig.entries[idx].x, GameConfig.entries[idx].y,
                        0, 0, (byte)GameConfig.entries[idx].variant,
                        (byte)(GameConfig.entries[idx].facing == 8 ? 0 : 1), (byte)2);
            }
            // Removing the entry shifts the ones above idx down, which is why callers walk the
            // list from the end.
            GameConfig.entries = GameConfig.removeEntry(GameConfig.entries, idx, -1);
        }
        return true;
    }

    // Walks the map entries from the end downward and spawns those near the camera.
    // If the redraw flag is raised, the scan restarts from the end.
    private void spawnVisibleEntities() {
        // Walking downward means removing index i only moves entries the loop has already visited.
        for (int i = GameConfig.entries.length - 1; i >= 0; i--) {
            spawnIfVisible(i);
            // A raised redraw flag restarts the scan from the current end of the shrunken list.
            if (redraw) { redraw = false; i = GameConfig.entries.length - 1; }
        }
    }

    /**
     * Entry point for a state change: each case loads or releases only what that state needs.
     */
    public final void init() {
        GameState.resetInput();
        GameState.awaitingInput = false;
        // 0 starts a fresh game, 1 resumes play, 3 is the dead screen, 4 reloads the stage, 7
        // shows full-screen text, 8 runs dialogue and 9 is the weapon panel.
        switch (GameState.currentState) {
            case 0:
                // Only a fresh start empties the skill slots; reloading in state 4 keeps the
                // equipped weapons.
                for (int i = 0; i < equippedWeapons.length; ++i) {
                    equippedWeapons[i] = -1;
                }

                // A failure while loading is only printed, so the screen may be left
                // half-initialised.
                try {
                    this.loadStage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // Returning to play releases the dead-screen and weapon-panel images and restores
                // the soft keys.
                GameUtil.resetKeyBuffer();
                this.unloadDeadNumbers();
                this.addStageButtons();
                this.unloadWeaponUi();
                break;
            case 3:
                this.loadDeadNumbers();
                break;
            case 4:
                this.loadStage();
                break;
            case 5:
            case 6:
                break;
            case 7:
                // The full-screen ending text comes from entry 8 of /talk.pak and is cycled by its
                // own box.
                this.talkBox = new ScrollingTextBox(ScrollingTextBox.MODE_CYCLING, viewWidth - 8, viewHeight, -1, -65536, 0, ScrollingTextBox.FLAG_FIT_WIDTH);
                this.talkBox.setText(GameUtil.decodeString(GameUtil.loadTableEntry("/talk.pak", 8)));
                this.talkBox.setTextStyle(-65536, -1, 495);
                break;
            case 8:
                // Guards against reloading while already in dialogue; update nulls dialogImages
                // when the last page is closed.
                if (this.dialogImages == null) {
                    GameUtil.loadResourceTable("/talk.pak");
                    this.dialogImages = new ImageList();

                    // Only the first image of the pack (the portrait drawn by drawDialog) is
                    // loaded.
                    for (int i = 0; i < 1; ++i) {
                        this.dialogImages.addImage(GameUtil.getResourceImage(i));
                    }

                    // Each newline-separated line becomes one page; update shows the next one when
                    // the box reports it is done.
                    this.dialogLines = GameUtil.splitString(GameUtil.loadTableEntry("/talk.pak", this.dialogId), '\n');
                    GameUtil.clearResources();
                    // The tutorial stage passes an extra true argument to the box; otherwise the
                    // same size and mode are used.
                    this.talkBox = this.stage == 0 ? new ScrollingTextBox(ScrollingTextBox.MODE_PAGED, talkBoxWidth, 80, 0, 0, 0, 0, true) : new ScrollingTextBox(ScrollingTextBox.MODE_PAGED, talkBoxWidth, 80, 0, 0, 0, 0);
                    this.talkBox.setTextStyle(-1, -16777216, 170);
                    this.dialogIndex = 0;
                    // Starts on page 0, so the last page index is dialogLines.length - 1.
                    this.talkBox.setText(this.dialogLines[this.dialogIndex]);

                    // enemies stand still while the dialogue runs
                    int i = CollisionLists.lists[5].length;
                    while (--i >= 0) {
                        this.applyActorFlags(CollisionLists.lists[5][i], 0, 0, 0);
                    }
                }
                break;
            case 9:
                // Loads the panel images and registers the panel's own soft-key widgets.
                this.loadWeaponUi();
        }

    }

    /**
     * Dropping the references forces loadStage to reload /gameImage.pak for every stage.
     */
    private final void clearPacks() {
        this.gameImages = null;
        this.keyImages = null;
        this.weaponImages = null;

    }

    /**
     * Also resets per-stage tutorial, spawn and rain state. Stage 10 or 27 gives difficulty 2,
     * stages below 10 give 0, and the others give 1: stage 15 gets 1, stage 5 gets 0.
     */
    private final void computeDifficulty() {
        if (this.stage == 0) {
            // The tutorial runs only on stage 0; its first hint appears on the next director tick.
            this.startTutorialStep(0);
        }

        // Stops falling shots left running from the previous stage.
        this.spawnActive = false;
        if (this.stage >= 21) {
            this.activateRain();
        }

        this.difficulty = this.stage == 10 || this.stage == 27 ? 2 : (this.stage < 10 ? 0 : 1);
    }

    /**
     * Reads the stage from saved data, rebuilds scene and lists, spawns everything and switches to
     * play; must run with the resource packs available.
     */
    private final void loadStage() {
        GameUtil.setFontSize(Font.SIZE_SMALL);
        this.stage = GameState.readValue(1);
        this.savedStage = GameState.readValue(0);
        // Placeholder only; computeDifficulty sets the real value before any enemy runs.
        this.difficulty = 1;
        this.clearActors();
        // Stage 28 is not a map: field 1 is written back to 27 and saved, so the next load plays
        // stage 27, and the full-screen text state is queued.
        if (28 == this.stage) {
            GameState.writeData(1, 27);
            GameState.saveSlot(1);
            GameState.queueState(7);
        } else {
            // Every other stage clears settings and rebuilds resources from scratch.
            GameState.clearSettings();
            this.clearPacks();
            this.computeDifficulty();
            // Always true here because clearPacks just ran, so the pack is reloaded on each stage
            // load.
            if (this.gameImages == null) {
                GameUtil.loadResourceTable("/gameImage.pak");
                this.gameImages = new ImageList();

                for(int index = 0; index <= 4; ++index) {
                    this.gameImages.addImage(GameUtil.getResourceImage(index));
                }

                this.keyImages = new ImageList();

                for(int index = 0; index < 3; ++index) {
                    // Cuts three 9-pixel-wide cells side by side from image 5.
                    this.keyImages.addImage(Image.createImage(GameUtil.getResourceImage(5), index * 9, 0, 9, 11, 0));
                }

                this.weaponImages = new ImageList();

                for(int index = 0; index < 6; ++index) {
                    this.weaponImages.addImage(Image.createImage(GameUtil.getResourceImage(6), index * 25, 0, 25, 19, 0));
                }

                // The decoded pack is released once the images are copied into the lists.
                GameUtil.clearResources();
                this.slotWidth = this.gameImages.getImageWidth(3);
                this.weaponIconWidth = this.weaponImages.getImageWidth(0);
                // Space left beside the two soft-key buttons, split three ways; with a 240 px view
                // and 40 px buttons it is (240 - 80) / 3 = 53.
                this.slotSpacing = (viewWidth - (this.slotWidth << 1)) / 3;
                // The subtraction binds before the shift, so the result is half the gap left after
                // a key image and a weapon image: (53 - 9 - 25) >> 1 = 9.
                this.slotInset = this.slotSpacing - this.keyImages.getImageWidth(0) - this.weaponImages.getImageWidth(0) >> 1;
            }

            if (this.scene != null) {
                this.scene = null;
            }

            // The scene loads the map and its entry list for this stage; spawnMapObjects reads
            // those entries next.
            this.scene = new GameConfig(this.stage, this);
            this.scene.setViewport(viewWidth >> 1, viewHeight >> 1, viewWidth >> 2, viewHeight >> 2);
            // CollisionLists.add and lists are static, so the new instance presumably starts the
            // lists afresh; the rest of the class only relies on the static access.
            this.spriteLists = new CollisionLists();
            // spawnMapObjects must find a "firPlayer" entry to set this again, because the next
            // line reads the player's position.
            player = null;
            this.spawnMapObjects();
            // Centres the camera one eighth of the view ahead of the way the player faces.
            this.scene.centerOn(player.facing == 1 ? player.x - viewWidth / 8 : player.x + viewWidth / 8, player.y, 100, 100);
            GameUtil.resetKeyBuffer();
            GameConfig.reset();
            // Switches to play before the first spawn pass, so trigger entries can queue state 8
            // on top of it.
            GameState.setState(1);
            // Spawns at once whatever already lies near the starting camera.
            this.spawnVisibleEntities();
            playMusic(1);
            // The payment prompt starts on stage 0 only while the low four bits of setting 3 are
            // 0; the completed flow writes 1 there.
            if (0 == this.stage && (GameState.readSetting(3) & 15) == 0) {
                startSms(0);
            }

        }
    }

    /**
     * Empties the background list; a stage reload must call this before spawning again.
     */
    private final void clearActors() {
        actors = new Sprite[0];
        this.actorCount = 0;
    }

    /**
     * The action is the variant minus one, floored at 0: variants 0 and 1 both give action 0,
     * variant 3 gives action 2.
     */
    private final void spawnActor(int type, int x, int y, byte variant, byte flip, byte layer) {
        // Grows by one slot at actorCount, which is always the end, so existing actors keep their
        // order.
        actors = growActorArray(actors, this.actorCount, 1);
        Sprite sprite = Sprite.create(type, x, y, layer);
        actors[this.actorCount] = sprite;
        byte act = variant;
        --act;
        sprite.setAction(act <= 0 ? 0 : act, 0);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        ++this.actorCount;
    }

    /**
     * Background actors are always animated, but are marked invisible beyond 120 px horizontally
     * and 60 px vertically outside the camera.
     */
    private final void updateActors() {
        if (null == actors) {
            return;
        } else {
            for (int i = 0; i < actors.length; i++) {
                this.hideIfOffscreen(actors[i], 120, 60);
                actors[i].nextFrame();
                switch (actors[i].spriteSet) {
                    case 18:
                        // Sprite set 18 is pinned to the camera's top-left corner every tick.
                        actors[i].setPosition(GameConfig.cameraX, GameConfig.cameraY);
                        break;
                }
            }
            return;
        }
    }

    // orders the background actors by depth, then draws them
    private static void drawActors(Graphics g) {
        if (null == actors) {
            return;
        } else {
            // Swaps pairs across the whole array by depth before drawing.
            for (int i = 0; i < actors.length - 1; i++) {
                for (int j = 0; j < actors.length; j++) {
                    if (actors[i].depth >= actors[j].depth) {
                        Sprite temp = actors[i];
                        actors[i] = actors[j];
                        actors[j] = temp;
                    }
                }

            }
            int l = actors.length;
            // Painted from the last element down to index 0.
            while (--l >= 0) {
                actors[l].paint(g);
            }
            return;
        }
    }

    // Creates the stage marker, the player and the scenery listed in the map entries.
    private final void spawnMapObjects() {
        // Walked downward like the other entry scans; these entries stay in the list, and
        // spawnIfVisible only acts on the names it knows.
        int i = GameConfig.entries.length;

        while (--i >= 0) {
            if (GameConfig.entries[i].name.equals("stage")) {
                // The entry's variant becomes the stage that this exit leads to.
                spawnMarker(GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant);
            } else if (GameConfig.entries[i].name.equals("firPlayer")) {
                // The player uses sprite set 4, the set checkHits treats as the player target.
                spawnPlayer(4, GameConfig.entries[i].x, GameConfig.entries[i].y, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ------Decorate---Begin----
            if (GameConfig.entries[i].name.equals("mapobject_background")) {
                // Sets 11, 13, 17 and 18 go into the background actors array; the other
                // decorations go into list 0 through spawnScenery.
                spawnActor(11, GameConfig.entries[i].x, GameConfig.entries[i].y, (byte)0, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)0);
            }

            if (GameConfig.entries[i].name.equals("mapobject_decorate")) {
                spawnScenery(12, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ------- Trees ----
            if (GameConfig.entries[i].name.equals("mapobject_tree")) {
                spawnActor(13, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- box -----
            if (GameConfig.entries[i].name.equals("mapobject_box")) {
                spawnScenery(14, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- house -----
            if (GameConfig.entries[i].name.equals("mapobject_house")) {
                spawnScenery(15, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- railing -----
            if (GameConfig.entries[i].name.equals("mapobject_railing")) {
                spawnScenery(16, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- water ----
            if (GameConfig.entries[i].name.equals("mapobject_water")) {
                spawnActor(17, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)1);
            }

            // ----- flag -----
            if (GameConfig.entries[i].name.equals("mapobject_flag")) {
                spawnScenery(19, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- lights ----
            if (GameConfig.entries[i].name.equals("mapobject_light")) {
                // Lights always start at action 0, whatever the entry variant.
                spawnScenery(20, GameConfig.entries[i].x, GameConfig.entries[i].y, (byte)0, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----add back---
            if (GameConfig.entries[i].name.equals("mapobject_back1")) {
                spawnActor(18, GameConfig.entries[i].x, GameConfig.entries[i].y, (byte)0, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)0);
            }

            // ----- statue ----
            if (GameConfig.entries[i].name.equals("mapobject_statue")) {
                spawnScenery(21, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- skeleton ----
            if (GameConfig.entries[i].name.equals("mapobject_skeleton")) {
                spawnScenery(22, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- stone ----
            if (GameConfig.entries[i].name.equals("mapobject_stone")) {
                spawnScenery(23, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }

            // ----- mountain ----
            if (GameConfig.entries[i].name.equals("mapobject_mountain")) {
                spawnScenery(24, GameConfig.entries[i].x, GameConfig.entries[i].y, GameConfig.entries[i].variant, (byte)(GameConfig.entries[i].facing == 8 ? 0 : 1), (byte)2);
            }
            // ------Decorate---End----

        }

    }

    // Returns a copy of the array with 'extra' slots inserted (or removed, if negative)
    // at position 'count'.
    private static Sprite[] growActorArray(Sprite[] actors, int count, int extra) {
        int oldLength = actors.length;
        Sprite[] result = new Sprite[oldLength + extra];
        System.arraycopy(actors, 0, result, 0, count);
        if (extra > 0) {
            System.arraycopy(actors, count, result, count + extra, oldLength - count);
        } else {
            System.arraycopy(actors, count - extra, result, count, oldLength + extra - count);
        }

        return result;
    }

    /**
     * Stops the current track before starting the new one, so tracks never overlap.
     */
    private static void playMusic(int track) {
        SoundPlayer.stop();
        SoundPlayer.play(track);
    }

    /**
     * Bails out while the player is dead, so nothing is spawned during that time.
     */
    private final void updateCamera() {
        if (player == null) {
            return;
        }
        // The camera follows only in normal play; in dialogue and on the dead screen it stays put.
        if (GameState.currentState == 1) {
            scene.centerOn(player.x, player.y, 25, 25);
        }
        this.spawnVisibleEntities();
    }

    /**
     * Restarts the actor in the given action and sets its velocity from the matching
     * actorFlagTable row, whose flag word decides which of the following numbers are read and in
     * what order. Rows exist only for sprite sets 4, 26 to 31 and 38, so other sets must not be
     * passed. Always returns true.
     */
    private final boolean applyActorFlags(Sprite actor, int action, int dirX, int dirY) {
        actor.frameIndex = 0;
        actor.setAction(action, 0);
        // A row of 13 (1+4+8) turns to the input, then sets offsetX = dirX * 0 and offsetY = dirY
        // * 0, stopping the actor; 48 (16+32) writes both offsets directly.
        int[] params = actorFlagTable[actor.spriteSet][action];
        int flags = params[0];
        int idx = 1;
        if (GameUtil.hasFlag(flags, 1)) {
            faceInputDirection(dirX);
        }
        if (GameUtil.hasFlag(flags, 2)) {
            // Flag 2 pushes in the facing direction: facing 0 gives +param, facing 1 gives -param.
            // Flag 4 is only read when flag 2 is absent.
            actor.offsetX = (actor.facing == 0 ? 1 : -1) * params[idx++];
        } else if (GameUtil.hasFlag(flags, 4)) {
            actor.offsetX = dirX * params[idx++];
        }
        if (GameUtil.hasFlag(flags, 8)) {
            actor.offsetY = dirY * params[idx++];
        }
        if (GameUtil.hasFlag(flags, 16)) {
            actor.offsetX = params[idx++];
        }
        if (GameUtil.hasFlag(flags, 32)) {
            actor.offsetY = params[idx++];
        }
        if (GameUtil.hasFlag(flags, 64)) {
            // Flag 64 stores a mode instead of a velocity; no row in the table uses it.
            actor.mode = params[idx];
        }
        return true;
    }

    /**
     * Advances the actor's animation according to actorFrameTable. Flag 1 switches to the
     * follow-up action once the last frame is showing, flag 16 does so on frame 0, flag 2 plays
     * the animation once, and flag 4 loops it.
     */
    private final void applyFrameFlags(Sprite actor, int dirX, int dirY) {
        int[] params = actorFrameTable[actor.spriteSet][actor.actionIndex];
        int flags = params[0];
        if (GameUtil.hasFlag(flags, 1)) {
            // The check runs before this tick's advance; the player's row {3, 5} for action 4
            // therefore moves on to action 5 on the tick after its last frame shows.
            if (actor.frameIndex == actor.frameIndices.length - 1) {
                this.applyActorFlags(actor, params[1], dirX, dirY);
            }
        } else if (GameUtil.hasFlag(flags, 16)
                && actor.frameIndex == 0) {
            this.applyActorFlags(actor, params[1], dirX, dirY);
        }
        if (GameUtil.hasFlag(flags, 2)) {
            actor.advanceFrame();
        }
        if (GameUtil.hasFlag(flags, 4)) {
            actor.nextFrame();
        }
    }

    /**
     * Called once per tick; overlays and waiting states return early so the world stays frozen
     * under them.
     */
    public final void update() {
        ++tickCount;
        // a pending overlay takes the input first
        if (GameState.pendingBytes != null) {
            // Result 1 leaves for state 2, 0 drops the overlay, -2 clears its data but keeps the
            // reference, and any other value keeps waiting.
            switch (GameState.pollResult()) {
                case 1:
                    GameState.changeState(2);
                    return;
                case 0:
                    GameState.clearPendingBytes();
                    GameState.pendingBytes = null;
                    break;
                case -2:
                    GameState.clearPendingBytes();
                    break;
                default:
                    return;
            }
            // After the overlay closes the soft keys are registered again and the tick ends there.
            this.addStageButtons();
            return;
        }
        // while waiting for input, any key or the continue widget resumes
        if (GameState.awaitingInput) {
            // Key -1 is passed as a wildcard to GameState.isKeyPressed, or the on-screen continue
            // widget is used.
            if (GameState.isKeyPressed(-1) || GameState.isWidgetPressed(Widget.CONTINUE)) {
                GameState.awaitingInput = false;
                // Soft keys are only restored when returning straight to play.
                if (GameState.currentState == 1) {
                    this.addStageButtons();
                }
                SoundPlayer.play(1);
            }
            return;
        }
        // The label lets the SMS branch leave both switches without reaching the
        // GameState.changeState(2) at the end of case 18.
        smsLoop:
        switch (GameState.currentState) {
            case 1:  // in-game world
            case 3:  // dead-count screen
            case 8:  // dialogue over the world
                // Pausing is open to both the key and the widget in play, but only to the widget
                // in dialogue or on the dead screen.
                if ((GameState.currentState == 1 && GameState.isKeyPressed(8454144)) || GameState.isWidgetPressed(Widget.PAUSE)) {
                    GameState.setMode(2, 0, 0);
                    return;
                }
                if (GameState.currentState == 1 && (GameState.isKeyPressed(131072) || GameState.isWidgetPressed(Widget.SOFT_RIGHT))) {
                    // The weapon panel is entered with the right soft key, and only during normal
                    // play.
                    GameState.setState(9);
                }
                // The world keeps updating in states 3 and 8 as well: the map first, then the
                // camera (which also spawns entries), the screen effects, every sprite list, the
                // running skill and finally the tutorial.
                scene.update();
                this.updateCamera();
                GameUtil.updateBanner();
                GameUtil.updateFlash();
                GameUtil.updateSparkle();
                this.updateAll();
                this.updateSkill();
                this.updateDirector();
                if (8 == GameState.currentState) {   // the world keeps running under the dialogue
                    // A true result means the current page has finished; the next page replaces
                    // it, or the dialogue closes after the last one.
                    if (this.talkBox.update()) {
                        if (this.dialogIndex >= this.dialogLines.length - 1) {
                            this.dialogIndex = 0;
                            this.talkBox.clearText();
                            this.talkBox = null;
                            this.dialogLines = null;
                            this.dialogImages.clear();
                            this.dialogImages = null;
                            // The boss dialogues lead to new scenes: 10 to scene 11, 12 to 21 and
                            // 14 to 28, which loads as the ending text.
                            if (this.dialogId == 10) {
                                goToScene(11);
                            } else if (this.dialogId == 12) {
                                goToScene(21);
                            } else if (this.dialogId == 14) {
                                goToScene(28);
                            } else {
                                // Every other dialogue returns to normal play.
                                GameState.queueState(1);
                            }
                        } else {
                            this.talkBox.setText(this.dialogLines[this.dialogIndex + 1]);
                            this.dialogIndex++;
                        }
                    }
                } else if (3 == GameState.currentState) {
                    this.updateDeadCount();
                }
                break;
            case 6:
                break;
            case 7:  // full-screen text
                // Once the full-screen text is done the game leaves for state 2.
                if (this.talkBox.update()) {
                    GameState.changeState(2);
                    return;
                }
                break;
            case 9:  // weapon-select panel
                // The weapon panel freezes the world: nothing else is updated while it is open.
                this.updateWeaponSelect();
                return;
            case 18:  // SMS panel
                switch (smsState) {
                    case 0:
                        try {
                            // Passing smsPending sends without a key press, for the retry chosen
                            // on the payment prompt.
                            int res = sendSms(smsPending, smsCommand, smsNumber);
                            smsPending = false;
                            if (res == 1) {
                                // The progress text is refreshed only when more than one message
                                // is required; the free variant counts the extra free message in
                                // the sent and total figures.
                                if (smsBox != null && smsTotal != 1) {
                                    if (!smsInfo.freeEnabled) {
                                        smsBox.setText(new StringBuffer().append("您已发送:").
                                                append((smsSent + 1)).append("条短信").
                                                append("|还需发送: ").append(smsTotal - (smsSent + 1)).
                                                append("条短信").append("|共计总条数: ").
                                                append(smsTotal).append("条短信").
                                                append("|").append(smsInfo.getTip()).toString());
                                    } else {
                                        smsBox.setText(new StringBuffer().append("您已发送:").
                                                append((smsSent + 1 + 1)).append("条短信").
                                                append("|还需发送: ").append(smsTotal - (smsSent + 1)).
                                                append("条短信").append("|共计总条数: ").
                                                append((smsTotal + 1)).append("条短信").
                                                append("第一条免费短信是用来接收免费游戏信息。").
                                                append("|").append(smsInfo.getTip()).toString());
                                    }
                                }
                                // After any successful send the count goes up; the branch below
                                // either saves partial progress or finishes the flow.
                                GameState.awaitingInput = false;
                                ++smsSent;
                                if ((smsSent < smsTotal)) {
                                    try {
                                        // Keeps the low four bits of setting 3 and stores the sent
                                        // count above them: with smsSent 2 the stored value is
                                        // 0x20 plus those bits.
                                        int progress = (GameState.readSetting(3) & 15) | (smsSent << 4);
                                        // The waits run on the calling thread, so this tick blocks
                                        // for about 2.5 seconds while the progress is written and
                                        // saved.
                                        Thread.sleep(1111L);
                                        GameState.writeSetting(3, progress);
                                        Thread.sleep(200L);
                                        GameState.saveSlot(0);
                                        Thread.sleep(1200L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e1) {
                                    }
                                    // Stores the count incremented once more, with the low bits
                                    // set to 1 so loadStage no longer starts the prompt; with
                                    // smsTotal 3 the stored value is 0x41.
                                    GameState.writeSetting(3, (++smsSent << 4) | 1);
                                    GameState.saveSlot(0);
                                    if (smsBox != null) {
                                        smsBox.setText("发送短信成功,存档已保存");
                                    }

                                    // State 1 waits for the player to confirm before play resumes.
                                    smsState = 1;
                                }
                            } else if (res == 2) {
                                // Backing out shows the payment prompt, which asks whether to keep
                                // paying.
                                smsState = 2;
                            }
                            // State 0 ends every tick here, whatever the result.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 1:
                        // Confirming uses the left soft key or a tap in the left half of the view;
                        // anything else leaves the state unchanged for this tick.
                        if (!GameState.isKeyPressed(65536) && (!GameState.isKeyPressed(134217728) || !inRect(viewX, viewY, viewWidth >> 1, viewHeight))) {
                            break smsLoop;
                        }
                        GameState.queueState(1);
                        return;
                    case 2:
                        // The prompt box is rebuilt on every tick this state is shown.
                        payBox = new ScrollingTextBox(0, payBoxWidth, 40, -9750525, -1, 0, 1);
                        payBox.setText("您还未完成付费,建议您继续付费");
                        // Left key or a tap in the left half gives up: progress is reset and the
                        // code falls through to GameState.changeState(2) below.
                        if (!GameState.isKeyPressed(65536) && (!GameState.isKeyPressed(134217728) || !inRect(viewX, viewY, viewWidth >> 1, viewHeight))) {
                            // Right key or a tap in the right half retries: the next tick in state
                            // 0 sends at once.
                            if (!GameState.isKeyPressed(131072) && (!GameState.isKeyPressed(134217728) || !inRect(viewX + (viewWidth >> 1), viewY, viewWidth >> 1, viewHeight))) {
                                break smsLoop;
                            }

                            smsState = 0;
                            smsPending = true;
                            return;
                        }
                        smsSent = 0;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                        GameState.awaitingInput = false;
                        break;
                    case 3:
                        int res16;
                        // State 3 sends the alternate message first; on success the flow continues
                        // in state 0 with the regular message.
                        if ((res16 = sendSms(false, smsCommandAlt, smsNumberAlt)) == 1) {
                            smsState = 0;
                            if (smsBox != null) {
                                smsBox.setText(new StringBuffer().append("您已经发送").
                                        append((smsSent + 1)).append("条短信").
                                        append("|还需发送: ").append((smsTotal + 1 - (smsSent + 1))).
                                        append("条短信").append("|共计总条数: ").
                                        append((smsTotal + 1)).append("条短信").
                                        append("|第一条免费短信是用来接收免费游戏信息。").
                                        append("|").append(smsInfo.getTip()).toString());
                                // Returns while a text box exists; without one the code leaves
                                // through the label, so no state change happens either way.
                                return;
                            }
                            break smsLoop;
                        }

                        // Backing out of the alternate message reaches GameState.changeState(2)
                        // below; a result of 0 keeps waiting.
                        if (res16 == 2) {
                            break;
                        }
                        break smsLoop;
                    default:
                        break smsLoop;
                }
                // Reached only when the player gives up on the payment prompt or backs out of the
                // alternate message.
                GameState.changeState(2);
                break;
        }
    }

    /**
     * Enemies are advanced before players, so enemy checks in a tick see the player as the
     * previous tick left it.
     */
    private final void updateAll() {
        this.updateActors();
        this.updateRain();
        this.updateFallingSpawns();
        GameUtil.updateBanner();
        this.updateSceneryList();
        this.updateStatics();
        this.updateEnemies();
        this.updatePlayers();
        this.updateProjectiles();
        this.updateEffects();
        this.updateItems();
        this.updateTraps();
    }

    /**
     * Writes the target stage, switches to the reload state and saves, so the next init loads that
     * scene.
     */
    private static void goToScene(int id) {
        GameState.writeData(1, id);
        GameState.setState(4);
        GameState.saveSlot(1);
    }

    /**
     * Phase -1 makes the director show this step's hint on its next tick and then wait for 60
     * ticks.
     */
    private final void startTutorialStep(int step) {
        this.phase = -1;
        this.stepIndex = step;
        this.stepTimer = 60;
        this.stepTriggered = false;
        this.stepDone = false;
    }

    // Tutorial on stage 0: shows a hint per step and advances once the player
    // performed the expected action before the timer ran out.
    private final void updateDirector() {
        if (GameState.currentState == 1 && !this.stepDone) {
            if (this.stage == 0) {
                // Shows hint dialogue step + 1; because the dialogue leaves state 1, the director
                // pauses until it closes.
                if (this.phase == -1) {
                    switch(this.stepIndex) {
                    case 0:
                        this.showDialog(1);
                        break;
                    case 1:
                        this.showDialog(2);
                        break;
                    case 2:
                        this.showDialog(3);
                        break;
                    case 3:
                        this.showDialog(4);
                        break;
                    case 4:
                        this.showDialog(5);
                    }

                    // After the hint the director waits for the player to act during this step.
                    this.phase = 0;
                } else {
                    switch(this.stepIndex) {
                    case 0:
                        // Step 0 waits for walking (action 1), step 1 for the first attack (action
                        // 9), step 2 for a dash (action 2). If the time runs out without it, the
                        // same step restarts and shows its hint again.
                        if (this.stepTimer-- <= 0) {
                            if (this.stepTriggered) {
                                this.startTutorialStep(1);
                            } else {
                                this.startTutorialStep(0);
                            }
                        } else if (player.actionIndex == 1) {
                            this.stepTriggered = true;
                        }
                        break;
                    case 1:
                        if (this.stepTimer-- <= 0) {
                            if (this.stepTriggered) {
                                this.startTutorialStep(2);
                            } else {
                                this.startTutorialStep(1);
                            }
                        } else if (player.actionIndex == 9) {
                            this.stepTriggered = true;
                        }
                        break;
                    case 2:
                        if (this.stepTimer-- <= 0) {
                            if (this.stepTriggered) {
                                this.startTutorialStep(3);
                            } else {
                                this.startTutorialStep(2);
                            }
                        } else if (player.actionIndex == 2) {
                            this.stepTriggered = true;
                        }
                        break;
                    case 3:
                        // Step 3 only shows its hint and moves on without waiting for an action.
                        this.startTutorialStep(4);
                        break;
                    case 4:
                        // Ending the tutorial lets updateActorByType reveal the exit marker on
                        // stage 0.
                        this.stepDone = true;
                    }
                }
            }
        }
    }

    /**
     * Same variant-to-action rule as spawnActor, but the sprite joins list 0 and is updated by
     * updateActorByType.
     */
    private final void spawnScenery(int type, int x, int y, byte variant, byte flip, byte layer) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        byte act = variant;
        --act;
        sprite.setAction(act <= 0 ? 0 : act, 0);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        CollisionLists.add(0, sprite);
    }

    // stage exit marker; its timer holds the stage it leads to
    private final void spawnMarker(int x, int y, int targetStage) {
        // Sprite set 0 is the exit; updateActorByType drives it from list 0 like the scenery.
        Sprite marker = Sprite.create(0, x, y, (byte)0);
        marker.timer = targetStage;
        marker.setAction(0, 0);
        // Hidden until updateActorByType decides the exit is open.
        marker.visible = false;
        CollisionLists.add(0, marker);
    }

    /**
     * Handles every sprite in list 0: the exit marker and the animated scenery.
     */
    private final void updateActorByType(Sprite actor) {
        switch (actor.spriteSet) {
            case 0:
                // The exit is not processed at all while it is more than one view width outside
                // the camera.
                if (this.isOffscreen(actor, viewWidth, viewWidth)) {
                    return;
                }
                // the exit opens once all enemies are gone (or the tutorial is finished)
                if (this.stage > 0 && CollisionLists.lists[5].length <= 0 || this.stage == 0 && this.stepDone) {
                    actor.visible = true;
                    if (!actor.visible && actor.actionIndex == 0) {
                        actor.setAction(0, 0);
                    }
                }
                if (!actor.visible) {
                    return;
                }
                // Action 0 plays the opening animation once, then the marker loops action 1 and
                // waits for the player.
                if (actor.actionIndex == 0) {
                    if (actor.advanceFrame()) {
                        actor.setAction(1, 0);
                        return;
                    }
                    break;
                }
                if (actor.actionIndex == 1) {
                    actor.nextFrame();
                    // The player leaves only by touching the exit while idle, walking or dashing;
                    // attacking or being hit over it does nothing.
                    if (player != null && CollisionLists.collides(actor, 2, player, 1)
                            && (player.actionIndex == 1 || player.actionIndex == 0 || player.actionIndex == 2)) {
                        this.stage = actor.timer;
                        GameState.writeData(1, this.stage);
                        // The highest reached stage only grows, so replaying an earlier exit does
                        // not lower it.
                        if (this.stage > this.savedStage) {
                            this.savedStage = this.stage;
                            GameState.writeData(0, this.savedStage);
                        }
                        // State 4 makes init reload from field 1, which was just set to the
                        // marker's target.
                        GameState.setState(4);
                        GameState.saveSlot(1);
                    }
                }
                break;
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // Scenery is hidden beyond a view width horizontally or 120 px vertically, and not
                // animated at all beyond 240 px vertically.
                this.hideIfOffscreen(actor, viewWidth, 120);
                if (this.isOffscreen(actor, viewWidth, 240)) {
                    return;
                }
                actor.nextFrame();
                return;
            case 18:
                actor.nextFrame();
                actor.setPosition(GameConfig.cameraX, GameConfig.cameraY);
                return;
            default:
                break;
        }
    }

    /**
     * Breakable props are kept in list 1, which updateStatics walks.
     */
    private final void spawnStatic(int type, int x, int y, byte layer, byte flip, int action) {
        Sprite sprite = Sprite.create(type, x, y, layer);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.setAction(action, 0);
        CollisionLists.add(1, sprite);
    }

    /**
     * listIndex is the prop's position in list 1, needed to remove it after the break animation.
     */
    private final void updateStatic(Sprite prop, int listIndex) {
        if (player == null) {
            return;
        }
        switch (prop.spriteSet) {
            case 34:
            case 35:
                if (prop.actionIndex == 0) {
                    // The prop breaks when its box 1 overlaps box 2 of a sprite in list 3 and
                    // checkHits reports a touch, which it does not while the player is in action 8
                    // or still invulnerable.
                    if (this.checkHits(prop, 1, 3, 2, true, (byte)0, (short)0)) {
                        this.spawnEffect(5, prop.x, GameUtil.random(prop.y - 5, prop.y - 15), 0, 0, GameUtil.random(0, 1), prop.facing, (byte)3, null);
                        prop.setAction(1, 0);
                        // Drops an item with a random action 0 to 8; checkHits makes actions 3 to
                        // 8 heal, while 0 to 2 give nothing when picked up.
                        this.spawnItem(36, prop.x, prop.y, GameUtil.random(0, 8), 0, 0, (byte)0, (byte)2);
                        return;
                    }
                    break;
                }
                // Action 1 is the break animation; the prop is removed once it has played.
                if (prop.advanceFrame()) {
                    CollisionLists.removeAt(1, listIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The horizontal speed is mirrored by the facing the sprite has right after creation, before
     * the flip below.
     */
    private final void spawnItem(int type, int x, int y, int action, int speedX, int speedY, byte flip, byte layer) {
        Sprite item = Sprite.create(type, x, y, layer);
        item.offsetX = item.facing == 0 ? speedX : -speedX;
        item.offsetY = speedY;
        item.setAction(action, 0);
        // The timer is set here, but updateItem never reads it.
        item.timer = 50;
        if (flip == 1) {
            item.toggleFlip(1);
        }
        CollisionLists.add(2, item);
    }

    private final void updateItem(Sprite item, int listIndex) {
        switch (item.spriteSet) {
            case 36:
                // Items are picked up by touching the player; the effect depends on the item's
                // action and is applied in checkHits, so the item is removed even when that action
                // gives nothing.
                if (this.touchPlayer(item, false, (byte)0, (short)0)) {
                    CollisionLists.removeAt(2, listIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player needs counters[1] for stun and stats for health, mana and invulnerability ticks;
     * the other code indexes these without checks.
     */
    private final void spawnPlayer(int type, int x, int y, byte flip, byte layer) {
        Sprite sprite;
        player = sprite = Sprite.create(type, x, y, layer);
        if (flip == 1) {
            sprite.toggleFlip(1);
        }
        sprite.counters = new byte[2];
        sprite.stats = new int[3];
        // Health and mana start full at 100, the cap used by the heal methods.
        sprite.stats[0] = 100;
        sprite.stats[1] = 100;
        CollisionLists.add(3, sprite);
    }

    private final void updatePlayer(Sprite actor, int listIndex) {
        // Records a direction code every tick, including 0 for no key, so dash detection sees gaps
        // between presses.
        GameUtil.recordKey(keyToDirection(GameState.keyStates, player.facing), 3);
        // blink while the invulnerability timer runs
        if (--player.stats[2] > 0) {
            player.visible = tickCount % 2 == 0;
        } else {
            player.stats[2] = 0;
            player.visible = true;
        }
        // While stunned after trading a hit the player ignores input and does not move.
        if (--player.counters[1] > 0) {
            return;
        }
        player.counters[1] = 0;
        int dirX = 0;
        int dirY = 0;
        if (GameState.currentState == 1) {
            // Opposing keys cancel out: holding left and right together gives dirX 0.
            dirX = (GameState.isKeyDown(16400) ? -1 : 0) + (GameState.isKeyDown(32832) ? 1 : 0);
            dirY = (GameState.isKeyDown(4100) ? -1 : 0) + (GameState.isKeyDown(8448) ? 1 : 0);
            // A dash takes priority; while the dash keys match, no attack key is processed that
            // tick.
            if (!this.checkDash(player, dirX, dirY)) {
                this.handleAttackKeys(actor, dirX, dirY);
            }
        }
        // Frame flags run first, so an action change they make is handled by the action code in
        // the same tick.
        this.applyFrameFlags(actor, dirX, dirY);
        this.updatePlayerAction(actor, listIndex, dirX, dirY);
    }

    /**
     * Each action index becomes one bit, so flag 1 is action 0 (idle), 2 walking, 4 dashing, 8
     * action 3, 16 to 64 the knockback actions 4 to 6, 128 action 7 (recovery), 256 action 8
     * (dying), 512 to 2048 the attacks 9 to 11, 4096 the skill cast and 8192 waiting for the
     * skill.
     */
    private final void updatePlayerAction(Sprite actor, int listIndex, int dirX, int dirY) {
        int flags = 1 << actor.actionIndex;
        if (GameUtil.hasFlag(flags, 1)) {
            actor.offsetX = 0;
            actor.offsetY = 0;
            if (dirX != 0 || dirY != 0) {
                this.applyActorFlags(actor, 1, dirX, dirY);
            }
        } else if (GameUtil.hasFlag(flags, 2)) {
            // Walking speed is 6 px per tick horizontally and 4 vertically: right and up gives
            // offsets 6 and -4.
            actor.offsetX = dirX * 6;
            actor.offsetY = dirY * 4;
            if (dirX == 0 && dirY == 0) {
                this.applyActorFlags(actor, 0, dirX, dirY);
            }
        } else if (GameUtil.hasFlag(flags, 4)) {
            // A dash pushes 16 px per tick the way the player faces.
            actor.offsetX = actor.facing == 0 ? 16 : -16;
        } else if (!GameUtil.hasFlag(flags, 8)) {
            if (GameUtil.hasFlag(flags, 16)) {
                // Knockback pushes backward: 6 px in actions 4 and 5, then 5 px in action 6.
                actor.offsetX = actor.facing == 0 ? -6 : 6;
            } else if (GameUtil.hasFlag(flags, 32)) {
                actor.offsetX = actor.facing == 0 ? -6 : 6;
            } else if (GameUtil.hasFlag(flags, 64)) {
                actor.offsetX = actor.facing == 0 ? -5 : 5;
            } else if (GameUtil.hasFlag(flags, 128)) {
                actor.offsetX = decay(actor.offsetX, 1);
                // Recovery ends in the dying action if health ran out; otherwise the frame table
                // returns to idle after its last frame.
                if (actor.frameIndex == actor.frameIndices.length - 2 && actor.stats[0] <= 0) {
                    // Dying cancels any skill still running.
                    attackActive = false;
                    this.applyActorFlags(actor, 8, dirX, dirY);
                }
            } else if (GameUtil.hasFlag(flags, 256)) {
                actor.visible = tickCount % 2 == 0;
                // Once the dying animation ends the player is removed and the dead-count screen is
                // queued.
                if (actor.frameIndex == actor.frameIndices.length - 1) {
                    this.deathX = actor.x;
                    this.deathY = actor.y;
                    CollisionLists.removeAt(3, listIndex);
                    player = null;
                    GameState.queueState(3);
                }
            } else if (GameUtil.hasFlag(flags, 512)) {
                // Each attack hits both enemies (list 5) and traps (list 10); stun and damage grow
                // through the combo: 3 and 2, then 4 and 4, then 5 and 8.
                this.checkHits(actor, 2, 5, 1, false, (byte)3, (short)2);
                this.checkHits(actor, 2, 10, 1, false, (byte)3, (short)2);
            } else if (GameUtil.hasFlag(flags, 1024)) {
                this.checkHits(actor, 2, 5, 1, false, (byte)4, (short)4);
                this.checkHits(actor, 2, 10, 1, false, (byte)4, (short)4);
            } else if (GameUtil.hasFlag(flags, 2048)) {
                // The third attack damages enemies only on frame 9, but traps on every tick.
                if (9 == actor.frameIndex) {
                    this.checkHits(actor, 2, 5, 1, false, (byte)5, (short)8);
                }
                this.checkHits(actor, 2, 10, 1, false, (byte)5, (short)8);
            } else if (GameUtil.hasFlag(flags, 4096)) {
                // The skill fires once, when the cast reaches its second-to-last frame and that
                // frame has just started.
                if (actor.frameIndex == actor.frameIndices.length - 2 && actor.frameDelay == 0) {
                    this.startSkill(attackMode);
                }
            } else if (GameUtil.hasFlag(flags, 8192)) {
                // The player holds action 13 until the skill finishes, and meanwhile mana drains
                // by one per tick, never below 0.
                if (!attackActive) {
                    this.applyActorFlags(actor, 0, dirX, dirY);
                } else if (actor.stats[1]-- <= 0) {
                    actor.stats[1] = 0;
                }
            }
        }
        // Runs in every action, so knockback and dash velocities are applied through the same map
        // movement.
        this.movePlayer(actor, dirX, dirY, true);
    }

    // moves value toward zero by step without crossing it
    private static int decay(int value, int step) {
        // decay(5, 2) = 3 and decay(-3, 1) = -2, while decay(1, 2) would cross zero and gives 0;
        // decay(0, n) is always 0.
        int result = value + (value > 0 ? -1 : 1) * step;
        if (value > 0 && result >= 0 || value < 0 && result <= 0) {
            return result;
        }
        return 0;
    }

    /**
     * The key groups are tested in order, so with several groups held the first match wins. Codes
     * 1 and 2 are the vertical groups, 3 and 4 the horizontal ones relative to facing, 5 the
     * 0x40020 group and 0 none.
     */
    private static int keyToDirection(int keys, int facing) {
        boolean unflipped = facing == 0;
        if ((keys & 0x1004) != 0) {
            return 1;
        }
        if ((keys & 0x2100) != 0) {
            return 2;
        }
        if ((keys & 0x4010) != 0) {
            return unflipped ? 4 : 3;
        }
        if ((keys & 0x8040) != 0) {
            return unflipped ? 3 : 4;
        }
        if ((keys & 0x40020) == 0) {
            return 0;
        }
        return 5;
    }

    /**
     * Returns true whenever the dash sequence matches, even when the current action does not allow
     * a dash, so the attack keys are skipped that tick.
     */
    private final boolean checkDash(Sprite actor, int dirX, int dirY) {
        int flags = 1 << actor.actionIndex;
        if (GameUtil.matchesKeys(dashKeys[0])) {
            // A dash can only start from idle or walking.
            if (GameUtil.hasFlag(flags, 1) || GameUtil.hasFlag(flags, 2)) {
                this.applyActorFlags(actor, 2, dirX, dirY);
                this.spawnEffect(8, player.x, player.y, 0, 0, 0, player.facing, (byte)3, null);
            }
            return true;
        }
        return false;
    }

    private final void handleAttackKeys(Sprite actor, int dirX, int dirY) {
        // The attack key starts the combo only from idle or walking; later hits need the previous
        // one to have landed (chainTriggered).
        if (GameState.isKeyDown(262176)) {
            switch (actor.actionIndex) {
                case 0:
                case 1:
                    chainTriggered = false;
                    this.applyActorFlags(actor, 9, dirX, dirY);
                    break;
                case 9:
                    if (chainTriggered) {
                        this.chainAttack(actor, 10);
                    }
                    break;
                case 10:
                    if (chainTriggered) {
                        this.chainAttack(actor, 11);
                    }
                    break;
                default:
                    break;
            }
        }
        // Skills need full mana (100); mana is spent while the skill runs rather than here.
        if (actor.stats[1] >= 100) {
            if (GameState.isKeyPressed(2048) && !attackActive) {
                switch (actor.actionIndex) {
                    case 0:
                    case 1:
                        if (equippedWeapons[0] != -1) {
                            // equippedWeapons stores the panel index, and weaponSlots turns it
                            // into the skill id: index 2 starts skill 3.
                            this.useSkill(weaponSlots[equippedWeapons[0]]);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (GameState.isKeyPressed(1) && !attackActive) {
                switch (actor.actionIndex) {
                    case 0:
                    case 1:
                        if (equippedWeapons[1] != -1) {
                            this.useSkill(weaponSlots[equippedWeapons[1]]);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (GameState.isKeyPressed(1024) && !attackActive) {
                switch (actor.actionIndex) {
                    case 0:
                    case 1:
                        if (equippedWeapons[2] != -1) {
                            this.useSkill(weaponSlots[equippedWeapons[2]]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The next attack starts only if the key is held while the current one shows its
     * second-to-last frame; earlier presses are lost.
     */
    private final void chainAttack(Sprite actor, int nextAction) {
        if (actor.frameIndex == actor.frameIndices.length - 2) {
            this.applyActorFlags(actor, nextAction, 0, 0);
            chainTriggered = false;
        }
    }

    // turns the player toward the horizontal input direction
    private static boolean faceInputDirection(int dirX) {
        // Facing 0 turns for leftward input and facing 1 for rightward input, so dirX 0 never
        // turns the player.
        if (player != null && player.facing == 0 && dirX < 0 || player.facing == 1 && dirX > 0) {
            player.toggleFlip(1);
            return true;
        }
        return false;
    }

    /**
     * dirY is not needed here; vertical movement comes from the offsets already set.
     */
    private final boolean movePlayer(Sprite actor, int dirX, int dirY, boolean faceInput) {
        return this.moveWithinBounds(actor, dirX, faceInput, true);
    }

    // applies the map movement and keeps the sprite inside the playfield
    private final boolean moveWithinBounds(Sprite actor, int dirX, boolean faceInput, boolean applyMap) {
        int flags = 1 << actor.actionIndex;
        // Only idle and walking (actions 0 and 1) may turn to follow the input.
        if (faceInput && (flags & 3) != 0) {
            faceInputDirection(dirX);
        }
        if (applyMap) {
            scene.moveSprite(actor);
        }
        if (GameState.currentState == 1) {
            // The position after this tick's offset is checked, but the clamp moves x itself: with
            // edgeMargin 16, x 10 and offset 2 gives 12 ≤ 17, so x becomes 17.
            if (actor.x + actor.offsetX <= scene.edgeMargin + 1) {
                actor.setPosition(scene.edgeMargin + 1, actor.y);
            }
            if (actor.x + actor.offsetX >= scene.mapWidth - (scene.edgeMargin + 1)) {
                actor.setPosition(scene.mapWidth - (scene.edgeMargin + 1), actor.y);
            }
            // Vertically the playfield runs from y 15 to mapHeight.
            if (actor.y + actor.offsetY <= 15) {
                actor.setPosition(actor.x, 15);
            }
            if (actor.y + actor.offsetY >= scene.mapHeight) {
                actor.setPosition(actor.x, scene.mapHeight);
            }
        }
        return true;
    }

    /**
     * Sets up the arrays the enemy code relies on: counters[1] stun, [2] behaviour, [3] re-roll
     * timer and [4] attack cooldown; params[2] and [3] approach offsets, [4] and [5] wander
     * target; stats[0] health.
     */
    private final void spawnEnemy(int type, int x, int y, byte flip, byte health, byte layer) {
        Sprite enemy = Sprite.create(type, x, y, layer);
        if (1 == flip) {
            enemy.toggleFlip(1);
        }
        enemy.counters = new byte[6];
        enemy.params = new short[6];
        enemy.stats = new int[1];
        // Health is the map variant times ten: variant 5 gives 50 hit points.
        enemy.stats[0] = health * 10;
        if (type == 31) {
            // Boss 31 starts in mode 0, the plain charge; the rush of mode 1 is unlocked at low
            // health.
            enemy.mode = 0;
        }
        CollisionLists.add(5, enemy);
    }

    private final void updateEnemy(Sprite enemy, int listIndex) {
        this.hideIfOffscreen(enemy, 60, 60);
        // A stunned enemy is frozen completely: no animation, AI or movement.
        if (--enemy.counters[1] > 0) {
            return;
        }
        enemy.counters[1] = 0;
        this.applyFrameFlags(enemy, 0, 0);
        this.updateEnemyAction(enemy, listIndex);
        // During dialogue any action started this tick is cancelled back to idle.
        if (GameState.currentState == 8 && enemy.actionIndex != 0) {
            this.applyActorFlags(enemy, 0, 0, 0);
        }
    }

    /**
     * Action bits: 1 idle, 2 moving, 4 light hit (action 2), 8 to 32 knockback (actions 3 to 5),
     * 64 recovery, 128 dying, 256 attack, and 512 to 2048 the boss actions 9 to 11.
     */
    private final void updateEnemyAction(Sprite enemy, int listIndex) {
        int flags = 1 << enemy.actionIndex;
        if (GameUtil.hasFlag(flags, 1)) {
            this.enemyAi(enemy);
            this.enemyAttackCheck(enemy);
            // Boss 30 breaks out of idle on frame 1 half the time.
            if (enemy.spriteSet == 30 && enemy.frameIndex == 1 && GameUtil.random(0, 1) == 0) {
                this.applyActorFlags(enemy, 1, 0, 0);
            } else if (enemy.spriteSet == 31) {
                if (tickCount % 15 == 0) {
                    this.applyActorFlags(enemy, 1, 0, 0);
                }
                // Boss 31 acts on a roll of 5 to 8 out of 0 to 8 when frame 1 starts. Within 50 px
                // vertically it rushes at 400 health or less, otherwise it uses action 9 in its
                // current mode.
                if (player != null && enemy.frameIndex == 1 && enemy.frameDelay == 0 && GameUtil.random(0, 8) >= 5) {
                    if (Math.abs(player.y - enemy.y) <= 50) {
                        if (enemy.stats[0] <= 400) {
                            this.bossStartRush(enemy);
                        } else {
                            this.applyActorFlags(enemy, 9, 0, 0);
                        }
                    } else {
                        this.applyActorFlags(enemy, 1, 0, 0);
                    }
                }
            }
        }
        if (GameUtil.hasFlag(flags, 2)) {
            this.enemyAi(enemy);
            this.enemyAttackCheck(enemy);
        }
        if (GameUtil.hasFlag(flags, 4)) {
            // From a light hit, the second-to-last frame gives bosses a 50% chance to strike back
            // at once instead of returning to idle.
            if (enemy.spriteSet == 30 && enemy.frameIndex == enemy.frameIndices.length - 2 && enemy.frameDelay == 0 && GameUtil.random(0, 1) == 0) {
                this.applyActorFlags(enemy, GameUtil.random(0, 1) == 0 ? 9 : 8, 0, 0);
            } else if (enemy.spriteSet == 31 && enemy.frameIndex == enemy.frameIndices.length - 2 && enemy.frameDelay == 0 && GameUtil.random(0, 1) == 0) {
                this.applyActorFlags(enemy, 8, 0, 0);
            }
        }
        if (GameUtil.hasFlag(flags, 8)) {
            // Knockback pushes 8 px backward: facing 0 moves left.
            enemy.offsetX = enemy.facing == 0 ? -8 : 8;
        }
        if (GameUtil.hasFlag(flags, 16)) {
            enemy.offsetX = enemy.facing == 0 ? -8 : 8;
        }
        if (GameUtil.hasFlag(flags, 32)) {
            enemy.offsetX = enemy.facing == 0 ? -8 : 8;
        }
        if (GameUtil.hasFlag(flags, 64)) {
            // Recovery slows the push by 2 px per tick, then leads to dying if health ran out or
            // to a 50% counterattack.
            enemy.offsetX = decay(enemy.offsetX, 2);
            if (enemy.stats[0] <= 0) {
                this.applyActorFlags(enemy, 7, 0, 0);
            }
            if (enemy.frameIndex == enemy.frameIndices.length - 2 && enemy.frameDelay == 0 && GameUtil.random(0, 1) == 0) {
                this.applyActorFlags(enemy, 8, 0, 0);
            }
        }
        if (GameUtil.hasFlag(flags, 128)) {
            enemy.visible = GameUtil.frame % 2 != 0;
            if (enemy.frameIndex == enemy.frameIndices.length - 1) {
                // A roll of 0 to 10 out of 0 to 99 drops an item, so about 11% of kills.
                if (GameUtil.random(0, 99) <= 10) {
                    this.spawnItem(36, enemy.x, enemy.y, GameUtil.random(0, 8), 0, 0, (byte)0, (byte)2);
                }
                CollisionLists.removeAt(5, listIndex);
                // Boss deaths open the dialogues whose ids update uses to change scene.
                if (enemy.spriteSet == 30) {
                    if (this.stage == 10) {
                        this.showDialog(10);
                    } else if (this.stage == 20) {
                        this.showDialog(12);
                    }
                } else if (enemy.spriteSet == 31) {
                    this.showDialog(14);
                }
            }
        }
        if (GameUtil.hasFlag(flags, 256)) {
            // Attack, boss skill, charge and summon each run their own hit timing.
            this.enemyAttackHit(enemy);
        }
        if (GameUtil.hasFlag(flags, 512)) {
            this.bossSkillStart(enemy);
        }
        if (GameUtil.hasFlag(flags, 1024)) {
            this.bossCharge(enemy);
        }
        if (GameUtil.hasFlag(flags, 2048)) {
            this.bossSummon(enemy);
        }
        // Every action ends with movement and clamping, including knockback.
        this.moveEnemy(enemy, true, flags);
    }

    /**
     * Chooses a behaviour from time to time and turns it into a velocity; dead enemies (health 0
     * or less) keep their action untouched.
     */
    private final void enemyAi(Sprite enemy) {
        if (GameState.currentState != 8 && player != null) {
            if (enemy.stats[0] <= 0) {
                return;
            }
            // Every 12th tick a roll of 3 out of 0 to 3 wakes the enemy into walking.
            if (tickCount % 12 == 0 && GameUtil.random(0, 3) == 3) {
                this.applyActorFlags(enemy, 1, 0, 0);
            }
            // now and then pick a new behaviour: idle, wander, or close in on the player
            if (enemy.counters[3]-- < 0) {
                // Difficulty 0 sets 60 to 79 ticks until the next roll; the post-decrement lets
                // the counter reach -1 before it rolls again.
                enemy.counters[3] = (byte) GameUtil.random(behaviourOdds[difficulty][0], behaviourOdds[difficulty][1]);
                int roll = GameUtil.random(0, 99);
                // Difficulty 1 with roll 15 idles (0 to 20), 50 wanders (21 to 70), 75 approaches
                // at params[2] (71 to 80), 90 approaches at params[3].
                if (roll >= behaviourOdds[difficulty][2] && roll <= behaviourOdds[difficulty][3]) {
                    enemy.counters[2] = 0;
                } else if (roll > behaviourOdds[difficulty][4] && roll <= behaviourOdds[difficulty][5]) {
                    enemy.counters[2] = 1;
                    // The wander target is up to 100 px left or right and 50 px up or down from
                    // the current spot.
                    enemy.params[4] = (short) (enemy.x + GameUtil.random(-100, 100));
                    enemy.params[5] = (short) (enemy.y + GameUtil.random(-50, 50));
                } else if (roll > behaviourOdds[difficulty][6] && roll <= behaviourOdds[difficulty][7]) {
                    enemy.counters[2] = 3;
                } else {
                    enemy.counters[2] = 2;
                }
            }
            // Difficulties 1 and 2 add 1 px per tick to both step limits.
            int speedBonus = difficulty > 0 ? 1 : 0;
            if (enemy.actionIndex != 0) {
                switch (enemy.spriteSet) {
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        // offsetX and offsetY hold the step limits only until approach or
                        // moveToward overwrite them with the real velocity.
                        for (int i = 0; i < enemyStats.length; i++) {
                            if (enemyStats[i][0] == enemy.spriteSet) {
                                enemy.offsetX = enemyStats[i][1];
                                enemy.offsetY = enemyStats[i][2];
                                enemy.params[2] = (short) enemyStats[i][3];
                                enemy.params[3] = (short) enemyStats[i][4];
                            }
                        }
                        if (enemy.counters[2] == 3) {
                            // Approaching aims at the player's x plus the offset and 2 px above
                            // the player's y; once in range horizontally the enemy idles.
                            if (approach(player, enemy, enemy.params[2], -2, enemy.offsetX + speedBonus, enemy.offsetY + speedBonus)) {
                                this.applyActorFlags(enemy, 0, 0, 0);
                            }
                            break;
                        }
                        if (enemy.counters[2] == 2) {
                            if (approach(player, enemy, enemy.params[3], -2, enemy.offsetX + speedBonus, enemy.offsetY + speedBonus)) {
                                this.applyActorFlags(enemy, 0, 0, 0);
                            }
                            break;
                        }
                        if (enemy.counters[2] == 1) {
                            moveToward(enemy.params[4], enemy.params[5], enemy, enemy.offsetX, enemy.offsetY);
                            break;
                        }
                        // Behaviour 0 idles.
                        this.applyActorFlags(enemy, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                // On difficulty 1 a moving enemy sometimes stops: every 20th tick with a one in
                // three chance.
                if (difficulty == 1 && tickCount % 20 == 0 && GameUtil.random(0, 2) == 0) {
                    this.applyActorFlags(enemy, 0, 0, 0);
                }
            }
            return;
        }
        // Without a player, or during dialogue, the enemy goes back to idle.
        if (enemy.actionIndex != 0) {
            this.applyActorFlags(enemy, 0, 0, 0);
        }
    }

    // sets the mover's velocity toward target plus offset, capped per axis;
    // returns whether it reaches the target horizontally this step
    private static boolean approach(Sprite target, Sprite mover, int offsetX, int offsetY, int maxX, int maxY) {
        int dx = target.x - mover.x + offsetX;
        boolean arrivedX;
        if (Math.abs(dx) < maxX) {
            mover.offsetX = dx;
            arrivedX = true;
        } else {
            mover.offsetX = dx > 0 ? maxX : -maxX;
            arrivedX = false;
        }
        int dy = target.y - mover.y + offsetY;
        if (Math.abs(dy) < maxY) {
            mover.offsetY = dy;
        } else {
            mover.offsetY = dy > 0 ? maxY : -maxY;
        }
        return arrivedX;
    }

    /**
     * Unlike approach, both axes must arrive for a true result; callers ignore it.
     */
    private static boolean moveToward(int targetX, int targetY, Sprite mover, int maxX, int maxY) {
        int dx = targetX - mover.x;
        boolean arrivedX;
        if (Math.abs(dx) < maxX) {
            mover.offsetX = dx;
            arrivedX = true;
        } else {
            mover.offsetX = dx > 0 ? maxX : -maxX;
            arrivedX = false;
        }
        int dy = targetY - mover.y;
        boolean arrivedY;
        if (Math.abs(dy) < maxY) {
            mover.offsetY = dy;
            arrivedY = true;
        } else {
            mover.offsetY = dy > 0 ? maxY : -maxY;
            arrivedY = false;
        }
        // With no motion left and within 10 px of the target, the mover returns to idle.
        if (mover.offsetX == 0 && mover.offsetY == 0 && Math.abs(targetX - mover.x) <= 10) {
            mover.setAction(0, 0);
        }
        return arrivedX && arrivedY;
    }

    /**
     * Attack decisions are throttled by a cooldown of 120, 40 or 20 ticks per difficulty; a new
     * enemy starts at 0 and may attack on its first check.
     */
    private final void enemyAttackCheck(Sprite enemy) {
        if (GameState.currentState == 8) {
            return;
        }
        if (enemy.counters[4]-- <= 0) {
            enemy.counters[4] = difficulty == 0 ? (byte)120 : difficulty == 1 ? (byte)40 : (byte)20;
            switch (enemy.spriteSet) {
                case 26:
                case 28:
                case 29:
                    // hitPlayer with zero damage acts as a range test: an idle or walking attacker
                    // does not hurt, yet the overlap is still reported.
                    if (this.hitPlayer(enemy, (byte)0, (short)0)) {
                        // A roll of 0 to 2 out of 0 to 3 attacks (action 8), otherwise the enemy
                        // walks.
                        this.applyActorFlags(enemy, GameUtil.random(0, 3) <= 2 ? 8 : 1, 0, 0);
                        return;
                    }
                    break;
                case 27:
                    // Set 27 fires from any distance once it is within 20 px of the player's
                    // height.
                    if (player != null && Math.abs(player.y - enemy.y) <= 20) {
                        this.applyActorFlags(enemy, GameUtil.random(0, 3) <= 2 ? 8 : 1, 0, 0);
                        return;
                    }
                    break;
                case 30:
                    if (this.hitPlayer(enemy, (byte)0, (short)0)) {
                        // Boss 30 alternates between its attack and its skill by tick parity.
                        this.applyActorFlags(enemy, GameUtil.random(0, 3) <= 2 ? tickCount % 2 == 0 ? 8 : 9 : 1, 0, 0);
                        return;
                    }
                    break;
                case 31:
                    if (this.hitPlayer(enemy, (byte)0, (short)0)) {
                        this.applyActorFlags(enemy, 8, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Damage lands only when a frame begins (frameDelay 0), so a long frame hits once. Stun and
     * damage come from the enemyStats row of the set.
     */
    private void enemyAttackHit(Sprite enemy) {
        switch (enemy.spriteSet) {
            case 26:
                if (enemy.frameIndex == 2 && enemy.frameDelay == 0) {
                    this.hitPlayer(enemy, (byte)enemyStats[1][6], (short)enemyStats[1][5]);
                    return;
                }
                break;
            case 27:
                if (2 == enemy.frameIndex && 0 == enemy.frameDelay) {
                    // Set 27 shoots a projectile moving 15 px per tick in its facing direction.
                    this.spawnProjectile(32, enemy.x, enemy.y, 15, 0, enemy.facing, (byte)2);
                    return;
                }
                break;
            case 28:
                if (enemy.frameIndex == 2 && enemy.frameDelay == 0) {
                    this.hitPlayer(enemy, (byte)enemyStats[3][6], (short)enemyStats[3][5]);
                    return;
                }
                break;
            case 29:
                // Sets 29 and 30 can hit at the start of every attack frame.
                if (enemy.frameDelay == 0) {
                    this.hitPlayer(enemy, (byte)enemyStats[4][6], (short)enemyStats[4][5]);
                    return;
                }
                break;
            case 30:
                if (enemy.frameDelay == 0) {
                    this.hitPlayer(enemy, (byte)enemyStats[5][6], (short)enemyStats[5][5]);
                    return;
                }
                break;
            case 31:
                if (enemy.frameIndex >= 4 && enemy.frameIndex <= 5 && enemy.frameDelay == 0) {
                    this.hitPlayer(enemy, (byte)enemyStats[6][6], (short)enemyStats[6][5]);
                }
                break;
            default:
                break;
        }
    }

    private final void bossSkillStart(Sprite boss) {
        switch (boss.spriteSet) {
            case 30:
                // Boss 30's skill hurts during frames 2 to 6 and shakes the screen when frame 2 is
                // showing.
                if (boss.frameIndex >= 2 && boss.frameIndex <= 6) {
                    this.hitPlayer(boss, (byte)enemyStats[5][6], (short)enemyStats[5][5]);
                }
                if (2 == boss.frameIndex) {
                    this.shakeCamera((byte)8, (byte)8);
                    return;
                }
                break;
            case 31:
                // Boss 31 stands still while winding up and sets the charge length by mode: 15
                // ticks for mode 0, 40 for the rush.
                boss.offsetX = 0;
                boss.offsetY = 0;
                if (boss.mode == 0) {
                    boss.timer = 15;
                } else if (boss.mode == 1) {
                    boss.timer = 40;
                }
                break;
            default:
                break;
        }
    }

    private final void bossCharge(Sprite boss) {
        switch (boss.spriteSet) {
            case 31:
                this.hitPlayer(boss, (byte)enemyStats[6][6], (short)enemyStats[6][5]);
                // Mode 0 charges 12 px per tick for the set ticks, then summons.
                if (boss.mode == 0) {
                    if (boss.timer-- <= 0) {
                        this.applyActorFlags(boss, 11, 0, 0);
                        return;
                    }
                    boss.offsetX = boss.facing == 0 ? 12 : -12;
                    return;
                }
                if (boss.mode == 1) {
                    boss.offsetX = boss.facing == 0 ? 12 : -12;
                    // Facing 1 in the rush runs left until x 30, then turns and winds up again;
                    // action 9 then resets the timer to 40 because the mode is still 1.
                    if (boss.facing == 1) {
                        if (boss.x <= 30) {
                            boss.toggleFlip(1);
                            this.applyActorFlags(boss, 9, 0, 0);
                            return;
                        }
                        break;
                    }
                    // On the way back the timer counts the charge and then leads to the summon.
                    if (boss.timer-- <= 0) {
                        this.applyActorFlags(boss, 11, 0, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private final void bossSummon(Sprite boss) {
        switch (boss.spriteSet) {
            case 31:
                this.hitPlayer(boss, (byte)enemyStats[6][6], (short)enemyStats[6][5]);
                // The summoner lunges during frames 0 and 1, then slows by 1 px per tick.
                if (boss.frameIndex <= 1) {
                    boss.offsetX = boss.facing == 0 ? 12 : -12;
                } else {
                    boss.offsetX = decay(boss.offsetX, 1);
                }
                // The rush summon hits three rows at the right edge, drops a shot on the player,
                // starts the random falling shots and returns the boss to mode 0.
                if (boss.mode == 1) {
                    for (int i = 0; i < 3; i++) {
                        // Action 0 of set 33 plays once and is removed, so these three only show
                        // an impact.
                        this.spawnProjectile(33, scene.mapWidth - (scene.edgeMargin << 1), (scene.mapHeight >> 1) + i * 60, 0, 0, (byte)0, (byte)4);
                    }
                    if (player != null) {
                        this.spawnProjectile(33, player.x, player.y, 0, 1, (byte)0, (byte)0);
                        this.activateSpawns();
                    }
                    this.shakeCamera((byte)8, (byte)8);
                    boss.mode = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The rush always starts facing 1, so it first runs left before bossCharge turns it.
     */
    private final void bossStartRush(Sprite boss) {
        if (boss.spriteSet == 31) {
            boss.mode = 1;
            if (boss.facing == 0) {
                boss.toggleFlip(1);
            }
            this.applyActorFlags(boss, 9, 0, 0);
        }
    }

    /**
     * Both helpers test the attacker's box 2 against box 1 of the player list (3).
     */
    private boolean touchPlayer(Sprite attacker, boolean precise, byte stun, short damage) {
        return this.checkHits(attacker, 2, 3, 1, precise, stun, damage);
    }

    private boolean hitPlayer(Sprite attacker, byte stun, short damage) {
        return this.checkHits(attacker, 2, 3, 1, false, stun, damage);
    }

    private static void faceTowards(Sprite target, Sprite mover, int flags) {
        // Actions 2, 3, 8 and 9 keep their facing; otherwise the mover turns toward the target.
        if ((flags & 0x30c) == 0 && (target.x < mover.x && mover.facing == 0 || target.x > mover.x && mover.facing == 1)) {
            mover.toggleFlip(1);
        }
    }

    private final void moveEnemy(Sprite enemy, boolean faceTarget, int flags) {
        // Only actions 0 to 2 get here, and faceTowards excludes action 2, so only idle and
        // walking enemies turn to the player.
        if ((flags & 0xff8) == 0 && faceTarget && player != null) {
            faceTowards(player, enemy, flags);
        }
        this.scene.moveSprite(enemy);
        // A walking enemy with no velocity left drops back to idle.
        if (enemy.offsetX == 0 && enemy.offsetY == 0 && (flags & 2) != 0) {
            this.applyActorFlags(enemy, 0, 0, 0);
        }
        // Same clamp as for the player, and also only in normal play.
        if (GameState.currentState == 1) {
            if (enemy.x + enemy.offsetX <= this.scene.edgeMargin + 1) {
                enemy.setPosition(this.scene.edgeMargin + 1, enemy.y);
            }
            if (enemy.x + enemy.offsetX >= this.scene.mapWidth - (this.scene.edgeMargin + 1)) {
                enemy.setPosition(this.scene.mapWidth - (this.scene.edgeMargin + 1), enemy.y);
            }
            if (enemy.y + enemy.offsetY <= 15) {
                enemy.setPosition(enemy.x, 15);
            }
            if (enemy.y + enemy.offsetY >= this.scene.mapHeight) {
                enemy.setPosition(enemy.x, this.scene.mapHeight);
            }
        }
    }

    /**
     * Set 32 moves at speed along its facing; set 33 lies still and is timed.
     */
    private final void spawnProjectile(int type, int x, int y, int speed, int action, byte flip, byte layer) {
        Sprite shot = Sprite.create(type, x, y, layer);
        shot.setAction(action, 0);
        if (flip == 1) {
            shot.toggleFlip(1);
        }
        // The sign is taken after the flip, so a flipped shot moves left.
        shot.offsetX = shot.facing == 0 ? speed : -speed;
        // Set 33's falling shot waits 30 ticks in action 1, then falls; the spawn point is stored
        // as where it lands.
        if (type == 33) {
            shot.timer = 30;
            if (action == 1) {
                // remember where the falling shot has to land
                shot.stats = new int[2];
                shot.stats[0] = x;
                shot.stats[1] = y;
            }
        }
        CollisionLists.add(6, shot);
    }

    private final void updateProjectile(Sprite shot, int listIndex) {
        switch (shot.spriteSet) {
            case 32:
                // Straight shots vanish 60 px outside the camera or when they hit the player for 5
                // damage.
                if (this.isOffscreen(shot, 60, 60)) {
                    CollisionLists.removeAt(6, listIndex);
                    return;
                }
                shot.nextFrame();
                shot.applyVelocity();
                if (this.checkHits(shot, 2, 3, 1, true, (byte)0, (short)5)) {
                    CollisionLists.removeAt(6, listIndex);
                    return;
                }
                break;
            case 33:
                switch (shot.actionIndex) {
                    case 0:
                        // Action 0 only plays an impact animation.
                        if (shot.advanceFrame()) {
                            CollisionLists.removeAt(6, listIndex);
                            return;
                        }
                        break;
                    case 1:
                        shot.nextFrame();
                        // Action 1 marks the landing spot for 31 ticks, then moves the shot to the
                        // top of the map (y 0) above it and starts the fall.
                        if (shot.timer-- <= 0) {
                            shot.setAction(2, 0);
                            shot.offsetY = 16;
                            shot.setPosition(shot.stats[0], 0);
                            shot.depth = 2;
                            shot.visible = true;
                            return;
                        }
                        break;
                    case 2:
                        shot.applyVelocity();
                        // Falls 16 px per tick: with a landing y of 160 that takes 10 ticks; then
                        // it shakes the screen and plays the impact.
                        if (shot.y >= shot.stats[1]) {
                            this.shakeCamera((byte)8, (byte)8);
                            shot.setAction(3, 0);
                            return;
                        }
                        break;
                    case 3:
                        if (shot.advanceFrame()) {
                            CollisionLists.removeAt(6, listIndex);
                            return;
                        }
                        // The impact hurts the player for 10 on every tick until its animation
                        // ends.
                        this.hitPlayer(shot, (byte)0, (short)10);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private final void activateSpawns() {
        spawnActive = true;
        spawnCountdown = 5;
    }

    /**
     * Every tenth tick one shot lands at a random x in the camera and a random y in its lower
     * half. The post-decrement from 5 allows six shots, about 60 ticks.
     */
    private final void updateFallingSpawns() {
        if (spawnActive && tickCount % 10 == 0) {
            this.spawnProjectile(33, GameUtil.random(GameConfig.cameraX, GameConfig.cameraX + GameConfig.cameraWidth),
                    GameUtil.random(GameConfig.cameraY + (GameConfig.cameraHeight >> 1), GameConfig.cameraY + GameConfig.cameraHeight),
                    0, 1, (byte)0, (byte)0);
            if (spawnCountdown-- <= 0) {
                spawnActive = false;
            }
        }
    }

    /**
     * Adds a short-lived sprite to list 9 and returns it so skills can keep moving it. The last
     * parameter is never read.
     */
    private Sprite spawnEffect(int type, int x, int y, int speedX, int speedY, int action, byte flip, byte layer, Sprite unused) {
        Sprite effect = Sprite.create(type, x, y, layer);
        if (flip == 1) {
            effect.toggleFlip(1);
        }
        effect.setAction(action, 0);
        effect.offsetX = speedX;
        effect.offsetY = speedY;
        // Set 10 is a rain drop; its timer is how long it falls before splashing.
        if (type == 10) {
            effect.timer = GameUtil.random(7, 28);
        }
        // For set 9 the action selects the skill piece, and each gets its own lifetime: action 2
        // appears 50 px ahead of the given point.
        if (type == 9) {
            if (action == 0) {
                effect.timer = GameUtil.random(5, 20);
            } else if (action == 2) {
                effect.setPosition(x + (effect.facing == 0 ? 50 : -50), y);
            } else if (action == 3) {
                effect.timer = 50;
            } else if (action >= 5 && action <= 12) {
                effect.timer = 15;
            } else if (action == 16) {
                effect.timer = 40;
            }
        }
        CollisionLists.add(9, effect);
        return effect;
    }

    private final void updateEffect(Sprite effect, int listIndex) {
        // Effects are hidden 60 px outside the camera but still run, so off-screen skill pieces
        // keep dealing damage.
        this.hideIfOffscreen(effect, 60, 60);
        switch (effect.spriteSet) {
            case 5:
            case 6:
            case 8:
                // Sets 5, 6 and 8 are one-shot animations removed at their end.
                if (effect.advanceFrame()) {
                    CollisionLists.removeAt(9, listIndex);
                    return;
                }
                break;
            case 7:
                // Set 7 is debris: the timer from spawnParticle limits its life, and 3 px per tick
                // of added downward speed gives it gravity.
                if (effect.timer-- <= 0) {
                    CollisionLists.removeAt(9, listIndex);
                    return;
                }
                effect.applyVelocity();
                effect.offsetY += 3;
                return;
            case 9:
                // Action 0, skill 0's falling fire: it flies until its timer ends, then explodes
                // with a shake.
                if (effect.actionIndex == 0) {
                    if (--effect.timer >= 0) {
                        effect.nextFrame();
                    } else {
                        effect.setAction(1, 0);
                        this.shakeCamera((byte)4, (byte)6);
                    }
                    effect.applyVelocity();
                    return;
                }
                if (effect.actionIndex == 1) {
                    if (effect.advanceFrame()) {
                        CollisionLists.removeAt(9, listIndex);
                        return;
                    }
                    // The explosion hurts every enemy it overlaps for 8 on every tick.
                    this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)8);
                    return;
                }
                if (effect.actionIndex == 2) {
                    if (effect.advanceFrame()) {
                        CollisionLists.removeAt(9, listIndex);
                        // Each finished strike spends one wave; while waves remain it spawns six
                        // more strikes in three rows of two facing both ways. The first strike
                        // that drives the count negative ends the skill.
                        if (--shotsLeft >= 0) {
                            this.shakeCamera((byte)4, (byte)6);
                            for (int i = 0; i < 2; i++) {
                                this.spawnEffect(9, effect.x, effect.y - 120, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                            }
                            for (int i = 0; i < 2; i++) {
                                this.spawnEffect(9, effect.x, effect.y - 70, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                            }
                            for (int i = 0; i < 2; i++) {
                                this.spawnEffect(9, effect.x, effect.y, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                            }
                            return;
                        }
                        attackActive = false;
                        return;
                    }
                    this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)25);
                    return;
                }
                if (effect.actionIndex == 3) {
                    // Action 3, skill 2's pieces, only drifts for 50 ticks and deals no damage.
                    if (--effect.timer > 0) {
                        effect.nextFrame();
                        effect.applyVelocity();
                        return;
                    }
                    CollisionLists.removeAt(9, listIndex);
                    return;
                }
                if (effect.actionIndex == 4) {
                    if (effect.advanceFrame()) {
                        CollisionLists.removeAt(9, listIndex);
                        // The ball cast releases ballCount balls, one per ring direction, each
                        // with its own action 5 to 12, and ends the skill.
                        for (int i = 0; i < ballCount; i++) {
                            this.spawnEffect(9, effect.x, effect.y - 20, ringOffsets[i][0], ringOffsets[i][1], 5 + i, (byte)0, (byte)4, null);
                        }
                        attackActive = false;
                        this.shakeCamera((byte)4, (byte)6);
                        return;
                    }
                    break;
                }
                // Each ball flies for 16 ticks and hurts enemies for 5 per tick.
                if (effect.actionIndex >= 5 && effect.actionIndex <= 12) {
                    effect.applyVelocity();
                    if (effect.timer-- <= 0) {
                        CollisionLists.removeAt(9, listIndex);
                        return;
                    }
                    this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)5);
                    return;
                }
                if (effect.actionIndex == 13) {
                    if (effect.advanceFrame()) {
                        // The cast of action 13 serves skills 1 and 4: skill 1 spawns its first
                        // strike wave, any other skill spawns the claws.
                        if (attackMode == 1) {
                            // shotsLeft is still 3 only before the first wave, so the wave cannot
                            // be spawned twice.
                            if (shotsLeft == 3) {
                                shotsLeft--;
                                for (int i = 0; i < 2; i++) {
                                    this.spawnEffect(9, player.x, player.y, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                                }
                                for (int i = 0; i < 2; i++) {
                                    this.spawnEffect(9, player.x, player.y - 80, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                                }
                                for (int i = 0; i < 2; i++) {
                                    this.spawnEffect(9, player.x, player.y + 80, 0, 0, 2, i == 0 ? (byte)0 : (byte)1, (byte)2, null);
                                }
                                this.shakeCamera((byte)4, (byte)6);
                            }
                        } else {
                            clawActors = new Sprite[clawCount];
                            for (int i = 0; i < clawCount; i++) {
                                clawActors[i] = this.spawnEffect(9, player.x, player.y, 0, 0, 14, (byte)0, (byte)3, null);
                            }
                        }
                        CollisionLists.removeAt(9, listIndex);
                        return;
                    }
                    break;
                }
                // Claws never end by themselves; updateClawOrbit places them and updateSkill
                // removes them.
                if (effect.actionIndex == 14) {
                    effect.nextFrame();
                    this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)10);
                    return;
                }
                if (effect.actionIndex == 15) {
                    if (effect.advanceFrame()) {
                        // The tentacle cast spawns one tentacle per offset and tints the screen
                        // while it plays.
                        for (int i = 0; i < tentacleCount; i++) {
                            this.spawnEffect(9, player.x + tentacleOffsets[i][0], player.y + tentacleOffsets[i][1], 0, 0, 16, (byte)0, (byte)2, null);
                        }
                        CollisionLists.removeAt(9, listIndex);
                        return;
                    }
                    GameUtil.setBanner(10, viewX, viewY, viewWidth, viewHeight, new int[]{-1334412683, -1335400091});
                    return;
                }
                if (effect.actionIndex == 16) {
                    // Each tentacle lives 41 ticks and hurts enemies for 8 per tick; the first to
                    // expire ends the skill.
                    if (effect.timer-- <= 0) {
                        CollisionLists.removeAt(9, listIndex);
                        attackActive = false;
                        return;
                    }
                    effect.nextFrame();
                    this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)8);
                    if (tickCount % 2 == 0) {
                        GameUtil.setBanner(10, viewX, viewY, viewWidth, viewHeight, new int[]{-1334412683, -1335400091});
                        this.shakeCamera((byte)4, (byte)6);
                        return;
                    }
                    break;
                }
                // Orbs (actions 17 to 22) hurt enemies for 4 only on frame 0 of their loop.
                if (effect.actionIndex >= 17 && effect.actionIndex <= 22) {
                    effect.nextFrame();
                    if (effect.frameIndex == 0) {
                        this.checkHits(effect, 2, 5, 1, false, (byte)0, (short)4);
                    }
                }
                break;
            case 10:
                // Set 10 rain falls until its timer runs out, then stops and plays its splash.
                if (effect.actionIndex == 0) {
                    effect.applyVelocity();
                    if (effect.timer-- < 0) {
                        effect.setAction(1, 0);
                        return;
                    }
                    break;
                }
                effect.offsetX = 0;
                effect.offsetY = 0;
                if (effect.advanceFrame()) {
                    CollisionLists.removeAt(9, listIndex);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // six claws circling the player on a growing and shrinking radius, linked to him by lines
    private final void updateClawOrbit() {
        if (clawActors != null && player != null) {
            GameUtil.setBanner(10, viewX, viewY, viewWidth, viewHeight, new int[]{-1325400065, -1325465600});
            int centerX = player.x;
            // The orbit centre is 24 px above the player's position.
            int centerY = player.y - 24;
            // 15 degrees per tick makes a full turn every 24 ticks.
            if ((orbitAngle += 15) >= 360) {
                orbitAngle = 0;
            }
            if (orbitExpand) {
                // The radius grows 6 px per tick and is capped at 100 after 17 ticks, then shrinks
                // at the same rate back to 0.
                if ((orbitRadius += 6) >= 100) {
                    orbitRadius = 100;
                    orbitExpand = false;
                }
            } else if ((orbitRadius -= 6) <= 0) {
                orbitRadius = 0;
                orbitExpand = false;
                attackActive = false;
            }
            // Three claws sit 120 degrees apart; the second set below is turned a further 60
            // degrees, so the six end up 60 degrees apart.
            orbitX0 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle)) * orbitRadius);
            orbitY0 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle)) * orbitRadius);
            orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 120)) * orbitRadius);
            orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 120)) * orbitRadius);
            orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 240)) * orbitRadius);
            orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 240)) * orbitRadius);
            clawActors[0].setPosition(orbitX0, orbitY0);
            clawActors[1].setPosition(orbitX1, orbitY1);
            clawActors[2].setPosition(orbitX2, orbitY2);
            // The links are queued in screen coordinates, the camera subtracted, and skipped while
            // the radius is under 10.
            if (orbitRadius >= 10) {
                for (int i = 0; i < 3; i++) {
                    GameState.queueLine(new int[]{1, 1, clawActors[i].x - GameConfig.cameraX, clawActors[i].y - GameConfig.cameraY,
                            player.x - GameConfig.cameraX, player.y - GameConfig.cameraY,
                            tickCount % 4 == 0 ? -1 : -14548238});
                }
            }
            orbitX0 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 60)) * orbitRadius);
            orbitY0 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 60)) * orbitRadius);
            orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 180)) * orbitRadius);
            orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 180)) * orbitRadius);
            orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 300)) * orbitRadius);
            orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 300)) * orbitRadius);
            // The second set is assigned rotated by one position, so claws 3, 4 and 5 sit at 180,
            // 300 and 60 degrees past the angle.
            clawActors[3].setPosition(orbitX1, orbitY1);
            clawActors[4].setPosition(orbitX2, orbitY2);
            clawActors[5].setPosition(orbitX0, orbitY0);
            if (orbitRadius >= 10) {
                for (int i = 3; i < 6; i++) {
                    GameState.queueLine(new int[]{1, 1, clawActors[i].x - GameConfig.cameraX, clawActors[i].y - GameConfig.cameraY,
                            player.x - GameConfig.cameraX, player.y - GameConfig.cameraY,
                            tickCount % 4 == 0 ? -1 : -14548238});
                }
            }
            return;
        }
    }

    // six orbs circling the player on a flat ellipse
    private final void updateOrbOrbit() {
        if (orbActors != null && player != null) {
            int centerX = player.x;
            int centerY = player.y;
            if ((orbitAngle += 14) >= 360) {
                orbitAngle = 0;
            }
            orbitX0 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle)) * -70.0);
            orbitY0 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle)) * 20.0);
            orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 120)) * -70.0);
            orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 120)) * 20.0);
            orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 240)) * -70.0);
            orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 240)) * 20.0);
            orbActors[0].setPosition(orbitX0, orbitY0);
            orbActors[1].setPosition(orbitX1, orbitY1);
            orbActors[2].setPosition(orbitX2, orbitY2);
            orbitX0 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 60)) * -70.0);
            orbitY0 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 60)) * 20.0);
            orbitX1 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 180)) * -70.0);
            orbitY1 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 180)) * 20.0);
            orbitX2 = (int) (centerX + Math.cos(Math.toRadians(orbitAngle + 300)) * -70.0);
            orbitY2 = (int) (centerY + Math.sin(Math.toRadians(orbitAngle + 300)) * 20.0);
            orbActors[3].setPosition(orbitX1, orbitY1);
            orbActors[4].setPosition(orbitX2, orbitY2);
            orbActors[5].setPosition(orbitX0, orbitY0);
            return;
        }
    }

    private final void activateRain() {
        rainActive = true;
    }

    private final void updateRain() {
        // The modulus is drawn anew each tick from 5 to 35, so drops come at irregular times.
        if (rainActive && tickCount % GameUtil.random(5, 35) == 0) {
            // The loop bound is also drawn anew each iteration, so the number of drops per burst
            // varies.
            for (int i = 0; i < GameUtil.random(0, 3); i++) {
                // Drops start at the top edge of the camera at a random x and fall 12 px per tick.
                this.spawnEffect(10, GameConfig.cameraX + GameUtil.random(0, GameConfig.cameraWidth), GameConfig.cameraY, 0, 12, 0, (byte)0, (byte)2, null);
            }
        }
    }

    // direction 0 scatters both ways, 1 to the left, anything else to the right
    private final void spawnDebris(int x, int y, int count, int direction) {
        // Each piece gets its own random horizontal speed in the chosen range and an upward start.
        for (int i = 0; i < count; i++) {
            int minSpeed;
            int maxSpeed;
            if (direction == 0) {
                minSpeed = -7;
                maxSpeed = 7;
            } else if (direction == 1) {
                minSpeed = -7;
                maxSpeed = -1;
            } else {
                minSpeed = 1;
                maxSpeed = 7;
            }
            this.spawnParticle(7, 0, 2, x, y, GameUtil.random(minSpeed, maxSpeed), GameUtil.random(-15, -25));
        }
    }

    /**
     * Debris is drawn on layer 3 with a random action 0 to 2 and lives 4 to 8 ticks.
     */
    private final void spawnParticle(int type, int minAction, int maxAction, int x, int y, int speedX, int speedY) {
        Sprite particle = Sprite.create(type, x, y, (byte)3);
        particle.setAction(GameUtil.random(minAction, maxAction), 0);
        particle.timer = GameUtil.random(4, 8);
        particle.offsetX = speedX;
        particle.offsetY = speedY;
        CollisionLists.add(9, particle);
    }

    /**
     * Skills 0 to 5 go through the cast action 12, whose frame code calls startSkill; skill 6
     * starts at once and costs 50 mana, floored at 0.
     */
    private final void useSkill(int skill) {
        attackMode = (byte) skill;
        if (6 != skill) {
            this.applyActorFlags(player, 12, 0, 0);
            return;
        }
        this.startSkill(attackMode);
        if ((player.stats[1] -= 50) <= 0) {
            player.stats[1] = 0;
        }
    }

    /**
     * Sets up the chosen skill and marks it as running; updateSkill and updateEffect drive it from
     * there.
     */
    private final void startSkill(int skill) {
        attackActive = true;
        switch (skill) {
            case 0:
                fireCountdown = 20;
                return;
            case 1:
                shotsLeft = 3;
                this.spawnEffect(9, player.x, player.y - 20, 0, 0, 13, (byte)0, (byte)4, null);
                return;
            case 2:
                burstCount = 4;
                return;
            case 3:
                ballCount = 8;
                this.spawnEffect(9, player.x, player.y - 20, 0, 0, 4, (byte)0, (byte)4, null);
                return;
            case 4:
                this.spawnEffect(9, player.x, player.y - 30, 0, 0, 13, (byte)0, (byte)4, null);
                orbitExpand = true;
                clawCount = 6;
                return;
            case 5:
                tentacleCount = 4;
                this.spawnEffect(9, player.x, player.y, 0, 0, 15, (byte)0, (byte)1, null);
                return;
            case 6:
                // Skill 6 keeps its orbs for 60 ticks, with one orb per action 17 to 22.
                orbCount = 6;
                orbLife = 60;
                orbActors = new Sprite[orbCount];
                for (int i = 0; i < orbCount; i++) {
                    orbActors[i] = this.spawnEffect(9, player.x, player.y, 0, 0, 17 + i, (byte)0, (byte)2, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the active skill for one tick; reaching the end of the switch ends the skill.
     */
    private final void updateSkill() {
        if (!attackActive) {
            return;
        }
        switch (attackMode) {
            case 0:
                // Every fifth tick a fire piece enters near the camera's top-left corner, moving
                // 12 right and 15 down. Counting 20 down to -1 gives 21 pieces over about 105
                // ticks.
                if (tickCount % 5 == 0 && fireCountdown-- >= 0) {
                    this.spawnEffect(9, GameConfig.cameraX - GameUtil.random(-60, -15), GameConfig.cameraY - GameUtil.random(-60, 75), 12, 15, 0, (byte)0, (byte)2, null);
                }
                if (fireCountdown < 0) {
                    break;
                }
                return;
            case 1:
                return;
            case 2:
                // Skill 2 spawns all its pieces in one tick and ends: offsets (-40, 0), (40, 0),
                // (40, -80) and (20, 80) from the player.
                for (int i = 0; i < burstCount; i++) {
                    this.spawnEffect(9, player.x + (i > 2 ? 20 : i == 0 ? -40 : 40), player.y + (i < 2 ? 0 : i == 2 ? -80 : 80), 0, 0, 3,
                            (byte)0, (byte)2, null);
                }
                break;
            case 3:
                return;
            case 4:
                if (attackActive) {
                    this.updateClawOrbit();
                }
                // Once the orbit has collapsed the claws are taken out of list 9 so they stop
                // hitting.
                if (!attackActive) {
                    for (int i = 0; i < clawCount; i++) {
                        spriteLists.removeSprite(9, clawActors[i]);
                    }
                    clawActors = null;
                    return;
                }
                return;
            case 5:
                return;
            case 6:
                if (attackActive) {
                    this.updateOrbOrbit();
                }
                // When orbLife runs out the orbs are removed and the skill ends.
                if (orbLife-- < 0) {
                    for (int i = 0; i < orbCount; i++) {
                        spriteLists.removeSprite(9, orbActors[i]);
                    }
                    orbActors = null;
                    break;
                }
                return;
            default:
                return;
        }
        attackActive = false;
    }

    /**
     * Trap 37 starts in the given action; trap 38 keeps it as a mode choosing between its two
     * attack cycles and gets 50 health.
     */
    private final void spawnTrap(int type, int x, int y, int speedX, int speedY, int action, byte flip, byte layer) {
        Sprite trap = Sprite.create(type, x, y, layer);
        if (flip == 1) {
            trap.toggleFlip(1);
        }
        trap.offsetX = speedX;
        trap.offsetY = speedY;
        if (type != 38) {
            trap.setAction(action, 0);
        } else {
            trap.mode = action;
            trap.timer = 30;
            trap.stats = new int[1];
            trap.stats[0] = 50;
        }
        CollisionLists.add(10, trap);
    }

    /**
     * Traps more than a view width horizontally or 60 px vertically outside the camera are hidden
     * and skipped.
     */
    private final void updateTrap(Sprite trap, int listIndex) {
        this.hideIfOffscreen(trap, viewWidth, 60);
        if (this.isOffscreen(trap, viewWidth, 60)) {
            return;
        }
        if (trap.spriteSet == 38) {
            this.applyFrameFlags(trap, 0, 0);
        }
        switch (trap.spriteSet) {
            case 37:
                // Trap 37 hurts the player for 10 on every tick of contact.
                trap.nextFrame();
                this.hitPlayer(trap, (byte)0, (short)10);
                return;
            case 38:
                int flags = 1 << trap.actionIndex;
                // Trap 38 waits 31 ticks in action 0, then winds up in action 1 (mode 0) or 5
                // (mode 1) for the same time. The frame table then leads through actions 2 to 4 or
                // 6 to 8 back to 0.
                if (GameUtil.hasFlag(flags, 1)) {
                    if (trap.timer-- <= 0) {
                        this.applyActorFlags(trap, trap.mode == 0 ? 1 : 5, 0, 0);
                        trap.timer = 30;
                    }
                } else if (GameUtil.hasFlag(flags, 2) || GameUtil.hasFlag(flags, 32)) {
                    if (trap.timer-- <= 0) {
                        this.applyActorFlags(trap, trap.mode == 0 ? 2 : 6, 0, 0);
                    }
                } else if (GameUtil.hasFlag(flags, 8) || GameUtil.hasFlag(flags, 128)) {
                    // Only actions 3 and 7 hurt, 10 per tick of contact.
                    this.hitPlayer(trap, (byte)0, (short)10);
                } else if (GameUtil.hasFlag(flags, 16) || GameUtil.hasFlag(flags, 256)) {
                    // Actions 4 and 8 reset the timer so the next idle wait is full length.
                    trap.timer = 30;
                } else if (GameUtil.hasFlag(flags, 512) && trap.frameIndex == trap.frameIndices.length - 1) {
                    CollisionLists.removeAt(10, listIndex);
                }
                break;
            default:
                break;
        }
    }

    // Checks attacker against the sprites of list targetList and applies hits, pickups
    // and damage. Returns whether anything was touched.
    private final boolean checkHits(Sprite attacker, int attackerBox, int targetList, int targetBox, boolean precise, byte stun, short damage) {
        // The result holds indices into the target list; they are walked from the highest so the
        // effects of each hit cannot shift the ones still to come.
        byte[] hits = CollisionLists.findCollisions(attacker, attackerBox, CollisionLists.lists[targetList], targetBox, precise);
        boolean touched = false;
        if (hits.length > 0) {
            for (int h = hits.length - 1; h >= 0; h--) {
                Sprite target = CollisionLists.lists[targetList][hits[h]];
                touched = true;
                int attackerFlags = 1 << attacker.actionIndex;
                int targetFlags = 1 << target.actionIndex;
                switch (target.spriteSet) {
                    case 4:
                        // If the player is dying or still invulnerable the method returns false at
                        // once, without looking at the remaining hits.
                        if (player.actionIndex != 8 && player.stats[2] <= 0) {
                            switch (attacker.spriteSet) {
                                case 26:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                    // Enemies hurt only in actions 8 to 11, and only when the
                                    // player is not already in actions 4 to 8, 12 or 13.
                                    if ((attackerFlags & 0xf00) != 0 && (targetFlags & 0x31f0) == 0) {
                                        // A hit from behind turns the player to face the attacker
                                        // first.
                                        if (attacker.facing == target.facing) {
                                            target.toggleFlip(1);
                                        }
                                        this.damagePlayer(attacker, attackerFlags, target, stun, damage);
                                    }
                                    break;
                                case 32:
                                    if ((targetFlags & 0x31f0) == 0) {
                                        if (attacker.facing == target.facing) {
                                            target.toggleFlip(1);
                                        }
                                        this.damagePlayer(attacker, attackerFlags, target, stun, damage);
                                    }
                                    break;
                                case 33:
                                case 37:
                                case 38:
                                    // Falling shots and traps hit without turning the player.
                                    if ((targetFlags & 0x31f0) == 0) {
                                        this.damagePlayer(attacker, attackerFlags, target, stun, damage);
                                    }
                                    break;
                                case 36:
                                    // Items heal by action: 3 to 5 restore 100, 40 or 20 health,
                                    // and 6 to 8 the same amounts of mana.
                                    switch (attacker.actionIndex) {
                                        case 3:
                                            healHealth(target, 100);
                                            break;
                                        case 4:
                                            healHealth(target, 40);
                                            break;
                                        case 5:
                                            healHealth(target, 20);
                                            break;
                                        case 6:
                                            healMana(target, 100);
                                            break;
                                        case 7:
                                            healMana(target, 40);
                                            break;
                                        case 8:
                                            healMana(target, 20);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        return false;
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        switch (attacker.spriteSet) {
                            case 4:
                                // The player hurts enemies only in attack actions 9 to 11, and
                                // only enemies not in actions 3 to 7 or 9 to 11.
                                if ((attackerFlags & 0xe00) != 0 && (targetFlags & 0xef8) == 0) {
                                    chainTriggered = true;
                                    if (attacker.facing == target.facing) {
                                        target.toggleFlip(1);
                                    }
                                    this.damageEnemy(attacker, attackerFlags, target, targetFlags, stun, damage);
                                }
                                break;
                            case 9:
                                // Skill pieces hit enemies in any state; damageEnemy decides the
                                // reaction.
                                this.damageEnemy(attacker, attackerFlags, target, targetFlags, stun, damage);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Trap 38 takes damage from any attacker whose box reaches it; at 0 health it
                    // moves to its destroyed action 9.
                    case 38:
                        chainTriggered = true;
                        this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, GameUtil.random(0, 1), target.facing,
                                (byte)3, null);
                        this.spawnEffect(6, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte)3,
                                null);
                        int edgeX;
                        int minOffset;
                        int maxOffset;
                        if (attacker.x <= target.x) {
                            edgeX = target.getLeft(1);
                            minOffset = 5;
                            maxOffset = 10;
                        } else {
                            edgeX = target.getRight(1);
                            minOffset = -5;
                            maxOffset = -10;
                        }
                        this.spawnDebris(edgeX + GameUtil.random(minOffset, maxOffset), GameUtil.random(target.y - 15, target.y - 25), GameUtil.random(5, 15),
                                GameUtil.random(0, 2) <= 1 ? attacker.x <= target.x ? 2 : 1 : 0);
                        if ((target.stats[0] -= damage) <= 0) {
                            this.applyActorFlags(target, 9, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return touched;
    }

    /**
     * Adds to health and caps it at 100.
     */
    private static void healHealth(Sprite target, int amount) {
        if (target != null && (target.stats[0] += amount) >= 100) {
            target.stats[0] = 100;
        }
    }

    private static void healMana(Sprite target, int amount) {
        if (target != null && (target.stats[1] += amount) >= 100) {
            target.stats[1] = 100;
        }
    }

    /**
     * Freezes attacker and target for the same number of ticks, unless the attacker is already
     * frozen.
     */
    private static void setHitStun(Sprite attacker, Sprite target, byte stun) {
        if (attacker.counters[1] <= 0) {
            attacker.counters[1] = stun;
            target.counters[1] = stun;
        }
    }

    /**
     * Subtracts the damage, spawns hit sparks and debris, then picks the player's reaction.
     */
    private final void damagePlayer(Sprite attacker, int attackerFlags, Sprite target, byte stun, short damage) {
        target.stats[0] -= damage;
        this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, GameUtil.random(0, 1), target.facing, (byte)3, null);
        this.spawnEffect(6, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte)3, null);
        int edgeX;
        int minOffset;
        int maxOffset;
        if (attacker.x <= target.x) {
            edgeX = target.getLeft(1);
            minOffset = 5;
            maxOffset = 10;
        } else {
            edgeX = target.getRight(1);
            minOffset = -5;
            maxOffset = -10;
        }
        this.spawnDebris(edgeX + GameUtil.random(minOffset, maxOffset), GameUtil.random(target.y - 15, target.y - 25), GameUtil.random(5, 15), GameUtil.random(0, 2) <= 1 ? attacker.x <= target.x ? 2 : 1 : 0);
        // At 0 health the player enters knockback action 4; the recovery code later switches to
        // dying.
        if (target.stats[0] <= 0) {
            this.applyActorFlags(target, 4, 0, 0);
            return;
        }
        if (attacker.spriteSet == 32) {
            this.applyActorFlags(target, 4, 0, 0);
            return;
        }
        // Melee hits freeze both sides; falling shots and traps skip the freeze.
        if (attacker.spriteSet != 33 && attacker.spriteSet != 37 && attacker.spriteSet != 38) {
            setHitStun(attacker, target, stun);
            if ((attackerFlags & 0x300) != 0) {
                // Enemy attacks 8 and 9 stagger the player into action 3 two times in three, or
                // action 4. Sets 28, 30 and 31 always knock back and shake the screen.
                if (attacker.spriteSet != 28 && attacker.spriteSet != 30 && attacker.spriteSet != 31) {
                    this.applyActorFlags(target, GameUtil.random(0, 2) <= 1 ? 3 : 4, 0, 0);
                    return;
                }
                this.shakeCamera((byte)8, (byte)8);
                this.applyActorFlags(target, 4, 0, 0);
                return;
            }
            // Boss actions 10 and 11 always knock back with a shake.
            if ((attackerFlags & 0xc00) != 0) {
                this.shakeCamera((byte)8, (byte)8);
                this.applyActorFlags(target, 4, 0, 0);
            }
            return;
        }
        this.applyActorFlags(target, 4, 0, 0);
    }

    /**
     * Subtracts the damage and picks the enemy's reaction; a hit that kills goes straight to
     * action 3, whose chain leads to dying.
     */
    private final void damageEnemy(Sprite attacker, int attackerFlags, Sprite target, int targetFlags, byte stun, short damage) {
        target.stats[0] -= damage;
        this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte)3, null);
        if (target.stats[0] <= 0) {
            this.applyActorFlags(target, 3, 0, 0);
            return;
        }
        this.spawnEffect(6, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 0, target.facing, (byte)3, null);
        int edgeX;
        int minOffset;
        int maxOffset;
        if (attacker.x <= target.x) {
            edgeX = target.getLeft(1);
            minOffset = 5;
            maxOffset = 10;
        } else {
            edgeX = target.getRight(1);
            minOffset = -5;
            maxOffset = -10;
        }
        this.spawnDebris(edgeX + GameUtil.random(minOffset, maxOffset), GameUtil.random(target.y - 15, target.y - 25), GameUtil.random(5, 15), GameUtil.random(0, 2) <= 1 ? attacker.x <= target.x ? 2 : 1 : 0);
        if (attacker.spriteSet == 4) {
            // the player gains mana with each hit
            if ((attacker.stats[1] += GameUtil.random(0, 3)) >= 100) {
                attacker.stats[1] = 100;
            }
            // Each combo step spawns its own spark variant.
            if (attacker.actionIndex == 9) {
                this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 1, target.facing, (byte)3, null);
            } else if (attacker.actionIndex == 10) {
                this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 2, target.facing, (byte)3, null);
            } else if (attacker.actionIndex == 11) {
                this.spawnEffect(5, GameUtil.random(target.getLeft(1), target.getRight(1)), GameUtil.random(target.y - 15, target.y - 25), 0, 0, 3, target.facing, (byte)3, null);
            }
            setHitStun(attacker, target, stun);
            if (target.stats[0] <= 0) {
                this.applyActorFlags(target, 3, 0, 0);
                return;
            }
            // The first two combo hits stagger (action 2) enemies not already in actions 3 or 4;
            // boss 31 staggers only on a roll of 0 out of 0 to 4.
            if ((attackerFlags & 0x600) != 0) {
                if ((targetFlags & 0x18) == 0) {
                    if (target.spriteSet != 31) {
                        this.applyActorFlags(target, 2, 0, 0);
                        return;
                    }
                    if (GameUtil.random(0, 4) <= 0) {
                        this.applyActorFlags(target, 2, 0, 0);
                        return;
                    }
                }
            } else if ((attackerFlags & 0x800) != 0 && (targetFlags & 0x18) == 0) {
                this.applyActorFlags(target, 3, 0, 0);
                return;
            }
        } else if (attacker.spriteSet == 9 && (targetFlags & 0x78) == 0) {
            if (attacker.actionIndex == 1 || attacker.actionIndex == 2 || attacker.actionIndex >= 5 && attacker.actionIndex <= 12) {
                this.applyActorFlags(target, 3, 0, 0);
                return;
            }
            this.applyActorFlags(target, GameUtil.random(0, 4) <= 3 ? 2 : 3, 0, 0);
        }
    }

    /**
     * Every shake in this class goes through here with the same two boolean arguments.
     */
    private void shakeCamera(byte strength, byte duration) {
        scene.shake(false, true, strength, duration);
    }

    /**
     * Lists are walked from the end so that removeAt of the current index does not skip a sprite;
     * each update receives its index for that purpose.
     */
    private final void updatePlayers() {
        int i = CollisionLists.lists[3].length;
        while (--i >= 0) {
            this.updatePlayer(CollisionLists.lists[3][i], i);
        }
    }

    private final void updateEnemies() {
        int i = CollisionLists.lists[5].length;
        while (--i >= 0) {
            this.updateEnemy(CollisionLists.lists[5][i], i);
        }
    }

    private final void updateProjectiles() {
        int i = CollisionLists.lists[6].length;
        while (--i >= 0) {
            this.updateProjectile(CollisionLists.lists[6][i], i);
        }
    }

    private final void updateEffects() {
        int i = CollisionLists.lists[9].length;
        while (--i >= 0) {
            this.updateEffect(CollisionLists.lists[9][i], i);
        }
    }

    private final void updateSceneryList() {
        int i = CollisionLists.lists[0].length;

        while(--i >= 0) {
            this.updateActorByType(CollisionLists.lists[0][i]);
        }

    }

    private void updateStatics() {
        int i = CollisionLists.lists[1].length;
        while (--i >= 0) {
            this.updateStatic(CollisionLists.lists[1][i], i);
        }
    }

    private final void updateItems() {
        int i = CollisionLists.lists[2].length;
        while (--i >= 0) {
            this.updateItem(CollisionLists.lists[2][i], i);
        }
    }

    private final void updateTraps() {
        int i = CollisionLists.lists[10].length;
        while (--i >= 0) {
            this.updateTrap(CollisionLists.lists[10][i], i);
        }
    }

    /**
     * Only visibility changes; the sprite keeps updating.
     */
    private final void hideIfOffscreen(Sprite sprite, int horizontalSlack, int verticalSlack) {
        sprite.visible = !this.isOffscreen(sprite, horizontalSlack, verticalSlack);
    }

    /**
     * The bounds are inclusive: with cameraX 100 and slack 60, x 40 already counts as off-screen.
     */
    private final boolean isOffscreen(Sprite sprite, int horizontalSlack, int verticalSlack) {
        return sprite.x >= GameConfig.cameraX + GameConfig.cameraWidth + horizontalSlack
                || sprite.x <= GameConfig.cameraX - horizontalSlack
                || sprite.y <= GameConfig.cameraY - verticalSlack
                || sprite.y >= GameConfig.cameraY + GameConfig.cameraHeight + verticalSlack;
    }

    /**
     * Clears the screen, draws whatever the current state shows, then lays the overlay and notice
     * on top.
     */
    public final void render(Graphics g) {
        GameState.fillScreen(g, -16777216);
        switch (GameState.currentState) {
            case 1:      // in-game world
            case 3:      // dead-count screen
            case 8:      // dialogue over the world
                // Map, background actors, map overlay, HUD, dialogue and countdown are drawn in
                // that order, each over the last.
                scene.paint(g);
                GameScreen.drawActors(g);
                scene.drawMapOverlay(g);
                this.drawHud(g);
                this.drawDialog(g);
                if (3 == GameState.currentState) {
                    this.drawDeadCount(g);
                }
                break;

            case 7:      // full-screen text
                if (this.talkBox != null) {
                    this.talkBox.paintAt(g, viewX + 4, viewY, viewWidth - 8, viewHeight, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 9:      // weapon-select panel
                this.drawWeaponUi(g);
                break;
            case 18:     // SMS panel
            case 19:
            case 20:
                GameScreen.drawSmsBox(g);
                break;
        }
        // An open overlay dims the whole view before it is drawn.
        if (GameState.pendingBytes != null) {
            GameUtil.fillRect(g, viewX, viewY, viewWidth, viewHeight, -1610612736);
            GameState.drawOverlay(g);
        }
        // notice asking the player to use the genuine version
        if (GameState.showWatermark) {
            GameUtil.fillRect(g, viewX, viewY, viewWidth, viewHeight, -14995262);
            GameUtil.drawBorder(g, viewX, viewY, viewWidth, viewHeight, 4, -1);
            GameUtil.drawTextAligned(g, "感谢对我们的支持，请使用正版", -65536, -15584170, viewX, viewY, viewWidth,
                    viewHeight, 170, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the frame, the two bars and the three skill slots; nothing while the player is dead.
     */
    private final void drawHud(Graphics g) {
        if (this.weaponImages != null && player != null) {
            this.gameImages.drawImageAligned(g, 2, viewX, viewY, viewWidth, viewHeight, 0, Graphics.TOP | Graphics.LEFT);

            // health bar, scaled to the player's health percentage
            int healthWidth = player.stats[0] * this.gameImages.getImageWidth(0) / 100;
            GameUtil.tileImage(g, this.gameImages.images[0], viewX + 68, viewY + 28, healthWidth, this.gameImages.getImageHeight(0), 0);

            // mana bar
            int manaWidth = player.stats[1] * this.gameImages.getImageWidth(1) / 100;
            GameUtil.tileImage(g, this.gameImages.images[1], viewX + 68, viewY + 52, manaWidth, this.gameImages.getImageHeight(1), 0);

            if (this.equippedWeapons != null) {
                if (this.equippedWeapons[0] != -1) {
                    // Slot k is aligned bottom-right in a box k slot spacings wide, the key image
                    // one weapon icon to the left of the weapon.
                    this.keyImages.drawImageAligned(g, 0, this.slotWidth - this.slotInset, viewY, this.slotSpacing - this.weaponIconWidth, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    this.weaponImages.drawImageAligned(g, this.equippedWeapons[0], this.slotWidth - this.slotInset, viewY, this.slotSpacing, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }

                if (this.equippedWeapons[1] != -1) {
                    this.keyImages.drawImageAligned(g, 1, this.slotWidth - this.slotInset, viewY, (this.slotSpacing << 1) - this.weaponIconWidth, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    this.weaponImages.drawImageAligned(g, this.equippedWeapons[1], this.slotWidth - this.slotInset, viewY, this.slotSpacing << 1, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }

                if (this.equippedWeapons[2] != -1) {
                    this.keyImages.drawImageAligned(g, 2, this.slotWidth - this.slotInset, viewY, this.slotSpacing * 3 - this.weaponIconWidth, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    this.weaponImages.drawImageAligned(g, this.equippedWeapons[2], this.slotWidth - this.slotInset, viewY, this.slotSpacing * 3, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Only queues state 8; init loads the lines and portrait when the state becomes active.
     */
    private final void showDialog(int dialogId) {
        this.dialogId = dialogId;
        GameState.queueState(8);
    }

    private final void drawDialog(Graphics g) {
        if (8 == GameState.currentState) {
            if (this.dialogImages != null) {
                // The portrait is drawn bottom-centre, and the box 20 px in and 5 px above the
                // bottom edge.
                this.dialogImages.drawImageAligned(g, 0, viewX, viewY, viewWidth, viewHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (this.talkBox != null) {
                this.talkBox.paintAt(g, viewX + 20, viewY + (viewHeight - 80) - 5, talkBoxWidth, 80, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Restarts the countdown at 10 on every death, but loads the images only the first time.
     */
    private final void loadDeadNumbers() {
        this.deadTimer = 10;
        if (this.deadNumImages == null) {
            GameUtil.loadResourceTable("/deadNum.pak");
            this.deadNumImages = new ImageList();

            for(int index = 0; index < 13; ++index) {
                this.deadNumImages.addImage(GameUtil.getResourceImage(index));
            }

            GameUtil.clearResources();
        }
        this.addDeadButtons();
    }

    private final void unloadDeadNumbers() {
        if (this.deadNumImages != null) {
            this.deadNumImages.clear();
            this.deadNumImages = null;
        }

    }

    // counts down from 10; the player can revive before it reaches zero
    private final void updateDeadCount() {
        // Counts down every 17th tick, or whenever the right soft key is pressed, so 10 lasts
        // about 170 ticks; at 0 the game leaves for state 2.
        if ((tickCount % 17 == 0 || GameState.isKeyPressed(131072)) && --this.deadTimer <= 0) {
            this.deadTimer = 0;
            GameState.changeState(2);
        }

        // Revival is allowed while the timer is 0 to 9.
        if (GameState.isKeyPressed(327712) && deadTimer >= 0 && deadTimer <= 9) {
            this.revivePlayer();
        }
    }

    private final void drawDeadCount(Graphics g) {
        if (this.deadNumImages != null) {
            this.deadNumImages.drawImageAligned(g, 10, viewX, viewY - 20, viewWidth, viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
            // The timer image is capped at index 9, so the starting value 10 shows as 9.
            this.deadNumImages.drawImageAligned(g, this.deadTimer >= 10 ? 9 : this.deadTimer, viewX, viewY + 40, viewWidth, viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * The player comes back at the death spot with 60 ticks of invulnerability and full health,
     * since a new sprite is created; equipped skills are kept.
     */
    private final void revivePlayer() {
        this.spawnPlayer(4, this.deathX, this.deathY, (byte)0, (byte)2);
        player.stats[2] = 60;
        this.applyActorFlags(player, 0, 0, 0);
        GameState.queueState(1);
    }

    private final void addStageButtons() {
        // Both soft keys take the size of image 3.
        int softkeyW = this.gameImages.getImageWidth(3);       // button image sizes for the bottom command bar
        int softkeyH = this.gameImages.getImageHeight(3);
        GameState.addWidget(new Widget(Widget.SOFT_LEFT, this.gameImages.images[3]), softkeyW, softkeyH, 0, 0, GameState.viewWidth, GameState.viewHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameState.addWidget(new Widget(Widget.SOFT_RIGHT, this.gameImages.images[4]), softkeyW, softkeyH, 0, 0, GameState.viewWidth, GameState.viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void addDeadButtons() {
        // Both dead-screen buttons take the size of image 11 and are placed with a small margin
        // from the bottom corners.
        int buttonW = this.deadNumImages.getImageWidth(11);   // button image sizes for the dead-count screen
        int buttonH = this.deadNumImages.getImageHeight(11);
        int alignW = GameState.viewWidth - 2;
        int alignH = GameState.viewHeight - 6;
        GameState.addWidget(new Widget(Widget.SOFT_LEFT, this.deadNumImages.images[11]), buttonW, buttonH, 2, 2, alignW, alignH, Graphics.BOTTOM | Graphics.LEFT);
        GameState.addWidget(new Widget(Widget.SOFT_RIGHT, this.deadNumImages.images[12]), buttonW, buttonH, 2, 2, alignW, alignH, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void loadWeaponUi() {
        GameUtil.loadResourceTable("/weapon_ui.pak");
        this.weaponUiImages = new ImageList();

        for(int i = 0; i < 8; ++i) {
            this.weaponUiImages.addImage(GameUtil.getResourceImage(i));
            // Prints each loaded index to the console.
            System.out.println(new StringBuffer().append("weaponUIImage:   ").append(i).toString());
        }

        this.weaponIcons = new ImageList();
        Image weapons = GameUtil.getResourceImage(8);

        // Cells are cut row by row, four per row, so icon index = row * 4 + column.
        for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 4; ++j) {
                this.weaponIcons.addImage(Image.createImage(weapons, j * 41, i * 41, 41, 41, 0));
            }
        }

        GameUtil.clearResources();
        // Every visit to the panel starts browsing at weapon 0.
        this.weaponCursor = 0;
        this.weaponEditing = false;
        this.initWeaponButtons();
        this.weaponBarPos = new int[][]{ { 40, 110, 80 }, { 40, 160, 80 } };
        this.weaponSlotPos = new int[][]{ { 10, 18 }, { 26, 6 }, { 69, 16 }, { 90, 6 }, { 134, 16 }, { 160, 6 } };
    }

    /**
     * Both lists are released together; weaponIcons exists whenever weaponUiImages does.
     */
    private final void unloadWeaponUi() {
        if (this.weaponUiImages != null) {
            this.weaponUiImages.clear();
            this.weaponUiImages = null;
            this.weaponIcons.clear();
            this.weaponIcons = null;
        }

    }

    /**
     * The fire key toggles editing; leaving edit mode stores the highlighted weapon index in the
     * chosen slot.
     */
    private final void updateWeaponSelect() {
        if (GameState.isKeyPressed(262176)) {
            if(this.weaponEditing) {
                this.equippedWeapons[this.weaponSubCursor] = this.weaponCursor;
            }
            this.weaponEditing = !this.weaponEditing;
        }
        if (GameState.isKeyPressed(16400)) {
            if (!this.weaponEditing) {
                // Clamped to 0 to 5 while browsing and 0 to 2 while editing.
                this.weaponCursor = --this.weaponCursor <= 0 ? 0 : this.weaponCursor;
            } else {
                this.weaponSubCursor = --this.weaponSubCursor <= 0 ? 0 : this.weaponSubCursor;
            }
        }
        if (GameState.isKeyPressed(32832)) {
            if (!this.weaponEditing) {
                this.weaponCursor = ++this.weaponCursor >= 5 ? 5 : this.weaponCursor;
            } else {
                this.weaponSubCursor = ++this.weaponSubCursor >= 2 ? 2 : this.weaponSubCursor;
            }
        }
        if (GameState.isKeyPressed(131072)) {
            // The right soft key returns to play; init for state 1 then releases the panel images.
            GameState.setState(1);
        }
    }

    /**
     * Draws the background, the two rows of icons, the blinking highlight, and the three slots
     * with their equipped icons.
     */
    private final void drawWeaponUi(Graphics g) {
        if (this.weaponUiImages != null) {
            this.weaponUiImages.drawImageAligned(g, 0, viewX, viewY, viewWidth, viewHeight, 0, 0);
            // The equip panel sits two panel heights plus 4 px above the bottom of the view.
            int panelY = viewHeight - (this.weaponUiImages.getImageHeight(1) << 1) - 4;
            this.weaponUiImages.drawImage(g, 1, 15, panelY);
            int iconH = this.weaponIcons.getImageHeight(0);
            this.weaponIcons.drawImageAligned(g, 0, viewX + this.weaponBarPos[0][0], viewY + this.weaponBarPos[0][1],
                    viewWidth - this.weaponBarPos[0][2], iconH, 0, Graphics.TOP | Graphics.LEFT);
            this.weaponIcons.drawImageAligned(g, 1, viewX + this.weaponBarPos[0][0], viewY + this.weaponBarPos[0][1],
                    viewWidth - this.weaponBarPos[0][2], iconH, 0, Graphics.TOP | Graphics.HCENTER);
            this.weaponIcons.drawImageAligned(g, 2, viewX + this.weaponBarPos[0][0], viewY + this.weaponBarPos[0][1],
                    viewWidth - this.weaponBarPos[0][2], iconH, 0, Graphics.TOP | Graphics.RIGHT);
            this.weaponIcons.drawImageAligned(g, 3, viewX + this.weaponBarPos[1][0], viewY + this.weaponBarPos[1][1],
                    viewWidth - this.weaponBarPos[1][2], iconH, 0, Graphics.TOP | Graphics.LEFT);
            this.weaponIcons.drawImageAligned(g, 4, viewX + this.weaponBarPos[1][0], viewY + this.weaponBarPos[1][1],
                    viewWidth - this.weaponBarPos[1][2], iconH, 0, Graphics.TOP | Graphics.HCENTER);
            this.weaponIcons.drawImageAligned(g, 5, viewX + this.weaponBarPos[1][0], viewY + this.weaponBarPos[1][1],
                    viewWidth - this.weaponBarPos[1][2], iconH, 0, Graphics.TOP | Graphics.RIGHT);
            // The highlight is skipped every third tick, which makes it blink.
            if (!this.weaponEditing && tickCount % 3 != 0) {
                this.weaponUiImages.drawImageAligned(g, 2, viewX + this.weaponBarPos[this.weaponCursor >= 3 ? 1 : 0][0],
                        viewY + this.weaponBarPos[this.weaponCursor >= 3 ? 1 : 0][1],
                        viewWidth - this.weaponBarPos[this.weaponCursor >= 3 ? 1 : 0][2],
                        iconH, 0, this.weaponAnchors[this.weaponCursor % 3]);
            }

            this.weaponUiImages.drawImage(g, 3, 15 + this.weaponSlotPos[0][0], panelY + this.weaponSlotPos[0][1]);
            if (this.equippedWeapons != null && this.equippedWeapons[0] != -1) {
                this.weaponIcons.drawImage(g, this.equippedWeapons[0], 15 + this.weaponSlotPos[1][0], panelY + this.weaponSlotPos[1][1]);
            }

            if (this.weaponEditing && tickCount % 3 != 0 && this.weaponSubCursor == 0) {
                this.weaponUiImages.drawImage(g, 2, 15 + this.weaponSlotPos[1][0], panelY + this.weaponSlotPos[1][1]);
            }

            this.weaponUiImages.drawImage(g, 5, 15 + this.weaponSlotPos[2][0], panelY + this.weaponSlotPos[2][1]);
            if (this.equippedWeapons != null && this.equippedWeapons[1] != -1) {
                this.weaponIcons.drawImage(g, this.equippedWeapons[1], 15 + this.weaponSlotPos[3][0], panelY + this.weaponSlotPos[3][1]);
            }

            if (this.weaponEditing && tickCount % 3 != 0 && this.weaponSubCursor == 1) {
                this.weaponUiImages.drawImage(g, 2, 15 + this.weaponSlotPos[3][0], panelY + this.weaponSlotPos[3][1]);
            }

            this.weaponUiImages.drawImage(g, 4, 15 + this.weaponSlotPos[4][0], panelY + this.weaponSlotPos[4][1]);
            if (this.equippedWeapons != null && this.equippedWeapons[2] != -1) {
                this.weaponIcons.drawImage(g, this.equippedWeapons[2], 15 + this.weaponSlotPos[5][0], panelY + this.weaponSlotPos[5][1]);
            }

            if (this.weaponEditing && tickCount % 3 != 0 && this.weaponSubCursor == 2) {
                this.weaponUiImages.drawImage(g, 2, 15 + this.weaponSlotPos[5][0], panelY + this.weaponSlotPos[5][1]);
            }

        }
    }

    /**
     * Places the panel's two buttons with a 5 px side margin and the layout's bottom offset.
     */
    private final void initWeaponButtons() {
        int buttonW = this.weaponUiImages.getImageWidth(6);
        int buttonH = this.weaponUiImages.getImageHeight(6);
        int alignW = GameState.viewWidth - 10;
        int alignH = GameState.viewHeight - 23;
        GameState.addWidget(new Widget(Widget.SOFT_LEFT, this.weaponUiImages.images[6]), buttonW, buttonH, 5, 2, alignW, alignH, Graphics.BOTTOM | Graphics.LEFT);
        GameState.addWidget(new Widget(Widget.SOFT_RIGHT, this.weaponUiImages.images[7]), buttonW, buttonH, 5, 2, alignW, alignH, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Only stage 0 has a payment flow; the count of messages already sent comes from the bits
     * above the low four of setting 3.
     */
    private static void startSms(int stage) {
        resetSms();
        smsInfo = new SmsPlanner();
        switch (stage) {
            case 0:
                openSmsBox(0, 18, GameState.readSetting(3) >> 4);
            default:
        }
    }

    /**
     * Picks the text pack from the planner's settings, reads the number and count of messages,
     * builds the text box and queues nextState. With a planner, the pack is only read when the
     * planner's mode is 1 or 2.
     */
    private static void openSmsBox(int resourceId, int nextState, int startSent) {
        GameUtil.clearResources();
        smsLines = null;
        String pakName;
        if (smsInfo != null) {
            if (!smsInfo.freeEnabled) {
                if (smsInfo.mode == 1) {
                    pakName = "/sms/sMistiness1.pak";
                    smsLines = GameUtil.splitString(GameUtil.loadTableEntry(pakName, resourceId), '\n');
                } else if(smsInfo.mode == 2) {
                    pakName = "/sms/sMistiness2.pak";
                    smsLines = GameUtil.splitString(GameUtil.loadTableEntry(pakName, resourceId), '\n');
                }
            } else if (smsInfo.mode == 1) {
                pakName = "/sms/sExactitude1.pak";
                smsLines = GameUtil.splitString(GameUtil.loadTableEntry(pakName, resourceId), '\n');
            } else if (smsInfo.mode == 2) {
                pakName = "/sms/sExactitude2.pak";
                smsLines = GameUtil.splitString(GameUtil.loadTableEntry(pakName, resourceId), '\n');
            }
        }

        if (smsInfo != null) {
            if (!smsInfo.freeEnabled) {
                // Without the free message the flow starts in state 0 with the regular message.
                smsCommand = smsInfo.getNumbers()[0];
                smsNumber = smsInfo.getNumbers()[1];
                smsState = 0;
                smsTotal = Integer.parseInt(smsLines[3]);
                new StringBuffer().append("smsTimesCom: ").append(smsTotal).toString();
                smsSent = startSent;
                new StringBuffer().append("smsTimes:  ").append(smsSent).toString();
            } else {
                // With the free message the flow starts in state 3, sending the alternate command
                // and number first.
                smsCommand = smsInfo.getAllNumbers()[0];
                smsNumber = smsInfo.getAllNumbers()[1];
                smsCommandAlt = smsInfo.getSecondaryFull()[2];
                smsNumberAlt = smsInfo.getSecondaryFull()[3];
                smsState = 3;
                smsTotal = Integer.parseInt(smsLines[3]);
                new StringBuffer().append("smsTimesCom: ").append(smsTotal).toString();
                smsSent = startSent;
                new StringBuffer().append("smsTimes:  ").append(smsSent).toString();
            }
        } else {
            smsCommand = smsLines[1];
            smsNumber = smsLines[2];
            new StringBuffer().append("smsCommand: ").append(smsCommand).toString();
            new StringBuffer().append("smsNo: ").append(smsNumber).toString();
            smsTotal = Integer.parseInt(smsLines[3]);
            new StringBuffer().append("smsTimesCom: ").append(smsTotal).toString();
            smsSent = startSent;
            new StringBuffer().append("smsTimes:  ").append(smsSent).toString();
        }

        if (smsBox != null) {
            smsBox.clearText();
            smsBox = null;
        }
        // A fresh box replaces the previous one on every call.
        smsBox = new ScrollingTextBox(0, viewWidth - 8, viewHeight, -1, 0, 0, 2);
        if (smsInfo != null) {
            if (smsInfo.freeEnabled) {
                smsBox.setText(new StringBuffer().append(smsLines[0]).
                        append("|").append(smsInfo.getTip()).append("|").
                        append(SmsPlanner.buildSentSmsMessage(smsSent, smsTotal - smsSent)).toString());
            } else {
                smsBox.setText(new StringBuffer().append(smsLines[0]).
                        append("|").append(smsInfo.getTip()).append("|").
                        append(SmsPlanner.buildSentMessage(smsSent, smsTotal - smsSent)).toString());
            }
        } else {
            smsBox.setText(new StringBuffer().append(smsLines[0]).
                    append("您已发送").append(smsSent).append("条短信").
                    append(",还需发送").append(smsTotal - smsSent).append("条短信。").toString());
        }

        GameState.queueState(nextState);
    }

    /**
     * Clears the boxes and numbers before a new payment flow starts.
     */
    private static void resetSms() {
        smsBox = null;
        smsCommand = null;
        smsNumber = null;
        if (payBox != null) {
            payBox = null;
        }

    }

    // 1 when a message was sent, 2 when the player backed out, otherwise 0
    private static int sendSms(boolean force, String commandCode, String targetNumber) {
        // Sends on the left soft key, a tap in the left half of the view, or when forced.
        if (GameState.isKeyPressed(65536) || GameState.isKeyPressed(134217728) && inRect(viewX, viewY, viewWidth >> 1, viewHeight) || force) {
            // The widget list is put back only when the send does not return 1.
            Widget[] savedWidgets = GameState.widgetList;
            GameState.resetInput();
            if (GameUtil.constantOne(commandCode, targetNumber) == 1) {
                System.out.println(new StringBuffer().append("发完成smsCommand:  ").append(commandCode).toString());
                System.out.println(new StringBuffer().append("发完成smsNo:  ").append(targetNumber).toString());
                GameState.awaitingInput = false;
                return 1;
            }

            GameState.widgetList = savedWidgets;
        } else if (GameState.isKeyPressed(131072) || GameState.isKeyPressed(134217728) && inRect(viewX + (viewWidth >> 1), viewY, viewWidth >> 1, viewHeight)) {
            return 2;
        }

        // Without a decision the text box keeps scrolling.
        if (smsBox != null) {
            smsBox.update();
        }

        return 0;
    }

    private static void drawSmsBox(Graphics g) {
        // Draws only in states 18 and above.
        if (GameState.currentState >= 18) {
            if (smsState == 0 || smsState == 3) {
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two labels sit over
                // the soft keys.
                GameUtil.drawTextAligned(g, "点播", -65536, -1, viewX, viewY, viewWidth, viewHeight, 495, 36);
                GameUtil.drawTextAligned(g, "返回", -65536, -1, viewX, viewY, viewWidth, viewHeight, 495, 40);
            }

            if (smsState == 1) {
                GameUtil.drawTextAligned(g, "确认", -65536, -1, viewX, viewY, viewWidth, viewHeight, 495, 36);
            }

            if (smsBox != null) {
                try {
                    smsBox.paintAt(g, viewX, viewY, viewWidth, viewHeight, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The payment prompt is a bar 40 px high placed 25 px above the bottom edge.
            if (payBox != null && smsState == 2) {
                int barY = viewY + viewHeight - 40 - 25;
                GameUtil.fillRect(g, viewX, barY, payBoxWidth, 40, -3355446);
                GameUtil.drawBorder(g, viewX, barY, payBoxWidth, 40, 2, -5855578);
                payBox.paintAt(g, viewX + 4, barY + 4, payBoxWidth - 4, 36, 20);
                GameUtil.drawTextAligned(g, "退出", -1, -65536, viewX, viewY, viewWidth, viewHeight, 170, 36);
                GameUtil.drawTextAligned(g, "付费", -1, -65536, viewX, viewY, viewWidth, viewHeight, 170, 40);
            }

        }
    }

    /**
     * Inclusive on all edges: a pointer exactly on the right or bottom edge counts as inside.
     */
    private static boolean inRect(int cursorX, int cursorY, int width, int height) {
        if (GameState.pointerX >= cursorX && GameState.pointerX <= cursorX + width && GameState.pointerY >= cursorY) {
            return GameState.pointerY <= cursorY + height;
        }
        return false;
    }

    static {
        // The payment bar spans the full view, and the dialogue box leaves 20 px on each side.
        payBoxWidth = viewWidth;
        talkBoxWidth = viewWidth - 40;
    }
}
