/*
 * Runs the in-map part of the game as a state machine over states 40 to 48: loading, free play,
 * two closing fades, a black quit screen, table-driven text playback, scripted scenes with
 * letterbox bars, a help text panel and an option menu opened by talk actions. updateState enters
 * a newly requested state, leaveState runs the current state's per-frame update, paintState draws
 * it and the key handlers route input; any requested state below 40 is handed to
 * GameCanvas.pendingState instead. During free play each frame rebuilds unitIndices, buckets of
 * the units near the camera sorted by y, and then runs timers, player input, enemy movement,
 * attack checks and pairwise collisions, with damage settled in attackUnitAt and adjustHp. Map
 * scripts arrive as Action records that runAction executes, UnitTable node statuses and
 * UnitTable.params track accepted and finished tasks, messages pass through a five-slot queue, and
 * saveState/loadState pack progress into GameCanvas.saveData at fixed offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing assumes a 208 by 208 pixel screen; the literal 208 and its half, 104, recur as the
 * screen size, the screen centre and the margin beyond the screen within which units stay
 * bucketed.
 */
public final class GameScreen {
    GameCanvas game;
    /**
     * State picked by the last loading step (46 when the scheduler is blocked, otherwise 41); it
     * becomes nextState only when the fade-in timer has climbed back to -1.
     */
    private int pendingState;
    /**
     * Requested state. Values 40 to 48 are entered by the next updateState call; any value below
     * 40 is a request for the outer canvas, which leaveState or onKeyPressed moves to
     * GameCanvas.pendingState before resetting nextState to the current state.
     */
    protected int nextState;
    protected int currentState;
    /**
     * State that was current before the last switch; playback, help text and the menu return to it
     * when they finish, and confirmSelection uses it to tell how playback was reached.
     */
    protected int previousState;
    StageBuilder stage;
    TaskScheduler scheduler;
    public static Image dialogImage;
    public static int mapVariant;
    public static byte mapId;
    public boolean active;
    public int helpTimer;
    /**
     * Per-frame buckets of visible units: first index is an object's phase (layer), second its
     * state field (row), third the slot. collectVisible rebuilds them every frame, and each bucket
     * is sized objectCount + 20 so every map object and every spare slot could fit in one.
     */
    private int[][][] unitIndices;
    /**
     * Number of filled slots in each unitIndices bucket; loops over visible units must stop at
     * these counts, never at the array length, because stale indices stay behind them.
     */
    private int[][] unitCounts;
    /**
     * Window of indices into stage.objects, excluding the player, that can be near the camera;
     * findVisibleRange computes it once after loading and scrollCamera shifts it as the camera
     * moves.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Held direction keys as bits: 1 up, 2 right, 4 down, 8 left, the same order scrollCamera
     * reads from the camera helper. Set on press, cleared on release, and zeroed by every state
     * change so a key held across a transition does not keep the player walking.
     */
    public byte inputFlags;
    /**
     * Row of GameTables.prerequisites played by state 45; element [1] of each entry indexes
     * GameStrings.dialogueLines, and subIndex walks the entries of the row.
     */
    private int tableIndex;
    private int subIndex;
    /**
     * Scheduler slot resumed with takeNext when playback ends; -1 means playback came from the
     * menu or a talk action and no slot is resumed.
     */
    private int selectedSlot;
    /**
     * Height of the text panel drawn along the bottom edge during playback.
     */
    private int panelHeight;
    /**
     * Scratch bounds reused by moveUnitTo for its blocking test; every call overwrites them.
     */
    private int[] rect;
    private int statFlag;
    private int tileIndex;
    private int moveX;
    private int moveY;
    private int combatPhase;
    /**
     * True only within the free-play frame in which the action key (code 5) was pressed;
     * checkSkillReady demands it for actions flagged with bit 4, and tickTimers clears it at the
     * end of that frame.
     */
    public static boolean actionPending;
    /**
     * Scratch reach rectangle for updateTargets, laid out like getBounds as x, y, width, height.
     */
    private int[] hitRect;
    /**
     * Scratch values of the last attackUnitAt call: the latest random roll and the damage being
     * built up.
     */
    private int combatRoll;
    private int combatDamage;
    /**
     * Five-slot message queue; slot 0 is the one on screen. Entries are compared by reference, so
     * pushing the same GameStrings entry twice keeps a single copy.
     */
    private String[] messages;
    /**
     * Paints left for messages[0]; paintMessage counts it down and shifts the queue at zero. While
     * it is positive, playback ignores input and stops advancing.
     */
    private int messageTimer;
    /**
     * Index into GameStrings.taskHelpTexts for the help panel of state 47.
     */
    private int pendingEffect;
    public static int specialId;
    /**
     * Frames left on the location banner, started at 30 by action -19: above 22 it slides in, from
     * 22 to 8 it holds, from 7 to 1 it slides out. Scripted scenes wait for it to reach 0 before
     * running.
     */
    public int textTimer;
    public int titleIndex;
    public int graceTimer;
    /**
     * Loading step: -1 before the map is loaded, then 0 up to totalCount for the stage.updateAt
     * calls, then three setup steps ending at totalCount + 3.
     */
    public int loadingText;
    public int progressMax;
    public int skillBarX;
    public int borderSize;
    public int pendingTarget;
    /**
     * Menu content from GameTables.listAvailable: element 0 is the number of menu rows including
     * the fixed first row, elements 1 onward are node indices for the remaining rows.
     */
    public int[] dialogOptions;
    /**
     * Highlighted menu row; at row 0 dialogNode is -1, otherwise dialogNode equals
     * dialogOptions[dialogSelection].
     */
    public int dialogSelection;
    public int dialogWidth;
    public int actorIndex;
    /**
     * targetId of the character being talked to; with mapId it selects upgrade tables, option
     * lists and the special id.
     */
    public short targetId;
    public int actionCooldown;
    public int dialogNode;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    public int lastTimer;
    public int dialogX;
    /**
     * Timer ticks per colour step in paintClock: the starting tick count shifted right by 5, so
     * the clock colour runs through steps 32 down to 0.
     */
    public int clockUnit;
    public boolean letterbox;
    /**
     * Frames of screen shake left; while it runs, tickTimers alternates shakeOffset between 2 and
     * -2 and paintMap adds it to horizontal draw positions.
     */
    public int shakeTimer;
    public int shakeOffset;
    /**
     * Centring offset added to all map drawing when the map is narrower than the screen; 0 for
     * wider maps. cameraY does the same vertically.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Which UnitTable.params task counter paintMap shows over the enemy being drawn; -1 for none.
     */
    public byte hudIcon;
    public boolean exitRequested;

    public GameScreen(GameCanvas canvas) {
        this.game = canvas;
        // Both start at -1 so the first updateState sees nextState 40 as a change and runs
        // initLoading.
        this.previousState = -1;
        this.currentState = -1;
        this.nextState = 40;
        this.scheduler = new TaskScheduler(this);
        this.inputFlags = 0;
        this.shakeTimer = 0;
        UnitTable.initNodes();
        this.panelHeight = 48;
        this.messageTimer = 0;
        this.checkDoneTasks();
        this.active = true;
        actionPending = false;
        this.stage = new StageBuilder();
        this.viewWidth = 176;
        this.viewHeight = 208;
        // Centres a 176 by 208 view on the 208-pixel screen: (208 - 176) >> 1 = 16 across and 0
        // down, since subtraction binds tighter than the shift.
        this.offsetX = 208 - this.viewWidth >> 1;
        this.offsetY = 208 - this.viewHeight >> 1;
        BattleState.initState();
        BattleState.pendingHits = 0;
        this.borderSize = 4;
        this.messages = new String[5];
        // With confirmFlag set and a map id stored at saveData[3], play resumes on the saved map
        // with mapVariant -1 and the battle state restored; otherwise it starts on map 0.
        if (canvas.confirmFlag && GameCanvas.saveData[3] != 0) {
            mapId = GameCanvas.saveData[3];
            mapVariant = -1;
            loadState();
            UnitTable.syncParams();
            // The countdown of timed tasks 28 and 29 is not written by saveState, so both tasks
            // are withdrawn after a restore; cancelItem also resets their clock through
            // resetCounters.
            this.cancelItem(28);
            this.cancelItem(29);
        } else {
            mapId = 0;
            mapVariant = 0;
        }
    }

    /**
     * Drops the dialogue image, stage and scheduler; nothing else in this class may run
     * afterwards, since almost every method dereferences stage.
     */
    public void release() {
        dialogImage = null;
        this.stage.release();
        this.stage = null;
        this.scheduler = null;
    }

    /**
     * Entry step, run only when nextState differs from currentState. Input bits and the canvas
     * frame counter are reset first so every state's timing starts from frame 0; the old state
     * becomes previousState only after the entry handler has run.
     */
    public void updateState() {
        if (this.nextState == this.currentState) {
            return;
        }
        this.inputFlags = 0;
        GameCanvas.frameCounter = 0;
        switch (this.nextState) {
            case 40:
                this.initLoading();
                break;
            case 41:
                this.refreshVisibility();
                break;
            case 42:
                this.startFade();
                break;
            case 43:
                this.startFadeOut();
                break;
            case 44:
                this.enterBlack();
                break;
            case 45:
                this.enterPlayback();
                break;
            case 46:
                this.clearFlags();
                break;
            case 47:
                this.enterDialog();
                break;
            case 48:
                this.initMenu();
                break;
            default:
                break;
        }
        this.previousState = this.currentState;
        this.currentState = this.nextState;
    }

    /**
     * Per-frame update of the current state despite the method name; each handler may set
     * nextState. A request below 40 is forwarded once to GameCanvas.pendingState and nextState is
     * reset, so this screen stays in its state while the canvas handles the request.
     */
    public void leaveState() {
        switch (this.currentState) {
            case 40:
                this.updateLoading();
                break;
            case 41:
                this.tickTimers();
                break;
            case 42:
                this.updateFadeIn();
                break;
            case 43:
                this.updateFadeOut();
                break;
            case 44:
                this.quitGame();
                break;
            case 45:
                this.updatePlayback();
                break;
            case 46:
                this.updateCombat();
                break;
            case 47:
                this.updateDialog();
                break;
            case 48:
                this.updateMenu();
                break;
            default:
                break;
        }
        if (this.nextState < 40) {
            GameCanvas.pendingState = this.nextState;
            this.nextState = this.currentState;
        }
    }

    /**
     * Draws the current state; free play clears the whole screen to black before painting the map
     * and overlays.
     */
    public void paintState(Graphics g) {
        switch (this.currentState) {
            case 40:
                this.paintLoading(g);
                break;
            case 41:
                g.setClip(0, 0, 208, 208);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 208, 208);
                this.paintScreen(g);
                break;
            case 42:
                this.paintFadeOut(g);
                break;
            case 43:
                this.paintEnding(g);
                break;
            case 44:
                this.paintBlack(g);
                break;
            case 45:
                this.paintHud(g);
                break;
            case 46:
                this.paintTransition(g);
                break;
            case 47:
                this.paintDialog(g);
                break;
            case 48:
                this.paintMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key code to the current state's handler, then forwards any request below 40 exactly
     * as leaveState does; handleAction's code 10 reaches the canvas as -6 this way.
     */
    public void onKeyPressed(int code) {
        switch (this.currentState) {
            case 40:
                this.onLoadingKey(code);
                break;
            case 41:
                this.handleAction(code);
                break;
            case 42:
                this.onBattleKey(code);
                break;
            case 43:
                this.onFadeKey(code);
                break;
            case 44:
                this.onBlackKey(code);
                break;
            case 45:
                this.onPlayerInput(code);
                break;
            case 46:
                this.onCombatKey(code);
                break;
            case 47:
                this.onDialogInput(code);
                break;
            case 48:
                this.onMenuInput(code);
                break;
            default:
                break;
        }
        if (this.nextState < 40) {
            GameCanvas.pendingState = this.nextState;
            this.nextState = this.currentState;
        }
    }

    /**
     * Only free play (41) acts on releases, to clear held direction bits; the other release
     * handlers are empty.
     */
    public void onKeyReleased(int code) {
        switch (this.currentState) {
            case 40:
                this.onLoadingKeyReleased(code);
                break;
            case 41:
                this.onActionReleased(code);
                break;
            case 42:
                this.onBattleKeyReleased(code);
                break;
            case 43:
                this.onFadeKeyReleased(code);
                break;
            case 44:
                this.onBlackKeyReleased(code);
                break;
            case 45:
                this.onPlayerInputReleased(code);
                break;
            case 46:
                this.onCombatKeyReleased(code);
                break;
            case 47:
                this.onDialogInputReleased(code);
                break;
            case 48:
                this.onMenuInputReleased(code);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a 12-frame fade before loading and sets loadingText to -1 so updateLoading loads
     * mapId first; map 47 also cancels any message on screen.
     */
    private void initLoading() {
        GameCanvas.transitionTimer = 12;
        if (mapId == 47) {
            this.messageTimer = 0;
        }
        this.letterbox = false;
        this.loadingText = -1;
        this.progressMax = -1;
        this.pendingTarget = -1;
    }

    private void updateLoading() {
        // Canvas transition mode 2 is used for map 0 and mode 1 for every other map.
        if (mapId == 0) {
            this.game.setTransition((byte) 2);
        } else {
            this.game.setTransition((byte) 1);
        }
        // Three phases share one timer: a positive value counts down the fade begun by
        // initLoading, zero runs the loading steps, and a negative value counts up the fade into
        // the new map.
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
        } else if (GameCanvas.transitionTimer == 0) {
            // First step: reset the scheduler, then load the level data for mapId.
            if (this.loadingText == -1) {
                this.scheduler.reset();
                this.loadMap();
                this.loadingText = 0;
            } else {
                // Loading advances one step per frame
                if (this.loadingText < this.stage.totalCount) {
                    this.stage.updateAt(this.loadingText++);
                    return;
                }
                if (this.loadingText == this.stage.totalCount) {
                    // Every map object exists now: allocate the buckets, attach the player and set
                    // this map's movement mode.
                    this.unitIndices = new int[this.stage.codeTotal][][];
                    this.unitCounts = new int[this.stage.codeTotal][];
                    for (int layer = 0; layer < this.stage.codeTotal; layer++) {
                        this.unitIndices[layer] = new int[this.stage.layerMaxIndex[layer]][this.stage.objectCount + 20];
                        this.unitCounts[layer] = new int[this.stage.layerMaxIndex[layer]];
                    }
                    // BattleState.player survives map changes; only the first load after
                    // construction takes it from the stage's selected object, calling nextTurn
                    // when resuming a save with a stored map and startBattle otherwise.
                    if (BattleState.player == null) {
                        BattleState.player = this.stage.objects[this.stage.selectedIndex];
                        if (this.game.confirmFlag) {
                            if (GameCanvas.saveData[3] != 0) {
                                BattleState.nextTurn();
                            } else {
                                BattleState.startBattle();
                            }
                        } else {
                            BattleState.startBattle();
                        }
                    }
                    this.stage.objects[this.stage.selectedIndex].waiting = false;
                    this.stage.objects[this.stage.selectedIndex].auxActive = false;
                    // Maps 30 to 38 turn autoMode off and reset the player's flashCount, which
                    // moveUnitTo passes to clipMove; other maps turn autoMode on, and side 1 gets
                    // flashCount 1.
                    if (mapId >= 30 && mapId <= 38) {
                        BattleState.autoMode = false;
                        BattleState.player.flashCount = 0;
                    } else {
                        BattleState.autoMode = true;
                        if (BattleState.currentSide == 1) {
                            BattleState.player.flashCount = 1;
                        }
                    }
                    this.loadingText++;
                } else if (this.loadingText == this.stage.totalCount + 1) {
                    this.stage.helper.update();
                    this.findVisibleRange();
                    // Centres a map smaller than the screen; its width in pixels is sortPhase <<
                    // tileShiftX. With 10 tiles and shift 4 the map is 160 wide, so cameraX = (208
                    // - 160) >> 1 = 24.
                    if (this.stage.sortPhase << this.stage.tileShiftX < 208) {
                        this.cameraX = 208 - (this.stage.sortPhase << this.stage.tileShiftX) >> 1;
                    } else {
                        this.cameraX = 0;
                    }
                    if (this.stage.sortThreshold << this.stage.tileShiftY < 208) {
                        this.cameraY = 208 - (this.stage.sortThreshold << this.stage.tileShiftY) >> 1;
                    } else {
                        this.cameraY = 0;
                    }
                    this.loadingText++;
                } else if (this.loadingText == this.stage.totalCount + 2) {
                    // Builds the first visible-unit buckets and the kind-2 markers before the map
                    // is shown.
                    this.collectVisible();
                    this.updateUnitVisibility();
                    this.loadingText++;
                } else if (this.loadingText == this.stage.totalCount + 3) {
                    if (this.scheduler.isBlocked()) {
                        this.pendingState = 46;
                    } else {
                        this.pendingState = 41;
                    }
                    GameCanvas.transitionTimer = -11;
                }
            }
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            // The next state is entered at -1, not 0, so this state never sees a zero timer again
            // and cannot restart loading.
            if (GameCanvas.transitionTimer == -1) {
                this.nextState = this.pendingState;
            }
        }
    }

    private void paintLoading(Graphics g) {
        if (GameCanvas.transitionTimer > 0) {
            GameUtil.drawFade(g, 0, 0, 208, 208, 0, GameCanvas.transitionTimer);
        } else if (GameCanvas.transitionTimer == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            if (this.loadingText > 0) {
                // Progress in pixels is loadingText * 180 / (totalCount + 4); with totalCount 16
                // and step 10 that is 90 of the 180-pixel bar.
                if (this.progressMax < 180 * this.loadingText / (this.stage.totalCount + 4)) {
                    this.progressMax = 180 * this.loadingText / (this.stage.totalCount + 4);
                }
                g.setColor(16777215);
                g.drawRect(12, 106, 184, 12);
                for (int x = 0; x < this.loadingText * 180 / (this.stage.totalCount + 4); x++) {
                    // Each column gets grey level 64 + |32 - (x mod 64)| * 4: 192 at x = 0, 64 at
                    // x = 32, back to 192 at 64, repeating along the bar.
                    int shade = 64 + (Math.abs(32 - (x & 0x3f)) << 2);
                    g.setColor(shade, shade, shade);
                    g.fillRect(14 + x, 108, 1, 9);
                }
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the caption hugs the bottom-right
            // corner.
            g.drawString("\u6b63\u5728\u52a0\u8f7d...", 206, 206, 40);
        } else if (GameCanvas.transitionTimer < 0) {
            // During the fade-in the freshly loaded map is drawn under the fading layer.
            this.paintMap(g);
            GameUtil.drawFade(g, 0, 0, 208, 208, 0, GameCanvas.transitionTimer);
        }
    }

    private void onLoadingKey(int code) {
    }

    private void onLoadingKeyReleased(int code) {
    }

    /**
     * Entering free play recomputes the kind-2 markers, because the state just left may have
     * changed task statuses.
     */
    public void refreshVisibility() {
        this.updateUnitVisibility();
    }

    /**
     * Free-play frame. Timers count down first, then the scheduler, the bucket rebuild, unit
     * animation, player input, enemy behaviour and the camera run in that order: buckets must
     * exist before anything iterates them, and actionPending is cleared last so every check this
     * frame sees the key press.
     */
    private void tickTimers() {
        this.game.setTransition((byte) 1);
        if (this.textTimer > 0) {
            this.textTimer--;
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            if (this.shakeTimer > 0) {
                // (frameCounter % 2) << 2 is 0 or 4, so the offset alternates between 2 and -2
                // each frame and returns to 0 on the shake's last frame.
                this.shakeOffset = 2 - (GameCanvas.frameCounter % 2 << 2);
            } else {
                this.shakeOffset = 0;
            }
        }
        if (this.graceTimer > 0) {
            this.graceTimer--;
        }
        // UnitTable.selectedLevel is the timed-task countdown; when it reaches zero checkDoneTasks
        // withdraws whichever timed task is still in status 3 and reports it.
        if (UnitTable.selectedLevel > 0) {
            UnitTable.selectedLevel--;
            if (UnitTable.selectedLevel == 0) {
                this.checkDoneTasks();
            }
        }
        this.scheduler.tick();
        this.collectVisible();
        this.tickUnits();
        this.checkPlayerTurn();
        this.updateUnits();
        this.updateCamera();
        actionPending = false;
    }

    public void paintScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 208, 208);
        this.paintMap(g);
        this.paintStatus(g);
        if (UnitTable.selectedLevel > 0) {
            this.paintClock(g);
        }
        // Location banner: above 22 the clip and text rise together from y 104, so at 26 both
        // start at 104 - 8 = 96 with an 8-pixel clip; from 22 to 8 the text sits at y 88; below 8
        // it sinks back toward 104. Text is centred as (208 - width) >> 1.
        if (this.textTimer > 22) {
            g.setClip(0, 104 - (30 - this.textTimer << 1), 208, 30 - this.textTimer << 1);
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 104 - (30 - this.textTimer << 1), 20, 2199523, 16777215);
        } else if (this.textTimer > 7) {
            g.setClip(0, 0, 208, 208);
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 88, 20, 2199523, 16777215);
        } else if (this.textTimer > 0) {
            g.setClip(0, 104 - (this.textTimer << 1), 208, this.textTimer << 1);
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 104 - (this.textTimer << 1), 20, 2199523, 16777215);
        }
        // Queued messages show only while free play is not already switching away.
        if (this.messageTimer > 0 && this.nextState == 41) {
            this.paintMessage(g);
        }
    }

    private void handleAction(int action) {
        // Input is ignored on a frame where a state change is still pending.
        if (this.nextState != this.currentState) {
            return;
        }
        int side = BattleState.currentSide;
        switch (action) {
            // Code 1 uses the selected inventory item for a living player: its upgrade is applied
            // for the current side, one use is spent, and at zero uses the slot and the selection
            // are cleared.
            case 1:
                if (this.stage.objects[this.stage.selectedIndex].savedWait > 0 && BattleState.lastIndex > -1) {
                    GameTables.applyUpgrade(BattleState.currentSide, BattleState.skillIds[BattleState.lastIndex]);
                    BattleState.skillUses[BattleState.lastIndex]--;
                    if (BattleState.skillUses[BattleState.lastIndex] == 0) {
                        BattleState.skillIds[BattleState.lastIndex] = -1;
                        BattleState.lastIndex = -1;
                    }
                }
                break;
            case 2:
                // Codes 2, 4, 6 and 8 only set direction bits, and only while the player's mode is
                // 4 or lower; moveByInput acts on the bits each frame.
                if (this.stage.objects[this.stage.selectedIndex].mode <= 4) {
                    this.inputFlags |= 1;
                }
                break;
            case 3:
                // Code 3 casts the skill picked by statusFlags: the player must be alive, standing
                // or walking (mode 3 or 4), and not on maps 1, 2, 3, 10, 15 or 34. With those met
                // but too little mp for the skill's price, message 7 is queued instead.
                if (this.stage.objects[this.stage.selectedIndex].savedWait > 0 && mapId != 1 && mapId != 2 && mapId != 3 && mapId != 10 && mapId != 15 && mapId != 34 && BattleState.statusFlags[side] > -1
                        && (this.stage.objects[this.stage.selectedIndex].mode == 3 || this.stage.objects[this.stage.selectedIndex].mode == 4)) {
                    if (BattleState.mpValues[side] >= GameTables.getPrice(BattleState.skillTable[side][BattleState.statusFlags[side]])) {
                        this.setUnitState(this.stage.selectedIndex, (byte) 6);
                        BattleState.mpValues[side] -= GameTables.getPrice(BattleState.skillTable[side][BattleState.statusFlags[side]]);
                        // Skill 1 stuns every active, visible kind-1 unit in mode 8 for 50 frames,
                        // or 25 for types 20, 21 and 23; tickUnits returns each to standing when
                        // its count runs out.
                        if (BattleState.skillTable[side][BattleState.statusFlags[side]] == 1) {
                            for (int layer = 0; layer < this.stage.codeTotal; layer++) {
                                for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                                    for (int k = 0; k < this.unitCounts[layer][row]; k++) {
                                        if (this.stage.objects[this.unitIndices[layer][row][k]].kind == 1 && this.stage.objects[this.unitIndices[layer][row][k]].mode != 0
                                                && this.stage.objects[this.unitIndices[layer][row][k]].mode != 9) {
                                            if (this.stage.objects[this.unitIndices[layer][row][k]].type != 21 && this.stage.objects[this.unitIndices[layer][row][k]].type != 23
                                                    && this.stage.objects[this.unitIndices[layer][row][k]].type != 20) {
                                                this.stage.objects[this.unitIndices[layer][row][k]].extraCount = 50;
                                            } else {
                                                this.stage.objects[this.unitIndices[layer][row][k]].extraCount = 25;
                                            }
                                            this.setUnitState(this.unitIndices[layer][row][k], (byte) 8);
                                        }
                                    }
                                }
                            }
                            this.shakeTimer = 7;
                            break;
                        }
                        // Skill 4 doubles the player's health field, which attackUnitAt uses as
                        // base damage, and lastGroup, its critical threshold, once, then keeps the
                        // boost for 100 frames; recasting only refreshes the duration.
                        // checkPlayerTurn calls BattleState.applyStats when the count ends.
                        if (BattleState.skillTable[side][BattleState.statusFlags[side]] == 4) {
                            if (BattleState.pendingHits == 0) {
                                BattleState.player.health <<= 1;
                                BattleState.player.lastGroup <<= 1;
                            }
                            BattleState.pendingHits = 100;
                            break;
                        }
                        // Skill 5 strikes every active, visible, non-flashing kind-1 unit through
                        // attackUnitAt; units whose stateChanged or savedWait is -1 only get an
                        // effect at their position.
                        if (BattleState.skillTable[side][BattleState.statusFlags[side]] == 5) {
                            for (int layer = 0; layer < this.stage.codeTotal; layer++) {
                                for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                                    for (int k = 0; k < this.unitCounts[layer][row]; k++) {
                                        if (this.stage.objects[this.unitIndices[layer][row][k]].kind == 1 && this.stage.objects[this.unitIndices[layer][row][k]].mode != 0
                                                && this.stage.objects[this.unitIndices[layer][row][k]].mode != 9 && this.stage.objects[this.unitIndices[layer][row][k]].flashTimer == 0) {
                                            if (this.stage.objects[this.unitIndices[layer][row][k]].stateChanged != -1 && this.stage.objects[this.unitIndices[layer][row][k]].savedWait != -1) {
                                                this.attackUnitAt(this.stage.selectedIndex, this.unitIndices[layer][row][k]);
                                            } else {
                                                this.spawnEffect(-1, this.stage.objects[this.unitIndices[layer][row][k]].posX,
                                                        this.stage.objects[this.unitIndices[layer][row][k]].posY - this.stage.objects[this.unitIndices[layer][row][k]].tick + 2, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    this.pushMessage(GameStrings.messageTexts[7]);
                }
                break;
            case 4:
                if (this.stage.objects[this.stage.selectedIndex].mode <= 4) {
                    this.inputFlags |= 8;
                }
                break;
            case 5:
                // Code 5 attacks under the same alive, mode and map limits: type 0 always, type 1
                // only with mp for price 6 (paid when its projectile spawns in updateTargets), any
                // other type only when restTime is 0.
                if (this.stage.objects[this.stage.selectedIndex].savedWait > 0 && mapId != 1 && mapId != 2 && mapId != 3 && mapId != 10 && mapId != 15 && mapId != 34
                        && (this.stage.objects[this.stage.selectedIndex].mode == 3 || this.stage.objects[this.stage.selectedIndex].mode == 4)) {
                    if (this.stage.objects[this.stage.selectedIndex].type == 0) {
                        this.setUnitState(this.stage.selectedIndex, (byte) 5);
                    } else if (this.stage.objects[this.stage.selectedIndex].type == 1) {
                        if (BattleState.mpValues[side] >= GameTables.getPrice(6)) {
                            this.setUnitState(this.stage.selectedIndex, (byte) 5);
                        } else {
                            this.pushMessage(GameStrings.messageTexts[7]);
                        }
                    } else if (this.stage.objects[this.stage.selectedIndex].restTime == 0) {
                        this.setUnitState(this.stage.selectedIndex, (byte) 5);
                    }
                }
                // Set even when no attack starts, so actions that require the key (flag bit 4) can
                // fire this frame.
                actionPending = true;
                break;
            case 6:
                if (this.stage.objects[this.stage.selectedIndex].mode <= 4) {
                    this.inputFlags |= 2;
                }
                break;
            case 7:
                if (this.stage.objects[this.stage.selectedIndex].savedWait > 0 && BattleState.statusFlags[side] != -1) {
                    // Cycles the skill slot through min(3, (level + 5) / 10) choices: one from
                    // level 5, two from 15, three from 25; at level 17 it alternates 0 and 1.
                    // loadState leaves statusFlags at -1 below level 5, where the divisor would be
                    // 0, and the guard above skips that case.
                    BattleState.statusFlags[side] = (byte) ((BattleState.statusFlags[side] + 1) % Math.min(3, (BattleState.levels[side] + 5) / 10));
                    BattleState.player.touchMode = BattleState.statusFlags[side];
                }
                break;
            case 8:
                if (this.stage.objects[this.stage.selectedIndex].mode <= 4) {
                    this.inputFlags |= 4;
                }
                break;
            case 9:
                // Code 9 switches characters when dirtyFlag allows it and stage.isClear() holds,
                // then reapplies the mode so the other character's animation loads; when not
                // clear, message 6 is queued.
                if (BattleState.dirtyFlag && this.stage.objects[this.stage.selectedIndex].savedWait > 0
                        && (this.stage.objects[this.stage.selectedIndex].mode == 3 || this.stage.objects[this.stage.selectedIndex].mode == 4)) {
                    if (this.stage.isClear()) {
                        BattleState.swapSide();
                        this.setUnitState(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].mode);
                        break;
                    }
                    this.pushMessage(GameStrings.messageTexts[6]);
                }
                break;
            case 10:
                // Code 10 asks the canvas for state -6 through the forwarding in onKeyPressed.
                if (this.stage.objects[this.stage.selectedIndex].savedWait > 0) {
                    this.nextState = -6;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the bit of a released direction key; the key codes map to bits as in handleAction.
     */
    private void onActionReleased(int key) {
        switch (key) {
            case 2:
                this.inputFlags &= ~1;
                break;
            case 4:
                this.inputFlags &= ~8;
                break;
            case 6:
                this.inputFlags &= ~2;
                break;
            case 8:
                this.inputFlags &= ~4;
                break;
            default:
                break;
        }
    }

    /**
     * Starts playback: the first entry of row tableIndex is wrapped into the shared text panel, a
     * running skill-4 boost ends early through applyStats, and the player's flash and rest timers
     * are cleared.
     */
    private void enterPlayback() {
        GameCanvas.textPanel.setSize(166, 32);
        GameCanvas.textPanel.setFont(GameCanvas.largeFont);
        this.game.spareCounter = 0;
        this.subIndex = 0;
        GameCanvas.textPanel.wrap(GameStrings.dialogueLines[GameTables.prerequisites[this.tableIndex][this.subIndex][1]]);
        dialogImage = GameCanvas.resources.loadImage("p2");
        if (BattleState.pendingHits > 0) {
            BattleState.pendingHits = 0;
            BattleState.applyStats();
        }
        BattleState.player.flashTimer = 0;
        BattleState.player.restTime = 0;
    }

    /**
     * Moves to the next table entry once spareCounter has paged past every wrapped line of the
     * current one; after the last entry confirmSelection decides where to go. Units keep animating
     * but no AI runs, and a message on screen halts even that.
     */
    private void updatePlayback() {
        this.game.setTransition((byte) 1);
        if (this.messageTimer > 0) {
            return;
        }
        if (this.game.spareCounter >= GameCanvas.textPanel.getLineCount()) {
            if (this.subIndex < GameTables.prerequisites[this.tableIndex].length - 1) {
                this.subIndex++;
                this.game.spareCounter = 0;
                GameCanvas.textPanel.wrap(GameStrings.dialogueLines[GameTables.prerequisites[this.tableIndex][this.subIndex][1]]);
            } else {
                this.confirmSelection();
            }
        }
        this.tickUnits();
    }

    /**
     * Nothing is drawn until the dialogue image has been loaded by the entry step.
     */
    private void paintHud(Graphics g) {
        if (dialogImage == null) {
            return;
        }
        this.paintMap(g);
        if (this.messageTimer > 0) {
            this.paintMessage(g);
            return;
        }
        g.setClip(0, 0, 208, 208);
        if (this.letterbox) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 32);
            g.fillRect(0, 176, 208, 32);
        }
        GameUtil.drawPanel(g, GameCanvas.backgroundId, 0, 208 - this.panelHeight, 208, this.panelHeight);
        g.setClip(0, 0, 208, 208);
        if (this.game.spareCounter < GameCanvas.textPanel.getLineCount()) {
            GameCanvas.textPanel.drawLine(g, 16, 168, 11563072, this.game.spareCounter);
        }
        g.setClip(8, 188, 16, 12);
        // Blinking key hints: the clip shows one 16-pixel frame, and the image shifts left by 16
        // on alternate pairs of frames ((frameCounter >> 1) % 2).
        g.drawImage(GameCanvas.okImage, 8 - (GameCanvas.frameCounter >> 1) % 2 * 16, 188, 20);
        g.setClip(184, 188, 16, 12);
        g.drawImage(dialogImage, 184 - (GameCanvas.frameCounter >> 1) % 2 * 16, 188, 20);
    }

    /**
     * Code 5 pages through the text; code 10 skips the rest of the playback.
     */
    private void onPlayerInput(int code) {
        if (this.messageTimer > 0) {
            return;
        }
        switch (code) {
            case 5:
                this.game.spareCounter++;
                break;
            case 10:
                this.confirmSelection();
                break;
            default:
                break;
        }
    }

    private void onPlayerInputReleased(int key) {
    }

    private void confirmSelection() {
        dialogImage = null;
        // Playback reached from free play or a scripted scene returns there. Playback reached from
        // the menu acts on the chosen node: row 0 returns to free play; a node in status 1, or
        // status 3, is finished with consumeItem when its description is the empty literal (for
        // status 3 also when its kind is 0), or else the canvas is asked for state -8 with the
        // node selected.
        if (this.previousState != 46 && this.previousState != 41) {
            if (this.previousState == 48) {
                if (this.dialogSelection == 0) {
                    this.nextState = 41;
                } else if (UnitTable.nodes[this.dialogNode].status == 1) {
                    if (GameStrings.taskDescriptions[this.dialogNode] == "") {
                        this.nextState = 41;
                        this.consumeItem(this.dialogNode, -1);
                    } else {
                        this.nextState = 41;
                        GameCanvas.pendingState = -8;
                        this.game.targetIndex = 7;
                        this.game.menu.selectedItem = this.dialogNode;
                    }
                } else if (UnitTable.nodes[this.dialogNode].status == 3) {
                    if (UnitTable.nodes[this.dialogNode].kind == 0 || GameStrings.taskDescriptions[this.dialogNode] == "") {
                        this.nextState = 41;
                        this.consumeItem(this.dialogNode, -1);
                    } else {
                        this.nextState = 41;
                        GameCanvas.pendingState = -8;
                        this.game.targetIndex = 7;
                        this.game.menu.selectedItem = this.dialogNode;
                    }
                }
            }
        } else {
            // Only slots 0 to 14 are resumed; -1, set by the menu and talk paths, skips the
            // scheduler.
            if (this.selectedSlot > -1 && this.selectedSlot < 15) {
                this.scheduler.takeNext(this.selectedSlot);
            }
            this.nextState = this.previousState;
        }
    }

    /**
     * Entering a scripted scene switches off every spare-slot object, such as projectiles, by
     * setting its mode to 0.
     */
    private void clearFlags() {
        for (int slot = this.stage.objectCount; slot < this.stage.objectCount + 20; slot++) {
            this.stage.objects[slot].mode = 0;
        }
    }

    /**
     * Scripted-scene frame: the bars close while the timer counts down from 8, the banner delays
     * the script, then the scheduler and units run without player input, enemy AI or combat. A
     * negative timer, set by action -10, opens the bars and returns to free play at -1.
     */
    private void updateCombat() {
        this.game.setTransition((byte) 1);
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            return;
        }
        if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            if (GameCanvas.transitionTimer == -1) {
                this.nextState = 41;
            }
            return;
        }
        if (this.textTimer > 0) {
            this.textTimer--;
            return;
        }
        this.scheduler.tick();
        this.collectVisible();
        this.tickUnits();
        for (int layer = 0; layer < this.stage.codeTotal; layer++) {
            for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                for (int k = 0; k < this.unitCounts[layer][row]; k++) {
                    int index = this.unitIndices[layer][row][k];
                    // Scripted walkers follow their path points and fire each point's action on arrival
                    if (this.stage.objects[index].mode == 4 && this.stage.objects[index].savedFrame > -1
                            && !this.moveUnitTo(index, this.stage.groups[this.stage.objects[index].savedFrame].targetX, this.stage.groups[this.stage.objects[index].savedFrame].targetY, this.stage.objects[index].subState)) {
                        // A walker that arrived at its point, or was blocked, runs the point's
                        // action when the trigger is 1 and its node condition holds, then moves on
                        // to the point's nextId.
                        if (this.checkSkillReady(this.stage.groups[this.stage.objects[index].savedFrame].flags, 1)) {
                            this.runAction(this.stage.groups[this.stage.objects[index].savedFrame], this.resolveSkillTarget(this.stage.groups[this.stage.objects[index].savedFrame], index, -1), -1);
                        }
                        this.stage.objects[index].savedFrame = this.stage.groups[this.stage.objects[index].savedFrame].nextId;
                    }
                }
            }
        }
        this.updateCamera();
    }

    /**
     * Bars grow 4 pixels per frame: at timer 5 each is (8 - 5) * 4 = 12 high. While opening each
     * is -timer * 4 high, and between the two phases 32-pixel bars remain while letterbox is set.
     */
    private void paintTransition(Graphics g) {
        this.paintMap(g);
        g.setColor(0);
        g.setClip(0, 0, 208, 208);
        if (GameCanvas.transitionTimer > 0) {
            g.fillRect(0, 0, 208, (8 - GameCanvas.transitionTimer) * 4);
            int y = 208 - (8 - GameCanvas.transitionTimer) * 4;
            g.fillRect(0, y, 208, (8 - GameCanvas.transitionTimer) * 4);
        } else if (GameCanvas.transitionTimer < 0) {
            g.fillRect(0, 0, 208, -GameCanvas.transitionTimer * 4);
            int y = 208 - -GameCanvas.transitionTimer * 4;
            g.fillRect(0, y, 208, -GameCanvas.transitionTimer * 4);
        } else if (this.letterbox) {
            g.fillRect(0, 0, 208, 32);
            g.fillRect(0, 176, 208, 32);
        }
        if (this.textTimer > 22) {
            g.setClip(0, 104 - (30 - this.textTimer << 1), 208, 30 - this.textTimer << 1);
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 104 - (30 - this.textTimer << 1), 20, 2199523, 16777215);
        } else if (this.textTimer > 7) {
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 88, 20, 2199523, 16777215);
        } else if (this.textTimer > 0) {
            g.setClip(0, 104 - (this.textTimer << 1), 208, this.textTimer << 1);
            g.setFont(GameCanvas.smallFont);
            String title = GameStrings.locationNames[this.titleIndex];
            GameUtil.drawOutlinedText(g, title, 208 - GameCanvas.smallFont.stringWidth(GameStrings.locationNames[this.titleIndex]) >> 1, 104 - (this.textTimer << 1), 20, 2199523, 16777215);
        }
    }

    private void onCombatKey(int key) {
    }

    private void onCombatKeyReleased(int key) {
    }

    /**
     * Help panel: entry pendingEffect of taskHelpTexts is wrapped into a 160 by 60 panel;
     * updateDialog returns to the previous state once key 5 has paged past the last line.
     */
    private void enterDialog() {
        this.game.spareCounter = 0;
        dialogImage = GameCanvas.resources.loadImage("p2");
        GameCanvas.textPanel.setSize(160, 60);
        GameCanvas.textPanel.setFont(GameCanvas.largeFont);
        GameCanvas.textPanel.wrap(GameStrings.taskHelpTexts[this.pendingEffect]);
    }

    private void updateDialog() {
        this.game.setTransition((byte) 1);
        if (this.game.spareCounter >= GameCanvas.textPanel.getLineCount()) {
            dialogImage = null;
            this.nextState = this.previousState;
        }
        this.tickUnits();
    }

    private void paintDialog(Graphics g) {
        if (dialogImage == null) {
            return;
        }
        this.paintMap(g);
        GameUtil.drawPanel(g, GameCanvas.backgroundId, 16, 52, 176, 104);
        g.setClip(184, 188, 16, 12);
        g.drawImage(dialogImage, 184 - (GameCanvas.frameCounter >> 1) % 2 * 16, 188, 20);
        g.setClip(0, 0, 208, 208);
        GameCanvas.textPanel.drawLine(g, 24, 68, 11563072, this.game.spareCounter);
    }

    private void onDialogInput(int code) {
        switch (code) {
            case 5:
                this.game.spareCounter++;
                break;
            default:
                break;
        }
    }

    private void onDialogInputReleased(int key) {
    }

    /**
     * Menu width is the largest of 64 pixels, the fixed first label and every option label,
     * measuring completed (status 3) nodes with their suffix.
     */
    private void initMenu() {
        this.dialogSelection = 0;
        this.dialogNode = -1;
        this.dialogWidth = Math.max(64, GameCanvas.largeFont.stringWidth("\u5bf9\u8bdd"));
        for (int option = 1; option < this.dialogOptions[0]; option++) {
            if (UnitTable.nodes[this.dialogOptions[option]].status == 3) {
                this.dialogWidth = Math.max(this.dialogWidth, GameCanvas.largeFont.stringWidth(GameStrings.logEntries[this.dialogOptions[option]] + "(" + "\u5b8c\u6210" + ")"));
            } else {
                this.dialogWidth = Math.max(this.dialogWidth, GameCanvas.largeFont.stringWidth(GameStrings.logEntries[this.dialogOptions[option]]));
            }
        }
    }

    /**
     * Handles the answer to a confirmation request (-9) for nodes 53 and 56 while the canvas
     * reports previousState -9: confirmOn plays the node's mapped table, with node 56 first
     * requiring and deducting GameTables.baseLimit from BattleState.counter (message 2 if short);
     * a refusal returns to the previous state.
     */
    private void updateMenu() {
        this.game.setTransition((byte) 1);
        if (this.game.previousState == -9) {
            if (this.dialogNode == 53) {
                if (this.game.confirmOn) {
                    this.tableIndex = GameTables.getMappedId(this.dialogNode);
                    this.nextState = 45;
                } else {
                    this.nextState = this.previousState;
                }
            } else if (this.dialogNode == 56) {
                if (this.game.confirmOn) {
                    if (BattleState.counter < GameTables.baseLimit) {
                        this.pushMessage(GameStrings.messageTexts[2]);
                        this.nextState = this.previousState;
                    } else {
                        this.tableIndex = GameTables.getMappedId(this.dialogNode);
                        this.nextState = 45;
                        BattleState.counter -= GameTables.baseLimit;
                    }
                } else {
                    this.nextState = this.previousState;
                }
            }
        }
    }

    private void paintMenu(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 208, 208);
        this.paintMap(g);
        // The first paint after the request changes the canvas's previousState to -7, so the -9
        // checks in updateMenu and onMenuInput stop matching, and the menu is skipped for that
        // frame.
        if (this.game.previousState == -9) {
            this.game.previousState = -7;
            return;
        }
        // Menus narrower than 156 pixels sit at x 16; wider ones are centred, so width 170 gives
        // (188 - 170) >> 1 = 9.
        if (176 > 20 + this.dialogWidth) {
            this.dialogX = 16;
        } else {
            this.dialogX = 188 - this.dialogWidth >> 1;
        }
        GameUtil.drawPanel(g, GameCanvas.backgroundId, this.dialogX, 48, 20 + this.dialogWidth, 16 + 20 * this.dialogOptions[0]);
        g.setFont(GameCanvas.largeFont);
        g.setColor(13211134);
        // Highlight bar behind the selected row; rows are 20 pixels apart starting at y 58.
        g.fillRect(this.dialogX + 8, 58 + 20 * this.dialogSelection, this.dialogWidth + 4, 16);
        g.setColor(11563072);
        // Anchor 17 is TOP | HCENTER, centring each label across the panel.
        g.drawString("\u5bf9\u8bdd", this.dialogX + 10 + (this.dialogWidth >> 1), 58, 17);
        for (int option = 1; option < this.dialogOptions[0]; option++) {
            if (UnitTable.nodes[this.dialogOptions[option]].status == 3) {
                g.drawString(GameStrings.logEntries[this.dialogOptions[option]] + "(" + "\u5b8c\u6210" + ")", this.dialogX + 10 + (this.dialogWidth >> 1), 58 + 20 * option, 17);
            } else {
                g.drawString(GameStrings.logEntries[this.dialogOptions[option]], this.dialogX + 10 + (this.dialogWidth >> 1), 58 + 20 * option, 17);
            }
        }
        g.setClip(2, 194, 16, 12);
        g.drawImage(GameCanvas.okImage, 2 - (GameCanvas.frameCounter >> 1) % 2 * 16, 194, 20);
        g.setClip(190, 194, 16, 12);
        g.drawImage(GameCanvas.backImage, 190 - (GameCanvas.frameCounter >> 1) % 2 * 16, 194, 20);
    }

    private void onMenuInput(int key) {
        if (this.game.previousState == -9) {
            return;
        }
        switch (key) {
            case 2:
                // Adding count - 1 modulo count moves up with wrap-around: with 3 rows, row 0 goes
                // to row 2.
                this.dialogSelection = (this.dialogSelection + (this.dialogOptions[0] - 1)) % this.dialogOptions[0];
                if (this.dialogSelection > 0) {
                    this.dialogNode = this.dialogOptions[this.dialogSelection];
                    break;
                }
                this.dialogNode = -1;
                break;
            case 5:
            case 10:
                // Row 0 plays the upgrade table for this map and character.
                if (this.dialogSelection == 0) {
                    this.tableIndex = GameTables.getUpgradeId(mapId, this.targetId);
                    this.selectedSlot = -1;
                    this.nextState = 45;
                    break;
                }
                // Status 1 nodes: 53 and 56 first ask the canvas for confirmation (-9 with
                // dialogType 2 or 3); nodes with a mapped table play it; otherwise the node is
                // finished with consumeItem when its description is the empty literal, or the
                // canvas is asked for state -8.
                if (UnitTable.nodes[this.dialogNode].status == 1) {
                    if (this.dialogNode == 53) {
                        this.game.dialogType = 2;
                        this.nextState = -9;
                        break;
                    }
                    if (this.dialogNode == 56) {
                        this.game.dialogType = 3;
                        this.nextState = -9;
                        break;
                    }
                    if (GameTables.getMappedId(this.dialogNode) != -1) {
                        this.tableIndex = GameTables.getMappedId(this.dialogNode);
                        this.nextState = 45;
                        break;
                    }
                    if (GameStrings.taskDescriptions[this.dialogNode] == "") {
                        this.nextState = 41;
                        this.consumeItem(this.dialogNode, -1);
                        break;
                    }
                    this.nextState = 41;
                    GameCanvas.pendingState = -8;
                    this.game.targetIndex = 7;
                    break;
                }
                // Status 3 nodes play their alternate table when they have one; nodes of kind
                // other than 0 with a description open canvas state -8, and the rest are finished
                // with consumeItem and the menu returns to the previous state.
                if (UnitTable.nodes[this.dialogNode].status == 3) {
                    if (GameTables.getAltId(this.dialogNode) != -1) {
                        this.tableIndex = GameTables.getAltId(this.dialogNode);
                        this.nextState = 45;
                        break;
                    }
                    if (UnitTable.nodes[this.dialogNode].kind != 0 && GameStrings.taskDescriptions[this.dialogNode] != "") {
                        this.nextState = 41;
                        GameCanvas.pendingState = -8;
                        this.game.targetIndex = 7;
                        break;
                    }
                    this.nextState = this.previousState;
                    this.consumeItem(this.dialogNode, -1);
                }
                break;
            case 8:
                this.dialogSelection = (this.dialogSelection + 1) % this.dialogOptions[0];
                if (this.dialogSelection > 0) {
                    this.dialogNode = this.dialogOptions[this.dialogSelection];
                    break;
                }
                this.dialogNode = -1;
                break;
            // Code 11 leaves the menu without choosing.
            case 11:
                this.nextState = this.previousState;
                break;
            default:
                break;
        }
    }

    private void onMenuInputReleased(int key) {
    }

    /**
     * Entered from checkPlayerTurn when the selected object has no health left and mode 0: an
     * 8-frame close of black bands, after which state 44 leaves the game.
     */
    private void startFade() {
        this.exitRequested = true;
        GameCanvas.transitionTimer = 8;
    }

    private void updateFadeIn() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            // Switching happens at 1, so the last drawn bands are (8 - 1) * 13 = 91 pixels each
            // before the full black of state 44.
            if (GameCanvas.transitionTimer == 1) {
                this.nextState = 44;
            }
        }
    }

    private void paintFadeOut(Graphics g) {
        g.setColor(0);
        // Each band is (8 - timer) * 13 pixels high; at timer 4 both are 52.
        g.fillRect(0, 0, 208, (8 - GameCanvas.transitionTimer) * 13);
        int y = 208 - (8 - GameCanvas.transitionTimer) * 13;
        g.fillRect(0, y, 208, (8 - GameCanvas.transitionTimer) * 13);
    }

    private void onBattleKey(int key) {
    }

    private void onBattleKeyReleased(int key) {
    }

    /**
     * Ending sequence started by action -2: the timer climbs from -8 to 0 while the bands close,
     * jumps to 100 for the closing caption, then counts down and enters state 44 at 0.
     */
    private void startFadeOut() {
        GameCanvas.transitionTimer = -8;
    }

    private void updateFadeOut() {
        if (GameCanvas.transitionTimer > 0) {
            GameCanvas.transitionTimer--;
            if (GameCanvas.transitionTimer == 0) {
                this.nextState = 44;
            }
        } else if (GameCanvas.transitionTimer < 0) {
            GameCanvas.transitionTimer++;
            if (GameCanvas.transitionTimer == 0) {
                GameCanvas.transitionTimer = 100;
            }
        }
    }

    private void paintEnding(Graphics g) {
        if (GameCanvas.transitionTimer <= 0) {
            g.setColor(0);
            // Bands are (8 + timer) * 13 high, so they meet in the middle, 104 pixels each, when
            // the timer reaches 0.
            g.fillRect(0, 0, 208, (8 + GameCanvas.transitionTimer) * 13);
            int y = 208 - (8 + GameCanvas.transitionTimer) * 13;
            g.fillRect(0, y, 208, (8 + GameCanvas.transitionTimer) * 13);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.setFont(GameCanvas.smallFont);
            GameUtil.drawOutlinedText(g, "~ \u5b8c ~", 104, 104, 33, 16777215, 16776960);
        }
    }

    private void onFadeKey(int key) {
    }

    private void onFadeKeyReleased(int key) {
    }

    private void enterBlack() {
    }

    /**
     * State 44 update: marks the game as left and asks the canvas for state -5 on every frame it
     * runs.
     */
    private void quitGame() {
        GameCanvas.inGame = false;
        GameCanvas.pendingState = -5;
    }

    private void paintBlack(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
    }

    private void onBlackKey(int key) {
    }

    private void onBlackKeyReleased(int key) {
    }

    public void loadMap() {
        this.stage.loadLevel(mapId);
    }

    /**
     * Sets a unit's mode and restarts the matching animation with resetState: the id is a base per
     * mode plus the facing variant (0 up, 1 right, 2 down, 3 left), so mode 4 facing left is 6 + 3
     * = 9. Modes 5 and 6 also set waiting, which blocks player movement in checkPlayerTurn. Kind-9
     * units only store the mode, and type 2 has just two animations.
     */
    public void setUnitState(int tag, byte status) {
        this.stage.objects[tag].mode = status;
        if (this.stage.objects[tag].kind == 9) {
            return;
        }
        this.stage.objects[tag].waiting = false;
        if (this.stage.objects[tag].type == 2) {
            if (status == 0) {
                this.stage.objects[tag].resetState(0);
            } else {
                this.stage.objects[tag].resetState(1);
            }
            return;
        }
        if (status == 0) {
            this.stage.objects[tag].resetState(0);
        } else if (status == 1) {
            this.stage.objects[tag].resetState(1);
        } else if (status == 3) {
            this.stage.objects[tag].resetState(2 + this.stage.objects[tag].variant);
        } else if (status == 4) {
            this.stage.objects[tag].resetState(6 + this.stage.objects[tag].variant);
        } else if (status == 5) {
            this.stage.objects[tag].resetState(10 + this.stage.objects[tag].variant);
            this.stage.objects[tag].waiting = true;
        } else if (status == 6) {
            this.stage.objects[tag].waiting = true;
            // Special attacks add touchMode * 4, giving each touchMode its own block of four
            // facing animations.
            this.stage.objects[tag].resetState(92 + this.stage.objects[tag].variant + (this.stage.objects[tag].touchMode << 2));
        } else if (status == 7) {
            this.stage.objects[tag].resetState(2 + this.stage.objects[tag].variant);
        } else if (status == 8) {
            this.stage.objects[tag].resetState(22 + this.stage.objects[tag].variant);
        } else if (status == 9) {
            if (this.stage.objects[tag].type == 60) {
                this.stage.objects[tag].resetState(48);
            } else {
                this.stage.objects[tag].resetState(2 + this.stage.objects[tag].variant);
            }
        } else if (status == 2) {
            if (tag == this.stage.selectedIndex) {
                this.stage.objects[tag].resetState(38);
            } else {
                this.stage.objects[tag].resetState(39);
            }
        } else if (status == 10) {
            this.stage.objects[tag].resetState(42);
        }
    }

    /**
     * A selected object with no health left and mode 0 starts the closing fade (42). Otherwise the
     * skill-4 countdown runs, and input moves the player unless an attack or special animation
     * holds it (waiting).
     */
    public void checkPlayerTurn() {
        if (this.stage.objects[this.stage.selectedIndex].savedWait <= 0 && this.stage.objects[this.stage.selectedIndex].mode == 0) {
            this.nextState = 42;
            return;
        }
        if (BattleState.pendingHits > 0) {
            BattleState.pendingHits--;
            if (BattleState.pendingHits == 0) {
                BattleState.applyStats();
            }
        }
        if (this.stage.objects[this.stage.selectedIndex].waiting) {
            return;
        }
        this.moveByInput();
    }

    /**
     * One direction applies per frame, in priority up, down, right, left. A standing player first
     * turns and switches to walking; a walking player then steps subState pixels. With no
     * direction held, walking drops back to standing.
     */
    public void moveByInput() {
        if ((this.inputFlags & 0xf) == 0) {
            if (this.stage.objects[this.stage.selectedIndex].mode == 4) {
                this.setUnitState(this.stage.selectedIndex, (byte) 3);
            }
            return;
        }
        if ((this.inputFlags & 1) == 1) {
            if (this.stage.objects[this.stage.selectedIndex].mode == 3) {
                if (this.stage.objects[this.stage.selectedIndex].variant != 0) {
                    this.stage.objects[this.stage.selectedIndex].variant = 0;
                }
                this.setUnitState(this.stage.selectedIndex, (byte) 4);
            }
            if (this.stage.objects[this.stage.selectedIndex].mode == 4) {
                this.moveUnitTo(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].posX, this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[this.stage.selectedIndex].subState, this.stage.objects[this.stage.selectedIndex].subState);
            }
        } else if ((this.inputFlags & 4) == 4) {
            if (this.stage.objects[this.stage.selectedIndex].mode == 3) {
                if (this.stage.objects[this.stage.selectedIndex].variant != 2) {
                    this.stage.objects[this.stage.selectedIndex].variant = 2;
                }
                this.setUnitState(this.stage.selectedIndex, (byte) 4);
            }
            if (this.stage.objects[this.stage.selectedIndex].mode == 4) {
                this.moveUnitTo(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].posX, this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[this.stage.selectedIndex].subState, this.stage.objects[this.stage.selectedIndex].subState);
            }
        } else if ((this.inputFlags & 2) == 2) {
            if (this.stage.objects[this.stage.selectedIndex].mode == 3) {
                if (this.stage.objects[this.stage.selectedIndex].variant != 1) {
                    this.stage.objects[this.stage.selectedIndex].variant = 1;
                }
                this.setUnitState(this.stage.selectedIndex, (byte) 4);
            }
            if (this.stage.objects[this.stage.selectedIndex].mode == 4) {
                this.moveUnitTo(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].posX + this.stage.objects[this.stage.selectedIndex].subState, this.stage.objects[this.stage.selectedIndex].posY, this.stage.objects[this.stage.selectedIndex].subState);
            }
        } else if ((this.inputFlags & 8) == 8) {
            if (this.stage.objects[this.stage.selectedIndex].mode == 3) {
                if (this.stage.objects[this.stage.selectedIndex].variant != 3) {
                    this.stage.objects[this.stage.selectedIndex].variant = 3;
                }
                this.setUnitState(this.stage.selectedIndex, (byte) 4);
            }
            if (this.stage.objects[this.stage.selectedIndex].mode == 4) {
                this.moveUnitTo(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[this.stage.selectedIndex].subState, this.stage.objects[this.stage.selectedIndex].posY, this.stage.objects[this.stage.selectedIndex].subState);
            }
        }
    }

    public void updateUnits() {
        int bossCount = 0;
        // Runs over map objects only, not spare slots, from last to first.
        for (int index = this.stage.objectCount - 1; index >= 0; index--) {
            // Respawn countdown
            if (this.stage.objects[index].savedNextMode > 0 && mapId != 7) {
                this.stage.objects[index].savedNextMode--;
                if (this.stage.objects[index].savedNextMode == 0) {
                    // Respawn restores start position, full health, the initial facing, the start
                    // mode and the start animation; on map 7 nothing respawns.
                    this.stage.objects[index].posX = this.stage.objects[index].startX;
                    this.stage.objects[index].posY = this.stage.objects[index].startY;
                    this.stage.objects[index].savedWait = this.stage.objects[index].maxWait;
                    this.stage.objects[index].lastX = this.stage.objects[index].posX;
                    this.stage.objects[index].lastY = this.stage.objects[index].posY;
                    this.stage.objects[index].variant = this.stage.objects[index].randomOffset;
                    this.stage.objects[index].mode = this.stage.objects[index].startMode;
                    this.stage.objects[index].resetState(this.stage.objects[index].animId);
                }
            }
            if (this.stage.objects[index].type == 20 && this.stage.objects[index].mode != 0) {
                bossCount++;
            }
        }
        // When exactly one active type-20 unit is left, each active one still at savedWait -1,
        // which applyHit treats as not damageable, gets full health and a 256-pixel chase range.
        if (bossCount == 1) {
            for (int index = this.stage.objectCount - 1; index >= 0; index--) {
                if (this.stage.objects[index].type == 20 && this.stage.objects[index].savedWait == -1 && this.stage.objects[index].mode != 0) {
                    this.stage.objects[index].savedWait = this.stage.objects[index].maxWait;
                    this.stage.objects[index].subOffset = 256;
                }
            }
        }
        // AI, attack starts and collisions run in that order, so units switched to mode 5 or 6 by
        // updateTargets are already in those modes when resolveCombatPairs checks hits.
        this.updateEnemyAi();
        this.updateTargets();
        this.resolveCombatPairs();
    }

    /**
     * Moves visible units in modes 3 and 4, walking the buckets backwards. Spare-slot objects fly
     * straight, ordinary enemies wander or chase the player, and types 21 and 23 keep a set
     * distance from the player along one axis.
     */
    public void updateEnemyAi() {
        for (int layer = this.stage.codeTotal - 1; layer >= 0; layer--) {
            for (int row = this.stage.layerMaxIndex[layer] - 1; row >= 0; row--) {
                for (int k = this.unitCounts[layer][row] - 1; k >= 0; k--) {
                    int index = this.unitIndices[layer][row][k];
                    if (this.stage.objects[index].mode == 3 || this.stage.objects[index].mode == 4) {
                        if (this.stage.objects[index].type != 23 && this.stage.objects[index].type != 21) {
                            // Spare slots hold objects made by spawnProjectile; only walking ones
                            // move.
                            if (index >= this.stage.objectCount) {
                                // Projectiles fly until blocked or out of range
                                if (this.stage.objects[index].mode == 4) {
                                    if (!this.stepUnitAi(index)) {
                                        this.setUnitState(index, (byte) 9);
                                    }
                                    if (this.stage.objects[index].spawnMode > 0) {
                                        // spawnMode is the range left: each frame subtracts the
                                        // speed, so range 46 at speed 10 ends after 5 frames (36,
                                        // 26, 16, 6, -4).
                                        this.stage.objects[index].spawnMode -= this.stage.objects[index].subState;
                                        if (this.stage.objects[index].spawnMode <= 0) {
                                            this.setUnitState(index, (byte) 9);
                                        }
                                    }
                                }
                            } else if (this.stage.objects[index].type != 30 && (this.stage.objects[index].type != 11 || this.stage.objects[index].hasTarget)) {
                                // The player, type-1 units and everything on map 7 are skipped.
                                if (index != this.stage.selectedIndex && this.stage.objects[index].type != 1 && mapId != 7) {
                                    // Chase when walking and the player is within subOffset of the
                                    // unit's start point on both axes, or when provoked and within
                                    // twice that: with subOffset 48 a provoked unit follows the
                                    // player up to 96 pixels from its start.
                                    if (this.stage.objects[index].mode == 4 && Math.abs(this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].startX) <= this.stage.objects[index].subOffset
                                            && Math.abs(this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].startY) <= this.stage.objects[index].subOffset || this.stage.objects[index].hasTarget
                                            && Math.abs(this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].startX) <= this.stage.objects[index].subOffset << 1
                                            && Math.abs(this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].startY) <= this.stage.objects[index].subOffset << 1) {
                                        if (this.stage.objects[index].mode != 4) {
                                            this.setUnitState(index, (byte) 4);
                                        }
                                        // Chasers head for the player's last position; while the
                                        // player flashes after a hit they back off instead, and
                                        // one that reached its goal falls back to wandering.
                                        if (this.stage.objects[this.stage.selectedIndex].flashTimer == 0) {
                                            this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].lastX, this.stage.objects[this.stage.selectedIndex].lastY, this.stage.objects[index].subState);
                                            if (this.stage.objects[index].posX == this.stage.objects[index].lastX && this.stage.objects[index].posY == this.stage.objects[index].lastY) {
                                                this.idleUnit(index);
                                            }
                                        } else {
                                            this.fleeUnit(index);
                                        }
                                    } else {
                                        // Out of range: the provocation is forgotten and the unit
                                        // wanders.
                                        if (this.stage.objects[index].hasTarget) {
                                            this.stage.objects[index].hasTarget = false;
                                        }
                                        this.idleUnit(index);
                                    }
                                }
                            } else if (this.stage.objects[index].type != 30 || this.stage.objects[index].startMode == 4) {
                                this.idleUnit(index);
                            }
                        } else {
                            // Types 21 and 23 reset spawnMode to 46 each frame as the gap they
                            // keep from the player on the axis they approach along.
                            this.stage.objects[index].spawnMode = 46;
                            boolean moved = true;
                            // They flee while the player is boosted (pendingHits) or flashing,
                            // unless the player is stunned (extraCount above 0) or side 1 is
                            // active.
                            if (BattleState.currentSide != 1 && this.stage.objects[this.stage.selectedIndex].extraCount <= 0
                                    && (BattleState.pendingHits != 0 || this.stage.objects[this.stage.selectedIndex].flashTimer != 0)) {
                                this.fleeUnit(index);
                            } else {
                                // Facing left or right: inside the player's vertical band they
                                // close in horizontally to 46 pixels off; otherwise they line up
                                // on x first and then close in vertically.
                                if (this.stage.objects[index].variant != 0 && this.stage.objects[index].variant != 2) {
                                    if (this.stage.objects[index].posY > this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[this.stage.selectedIndex].getHeight()
                                            && this.stage.objects[index].posY < this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[index].getHeight()) {
                                        if (this.stage.objects[index].posX > this.stage.objects[this.stage.selectedIndex].posX + this.stage.objects[index].spawnMode) {
                                            moved = this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].posX + this.stage.objects[index].spawnMode, this.stage.objects[index].posY, this.stage.objects[index].subState);
                                        } else if (this.stage.objects[index].posX < this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].spawnMode) {
                                            moved = this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].spawnMode, this.stage.objects[index].posY, this.stage.objects[index].subState);
                                        } else {
                                            moved = false;
                                        }
                                    } else {
                                        if (this.stage.objects[index].posX != this.stage.objects[this.stage.selectedIndex].posX) {
                                            moved = this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].posX, this.stage.objects[index].posY, this.stage.objects[index].subState);
                                        }
                                        if (this.stage.objects[index].posX == this.stage.objects[this.stage.selectedIndex].posX || !moved) {
                                            if (this.stage.objects[index].posY > this.stage.objects[this.stage.selectedIndex].posY) {
                                                if (this.stage.objects[index].posY > this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[index].spawnMode) {
                                                    moved = this.moveUnitTo(index, this.stage.objects[index].posX, this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[index].spawnMode, this.stage.objects[index].subState);
                                                } else {
                                                    moved = false;
                                                }
                                            } else if (this.stage.objects[index].posY < this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].spawnMode) {
                                                moved = this.moveUnitTo(index, this.stage.objects[index].posX, this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].spawnMode, this.stage.objects[index].subState);
                                            } else {
                                                moved = false;
                                            }
                                        }
                                    }
                                } else if (this.stage.objects[index].posX > this.stage.objects[this.stage.selectedIndex].posX - (this.stage.objects[this.stage.selectedIndex].getWidth() + this.stage.objects[index].getWidth() >> 1)
                                        && this.stage.objects[index].posX < this.stage.objects[this.stage.selectedIndex].posX + (this.stage.objects[this.stage.selectedIndex].getWidth() + this.stage.objects[index].getWidth() >> 1)) {
                                    if (this.stage.objects[index].posY > this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[index].spawnMode) {
                                        moved = this.moveUnitTo(index, this.stage.objects[index].posX, this.stage.objects[this.stage.selectedIndex].posY + this.stage.objects[index].spawnMode, this.stage.objects[index].subState);
                                    } else if (this.stage.objects[index].posY < this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].spawnMode) {
                                        moved = this.moveUnitTo(index, this.stage.objects[index].posX, this.stage.objects[this.stage.selectedIndex].posY - this.stage.objects[index].spawnMode, this.stage.objects[index].subState);
                                    } else {
                                        moved = false;
                                    }
                                } else {
                                    if (this.stage.objects[index].posY != this.stage.objects[this.stage.selectedIndex].posY) {
                                        moved = this.moveUnitTo(index, this.stage.objects[index].posX, this.stage.objects[this.stage.selectedIndex].posY, this.stage.objects[index].subState);
                                    }
                                    if (this.stage.objects[index].posY == this.stage.objects[this.stage.selectedIndex].posY || !moved) {
                                        if (this.stage.objects[index].posX > this.stage.objects[this.stage.selectedIndex].posX) {
                                            if (this.stage.objects[index].posX > this.stage.objects[this.stage.selectedIndex].posX + this.stage.objects[index].spawnMode) {
                                                moved = this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].posX + this.stage.objects[index].spawnMode, this.stage.objects[index].posY, this.stage.objects[index].subState);
                                            } else {
                                                moved = false;
                                            }
                                        } else if (this.stage.objects[index].posX < this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].spawnMode) {
                                            moved = this.moveUnitTo(index, this.stage.objects[this.stage.selectedIndex].posX - this.stage.objects[index].spawnMode, this.stage.objects[index].posY, this.stage.objects[index].subState);
                                        } else {
                                            moved = false;
                                        }
                                    }
                                }
                                // A walker that could not move turns toward the player on the
                                // larger axis and stands; a standing one switches back to walking.
                                if (this.stage.objects[index].mode == 4) {
                                    if (!moved) {
                                        if (Math.abs(this.stage.objects[index].posX - this.stage.objects[this.stage.selectedIndex].posX) > Math.abs(this.stage.objects[index].posY - this.stage.objects[this.stage.selectedIndex].posY)) {
                                            if (this.stage.objects[index].posX > this.stage.objects[this.stage.selectedIndex].posX) {
                                                this.stage.objects[index].variant = 3;
                                            } else {
                                                this.stage.objects[index].variant = 1;
                                            }
                                        } else if (this.stage.objects[index].posY > this.stage.objects[this.stage.selectedIndex].posY) {
                                            this.stage.objects[index].variant = 0;
                                        } else {
                                            this.stage.objects[index].variant = 2;
                                        }
                                        this.setUnitState(index, (byte) 3);
                                    }
                                } else if (this.stage.objects[index].mode == 3) {
                                    this.setUnitState(index, (byte) 4);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts attacks: ordinary units switch to mode 5 when the player overlaps their reach; types
     * 21 and 23 choose by chance between a stun, two reach strikes and a close strike. Units in
     * mode 5, and type 21 in mode 6 with touchMode 0, fire a projectile from the centre of their
     * attack box.
     */
    public void updateTargets() {
        for (int layer = this.stage.codeTotal - 1; layer >= 0; layer--) {
            for (int row = this.stage.layerMaxIndex[layer] - 1; row >= 0; row--) {
                for (int k = this.unitCounts[layer][row] - 1; k >= 0; k--) {
                    int index = this.unitIndices[layer][row][k];
                    if (this.stage.objects[index].mode == 3 || this.stage.objects[index].mode == 4) {
                        if (this.stage.objects[index].type != 23 && this.stage.objects[index].type != 21) {
                            // Ordinary units need restTime 0 and a reach (spawnMode) above 0; the
                            // player and spare slots are skipped.
                            if (index != this.stage.selectedIndex && index < this.stage.objectCount && this.stage.objects[index].restTime == 0 && this.stage.objects[index].spawnMode > 0) {
                                this.hitRect = this.stage.objects[index].getBounds(52);
                                // The reach box sits beside the body on the facing side: bounds
                                // [10, 20, 16, 16] facing right with reach 30 become [26, 20, 30,
                                // 16].
                                switch (this.stage.objects[index].variant) {
                                    case 0:
                                        this.hitRect[1] -= this.stage.objects[index].spawnMode;
                                        this.hitRect[3] = this.stage.objects[index].spawnMode;
                                        break;
                                    case 1:
                                        this.hitRect[0] += this.hitRect[2];
                                        this.hitRect[2] = this.stage.objects[index].spawnMode;
                                        break;
                                    case 2:
                                        this.hitRect[1] += this.hitRect[3];
                                        this.hitRect[3] = this.stage.objects[index].spawnMode;
                                        break;
                                    case 3:
                                        this.hitRect[0] -= this.stage.objects[index].spawnMode;
                                        this.hitRect[2] = this.stage.objects[index].spawnMode;
                                        break;
                                    default:
                                        break;
                                }
                                if (GameUtil.collides(this.stage.objects[this.stage.selectedIndex].getBounds(52), this.hitRect) > 0) {
                                    this.setUnitState(index, (byte) 5);
                                }
                            }
                        } else {
                            // Types 21 and 23 act only while their position is inside the
                            // 208-pixel screen and the player is not flashing.
                            if (this.stage.objects[index].restTime == 0 && this.stage.objects[index].posX > this.stage.helper.cameraX && this.stage.objects[index].posX < this.stage.helper.cameraX + 208
                                    && this.stage.objects[index].posY > this.stage.helper.cameraY && this.stage.objects[index].posY < this.stage.helper.cameraY + 208 && this.stage.objects[this.stage.selectedIndex].flashTimer == 0) {
                                // Stun when the player is not already stunned: always during a
                                // skill-4 boost, otherwise when randomInt(100) == 0 above half
                                // health or randomInt(50) == 0 at or below half. The player,
                                // unless in mode 0 or 9, enters mode 8 for 50 frames and the
                                // screen shakes.
                                if (this.stage.objects[this.stage.selectedIndex].extraCount == 0 && (BattleState.pendingHits > 0 || this.stage.objects[index].savedWait > this.stage.objects[index].maxWait >> 1 && GameUtil.randomInt(100) == 0
                                        || this.stage.objects[index].savedWait <= this.stage.objects[index].maxWait >> 1 && GameUtil.randomInt(50) == 0)) {
                                    this.stage.objects[index].touchMode = 1;
                                    this.setUnitState(index, (byte) 6);
                                    if (this.stage.objects[this.stage.selectedIndex].mode != 0 && this.stage.objects[this.stage.selectedIndex].mode != 9) {
                                        this.setUnitState(this.stage.selectedIndex, (byte) 8);
                                        this.stage.objects[this.stage.selectedIndex].extraCount = 50;
                                    }
                                    this.shakeTimer = 7;
                                } else {
                                    // Otherwise a reach strike may start: touchMode 2 (reach 88
                                    // for type 23, 112 for type 21) or touchMode 0 (48 or 127),
                                    // each by chance, entering mode 6 only if the player is inside
                                    // that reach.
                                    this.stage.objects[index].spawnMode = 0;
                                    if (this.stage.objects[index].savedWait <= this.stage.objects[index].maxWait >> 1 && GameUtil.randomInt(60) == 0
                                            || this.stage.objects[this.stage.selectedIndex].extraCount > 0 && GameUtil.randomInt(40) == 0) {
                                        this.stage.objects[index].touchMode = 2;
                                        if (this.stage.objects[index].type == 23) {
                                            this.stage.objects[index].spawnMode = 88;
                                        } else if (this.stage.objects[index].type == 21) {
                                            this.stage.objects[index].spawnMode = 112;
                                        }
                                    } else if (this.stage.objects[index].savedWait > this.stage.objects[index].maxWait >> 1 && GameUtil.randomInt(40) == 0
                                            || this.stage.objects[index].savedWait <= this.stage.objects[index].maxWait >> 1 && GameUtil.randomInt(20) == 0) {
                                        this.stage.objects[index].touchMode = 0;
                                        if (this.stage.objects[index].type == 23) {
                                            this.stage.objects[index].spawnMode = 48;
                                        } else if (this.stage.objects[index].type == 21) {
                                            this.stage.objects[index].spawnMode = 127;
                                        }
                                    }
                                    if (this.stage.objects[index].spawnMode > 0) {
                                        this.hitRect = this.stage.objects[index].getBounds(52);
                                        switch (this.stage.objects[index].variant) {
                                            case 0:
                                                this.hitRect[1] -= this.stage.objects[index].spawnMode;
                                                this.hitRect[3] = this.stage.objects[index].spawnMode;
                                                break;
                                            case 1:
                                                this.hitRect[0] += this.hitRect[2];
                                                this.hitRect[2] = this.stage.objects[index].spawnMode;
                                                break;
                                            case 2:
                                                this.hitRect[1] += this.hitRect[3];
                                                this.hitRect[3] = this.stage.objects[index].spawnMode;
                                                break;
                                            case 3:
                                                this.hitRect[0] -= this.stage.objects[index].spawnMode;
                                                this.hitRect[2] = this.stage.objects[index].spawnMode;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (GameUtil.collides(this.stage.objects[this.stage.selectedIndex].getBounds(52), this.hitRect) > 0) {
                                            this.setUnitState(index, (byte) 6);
                                        }
                                    }
                                }
                            }
                            // Unless a special strike started, every tenth frame a 48-pixel check
                            // may start a normal attack (mode 5).
                            if (this.stage.objects[index].mode != 6) {
                                if (GameCanvas.frameCounter % 10 == 0) {
                                    this.hitRect = this.stage.objects[index].getBounds(52);
                                    this.stage.objects[index].spawnMode = 48;
                                    switch (this.stage.objects[index].variant) {
                                        case 0:
                                            this.hitRect[1] -= this.stage.objects[index].spawnMode;
                                            this.hitRect[3] = this.stage.objects[index].spawnMode;
                                            break;
                                        case 1:
                                            this.hitRect[0] += this.hitRect[2];
                                            this.hitRect[2] = this.stage.objects[index].spawnMode;
                                            break;
                                        case 2:
                                            this.hitRect[1] += this.hitRect[3];
                                            this.hitRect[3] = this.stage.objects[index].spawnMode;
                                            break;
                                        case 3:
                                            this.hitRect[0] -= this.stage.objects[index].spawnMode;
                                            this.hitRect[2] = this.stage.objects[index].spawnMode;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (GameUtil.collides(this.stage.objects[this.stage.selectedIndex].getBounds(52), this.hitRect) > 0) {
                                        this.setUnitState(index, (byte) 5);
                                    }
                                }
                            }
                        }
                    }
                    // Mode 5 of types 13, 14, 27, 28, 29 and type 1 launches a projectile whenever
                    // getBounds(51) returns a box; a type-1 unit pays price 6 from the current
                    // side's mp for each.
                    if (this.stage.objects[index].mode == 5) {
                        if (this.stage.objects[index].type != 13 && this.stage.objects[index].type != 14 && this.stage.objects[index].type != 27 && this.stage.objects[index].type != 28 && this.stage.objects[index].type != 29) {
                            if (this.stage.objects[index].type == 1) {
                                int[] bounds = this.stage.objects[index].getBounds(51);
                                if (bounds != null) {
                                    BattleState.mpValues[BattleState.currentSide] -= GameTables.getPrice(6);
                                    this.spawnProjectile(index, 6, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), this.stage.objects[index].variant);
                                }
                            }
                        } else {
                            int[] bounds = this.stage.objects[index].getBounds(51);
                            if (bounds != null) {
                                this.spawnProjectile(index, 6, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), this.stage.objects[index].variant);
                            }
                        }
                    } else if (this.stage.objects[index].mode == 6 && this.stage.objects[index].type == 21 && this.stage.objects[index].touchMode == 0) {
                        int[] bounds = this.stage.objects[index].getBounds(51);
                        if (bounds != null) {
                            this.spawnProjectile(index, 6, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), this.stage.objects[index].variant);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests each unordered pair of active visible units in the same layer exactly once: later
     * rows, or later slots in the same row. counterRelation's sign decides which unit goes first
     * into applyPairEffect; pairs it rates 0, such as kinds 0 and 5, never interact, and units in
     * different layers never meet.
     */
    public void resolveCombatPairs() {
        for (int layer = 0; layer < this.stage.codeTotal; layer++) {
            for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                for (int k = 0; k < this.unitCounts[layer][row]; k++) {
                    int first = this.unitIndices[layer][row][k];
                    if (this.stage.objects[first].mode != 0 && this.stage.objects[first].mode != 9) {
                        for (int otherRow = row; otherRow < this.stage.layerMaxIndex[layer]; otherRow++) {
                            for (int otherK = 0; otherK < this.unitCounts[layer][otherRow]; otherK++) {
                                if (otherRow != row || otherK > k) {
                                    int second = this.unitIndices[layer][otherRow][otherK];
                                    if (this.stage.objects[second].mode != 0 && this.stage.objects[second].mode != 9) {
                                        byte relation = this.counterRelation((short) this.stage.objects[first].kind, (short) this.stage.objects[second].kind);
                                        if (relation > 0) {
                                            this.applyPairEffect(first, second);
                                        }
                                        if (relation < 0) {
                                            this.applyPairEffect(second, first);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one ordered pair where var1 acts on var2. Overlapping bodies collide; otherwise a
     * kind-0 var1 within 48 pixels (x distance plus y distance) of a kind-2, or active type-41,
     * var2 with an armed action (state 1) fires that action. Then attacks in mode 5 or 6 apply in
     * both directions.
     */
    public void applyPairEffect(int var1, int var2) {
        // Types 42, 43 and 103 ignore kind-0 units while side 1 is active.
        if (this.stage.objects[var1].kind == 0 && (this.stage.objects[var2].type == 42 || this.stage.objects[var2].type == 43 || this.stage.objects[var2].type == 103) && BattleState.currentSide == 1) {
            return;
        }
        if (GameUtil.collides(this.stage.objects[var1].getBounds(52), this.stage.objects[var2].getBounds(52)) > 0) {
            this.resolveCollision(var1, var2);
        } else if (this.stage.objects[var1].kind == 0 && (this.stage.objects[var2].kind == 2 || this.stage.objects[var2].type == 41 && this.stage.objects[var2].mode != 0) && this.stage.objects[var2].info.type != -1
                && this.stage.objects[var2].info.state == 1 && Math.abs(this.stage.objects[var1].posX - this.stage.objects[var2].posX) + Math.abs(this.stage.objects[var1].posY - this.stage.objects[var2].posY) < 48) {
            this.applySkillHook(var1, var2);
        }
        // An action in state 2 rearms to 1 once var1 leaves a square of side max(width, height)
        // centred on it: a 16 by 24 unit at (100, 100) checks [88, 88, 24, 24]. Rearming a message
        // action for text 22 or 23 also takes that message off the queue.
        if (this.stage.objects[var2].info.state == 2) {
            int[] area = new int[4];
            area[2] = Math.max(this.stage.objects[var1].getWidth(), this.stage.objects[var1].getHeight());
            area[3] = area[2];
            area[0] = this.stage.objects[var1].posX - (area[2] >> 1);
            area[1] = this.stage.objects[var1].posY - (area[3] >> 1);
            if (GameUtil.collides(area, this.stage.objects[var2].getBounds(52)) <= 0) {
                this.stage.objects[var2].info.state = 1;
                if (this.stage.objects[var2].info.type == -12 && (this.stage.objects[var2].info.arg == 22 || this.stage.objects[var2].info.arg == 23)) {
                    this.removeMessage(GameStrings.messageTexts[this.stage.objects[var2].info.arg]);
                }
            }
        }
        // No attacks are exchanged when var2 is kind 2 or var1 is type 60.
        if (this.stage.objects[var2].kind != 2 && this.stage.objects[var1].type != 60) {
            if (this.stage.objects[var1].mode == 5 || this.stage.objects[var1].mode == 6) {
                this.applyHit(var1, var2);
            }
            if (this.stage.objects[var2].mode == 5 || this.stage.objects[var2].mode == 6) {
                this.applyHit(var2, var1);
            }
        }
    }

    /**
     * Applies a hit when the defender is not flashing, not already in hit mode 7, and damageable
     * (maxWait and savedWait both not -1). Type-52 defenders only count type-0 hits that land, one
     * point each, and go to mode 0 with event 111 on the last. Type-60 attackers hit without a box
     * test; others need their attack box (getBounds(51)) to overlap the defender's body box
     * (getBounds(52)).
     */
    public void applyHit(int attacker, int defender) {
        if (this.stage.objects[defender].flashTimer <= 0 && this.stage.objects[defender].mode != 7) {
            if (this.stage.objects[defender].maxWait != -1 && this.stage.objects[defender].savedWait != -1) {
                if (this.stage.objects[defender].type == 52) {
                    if (this.stage.objects[attacker].type == 0 && GameUtil.collides(this.stage.objects[attacker].getBounds(51), this.stage.objects[defender].getBounds(52)) > 0) {
                        this.stage.objects[defender].savedWait--;
                        if (this.stage.objects[defender].savedWait <= 0) {
                            this.setUnitState(defender, (byte) 0);
                            this.sendUnitEvent((short) 111, defender);
                        } else {
                            this.sendUnitEvent((short) 110, defender);
                        }
                    }
                    return;
                }
                if (this.stage.objects[attacker].type == 60 || GameUtil.collides(this.stage.objects[attacker].getBounds(51), this.stage.objects[defender].getBounds(52)) > 0) {
                    // stateChanged -1 makes a defender immune to types 60 and 1, stateChanged 1
                    // immune to type 0; an immune hit only shows an effect with value -1.
                    if (this.stage.objects[defender].stateChanged == -1) {
                        if (this.stage.objects[attacker].type == 60 || this.stage.objects[attacker].type == 1) {
                            this.spawnEffect(-1, this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 0);
                            return;
                        }
                    } else if (this.stage.objects[defender].stateChanged == 1 && this.stage.objects[attacker].type == 0) {
                        this.spawnEffect(-1, this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 0);
                        return;
                    }
                    this.attackUnitAt(attacker, defender);
                }
            }
        }
    }

    public void attackUnitAt(int attacker, int defender) {
        // Kind-3 attackers deal maxWait / 20 but never finish the defender: with maxWait 200 and 5
        // health left the change is max(-4, -10) = -4, leaving 1.
        if (this.stage.objects[attacker].kind == 3) {
            this.combatDamage = this.stage.objects[defender].maxWait / 20;
            this.adjustHp(defender, Math.max(-(this.stage.objects[defender].savedWait - 1), -this.combatDamage));
            this.spawnEffect(this.combatDamage, this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 0);
            return;
        }
        // Base damage is the attacker's health field, plus a skill bonus for mode 6: the current
        // side's chosen skill for types 0 and 1, side 0's skill at index touchMode for type 23,
        // and bonus 8 for type 21.
        this.combatDamage = this.stage.objects[attacker].health;
        if (this.stage.objects[attacker].mode == 6) {
            if (this.stage.objects[attacker].type != 0 && this.stage.objects[attacker].type != 1) {
                if (this.stage.objects[attacker].type == 23) {
                    this.combatDamage += GameTables.getBonus(BattleState.skillTable[0][this.stage.objects[attacker].touchMode]);
                } else if (this.stage.objects[attacker].type == 21) {
                    this.combatDamage += GameTables.getBonus(8);
                }
            } else {
                this.combatDamage += GameTables.getBonus(BattleState.skillTable[BattleState.currentSide][BattleState.statusFlags[BattleState.currentSide]]);
            }
        }
        // Defence cuts up to 90%: damage field 12 against attacker scale 5 gives 12 * 100 / 30 =
        // 40%, so 40 becomes 24, then the factor (90 + randomInt(21)) / 100 applies, with integer
        // division at every step.
        this.combatDamage = this.combatDamage * (100 - Math.min(90, this.stage.objects[defender].damage * 100 / (this.stage.objects[attacker].scale * 6))) / 100 * (90 + GameUtil.randomInt(21)) / 100;
        // Scale difference adds or removes 5% per point, clamped to 10% through 150%: scale 5
        // against 8 gives 85%, so 24 becomes 20.
        this.combatDamage = this.combatDamage * Math.max(10, Math.min(150, 100 + (this.stage.objects[attacker].scale - this.stage.objects[defender].scale) * 5)) / 100;
        this.combatRoll = GameUtil.randomInt(100);
        // Hit roll against group plus 3 per point of scale advantage; a hit then rolls against
        // lastGroup plus 2 per point for a critical at 1.5 times (effect style 2). A miss still
        // deals (30 + randomInt(31)) percent (style 1), and at least 1 point is always taken.
        if (this.combatRoll <= this.stage.objects[attacker].group + (this.stage.objects[attacker].scale - this.stage.objects[defender].scale) * 3) {
            this.combatRoll = GameUtil.randomInt(100);
            if (this.combatRoll <= this.stage.objects[attacker].lastGroup + (this.stage.objects[attacker].scale - this.stage.objects[defender].scale) * 2) {
                // Critical hit
                this.combatDamage = this.combatDamage * 3 >> 1;
                this.spawnEffect(Math.max(1, this.combatDamage), this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 2);
            } else {
                this.spawnEffect(Math.max(1, this.combatDamage), this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 0);
            }
        } else {
            this.combatDamage = this.combatDamage * (30 + GameUtil.randomInt(31)) / 100;
            this.spawnEffect(Math.max(1, this.combatDamage), this.stage.objects[defender].posX, this.stage.objects[defender].posY - this.stage.objects[defender].tick + 2, 1);
        }
        this.adjustHp(defender, Math.min(-1, -this.combatDamage));
        // A survivor shows the hurt event; a defeated defender other than the player grants the
        // kill reward, and event 111 is sent for any defeat.
        if (this.stage.objects[defender].savedWait > 0) {
            if (defender == this.stage.selectedIndex) {
                this.showHurt(defender, 2);
            } else if (this.stage.objects[attacker].type == 0) {
                this.showHurt(defender, 0);
            } else {
                this.showHurt(defender, 1);
            }
        } else {
            if (defender != this.stage.selectedIndex) {
                this.awardKill(defender);
            }
            this.sendUnitEvent((short) 111, defender);
        }
    }

    /**
     * Pushes apart two overlapping units: whichever moved on an axis the other did not is the one
     * moved back. Then a locked var2 deals contact damage and rests for restDuration frames,
     * var2's armed action fires (a fired one again if flag 4 is set), and a type-60 var2 hits var1
     * once and finishes in mode 9.
     */
    public void resolveCollision(int var1, int var2) {
        if (this.stage.objects[var1].posX != this.stage.objects[var1].lastX && this.stage.objects[var2].posX == this.stage.objects[var2].lastX
                || this.stage.objects[var1].posY != this.stage.objects[var1].lastY && this.stage.objects[var2].posY == this.stage.objects[var2].lastY) {
            this.separateUnits(var1, var2);
        } else {
            this.separateUnits(var2, var1);
        }
        if (this.stage.objects[var2].locked && this.stage.objects[var1].flashTimer == 0) {
            this.attackUnitAt(var2, var1);
            this.stage.objects[var2].restTime = this.stage.objects[var2].restDuration;
        }
        if (this.stage.objects[var2].info.type != -1 && (this.stage.objects[var2].info.state == 1 || this.stage.objects[var2].info.state == 2 && (this.stage.objects[var2].info.flags & 4) == 4)) {
            this.applySkillHook(var1, var2);
        }
        if (this.stage.objects[var2].type == 60 && this.stage.objects[var2].mode != 9) {
            this.applyHit(var2, var1);
            this.setUnitState(var2, (byte) 9);
        }
    }

    /**
     * Runs var2's action with trigger type 1 when its conditions hold, resolving the target from
     * var1 and var2.
     */
    public void applySkillHook(int var1, int var2) {
        if (!this.checkSkillReady(this.stage.objects[var2].info.flags, 1)) {
            return;
        }
        int target = this.resolveSkillTarget(this.stage.objects[var2].info, var1, var2);
        this.runAction(this.stage.objects[var2].info, target, var2);
    }

    /**
     * Moves var1 out of var2 using var2's paused bits as solid sides: 1 top, 4 bottom, 2 right, 8
     * left. A side only stops a unit moving into it from that side (judged against lastX/lastY)
     * and places the two half their summed sizes apart; if var1 would leave the map, it is pinned
     * at the edge and var2 is pushed instead.
     */
    public void separateUnits(int var1, int var2) {
        if ((this.stage.objects[var2].paused & 1) == 1) {
            // For kind-4 obstacles posY is treated as the bottom edge: a unit moving down lands at
            // posY - height minus half its own height, without checking which side it came from.
            if (this.stage.objects[var2].kind == 4) {
                if (this.stage.objects[var1].posY > this.stage.objects[var1].lastY) {
                    this.stage.objects[var1].posY = this.stage.objects[var2].posY - this.stage.objects[var2].getHeight() - (this.stage.objects[var1].getHeight() >> 1);
                }
            } else if (this.stage.objects[var1].posY > this.stage.objects[var1].lastY && this.stage.objects[var1].posY < this.stage.objects[var2].posY) {
                // Off the top: heights 16 and 16 with var2 at y 20 give 20 - 8 - 16 = -4, so var1
                // goes to 8 and var2 to 24.
                if (this.stage.objects[var2].posY - (this.stage.objects[var2].getHeight() >> 1) - this.stage.objects[var1].getHeight() < 0) {
                    this.stage.objects[var1].posY = this.stage.objects[var1].getHeight() >> 1;
                    this.stage.objects[var2].posY = this.stage.objects[var1].posY + (this.stage.objects[var2].getHeight() + this.stage.objects[var1].getHeight() >> 1);
                } else {
                    this.stage.objects[var1].posY = this.stage.objects[var2].posY - (this.stage.objects[var2].getHeight() + this.stage.objects[var1].getHeight() >> 1);
                }
            }
        }
        if ((this.stage.objects[var2].paused & 4) == 4) {
            if (this.stage.objects[var2].kind == 4) {
                if (this.stage.objects[var1].posY < this.stage.objects[var1].lastY) {
                    this.stage.objects[var1].posY = this.stage.objects[var2].posY + (this.stage.objects[var1].getHeight() >> 1);
                }
            } else if (this.stage.objects[var1].posY < this.stage.objects[var1].lastY && this.stage.objects[var1].posY > this.stage.objects[var2].posY) {
                // The map's height in pixels is sortThreshold << tileShiftY, its width sortPhase
                // << tileShiftX.
                if (this.stage.objects[var2].posY + (this.stage.objects[var2].getHeight() >> 1) + this.stage.objects[var1].getHeight() > this.stage.sortThreshold << this.stage.tileShiftY) {
                    this.stage.objects[var1].posY = (this.stage.sortThreshold << this.stage.tileShiftY) - (this.stage.objects[var1].getHeight() >> 1);
                    this.stage.objects[var2].posY = this.stage.objects[var1].posY - (this.stage.objects[var2].getHeight() + this.stage.objects[var1].getHeight() >> 1);
                } else {
                    this.stage.objects[var1].posY = this.stage.objects[var2].posY + (this.stage.objects[var2].getHeight() + this.stage.objects[var1].getHeight() >> 1);
                }
            }
        }
        if ((this.stage.objects[var2].paused & 2) == 2 && this.stage.objects[var1].posX < this.stage.objects[var1].lastX && this.stage.objects[var1].posX > this.stage.objects[var2].posX) {
            if (this.stage.objects[var2].posX + (this.stage.objects[var2].getWidth() >> 1) + this.stage.objects[var1].getWidth() > this.stage.sortPhase << this.stage.tileShiftX) {
                this.stage.objects[var1].posX = (this.stage.sortPhase << this.stage.tileShiftX) - (this.stage.objects[var1].getWidth() >> 1);
                this.stage.objects[var2].posX = this.stage.objects[var1].posX - (this.stage.objects[var2].getWidth() + this.stage.objects[var1].getWidth() >> 1);
            } else {
                this.stage.objects[var1].posX = this.stage.objects[var2].posX + (this.stage.objects[var2].getWidth() + this.stage.objects[var1].getWidth() >> 1);
            }
        }
        if ((this.stage.objects[var2].paused & 8) == 8 && this.stage.objects[var1].posX > this.stage.objects[var1].lastX && this.stage.objects[var1].posX < this.stage.objects[var2].posX) {
            if (this.stage.objects[var2].posX - (this.stage.objects[var2].getWidth() >> 1) - this.stage.objects[var1].getWidth() < 0) {
                this.stage.objects[var1].posX = this.stage.objects[var1].getWidth() >> 1;
                this.stage.objects[var2].posX = this.stage.objects[var1].posX + (this.stage.objects[var2].getWidth() + this.stage.objects[var1].getWidth() >> 1);
            } else {
                this.stage.objects[var1].posX = this.stage.objects[var2].posX - (this.stage.objects[var2].getWidth() + this.stage.objects[var1].getWidth() >> 1);
            }
        }
    }

    public void awardKill(int index) {
        // The defeated unit's maxFrames is added to BattleState.counter, the amount node 56 spends
        // through updateMenu.
        BattleState.counter += this.stage.objects[index].maxFrames;
        int side = BattleState.currentSide;
        if (BattleState.levels[side] < 40) {
            int xp = this.stage.objects[index].hitCount;
            // The leading character gains less experience when the two are far apart
            if (BattleState.levels[side] > BattleState.levels[Math.abs(side - 1)]) {
                // A gap of 10 or more gives nothing, a gap of 3 to 9 gives (10 - gap) / 8: 40 at
                // gap 5 becomes 40 * 5 >> 3 = 25.
                int gap = Math.abs(BattleState.levels[0] - BattleState.levels[1]);
                if (gap >= 10) {
                    xp = 0;
                } else if (gap >= 3) {
                    xp = xp * (10 - gap) >> 3;
                }
            }
            // levelXp holds the experience still needed; reaching it raises the level, and level
            // 40 pins it at 0.
            if (xp >= BattleState.levelXp[side]) {
                byte oldLevel = BattleState.levels[side];
                BattleState.levelXp[side] -= xp;
                BattleState.levelUp(BattleState.currentSide);
                if (BattleState.levels[side] == 40) {
                    BattleState.levelXp[side] = 0;
                }
                // Levels 5, 15 and 25 are where handleAction's skill cycle gains a slot, announced
                // by message 16.
                if (oldLevel < 5 && BattleState.levels[side] >= 5 || oldLevel < 15 && BattleState.levels[side] >= 15 || oldLevel < 25 && BattleState.levels[side] >= 25) {
                    this.pushMessage(GameStrings.messageTexts[16]);
                }
                // While switching characters is allowed, a level gap of 3 or more shows help text
                // 18, or 19 at 10 or more.
                if (BattleState.dirtyFlag) {
                    int gap = Math.abs(BattleState.levels[0] - BattleState.levels[1]);
                    if (gap >= 10) {
                        this.pendingEffect = 19;
                        this.nextState = 47;
                    } else if (gap >= 3) {
                        this.pendingEffect = 18;
                        this.nextState = 47;
                    }
                }
            } else {
                BattleState.levelXp[side] -= xp;
            }
        }
        // Drops come from GameTables.rollDrop; drops 63, 49 and 56 also advance nodes 23, 15 and
        // 30 to status 3, the last two only from status 2. Message 0 is queued when addSkill
        // refuses the item.
        short drop = GameTables.rollDrop(this.stage.objects[index].type, this.stage.objects[index].scale);
        if (drop > -1) {
            if (BattleState.addSkill(drop)) {
                this.pushMessage(GameStrings.messageTexts[1] + GameStrings.itemNames[drop]);
                if (drop == 63) {
                    UnitTable.nodes[23].status = 3;
                } else if (drop == 49) {
                    if (UnitTable.nodes[15].status == 2) {
                        UnitTable.nodes[15].status = 3;
                    }
                } else if (drop == 56 && UnitTable.nodes[30].status == 2) {
                    UnitTable.nodes[30].status = 3;
                }
            } else {
                this.pushMessage(GameStrings.messageTexts[0]);
            }
        }
    }

    /**
     * Steps away from the player on the axis where they are farther apart and, if that step moved,
     * also sidesteps away on the other axis; only modes 3 and 4 move, and a standing unit starts
     * walking.
     */
    public void fleeUnit(int var1) {
        if (this.stage.objects[var1].mode != 3 && this.stage.objects[var1].mode != 4) {
            return;
        }
        if (this.stage.objects[var1].mode == 3) {
            this.setUnitState(var1, (byte) 4);
        }
        if (Math.abs(this.stage.objects[var1].posX - this.stage.objects[this.stage.selectedIndex].posX) > Math.abs(this.stage.objects[var1].posY - this.stage.objects[this.stage.selectedIndex].posY)) {
            if (this.stage.objects[var1].posX > this.stage.objects[this.stage.selectedIndex].posX) {
                if (this.moveUnitTo(var1, this.stage.objects[var1].posX + this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState)) {
                    if (this.stage.objects[var1].posY > this.stage.objects[this.stage.selectedIndex].posY) {
                        this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY + this.stage.objects[var1].subState, this.stage.objects[var1].subState);
                    } else {
                        this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY - this.stage.objects[var1].subState, this.stage.objects[var1].subState);
                    }
                }
            } else if (this.moveUnitTo(var1, this.stage.objects[var1].posX - this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState)) {
                if (this.stage.objects[var1].posY > this.stage.objects[this.stage.selectedIndex].posY) {
                    this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY + this.stage.objects[var1].subState, this.stage.objects[var1].subState);
                } else {
                    this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY - this.stage.objects[var1].subState, this.stage.objects[var1].subState);
                }
            }
        } else if (this.stage.objects[var1].posY > this.stage.objects[this.stage.selectedIndex].posY) {
            if (this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY + this.stage.objects[var1].subState, this.stage.objects[var1].subState)) {
                if (this.stage.objects[var1].posX > this.stage.objects[this.stage.selectedIndex].posX) {
                    this.moveUnitTo(var1, this.stage.objects[var1].posX + this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
                } else {
                    this.moveUnitTo(var1, this.stage.objects[var1].posX - this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
                }
            }
        } else if (this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY - this.stage.objects[var1].subState, this.stage.objects[var1].subState)) {
            if (this.stage.objects[var1].posX > this.stage.objects[this.stage.selectedIndex].posX) {
                this.moveUnitTo(var1, this.stage.objects[var1].posX + this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
            } else {
                this.moveUnitTo(var1, this.stage.objects[var1].posX - this.stage.objects[var1].subState, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
            }
        }
    }

    /**
     * Moves a unit toward a target point by at most {@code speed}; a negative speed treats the
     * target as a relative offset. Returns false once the unit arrived or could not move.
     */
    public boolean moveUnitTo(int index, int targetX, int targetY, int speed) {
        if (speed > -1 && this.stage.objects[index].posX == targetX && this.stage.objects[index].posY == targetY) {
            return false;
        }
        this.rect = this.stage.objects[index].getBounds(52);
        // Units exactly 16 pixels tall collide using only a 4-pixel strip starting 2 above posY.
        if (this.rect[3] == 16) {
            this.rect[1] = this.stage.objects[index].posY - 2;
            this.rect[3] = 4;
        }
        if (speed > -1) {
            if (this.stage.objects[index].posX == targetX) {
                this.moveX = 0;
                this.moveY = speed;
            } else if (this.stage.objects[index].posY == targetY) {
                this.moveX = speed;
                this.moveY = 0;
            } else if (this.stage.objects[index].kind <= 2) {
                this.moveX = 0;
                this.moveY = speed;
            } else {
                this.moveY = Math.abs(targetY - this.stage.objects[index].posY) * speed / (Math.abs(targetX - this.stage.objects[index].posX) + Math.abs(targetY - this.stage.objects[index].posY));
                this.moveX = speed - this.moveY;
            }
            if (this.stage.objects[index].posY > targetY) {
                // Each step is the distance clipMove allows in a direction (0 up, 1 right, 2 down,
                // 3 left), and the result never passes the target; turning to a new facing
                // restarts the animation for it.
                this.stage.objects[index].posY = Math.max(targetY, this.stage.objects[index].posY - this.stage.clipMove(this.rect, 0, this.moveY, this.stage.objects[index].flashCount));
                if (this.stage.objects[index].variant != 0) {
                    this.stage.objects[index].variant = 0;
                    this.setUnitState(index, this.stage.objects[index].mode);
                }
            } else if (this.stage.objects[index].posY < targetY) {
                this.stage.objects[index].posY = Math.min(targetY, this.stage.objects[index].posY + this.stage.clipMove(this.rect, 2, this.moveY, this.stage.objects[index].flashCount));
                if (this.stage.objects[index].variant != 2) {
                    this.stage.objects[index].variant = 2;
                    this.setUnitState(index, this.stage.objects[index].mode);
                }
            }
            // Kinds 0 and 1 whose y still equals lastY take a full-speed horizontal step instead,
            // so a blocked vertical move turns into sliding toward the target's x.
            if (this.stage.objects[index].kind < 2 && this.stage.objects[index].posX != targetX && this.stage.objects[index].posY == this.stage.objects[index].lastY) {
                this.moveX = speed;
                this.moveY = 0;
            }
            if (this.moveX != 0) {
                if (this.stage.objects[index].posX > targetX) {
                    this.stage.objects[index].posX = Math.max(targetX, this.stage.objects[index].posX - this.stage.clipMove(this.rect, 3, this.moveX, this.stage.objects[index].flashCount));
                    if (this.stage.objects[index].variant != 3) {
                        this.stage.objects[index].variant = 3;
                        this.setUnitState(index, this.stage.objects[index].mode);
                    }
                } else if (this.stage.objects[index].posX < targetX) {
                    this.stage.objects[index].posX = Math.min(targetX, this.stage.objects[index].posX + this.stage.clipMove(this.rect, 1, this.moveX, this.stage.objects[index].flashCount));
                    if (this.stage.objects[index].variant != 1) {
                        this.stage.objects[index].variant = 1;
                        this.setUnitState(index, this.stage.objects[index].mode);
                    }
                }
            }
        } else {
            // Negative speed: targetX and targetY are an offset applied directly, each axis
            // clipped on its own.
            this.moveX = targetX;
            this.moveY = targetY;
            if (this.moveX > 0) {
                this.stage.objects[index].posX += this.stage.clipMove(this.rect, 1, this.moveX, this.stage.objects[index].flashCount);
            } else if (this.moveX < 0) {
                this.stage.objects[index].posX -= this.stage.clipMove(this.rect, 3, -this.moveX, this.stage.objects[index].flashCount);
            }
            if (this.moveY > 0) {
                this.stage.objects[index].posY += this.stage.clipMove(this.rect, 2, this.moveY, this.stage.objects[index].flashCount);
            } else if (this.moveY < 0) {
                this.stage.objects[index].posY -= this.stage.clipMove(this.rect, 0, -this.moveY, this.stage.objects[index].flashCount);
            }
        }
        if (speed > -1 && this.stage.objects[index].posX == targetX && this.stage.objects[index].posY == targetY) {
            return false;
        }
        // No movement since lastX/lastY also returns false, which callers use to detect being
        // blocked.
        if (this.stage.objects[index].posX == this.stage.objects[index].lastX && this.stage.objects[index].posY == this.stage.objects[index].lastY) {
            return false;
        }
        return true;
    }

    /**
     * Advances a unit one step: toward its path point when savedFrame is set, else straight in its
     * facing direction. The straight target is subState + 1 away, so a full step lands just short
     * and false means the unit was blocked rather than arrived.
     */
    public boolean stepUnitAi(int var1) {
        if (this.stage.objects[var1].savedFrame == -1) {
            switch (this.stage.objects[var1].variant) {
                case 0:
                    return this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY - this.stage.objects[var1].subState - 1, this.stage.objects[var1].subState);
                case 1:
                    return this.moveUnitTo(var1, this.stage.objects[var1].posX + this.stage.objects[var1].subState + 1, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
                case 2:
                    return this.moveUnitTo(var1, this.stage.objects[var1].posX, this.stage.objects[var1].posY + this.stage.objects[var1].subState + 1, this.stage.objects[var1].subState);
                case 3:
                    return this.moveUnitTo(var1, this.stage.objects[var1].posX - this.stage.objects[var1].subState - 1, this.stage.objects[var1].posY, this.stage.objects[var1].subState);
                default:
                    return false;
            }
        }
        return this.moveUnitTo(var1, this.stage.groups[this.stage.objects[var1].savedFrame].targetX, this.stage.groups[this.stage.objects[var1].savedFrame].targetY, this.stage.objects[var1].subState);
    }

    /**
     * Wandering: a standing unit starts walking when randomInt(10) == 0. A walker farther than
     * subOffset from its start on either axis heads home until it arrives or is stuck; otherwise
     * every 18 to 21 frames, staggered by index, it may turn at random, it turns at random when
     * blocked, and it stops when randomInt(100) == 0.
     */
    public void idleUnit(int var1) {
        if (this.stage.objects[var1].mode == 3 && GameUtil.randomInt(10) == 0) {
            this.setUnitState(var1, (byte) 4);
        }
        if (this.stage.objects[var1].mode == 4) {
            if (this.stage.objects[var1].posX - this.stage.objects[var1].startX > this.stage.objects[var1].subOffset || this.stage.objects[var1].startX - this.stage.objects[var1].posX > this.stage.objects[var1].subOffset
                    || this.stage.objects[var1].posY - this.stage.objects[var1].startY > this.stage.objects[var1].subOffset || this.stage.objects[var1].startY - this.stage.objects[var1].posY > this.stage.objects[var1].subOffset) {
                this.stage.objects[var1].pendingFlag = true;
            }
            if (this.stage.objects[var1].pendingFlag) {
                if (!this.moveUnitTo(var1, this.stage.objects[var1].startX, this.stage.objects[var1].startY, this.stage.objects[var1].subState)) {
                    this.stage.objects[var1].pendingFlag = false;
                }
            } else {
                if (GameCanvas.frameCounter % (18 + (var1 & 3)) == 0 && GameUtil.randomInt(3) == 0) {
                    this.stage.objects[var1].variant = (byte) GameUtil.randomInt(4);
                    this.setUnitState(var1, this.stage.objects[var1].mode);
                }
                if (!this.stepUnitAi(var1)) {
                    this.stage.objects[var1].variant = (byte) GameUtil.randomInt(4);
                    this.setUnitState(var1, this.stage.objects[var1].mode);
                }
                if (GameUtil.randomInt(100) == 0) {
                    this.setUnitState(var1, (byte) 3);
                }
            }
        }
    }

    /**
     * Lets the camera helper clamp itself; only when it reports a move is the index window shifted
     * in that direction.
     */
    public void updateCamera() {
        this.stage.helper.clamp();
        if (this.stage.helper.moved) {
            this.scrollCamera(this.stage.helper.direction);
        }
    }

    /**
     * Finds the index window of objects within 104 pixels beyond the screen on the map's longer
     * axis (x when sortPhase is at least sortThreshold), measured from altCameraX/Y. The scans
     * rely on objects being ordered by position on that axis and skip the player, which
     * collectVisible adds on its own.
     */
    public void findVisibleRange() {
        this.firstVisible = 0;
        if (this.firstVisible == this.stage.selectedIndex && this.firstVisible < this.stage.objectCount - 1) {
            this.firstVisible++;
        }
        this.lastVisible = this.stage.objectCount - 1;
        if (this.lastVisible == this.stage.selectedIndex && this.lastVisible > 0) {
            this.lastVisible--;
        }
        if (this.stage.sortPhase >= this.stage.sortThreshold) {
            while (this.stage.helper.altCameraX - 104 - this.stage.objects[this.firstVisible].posX > 0) {
                this.firstVisible++;
                if (this.firstVisible == this.stage.selectedIndex) {
                    this.firstVisible++;
                }
                if (this.firstVisible >= this.stage.objectCount) {
                    this.firstVisible = this.stage.objectCount - 1;
                    break;
                }
            }
            do {
                if (this.stage.objects[this.lastVisible].posX - (this.stage.helper.altCameraX + 208 + 104) <= 0) {
                    return;
                }
                this.lastVisible--;
                if (this.lastVisible == this.stage.selectedIndex) {
                    this.lastVisible--;
                }
            } while (this.lastVisible > 0);
            this.lastVisible = 0;
            return;
        }
        while (this.stage.helper.altCameraY - 104 - this.stage.objects[this.firstVisible].posY > 0) {
            this.firstVisible++;
            if (this.firstVisible == this.stage.selectedIndex) {
                this.firstVisible++;
            }
            if (this.firstVisible >= this.stage.objectCount) {
                this.firstVisible = this.stage.objectCount - 1;
                break;
            }
        }
        do {
            if (this.stage.objects[this.lastVisible].posY - (this.stage.helper.altCameraY + 208 + 104) <= 0) {
                return;
            }
            this.lastVisible--;
            if (this.lastVisible == this.stage.selectedIndex) {
                this.lastVisible--;
            }
        } while (this.lastVisible > 0);
        this.lastVisible = 0;
    }

    /**
     * Shifts firstVisible and lastVisible after a camera move instead of rescanning: bits 2 and 8
     * are right and left on wide maps, 1 and 4 up and down on tall ones. Moving forward drops
     * objects left behind and takes in those ahead, moving back does the reverse, and moves across
     * the other axis need no change.
     */
    public void scrollCamera(int direction) {
        if (this.stage.sortPhase >= this.stage.sortThreshold) {
            if ((direction & 0xa) == 2) {
                while (this.stage.helper.cameraX - 104 - this.stage.objects[this.firstVisible].posX > 0) {
                    this.firstVisible++;
                    if (this.firstVisible == this.stage.selectedIndex) {
                        this.firstVisible++;
                    }
                    if (this.firstVisible >= this.stage.objectCount) {
                        this.firstVisible = this.stage.objectCount - 1;
                        break;
                    }
                }
                if (this.lastVisible < this.stage.objectCount - 1) {
                    do {
                        if (this.stage.helper.cameraX + 208 + 104 - this.stage.objects[this.lastVisible + 1].posX <= 0) {
                            return;
                        }
                        this.lastVisible++;
                        if (this.lastVisible == this.stage.selectedIndex) {
                            this.lastVisible++;
                        }
                    } while (this.lastVisible < this.stage.objectCount - 1);
                    this.lastVisible = this.stage.objectCount - 1;
                }
                return;
            }
            if ((direction & 0xa) == 8) {
                scanBackX: {
                    if (this.firstVisible > 0) {
                        do {
                            if (this.stage.objects[this.firstVisible - 1].posX - (this.stage.helper.cameraX - 104) <= 0) {
                                break scanBackX;
                            }
                            this.firstVisible--;
                            if (this.firstVisible == this.stage.selectedIndex) {
                                this.firstVisible--;
                            }
                        } while (this.firstVisible > 0);
                        this.firstVisible = 0;
                    }
                }
                do {
                    if (this.stage.objects[this.lastVisible].posX - (this.stage.helper.cameraX + 208 + 104) <= 0) {
                        return;
                    }
                    this.lastVisible--;
                    if (this.lastVisible == this.stage.selectedIndex) {
                        this.lastVisible--;
                    }
                } while (this.lastVisible > 0);
                this.lastVisible = 0;
            }
        } else {
            if ((direction & 5) == 1) {
                scanBackY: {
                    if (this.firstVisible > 0) {
                        do {
                            if (this.stage.objects[this.firstVisible - 1].posY - (this.stage.helper.cameraY - 104) <= 0) {
                                break scanBackY;
                            }
                            this.firstVisible--;
                            if (this.firstVisible == this.stage.selectedIndex) {
                                this.firstVisible--;
                            }
                        } while (this.firstVisible > 0);
                        this.firstVisible = 0;
                    }
                }
                do {
                    if (this.stage.objects[this.lastVisible].posY - (this.stage.helper.cameraY + 208 + 104) <= 0) {
                        return;
                    }
                    this.lastVisible--;
                    if (this.lastVisible == this.stage.selectedIndex) {
                        this.lastVisible--;
                    }
                } while (this.lastVisible > 0);
                this.lastVisible = 0;
                return;
            }
            if ((direction & 5) == 4) {
                while (this.stage.helper.cameraY - 104 - this.stage.objects[this.firstVisible].posY > 0) {
                    this.firstVisible++;
                    if (this.firstVisible == this.stage.selectedIndex) {
                        this.firstVisible++;
                    }
                    if (this.firstVisible >= this.stage.objectCount) {
                        this.firstVisible = this.stage.objectCount - 1;
                        break;
                    }
                }
                if (this.lastVisible < this.stage.objectCount - 1) {
                    do {
                        if (this.stage.helper.cameraY + 208 + 104 - this.stage.objects[this.lastVisible + 1].posY <= 0) {
                            return;
                        }
                        this.lastVisible++;
                        if (this.lastVisible == this.stage.selectedIndex) {
                            this.lastVisible++;
                        }
                    } while (this.lastVisible < this.stage.objectCount - 1);
                    this.lastVisible = this.stage.objectCount - 1;
                }
                return;
            }
        }
    }

    /**
     * Tests an action's flags: the low two bits must equal the trigger (1 for contact, proximity
     * or path arrival, 2 for defeat), bit 4 demands the action key this frame, and flags >>> 3
     * names the node whose status must be 4. Flags 101 means trigger 1, key needed, node 12.
     */
    public boolean checkSkillReady(int var1, int var2) {
        if ((var1 & 3) != var2) {
            return false;
        }
        if ((var1 & 4) == 4) {
            // A keyed action stops the player and, for a type-1 player, withdraws message 7, which
            // the same key press may have queued for lack of mp.
            if (actionPending) {
                this.setUnitState(this.stage.selectedIndex, (byte) 3);
                if (this.stage.objects[this.stage.selectedIndex].type == 1) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (this.messages[slot] == GameStrings.messageTexts[7]) {
                            if (slot == 4) {
                                this.messages[slot] = null;
                                break;
                            }
                            for (int next = slot; next < 4; next++) {
                                this.messages[next] = this.messages[next + 1];
                            }
                            if (slot == 0) {
                                this.messageTimer = 0;
                            }
                            break;
                        }
                    }
                }
                if (UnitTable.nodes[var1 >>> 3].status == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (UnitTable.nodes[var1 >>> 3].status == 4) {
            return true;
        }
        return false;
    }

    /**
     * Target codes: -1 is the action's owner (var3), -2 and -3 the unit that triggered it (var2);
     * any other value is a targetId searched among map objects, falling back to var2. Defeat
     * triggers pass -1 as var2.
     */
    public int resolveSkillTarget(Action var1, int var2, int var3) {
        if (var1.target == -1) {
            return var3;
        }
        if (var1.target == -2) {
            return var2;
        }
        if (var1.target == -3) {
            return var2;
        }
        for (int index = 0; index < this.stage.objectCount; index++) {
            if (this.stage.objects[index].targetId == var1.target) {
                return index;
            }
        }
        return var2;
    }

    /**
     * Executes one script action: type selects the effect, arg and target supply its parameters.
     * After any type except -1, a state-1 action becomes 2 (fired, rearmed later by distance) and
     * a state-3 action becomes 0 so it does not fire again.
     */
    public void runAction(Action action, int target, int source) {
        switch (action.type) {
            // -31 finishes node arg (status 2 to 3); -30 asks the canvas for state -8 with node
            // arg when UnitTable.isUnlockable allows it.
            case -31:
                if (UnitTable.nodes[action.arg].status == 2) {
                    UnitTable.nodes[action.arg].status = 3;
                }
                break;
            case -30:
                if (UnitTable.isUnlockable(action.arg)) {
                    this.game.menu.selectedItem = action.arg;
                    this.nextState = 41;
                    GameCanvas.pendingState = -8;
                    this.game.targetIndex = 7;
                }
                break;
            // -29 turns the map object whose targetId equals target to face arg and restarts its
            // animation.
            case -29: {
                short unit = 0;
                while (true) {
                    if (unit >= this.stage.objectCount) {
                        break;
                    }
                    if (this.stage.objects[unit].targetId == action.target) {
                        this.stage.objects[unit].variant = (byte) action.arg;
                        this.setUnitState((int) unit, this.stage.objects[unit].mode);
                        break;
                    }
                    unit++;
                }
                break;
            }
            // -28 makes the camera helper follow the map object whose targetId equals target.
            case -28: {
                short unit = 0;
                while (true) {
                    if (unit >= this.stage.objectCount) {
                        break;
                    }
                    if (this.stage.objects[unit].targetId == action.target) {
                        this.stage.helper.follow(unit);
                        break;
                    }
                    unit++;
                }
                break;
            }
            // -27 opens the option menu for the source object's targetId, or the given one, unless
            // a message is showing; when only the fixed first row is available the upgrade table
            // plays directly.
            case -27:
                if (this.messageTimer == 0) {
                    if (action.target == -1) {
                        this.targetId = this.stage.objects[source].targetId;
                    } else {
                        this.targetId = action.target;
                    }
                    this.actorIndex = source;
                    specialId = GameTables.getSpecialId(mapId, this.targetId);
                    this.dialogOptions = GameTables.listAvailable(mapId, this.targetId);
                    if (this.dialogOptions[0] == 1) {
                        this.tableIndex = GameTables.getUpgradeId(mapId, this.targetId);
                        this.selectedSlot = -1;
                        this.nextState = 45;
                        break;
                    }
                    this.nextState = 48;
                }
                break;
            // -26 and -25 turn autoMode off or on, matching the per-map setting made by
            // updateLoading.
            case -26:
                BattleState.autoMode = false;
                BattleState.player.flashCount = 0;
                break;
            case -25:
                BattleState.autoMode = true;
                if (BattleState.currentSide == 1) {
                    BattleState.player.flashCount = 1;
                }
                break;
            // -23 closes the previous music player, makes a new one and plays arg; introPhase
            // becomes 2 when play succeeds.
            case -23:
                if (GameCanvas.cursor != null) {
                    GameCanvas.cursor.close();
                    GameCanvas.cursor = null;
                }
                System.gc();
                GameCanvas.cursor = new MidiPlayer();
                if (GameCanvas.cursor.play(1, action.arg)) {
                    GameCanvas.introPhase = 2;
                }
                break;
            // -22 switches away from side 1 and reloads the player's animation.
            case -22:
                if (BattleState.currentSide == 1) {
                    BattleState.swapSide();
                    this.setUnitState(this.stage.selectedIndex, this.stage.objects[this.stage.selectedIndex].mode);
                }
                break;
            // -21 shows help text arg in state 47.
            case -21:
                this.pendingEffect = action.arg;
                this.nextState = 47;
                break;
            // -20 shakes the screen and, except on map 29, queues message 19.
            case -20:
                this.shakeTimer = 7;
                if (mapId != 29) {
                    this.pushMessage(GameStrings.messageTexts[19]);
                }
                break;
            case -19:
                this.textTimer = 30;
                this.titleIndex = action.arg;
                break;
            // -18 starts special attack arg on the target.
            case -18:
                this.stage.objects[target].touchMode = (byte) action.arg;
                this.setUnitState(target, (byte) 6);
                break;
            case -17:
                BattleState.dirtyFlag = false;
                break;
            case -16:
                BattleState.dirtyFlag = true;
                break;
            // -13 gives the target the path starting at the group whose targetId equals arg; kinds
            // 0 to 2 also start walking.
            case -13: {
                short pathIndex;
                for (pathIndex = 0; action.arg != this.stage.groups[pathIndex].targetId; pathIndex++) {
                }
                this.stage.objects[target].savedFrame = pathIndex;
                if (this.stage.objects[target].kind <= 2) {
                    this.setUnitState(target, (byte) 4);
                }
                break;
            }
            case -12:
                this.pushMessage(GameStrings.messageTexts[action.arg]);
                break;
            // -11 changes the target's health by arg, showing hurt or defeat as attackUnitAt does.
            case -11:
                this.adjustHp(target, action.arg);
                if (this.stage.objects[target].savedWait > 0) {
                    if (target == this.stage.selectedIndex) {
                        this.showHurt(target, 2);
                        break;
                    }
                    if (this.stage.objects[this.stage.selectedIndex].type == 0) {
                        this.showHurt(target, 0);
                        break;
                    }
                    this.showHurt(target, 1);
                    break;
                }
                this.sendUnitEvent((short) 111, target);
                break;
            // -10 ends a scripted scene: with bars shown they open over six frames before free
            // play, otherwise free play starts at once.
            case -10:
                if (this.letterbox) {
                    GameCanvas.transitionTimer = -7;
                    this.letterbox = false;
                    break;
                }
                this.nextState = 41;
                break;
            // -9 starts a scripted scene with bars closing over eight frames.
            case -9:
                this.nextState = 46;
                GameCanvas.transitionTimer = 8;
                this.letterbox = true;
                break;
            // -7 plays table arg and remembers the current scheduler slot so confirmSelection
            // resumes it.
            case -7:
                this.tableIndex = action.arg;
                this.selectedSlot = this.scheduler.currentIndex();
                this.nextState = 45;
                break;
            // -6 sets a scheduler timer to arg; -5 wakes scheduler slot arg.
            case -6:
                this.scheduler.setTimer(action.arg);
                break;
            case -5:
                this.scheduler.wake(action.arg);
                break;
            case -4:
                this.setUnitState(target, (byte) action.arg);
                break;
            // -3 travels to map arg with mapVariant target through the loading state; arg 28 or 27
            // may queue message 30 or 29 first, and leaving map 2 removes messages 22 and 23.
            case -3:
                if (action.arg == 28 && action.target == 1) {
                    this.pushMessage(GameStrings.messageTexts[30]);
                } else if (action.arg == 28 || action.arg == 27 && action.target != 0) {
                    this.pushMessage(GameStrings.messageTexts[29]);
                }
                if (mapId == 2) {
                    this.removeMessage(GameStrings.messageTexts[22]);
                    this.removeMessage(GameStrings.messageTexts[23]);
                }
                mapId = (byte) action.arg;
                mapVariant = action.target;
                this.nextState = 40;
                break;
            case -2:
                this.nextState = 43;
                break;
            case -1:
                return;
            default:
                // Positive types 1 to 56 set that node's status to 4, the value checkSkillReady
                // looks for.
                if (action.type > 0 && action.type < 57) {
                    UnitTable.nodes[action.type].status = 4;
                }
                break;
        }
        if (action.state == 1) {
            action.state = 2;
        } else if (action.state == 3) {
            action.state = 0;
        }
    }

    /**
     * Changes a living unit's health by target (negative for damage), clamped to 0 through
     * maxWait; damage is ignored while flashing, healing is not. The player's new value is
     * mirrored into BattleState.hpValues.
     */
    public void adjustHp(int hpId, int target) {
        if (this.stage.objects[hpId].savedWait > 0 && (this.stage.objects[hpId].flashTimer == 0 || target > 0)) {
            int lastTarget = this.stage.objects[hpId].savedWait;
            this.stage.objects[hpId].savedWait = Math.max(0, Math.min(this.stage.objects[hpId].maxWait, this.stage.objects[hpId].savedWait + target));
            if (hpId == this.stage.selectedIndex) {
                BattleState.hpValues[BattleState.currentSide] = this.stage.objects[hpId].savedWait;
            }
            // Damage that leaves the unit alive gives waitLimit frames of immunity (flashTimer),
            // provokes it (hasTarget) and plays hit mode 7. A player crossing below a quarter of
            // max gets message 17: max 100 going from 30 to 20 crosses 25.
            if (target <= 0) {
                if (this.stage.objects[hpId].savedWait > 0) {
                    this.stage.objects[hpId].flashTimer = this.stage.objects[hpId].waitLimit;
                    if (!this.stage.objects[hpId].hasTarget) {
                        this.stage.objects[hpId].hasTarget = true;
                    }
                    this.setUnitState(hpId, (byte) 7);
                    if (hpId == this.stage.selectedIndex && lastTarget >= this.stage.objects[hpId].maxWait >> 2 && this.stage.objects[hpId].savedWait < this.stage.objects[hpId].maxWait >> 2) {
                        this.pushMessage(GameStrings.messageTexts[17]);
                    }
                } else {
                    // Defeat ends any stun, plays mode 9, fires an armed defeat action (trigger 2)
                    // and counts toward tasks.
                    this.stage.objects[hpId].extraCount = 0;
                    this.setUnitState(hpId, (byte) 9);
                    if (this.stage.objects[hpId].info.type != -1 && this.stage.objects[hpId].info.state == 1 && this.checkSkillReady(this.stage.objects[hpId].info.flags, 2)) {
                        int skillTarget = this.resolveSkillTarget(this.stage.objects[hpId].info, -1, hpId);
                        this.runAction(this.stage.objects[hpId].info, skillTarget, hpId);
                    }
                    this.trackProgress(hpId);
                }
            }
        }
    }

    /**
     * Accepts node var1 into the five-slot queue, with message 27 when full. A node with a linked
     * item needs inventory space (message 0 otherwise) and hands the item out now; the status
     * becomes 2, some nodes complete or start a clock at once in markItemUsed, and the kind-2
     * markers are recomputed.
     */
    public void useItem(int var1) {
        if (BattleState.queueSize == 5) {
            this.pushMessage(GameStrings.messageTexts[27]);
            return;
        }
        if (UnitTable.nodes[var1].link != -1 && BattleState.skillsFull()) {
            this.pushMessage(GameStrings.messageTexts[0]);
            return;
        }
        BattleState.queue[BattleState.queueSize++] = var1;
        BattleState.compactQueue();
        UnitTable.nodes[var1].status = 2;
        if (UnitTable.nodes[var1].link != -1) {
            BattleState.addSkill(UnitTable.nodes[var1].link);
        }
        this.markItemUsed(var1);
        this.updateUnitVisibility();
    }

    /**
     * Completes node var1. Nodes 7, 9, 12 and 49 to 56 only run applyEvent. Others check that
     * rewards fit, leave the queue, update status, take back linked and required items, pay
     * counter and experience, hand out rewards, queue message 15 (except node 2) and run
     * applyEvent.
     */
    public void consumeItem(int var1, int var2) {
        if (var1 >= 49 && var1 <= 56 || var1 == 7 || var1 == 9 || var1 == 12) {
            this.applyEvent(var1);
            return;
        }
        // Check that the reward items still fit into the inventory
        if (UnitTable.nodes[var1].kind == 2) {
            // One reward, requiredLevels[var2] of item requiredNodes[var2], fits if a free slot
            // comes first or stacks of that item absorb it up to 99 each: needing 10 beside a
            // stack of 95 uses 4 there and looks on for 6 more.
            if (UnitTable.nodes[var1].link == -1) {
                byte remaining = UnitTable.nodes[var1].requiredLevels[var2];
                int missing = 1;
                for (int slot = 0; slot < 16; slot++) {
                    if (BattleState.skillIds[slot] == -1) {
                        missing--;
                        break;
                    }
                    if (BattleState.skillIds[slot] == UnitTable.nodes[var1].requiredNodes[var2]) {
                        if (BattleState.skillUses[slot] + remaining <= 99) {
                            missing--;
                            break;
                        }
                        remaining -= 99 - BattleState.skillUses[slot];
                    }
                }
                if (missing > 0) {
                    this.pushMessage(GameStrings.messageTexts[0]);
                    return;
                }
            }
        } else if (UnitTable.nodes[var1].kind == 3) {
            // Several rewards: each free slot, or the slot of the linked item about to be freed,
            // takes one reward type, and matching stacks can absorb a reward; every type must be
            // placed.
            int pending = UnitTable.nodes[var1].requiredNodes.length;
            byte[] remaining = new byte[UnitTable.nodes[var1].requiredNodes.length];
            for (int k = 0; k < UnitTable.nodes[var1].requiredNodes.length; k++) {
                remaining[k] = UnitTable.nodes[var1].requiredLevels[k];
            }
            for (int slot = 0; slot < 16; slot++) {
                if (BattleState.skillIds[slot] != -1 && BattleState.skillIds[slot] != UnitTable.nodes[var1].link) {
                    for (int k = 0; k < UnitTable.nodes[var1].requiredNodes.length; k++) {
                        if (BattleState.skillIds[slot] == UnitTable.nodes[var1].requiredNodes[k] && remaining[k] > 0) {
                            if (BattleState.skillUses[slot] + remaining[k] <= 99) {
                                pending--;
                                remaining[k] = 0;
                                if (pending == 0) {
                                    break;
                                }
                            } else {
                                remaining[k] -= 99 - BattleState.skillUses[slot];
                            }
                        }
                    }
                } else if (--pending == 0) {
                    break;
                }
            }
            if (pending > 0) {
                this.pushMessage(GameStrings.messageTexts[0]);
                return;
            }
        }
        for (int k = 0; k < BattleState.queueSize; k++) {
            if (BattleState.queue[k] == var1) {
                BattleState.queue[k] = -1;
                BattleState.compactQueue();
                break;
            }
        }
        // rowIndex counts repeats left: reaching 0 sets status 4, staying above 0 sets status 1
        // again, -1 means unlimited and also sets 1; a node already at 0 stops here after leaving
        // the queue.
        if (UnitTable.nodes[var1].rowIndex > 0) {
            UnitTable.nodes[var1].rowIndex--;
            if (UnitTable.nodes[var1].rowIndex == 0) {
                UnitTable.nodes[var1].status = 4;
            } else {
                UnitTable.nodes[var1].status = 1;
            }
        } else {
            if (UnitTable.nodes[var1].rowIndex != -1) {
                return;
            }
            UnitTable.nodes[var1].status = 1;
        }
        // The linked item is removed outright; requiredLevel units of item requiredId are taken
        // from its stack, and an emptied stack frees the slot and the selection.
        if (UnitTable.nodes[var1].link != -1 || UnitTable.nodes[var1].requiredId != -1) {
            for (int slot = 0; slot < 16; slot++) {
                if (BattleState.skillIds[slot] == UnitTable.nodes[var1].link) {
                    BattleState.skillIds[slot] = -1;
                    BattleState.skillUses[slot] = 0;
                } else if (BattleState.skillIds[slot] == UnitTable.nodes[var1].requiredId) {
                    BattleState.skillUses[slot] -= UnitTable.nodes[var1].requiredLevel;
                    if (BattleState.skillUses[slot] <= 0) {
                        BattleState.skillIds[slot] = -1;
                        BattleState.skillUses[slot] = 0;
                        if (slot == BattleState.lastIndex) {
                            BattleState.lastIndex = -1;
                        }
                    }
                }
            }
        }
        if (UnitTable.nodes[var1].kind != 0) {
            BattleState.counter += UnitTable.nodes[var1].amount;
            // durationMs is given as experience to both characters, with the same level-up rules
            // as awardKill.
            if (UnitTable.nodes[var1].durationMs > 0) {
                for (int side = 0; side < 2; side++) {
                    if (UnitTable.nodes[var1].durationMs >= BattleState.levelXp[side]) {
                        byte oldLevel = BattleState.levels[side];
                        BattleState.levelXp[side] -= UnitTable.nodes[var1].durationMs;
                        BattleState.levelUp((byte) side);
                        if (BattleState.levels[side] == 40) {
                            BattleState.levelXp[side] = 0;
                        }
                        if (oldLevel < 5 && BattleState.levels[side] >= 5 || oldLevel < 15 && BattleState.levels[side] >= 15 || oldLevel < 25 && BattleState.levels[side] >= 25) {
                            this.pushMessage(GameStrings.messageTexts[16]);
                        }
                    } else {
                        BattleState.levelXp[side] -= UnitTable.nodes[var1].durationMs;
                    }
                }
            }
            // Kind 3 hands out every listed reward, kind 2 only entry var2, one addSkill call per
            // unit.
            if (UnitTable.nodes[var1].kind == 3) {
                for (int k = 0; k < UnitTable.nodes[var1].requiredNodes.length; k++) {
                    for (int n = 0; n < UnitTable.nodes[var1].requiredLevels[k]; n++) {
                        BattleState.addSkill(UnitTable.nodes[var1].requiredNodes[k]);
                    }
                }
            } else if (UnitTable.nodes[var1].kind == 2) {
                for (int n = 0; n < UnitTable.nodes[var1].requiredLevels[var2]; n++) {
                    BattleState.addSkill(UnitTable.nodes[var1].requiredNodes[var2]);
                }
            }
        }
        if (var1 != 2) {
            this.pushMessage(GameStrings.messageTexts[15]);
        }
        this.applyEvent(var1);
        this.updateUnitVisibility();
    }

    /**
     * Withdraws node var1 from the queue: status back to 1, the linked item removed and, for item
     * ids 56 and above except 59, requiredLevel units of item requiredId taken back; node 44 keeps
     * its items. Task counters are reset even when the node was not queued.
     */
    public void cancelItem(int var1) {
        int slot = 0;
        while (slot < BattleState.queueSize) {
            if (BattleState.queue[slot] != var1) {
                slot++;
                continue;
            }
            BattleState.queue[slot] = -1;
            UnitTable.nodes[var1].status = 1;
            if (var1 != 44 && (UnitTable.nodes[var1].link != -1 || UnitTable.nodes[var1].requiredId != -1)) {
                for (int k = 0; k < 16; k++) {
                    if (BattleState.skillIds[k] == UnitTable.nodes[var1].link) {
                        BattleState.skillIds[k] = -1;
                        BattleState.skillUses[k] = 0;
                    } else if (BattleState.skillIds[k] == UnitTable.nodes[var1].requiredId && BattleState.skillIds[k] >= 56 && BattleState.skillIds[k] != 59) {
                        BattleState.skillUses[k] -= UnitTable.nodes[var1].requiredLevel;
                        if (BattleState.skillUses[k] <= 0) {
                            BattleState.skillIds[k] = -1;
                            BattleState.skillUses[k] = 0;
                            if (k == BattleState.lastIndex) {
                                BattleState.lastIndex = -1;
                            }
                        }
                    }
                }
            }
            BattleState.compactQueue();
            break;
        }
        this.resetCounters(var1);
        this.updateUnitVisibility();
    }

    /**
     * Listed nodes count as complete the moment they are accepted. Nodes 28 and 29 also start a
     * countdown of 1935 or 2903 ticks, with a colour step of 60 or 90 ticks.
     */
    public void markItemUsed(int var1) {
        switch (var1) {
            case 2:
            case 13:
            case 14:
            case 15:
            case 20:
            case 23:
            case 30:
            case 31:
            case 38:
            case 42:
            case 43:
                UnitTable.nodes[var1].status = 3;
                break;
            case 28:
                UnitTable.selectedLevel = 1935;
                UnitTable.nodes[var1].status = 3;
                this.clockUnit = UnitTable.selectedLevel >> 5;
                break;
            case 29:
                UnitTable.selectedLevel = 2903;
                UnitTable.nodes[var1].status = 3;
                this.clockUnit = UnitTable.selectedLevel >> 5;
                break;
            default:
                break;
        }
    }

    /**
     * Effects run when a node completes; UnitTable.params[8] counts many of them.
     */
    public void applyEvent(int var1) {
        // Node 2 travels to map 4.
        if (var1 == 2) {
            mapId = 4;
            mapVariant = 0;
            this.nextState = 40;
            UnitTable.params[8]++;
        } else if (var1 != 7 && var1 != 12) {
            if (var1 == 17) {
                UnitTable.params[8]++;
            } else if (var1 != 28 && var1 != 29) {
                // Node 32 raises params[5] up to 5, counting only its first time, and withdraws
                // node 42.
                if (var1 == 32) {
                    UnitTable.params[5] = (byte) Math.min(5, UnitTable.params[5] + 1);
                    if (UnitTable.params[5] == 1) {
                        UnitTable.params[8]++;
                    }
                    this.cancelItem(42);
                } else if (var1 == 42) {
                    if (UnitTable.params[6] == 0) {
                        UnitTable.params[6] = 1;
                        UnitTable.params[8]++;
                    }
                } else if (var1 == 43) {
                    if (UnitTable.params[7] == 0) {
                        UnitTable.params[7] = 1;
                        UnitTable.params[8]++;
                    }
                } else if (var1 == 49) {
                    if (UnitTable.nodes[8].status == 1) {
                        mapId = 22;
                        mapVariant = -3;
                    } else {
                        mapId = 34;
                        mapVariant = 3;
                    }
                    this.nextState = 40;
                } else if (var1 == 50) {
                    mapId = 10;
                    mapVariant = 2;
                    this.nextState = 40;
                } else if (var1 == 51) {
                    mapId = 2;
                    mapVariant = 2;
                    this.nextState = 40;
                } else if (var1 == 52) {
                    mapId = 2;
                    mapVariant = 2;
                    this.nextState = 40;
                } else if (var1 == 53) {
                    // Node 53 saves, 54 and 55 ask the canvas for state -8 with targetIndex 4 or
                    // 5, and 56 refills health and mp for both characters.
                    saveState();
                } else if (var1 == 54) {
                    this.game.targetIndex = 4;
                    this.nextState = -8;
                } else if (var1 == 55) {
                    this.game.targetIndex = 5;
                    this.nextState = -8;
                } else if (var1 == 56) {
                    for (int side = 0; side < 2; side++) {
                        BattleState.hpValues[side] = BattleState.maxHpValues[side];
                        BattleState.mpValues[side] = BattleState.maxMpValues[side];
                    }
                    BattleState.player.savedWait = BattleState.hpValues[BattleState.currentSide];
                } else {
                    UnitTable.params[8]++;
                }
            } else {
                UnitTable.selectedLevel = 0;
                UnitTable.params[8]++;
            }
        } else {
            UnitTable.nodes[var1].status = 4;
            this.updateUnitVisibility();
        }
    }

    /**
     * Clears the kill counters of tasks 21, 26 and 39, and stops the clock for 28 and 29.
     */
    public void resetCounters(int var1) {
        if (var1 == 21) {
            UnitTable.params[0] = 0;
            UnitTable.params[1] = 0;
        } else if (var1 == 26) {
            UnitTable.params[2] = 0;
        } else if (var1 != 28 && var1 != 29) {
            if (var1 == 39) {
                UnitTable.params[3] = 0;
                UnitTable.params[4] = 0;
            }
        } else {
            UnitTable.selectedLevel = 0;
        }
    }

    /**
     * Counts a defeat toward active tasks (status 2): 10 type-11 and 5 type-13 for node 21, 20
     * type-17 for 26, 10 type-27 and 10 type-130 for 39, one type 20 for 19 and one type 23 for
     * 41. Counters stop at their goals and a finished task moves to status 3 with a message.
     */
    public void trackProgress(int var1) {
        if (UnitTable.nodes[19].status == 2 && this.stage.objects[var1].type == 20) {
            UnitTable.nodes[19].status = 3;
        }
        if (UnitTable.nodes[21].status == 2) {
            if (this.stage.objects[var1].type == 11) {
                if (UnitTable.params[0] < 10) {
                    UnitTable.params[0]++;
                }
            } else if (this.stage.objects[var1].type == 13 && UnitTable.params[1] < 5) {
                UnitTable.params[1]++;
            }
            if (UnitTable.params[0] == 10 && UnitTable.params[1] == 5) {
                UnitTable.nodes[21].status = 3;
                this.pushMessage(GameStrings.logEntries[21] + "\u5b8c\u6210");
            }
        }
        if (UnitTable.nodes[26].status == 2 && this.stage.objects[var1].type == 17 && UnitTable.params[2] < 20) {
            UnitTable.params[2]++;
            if (UnitTable.params[2] == 20) {
                UnitTable.nodes[26].status = 3;
                this.pushMessage(GameStrings.logEntries[26] + "\u5b8c\u6210");
            }
        }
        if (UnitTable.nodes[39].status == 2) {
            if (this.stage.objects[var1].type == 27) {
                if (UnitTable.params[3] < 10) {
                    UnitTable.params[3]++;
                }
            } else if (this.stage.objects[var1].type == 130 && UnitTable.params[4] < 10) {
                UnitTable.params[4]++;
            }
            if (UnitTable.params[3] == 10 && UnitTable.params[4] == 10) {
                UnitTable.nodes[39].status = 3;
                this.pushMessage(GameStrings.logEntries[39] + "\u5b8c\u6210");
            }
        }
        if (UnitTable.nodes[41].status == 2 && this.stage.objects[var1].type == 23) {
            UnitTable.nodes[41].status = 3;
            this.pushMessage(GameStrings.logEntries[41] + "\u5b8c\u6210");
        }
    }

    /**
     * Marks each kind-2 map object: hitResult 0 when GameTables.hasAdvancedReq holds, 1 when
     * hasBasicReq holds, -1 otherwise; paintMap draws a different marker frame for 0 and 1.
     */
    public void updateUnitVisibility() {
        for (int index = 0; index < this.stage.objectCount; index++) {
            if (this.stage.objects[index].kind == 2) {
                if (GameTables.hasAdvancedReq(mapId, this.stage.objects[index].targetId)) {
                    this.stage.objects[index].hitResult = 0;
                } else if (GameTables.hasBasicReq((int) mapId, (int) this.stage.objects[index].targetId)) {
                    this.stage.objects[index].hitResult = 1;
                } else {
                    this.stage.objects[index].hitResult = -1;
                }
            }
        }
    }

    /**
     * Withdraws timed task 28, or else 29, while its status is still 3, queueing message 21; runs
     * at construction and when the clock reaches zero.
     */
    public void checkDoneTasks() {
        if (UnitTable.nodes[28].status == 3) {
            this.cancelItem(28);
            this.pushMessage(GameStrings.messageTexts[21]);
        } else if (UnitTable.nodes[29].status == 3) {
            this.cancelItem(29);
            this.pushMessage(GameStrings.messageTexts[21]);
        }
    }

    public void paintMap(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        // On maps 1, 3 and 13 to 19 layer 0 is drawn and the upper layers take turns on top, one
        // per frame chosen by frameCounter % 4, when that layer exists.
        if (mapId >= 13 && mapId <= 19 || mapId == 1 || mapId == 3) {
            this.stage.paint(g, 0, this.cameraX + this.stage.helper.cameraX + this.shakeOffset, this.cameraY + this.stage.helper.cameraY);
            if (GameCanvas.frameCounter % 4 > 0) {
                if (GameCanvas.frameCounter % 4 < this.stage.codeTotal) {
                    this.stage.paint(g, GameCanvas.frameCounter % 4, this.cameraX + this.stage.helper.cameraX + this.shakeOffset, this.cameraY + this.stage.helper.cameraY);
                }
            }
        } else {
            this.stage.paint(g, 0, this.cameraX + this.stage.helper.cameraX + this.shakeOffset, this.cameraY + this.stage.helper.cameraY);
        }
        for (int row = 0; row < this.stage.layerMaxIndex[0]; row++) {
            for (int k = 0; k < this.unitCounts[0][row]; k++) {
                // Units come from layer-0 buckets only, row by row and by y within a row;
                // shakeOffset moves them sideways and half as far down.
                this.stage.objects[this.unitIndices[0][row][k]].paint(g, this.cameraX + this.stage.helper.cameraX + this.shakeOffset, this.cameraY + this.stage.helper.cameraY + (this.shakeOffset >> 1));
                if (this.stage.objects[this.unitIndices[0][row][k]].kind == 0) {
                    // During a skill-4 boost the player shows the frames left divided by 10 beside
                    // an icon that flips each frame.
                    if (BattleState.pendingHits > 0) {
                        g.setClip(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 24,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 38, 10);
                        Image image = GameCanvas.hpmpImage;
                        int imageX = this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 24 - 137;
                        int imageY = this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY;
                        g.drawImage(image, imageX, imageY - GameCanvas.frameCounter % 2 * 10, 20);
                        GameUtil.drawNumber(g, BattleState.pendingHits / 10, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 16,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 1);
                    }
                    // Below a quarter of max health the player blinks message 9 above its head,
                    // five frames on, five off.
                    if (this.stage.objects[this.unitIndices[0][row][k]].savedWait < this.stage.objects[this.unitIndices[0][row][k]].maxWait >> 2) {
                        if (GameCanvas.frameCounter % 10 < 5) {
                            g.setClip(0, 0, 208, 208);
                            g.setFont(GameCanvas.smallFont);
                            GameUtil.drawOutlinedText(g, GameStrings.messageTexts[9], this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX,
                                    this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick, 33, 16711680,
                                    16776960);
                        }
                    }
                }
                // Enemy bars are savedWait * 32 / maxWait wide, at least 2: 30 of 120 gives 8
                // pixels.
                if (this.stage.objects[this.unitIndices[0][row][k]].kind == 1 && this.stage.objects[this.unitIndices[0][row][k]].savedWait > 0 && this.stage.objects[this.unitIndices[0][row][k]].mode != 0 && this.currentState == 41) {
                    // Enemy health bar
                    g.setClip(0, 0, 208, 208);
                    g.setColor(16711680);
                    g.fillRect(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 16,
                            this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 5,
                            Math.max(2, (this.stage.objects[this.unitIndices[0][row][k]].savedWait << 5) / this.stage.objects[this.unitIndices[0][row][k]].maxWait), 3);
                    g.setColor(0);
                    g.drawRect(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 17,
                            this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 6, 33, 4);
                    // Types 20, 21 and 23 show no level number.
                    if (this.stage.objects[this.unitIndices[0][row][k]].type != 20 && this.stage.objects[this.unitIndices[0][row][k]].type != 21 && this.stage.objects[this.unitIndices[0][row][k]].type != 23) {
                        g.setClip(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 16,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 15, 17, 9);
                        g.drawImage(GameCanvas.hpmpImage, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 16 - 175,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 15 - 11, 20);
                        GameUtil.drawNumber(g, this.stage.objects[this.unitIndices[0][row][k]].scale, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 1,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 15, 2);
                    }
                    // hudIcon picks the task counter to show over an enemy a task still needs; the
                    // goals drawn match trackProgress.
                    this.hudIcon = -1;
                    if (UnitTable.nodes[21].status == 2) {
                        if (this.stage.objects[this.unitIndices[0][row][k]].type == 11 && UnitTable.params[0] < 10) {
                            this.hudIcon = 0;
                        }
                        if (this.stage.objects[this.unitIndices[0][row][k]].type == 13 && UnitTable.params[1] < 5) {
                            this.hudIcon = 1;
                        }
                    }
                    if (UnitTable.nodes[26].status == 2 && this.stage.objects[this.unitIndices[0][row][k]].type == 17 && UnitTable.params[2] < 20) {
                        this.hudIcon = 2;
                    }
                    if (UnitTable.nodes[39].status == 2) {
                        if (this.stage.objects[this.unitIndices[0][row][k]].type == 27 && UnitTable.params[3] < 10) {
                            this.hudIcon = 3;
                        }
                        if (this.stage.objects[this.unitIndices[0][row][k]].type == 130 && UnitTable.params[4] < 10) {
                            this.hudIcon = 4;
                        }
                    }
                    if (this.hudIcon > -1) {
                        GameUtil.drawNumber(g, UnitTable.params[this.hudIcon], this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 20,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                        GameUtil.drawDigit(g, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 4,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY);
                        switch (this.hudIcon) {
                            case 0:
                                GameUtil.drawNumber(g, 10, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 4,
                                        this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                                break;
                            case 1:
                                GameUtil.drawNumber(g, 5, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 4,
                                        this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                                break;
                            case 2:
                                GameUtil.drawNumber(g, 20, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 4,
                                        this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                                break;
                            case 3:
                                GameUtil.drawNumber(g, 10, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 4,
                                        this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                                break;
                            case 4:
                                GameUtil.drawNumber(g, 10, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX + 4,
                                        this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY, 2);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // In free play active kind-2 objects get a 16-pixel marker: hitResult 0 shows the
                // image's first frame, 1 the next frame (image drawn 16 pixels further left).
                if (this.currentState == 41 && this.stage.objects[this.unitIndices[0][row][k]].kind == 2 && this.stage.objects[this.unitIndices[0][row][k]].mode != 0) {
                    if (this.stage.objects[this.unitIndices[0][row][k]].hitResult == 0) {
                        g.setClip(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 8,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 16, 16, 16);
                        g.drawImage(GameCanvas.itemImage, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 8,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 16, 20);
                    } else if (this.stage.objects[this.unitIndices[0][row][k]].hitResult == 1) {
                        g.setClip(this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 8,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 16, 16, 16);
                        g.drawImage(GameCanvas.itemImage, this.stage.objects[this.unitIndices[0][row][k]].posX - this.cameraX - this.stage.helper.cameraX - 24,
                                this.stage.objects[this.unitIndices[0][row][k]].posY - this.cameraY - this.stage.helper.cameraY - this.stage.objects[this.unitIndices[0][row][k]].tick - 16, 20);
                    }
                }
            }
        }
        // Active effect slots render over the units.
        for (int slot = 0; slot < 5; slot++) {
            if (this.stage.cursors[slot].state != 0) {
                this.stage.cursors[slot].render(g, this.cameraX + this.stage.helper.cameraX, this.cameraY + this.stage.helper.cameraY);
            }
        }
        // On maps 23 to 55 the upper layers are drawn over the units.
        if (mapId > 22 && mapId < 56) {
            for (int layer = 1; layer < this.stage.codeTotal; layer++) {
                this.stage.paint(g, layer, this.cameraX + this.stage.helper.cameraX + this.shakeOffset, this.cameraY + this.stage.helper.cameraY);
            }
        }
        // At a map edge the shake would reveal space past the map, so that strip is filled black.
        if (this.shakeOffset != 0) {
            if (this.stage.helper.cameraX == 0 && this.shakeOffset < 0) {
                g.setColor(0);
                g.setClip(0, 0, -this.shakeOffset, 208);
                g.fillRect(0, 0, -this.shakeOffset, 208);
            } else if (this.stage.helper.cameraX == (this.stage.sortPhase << this.stage.tileShiftX) - 208 && this.shakeOffset > 0) {
                g.setColor(0);
                g.setClip(208 - this.shakeOffset, 0, this.shakeOffset, 208);
                g.fillRect(208 - this.shakeOffset, 0, this.shakeOffset, 208);
            }
        }
    }

    // HP/MP, level, experience bar, skill bar and selected item
    public void paintStatus(Graphics g) {
        int side = BattleState.currentSide;
        g.setClip(this.borderSize, this.borderSize, 17, 20);
        g.drawImage(GameCanvas.hpmpImage, this.borderSize, this.borderSize, 20);
        GameUtil.drawNumber(g, Math.max(0, BattleState.hpValues[side]), this.borderSize + 19, this.borderSize, 3);
        GameUtil.drawDigit(g, this.borderSize + 19 + 24, this.borderSize);
        GameUtil.drawNumber(g, BattleState.maxHpValues[side], this.borderSize + 19 + 32, this.borderSize, 3);
        GameUtil.drawNumber(g, Math.max(0, BattleState.mpValues[side]), this.borderSize + 19, this.borderSize + 11, 3);
        GameUtil.drawDigit(g, this.borderSize + 19 + 24, this.borderSize + 11);
        GameUtil.drawNumber(g, BattleState.maxMpValues[side], this.borderSize + 19 + 32, this.borderSize + 11, 3);
        g.setClip(208 - this.borderSize - 52, this.borderSize, 17, 9);
        g.drawImage(GameCanvas.hpmpImage, 208 - this.borderSize - 52 - 175, this.borderSize - 11, 20);
        GameUtil.drawNumber(g, BattleState.levels[side], 208 - this.borderSize - 52 + 17, this.borderSize, 2);
        g.setClip(208 - this.borderSize - 52, this.borderSize + 11, 52, 6);
        g.setColor(0);
        g.fillRect(208 - this.borderSize - 52, this.borderSize + 11, 52, 6);
        g.setColor(16776960);
        // levelXp is what is still needed, so the yellow bar is 50 minus its share of
        // BattleState.cube(level).
        int barWidth = 50 - BattleState.levelXp[side] * 50 / BattleState.cube((int) BattleState.levels[side]);
        g.fillRect(208 - this.borderSize - 52, this.borderSize + 11, barWidth, 6);
        g.setColor(11563072);
        g.drawRect(208 - this.borderSize - 52, this.borderSize + 11, 51, 5);
        if (BattleState.statusFlags[side] > -1) {
            // One 20-pixel cell per available skill, right-aligned: level 17 gives two cells
            // starting at 208 - 4 - 40 = 164, and stripes mark the chosen one.
            this.skillBarX = 208 - this.borderSize - 20 * Math.min(3, (BattleState.levels[side] + 5) / 10);
            g.setClip(this.skillBarX, 208 - this.borderSize - 20, 208 - this.borderSize - this.skillBarX, 20);
            if (side == 0) {
                g.drawImage(GameCanvas.hpmpImage, this.skillBarX - 17, 208 - this.borderSize - 20, 20);
            } else if (side == 1) {
                g.drawImage(GameCanvas.hpmpImage, this.skillBarX - 77, 208 - this.borderSize - 20, 20);
            }
            GameUtil.drawStripes(g, this.skillBarX + BattleState.statusFlags[side] * 20, 208 - this.borderSize - 20, 20, 20);
        }
        // The selected item's name with its remaining uses in brackets, bottom left.
        if (BattleState.lastIndex > -1) {
            int panelId = GameCanvas.slotType;
            int x = this.borderSize;
            int y = 208 - this.borderSize - 20;
            GameUtil.drawPanel(g, panelId, x, y,
                    GameCanvas.largeFont.stringWidth(GameStrings.itemNames[BattleState.skillIds[BattleState.lastIndex]] + "[" + BattleState.skillUses[BattleState.lastIndex] + "]") + 4, 20);
            g.setColor(16300112);
            g.drawString(GameStrings.itemNames[BattleState.skillIds[BattleState.lastIndex]] + "[" + BattleState.skillUses[BattleState.lastIndex] + "]", this.borderSize + 2, 208 - this.borderSize - 18, 20);
        }
    }

    /**
     * Shows messages[0] and counts its timer down per paint; at zero the queue moves up and a
     * following message gets 15 paints. A showing message also ends the location banner by zeroing
     * textTimer.
     */
    public void paintMessage(Graphics g) {
        if (this.textTimer != 0) {
            this.textTimer = 0;
        }
        this.messageTimer--;
        String message = this.messages[0];
        GameUtil.drawCenteredText(g, message, GameCanvas.largeFont);
        if (this.messageTimer == 0) {
            for (int slot = 0; slot < 5; slot++) {
                if (slot < 4) {
                    this.messages[slot] = this.messages[slot + 1];
                } else {
                    this.messages[slot] = null;
                }
            }
            if (this.messages[0] != null) {
                this.messageTimer = 15;
            }
        }
    }

    /**
     * Clock colour runs from green through yellow to red: step 32 gives 0x0FFF00, step 17 gives
     * 0xFFFF00, step 0 gives 0xFF0000. The time shown counts each tick as 62 thousandths of a
     * second, so 1935 ticks show 1 minute 59 seconds.
     */
    public void paintClock(Graphics g) {
        int stepValue = UnitTable.selectedLevel / this.clockUnit;
        if (stepValue > 16) {
            g.setColor((32 - stepValue << 20) + 1048320);
        } else if (stepValue == 16) {
            g.setColor(16776960);
        } else {
            g.setColor((stepValue << 12) + 16711680);
        }
        g.setClip(0, 0, 208, 208);
        g.fillRect(this.borderSize, this.borderSize + 22, 44, 13);
        g.setColor(0);
        g.drawRect(this.borderSize, this.borderSize + 22, 44, 13);
        GameUtil.drawNumber(g, UnitTable.selectedLevel * 62 / 60000, this.borderSize + 2, this.borderSize + 24, 2);
        g.setClip(this.borderSize + 18, this.borderSize + 24, 8, 9);
        g.drawImage(GameCanvas.numberSmallImage, this.borderSize + 18 - 96, this.borderSize + 24, 20);
        GameUtil.drawNumber(g, UnitTable.selectedLevel * 62 / 1000 % 60, this.borderSize + 26, this.borderSize + 24, 2);
    }

    /**
     * Uses the first idle slot of five; with all busy, the effect is dropped.
     */
    public void spawnEffect(int var1, int var2, int var3, int var4) {
        for (int slot = 0; slot < 5; slot++) {
            if (this.stage.cursors[slot].state == 0) {
                this.stage.cursors[slot].showValue(var1, var2, var3, var4);
                break;
            }
        }
    }

    /**
     * Sends aux event 110 to the unit, the same event applyHit sends for a non-final hit on type
     * 52.
     */
    public void showHurt(int var1, int unitTag) {
        this.stage.objects[var1].setAux((short) 110);
    }

    /**
     * Appends to the first empty slot unless the same string object is already queued; a full
     * queue drops it. Only a message landing in slot 0 starts the 15-paint timer.
     */
    public void pushMessage(String var1) {
        for (int slot = 0; slot < 5; slot++) {
            if (this.messages[slot] == var1) {
                return;
            }
            if (this.messages[slot] == null) {
                this.messages[slot] = var1;
                if (slot == 0) {
                    this.messageTimer = 15;
                }
                return;
            }
        }
    }

    /**
     * Removes a queued string by reference and closes the gap; if the shown message went, the next
     * one gets a fresh timer, and an emptied queue stops the timer.
     */
    public void removeMessage(String var1) {
        for (int slot = 0; slot < 5; slot++) {
            if (this.messages[slot] == var1) {
                for (int next = slot; next < 4; next++) {
                    this.messages[next] = this.messages[next + 1];
                }
                this.messages[4] = null;
                if (this.messages[0] == null) {
                    this.messageTimer = 0;
                } else if (slot == 0) {
                    this.messageTimer = 15;
                }
            }
        }
    }

    public void sendUnitEvent(short var1, int var2) {
        this.stage.objects[var2].setAux(var1);
    }

    /**
     * Same slot search as spawnEffect, but starts a spell effect through showSpell.
     */
    public void spawnEffectAt(short var1, int var2, int unitTag, int var4) {
        for (int slot = 0; slot < 5; slot++) {
            if (this.stage.cursors[slot].state == 0) {
                this.stage.cursors[slot].showSpell(var1, var2, unitTag, var4);
                break;
            }
        }
    }

    /**
     * Places a projectile in the first spare slot with mode 0, overwriting the last spare slot
     * when all are busy. It flies straight (savedFrame -1) at speed 10 in direction for the
     * owner's reach (spawnMode), carrying the owner's attack stats; kind 5 when the owner is kind
     * 0, else 6, which is how counterRelation pits it against kind 1 or kind 0.
     */
    public int spawnProjectile(int owner, int effectType, int x, int y, int direction) {
        int slot = this.stage.objectCount;
        while (this.stage.objects[slot].mode > 0) {
            slot++;
            if (slot == this.stage.objectCount + 20 - 1) {
                break;
            }
        }
        this.stage.objects[slot].setType(GameTables.getCodeForType(effectType));
        if (this.stage.objects[owner].kind == 0) {
            this.stage.objects[slot].kind = 5;
        } else {
            this.stage.objects[slot].kind = 6;
        }
        this.stage.objects[slot].posX = x;
        this.stage.objects[slot].posY = y;
        this.stage.objects[slot].variant = (byte) direction;
        this.stage.objects[slot].spawnMode = this.stage.objects[owner].spawnMode;
        this.stage.objects[slot].subState = 10;
        if (this.stage.objects[owner].type == 1) {
            this.stage.objects[slot].offsetY = 12;
        } else {
            this.stage.objects[slot].offsetY = 22;
        }
        this.stage.objects[slot].scale = this.stage.objects[owner].scale;
        if (this.stage.objects[owner].type == 21) {
            this.stage.objects[slot].health = (short) (this.stage.objects[owner].health + GameTables.getBonus(7));
        } else {
            this.stage.objects[slot].health = this.stage.objects[owner].health;
        }
        this.stage.objects[slot].group = this.stage.objects[owner].group;
        this.stage.objects[slot].lastGroup = this.stage.objects[owner].lastGroup;
        this.setUnitState(slot, (byte) 4);
        this.stage.objects[slot].savedFrame = -1;
        return slot;
    }

    /**
     * Advances the animation of each bucketed unit and of active effects. Flash, rest and stun
     * counters run only in free play, so they pause during scripts, playback and menus; a stun
     * ending returns the unit to standing.
     */
    public void tickUnits() {
        for (int layer = 0; layer < this.stage.codeTotal; layer++) {
            for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                for (int k = 0; k < this.unitCounts[layer][row]; k++) {
                    int index = this.unitIndices[layer][row][k];
                    this.stage.objects[index].update();
                    if (this.currentState == 41) {
                        if (this.stage.objects[index].flashTimer > 0) {
                            this.stage.objects[index].flashTimer--;
                        }
                        if (this.stage.objects[index].restTime > 0) {
                            this.stage.objects[index].restTime--;
                        }
                        if (this.stage.objects[index].extraCount > 0) {
                            this.stage.objects[index].extraCount--;
                            if (this.stage.objects[index].extraCount == 0) {
                                this.setUnitState(index, (byte) 3);
                            }
                        }
                    }
                }
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            if (this.stage.cursors[slot].state != 0) {
                this.stage.cursors[slot].update();
            }
        }
    }

    /**
     * Rebuilds the buckets: the player first, then objects of the index window within 104 pixels
     * of the screen on the other axis, then active spare slots inside that margin on both axes;
     * spare slots outside it are switched off. Each bucket is then sorted by y.
     */
    public void collectVisible() {
        for (int layer = 0; layer < this.stage.codeTotal; layer++) {
            for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                this.unitCounts[layer][row] = 0;
            }
        }
        if (this.stage.selectedIndex != -1) {
            // Counts were just cleared, so writing slot 0 directly is the same as appending.
            this.unitIndices[this.stage.objects[this.stage.selectedIndex].phase][this.stage.objects[this.stage.selectedIndex].state][0] = this.stage.selectedIndex;
            this.unitCounts[this.stage.objects[this.stage.selectedIndex].phase][this.stage.objects[this.stage.selectedIndex].state]++;
        }
        if (this.stage.sortPhase >= this.stage.sortThreshold) {
            for (int index = this.firstVisible; index <= this.lastVisible; index++) {
                if (index != this.stage.selectedIndex && this.stage.objects[index].posY > this.stage.helper.cameraY - 104 && this.stage.objects[index].posY < this.stage.helper.cameraY + 208 + 104) {
                    this.unitIndices[this.stage.objects[index].phase][this.stage.objects[index].state][this.unitCounts[this.stage.objects[index].phase][this.stage.objects[index].state]] = index;
                    this.unitCounts[this.stage.objects[index].phase][this.stage.objects[index].state]++;
                }
            }
        } else {
            for (int index = this.firstVisible; index <= this.lastVisible; index++) {
                if (index != this.stage.selectedIndex && this.stage.objects[index].posX > this.stage.helper.cameraX - 104 && this.stage.objects[index].posX < this.stage.helper.cameraX + 208 + 104) {
                    this.unitIndices[this.stage.objects[index].phase][this.stage.objects[index].state][this.unitCounts[this.stage.objects[index].phase][this.stage.objects[index].state]] = index;
                    this.unitCounts[this.stage.objects[index].phase][this.stage.objects[index].state]++;
                }
            }
        }
        for (int slot = this.stage.objectCount; slot < this.stage.objectCount + 20; slot++) {
            if (this.stage.objects[slot].mode > 0 || this.stage.objects[slot].auxActive) {
                if (this.stage.objects[slot].posX >= this.stage.helper.cameraX - 104 && this.stage.objects[slot].posX <= this.stage.helper.cameraX + 208 + 104
                        && this.stage.objects[slot].posY >= this.stage.helper.cameraY - 104 && this.stage.objects[slot].posY <= this.stage.helper.cameraY + 208 + 104) {
                    this.unitIndices[this.stage.objects[slot].phase][this.stage.objects[slot].state][this.unitCounts[this.stage.objects[slot].phase][this.stage.objects[slot].state]] = slot;
                    this.unitCounts[this.stage.objects[slot].phase][this.stage.objects[slot].state]++;
                } else if (slot >= this.stage.objectCount && slot < this.stage.objectCount + 20) {
                    this.setUnitState(slot, (byte) 0);
                }
            }
        }
        this.sortVisible();
    }

    /**
     * Exchange sort by posY within each bucket so units lower on screen are drawn later; the cost
     * is quadratic in bucket size, which stays small because only nearby units are bucketed.
     */
    public void sortVisible() {
        for (int layer = 0; layer < this.stage.codeTotal; layer++) {
            for (int row = 0; row < this.stage.layerMaxIndex[layer]; row++) {
                for (int a = 0; a < this.unitCounts[layer][row] - 1; a++) {
                    for (int b = a + 1; b < this.unitCounts[layer][row]; b++) {
                        if (this.stage.objects[this.unitIndices[layer][row][a]].posY > this.stage.objects[this.unitIndices[layer][row][b]].posY) {
                            int swap = this.unitIndices[layer][row][a];
                            this.unitIndices[layer][row][a] = this.unitIndices[layer][row][b];
                            this.unitIndices[layer][row][b] = swap;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when kindA acts on kindB, -1 for the reverse and 0 when they ignore each other;
     * the table is antisymmetric, e.g. (0, 6) is 1 and (6, 0) is -1. Kind 0 acts on 1, 2, 3, 4, 6
     * and 9; 1 on 4 and 5; 2 on 4; 4 on 5 and 6.
     */
    public byte counterRelation(short kindA, short kindB) {
        if (kindA == 0) {
            if (kindB == 1 || kindB == 2 || kindB == 3 || kindB == 4 || kindB == 6 || kindB == 9) {
                return 1;
            }
        } else if (kindA == 1) {
            if (kindB == 0) {
                return -1;
            }
            if (kindB == 4 || kindB == 5) {
                return 1;
            }
        } else if (kindA == 2) {
            if (kindB == 4) {
                return 1;
            }
            if (kindB == 0) {
                return -1;
            }
        } else if (kindA == 3) {
            if (kindB == 0) {
                return -1;
            }
        } else if (kindA == 4) {
            if (kindB == 0 || kindB == 1 || kindB == 2) {
                return -1;
            }
            if (kindB == 6 || kindB == 5) {
                return 1;
            }
        } else if (kindA == 5) {
            if (kindB == 4 || kindB == 1) {
                return -1;
            }
        } else if (kindA == 6) {
            if (kindB == 4 || kindB == 0) {
                return -1;
            }
        } else if (kindA == 9 && kindB == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Writes progress into GameCanvas.saveData from offset 3 and stores it as record 2: map id at
     * 3 (1 for ids 56 and up), 57 node statuses at 4 to 60, nine params at 61 to 69, so the battle
     * state starts at 70 where loadState reads. Flags are stored inverted (0 means true), ints as
     * four bytes high first, item ids as two bytes.
     */
    public static void saveState() {
        int pos = 3;
        if (mapId < 56) {
            GameCanvas.saveData[pos++] = mapId;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        for (int k = 0; k < 57; k++) {
            GameCanvas.saveData[pos++] = UnitTable.nodes[k].status;
        }
        for (int k = 0; k < 9; k++) {
            GameCanvas.saveData[pos++] = UnitTable.params[k];
        }
        GameCanvas.saveData[pos++] = BattleState.currentSide;
        if (BattleState.dirtyFlag) {
            GameCanvas.saveData[pos++] = 0;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        if (BattleState.autoMode) {
            GameCanvas.saveData[pos++] = 0;
        } else {
            GameCanvas.saveData[pos++] = 1;
        }
        GameCanvas.saveData[pos++] = BattleState.lastIndex;
        GameCanvas.saveData[pos++] = (byte) (BattleState.counter >>> 24 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (BattleState.counter >>> 16 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (BattleState.counter >>> 8 & 0xff);
        GameCanvas.saveData[pos++] = (byte) (BattleState.counter & 0xff);
        for (int k = 0; k < 16; k++) {
            GameCanvas.saveData[pos++] = (byte) (BattleState.skillIds[k] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.skillIds[k] & 0xff);
            GameCanvas.saveData[pos++] = BattleState.skillUses[k];
        }
        for (int k = 0; k < 5; k++) {
            GameCanvas.saveData[pos++] = (byte) BattleState.queue[k];
        }
        for (int side = 0; side < 2; side++) {
            GameCanvas.saveData[pos++] = BattleState.levels[side];
            GameCanvas.saveData[pos++] = (byte) (BattleState.levelXp[side] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.levelXp[side] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.levelXp[side] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.levelXp[side] & 0xff);
            // The live player health is copied into the current side's entry before it is written,
            // so damage taken since the last sync is saved.
            BattleState.hpValues[BattleState.currentSide] = BattleState.player.savedWait;
            GameCanvas.saveData[pos++] = (byte) (BattleState.hpValues[side] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.hpValues[side] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.hpValues[side] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.hpValues[side] & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.mpValues[side] >>> 24 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.mpValues[side] >>> 16 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.mpValues[side] >>> 8 & 0xff);
            GameCanvas.saveData[pos++] = (byte) (BattleState.mpValues[side] & 0xff);
            GameCanvas.saveData[pos++] = BattleState.attackBonus[side];
            GameCanvas.saveData[pos++] = BattleState.defenseBonus[side];
            GameCanvas.saveData[pos++] = BattleState.speedBonus[side];
            GameCanvas.saveData[pos++] = BattleState.magicBonus[side];
            for (int k = 0; k < 5; k++) {
                GameCanvas.saveData[pos++] = (byte) (BattleState.skillSlots[side][k] >>> 8 & 0xff);
                GameCanvas.saveData[pos++] = (byte) (BattleState.skillSlots[side][k] & 0xff);
            }
        }
        GameCanvas.saveStorage.write(2, GameCanvas.saveData);
    }

    /**
     * Reads back the battle part of saveData from offset 70 in the order saveState wrote it; the
     * map id at offset 3 is read by the constructor.
     */
    public static void loadState() {
        int pos = 70;
        BattleState.currentSide = GameCanvas.saveData[pos++];
        if (GameCanvas.saveData[pos++] == 0) {
            BattleState.dirtyFlag = true;
        } else {
            BattleState.dirtyFlag = false;
        }
        if (GameCanvas.saveData[pos++] == 0) {
            BattleState.autoMode = true;
        } else {
            BattleState.autoMode = false;
        }
        BattleState.lastIndex = GameCanvas.saveData[pos++];
        // (b + 256) & 0xff turns each signed byte back into 0 through 255, so byte -1 becomes 255
        // before shifting.
        BattleState.counter = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
        for (int k = 0; k < 16; k++) {
            BattleState.skillIds[k] = (short) (((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff));
            BattleState.skillUses[k] = GameCanvas.saveData[pos++];
        }
        // Queue entries of -1 are empty, so the size is the count of the others.
        BattleState.queueSize = 0;
        for (int k = 0; k < 5; k++) {
            BattleState.queue[k] = GameCanvas.saveData[pos++];
            if (BattleState.queue[k] > -1) {
                BattleState.queueSize++;
            }
        }
        for (int side = 0; side < 2; side++) {
            BattleState.levels[side] = GameCanvas.saveData[pos++];
            // The skill selector starts at slot 0 from level 5 and at -1 below it, matching
            // handleAction's key-7 rule.
            if (BattleState.levels[side] >= 5) {
                BattleState.statusFlags[side] = 0;
            } else {
                BattleState.statusFlags[side] = -1;
            }
            BattleState.levelXp[side] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            BattleState.hpValues[side] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            BattleState.mpValues[side] = ((GameCanvas.saveData[pos++] + 256 & 0xff) << 24) + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 16)
                    + ((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff);
            BattleState.attackBonus[side] = GameCanvas.saveData[pos++];
            BattleState.defenseBonus[side] = GameCanvas.saveData[pos++];
            BattleState.speedBonus[side] = GameCanvas.saveData[pos++];
            BattleState.magicBonus[side] = GameCanvas.saveData[pos++];
            for (int k = 0; k < 5; k++) {
                BattleState.skillSlots[side][k] = (short) (((GameCanvas.saveData[pos++] + 256 & 0xff) << 8) + (GameCanvas.saveData[pos++] + 256 & 0xff));
            }
        }
    }
}
