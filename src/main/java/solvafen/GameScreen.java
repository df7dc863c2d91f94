/*
 * Runs a turn-based tile strategy game on a 176×220 MIDP canvas: a worker thread started by
 * start() calls tick() and repaint(), then waits until paint() notifies it, so logic and drawing
 * advance one frame at a time under this object's lock. Key presses drive menus and story pages
 * directly, while key releases set keyAction for updateInput(), which moves the map cursor and
 * steps the player through selection, movement, attack and shop screens held in the mode and
 * screen bytes. The units table, the occupancy grid and reachMap are shared by the movement
 * search, the enemy AI that paint() runs during the enemy turn, and the animated battle that
 * settles each fight. Levels are built from compact codes plus map resources, and progress is
 * stored through SaveData. At fixed turn counts paint() also opens a message prompt whose
 * confirmation sends an SMS and records the paid level in a record store.
 */
package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * keyPressed, keyReleased, tick, paint and setScreen synchronize on this object because the
 * platform key callbacks and the worker thread read and write the same fields.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * paint() and keyPressed() branch on mode first, and only then on screen.
     */
    private static final byte MODE_GAME = 14;
    private static final byte MODE_MENU = 15;

    /**
     * Screens 0 to 10 and 23 are used while mode is MODE_GAME, and 16 to 22 and 24 while it is
     * MODE_MENU. These values also serve as return targets stored in dlgCodeA, dlgCodeB and
     * returnScreen.
     */
    private static final byte SCREEN_IDLE = 0;
    private static final byte SCREEN_ATTACK_SELECT = 1;
    private static final byte SCREEN_MOVE_SELECT = 2;
    private static final byte SCREEN_PLACE_UNIT = 3;
    private static final byte SCREEN_ACTION_MENU = 4;
    private static final byte SCREEN_SHOP = 5;
    private static final byte SCREEN_DIALOG = 6;
    private static final byte SCREEN_POPUP = 7;
    private static final byte SCREEN_ENEMY_TURN = 8;
    private static final byte SCREEN_WALK_ANIM = 9;
    private static final byte SCREEN_BATTLE = 10;
    private static final byte SCREEN_MENU = 16;
    private static final byte SCREEN_BRIEFING = 17;
    private static final byte SCREEN_DEBRIEFING = 18;
    private static final byte SCREEN_LOADING = 19;
    private static final byte SCREEN_ABOUT = 20;
    private static final byte SCREEN_CONTROLS = 21;
    private static final byte SCREEN_SETTINGS = 22;
    private static final byte SCREEN_ATTACK_ANIM = 23;
    private static final byte SCREEN_HOW_TO_PLAY = 24;

    // 弹窗/对话框的返回码
    private static final byte CODE_LEVEL_WON = 11;
    private static final byte CODE_LEVEL_LOST = 12;
    /**
     * CODE_QUIT_TO_MENU has the same value as SCREEN_SETTINGS, so the dialog handler tests
     * dlgCodeA against it before assigning dlgCodeA to screen. CODE_LEVEL_WON and CODE_LEVEL_LOST
     * are likewise intercepted before dlgCodeB would become the screen.
     */
    private static final byte CODE_QUIT_TO_MENU = 22;

    /**
     * keyReleased() writes these values and updateInput() reads them. Each axis test in
     * updateInput() also accepts the matching diagonals, so a diagonal moves the cursor on both
     * axes.
     */
    private static final byte KEY_NONE = 0;
    private static final byte KEY_UP = 1;
    private static final byte KEY_DOWN = 2;
    private static final byte KEY_LEFT = 3;
    private static final byte KEY_RIGHT = 4;
    private static final byte KEY_UP_LEFT = 5;
    private static final byte KEY_UP_RIGHT = 6;
    private static final byte KEY_DOWN_LEFT = 7;
    private static final byte KEY_DOWN_RIGHT = 8;
    private static final byte KEY_SELECT = 9;

    /**
     * When this is true, drawStatus() repaints the bottom panel and then clears the flag. Cursor
     * moves and battle frames set it; otherwise the panel keeps whatever was last drawn.
     */
    boolean statusDirty;
    // 每个单位7字节：状态、兵种、x、y、兵力、经验、可移动标志；前21个为我方，后21个为敌方
    byte[] units;
    /**
     * One byte per map cell, indexed y * mapWidth + x: -1 is empty, -3 is the marker cell from the
     * level code, and any other value is the global unit index 0-41, where 21 and above are
     * enemies.
     */
    byte[] occupancy;
    /**
     * Scratch grid shared by several searches. A value of 1 marks a free cell the selected unit
     * can move to, and -2 marks a cell holding an opposing unit in attack range. tryAutoMove()
     * reuses the grid for distances from targetIdx.
     */
    byte[] reachMap;
    /**
     * Holds the union of the free cells that ready player units can reach. buyUnits() builds it,
     * and highlight points at it while a bought unit is being placed.
     */
    byte[] buyMask;
    /**
     * Route of the current walk: the first half holds x coordinates and the second half the
     * matching y coordinates, ordered from the first step to the destination.
     */
    byte[] path;
    int mapWidth;
    int mapHeight;
    /**
     * Up to three icon ids, which index iconImages, shown as the right-hand action column.
     * iconCount says how many entries are live and iconSel which one is selected.
     */
    byte[] hudIcons;
    String[] menuItems;
    int menuIndex;
    int iconCount;
    int iconSel;
    byte mode;
    byte screen;
    /**
     * dlgCodeB is where the first dialog option or the popup OK leads, and dlgCodeA is where the
     * second dialog option leads. Each holds either a screen id or one of the CODE_ values.
     */
    byte dlgCodeA;
    byte dlgCodeB;
    /**
     * The screen restored when the shop closes or a bought unit is placed.
     */
    byte returnScreen;
    /**
     * The player unit limit tested by buyUnits(); loadLevel() sets it to 21, the number of player
     * slots.
     */
    int unitCap;
    int playerUnits;
    int enemyUnits;
    /**
     * Boot state read by run() and paint(): -10 shows the title image, 2 shows the splash image,
     * and 100 is normal play. run() moves either startup state to 100 after about a second.
     */
    int loadState = -10;
    /**
     * Set by loadLevel(); while it is false, buyUnits() refuses to open the shop.
     */
    boolean mapReady;
    String popupText;
    String dialogTitle;
    String dialogOk;
    String dialogCancel;
    /**
     * The shop rows are indexed by unit type 0-2 and give a sprite frame and a gold price. The
     * same frame is reused as the player soldier sprite in battle scenes.
     */
    static byte[] optionIcons = {18, 14, 15};
    static byte[] optionCosts = {20, 35, 40};
    /**
     * The grid that drawBoard() overlays: null, reachMap or buyMask itself. Because it is the same
     * array, later writes to reachMap show up without reassigning it.
     */
    static byte[] highlight = null;
    int shopSel;
    boolean shopDirty;
    boolean popupDirty;
    boolean dialogDirty;
    int dialogSel;
    /**
     * Asks the next game-mode paint() for one full board redraw before the current screen's own
     * drawing. Closing panels and the pause dialog set it.
     */
    boolean pendingRedraw;
    /**
     * Gold is earned as damage dealt to the enemy unit in each battle and spent in the shop. Level
     * 6 is won at 100.
     */
    int gold;
    /**
     * Round counter that goes up at the end of each enemy turn. The victory rules and the payment
     * prompts depend on it.
     */
    int turnNum;
    /**
     * Global index of the unit being acted on. This is the player's chosen unit, or during the
     * enemy turn the enemy picked by pickEnemyUnit(), which becomes -1 once no enemy is ready.
     */
    byte selUnit;
    /**
     * animStep counts the 0-3 sub-steps of 5 pixels inside one cell. pathIndex is the path entry
     * the walker is leaving, with -2 and -1 meaning it has not left its start cell yet.
     */
    static byte animStep;
    static byte pathIndex;
    /**
     * Frames of the enemy attack lead-in. paint() starts it at -1 and opens the battle when it
     * reaches 6.
     */
    static int moveTicks;
    /**
     * paint() flips this every 100 ms of gameClock. While it is true, the selected unit is drawn
     * one pixel lower.
     */
    static boolean blink;
    /**
     * Direction from the current path cell to the next one, -1, 0 or 1 on each axis. It is used to
     * slide the walking sprite between cells.
     */
    int stepDx;
    int stepDy;
    public long lastTick;
    /**
     * attackerIdx always holds a player unit and defenderIdx an enemy, whichever side started the
     * fight. swapSides is true when the enemy started.
     */
    int attackerIdx;
    int defenderIdx;
    /**
     * startBattle() fixes these amounts before the scene plays: dmgA is taken by the player unit
     * and dmgB by the enemy unit.
     */
    int dmgA;
    int dmgB;
    boolean swapSides;
    /**
     * Shuffled slot orders 0-9 for each side's soldiers. The soldier for strength point i stands
     * in slot rollOrder[i], so losses remove soldiers from scattered places.
     */
    static byte[] rollOrderA = new byte[10];
    static byte[] rollOrderB = new byte[10];
    /**
     * battlePhase runs from 0 to 4 and battleTick counts frames within the phase. roundDmg is the
     * damage shown by the hit phase about to start.
     */
    int battlePhase;
    int battleTick;
    int roundDmg;
    /**
     * Frames per battle phase. The two firing phases and the closing phase are fixed, while
     * drawBattleFrame() overwrites entries 2 and 3 with three frames per point of damage in every
     * battle.
     */
    static int[] phaseDurations = {8, 8, 0, 0, 16};
    /**
     * Flat map index of the objective cell, read from the level code's '9' section. Enemies with
     * nothing in reach walk toward it, and level 1 compares rows against it.
     */
    int targetIdx;
    /**
     * Raw character code taken from the level code's 'F' section. checkVictory() changes it in
     * levels 5 and 9, and drawBoard() chooses the marker sprite from it.
     */
    int tileVariant;
    /**
     * The player unit that findBestTarget() picked for the enemy to strike once its walk ends.
     */
    int lastAttackerId;
    int levelIndex;
    /**
     * Set when the action menu opens after a walk. Ending the action or attacking then marks the
     * unit as spent.
     */
    boolean undoAvail;
    /**
     * Set when an enemy walks to an attack position, so that the end of the walk starts the battle
     * instead of just ending the unit's move.
     */
    boolean attackPending;
    /**
     * Terrain multiplier per terrain type 0-6, applied to the unit standing there in battle power
     * and AI scores. Type 4 is 0 and can never be entered.
     */
    static int[] TERRAIN_FACTOR = {100, 120, 90, 150, 0, 200, 120};
    static int charWidth = 8;
    static int menuTextOffsetY = 10;
    static Sprite[] spriteFrames;
    static Image spriteSheet;
    static Image digitsImage;
    static Image dtdtyImage;
    Image titleImage = null;
    Image splashImage = null;
    Image[] iconImages = new Image[5];
    int helpScroll;
    int textScroll;
    public volatile Thread gameThread;
    public boolean running;
    /**
     * Milliseconds of play since start(), advanced only by updateClock(). The blink, animation and
     * input timers all compare against it.
     */
    public static long gameClock = 0L;
    public static long startTime;
    private long lastKeyTime;
    private MapView mapBuffer;
    LevelLoader levelData;
    public static long lastGameClock;
    public Hashtable imageCache;
    /**
     * Seeded from the clock at construction. It drives damage rolls, soldier shuffles and muzzle
     * flashes.
     */
    public Random rng;
    public int viewWidth;
    public int viewHeight;
    int campaignLevel;
    int viewX;
    int viewY;
    /**
     * Cursor position relative to the view, 0-8 across and 0-7 down. The map cell under it is
     * (viewX + cursorX, viewY + cursorY).
     */
    public int cursorX;
    public int cursorY;
    public byte keyAction;
    /**
     * Throttle stamp for updateInput(); keyReleased() zeroes it so each release is processed at
     * once. The next two fields time the unit animations and the blink.
     */
    public long lastMoveTime;
    public long lastAnimTime;
    public long lastBlinkTime;
    private static String[] contactInfo;
    private static String[] controlsText;
    private static String[] introTips;
    private static String[] soundLabels;
    private static String[][] storyPages;
    /**
     * One layout code per campaign level 0-9, parsed by loadLevel(). The first character picks the
     * .psm map resource, and the rest lists unit groups, the objective cell and a marker cell,
     * ending at 'X'.
     */
    private static String[] levelCodes = {
            "1_09385_152_6D1G1E2D3_X",
            "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X",
            "3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X",
            "2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X",
            "1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X",
            "4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X",
            "3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X",
            "2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X",
            "4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X",
            "3_0D4G5_2G3D308_37281_4011221324143061826_5345565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"
    };
    public Hashtable mapImages;
    MapRenderer renderer;
    /**
     * Toggled on the settings page. handleMusic() and playMusic() read it each frame.
     */
    boolean soundOn = true;
    Player music;
    /**
     * While this is true, paint() draws only the payment prompt and keyPressed() passes every key
     * to handleMsgKey().
     */
    static boolean msgShown = false;
    /**
     * Which prompt, 1-4, is active or was last triggered; it indexes smsTexts minus one. Resetting
     * it to 0 lets the prompts fire again.
     */
    static byte smsTarget = 0;
    /**
     * Number of characters per wrapped line in drawMessage().
     */
    static int msgCharLimit = 9;
    /**
     * The highest prompt already paid for in this session. checkPaid() consults it before opening
     * the record store.
     */
    static int paidLevel = 0;
    /**
     * Bounds used by drawMessage(): the prompt's option labels are anchored to the bottom corners
     * of this box.
     */
    int clipWidth = 176;
    int clipHeight = 208;
    int msgTop = 40;
    /**
     * Prompt texts shown by drawMessage(), selected by smsTarget minus one.
     */
    String[] smsTexts = {
            "\u6b32\u77e5\u84dd\u5929\u519b\u600e\u4e48\u63a8\u7ffb\u66b4\u541b\u864e\u7259\u738b\u7684\u7edf\u6cbb\uff1f\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u597d\u6837\u7684\uff0c\u4f60\u8fc7\u4e86\u7b2c\u4e00\u5173\uff01\u60f3\u7a81\u7834\u7b2c\u4e8c\u5173\u8bf7\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u597d\u6837\u7684\uff0c\u4f60\u8fc7\u4e86\u8fd9\u5173\uff01\u60f3\u7a81\u7834\u7b2c5\u5173\u8bf7\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u6b32\u77e5\u84dd\u5929\u519b\u600e\u4e48\u63a8\u7ffb\u66b4\u541b\u864e\u7259\u738b\u7684\u7edf\u6cbb\uff0c\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u901a\u5173"
    };
    private static MessageConnection smsConn;

    /**
     * Only allocates state and prepares the music player. Images, text tables, sprite data and the
     * menu come later from loadAssets(), which paint() depends on, and the thread comes from
     * start(). units holds 42 slots of 7 bytes.
     */
    public GameScreen() {
        loadMusic();
        statusDirty = true;
        units = new byte[294];
        occupancy = null;
        reachMap = null;
        buyMask = null;
        path = null;
        mapWidth = 0;
        mapHeight = 0;
        hudIcons = new byte[3];
        iconCount = 1;
        iconSel = 0;
        dlgCodeA = 0;
        dlgCodeB = 0;
        returnScreen = 0;
        unitCap = 0;
        mapReady = false;
        popupText = null;
        dialogTitle = null;
        pendingRedraw = false;
        selUnit = 0;
        lastTick = 0L;
        levelIndex = 0;
        undoAvail = false;
        attackPending = false;
        gameThread = null;
        mapBuffer = new MapView();
        levelData = null;
        rng = new Random(System.currentTimeMillis());
        viewWidth = 176;
        viewHeight = 220;
        campaignLevel = 0;
        viewX = 0;
        viewY = 0;
        cursorX = 0;
        cursorY = 0;
        keyAction = KEY_NONE;
        lastMoveTime = 0L;
        lastAnimTime = 0L;
        lastBlinkTime = 0L;
        renderer = new MapRenderer();
    }

    /**
     * Must run before the canvas is painted. It sets the static MapRenderer back-reference, fills
     * the image caches, loads the sprite rectangles that every drawSpriteFrame() call indexes and
     * the HUD icons selected by hudIcons values 0-4, loads the text tables, and then opens the
     * main menu.
     */
    public final void loadAssets() {
        setFullScreenMode(true);
        MapRenderer.game = this;
        imageCache = new Hashtable();
        mapImages = new Hashtable();

        loadSpriteSheet("/gfx.obj");
        spriteFrames = new Sprite[128];
        renderer.loadSprites("/ingame.png", spriteFrames);
        spriteSheet = loadImage("/ingame.png");
        digitsImage = loadImage("/digits.png");
        dtdtyImage = loadImage("/dtdty.png");
        titleImage = loadImage("/m.png");

        // A failed load leaves this icon and the later ones null.
        try {
            iconImages[0] = Image.createImage("/00.png");
            iconImages[1] = Image.createImage("/01.png");
            iconImages[2] = Image.createImage("/02.png");
            iconImages[3] = Image.createImage("/03.png");
            iconImages[4] = Image.createImage("/04.png");
        } catch (IOException e) {
        }

        mode = MODE_MENU;
        screen = SCREEN_MENU;

        loadStrings();
        buildMenu();
    }

    /**
     * Adds the wall-clock time elapsed since the last call to gameClock. For example, with
     * lastGameClock at 1000 and 1200 ms elapsed since startTime, gameClock grows by 200 and
     * lastGameClock becomes 1200.
     */
    private final void updateClock() {
        long delta = 0L;
        long now = System.currentTimeMillis() - startTime;
        if (lastGameClock != now) {
            delta = now - lastGameClock;
            gameClock = gameClock + delta;
            lastGameClock = now;
        }
    }

    /**
     * Loops until running is cleared. Each startup state waits a second, repaints and switches to
     * normal play. After that, each pass advances input and the clock, requests one repaint, and
     * blocks in wait() until paint() calls notify(), so the loop runs once per painted frame.
     */
    public final void run() {
        while (this.running) {
            // Music is started or stopped on every pass, including during startup.
            this.handleMusic();
            if (loadState == -10) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                this.repaint();
                loadState = 100;
            } else if (loadState == 2) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                this.repaint();
                loadState = 100;
            } else {
                this.tick();
                this.updateClock();
                // The lock is held from repaint() through wait(). Because paint() is synchronized
                // too, its notify() cannot arrive before this thread is waiting.
                synchronized (this) {
                    this.repaint();
                    try {
                        this.wait();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Lets a key state still pending in keyAction reach updateInput() from the worker thread.
     * keyReleased() normally consumes it first and resets it to KEY_NONE.
     */
    public final synchronized void tick() {
        if (this.mode == MODE_GAME) {
            this.updateInput();
        }
    }

    /**
     * Draws the visible 9×8 window of 20-pixel cells starting at map cell (viewX, viewY): tiles,
     * highlight overlay, units with their strength, the marker cell, the cursor and the HUD
     * column. The occupancy reads assume that viewX + 9 and viewY + 8 stay inside the map, as
     * centerView() and the cursor code keep them.
     */
    final void drawBoard(Graphics g) {
        viewHeight = 150;
        renderer.drawTileMap(mapBuffer, viewX * 20, viewY * 20, 0, 0, 176, 220, g);

        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 9; c++) {
                // Any nonzero highlight value is shaded, so both movable cells (1) and attackable
                // cells (-2) of reachMap appear.
                if (null != highlight && 0 != highlight[(viewY + r) * mapWidth + viewX + c]) {
                    drawSpriteAt(g, 31, c * 20, r * 20, 20, 20);
                }
                byte occ = occupancy[(viewY + r) * mapWidth + viewX + c];
                if (-1 != occ) {
                    int yOff = 0;
                    // The selected unit bobs down one pixel on alternate blink states while it is
                    // choosing a move or an attack, or is about to strike.
                    if (occ == selUnit && (screen == SCREEN_ATTACK_ANIM || screen == SCREEN_MOVE_SELECT
                            || screen == SCREEN_ATTACK_SELECT || screen == SCREEN_ACTION_MENU) && blink) {
                        yOff++;
                    }

                    int base = occ * 7;
                    int iconFrame = 117;
                    // The value -3 marks the level's marker cell; tileVariant 82 switches it to
                    // sprite 117.
                    if (-3 == occ) {
                        if (82 != tileVariant) {
                            iconFrame = 116;
                        }
                        drawSpriteAt(g, iconFrame, c * 20, r * 20 + yOff, 20, 20);
                    } else {
                        // A unit is drawn with its ready or spent sprite, where state 2 means it
                        // has acted, and with its strength from byte 4. Indexes 21 and above get
                        // the enemy sprites and the left-hand digit placement.
                        drawUnitInfo(g, unitFrame(units[base + 1], units[base + 0] != 2, occ >= 21),
                                c * 20, r * 20 + yOff, 20, 20, units[base + 4], occ >= 21);
                    }
                }
            }
        }

        // 光标
        if (screen != SCREEN_WALK_ANIM && screen != SCREEN_ACTION_MENU && screen != SCREEN_ENEMY_TURN) {
            // Sprite 125 is the attack-targeting cursor. The cursor is hidden while a unit walks,
            // while the action menu is open and during the enemy turn.
            int cursorFrame = 30;
            if (screen == SCREEN_ATTACK_SELECT) {
                cursorFrame = 125;
            }
            drawSpriteAt(g, cursorFrame, cursorX * 20, cursorY * 20, 20, 20);
        }

        drawHud(g);
    }

    /**
     * Under the object lock, it first runs the payment gate, then the boot images, and then in
     * normal play it both draws the current screen and drives timed logic. The enemy AI, walk and
     * attack animations and battle frames all advance here, paced by gameClock. It ends with
     * notify() to release the run loop.
     */
    public final synchronized void paint(Graphics g) {
        // While a payment prompt is open, nothing else is drawn.
        if (msgShown) {
            drawMessage(g, smsTarget);
        } else if (smsTarget != 1 && turnNum == 0 && screen == SCREEN_ENEMY_TURN && campaignLevel == 0) {
            // Each prompt fires once per smsTarget value. The first fires at turn 0 of level 0
            // when the enemy turn starts, and the others when turnNum reaches 1, 4 and 8 in any
            // level. A frame that triggers a prompt draws nothing else, and if checkPaid() reports
            // the level as paid, only smsTarget changes and play continues on the next frame.
            smsTarget = 1;
            if (!checkPaid(smsTarget)) {
                msgShown = true;
            }
        } else if (smsTarget != 2 && turnNum == 1) {
            smsTarget = 2;
            if (!checkPaid(smsTarget)) {
                msgShown = true;
            }
        } else if (smsTarget != 3 && turnNum == 4) {
            smsTarget = 3;
            if (!checkPaid(smsTarget)) {
                msgShown = true;
            }
        } else if (smsTarget != 4 && turnNum == 8) {
            smsTarget = 4;
            if (!checkPaid(smsTarget)) {
                msgShown = true;
            }
        } else {
            switch (loadState) {
                case -10:
                    g.drawImage(titleImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0);
                    break;

                case 2:
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 220);
                    g.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0);
                    break;

                case 100: {
                    g.setClip(0, 0, 176, 220);

                    // Toggles at most once per 100 ms, however often paint() runs.
                    if (gameClock - lastBlinkTime >= 100L) {
                        lastBlinkTime = gameClock;
                        blink = !blink;
                    }

                    if (this.mode == MODE_GAME) {
                        // A full redraw happens once per request; the screen-specific drawing
                        // below then paints over it.
                        if (pendingRedraw) {
                            pendingRedraw = false;
                            drawBoard(g);
                            viewHeight = 182;
                        }

                        // The enemy turn plays one unit per frame. Each paint picks the strongest
                        // ready enemy, which then attacks, walks toward a target or the objective,
                        // or is marked spent.
                        if (this.screen == SCREEN_ENEMY_TURN) {
                            selUnit = pickEnemyUnit();
                            if (-1 == selUnit) {
                                // 敌方回合结束，恢复所有单位，我方单位在特定地形上回复兵力
                                for (int i = 0; i < 294; i += 7) {
                                    // Every live unit of both sides returns to state 1, ready.
                                    // Only player slots, at byte offsets below 147, regain
                                    // strength.
                                    if (units[i] != 0) {
                                        units[i] = 1;
                                        if (i < 147) {
                                            int tile = levelData.terrainAt(units[i + 2], units[i + 3]);
                                            byte hp = units[i + 4];
                                            // Regeneration example: strength 6 on terrain 5
                                            // becomes 6 + 3 = 9, and strength 8 on terrain 6
                                            // becomes 8 + 2 = 10. Strength 1 on terrain 5 and
                                            // strength 3 on terrain 6 each gain exactly 1, and the
                                            // result is capped at 10.
                                            if (tile == 5) {
                                                if (1 == hp) {
                                                    hp++;
                                                } else {
                                                    hp += hp >> 1;
                                                }
                                            }
                                            if (tile == 6) {
                                                if (hp < 4) {
                                                    hp++;
                                                } else {
                                                    hp += hp >> 2;
                                                }
                                            }
                                            if (10 < hp) {
                                                hp = 10;
                                            }
                                            units[i + 4] = hp;
                                        }
                                    }
                                }
                                // Victory is checked only here, once per round after the enemy has
                                // moved.
                                turnNum++;
                                if (!checkVictory()) {
                                    pendingRedraw = true;
                                    clampView();
                                    // The round popup returns to SCREEN_IDLE when dismissed, which
                                    // hands control back to the player.
                                    showPopup(SCREEN_IDLE, "   \u56de\u5408" + turnNum);
                                }
                            } else {
                                int idx = selUnit * 7;
                                byte unitX = units[idx + 2];
                                byte unitY = units[idx + 3];
                                // With a target already in range, the lead-in animation plays and
                                // the view moves to follow this unit.
                                if (0 != markReachable(selUnit, unitX, unitY, true)) {
                                    moveTicks = -1;
                                    screen = SCREEN_ATTACK_ANIM;
                                    centerView(unitX, unitY);
                                } else {
                                    // Otherwise it looks for the best cell to attack from.
                                    // attackPending makes the walk end in startBattle().
                                    int target = findBestTarget();
                                    if (-1 != target) {
                                        startMove(selUnit, target % mapWidth, target / mapWidth);
                                        attackPending = true;
                                    } else if (0 == units[idx + 6]) {
                                        // A unit whose mobile flag is 0 never walks and is marked
                                        // spent.
                                        units[idx + 0] = 2;
                                    } else if (!tryAutoMove(unitX, unitY)) {
                                        // A mobile unit heads toward targetIdx; if no reachable
                                        // cell carries a distance label, it is marked spent
                                        // instead.
                                        units[idx + 0] = 2;
                                    }
                                }
                            }
                        } else if (this.screen == SCREEN_BATTLE) {
                            // 战斗结果动画
                            if (gameClock - lastTick >= 50L) {
                                lastTick = gameClock;
                                // Battle frames run every 50 ms, twice the rate of the other
                                // animations. statusDirty is set because the battle tiles extend
                                // below y 150 into the panel area.
                                drawBattleFrame(g);
                                statusDirty = true;
                            }
                        } else if (this.screen == SCREEN_ATTACK_ANIM) {
                            // 攻击动画
                            if (gameClock - lastAnimTime >= 100L) {
                                lastAnimTime = gameClock;
                                // moveTicks goes from -1 to 6 in seven steps of 100 ms, about 0.7
                                // s of bobbing. The enemy then strikes the weakest player unit in
                                // range.
                                moveTicks++;
                                drawBoard(g);
                                if (moveTicks == 6) {
                                    startBattle(findWeakestTarget(), selUnit, true);
                                }
                            }
                        } else if (this.screen == SCREEN_WALK_ANIM) {
                            // 移动动画
                            if (gameClock - lastAnimTime >= 100L) {
                                lastAnimTime = gameClock;
                                // Every 100 ms the walker advances a quarter cell, 5 pixels, and
                                // every fourth sub-step it enters the next path cell.
                                animStep++;
                                int idx = selUnit * 7;
                                byte pathX = units[idx + 2];
                                byte pathY = units[idx + 3];
                                // A pathIndex below 0 means the unit is still on its start cell,
                                // whose coordinates are still held in units.
                                if (pathIndex >= 0) {
                                    pathX = path[pathIndex];
                                    pathY = path[pathIndex + (path.length >> 1)];
                                }

                                // On the first tick after startMove(), pathIndex becomes -1 and no
                                // path entry is read, so the walker stays on its start cell while
                                // the first direction is set below.
                                if (4 == animStep) {
                                    animStep = 0;
                                    pathIndex++;
                                    if (-1 != pathIndex) {
                                        pathX = path[pathIndex];
                                        pathY = path[pathIndex + (path.length >> 1)];
                                    }

                                    // Reaching the last path entry ends the walk. With an empty
                                    // path, pathIndex -1 already equals (0 >> 1) - 1, so the unit
                                    // finishes where it stood.
                                    if (pathIndex == (path.length >> 1) - 1) {
                                        // 已到达目标格
                                        occupancy[pathY * mapWidth + pathX] = selUnit;
                                        units[idx + 2] = pathX;
                                        units[idx + 3] = pathY;
                                        // A player unit that can still reach an enemy gets a
                                        // two-icon action menu, attack (1) and end (3); otherwise
                                        // it is spent.
                                        if (idx < 147) {
                                            if (0 != markReachable(selUnit, pathX, pathY, true)) {
                                                hudIcons[0] = 1;
                                                hudIcons[1] = 3;
                                                setHudCount(2);
                                                highlight = reachMap;
                                                pendingRedraw = true;
                                                undoAvail = true;
                                                screen = SCREEN_ACTION_MENU;
                                            } else {
                                                units[idx + 0] = 2;
                                                screen = SCREEN_IDLE;
                                            }
                                        } else if (attackPending) {
                                            attackPending = false;
                                            startBattle(lastAttackerId, selUnit, true);
                                        } else {
                                            screen = SCREEN_ENEMY_TURN;
                                            units[idx + 0] = 2;
                                        }
                                    } else {
                                        // 取下一格方向差值，用于视口滚动及插值渲染
                                        byte nextX = path[pathIndex + 1];
                                        byte nextY = path[pathIndex + 1 + (path.length >> 1)];
                                        stepDx = nextX - pathX;
                                        stepDy = nextY - pathY;
                                        // The view scrolls one cell whenever the next cell would
                                        // leave the 9×8 window.
                                        if (nextX < viewX) {
                                            viewX--;
                                        }
                                        if (nextY < viewY) {
                                            viewY--;
                                        }
                                        if (nextX >= viewX + 9) {
                                            viewX++;
                                        }
                                        if (nextY >= viewY + 8) {
                                            viewY++;
                                        }
                                    }
                                }

                                // During the walk, occupancy does not hold the walker, so the
                                // board is drawn without it and the walker is drawn on top at its
                                // interpolated position. For example, pathX - viewX = 3, stepDx =
                                // 1 and animStep = 2 give x = 60 + 10 = 70.
                                drawBoard(g);
                                drawUnitInfo(g, unitFrame(units[idx + 1], true, idx >= 147),
                                        (pathX - viewX) * 20 + stepDx * (animStep * 20 / 4),
                                        (pathY - viewY) * 20 + stepDy * (animStep * 20 / 4),
                                        20, 20, units[idx + 4], idx >= 147);
                            }
                        } else if (this.screen != SCREEN_IDLE && this.screen != SCREEN_MOVE_SELECT
                                && this.screen != SCREEN_ATTACK_SELECT && this.screen != SCREEN_PLACE_UNIT) {
                            // These panels draw only when their dirty flag is set, so each
                            // repaints once over the last board frame rather than every frame.
                            if (this.screen == SCREEN_SHOP) {
                                drawShop(g);
                            } else if (this.screen == SCREEN_DIALOG) {
                                drawDialog(g);
                            } else if (this.screen == SCREEN_POPUP) {
                                drawPopup(g);
                            } else if (this.screen == SCREEN_ACTION_MENU) {
                                drawBoard(g);
                                drawHud(g);
                            }
                        } else {
                            drawBoard(g);
                        }

                        // viewHeight goes back to 182 before the status panel is drawn, since
                        // drawBoard() set it to 150.
                        viewHeight = 182;
                        drawStatus(g);
                    } else {
                        viewHeight = 182;
                        // Briefing and debriefing share drawStoryPage(); the remaining menu-mode
                        // screens are handled here.
                        if (this.screen != SCREEN_DEBRIEFING && this.screen != SCREEN_BRIEFING) {
                            if (this.screen == SCREEN_MENU) {
                                drawMenu(g);
                            } else if (this.screen == SCREEN_LOADING) {
                                drawLoading(g);
                            } else if (this.screen == SCREEN_ABOUT) {
                                g.setColor(0);
                                g.fillRect(0, 0, 176, 220);
                                g.setColor(255, 255, 255);
                                drawHelpPage(g, contactInfo, 0);
                            } else if (this.screen == SCREEN_CONTROLS) {
                                drawTextPage(g, controlsText, helpScroll);
                            } else if (this.screen == SCREEN_HOW_TO_PLAY) {
                                drawTextPage(g, introTips, helpScroll);
                            } else if (this.screen == SCREEN_SETTINGS) {
                                drawPanel(g, soundLabels, 0);
                                // 显示当前开关状态
                                g.setColor(255, 255, 0);
                                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                if (soundOn) {
                                    g.drawString("\u58f0\u97f3      \u5f00", 58, 80, 0);
                                } else {
                                    g.drawString("\u58f0\u97f3      \u5173", 58, 80, 0);
                                }
                            }
                        } else {
                            drawStoryPage(g);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // 通知主线程 paint() 已完成
        this.notify();
    }

    /**
     * Sets running before the thread starts so that its loop condition holds. startTime becomes
     * the zero point for updateClock().
     */
    final synchronized void start() {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
        startTime = System.currentTimeMillis();
        gameClock = 0L;
        lastGameClock = 0L;
    }

    /**
     * Returns the cached image for a resource path, loading and caching it on first use.
     * unloadLevelImages() drops selected entries so that the next call reloads them.
     */
    public final Image loadImage(String name) {
        Image image;
        if ((image = (Image) this.imageCache.get(name)) == null) {
            try {
                image = Image.createImage(name);
            } catch (IOException e) {
            }
            this.imageCache.put(name, image);
            return image;
        }
        return image;
    }

    /**
     * Reads a sprite-rectangle index. It skips a leading string, reads a sheet count, then for
     * each sheet a name and a frame count followed by five ints per frame (id, x, y, width,
     * height). Each sheet's frames go into a Hashtable keyed by Integer id, stored in mapImages
     * under the name with its last four characters replaced by .png and a slash added in front, so
     * "units.dat" becomes "/units.png".
     */
    public final void loadSpriteSheet(String name) {
        DataInputStream in = null;
        try {
            // Earlier sheets are discarded, so a second call replaces the index rather than
            // merging into it.
            this.mapImages.clear();
            InputStream is = this.getClass().getResourceAsStream(name);
            in = new DataInputStream(is);
            renderer.readString(in);
            int sheets = renderer.readSwappedInt(in);
            for (int i = 0; i != sheets; i++) {
                Hashtable spriteMap = new Hashtable();
                String sheetName = renderer.readString(in);
                int frames = renderer.readSwappedInt(in);
                for (int j = 0; j != frames; j++) {
                    int id = renderer.readSwappedInt(in);
                    int x = renderer.readSwappedInt(in);
                    int y = renderer.readSwappedInt(in);
                    int w = renderer.readSwappedInt(in);
                    int h = renderer.readSwappedInt(in);
                    spriteMap.put(new Integer(id), new Sprite(x, y, w, h));
                }
                String key = "/" + sheetName.substring(0, sheetName.length() - 4) + ".png";
                this.mapImages.put(key, spriteMap);
            }
        } catch (IOException e) {
            // A read failure is only logged; sheets read before the failure stay in mapImages.
            System.err.println(e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Key codes 10 and 9, the FIRE game action, the 5 key and code -6 all count as confirm, both
     * in menus and as KEY_SELECT on the map.
     */
    final boolean isMenuKey(int keyCode, int action) {
        return keyCode == 10 || keyCode == 9 || action == FIRE || keyCode == KEY_NUM5 || keyCode == -6;
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (msgShown) {
            handleMsgKey(keyCode);
            return;
        }
        // Milliseconds since the last setScreen(). On story pages, keys are ignored until more
        // than a second has passed.
        int sinceScreen = (int) Math.abs(gameClock - lastKeyTime);
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }

        if (this.mode == MODE_GAME) {
            // The * key opens the shop only from the idle map screen.
            if (keyCode == KEY_STAR && this.screen == SCREEN_IDLE) {
                this.buyUnits();
            }
            // The 7 key or -7 pauses from the four cursor-driven screens. The first dialog option
            // returns to the current screen, and the second (CODE_QUIT_TO_MENU) leaves for the
            // menu.
            if ((keyCode == KEY_NUM7 || keyCode == -7) && (SCREEN_IDLE == this.screen || SCREEN_MOVE_SELECT == this.screen
                    || SCREEN_ATTACK_SELECT == this.screen || SCREEN_PLACE_UNIT == this.screen)) {
                this.stopMusic();
                this.showDialog(CODE_QUIT_TO_MENU, this.screen, "暂停", "回游戏", "回菜单");
                pendingRedraw = true;
                return;
            }
        } else if (this.screen == SCREEN_ABOUT) {
            if (keyCode == -7) {
                this.setScreen(SCREEN_MENU);
                return;
            }
        } else if (this.screen == SCREEN_SETTINGS) {
            if (keyCode == -7 || keyCode == -6) {
                this.setScreen(SCREEN_MENU);
                return;
            }
        } else if (this.screen == SCREEN_HOW_TO_PLAY) {
            if (keyCode == -7) {
                this.setScreen(SCREEN_MENU);
                return;
            }
        } else if (this.screen == SCREEN_CONTROLS) {
            if (keyCode == -7) {
                this.setScreen(SCREEN_MENU);
                return;
            }
        } else if (this.screen != SCREEN_BRIEFING && this.screen != SCREEN_DEBRIEFING || sinceScreen <= 1000) {
            // This branch is reached by the menu and loading screens. Briefing and debriefing
            // pages reach it only within a second of the last setScreen(), and then nothing
            // happens.
            if (this.screen == SCREEN_MENU) {
                // Left and right cycle through the menu labels with wrap-around; up and down only
                // step levelIndex within 0-9.
                if (LEFT == action) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = menuItems.length - 1;
                    }
                } else if (RIGHT == action) {
                    this.menuIndex++;
                    if (this.menuIndex >= menuItems.length) {
                        this.menuIndex = 0;
                    }
                } else if (DOWN == action) {
                    if (9 != this.levelIndex) {
                        this.levelIndex++;
                    }
                } else if (UP == action && 0 != this.levelIndex) {
                    this.levelIndex--;
                }
                // Choices are matched by their label text, so the order of menuItems, which
                // buildMenu() varies, does not matter.
                if (this.isMenuKey(keyCode, action)) {
                    if (this.menuItems[this.menuIndex].equals("开始游戏")) {
                        // This choice starts the campaign from level 0; the next choice continues
                        // from the level stored by SaveData.
                        this.campaignLevel = 0;
                        this.unloadLevelImages();
                        this.showTransition();
                        this.screen = SCREEN_BRIEFING;
                        this.playMusic();
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("载入游戏")) {
                        this.campaignLevel = SaveData.readLevel();
                        this.unloadLevelImages();
                        this.showTransition();
                        this.screen = SCREEN_BRIEFING;
                        this.playMusic();
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("关于")) {
                        this.setScreen(SCREEN_ABOUT);
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("按键信息")) {
                        this.setScreen(SCREEN_CONTROLS);
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("游戏玩法")) {
                        this.setScreen(SCREEN_HOW_TO_PLAY);
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("设置")) {
                        this.setScreen(SCREEN_SETTINGS);
                        return;
                    }
                    if (this.menuItems[this.menuIndex].equals("退出")) {
                        try {
                            Solvafen.getInstance().notifyDestroyed();
                            return;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            // On briefing and debriefing pages, up and down scroll the text. drawStoryPage()
            // clamps the upper bound when drawing.
            if (action == UP && 0 != this.textScroll) {
                this.textScroll--;
            }
            if (action == DOWN) {
                this.textScroll++;
            }

            if (this.isMenuKey(keyCode, action) && this.screen == SCREEN_BRIEFING) {
                // Confirming a briefing loads the level and switches to map play. The briefing
                // header image is dropped from the cache to free memory.
                this.loadLevel();
                if (this.imageCache.containsKey("/briefing.png")) {
                    this.imageCache.remove("/briefing.png");
                }
                mode = MODE_GAME;
                this.screen = SCREEN_IDLE;
                return;
            }

            if (this.isMenuKey(keyCode, action) && this.screen == SCREEN_DEBRIEFING) {
                // Level 9 is the last of the ten codes, so its debriefing returns to the menu;
                // otherwise the next level's briefing follows.
                if (9 == this.campaignLevel) {
                    this.unloadLevelImages();
                    this.showLoading();
                    this.setScreen(SCREEN_MENU);
                    return;
                }
                this.campaignLevel++;
                this.setScreen(SCREEN_BRIEFING);
                return;
            }
        }

        // On the settings page, -3 and -4 toggle sound. The page branch above returns only for -7
        // and -6, so these keys reach here.
        if (this.screen == SCREEN_SETTINGS && (keyCode == -3 || keyCode == -4)) {
            this.soundOn = !this.soundOn;
        }
    }

    /**
     * Turns the released key into one keyAction and processes it at once. Game actions give the
     * four directions, number keys 1, 2, 3, 4, 6, 8 and 9 override them with directions that
     * include three diagonals, and confirm keys override both.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }

        if (this.mode == MODE_GAME) {
            switch (action) {
                case UP:
                    this.keyAction = KEY_UP;
                    break;
                case LEFT:
                    this.keyAction = KEY_LEFT;
                    break;
                case RIGHT:
                    this.keyAction = KEY_RIGHT;
                    break;
                case DOWN:
                    this.keyAction = KEY_DOWN;
                    break;
                default:
                    break;
            }

            switch (keyCode) {
                case KEY_NUM1:
                    this.keyAction = KEY_UP_LEFT;
                    break;
                case KEY_NUM2:
                    this.keyAction = KEY_UP;
                    break;
                case KEY_NUM3:
                    this.keyAction = KEY_UP_RIGHT;
                    break;
                case KEY_NUM4:
                    this.keyAction = KEY_LEFT;
                    break;
                case KEY_NUM6:
                    this.keyAction = KEY_RIGHT;
                    break;
                case KEY_NUM8:
                    this.keyAction = KEY_DOWN;
                    break;
                case KEY_NUM9:
                    this.keyAction = KEY_DOWN_RIGHT;
                    break;
                default:
                    break;
            }

            if (this.isMenuKey(keyCode, action)) {
                this.keyAction = KEY_SELECT;
            }

            // Zeroing lastMoveTime lets updateInput()'s 150 ms throttle pass. keyAction is cleared
            // afterwards, so each release acts once.
            this.lastMoveTime = 0L;
            this.updateInput();
        }

        this.keyAction = KEY_NONE;
    }

    /**
     * The load option is listed first only when SaveData holds a level above 0, and the selection
     * resets to the first label.
     */
    final void buildMenu() {
        if (SaveData.readLevel() != 0) {
            this.menuItems = new String[]{"载入游戏", "开始游戏", "设置", "按键信息", "游戏玩法", "关于", "退出"};
        } else {
            this.menuItems = new String[]{"开始游戏", "设置", "按键信息", "游戏玩法", "关于", "退出"};
        }
        this.menuIndex = 0;
    }

    /**
     * Switches to a menu-mode screen. It records lastKeyTime for the story-page key guard,
     * rebuilds the menu so that a newly saved level adds the load option, forces MODE_MENU and
     * resets the story scroll.
     */
    final synchronized void setScreen(byte screen) {
        lastKeyTime = gameClock;
        if (screen == SCREEN_MENU) {
            this.buildMenu();
        }
        this.mode = MODE_MENU;
        this.textScroll = 0;
        this.screen = screen;
    }

    /**
     * Draws the cover and the current label centered at x 88 and y 176.
     */
    final void drawMenu(Graphics g) {
        g.drawImage(this.loadImage("/cover.png"), 0, 0, 0);
        drawText(g, this.menuItems[this.menuIndex], 0, 166, 88, menuTextOffsetY);
    }

    /**
     * Frees memory between phases. The cached cover, settings and briefing images and the map
     * view's sheet and off-screen buffer are released, and a collection is requested; loadImage()
     * reloads the images on their next use.
     */
    private final synchronized void unloadLevelImages() {
        if (this.imageCache.containsKey("/cover.png")) {
            this.imageCache.remove("/cover.png");
        }
        if (this.imageCache.containsKey("/set.png")) {
            this.imageCache.remove("/set.png");
        }
        if (this.imageCache.containsKey("/briefing.png")) {
            this.imageCache.remove("/briefing.png");
        }
        this.mapBuffer.sheet = null;
        this.mapBuffer.bufferGraphics = null;
        this.mapBuffer.buffer = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Shows the loading screen synchronously for a second, preloads the cover for the menu, then
     * restores the previous screen value. Callers switch to their real target afterwards.
     */
    private final void showLoading() {
        byte previous = this.screen;
        this.screen = SCREEN_LOADING;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        this.loadImage("/cover.png");
        this.updateClock();
        this.screen = previous;
    }

    /**
     * Works like showLoading(), but frees the cached images instead of preloading the cover.
     */
    private final void showTransition() {
        byte previous = this.screen;
        this.screen = SCREEN_LOADING;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        this.unloadLevelImages();
        this.updateClock();
        this.screen = previous;
    }

    /**
     * Converts one level-code character to its value: '0'-'9' give 0-9 and letters from 'A' give
     * 10 upward, so 'C' is 12 and 'G' is 16.
     */
    static final int hexDigit(int ch) {
        return ch < 65 ? ch - 48 : ch - 65 + 10;
    }

    /**
     * Builds the current campaign level. It records progress, clears all 42 unit slots, loads the
     * map named by the code's first character, and parses the rest into units, objective and
     * marker. It then fills occupancy, counts each side and places the view on player slot 0.
     */
    final void loadLevel() {
        if (this.campaignLevel > SaveData.readLevel()) {
            SaveData.writeLevel((byte) this.campaignLevel);
        }
        updateClock();
        for (int i = 0; i < 21; i++) {
            units[i * 7] = 0;
            units[147 + i * 7] = 0;
        }
        String code = levelCodes[this.campaignLevel];
        // The first character picks the resource; for example, a code starting with 3 loads
        // /3.psm.
        levelData = LevelLoader.load(this.getClass().getResourceAsStream("/" + code.charAt(0) + ".psm"));
        renderer.loadMap("/" + levelData.mapFile, mapBuffer);
        mapWidth = levelData.width;
        mapHeight = levelData.height;
        occupancy = new byte[mapWidth * mapHeight];
        for (int i = 0; i < occupancy.length; i++) {
            occupancy[i] = -1;
        }

        // 关卡码：数字开头为一组单位坐标，'9' 为目标格，'F' 为特殊格，'X' 结束
        int pos = 2;
        int ch = 0;
        while (88 != ch) {
            // A character below '9' starts a unit group g of 0-8: type is g % 3, the side is
            // player for g ≥ 6 and enemy below that, and the mobile flag is set for g ≥ 3. Hex x,y
            // pairs follow until an x position holds '_'. That read also consumed the next
            // character, so pos steps back one. For example, group 4 followed by 2 3 A 1 _ adds
            // mobile type-1 enemies at (2,3) and (10,1).
            if ((ch = code.charAt(pos++)) < 57) {
                ch -= 48;
                int type = ch % 3;
                int side = ch >= 6 ? 0 : 1;
                int mobile = ch >= 3 ? 1 : 0;
                char cx = code.charAt(pos++);
                char cy = code.charAt(pos++);
                do {
                    allocUnit(1, type, hexDigit(cx), hexDigit(cy), mobile, side);
                    cx = code.charAt(pos++);
                    cy = code.charAt(pos++);
                } while ('_' != cx);
                pos--;
                continue;
            }
            // A '9' gives the objective cell as one hex x,y pair.
            if (57 == ch) {
                char cx = code.charAt(pos++);
                char cy = code.charAt(pos++);
                int x = hexDigit(cx);
                this.targetIdx = hexDigit(cy) * this.mapWidth + x;
                continue;
            }
            // An 'F' gives a marker cell and one raw character kept as tileVariant. The cell is
            // set to -3, which the movement searches treat as blocked. Any other character, such
            // as a separating '_', is skipped.
            if (70 == ch) {
                char cx = code.charAt(pos++);
                char cy = code.charAt(pos++);
                this.tileVariant = code.charAt(pos++);
                int x = hexDigit(cx);
                int y = hexDigit(cy);
                this.occupancy[y * mapWidth + x] = -3;
            }
        }

        this.unitCap = 21;
        this.mapReady = true;
        this.reachMap = new byte[mapWidth * mapHeight];
        this.playerUnits = 0;
        this.enemyUnits = 0;
        // Player slot i gets occupancy value i and enemy slot i gets i + 21, matching the global
        // index used everywhere else.
        for (int i = 0; i < 21; i++) {
            int base = i * 7;
            if (this.units[base] != 0) {
                this.occupancy[this.units[base + 3] * mapWidth + this.units[base + 2]] = (byte) i;
                this.playerUnits++;
            }
            int enemyBase = base + 147;
            if (this.units[enemyBase] != 0) {
                this.occupancy[this.units[enemyBase + 3] * mapWidth + this.units[enemyBase + 2]] = (byte) (i + 21);
                this.enemyUnits++;
            }
        }

        // The view and cursor start on player slot 0, the first player unit parsed.
        byte startX = this.units[2];
        byte startY = this.units[3];
        this.viewX = 0;
        this.viewY = 0;
        this.centerView(startX, startY);
        this.cursorX = startX - this.viewX;
        this.cursorY = startY - this.viewY;
        this.clampView();
        this.gold = 0;
        this.turnNum = 0;
        highlight = null;
    }

    /**
     * Returns true and opens the result panel when the level is over. result is -1 to continue, 0
     * for a loss and 1 for a win. Losing every player unit loses and losing every enemy wins, and
     * each campaign level may then override this with its own rule. A win opens a popup that leads
     * to the debriefing, and a loss opens a dialog whose first option replays from the briefing
     * and whose second returns to the menu.
     */
    final boolean checkVictory() {
        int result = -1;
        int i = 0;
        if (0 == this.playerUnits) {
            result = 0;
        }
        if (0 == this.enemyUnits) {
            result = 1;
        }

        // Level 1 is won once any live player unit stands on a row above the objective's row.
        if (1 == this.campaignLevel) {
            for (; i < 147; i += 7) {
                if (this.units[i + 3] < this.targetIdx / this.mapWidth && this.units[i] != 0) {
                    result = 1;
                }
            }
        } else if (2 == this.campaignLevel) {
            // Level 2 is won when no enemy slot is live. With enemies left, it is lost only at
            // turn 7 and otherwise continues, replacing the generic outcomes.
            result = 1;
            for (i = 147; i < 294; i += 7) {
                if (this.units[i] != 0) {
                    result = 0;
                }
            }
            if (7 != this.turnNum && 0 == result) {
                result = -1;
            }
        } else if (3 == this.campaignLevel) {
            // Level 3 is won when a live player unit stands on cell (2,2).
            for (; i < 147; i += 7) {
                if (this.units[i + 3] == 2 && this.units[i + 2] == 2 && this.units[i + 0] != 0) {
                    result = 1;
                }
            }
        } else if (4 == this.campaignLevel && 0 != result) {
            // Level 4, unless the player has been wiped out, is won as long as no live enemy of
            // type 1 remains.
            result = 1;
            for (int j = 147; j < 294; j += 7) {
                if (this.units[j + 1] == 1 && this.units[j] != 0) {
                    result = -1;
                }
            }
        } else if (5 == this.campaignLevel) {
            // Level 5 is won at turn 9. It is lost if any enemy slot's stored coordinates are
            // (4,8), and that also switches the marker sprite through tileVariant 82.
            if (9 == this.turnNum) {
                result = 1;
            }
            for (int j = 147; j < 294; j += 7) {
                if (this.units[j + 3] == 8 && this.units[j + 2] == 4) {
                    result = 0;
                    this.tileVariant = 82;
                }
            }
        } else if (6 == this.campaignLevel) {
            // Level 6 is won by holding 100 gold.
            if (100 <= this.gold) {
                result = 1;
            }
        } else if (7 == this.campaignLevel) {
            // Level 7 is lost as soon as a live enemy reaches row 4 or above.
            for (int j = 147; j < 294; j += 7) {
                if (this.units[j + 3] <= 4 && this.units[j] != 0) {
                    result = 0;
                }
            }
        } else if (8 == this.campaignLevel) {
            // Level 8 is won by reaching turn 8.
            if (8 <= this.turnNum) {
                result = 1;
            }
        } else if (9 == this.campaignLevel) {
            // In level 9, a player unit on flat cell 52 records the hold by setting tileVariant to
            // 66, and an enemy there afterwards loses the level. From turn 12 on, the level is won
            // only if the hold was recorded.
            if (12 <= this.turnNum) {
                if (this.tileVariant == 66) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            byte occ;
            if ((occ = this.occupancy[52]) >= 0 && occ < 21) {
                this.tileVariant = 66;
            } else if (occ >= 21 && this.tileVariant == 66) {
                result = 0;
            }
        }

        if (-1 != result) {
            if (1 == result) {
                this.showPopup(CODE_LEVEL_WON, "继续执行任务");
            } else {
                this.showDialog(CODE_QUIT_TO_MENU, CODE_LEVEL_LOST, "任务失败", "重玩本关", "退回菜单");
            }
            this.pendingRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Each level owns two pages in storyPages: index 2 × level for the briefing and the next one
     * for the debriefing, so level 3's debriefing is page 7. textScroll is clamped so the 10-line
     * window never runs past the end, and to 0 for pages of 10 lines or fewer.
     */
    private final void drawStoryPage(Graphics g) {
        int page = this.campaignLevel << 1;
        if (this.screen == SCREEN_DEBRIEFING) {
            page++;
        }
        if (this.textScroll > storyPages[page].length - 10) {
            this.textScroll = storyPages[page].length - 10;
        }
        if (this.textScroll < 0) {
            this.textScroll = 0;
        }
        this.drawHelpPage(g, storyPages[page], this.textScroll);
    }

    private final void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        drawText(g, "加载中...", 0, 0, 88, 110);
    }

    private final void drawHelpPage(Graphics g, String[] lines, int scroll) {
        g.setColor(39321);
        g.fillRect(0, 0, 176, 32);
        g.drawImage(this.loadImage("/briefing.png"), 0, 0, 0);
        g.setColor(39321);
        g.fillRect(0, 32, 176, 220);
        this.drawFrame(g, 0, 32, 176, 220, true, true, true);

        for (int line = 0; line < 10; line++) {
            if (line + scroll < lines.length) {
                g.setColor(255, 255, 0);
                g.drawString(lines[line + scroll], 8, 39 + line * 18, 0);
            }
        }
    }

    /**
     * Uses the same background as drawHelpPage() and draws up to eleven centered lines in the
     * small bold font.
     */
    private final void drawTextPage(Graphics g, String[] lines, int scroll) {
        g.setColor(39321);
        g.fillRect(0, 0, 176, 32);
        g.drawImage(this.loadImage("/briefing.png"), 0, 0, 0);
        g.setColor(39321);
        g.fillRect(0, 32, 176, 220);
        this.drawFrame(g, 0, 32, 176, 220, true, true, true);

        for (int line = 0; line < 11; line++) {
            if (line + scroll < lines.length) {
                g.setColor(255, 255, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(lines[line], 88, 34 + line * 18, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Paints only the header image and an empty framed body; paint() draws the settings text over
     * it.
     */
    private final void drawPanel(Graphics g, String[] lines, int scroll) {
        g.setColor(39321);
        g.fillRect(0, 0, 176, 32);
        g.drawImage(this.loadImage("/briefing.png"), 0, 0, 0);
        g.setColor(39321);
        g.fillRect(0, 32, 176, 220);
        drawFrame(g, 0, 32, 176, 220, true, true, true);
    }

    /**
     * Fills the static text tables for the controls, how-to-play, about, settings and story
     * screens. storyPages holds two entries per campaign level, briefing first and then
     * debriefing.
     */
    final void loadStrings() {
        controlsText = new String[]{" \u53f3\u8f6f\u4ef6:\u83dc\u5355  \u5de6\u8f6f\u952e:\u786e\u5b9a",
                "\u4e0a\u65b9\u5411\u952e/2\u53f7\u952e:\u5411\u4e0a\u79fb\u52a8",
                " \u4e0b\u65b9\u5411\u952e/8\u53f7\u952e:\u5411\u4e0b\u79fb\u52a8",
                "\u5de6\u65b9\u5411\u952e/4\u53f7\u952e:\u5411\u5de6\u79fb\u52a8",
                "\u53f3\u65b9\u5411\u952e/6\u53f7\u952e:\u5411\u53f3\u79fb\u52a8",
                "\uff0a\u952e:\u8d2d\u4e70\u961f\u4f0d", "\u5267\u60c5\u4ecb\u7ecd:",
                "\u864e\u7259\u738b\u6b8b\u66b4\u4e0d\u4ec1 \u738b\u56fd\u56db",
                "\u5206\u4e94\u88c2 \u4e00\u652f\u4ee5\u84dd\u8863\u95fb\u540d\u7684",
                "\u519b\u961f\u5c55\u5f00\u4e86\u548c\u4ed6\u7684\u6218\u6597", ""};
        introTips = new String[]{"\u968f\u7740\u5173\u5361\u63a8\u8fdb\u73a9\u5bb6\u53ef\u63a7",
                "\u52363\u79cd\u4e0d\u540c\u7684\u90e8\u961f\u6e38\u620f",
                "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5c3d\u53ef\u80fd\u5927",
                "\u7684\u5229\u7528\u5730\u5f62 \u53ea\u6709\u5927\u70ae",
                "\u624d\u80fd\u8fdb\u884c1~3\u683c\u7684\u653b\u51fb", "\u5176\u4f59\u53ea\u80fd\u653b\u51fb1\u683c ",
                "\u6309*\u952e\u6253\u5f00\u8d2d\u4e70\u754c\u9762 \u53ef",
                "\u5229\u7528\u94b1\u5e01\u8d2d\u4e70\u65b0\u7684\u90e8\u961f",
                "\u79d8\u7c4d:\u5728\u80fd\u653b\u51fb\u654c\u90e8\u961f\u65f6\u53ef",
                "\u5168\u5c4f\u5e55\u653b\u51fb,\u8c28\u614e\u4f7f\u7528!", ""};
        contactInfo = new String[]{"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "STUDIO.EXAMPLE", "\u7535\u8bdd\uff1a",
                "00-0000-00000000", "QQ\uff1a", "10000000", "10000001", "Email\uff1a", "service@studio.example"};
        soundLabels = new String[]{"          \u8bbe\u7f6e", "    \u58f0\u97f3     \u5f00", "    \u58f0\u97f3     \u5173"};
        storyPages = new String[][]{{"\u7b2c\u4e00\u5173\uff1a\u8d77\u4e49", "\u963f\u7c73\u6d1b\u4e9a\u738b\u56fd\u7684\u864e",
                "\u7259\u738b\u6b8b\u66b4\u4e0d\u4ec1\uff0c\u4efb", "\u4eba\u552f\u4eb2\uff0c\u738b\u56fd\u9677\u4e8e",
                "\u56db\u5206\u4e94\u88c2\u7684\u8fb9\u7f18\uff0c", "\u6c11\u4e0d\u804a\u751f\u3002\u4e8e\u662f\u4e49",
                "\u519b\u56db\u8d77\uff0c\u5176\u4e2d\u4e00\u652f", "\u4ee5\u84dd\u8863\u95fb\u540d\uff0c\u4e16\u4eba",
                "\u79f0\u4e4b\u4e3a\u201c\u84dd\u5929\u519b\u201d\u3002", "", "", "", "", "", "", "", ""},
                {"\u527f\u706d\u4e86\u51e0\u80a1\u5371\u5bb3\u5730\u65b9",
                "\u7684\u738b\u56fd\u519b\u52bf\u5229\u540e\uff0c", "\u84dd\u5929\u519b\u7684\u52bf\u529b\u8fc5\u901f",
                "\u6269\u5f20\uff0c\u53ef\u662f\uff0c\u610f\u60f3\u4e0d",
                "\u5230\u7684\u56f0\u96be\u6b63\u5728\u7b49\u7740", "\u4ed6\u4eec\u2026\u2026"},
                {"\u7b2c\u4e8c\u5173\uff1a\u5077\u88ad", "\u662f\u5e74\u5927\u8352\uff0c\u56db\u65b9\u4e49\u519b",
                "\u591a\u56e0\u519b\u65e0\u7cae\u9977\u800c\u9677\u4e8e",
                "\u5206\u88c2\u3002\u6709\u9274\u4e8e\u6b64\uff0c\u84dd\u5929",
                "\u519b\u4e3b\u5e05\u51b3\u5b9a\u5077\u88ad\u738b\u56fd",
                "\u519b\u7684\u7cae\u4ed3\uff0c\u519b\u7cae\u5f97\u5145",
                "\u7684\u540c\u65f6\u5f00\u4ed3\u6d4e\u6c11\u3002", "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u51ed\u501f\u51fa\u5176\u4e0d\u610f\u7684",
                "\u6218\u672f\u5360\u9886\u4e86\u7cae\u4ed3\uff0c",
                "\u4f46\u540c\u65f6\u4e5f\u5c06\u738b\u56fd\u519b\u6240",
                "\u6709\u7684\u6ce8\u610f\u529b\u90fd\u5438\u5f15", "\u4e86\u8fc7\u6765\u2026\u2026", "", ""},
                {"\u7b2c\u4e09\u5173\uff1a\u62b5\u6297", "\u7cae\u4ed3\u5931\u9677\uff0c\u864e\u7259\u738b",
                "\u9707\u6012\uff0c\u6d3e\u51fa\u6700\u5f3a\u7684\u864e",
                "\u7259\u70ae\u5175\u961f\u731b\u653b\u4e49\u519b\u3002", "", "", "", "", "", "", "", "", " ", "", "",
                "", "", "", "", "", ""},
                {"\u521d\u9047\u70ae\u5175\u961f\uff0c\u4e49\u519b\u51e0",
                "\u4e4e\u4e0d\u77e5\u6240\u63aa\uff0c\u597d\u5728\u53ca",
                "\u65f6\u7a33\u5b9a\u9635\u811a\u4ee5\u540e\uff0c\u7ec8",
                "\u4e8e\u8fd8\u662f\u6253\u9000\u4e86\u738b\u56fd", "\u519b\u7684\u8fdb\u653b\u3002"},
                {"\u7b2c\u56db\u5173\uff1a\u5f3a\u653b", "\u6253\u9000\u4e86\u738b\u56fd\u519b\u7684\u731b\u653b",
                "\u4e4b\u540e\uff0c\u4e49\u519b\u51b3\u5b9a\u5175",
                "\u884c\u9669\u62db\uff0c\u8d81\u7740\u80dc\u52bf\u4e00",
                "\u4e3e\u653b\u4e0b\u738b\u56fd\u519b\u7684\u8425\u5be8\uff0c",
                "\u4ee5\u6c42\u5f7b\u5e95\u89e3\u56f0\u3002", "", "", "", "", "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u53d6\u5f97\u4e86\u6218\u6597\u7684\u80dc",
                "\u5229\uff0c\u4f46\u662f\u8fd9\u573a\u6218\u6597\u5374",
                "\u88ab\u8ba4\u4e3a\u662f\u4e00\u573a\u5931\u8d25\u7684",
                "\u6218\u6597\uff0c\u4e49\u519b\u4e3a\u6b64\u4ed8\u51fa",
                "\u4e86\u60e8\u91cd\u7684\u4ee3\u4ef7\uff0c\u4f7f\u5f97",
                "\u4ed6\u4eec\u65e0\u529b\u7ee7\u7eed\u6269\u5927",
                "\u80dc\u679c\uff0c\u63a5\u4e0b\u6765\uff0c\u8be5\u600e", "\u4e48\u8d70\u5462\uff1f"},
                {"\u7b2c\u4e94\u5173\uff1a\u9000\u5374", "\u4e49\u519b\u653b\u4e0b\u738b\u56fd\u519b\u8425",
                "\u5be8\uff0c\u540c\u65f6\u5374\u8499\u53d7\u4e86\u5de8",
                "\u5927\u7684\u4eba\u5458\u635f\u5931\uff0c\u4e3b\u5e05",
                "\u51b3\u5b9a\u9000\u5b88\u81ea\u5df1\u7684\u4e3b\u57ce\u3002",
                "\u64a4\u9000\u9014\u4e2d\u5374\u906d\u5230\u4e86\u53e6",
                "\u4e00\u961f\u738b\u56fd\u519b\u7684\u963b\u622a\u3002", "", "", "", "", "", "", "", "", "", "", "",
                ""},
                {"\u5728\u738b\u56fd\u519b\u4f18\u52bf\u5175\u529b\u7684",
                "\u6253\u51fb\u4e0b\uff0c\u4e49\u519b\u7684\u4e3b\u529b",
                "\u51e0\u4e4e\u6d88\u8017\u6b86\u5c3d\uff0c\u5e78\u597d\u5269",
                "\u4f59\u7684\u90e8\u5c06\u51fa\u529b\u6b7b\u6218\uff0c\u6700",
                "\u7ec8\u62a4\u7740\u4e3b\u5e05\u5b89\u5168\u8131\u79bb", "\u6218\u573a\u3002", ""},
                {"\u7b2c\u516d\u5173\uff1a\u5305\u56f4", "\u5728\u4e3b\u5e05\u9000\u5b88\u7684\u540c\u65f6\uff0c",
                "\u7cae\u4ed3\u65b9\u9762\u4e5f\u906d\u5230\u4e86\u738b\u56fd",
                "\u519b\u7684\u731b\u70c8\u88ad\u51fb\uff0c\u575a\u5b88\u7cae",
                "\u4ed3\u7684\u4e49\u519b\u53ea\u80fd\u9760\u81ea\u5df1",
                "\u7684\u529b\u91cf\u4e89\u53d6\u80dc\u5229\u4e86\u3002", "", "", "", "", "", "", ""},
                {"\u524d\u7ebf\u5931\u5229\u7684\u540c\u65f6\uff0c\u7cae",
                "\u4ed3\u82e5\u518d\u5931\u5b88\u7684\u8bdd\uff0c\u4e49",
                "\u519b\u52bf\u5c06\u4e00\u65e0\u6240\u5f97\u3002\u4e49",
                "\u519b\u5c06\u662f\u4e07\u4f17\u4e00\u5fc3\uff0c\u62b5",
                "\u6297\u4f4f\u4e86\u738b\u56fd\u519b\u7684\u4e09\u9762",
                "\u56f4\u653b\uff0c\u4fdd\u4f4f\u4e86\u8fd9\u6700\u540e", "\u7684\u4e00\u4e1d\u5e0c\u671b\u3002", "",
                ""},
                {"\u7b2c\u4e03\u5173\uff1a\u6269\u5f20", "\u4e49\u519b\u9000\u56de\u4e3b\u57ce\uff0c\u867d",
                "\u7136\u519b\u961f\u635f\u5931\u8fc7\u534a\uff0c", "\u4f46\u662f\u6210\u529f\u89e3\u51b3\u4e86\u519b",
                "\u7cae\u95ee\u9898\u4f7f\u5f97\u4e3b\u57ce\u5f97", "\u4ee5\u8fc5\u901f\u53d1\u5c55\u3002\u4f11\u517b",
                "\u4e86\u4e00\u5e74\u4e4b\u540e\uff0c\u4e3b\u5e05\u51b3",
                "\u5b9a\u518d\u5ea6\u51fa\u51fb\uff0c\u9010\u6b65",
                "\u8695\u98df\u738b\u56fd\u519b\u7684\u52bf\u529b\u8303",
                "\u56f4\uff0c\u9996\u5f53\u5176\u51b2\u7684\u5f53\u7136", "\u662f\u9644\u8fd1\u7684\u57ce\u6c60\u3002",
                "", "", "", ""},
                {"\u4e49\u519b\u4ee5\u8fc5\u96f7\u4e0d\u53ca\u63a9\u8033",
                "\u4e4b\u52bf\u8fde\u593a\u6570\u57ce\uff0c\u540c", "\u65f6\u65bd\u4ee5\u4ec1\u653f\uff0c\u4f7f\u5f97",
                "\u6d41\u843d\u5728\u5916\u7684\u96be\u6c11\u7eb7\u7eb7",
                "\u6765\u9644\uff0c\u961f\u4f0d\u4e0d\u65ad\u5730\u58ee", "\u5927\u2026\u2026", ""},
                {"\u7b2c\u516b\u5173\uff1a\u8ffd\u51fb", "\u4e49\u519b\u8fdb\u5c55\u8fc5\u901f\uff0c\u6240",
                "\u5230\u4e4b\u5904\u4e07\u6c11\u7686\u670d\uff0c\u4e0d",
                "\u4e45\u5373\u653b\u9677\u4e86\u738b\u57ce\u5916",
                "\u56f4\u7684\u536b\u661f\u57ce\u3002\u738b\u56fd\u519b\u6b8b",
                "\u5b58\u519b\u961f\u56db\u6563\u9003\u7a9c\uff0c", "\u4e49\u519b\u4e58\u80dc\u8ffd\u51fb\u3002", "",
                "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u52bf\u5982\u7834\u7af9\u822c\u5360\u9886",
                "\u4e86\u6240\u6709\u536b\u661f\u57ce\uff0c\u738b\u57ce",
                "\u8fd1\u5728\u773c\u524d\uff0c\u80fd\u5426\u4e00\u9f13",
                "\u4f5c\u6c14\u653b\u4e0b\u8fd9\u575a\u56fa\u7684", "\u5821\u5792\u5462\uff1f", "", "", "", "", "", "",
                "", ""},
                {"\u7b2c\u4e5d\u5173\uff1a\u56f0\u517d", "\u864e\u7259\u738b\u4f7f\u51fa\u6700\u540e\u4e00",
                "\u62db\uff0c\u53ec\u96c6\u6b8b\u5b58\u7684\u5404\u90e8",
                "\u519b\u961f\uff0c\u731b\u653b\u4e49\u519b\u540e\u65b9\u7684",
                "\u4e3b\u57ce\uff0c\u8fd9\u5c06\u662f\u8270\u82e6\u5353\u7edd",
                "\u7684\u4e00\u6218\uff0c\u4f46\u662f\u6b64\u6218\u8fc7", "\u540e\uff0c\u5927\u5c40\u5c06\u5b9a\u3002"},
                {"\u6700\u540e\u7684\u56f0\u517d\u72b9\u6597\u4e5f", "\u6ca1\u80fd\u5f15\u53d1\u5947\u8ff9\uff0c\u864e",
                "\u7259\u738b\u7684\u9000\u4f4d\u53ea\u662f\u65f6\u95f4", "\u95ee\u9898\u4e86\u3002", "", "", "", "",
                "", ""},
                {"\u6700\u7ec8\u5173\uff1a\u51b3\u6218", "\u7c89\u788e\u4e86\u738b\u56fd\u519b\u6240\u6709\u7684",
                "\u8fdb\u653b\u4e4b\u540e\uff0c\u4e49\u519b\u5df2\u7ecf",
                "\u76f4\u903c\u738b\u57ce\uff0c\u864e\u7259\u738b\u6700\u540e",
                "\u7684\u90e8\u961f\u503e\u5de2\u800c\u51fa\uff0c", "\u8fd9\u662f\u771f\u6b63\u610f\u4e49\u4e0a\u7684",
                "\u201c\u6700\u540e\u4e00\u51fb\u201d\uff0c\u963f\u7c73",
                "\u6d1b\u4e9a\u738b\u56fd\u5c06\u63ed\u5f00\u5d2d", "\u65b0\u7684\u4e00\u9875\u3002"},
                {"\u84dd\u5929\u519b\u7ec8\u4e8e\u628a\u864e\u7259", "\u738b\u8d76\u4e0b\u62c9\u4ed6\u7684\u7687\u5e1d",
                "\u5b9d\u5ea7\uff0c\u6c38\u8fdc\u7684\u653e\u9010\u4e86", "\u4ed6......", "", "", "", "", ""}};
    }

    /**
     * Draws a unit sprite centered in a w×h cell, then its strength as digits cut from digits.png,
     * 5×7 pixels each, with digit d at source x 5·d. Player numbers sit on the right (x + 13, or x
     * + 8 for two digits) and enemy numbers on the left. Strength 10 is drawn as a 1 followed by a
     * 0.
     */
    final void drawUnitInfo(Graphics g, int frame, int x, int y, int w, int h, int hp, boolean enemy) {
        Sprite sprite = spriteFrames[frame];
        this.drawSpriteFrame(g, frame, x + (w - sprite.width >> 1), y + (h - sprite.height >> 1));

        if (!enemy) {
            if (hp < 10) {
                x += 13;
            } else {
                x += 8;
            }
        } else if (hp < 10) {
            x += 2;
        } else {
            x++;
        }

        y += 11;
        // 兵力数字：满编10时先画一个"1"
        if (hp == 10) {
            renderer.drawImageClipped(g, digitsImage, x, y, 5, 0, 5, 7);
            x += 5;
        }
        renderer.drawImageClipped(g, digitsImage, x, y, 5 * (hp % 10), 0, 5, 7);
    }

    /**
     * Repaints the bottom panel only when statusDirty is set. It draws the background, the terrain
     * icon under the cursor from a table indexed by terrain type 0-6, the experience byte of any
     * unit under the cursor, the gold and the round number.
     */
    final void drawStatus(Graphics g) {
        int terrain = this.levelData.terrainAt(this.viewX + this.cursorX, this.viewY + this.cursorY);
        if (statusDirty) {
            statusDirty = false;
            this.drawSpriteFrame(g, 0, 0, 150);
            g.drawImage(dtdtyImage, 0, 180, 0);
            this.drawSpriteFrame(g, (new byte[]{5, 3, 7, 4, 6, 2, 2})[terrain], 87, 159);
            byte occ;
            if ((occ = this.occupancy[this.cursorIndex()]) >= 0) {
                this.drawNumber(this.units[occ * 7 + 5], 26, 165, g);
            }
            this.drawNumber(this.gold, 64, 170, g);
            this.drawNumber(this.turnNum, 159, 165, g);
        }
    }

    /**
     * Applies keyAction at most once per 150 ms of gameClock. On the action menu, shop, popup and
     * dialog screens it moves the selection and acts on confirm; on the four cursor screens it
     * moves the cursor and acts on the cell under it.
     */
    private final void updateInput() {
        if (gameClock - this.lastMoveTime >= 150L) {
            this.lastMoveTime = gameClock;

            if (SCREEN_IDLE != this.screen && SCREEN_MOVE_SELECT != this.screen && SCREEN_ATTACK_SELECT != this.screen
                    && SCREEN_PLACE_UNIT != this.screen) {
                if (SCREEN_ACTION_MENU == this.screen) {
                    // Up and down move within the iconCount icons without wrapping.
                    if ((this.keyAction == KEY_UP || this.keyAction == KEY_UP_LEFT || this.keyAction == KEY_UP_RIGHT)
                            && 0 != this.iconSel) {
                        this.iconSel--;
                    }
                    if ((this.keyAction == KEY_DOWN || this.keyAction == KEY_DOWN_LEFT || this.keyAction == KEY_DOWN_RIGHT)
                            && this.iconCount - 1 != this.iconSel) {
                        this.iconSel++;
                    }
                    if (this.keyAction == KEY_SELECT) {
                        byte icon;
                        // Icon 3 ends the unit's action. After a walk (undoAvail) the unit is
                        // marked spent; from the first menu it is only deselected and stays ready.
                        if ((icon = this.hudIcons[this.iconSel]) == 3) {
                            this.screen = SCREEN_IDLE;
                            highlight = null;
                            if (this.undoAvail) {
                                this.undoAvail = false;
                                this.units[this.selUnit * 7 + 0] = 2;
                                return;
                            }
                        } else {
                            // Icon 4 opens move targeting with reachMap rebuilt to hold free cells
                            // only, which drops the -2 attack marks.
                            if (icon == 4) {
                                this.computeMoveMask(this.reachMap, this.selUnit, true);
                                this.pendingRedraw = true;
                                this.screen = SCREEN_MOVE_SELECT;
                                return;
                            }
                            // Icon 1 jumps the cursor to the strongest target among the -2 cells,
                            // then rebuilds reachMap with only this unit's attack cells for
                            // highlighting.
                            if (icon == 1) {
                                byte target = this.findStrongestTarget();
                                byte targetX = this.units[target * 7 + 2];
                                byte targetY = this.units[target * 7 + 3];
                                this.centerView(targetX, targetY);
                                this.cursorX = targetX - this.viewX;
                                this.cursorY = targetY - this.viewY;
                                this.clampView();
                                this.markReachable(this.selUnit, this.units[this.selUnit * 7 + 2],
                                        this.units[this.selUnit * 7 + 3], true);
                                this.screen = SCREEN_ATTACK_SELECT;
                            }
                        }
                        return;
                    }
                } else if (SCREEN_SHOP == this.screen) {
                    // Rows 0-2 are unit types and row 3 closes the shop. A purchase needs gold at
                    // least equal to the row's price plus a confirmation, after which the player
                    // places the unit.
                    if (this.keyAction == KEY_UP || this.keyAction == KEY_UP_LEFT || this.keyAction == KEY_UP_RIGHT) {
                        if (0 != this.shopSel) {
                            this.shopSel--;
                        }
                        this.shopDirty = true;
                    }
                    if (this.keyAction == KEY_DOWN || this.keyAction == KEY_DOWN_LEFT || this.keyAction == KEY_DOWN_RIGHT) {
                        if (3 != this.shopSel) {
                            this.shopSel++;
                        }
                        this.shopDirty = true;
                    }
                    if (this.keyAction == KEY_SELECT) {
                        if (3 == this.shopSel) {
                            this.screen = this.returnScreen;
                            return;
                        }
                        // With too little gold, the popup returns to the shop, and the shop's
                        // flags are set again when the popup is dismissed.
                        if (this.gold < optionCosts[this.shopSel]) {
                            this.showPopup(SCREEN_SHOP, " 不够的$哦 ");
                            return;
                        }
                        // Confirming leads to SCREEN_PLACE_UNIT, where the dialog handler switches
                        // highlight to buyMask; declining returns to the shop.
                        this.showDialog(SCREEN_SHOP, SCREEN_PLACE_UNIT, "确定吗?", null, null);
                        return;
                    }
                } else if (SCREEN_POPUP == this.screen) {
                    if (this.keyAction == KEY_SELECT) {
                        // Dismissing a popup shows dlgCodeB. A shop return first forces a repaint,
                        // and a won level goes to the debriefing instead.
                        if (this.dlgCodeB == SCREEN_SHOP) {
                            this.shopDirty = true;
                            this.pendingRedraw = true;
                        } else if (this.dlgCodeB == CODE_LEVEL_WON) {
                            this.unloadLevelImages();
                            this.setScreen(SCREEN_DEBRIEFING);
                            return;
                        }
                        this.screen = this.dlgCodeB;
                        return;
                    }
                } else if (SCREEN_DIALOG == this.screen) {
                    // Up always selects the first option and down the second, with no wrap.
                    if (this.keyAction == KEY_UP || this.keyAction == KEY_UP_LEFT || this.keyAction == KEY_UP_RIGHT) {
                        this.dialogSel = 0;
                        this.dialogDirty = true;
                        return;
                    }
                    if (this.keyAction == KEY_DOWN || this.keyAction == KEY_DOWN_LEFT || this.keyAction == KEY_DOWN_RIGHT) {
                        this.dialogSel = 1;
                        this.dialogDirty = true;
                        return;
                    }
                    if (this.keyAction == KEY_SELECT) {
                        // For the first option, placement shows buyMask, a lost level restarts at
                        // its briefing, and any other code becomes the screen.
                        if (0 == this.dialogSel) {
                            if (this.dlgCodeB == SCREEN_PLACE_UNIT) {
                                highlight = this.buyMask;
                            } else if (this.dlgCodeB == CODE_LEVEL_LOST) {
                                this.unloadLevelImages();
                                this.setScreen(SCREEN_BRIEFING);
                                return;
                            }
                            this.screen = this.dlgCodeB;
                            return;
                        }
                        // For the second option, CODE_QUIT_TO_MENU leaves play, and any other code
                        // becomes the screen with the map and shop forced to repaint.
                        if (this.dlgCodeA == CODE_QUIT_TO_MENU) {
                            this.unloadLevelImages();
                            this.setScreen(SCREEN_MENU);
                            return;
                        }
                        this.screen = this.dlgCodeA;
                        this.shopDirty = true;
                        this.pendingRedraw = true;
                    }
                }
            } else {
                // Cursor moves keep a one-cell margin from the view edge while the map can still
                // scroll that way. For example, with cursorY 6, viewY 2 and mapHeight 12, pressing
                // down moves the view to viewY 3 and leaves the cursor on row 6.
                if (this.keyAction == KEY_UP || this.keyAction == KEY_UP_LEFT || this.keyAction == KEY_UP_RIGHT) {
                    if (this.cursorY > 1) {
                        this.cursorY--;
                    } else if (this.cursorY == 1 && this.viewY != 0) {
                        this.viewY--;
                    } else {
                        this.cursorY = 0;
                    }
                }
                if (this.keyAction == KEY_DOWN || this.keyAction == KEY_DOWN_LEFT || this.keyAction == KEY_DOWN_RIGHT) {
                    if (this.cursorY < 6) {
                        this.cursorY++;
                    } else if (this.cursorY == 6 && this.viewY + 8 != this.mapHeight) {
                        this.viewY++;
                    } else {
                        this.cursorY = 7;
                    }
                }
                if (this.keyAction == KEY_LEFT || this.keyAction == KEY_DOWN_LEFT || this.keyAction == KEY_UP_LEFT) {
                    if (this.cursorX > 1) {
                        this.cursorX--;
                    } else if (this.cursorX == 1 && this.viewX != 0) {
                        this.viewX--;
                    } else {
                        this.cursorX = 0;
                    }
                }
                if (this.keyAction == KEY_RIGHT || this.keyAction == KEY_DOWN_RIGHT || this.keyAction == KEY_UP_RIGHT) {
                    if (this.cursorX < 7) {
                        this.cursorX++;
                    } else if (this.cursorX == 7 && this.viewX + 9 != this.mapWidth) {
                        this.viewX++;
                    } else {
                        this.cursorX = 8;
                    }
                }

                // Any action on a cursor screen marks the status panel for repaint, since the cell
                // under the cursor may have changed.
                statusDirty = true;
                if (this.keyAction == KEY_SELECT) {
                    // Placement succeeds only on a cell marked 1 in buyMask. The new unit takes
                    // the first free player slot, whose number is also its occupancy value because
                    // player slots start at 0. It gets state 3 and mobile flag 0.
                    if (this.screen == SCREEN_PLACE_UNIT) {
                        if (1 == highlight[this.cursorIndex()]) {
                            this.gold -= optionCosts[this.shopSel];
                            this.occupancy[this.cursorIndex()] = this.allocUnit(3, this.shopSel,
                                    this.viewX + this.cursorX, this.viewY + this.cursorY, 0, 0);
                            highlight = null;
                            this.screen = this.returnScreen;
                            this.playerUnits++;
                            return;
                        }
                    } else {
                        // Selecting a ready own unit builds its action menu: move (4) when any
                        // free cell is reachable, attack (1) when an enemy is in range from where
                        // it stands, and end (3) in every case. reachMap then carries both kinds
                        // of mark for highlighting. An empty or spent cell instead asks whether to
                        // end the round.
                        if (this.screen == SCREEN_IDLE) {
                            byte unit;
                            if ((unit = this.unitAtCursor()) == -1) {
                                this.showDialog(SCREEN_IDLE, SCREEN_ENEMY_TURN, "回合结束", null, null);
                                return;
                            }
                            this.selUnit = unit;
                            int count = 0;
                            if (0 != this.computeMoveMask(this.reachMap, unit, true)) {
                                count++;
                                this.hudIcons[0] = 4;
                            }
                            if (0 != this.markReachable(unit, this.units[unit * 7 + 2], this.units[unit * 7 + 3], false)) {
                                this.hudIcons[count++] = 1;
                            }
                            this.hudIcons[count++] = 3;
                            this.setHudCount(count);
                            highlight = this.reachMap;
                            this.pendingRedraw = true;
                            this.screen = SCREEN_ACTION_MENU;
                            return;
                        }
                        // In move targeting, an unmarked cell cancels and a marked one starts the
                        // walk.
                        if (SCREEN_MOVE_SELECT == this.screen) {
                            int idx = this.cursorIndex();
                            if (0 == highlight[idx]) {
                                this.screen = SCREEN_IDLE;
                                highlight = null;
                                return;
                            }
                            this.startMove(this.selUnit, this.viewX + this.cursorX, this.viewY + this.cursorY);
                            return;
                        }
                        // In attack targeting, any cell holding an enemy index starts a battle
                        // with this unit, and any other cell cancels back to idle.
                        if (SCREEN_ATTACK_SELECT == this.screen) {
                            if (this.undoAvail) {
                                this.undoAvail = false;
                                this.units[this.selUnit * 7 + 0] = 2;
                            }
                            byte target;
                            if ((target = this.occupancy[this.cursorIndex()]) >= 21) {
                                this.startBattle(this.selUnit, target, false);
                            } else {
                                this.screen = SCREEN_IDLE;
                            }
                            highlight = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    final void setHudCount(int count) {
        this.iconCount = count;
        this.iconSel = 0;
    }

    /**
     * Outside the action menu, shows one context icon for the cell under the cursor: in idle, 0 on
     * a ready own unit and 2 elsewhere; while moving, 4 on a movable cell; while attacking, 1 on a
     * target; and 3 otherwise. Other screens draw no column.
     */
    final void drawHud(Graphics g) {
        if (SCREEN_ACTION_MENU != this.screen) {
            this.hudIcons[0] = 3;
            this.iconCount = 1;
            int idx = this.cursorIndex();
            byte occ = this.occupancy[idx];
            if (this.screen == SCREEN_IDLE) {
                if (occ >= 0 && occ < 21 && this.units[occ * 7 + 0] != 2) {
                    this.hudIcons[0] = 0;
                } else {
                    this.hudIcons[0] = 2;
                }
            } else if (this.screen == SCREEN_MOVE_SELECT) {
                if (1 == this.reachMap[idx]) {
                    this.hudIcons[0] = 4;
                }
            } else {
                if (this.screen != SCREEN_ATTACK_SELECT) {
                    return;
                }
                if (-2 == this.reachMap[idx]) {
                    this.hudIcons[0] = 1;
                }
            }
        }

        // Icons stack upward from y 150 at the right edge and are lifted 20 pixels when the cursor
        // is in the right half of the bottom row, so they do not cover it. The selection frame
        // appears only when there is more than one icon.
        Sprite spriteFrame = spriteFrames[1];
        int startY = 150 - spriteFrame.height * this.iconCount;
        if (cursorY == 7 && cursorX > 4) {
            startY -= 20;
        }
        int recX = 176 - spriteFrame.width;

        for (int i = 0; i < this.iconCount; i++) {
            int recY = startY + i * spriteFrame.height;
            this.drawSpriteFrame(g, 1, recX, recY);
            g.drawImage(this.iconImages[this.hudIcons[i]], recX, recY + 1, 0);
        }

        if (1 != this.iconCount) {
            this.drawSpriteFrame(g, 8, recX + 1, startY + spriteFrame.height * this.iconSel + 1);
        }
    }

    /**
     * For example, with viewX 2, cursorX 3, viewY 1, cursorY 4 and mapWidth 15, the index is 5 ×
     * 15 + 5 = 80.
     */
    final int cursorIndex() {
        return (this.viewY + this.cursorY) * this.mapWidth + this.viewX + this.cursorX;
    }

    /**
     * Picks one of 12 sprite frames: type 0-2, plus 3 for a spent unit, plus 6 for an enemy. For
     * example, a spent enemy of type 2 uses entry 11.
     */
    private final int unitFrame(int type, boolean ready, boolean enemy) {
        byte[] frames = new byte[]{115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120};
        if (enemy) {
            type += 6;
        }
        if (!ready) {
            type += 3;
        }
        return frames[type];
    }

    /**
     * Draws a value as two large digits, always including the tens digit and capping it at 9: 7
     * shows as 07 and 127 as 97.
     */
    final void drawNumber(int value, int x, int y, Graphics g) {
        int tens;
        if ((tens = value / 10) > 9) {
            tens = 9;
        }
        int nextX = x + this.drawDigit(g, tens, x, y);
        this.drawDigit(g, value % 10, nextX + 1, y);
    }

    private final int drawDigit(Graphics g, int digit, int x, int y) {
        return this.drawSpriteFrame(g, (new byte[]{99, 90, 91, 92, 93, 94, 95, 96, 97, 98})[digit], x, y);
    }

    /**
     * Draws small digits without a leading zero and returns the starting x plus the widths of the
     * digits drawn; the shop places its currency sprite from that value.
     */
    final int drawNumberWidth(Graphics g, int value, int x, int y) {
        int tens;
        if ((tens = value / 10) != 0) {
            x += this.drawSmallDigit(g, tens, x, y);
        }
        return x + this.drawSmallDigit(g, value % 10, x + 1, y);
    }

    final int drawSmallDigit(Graphics g, int digit, int x, int y) {
        byte[] frames = new byte[]{89, 80, 81, 82, 83, 84, 85, 86, 87, 88};
        Sprite sprite = spriteFrames[frames[digit]];
        this.drawSpriteFrame(g, frames[digit], x, y);
        return sprite.width;
    }

    /**
     * Paints the shop once per shopDirty. There are three 38-pixel rows for the unit types with
     * icon and price and a 23-pixel close row, with the selected row in the lighter color. Each
     * price is centered in the 40-pixel column from x 59, using the width of two digit sprites
     * plus the currency sprite 101.
     */
    private final void drawShop(Graphics g) {
        if (this.shopDirty) {
            this.shopDirty = false;

            for (int i = 0; i < 3; i++) {
                g.setColor(39321);
                if (i == this.shopSel) {
                    g.setColor(120791);
                }
                g.fillRect(9, 10 + i * 38, 90, 38);
            }

            g.setColor(39321);
            if (3 == this.shopSel) {
                g.setColor(120791);
            }
            g.fillRect(9, 124, 90, 23);

            for (int i = 0; i < 3; i++) {
                int overlap = 0;
                // Rows after the first start their frames 2 pixels higher so that neighbouring
                // frames share a border.
                if (0 != i) {
                    overlap = 2;
                }
                this.drawFrame(g, 24, 10 + i * 38 - overlap, 20, 38 + overlap, false, true, true);
                this.drawFrame(g, 72, 10 + i * 38 - overlap, 12, 38 + overlap, false, true, true);
                this.drawSpriteAt(g, optionIcons[i], 9, 10 + i * 38, 50, 38);
                Sprite digit = spriteFrames[81];
                int textW = digit.width + digit.width + 2;
                int digitH = digit.height;
                int priceX = 59 + (40 - (textW + spriteFrames[101].width) >> 1);
                int priceY = 10 + i * 38 + (38 - digitH >> 1);
                this.drawSpriteFrame(g, 101, this.drawNumberWidth(g, optionCosts[i], priceX, priceY) + 4, priceY);
            }

            this.drawFrame(g, 24, 122, 60, 25, false, true, true);
            this.drawSpriteAt(g, 100, 9, 124, 90, 23);
            this.drawFrame(g, 24, 10, 60, 137, true, false, false);
        }
    }

    /**
     * Draws up to three nested rectangles extended 15 pixels past x on both sides: the light one
     * inset by 1, the outer black one, and the inner black one inset by 2. For example, x 24 with
     * w 60 covers pixels 9 to 99, matching the 90-pixel shop fills at x 9.
     */
    final void drawFrame(Graphics g, int x, int y, int w, int h, boolean outer, boolean light, boolean inner) {
        g.setColor(120791);
        if (light) {
            g.drawRect(x + 1 - 15, y + 1, w - 2 + 30, h - 2);
        }
        g.setColor(0);
        if (outer) {
            g.drawRect(x - 15, y, w + 30, h);
        }
        if (inner) {
            g.drawRect(x + 2 - 15, y + 2, w - 4 + 30, h - 4);
        }
    }

    /**
     * Draws a light line with optional dark lines one pixel above and below it.
     */
    final void drawLines(Graphics g, int x1, int y1, int x2, int y2, boolean light, boolean above, boolean below) {
        g.setColor(120791);
        if (light) {
            g.drawLine(x1, y1, x2, y2);
        }
        g.setColor(0);
        if (above) {
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
        }
        if (below) {
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
    }

    /**
     * Draws the text centered horizontally on x + dx with its top at y + dy.
     */
    final void drawText(Graphics g, String text, int x, int y, int dx, int dy) {
        g.setColor(255, 255, 100);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Centers a frame in a w×h box. The shift applies to the whole difference, so a 16-pixel
     * sprite in a 20-pixel box is offset by 2.
     */
    final void drawSpriteAt(Graphics g, int frame, int x, int y, int w, int h) {
        Sprite sprite = spriteFrames[frame];
        this.drawSpriteFrame(g, frame, x + (w - sprite.width >> 1), y + (h - sprite.height >> 1));
    }

    /**
     * Draws one frame from spriteSheet by clipping to the frame's rectangle at (x, y), then resets
     * the clip to the full 176×220 screen. It returns the frame width so that callers can lay out
     * rows of digits.
     */
    final int drawSpriteFrame(Graphics g, int frame, int x, int y) {
        Sprite sprite = spriteFrames[frame];
        g.setClip(x, y, sprite.width, sprite.height);
        this.renderer.drawImageClipped(g, spriteSheet, x, y, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);
        g.setClip(0, 0, 176, 220);
        return sprite.width;
    }

    /**
     * Opens the two-option dialog: the first option leads to yesCode (dlgCodeB) and the second to
     * noCode (dlgCodeA). Null labels get the default pair, and the selection starts on the first
     * option.
     */
    final void showDialog(byte noCode, byte yesCode, String title, String ok, String cancel) {
        if (null == ok) {
            ok = "是";
        }
        if (null == cancel) {
            cancel = "否";
        }
        System.out.println(title);
        this.dlgCodeA = noCode;
        this.dlgCodeB = yesCode;
        this.dialogTitle = title;
        this.dialogOk = ok;
        this.dialogCancel = cancel;
        this.dialogDirty = true;
        this.dialogSel = 0;
        this.screen = SCREEN_DIALOG;
    }

    /**
     * Repaints once per dialogDirty. The box is as wide as the longest of the three strings plus 8
     * and is centered, with a title row and two option rows; the selected option row, at y 81 or
     * 101, is filled in the lighter color.
     */
    private final void drawDialog(Graphics g) {
        if (this.dialogDirty) {
            this.dialogDirty = false;
            int w = this.renderer.stringWidth(this.dialogTitle);
            int okW = this.renderer.stringWidth(this.dialogOk);
            int cancelW = this.renderer.stringWidth(this.dialogCancel);
            if (w < okW) {
                w = okW;
            }
            if (w < cancelW) {
                w = cancelW;
            }
            w += 8;
            int x = 176 - w >> 1;
            g.setColor(39321);
            g.fillRect(x - 15, 61, w + 30, 60);
            int selY = 81;
            if (0 != this.dialogSel) {
                selY += 20;
            }
            g.setColor(120791);
            g.fillRect(x - 15, selY, w + 30, 20);
            this.drawFrame(g, x, 61, w, 20, true, true, true);
            this.drawFrame(g, x, 79, w, 22, true, true, true);
            this.drawFrame(g, x, 99, w, 22, true, true, true);
            this.drawFrame(g, x, 61, w, 60, true, true, false);
            this.drawText(g, this.dialogTitle, x - 17, 43, w, 20);
            this.drawText(g, this.dialogOk, x - 17, 61, w, 20);
            this.drawText(g, this.dialogCancel, x - 17, 83, w, 20);
        }
    }

    /**
     * Opens a one-button message. Dismissing it sets screen to code unless the popup handler
     * intercepts that code, as it does for the shop and a won level.
     */
    final void showPopup(byte code, String text) {
        this.dlgCodeB = code;
        this.popupText = text;
        this.popupDirty = true;
        this.screen = SCREEN_POPUP;
    }

    /**
     * Repaints once per popupDirty: a centered two-row box as wide as the text plus 8, with the
     * message above and the single button label below.
     */
    private final void drawPopup(Graphics g) {
        if (this.popupDirty) {
            this.popupDirty = false;
            int w = this.renderer.stringWidth(this.popupText) + 8;
            int x = 176 - w >> 1;
            g.setColor(39321);
            g.fillRect(x - 15, 71, w + 30, 20);
            g.setColor(120791);
            g.fillRect(x - 15, 91, w + 30, 20);
            this.drawFrame(g, x, 71, w, 20, false, true, true);
            this.drawFrame(g, x, 89, w, 22, false, false, true);
            this.drawFrame(g, x, 71, w, 40, true, false, false);
            this.drawText(g, this.popupText, x - 30, 53, w, 20);
            this.drawText(g, "好", 176 - w >> 1, 76, w - 30, 20);
        }
    }

    /**
     * Tries to add cell (x, y) to the movement search. It fails off the map, on marker cells, on
     * terrain 4, on cells whose mask is already nonzero, and on cells held by the other side, so
     * units pass through allies but not enemies. Otherwise the cell's remaining movement is the
     * best remaining value among its four neighbours minus the cost for this type and terrain,
     * with terrains 5 and 6 costing like terrain 0.
     */
    final boolean markPlaceable(int x, int y, int type, byte[] mask, byte[] queue, byte step, int slot, boolean enemy) {
        if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
            int idx = y * this.mapWidth + x;
            if (this.occupancy[idx] == -3) {
                return false;
            }
            int terrain;
            if ((terrain = this.levelData.terrainAt(x, y)) != 4 && 0 == mask[idx]) {
                if (terrain == 5 || terrain == 6) {
                    terrain = 0;
                }
                if (!enemy && this.occupancy[idx] >= 21) {
                    return false;
                }
                if (enemy && this.occupancy[idx] < 21 && this.occupancy[idx] >= 0) {
                    return false;
                }

                // 取相邻格中剩余移动力最大者
                byte best = 0;
                if (y > 0 && mask[idx - this.mapWidth] > 0) {
                    best = mask[idx - this.mapWidth];
                }
                if (x != this.mapWidth - 1 && mask[idx + 1] > best) {
                    best = mask[idx + 1];
                }
                if (y != this.mapHeight - 1 && mask[idx + this.mapWidth] > best) {
                    best = mask[idx + this.mapWidth];
                }
                if (x > 0 && mask[idx - 1] > best) {
                    best = mask[idx - 1];
                }

                // Cost table rows are unit types 0-2 and columns are terrains 0-3. Starting from
                // 61, a type 0 unit crossing terrain 0 and then terrain 1 spends 20 + 30 and keeps
                // 11, too little for terrain 2 at 15. Terrain 3 costs 60 or 65, so only a type 0
                // unit standing next to it can enter.
                byte cost;
                if ((cost = (new byte[]{20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65})[type * 4 + terrain]) > best) {
                    return false;
                }
                mask[idx] = (byte) (best - cost);
                // The queue holds x at slot, y at slot + 60 and the BFS step at slot + 120, so one
                // search holds at most 60 cells.
                queue[slot] = (byte) x;
                queue[slot + 60] = (byte) y;
                queue[slot + 120] = step;
                return true;
            }
            return false;
        }
        return false;
    }

    final void clearMask(byte[] mask) {
        for (int i = 0; i < mask.length; i++) {
            mask[i] = 0;
        }
    }

    /**
     * Marks with -2 each cell around (x, y) that holds a unit of the opposite side and returns how
     * many it marked. Types 0 and 1 reach the four neighbours. Type 2 reaches every cell within 3
     * steps counted along rows and columns, a diamond of 25 cells including its own. clear wipes
     * reachMap first; without it, marks are added to what the grid already holds.
     */
    final int markReachable(int unit, int x, int y, boolean clear) {
        int minId = 21;
        int maxId = 42;
        if (unit >= 21) {
            minId = 0;
            maxId = 21;
        }
        if (clear) {
            this.clearMask(this.reachMap);
        }

        int count = 0;
        int idx = y * this.mapWidth + x;
        if (this.units[unit * 7 + 1] != 2) {
            if (y > 0 && this.occupancy[idx - this.mapWidth] >= minId && this.occupancy[idx - this.mapWidth] < maxId) {
                this.reachMap[idx - this.mapWidth] = -2;
                count++;
            }
            if (x != this.mapWidth - 1 && this.occupancy[idx + 1] >= minId && this.occupancy[idx + 1] < maxId) {
                this.reachMap[idx + 1] = -2;
                count++;
            }
            if (y != this.mapHeight - 1 && this.occupancy[idx + this.mapWidth] >= minId
                    && this.occupancy[idx + this.mapWidth] < maxId) {
                this.reachMap[idx + this.mapWidth] = -2;
                count++;
            }
            if (x > 0 && this.occupancy[idx - 1] >= minId && this.occupancy[idx - 1] < maxId) {
                this.reachMap[idx - 1] = -2;
                count++;
            }
        } else {
            // 炮兵：以自身为中心的菱形范围（1~3格）
            int half = 0;
            int row;
            // Rows above the unit widen half from 0 to 2. The second loop carries on from the
            // unit's row with half 3 and narrows to 0 at y + 3.
            for (row = y - 3; row != y; row++) {
                for (int col = x - half; col < x + half + 1; col++) {
                    if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight
                            && this.occupancy[row * this.mapWidth + col] >= minId
                            && this.occupancy[row * this.mapWidth + col] < maxId) {
                        this.reachMap[row * this.mapWidth + col] = -2;
                        count++;
                    }
                }
                half++;
            }
            for (; row < y + 3 + 1; row++) {
                for (int col = x - half; col < x + half + 1; col++) {
                    if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight
                            && this.occupancy[row * this.mapWidth + col] >= minId
                            && this.occupancy[row * this.mapWidth + col] < maxId) {
                        this.reachMap[row * this.mapWidth + col] = -2;
                        count++;
                    }
                }
                half--;
            }
        }
        return count;
    }

    /**
     * Chooses the enemy AI's move. For every free cell the selected unit can reach, every player
     * unit it could then attack is scored, and the cell with the best score is returned, with its
     * target kept in lastAttackerId. It returns -1 when no reachable cell has a target.
     */
    final int findBestTarget() {
        int best = -1;
        int bestCell = -1;
        if (0 == this.computeMoveMask(this.reachMap, this.selUnit, true)) {
            return -1;
        }
        int base = this.selUnit * 7;
        byte hp = this.units[base + 4];
        byte exp = this.units[base + 5];
        byte type = this.units[base + 1];

        // Cells are scanned from the last index down, and an equal later score does not replace an
        // earlier one, so ties go to the higher cell index.
        for (int cell = this.mapWidth * this.mapHeight - 1; cell >= 0; cell--) {
            if (1 == this.reachMap[cell]) {
                int cellFactor = TERRAIN_FACTOR[this.levelData.terrainAt(cell % this.mapWidth, cell / this.mapWidth)];
                if (0 != this.markReachable(this.selUnit, cell % this.mapWidth, cell / this.mapWidth, false)) {
                    for (int other = this.mapWidth * this.mapHeight - 1; other >= 0; other--) {
                        if (-2 == this.reachMap[other]) {
                            // Clearing each -2 mark after scoring keeps the next candidate cell
                            // from counting this cell's targets.
                            this.reachMap[other] = 0;
                            int targetBase = this.occupancy[other] * 7;
                            byte targetType = this.units[targetBase + 1];
                            byte targetHp = this.units[targetBase + 4];
                            byte targetExp = this.units[targetBase + 5];
                            int targetFactor = TERRAIN_FACTOR[this.levelData.terrainAt(other % this.mapWidth,
                                    other / this.mapWidth)];
                            // The score is own power over target power times 1000, where power is
                            // strength × attackFactor × terrain factor + experience × 10000.
                            // Example: strength 10, factor 100 and terrain 120 against strength 5,
                            // factor 100, terrain 100 and experience 1 gives 120000 × 1000 / 60000
                            // = 2000.
                            int score = (hp * this.attackFactor(type, cell, targetType, other) * cellFactor + exp * 10000) * 1000
                                    / (targetHp * this.attackFactor(targetType, other, type, cell) * targetFactor
                                    + targetExp * 10000);
                            if (best < score) {
                                best = score;
                                bestCell = cell;
                                this.lastAttackerId = this.occupancy[other];
                            }
                        }
                    }
                }
            }
        }
        return bestCell;
    }

    /**
     * Returns the multiplier of a unit of the first type against one of otherType, from a 3×4
     * table. The last column is used only when the other unit is type 2 and not on one of the four
     * cells beside this one. So a unit hit by type 2 from range counters with factor 1 unless it
     * is type 2 itself, which keeps 100. Side by side, a type 0 unit fights type 2 at 75.
     */
    final int attackFactor(int type, int cell, int otherType, int otherCell) {
        byte[] table = {100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100};
        int idx = type * 4 + otherType;
        if (otherType == 2 && cell != otherCell - this.mapWidth && cell != otherCell + 1
                && cell != otherCell + this.mapWidth && cell != otherCell - 1) {
            idx++;
        }
        return table[idx];
    }

    /**
     * Runs a breadth-first movement search from the unit's cell with a budget of 61, one level per
     * step number, using markPlaceable() for each neighbour. With onlyFree, queued empty cells
     * become 1 and occupied ones 0, and the number of empty reachable cells is returned; a start
     * cell plus three free neighbours returns 3. Without it, each queued cell gets its step number
     * (start 1, neighbours 2) for path tracing and 0 is returned.
     */
    final int computeMoveMask(byte[] mask, int unit, boolean onlyFree) {
        if (null == mask) {
            mask = new byte[this.mapWidth * this.mapHeight];
        }
        this.clearMask(mask);
        int base = unit * 7;
        byte type = this.units[base + 1];
        boolean enemy = unit >= 21;
        byte startX = this.units[base + 2];
        byte startY = this.units[base + 3];
        mask[startY * this.mapWidth + startX] = 61;
        // 队列：0~59 为x，60~119 为y，120~179 为步数
        byte[] queue = new byte[180];
        queue[0] = startX;
        queue[60] = startY;
        queue[120] = 1;
        byte step = 2;
        int head = 0;
        int tail = 1;
        int levelEnd = 0;
        // The loop stops when a whole level adds no cell; head moves to the start of the next
        // level each round.
        while (levelEnd != tail) {
            levelEnd = tail;
            for (int i = head; i < levelEnd; i++) {
                byte qx = queue[i];
                byte qy = queue[60 + i];
                if (this.markPlaceable(qx, qy - 1, type, mask, queue, step, tail, enemy)) {
                    tail++;
                }
                if (this.markPlaceable(qx + 1, qy, type, mask, queue, step, tail, enemy)) {
                    tail++;
                }
                if (this.markPlaceable(qx, qy + 1, type, mask, queue, step, tail, enemy)) {
                    tail++;
                }
                if (this.markPlaceable(qx - 1, qy, type, mask, queue, step, tail, enemy)) {
                    tail++;
                }
            }
            head = levelEnd;
            step++;
        }

        int count = tail;
        if (!onlyFree) {
            for (int i = 0; i < tail; i++) {
                mask[queue[60 + i] * this.mapWidth + queue[i]] = queue[120 + i];
            }
            return 0;
        }
        for (int i = 0; i < tail; i++) {
            int idx = queue[60 + i] * this.mapWidth + queue[i];
            if (this.occupancy[idx] == -1) {
                mask[idx] = 1;
            } else {
                mask[idx] = 0;
                count--;
            }
        }
        return count;
    }

    /**
     * Opens the shop if a unit can be bought. That requires being below unitCap, a loaded map, and
     * at least one free cell reachable by some ready (state 1) player unit; those cells, merged
     * with OR, become buyMask for placement. Each failure shows a popup that returns to the
     * current screen.
     */
    final void buyUnits() {
        if (this.screen == SCREEN_IDLE || this.screen == SCREEN_MOVE_SELECT || this.screen == SCREEN_ATTACK_SELECT) {
            this.dlgCodeB = this.screen;
            this.popupDirty = true;
            if (this.unitCap == this.playerUnits) {
                this.showPopup(this.screen, " 达到上限了哦！");
                return;
            }
            if (!this.mapReady) {
                this.showPopup(this.screen, "  这个不能买 ");
                return;
            }

            int free = 0;
            this.buyMask = new byte[this.mapWidth * this.mapHeight];
            byte[] mask = new byte[this.mapWidth * this.mapHeight];
            for (int i = 0; i < 21; i++) {
                if (this.units[i * 7 + 0] == 1) {
                    int cells = this.computeMoveMask(mask, i, true);
                    if (0 != cells) {
                        // OR-ing merges each unit's 0/1 mask, so a cell reachable by any ready
                        // unit is offered.
                        for (int j = 0; j < this.buyMask.length; j++) {
                            this.buyMask[j] |= mask[j];
                        }
                        free += cells;
                    }
                }
            }

            if (0 == free) {
                this.showPopup(this.screen, "呀 没地方了  ");
                return;
            }

            this.returnScreen = this.screen;
            this.screen = SCREEN_SHOP;
            this.shopSel = 0;
            this.shopDirty = true;
        }
    }

    /**
     * Returns the global index of a player unit under the cursor that has not yet acted, or -1 for
     * an empty, marker, enemy or spent cell. State 2 counts as acted.
     */
    final byte unitAtCursor() {
        byte occ;
        if ((occ = this.occupancy[this.cursorIndex()]) != -1 && occ != -3 && occ < 21) {
            if (this.units[occ * 7 + 0] == 2) {
                return -1;
            }
            return occ;
        }
        return -1;
    }

    /**
     * Flips the sign of a non-positive nextInt(). Callers take it modulo small numbers for damage
     * rolls, shuffles and flashes.
     */
    final int randomPositive() {
        int value = this.rng.nextInt();
        return 0 < value ? value : -value;
    }

    /**
     * Prepares a battle between the player unit attacker and the enemy unit defender, with
     * enemyAttacks telling which side started. It shuffles the soldier layouts and settles both
     * damages before the scene plays. The side with more power deals (its strength + 2) / 3 plus
     * 0-2, capped at the victim's strength, and the weaker side deals that amount scaled by the
     * power ratio.
     */
    final void startBattle(int attacker, int defender, boolean enemyAttacks) {
        this.attackerIdx = attacker;
        this.defenderIdx = defender;
        this.swapSides = enemyAttacks;
        this.battlePhase = 0;
        this.battleTick = 0;

        for (byte i = 0; i < 10; i++) {
            rollOrderA[i] = i;
            rollOrderB[i] = i;
        }
        // Each position i swaps with a random position 0-9, which gives the two sides independent
        // shuffles.
        for (byte i = 0; i < 10; i++) {
            byte j = (byte) (this.randomPositive() % 10);
            byte tmp = rollOrderA[j];
            rollOrderA[j] = rollOrderA[i];
            rollOrderA[i] = tmp;
            byte k = (byte) (this.randomPositive() % 10);
            tmp = rollOrderB[k];
            rollOrderB[k] = rollOrderB[i];
            rollOrderB[i] = tmp;
        }

        int attackerBase = attacker * 7;
        byte aType = this.units[attackerBase + 1];
        byte aHp = this.units[attackerBase + 4];
        byte aX = this.units[attackerBase + 2];
        byte aY = this.units[attackerBase + 3];
        byte aExp = this.units[attackerBase + 5];
        int defenderBase = defender * 7;
        byte dType = this.units[defenderBase + 1];
        byte dHp = this.units[defenderBase + 4];
        byte dX = this.units[defenderBase + 2];
        byte dY = this.units[defenderBase + 3];
        byte dExp = this.units[defenderBase + 5];
        int aFactor = TERRAIN_FACTOR[this.levelData.terrainAt(aX, aY)];
        int dFactor = TERRAIN_FACTOR[this.levelData.terrainAt(dX, dY)];
        int dAttack = this.attackFactor(dType, dX + dY * this.mapWidth, aType, aX + aY * this.mapWidth);
        int aAttack = this.attackFactor(aType, aX + aY * this.mapWidth, dType, dX + dY * this.mapWidth);
        int dPower = dHp * dAttack * dFactor + dExp * 10000;
        int aPower = aHp * aAttack * aFactor + aExp * 10000;
        // Example: enemy strength 9 with power 120000 against player power 100000. The player
        // loses 11 / 3 = 3 plus 0-2, say 4, and the enemy loses 4 × 100000 / 120000 = 3. If the
        // stronger side also started the battle, it adds 0 or 1 more, again capped.
        if (dPower > aPower) {
            this.dmgA = (dHp + 2) / 3 + this.randomPositive() % 3;
            if (this.dmgA > aHp) {
                this.dmgA = aHp;
            }
            this.dmgB = this.dmgA * aPower / dPower;
            if (enemyAttacks) {
                this.dmgA += this.randomPositive() % 2;
                if (this.dmgA > aHp) {
                    this.dmgA = aHp;
                }
            }
            if (this.dmgB > dHp) {
                this.dmgB = dHp;
            }
        } else {
            this.dmgB = (aHp + 2) / 3 + this.randomPositive() % 3;
            if (this.dmgB > dHp) {
                this.dmgB = dHp;
            }
            this.dmgA = this.dmgB * dPower / aPower;
            if (!enemyAttacks) {
                this.dmgB += this.randomPositive() % 2;
                if (this.dmgB > dHp) {
                    this.dmgB = dHp;
                }
            }
            if (this.dmgA > aHp) {
                this.dmgA = aHp;
            }
        }

        this.screen = SCREEN_BATTLE;
    }

    /**
     * Starts the walk of a unit to (x, y), a cell the search reaches. It rebuilds step numbers
     * with computeMoveMask(..., false), traces back from the target through neighbours whose step
     * is one lower, and stores the route in path. The unit's start cell is emptied in occupancy
     * until the walk ends.
     */
    final void startMove(byte unit, int x, int y) {
        byte[] mask = new byte[this.mapWidth * this.mapHeight];
        this.computeMoveMask(mask, unit, false);
        // A target at step 4 is three moves away: len is 3, path[0..2] hold x and path[3..5] hold
        // y, and path[0] is the cell beside the start.
        byte len = (byte) (mask[y * this.mapWidth + x] - 1);
        this.path = new byte[len * 2];
        // 从目标格沿步数递减回溯路径
        for (int i = len - 1; i >= 0; i--) {
            this.path[i] = (byte) x;
            this.path[i + len] = (byte) y;
            int idx = y * this.mapWidth + x;
            if (y > 0 && mask[idx - this.mapWidth] == i + 1) {
                y--;
            } else if (x != this.mapWidth - 1 && mask[idx + 1] == i + 1) {
                x++;
            } else if (y != this.mapHeight - 1 && mask[idx + this.mapWidth] == i + 1) {
                y++;
            } else if (x > 0 && mask[idx - 1] == i + 1) {
                x--;
            }
        }

        // animStep 3 and pathIndex -2 make the first animation tick move to pathIndex -1 and set
        // the first direction before any pixel moves.
        animStep = 3;
        pathIndex = -2;
        byte startX = this.units[unit * 7 + 2];
        byte startY = this.units[unit * 7 + 3];
        this.centerView(startX, startY);
        this.occupancy[startY * this.mapWidth + startX] = -1;
        highlight = null;
        this.screen = SCREEN_WALK_ANIM;
    }

    /**
     * Restores the one-cell margin after the cursor has been placed on a view edge. If the map
     * continues past that edge, the view moves one cell and the cursor moves one cell back. For
     * example, cursorX 8 with viewX 0 on a 12-wide map becomes cursorX 7 and viewX 1.
     */
    final void clampView() {
        if (this.cursorX == 8 && this.mapWidth != this.viewX + 9) {
            this.cursorX--;
            this.viewX++;
        }
        if (this.cursorX == 0 && 0 != this.viewX) {
            this.cursorX++;
            this.viewX--;
        }
        if (this.cursorY == 7 && this.mapHeight != this.viewY + 8) {
            this.cursorY--;
            this.viewY++;
        }
        if (this.cursorY == 0 && 0 != this.viewY) {
            this.cursorY++;
            this.viewY--;
        }
    }

    /**
     * Moves the view only when (x, y) lies outside the current 9×8 window, then puts that cell
     * four cells from the top-left, clamped to the map. Example: (12, 3) on a 20×10 map gives
     * viewX 8 and viewY 0.
     */
    final void centerView(int x, int y) {
        if (x < this.viewX || y < this.viewY || y >= this.viewY + 8 || x >= this.viewX + 9) {
            x -= 4;
            y -= 4;
            if (x < 0) {
                x = 0;
            } else if (x > this.mapWidth - 9) {
                x = this.mapWidth - 9;
            }
            if (y < 0) {
                y = 0;
            } else if (y > this.mapHeight - 8) {
                y = this.mapHeight - 8;
            }
            this.viewX = x;
            this.viewY = y;
        }
    }

    /**
     * Among the -2 cells of reachMap, returns the unit of lowest type, then lowest strength.
     * Scanning from the end with <= lets the lowest index win ties, and -1 is returned when
     * nothing is marked.
     */
    final byte findWeakestTarget() {
        int i = this.reachMap.length - 1;
        byte result = -1;
        byte bestType = 3;
        byte bestHp = 11;
        for (; i >= 0; i--) {
            if (-2 == this.reachMap[i]) {
                byte unit = this.occupancy[i];
                byte type = this.units[unit * 7 + 1];
                byte hp = this.units[unit * 7 + 4];
                if (type < bestType || type == bestType && hp <= bestHp) {
                    bestType = type;
                    bestHp = hp;
                    result = unit;
                }
            }
        }
        return result;
    }

    /**
     * Mirrors findWeakestTarget() with highest type, then highest strength, ties going to the
     * lowest index. With nothing marked it returns 0; the action menu offers icon 1 only after a
     * target was counted.
     */
    final byte findStrongestTarget() {
        byte bestType = -1;
        byte bestHp = 0;
        byte result = 0;
        for (int i = this.reachMap.length - 1; i >= 0; i--) {
            if (-2 == this.reachMap[i]) {
                byte unit = this.occupancy[i];
                byte type = this.units[unit * 7 + 1];
                byte hp = this.units[unit * 7 + 4];
                if (type > bestType || type == bestType && hp >= bestHp) {
                    bestType = type;
                    bestHp = hp;
                    result = unit;
                }
            }
        }
        return result;
    }

    /**
     * Returns the global index of the ready (state 1) enemy with the highest type, then strength,
     * then experience, ties going to the later slot. It returns -1 when every enemy has acted,
     * which ends the enemy turn.
     */
    final byte pickEnemyUnit() {
        byte bestType = -1;
        byte bestHp = 0;
        byte bestExp = 0;
        byte result = -1;
        for (int i = 147; i < 294; i += 7) {
            if (this.units[i + 0] == 1) {
                byte type = this.units[i + 1];
                byte hp = this.units[i + 4];
                byte exp = this.units[i + 5];
                if (type > bestType || type == bestType && (hp > bestHp || hp == bestHp && exp >= bestExp)) {
                    bestType = type;
                    bestHp = hp;
                    bestExp = exp;
                    result = (byte) (i / 7);
                }
            }
        }
        return result;
    }

    /**
     * Fills the first empty slot on side 0 (player) or side 1 (enemy) with strength 10 and no
     * experience. It returns the slot number within that side, 0-20, or -1 when all 21 slots are
     * used. For the player side this equals the global index; for enemies the global index is slot
     * + 21.
     */
    final byte allocUnit(int state, int type, int x, int y, int mobile, int side) {
        int base = 0;
        if (1 == side) {
            base = 147;
        }
        byte slot = 0;
        while (slot < 21) {
            if (this.units[base + 0] == 0) {
                this.units[base + 0] = (byte) state;
                this.units[base + 1] = (byte) type;
                this.units[base + 2] = (byte) x;
                this.units[base + 3] = (byte) y;
                this.units[base + 4] = 10;
                this.units[base + 5] = 0;
                this.units[base + 6] = (byte) mobile;
                return slot;
            }
            slot++;
            base += 7;
        }
        return -1;
    }

    /**
     * Draws one frame of the battle scene and advances it; paint() calls it every 50 ms. Phases 0
     * and 1 show the two sides firing, starter first, and phases 2 and 3 show hits on one side
     * each, taking one strength point from units every third frame. Phase 4 is a pause, after
     * which the outcome is applied.
     */
    final void drawBattleFrame(Graphics g) {
        byte[] terrainTiles = {21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27};
        int attacker = this.attackerIdx * 7;
        int defender = this.defenderIdx * 7;
        byte aType = this.units[attacker + 1];
        byte dType = this.units[defender + 1];
        byte aHp = this.units[attacker + 4];
        byte dHp = this.units[defender + 4];
        byte aX = this.units[attacker + 2];
        byte dX = this.units[defender + 2];
        byte aY = this.units[attacker + 3];
        byte dY = this.units[defender + 3];
        int aTerrain = this.levelData.terrainAt(aX, aY);
        int dTerrain = this.levelData.terrainAt(dX, dY);

        // 背景：斜线分隔双方地形
        int row = 0;
        // The background uses 32-pixel tiles on a grid offset to (-8, -21). Tiles below the
        // diagonal (col < row) show the player unit's terrain and the rest the enemy's, and
        // diagonal tiles get an overlay from the second half of terrainTiles.
        int y = -21;
        while (y < 150) {
            int col = 0;
            int x = -8;
            while (x < 176) {
                int terrain = dTerrain;
                if (col < row) {
                    terrain = aTerrain;
                }
                this.drawSpriteFrame(g, terrainTiles[terrain], x, y);
                if (col == row) {
                    this.drawSpriteFrame(g, terrainTiles[aTerrain + 7], x, y);
                }
                x += 32;
                col++;
            }
            y += 32;
            row++;
        }

        g.fillRect(11, 0, 27, 27);
        this.drawFrame(g, 26, 0, -3, 27, true, true, true);
        this.drawLines(g, 13, 0, 163, 150, true, true, true);
        byte[] fireFrames = {107, 106, 105, 110, 109, 108};
        byte[] fireDx = {19, 26, 28, -4, -4, 3};
        byte[] fireDy = {-3, -7, -9, 13, 11, 5};
        byte[] soldierFrames = {19, 17, 16};

        // One soldier is drawn per strength point. Enemy soldiers stand at (40 + 18s, 3 + 18s) for
        // slot s below 6, with slots 6-9 on a second diagonal from (90, 4); player soldiers start
        // at (12 + 18s, 32 + 18s), then continue from (0, 68).
        for (int i = 0; i < dHp; i++) {
            byte slot = rollOrderB[i];
            int sx = 40 + slot * 18;
            int sy = 3 + slot * 18;
            if (slot >= 6) {
                sx = 90 + (slot - 6) * 18;
                sy = 4 + (slot - 6) * 18;
            }
            this.drawSpriteFrame(g, soldierFrames[dType], sx, sy);
        }
        for (int i = 0; i < aHp; i++) {
            byte slot = rollOrderA[i];
            int sx = 12 + slot * 18;
            int sy = 32 + slot * 18;
            if (slot >= 6) {
                sx = 0 + (slot - 6) * 18;
                sy = 68 + (slot - 6) * 18;
            }
            this.drawSpriteFrame(g, optionIcons[aType], sx, sy);
        }

        // In phase 0 the starting side fires and in phase 1 the other side. Each soldier shows a
        // muzzle flash with a chance of 1 in 4 per frame.
        if (this.battlePhase == 0 && this.swapSides || this.battlePhase == 1 && !this.swapSides) {
            for (int i = 0; i < dHp; i++) {
                byte slot = rollOrderB[i];
                int sx = 40 + slot * 18;
                int sy = 3 + slot * 18;
                if (slot >= 6) {
                    sx = 90 + (slot - 6) * 18;
                    sy = 4 + (slot - 6) * 18;
                }
                if (0 == (this.randomPositive() & 3)) {
                    this.drawSpriteFrame(g, fireFrames[dType + 3], sx + fireDx[dType + 3], sy + fireDy[dType + 3]);
                }
            }
        }

        if (this.battlePhase == 0 && !this.swapSides || this.battlePhase == 1 && this.swapSides) {
            for (int i = 0; i < aHp; i++) {
                byte slot = rollOrderA[i];
                int sx = 12 + slot * 18;
                int sy = 32 + slot * 18;
                if (slot >= 6) {
                    sx = 0 + (slot - 6) * 18;
                    sy = 68 + (slot - 6) * 18;
                }
                if (0 == (this.randomPositive() & 3)) {
                    this.drawSpriteFrame(g, fireFrames[aType], sx + fireDx[aType], sy + fireDy[aType]);
                }
            }
        }

        // Hits land on the side that did not start in phase 2 and on the starter in phase 3. The
        // hit sprite cycles over three frames and the strength byte drops on the third, so a
        // damage of d takes 3·d frames.
        if (2 == this.battlePhase || 3 == this.battlePhase) {
            byte[] hitFrames = {104, 102, 103};
            if (2 == this.battlePhase && !this.swapSides || 3 == this.battlePhase && this.swapSides) {
                if (0 != dHp) {
                    byte slot = rollOrderB[dHp - 1];
                    int sx = 40 + slot * 18;
                    int sy = 3 + slot * 18;
                    if (slot >= 6) {
                        sx = 90 + (slot - 6) * 18;
                        sy = 4 + (slot - 6) * 18;
                    }
                    this.drawSpriteFrame(g, hitFrames[this.battleTick % 3], sx, sy);
                    if (2 == this.battleTick % 3) {
                        this.units[defender + 4]--;
                    }
                }
            } else if (0 != aHp) {
                byte slot = rollOrderA[aHp - 1];
                int sx = 12 + slot * 18;
                int sy = 32 + slot * 18;
                if (slot >= 6) {
                    sx = 0 + (slot - 6) * 18;
                    sy = 68 + (slot - 6) * 18;
                }
                this.drawSpriteFrame(g, hitFrames[this.battleTick % 3], sx, sy);
                if (2 == this.battleTick % 3) {
                    this.units[attacker + 4]--;
                }
            }
        }

        int aNumX = 14;
        if (aHp < 10) {
            aNumX += 2;
        }
        this.drawNumberWidth(g, aHp, aNumX, 16);
        int dNumX = 25;
        if (dHp < 10) {
            dNumX += 2;
        }
        this.drawNumberWidth(g, dHp, dNumX, 5);
        this.drawFrame(g, 0, 0, 176, 150, true, true, true);

        // The phases run 0 → 1 → 2 → 3 → 4. Each hit phase lasts three frames per point of its
        // damage and is skipped when that damage is 0.
        if (++this.battleTick == phaseDurations[this.battlePhase]) {
            this.battleTick = 0;
            // At the end of the battle both units gain one experience, dead units leave the map
            // and their side's count, and the gold gained equals the damage planned for the enemy.
            // Control then returns to the enemy turn or to the idle screen.
            if (phaseDurations.length - 1 == this.battlePhase) {
                this.units[attacker + 5]++;
                this.units[defender + 5]++;
                if (0 == aHp) {
                    this.units[attacker + 0] = 0;
                    this.occupancy[aY * this.mapWidth + aX] = -1;
                    this.playerUnits--;
                }
                if (0 == dHp) {
                    this.units[defender + 0] = 0;
                    this.occupancy[dY * this.mapWidth + dX] = -1;
                    this.enemyUnits--;
                }
                this.gold += this.dmgB;
                if (this.swapSides) {
                    if (0 != dHp) {
                        this.units[defender + 0] = 2;
                    }
                    this.screen = SCREEN_ENEMY_TURN;
                    return;
                }
                this.units[attacker + 0] = 2;
                this.screen = SCREEN_IDLE;
                return;
            }

            if (1 != this.battlePhase && 2 != this.battlePhase) {
                if (0 == this.battlePhase || 3 == this.battlePhase) {
                    this.battlePhase++;
                }
            } else {
                // The phase about to start hits the player unit when the enemy started and phase 2
                // is next, or the player started and phase 3 is next, so it plays dmgA; otherwise
                // it plays dmgB.
                if (this.swapSides && 1 == this.battlePhase || !this.swapSides && 2 == this.battlePhase) {
                    this.roundDmg = this.dmgA;
                } else {
                    this.roundDmg = this.dmgB;
                }
                this.battlePhase++;
                phaseDurations[this.battlePhase] = this.roundDmg * 3;
                // Zero damage skips that hit phase. If phase 2 is skipped, phase 3 gets its
                // duration here; if phase 3 is skipped, the fixed closing phase follows.
                if (0 == this.roundDmg) {
                    this.battlePhase++;
                    if (3 == this.battlePhase) {
                        if (this.swapSides) {
                            this.roundDmg = this.dmgB;
                        } else {
                            this.roundDmg = this.dmgA;
                        }
                        phaseDurations[this.battlePhase] = this.roundDmg * 3;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A breadth-first step for tryAutoMove(). It marks (x, y) with step and queues it unless the
     * cell is off the map, a marker cell, terrain 4, already marked, or terrain 3 for a unit that
     * is not type 0. Units in the way are ignored, so distances reflect terrain only. The queue
     * holds x at slot and y at slot + map size.
     */
    final boolean floodStep(int x, int y, int type, byte[] mask, byte[] queue, byte step, int slot) {
        if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
            int idx = y * this.mapWidth + x;
            if (this.occupancy[idx] == -3) {
                return false;
            }
            int terrain;
            if ((terrain = this.levelData.terrainAt(x, y)) != 4 && 0 == mask[idx]) {
                if (terrain == 3 && type != 0) {
                    return false;
                }
                mask[idx] = step;
                queue[slot] = (byte) x;
                queue[slot + this.mapWidth * this.mapHeight] = (byte) y;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the selected enemy toward targetIdx. A flood from the objective, which has distance 1,
     * labels cells outward until the unit's own cell is labelled or no cell is added. Among the
     * free cells the unit can reach this turn, it then picks the one with the smallest nonzero
     * label; for example, labels 5 and 6 choose the 5. It returns false when no reachable cell was
     * labelled.
     */
    final boolean tryAutoMove(byte x, byte y) {
        this.clearMask(this.reachMap);
        byte type = this.units[this.selUnit * 7 + 1];
        int size = this.mapWidth * this.mapHeight;
        byte[] queue = new byte[size * 2];
        queue[0] = (byte) (this.targetIdx % this.mapWidth);
        queue[size] = (byte) (this.targetIdx / this.mapWidth);
        byte step = 1;
        int goal = y * this.mapWidth + x;
        this.reachMap[this.targetIdx] = 1;
        int tail = 1;
        int levelEnd = 0;
        boolean found = false;
        // 从目标格向单位所在格扩散，直到到达单位或无法再扩散
        while (!found && levelEnd < tail) {
            int head = levelEnd;
            levelEnd = tail;
            step++;
            for (int i = head; i < levelEnd; i++) {
                byte qx = queue[i];
                byte qy = queue[size + i];
                if (this.floodStep(qx, qy - 1, type, this.reachMap, queue, step, tail)) {
                    tail++;
                }
                if (this.floodStep(qx + 1, qy, type, this.reachMap, queue, step, tail)) {
                    tail++;
                }
                if (this.floodStep(qx, qy + 1, type, this.reachMap, queue, step, tail)) {
                    tail++;
                }
                if (this.floodStep(qx - 1, qy, type, this.reachMap, queue, step, tail)) {
                    tail++;
                }
                if (0 != this.reachMap[goal]) {
                    found = true;
                    break;
                }
            }
        }

        // moveMask holds 1 only on free cells the unit can reach, so occupied cells are never
        // chosen; bestStep starts at the last flood level.
        byte[] moveMask = new byte[size];
        this.computeMoveMask(moveMask, this.selUnit, true);
        byte bestStep = step;
        int bestCell = -1;
        for (int cell = size - 1; cell >= 0; cell--) {
            if (1 == moveMask[cell] && this.reachMap[cell] != 0 && bestStep > this.reachMap[cell]) {
                bestStep = this.reachMap[cell];
                bestCell = cell;
            }
        }

        if (-1 == bestCell) {
            return false;
        }
        this.startMove(this.selUnit, bestCell % this.mapWidth, bestCell / this.mapWidth);
        return true;
    }

    /**
     * Runs on every worker-loop pass. With sound on, it restarts the track from the beginning
     * whenever it is not playing on a screen that has music: map screens, shop, popups, battles,
     * story pages and dialogs outside play. With sound off it stops the track, and during play it
     * also stops it on the enemy turn. Dialogs during play are left out of the restart list, so
     * music stopped by the pause dialog stays off until play resumes.
     */
    private void handleMusic() {
        if (this.soundOn && this.music.getState() != Player.STARTED
                && (screen == SCREEN_ACTION_MENU || screen == SCREEN_SHOP || screen == SCREEN_BRIEFING
                || screen == SCREEN_IDLE || screen == SCREEN_MOVE_SELECT || screen == SCREEN_PLACE_UNIT
                || screen == SCREEN_ATTACK_SELECT || screen == SCREEN_BATTLE || screen == SCREEN_ATTACK_ANIM
                || screen == SCREEN_POPUP || screen == SCREEN_DEBRIEFING || screen == SCREEN_WALK_ANIM
                || screen == SCREEN_DIALOG && mode != MODE_GAME)) {
            try {
                this.music.setMediaTime(0L);
            } catch (MediaException e) {
            }
            this.playMusic();
        }
        if (!this.soundOn && this.music.getState() == Player.STARTED) {
            this.stopMusic();
        }
        if (this.screen != SCREEN_BRIEFING && this.screen != SCREEN_ACTION_MENU && this.screen != SCREEN_IDLE
                && this.screen != SCREEN_SHOP && this.screen != SCREEN_MOVE_SELECT && this.screen != SCREEN_PLACE_UNIT
                && this.screen != SCREEN_ATTACK_SELECT && this.screen != SCREEN_BATTLE
                && this.screen != SCREEN_ATTACK_ANIM && this.screen != SCREEN_POPUP
                && this.screen != SCREEN_DEBRIEFING && this.screen != SCREEN_WALK_ANIM
                && this.mode == MODE_GAME && this.screen != SCREEN_DIALOG) {
            this.stopMusic();
        }
    }

    /**
     * Prepares the MIDI player from /sound/1.mid at full volume. On a media or I/O failure it
     * returns with the player set up only as far as it got.
     */
    private void loadMusic() {
        InputStream is = this.getClass().getResourceAsStream("/sound/1.mid");
        try {
            this.music = Manager.createPlayer(is, "audio/midi");
            this.music.realize();
            this.music.prefetch();
            VolumeControl volume = (VolumeControl) this.music.getControl("VolumeControl");
            volume.setLevel(100);
        } catch (MediaException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Start errors are ignored, so a failed player leaves the game silent.
     */
    public final void playMusic() {
        if (this.soundOn) {
            try {
                this.music.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stopMusic() {
        try {
            this.music.stop();
        } catch (Exception e) {
        }
    }

    /**
     * MIDP calls this when the canvas leaves the display. On a cursor-driven map screen it stops
     * the music and opens the same pause dialog as the 7 key.
     */
    public final void hideNotify() {
        if (this.mode == MODE_GAME && (SCREEN_IDLE == this.screen || SCREEN_MOVE_SELECT == this.screen
                || SCREEN_ATTACK_SELECT == this.screen || SCREEN_PLACE_UNIT == this.screen)) {
            this.stopMusic();
            this.showDialog(CODE_QUIT_TO_MENU, this.screen, "暂停", "回游戏", "回菜单");
            pendingRedraw = true;
        }
    }

    /**
     * Draws the prompt for smsTarget index. The text from smsTexts[index - 1] is wrapped every
     * msgCharLimit characters onto 20-pixel lines from y 40 over a black band, with a bottom bar
     * holding two option labels. Example: 30 characters make lines of 9, 9, 9 and 3 and a band 20
     * × (30 / 9 + 1) = 80 pixels tall.
     */
    public final void drawMessage(Graphics g, int index) {
        g.setClip(0, 0, clipWidth, clipHeight);
        if (index - 1 < smsTexts.length) {
            int length = smsTexts[index - 1].length();
            g.setColor(0, 0, 0);
            g.fillRect(0, msgTop, 176, 20 * (length / msgCharLimit + 1));
            g.setColor(255, 255, 255);
            int start = 0;
            int line = 0;
            while (start < length) {
                int count;
                if (length - start > msgCharLimit) {
                    count = msgCharLimit;
                } else {
                    count = length - start;
                }
                g.drawString(smsTexts[index - 1].substring(start, start + count),
                        clipWidth >> 1, msgTop + 4 + line * 20, Graphics.TOP | Graphics.HCENTER);
                start += msgCharLimit;
                line++;
            }
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 188, 176, 20);
        g.setColor(255, 255, 255);
        g.drawString("确定发送", 0, clipHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("不发送", clipWidth, clipHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Returns true when the prompt level is already covered, first by paidLevel from this session
     * and then by the first byte of record 1 in the paypoint store, which also updates paidLevel.
     * Store errors count as unpaid.
     */
    public final boolean checkPaid(int level) {
        try {
            if (paidLevel >= level) {
                return true;
            }
            RecordStore store = RecordStore.openRecordStore("paypoint", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null && record[0] >= level) {
                    paidLevel = level;
                    return true;
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * Stores the level as the single byte of record 1, adding the record when the store is empty.
     */
    public static final void savePaid(byte level) {
        try {
            RecordStore store = RecordStore.openRecordStore("paypoint", true);
            byte[] data = new byte[1];
            data[0] = level;
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sends text as an SMS to number through the Wireless Messaging API. It returns 1 with
     * paidLevel set to smsTarget, or 0 when the send fails with an I/O error.
     */
    public static final int sendSms(String number, String text) {
        try {
            smsConn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) smsConn.newMessage("text");
            message.setPayloadText(text);
            smsConn.send(message);
            smsConn.close();
        } catch (IOException e) {
            return 0;
        }
        paidLevel = smsTarget;
        return 1;
    }

    /**
     * Handles keys while a prompt is shown: -7 declines, and -6 or -5 confirm by sending the
     * message. A sent message closes the prompt, stores the level and resumes play, while
     * declining or a failed send resets smsTarget and returns to the main menu. Other keys are
     * ignored.
     */
    public final void handleMsgKey(int keyCode) {
        switch (keyCode) {
            case -7:
                smsTarget = 0;
                msgShown = false;
                this.unloadLevelImages();
                this.setScreen(SCREEN_MENU);
                break;
            case -6:
            case -5:
                if (sendSms("50000", "PAYCODE") == 1) {
                    msgShown = false;
                    savePaid(smsTarget);
                    return;
                }
                smsTarget = 0;
                msgShown = false;
                this.unloadLevelImages();
                this.setScreen(SCREEN_MENU);
                return;
            default:
                break;
        }
    }
}
