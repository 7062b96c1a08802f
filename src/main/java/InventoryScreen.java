/*
 * Runs a 208-by-208 menu screen with nine modes, 0 to 8, over data in BattleState: a bag of 16
 * item slots with stack counts, each character's equipment and stats, a shop list and a task
 * queue. setMode picks the mode and the character and calls prepareLayout, which reads that mode's
 * atlas parts, fills the shared text panel and the local message box, and compacts the bag. After
 * that, paint and handleKey each switch on mode to a matching draw method and key handler.
 * Handlers move cursor, subCursor and phase, change BattleState, and change mode by setting mode
 * and calling prepareLayout again. tickTimers drives the scrolling hint line and the error message
 * countdown.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen positions come from atlas parts in region regionId. Each part's offset is added to 104,
 * the middle of the 208-pixel square that every full-screen setClip here uses.
 */
public class InventoryScreen {

    /**
     * Canvas passed in at construction. previousState and subSelected are read through it, while
     * most other calls go through the static GameCanvas.game.
     */
    private GameCanvas game;

    /**
     * Sprite data that holds the layout parts. Every size and position on this screen is read from
     * it by part id.
     */
    private SpriteLoader atlas;

    /**
     * Region index for the current mode, looked up in prepareLayout from SOFT_KEY_TABLE[mode].
     * Every part lookup and the frame drawn in paint use it.
     */
    private int regionId;

    /**
     * Sub-index of the part looked up last. positionRow and several inline lookups overwrite it,
     * so each getPartX/getPartY call must come after the lookup it belongs to, with no other
     * lookup in between.
     */
    private int partIdx;

    /**
     * Left edge of the part last passed to positionRow, computed as 104 plus the part's X offset.
     */
    private int xStart;

    /**
     * Top edge of the part last passed to positionRow, computed as 104 plus the part's Y offset.
     */
    private int yStart;

    private int reserved;

    /**
     * One entry per mode, 0 to 8, indexed by mode. The entry is the id handed to indexOfPart, so
     * mode 4, for example, uses 47 to find its region.
     */
    private final short[] SOFT_KEY_TABLE = {44, 46, 45, 104, 47, 90, 91, 105, 106};

    /**
     * Labels of the option popup, at most three. drawOptions draws the first optionCount of them.
     * prepareLayout and handleDialogKey compare slot 0 with == against
     * GameStrings.characterNames[0]. That only matches when handleSlotKey stored that same array
     * element, so the label also tells which kind of dialog mode 8 is showing.
     */
    private String[] softLabels = new String[3];

    private final byte idleMode;
    private final byte pickMode;
    private final byte placeMode;

    /**
     * Step within a mode. At 0, keys 2 and 8 move cursor. At 1, an option popup is open and they
     * move subCursor. Step 2 is the second yes/no step, used only by mode 7. prepareLayout sets it
     * back to 0.
     */
    private byte phase;

    /**
     * Left edge of the scrolling hint text. tickTimers lowers it by 2 each tick and paint draws
     * from it.
     */
    private int scrollX;

    /**
     * Bottom of the hint text. It is drawn with anchor 36 (LEFT|BOTTOM), so this value is a bottom
     * edge, not a top edge.
     */
    private int scrollY;

    /**
     * Left bound of the hint strip, taken from part 49. The hint scroll restarts here, and paint
     * clips to it.
     */
    private int textStartX;

    /**
     * Right bound of the hint strip, computed as textStartX plus the width of part 49. It is used
     * as the right edge of the clip.
     */
    private int rightEdge;

    /**
     * Pixel width of the current mode's controlHints string in largeFont. It decides when the
     * scroll restarts and when paint draws a second copy.
     */
    private int textWidth;

    /**
     * Message shown centered on top of the screen while errorTimer is above zero.
     */
    private String errorText;

    /**
     * Set to 15 together with errorText. tickTimers counts it down and paint shows the text while
     * it is positive, so a message lasts 15 ticks.
     */
    private int errorTimer;

    /**
     * Scratch string that the describe methods build and return. Every call replaces it, so a
     * returned value must be used before the next describe call.
     */
    private String buffer;

    /**
     * Left edge of the text panel area from part 59, stored by prepareLayout. Draw methods set the
     * clip to this rectangle before drawing GameCanvas.textPanel.
     */
    private int clipX;

    private int clipY;

    /**
     * Width of part 59, also passed to textPanel.setSize so the wrapped text fits the clipped
     * area.
     */
    private int clipW;

    private int clipH;

    /**
     * Index into the underlying list for the visible row being drawn, recomputed for each row in
     * drawSlotList and drawTransfer.
     */
    private int rowIndex;

    /**
     * Number of popup rows, and the modulus for subCursor movement. The code sets it to 2 or 3
     * before any popup opens.
     */
    private int optionCount;

    /**
     * Equipment slot that the bag item at cursor fits, taken from flags[5] in prepareLayout. The
     * dialog uses it to preview that slot for whichever character is highlighted.
     */
    private byte targetSlot;

    /**
     * Character whose data is shown. handleIdleKey only flips it between 0 and 1, and setMode
     * chooses its starting value.
     */
    private byte playerIndex;

    /**
     * Second text wrapper besides GameCanvas.textPanel. It is sized to part 50 or part 84 and
     * holds task text, locked-skill text or dialog previews.
     */
    private TextWrapper messageBox;

    /**
     * Bag indices of occupied slots, in order. Right after prepareLayout compacts the bag, entry i
     * equals i for every i below slotCount.
     */
    private int[] slotOrder;

    /**
     * Number of valid entries in slotOrder, from 0 to 16. Modes 1 and 5 use it as the list length
     * and as the cursor modulus.
     */
    private int slotCount;

    /**
     * Selects the draw method and key handler, 0 to 8. Setting it only takes effect together with
     * prepareLayout.
     */
    public int mode;

    /**
     * Mode shown on the last paint, or -1 right after setMode. paint redraws the map while it
     * differs from mode, and prepareLayout keeps cursor when it is 8.
     */
    public int lastMode;

    /**
     * Current row. Modes 1 and 5 use it as an index into slotOrder and mode 3 as an equipment slot
     * from 0 to 4. Mode 4 uses it as a row of the shop list, mode 6 as a queue index and mode 8 as
     * a bag slot.
     */
    public int cursor;

    /**
     * Highlighted popup row. In the mode 8 character dialog it is also the index of the character
     * being previewed.
     */
    public int subCursor;

    /**
     * Task id chosen from the queue in mode 6. Mode 7 uses it to index UnitTable.nodes,
     * taskDescriptions and logEntries.
     */
    public int selectedItem;

    /**
     * Builds the atlas from the single part 126 and loads all of it. The message box and the
     * 16-entry slotOrder are created here, with 16 matching the bag size that prepareLayout walks.
     * Layout fields stay at zero until setMode runs prepareLayout, so setMode has to come before
     * the first paint or handleKey.
     */
    public InventoryScreen(GameCanvas game) {
        this.idleMode = 0;
        this.pickMode = 1;
        this.placeMode = 2;
        this.game = game;
        short[] parts = { (short) 126 };
        this.atlas = new SpriteLoader();
        this.atlas.load(1, parts);
        this.atlas.loadAll();
        this.messageBox = new TextWrapper();
        this.messageBox.setFont(GameCanvas.largeFont);
        this.slotOrder = new int[16];
    }

    /**
     * Drops the atlas and the message box. Every draw method and prepareLayout dereference them,
     * so nothing but a new instance may be used afterwards.
     */
    public void release() {
        this.atlas = null;
        this.messageBox = null;
    }

    /**
     * Recomputes everything that depends on mode: region, hint strip, text panel size and
     * contents, message box, and the bag order for modes 1 and 5. It also resets subCursor,
     * rowIndex and phase. Every handler that changes mode calls it right after assigning mode.
     */
    private void prepareLayout() {
        this.regionId = this.atlas.indexOfPart(0, SOFT_KEY_TABLE[this.mode]);
        // The cursor is kept when entering or leaving mode 8. That way the dialog acts on the bag
        // row picked in the list, and the list comes back on that row.
        if (this.mode != 8 && this.lastMode != 8) {
            this.cursor = 0;
        }
        this.rowIndex = 0;
        this.subCursor = 0;
        this.textWidth = GameCanvas.largeFont.stringWidth(GameStrings.controlHints[this.mode]);
        // Part 49 is the hint strip. Its offset and width give textStartX and rightEdge. The
        // scroll itself starts at 104.
        this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, 49);
        this.textStartX = 104 + this.atlas.getOffsetX(0, this.regionId, 0, this.partIdx);
        this.rightEdge = this.textStartX + this.atlas.getPartX(0, this.regionId, 0, this.partIdx);
        this.scrollX = 104;
        // Centers the text vertically in part 49. With a part height of 20 and a font height of
        // 12, (20 + 12) >> 1 = 16, so the bottom anchor sits 16 below the part top and the text
        // spans 4 to 16.
        this.scrollY = 104 + this.atlas.getOffsetY(0, this.regionId, 0, this.partIdx) + (this.atlas.getPartY(0, this.regionId, 0, this.partIdx) + GameCanvas.largeFont.getHeight() >> 1);
        // Overwrites partIdx. From here on, the check and the sizes refer to part 59, the text
        // panel, rather than part 49.
        this.positionRow(59);
        // A result of -1 from findSubIndex skips all text setup. phase is still reset below.
        if (this.partIdx > -1) {
            this.clipX = this.xStart;
            this.clipY = this.yStart;
            this.clipW = this.atlas.getPartX(0, this.regionId, 0, this.partIdx);
            this.clipH = this.atlas.getPartY(0, this.regionId, 0, this.partIdx);
            GameCanvas.textPanel.setSize(this.clipW, this.clipH);
            GameCanvas.textPanel.setFont(GameCanvas.largeFont);
            // Modes 1 and 5 share the else branch, which compacts the bag. Every other mode fills
            // the panels in its own branch.
            if (this.mode != 1 && this.mode != 5) {
                if (this.mode == 2) {
                    // Below level 5, no skill is selected. Part 84 is looked up again to size the
                    // message box, which gets messageTexts[28], while the text panel is set to a
                    // blank.
                    if (BattleState.levels[this.playerIndex] >= 5) {
                        GameCanvas.textPanel.wrap(GameStrings.skillDescriptions[BattleState.skillTable[this.playerIndex][BattleState.statusFlags[this.playerIndex]]]);
                    } else {
                        this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, 84);
                        this.messageBox.setSize(this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                        this.messageBox.wrap(GameStrings.messageTexts[28]);
                        GameCanvas.textPanel.wrap(" ");
                    }
                } else if (this.mode == 3) {
                    // Mode 3 shows the equipment slot at cursor for the chosen character.
                    GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                } else if (this.mode == 4) {
                    // Mode 4 shows the shop entry under the cursor. The list is
                    // GameTables.adjacency for GameScreen.specialId.
                    GameCanvas.textPanel.wrap(this.describeItem(GameTables.adjacency[GameScreen.specialId][this.cursor]));
                } else if (this.mode == 6) {
                    // With an empty queue nothing is wrapped, so queue[cursor] is never read.
                    if (BattleState.queueSize > 0) {
                        GameCanvas.textPanel.wrap(this.describeNode(BattleState.queue[this.cursor]));
                    }
                } else if (this.mode == 7) {
                    // Mode 7 puts the task description in the message box, sized to part 50. Only
                    // tasks of kind 2 or 3 add a required item to the text panel.
                    this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, 50);
                    this.messageBox.setSize(this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                    this.messageBox.wrap(GameStrings.taskDescriptions[this.selectedItem]);
                    if (UnitTable.nodes[this.selectedItem].kind == 2 || UnitTable.nodes[this.selectedItem].kind == 3) {
                        GameCanvas.textPanel.wrap(this.describeItem(UnitTable.nodes[this.selectedItem].requiredNodes[this.cursor]));
                    }
                } else if (this.mode == 8) {
                    this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, 50);
                    this.messageBox.setSize(this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                    // This is the character dialog opened by "use", which handleSlotKey marks by
                    // storing characterNames[0] as the first label. Otherwise mode 8 is a yes/no
                    // dialog.
                    if (this.softLabels[0] == GameStrings.characterNames[0]) {
                        // The preview starts on the character already shown, and subCursor is its
                        // index.
                        this.subCursor = this.playerIndex;
                        // Item ids below 46 preview the equipment slot the item fits. 46 to 48
                        // show HP, 49 to 51 show MP, and 52 and up preview stat id minus 52. For
                        // example, id 54 previews stat 2.
                        if (BattleState.skillIds[this.cursor] < 46) {
                            this.targetSlot = (byte) GameTables.getUnitFlags(BattleState.skillIds[this.cursor])[5];
                            this.messageBox.wrap(this.describeSlot((byte) this.subCursor, this.targetSlot));
                        } else if (BattleState.skillIds[this.cursor] < 52) {
                            if (BattleState.skillIds[this.cursor] < 49) {
                                this.messageBox.wrap(this.describeSlotAction(this.subCursor));
                            } else {
                                this.messageBox.wrap(this.describeSlotStats(this.subCursor));
                            }
                        } else {
                            this.messageBox.wrap(this.describeStat(this.subCursor, (byte) (BattleState.skillIds[this.cursor] - 52)));
                        }
                    } else {
                        // The yes/no dialog shows hintTexts[17] in the message box.
                        this.messageBox.wrap(GameStrings.hintTexts[17]);
                    }
                    GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.cursor]));
                }
            } else {
                // close the gaps in the bag, so that a row of the list is also a bag slot
                int free = 0;
                for (int i = 0; i < 16; ++i) {
                    if (BattleState.skillIds[i] > -1) {
                        // The marked slot moves with its item. If slot 2 is marked and slot 1 is
                        // empty, the item lands in slot 1 and lastIndex becomes 1.
                        if (i == BattleState.lastIndex) {
                            BattleState.lastIndex = (byte) free;
                        }
                        BattleState.skillIds[free] = BattleState.skillIds[i];
                        BattleState.skillUses[free++] = BattleState.skillUses[i];
                    }
                }
                // The tail is cleared to id -1 with 0 uses. Other code treats -1 as empty, and
                // unequipping into a free slot relies on the count starting at 0.
                for (int i = free; i < 16; ++i) {
                    BattleState.skillIds[i] = -1;
                    BattleState.skillUses[i] = 0;
                }
                // an item used up or thrown away in the last row leaves the cursor on the new last row
                this.cursor = Math.min(this.cursor, Math.max(0, free - 1));
                // With an empty bag, cursor is 0 and skillIds[0] is -1, so describeItem returns a
                // single space.
                GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.cursor]));
                // collect the occupied inventory slots
                this.slotCount = 0;
                // Right after the compaction this gives slotOrder[i] == i. That is why
                // skillIds[cursor] and skillIds[slotOrder[cursor]] refer to the same slot in modes
                // 1, 5 and 8.
                for (int i = 0; i < 16; ++i) {
                    if (BattleState.skillIds[i] > -1) {
                        this.slotOrder[this.slotCount++] = i;
                    }
                }
            }
        }
        // Changing mode always closes any open popup.
        this.phase = 0;
    }

    public void pause() {

    }

    /**
     * Builds the slot text: slot name, then the equipped item's name, then each nonzero stat among
     * flags[0..3] as "name value". For example, flags {3, 0, 2, 0} add stats 0 and 2. An empty
     * slot, -1, uses the last itemNames entry instead.
     */
    private String describeSlot(byte character, int slot) {
        this.buffer = new StringBuffer().append(GameStrings.equipSlotNames[slot]).append("/n").toString();
        if (BattleState.skillSlots[character][slot] == -1) {
            return new StringBuffer().append(this.buffer).append(GameStrings.itemNames[GameStrings.itemNames.length - 1]).append("/n ").toString();
        }
        this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.itemNames[BattleState.skillSlots[character][slot]]).append("/n").toString();
        int[] flags = GameTables.getUnitFlags(BattleState.skillSlots[character][slot]);
        for (int i = 0; i < 4; ++i) {
            if (flags[i] != 0) {
                this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.combatStatNames[i]).append(" ").append(flags[i]).append("  ").toString();
            }
        }
        return this.buffer;
    }

    /**
     * Tasks 21, 26 and 39 show progress counters from UnitTable.params against fixed targets. For
     * example, task 26 with params[2] = 7 gives the name of monster 2 followed by 7/20. Any other
     * task returns its plain description.
     */
    private String describeNode(int task) {
        if (task == 21) {
            return new StringBuffer().append(GameStrings.monsterNames[0]).append("    ").append(UnitTable.params[0]).append("/10").append("/n").append(GameStrings.monsterNames[1]).append("    ").append(UnitTable.params[1]).append("/5").toString();
        } else if (task == 26) {
            return new StringBuffer().append(GameStrings.monsterNames[2]).append("    ").append(UnitTable.params[2]).append("/20").toString();
        } else if (task == 39) {
            return new StringBuffer().append(GameStrings.monsterNames[3]).append("    ").append(UnitTable.params[3]).append("/10").append("/n").append(GameStrings.monsterNames[4]).append("    ").append(UnitTable.params[4]).append("/10").toString();
        } else {
            return GameStrings.taskDescriptions[task];
        }
    }

    /**
     * Character name, then effectLabels[11], then hpValues over maxHpValues. For example, 30 of 50
     * reads 30/50.
     */
    private String describeSlotAction(int character) {
        return new StringBuffer().append(GameStrings.characterNames[character]).append("/n").append(GameStrings.effectLabels[11]).append(BattleState.hpValues[character]).append("/").append(BattleState.maxHpValues[character]).toString();
    }

    /**
     * Same layout as describeSlotAction, but with effectLabels[12] and the mpValues and
     * maxMpValues pair.
     */
    private String describeSlotStats(int character) {
        return new StringBuffer().append(GameStrings.characterNames[character]).append("/n").append(GameStrings.effectLabels[12]).append(BattleState.mpValues[character]).append("/").append(BattleState.maxMpValues[character]).toString();
    }

    /**
     * Previews raising one attribute by 1: stat 0 attack, 1 speed, 2 magic, 3 defense. It shows
     * the attribute's value before and after, then each derived value from the BattleState calc
     * methods before and after. At 99, no preview is built and messageTexts[26] is shown instead.
     * Any other stat returns just the name line.
     */
    private String describeStat(int character, int stat) {
        this.buffer = new StringBuffer().append(GameStrings.characterNames[character]).append("     ").toString();
        switch (stat) {
            case 0:
                if (BattleState.attackValues[character] == 99) {
                    this.buffer = new StringBuffer().append(this.buffer).append("/n").append(GameStrings.messageTexts[26]).toString();
                } else {
                    this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.attributeNames[stat]).append("    ").append(BattleState.attackValues[character]).append(" --> ").append(BattleState.attackValues[character] + 1).append("/n").append(GameStrings.combatStatNames[0]).append("    ").append(BattleState.calcAttack(character, BattleState.attackValues[character], BattleState.magicValues[character])).append(" --> ").append(BattleState.calcAttack(character, BattleState.attackValues[character] + 1, BattleState.magicValues[character])).toString();
                }
                break;
            case 1:
                if (BattleState.speedValues[character] == 99) {
                    this.buffer = new StringBuffer().append(this.buffer).append("/n").append(GameStrings.messageTexts[26]).toString();
                } else {
                    this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.attributeNames[stat]).append("    ").append(BattleState.speedValues[character]).append(" --> ").append(BattleState.speedValues[character] + 1).append("/n").append(GameStrings.attributeNames[4]).append("    ").append(BattleState.calcHp(character, BattleState.speedValues[character])).append(" --> ").append(BattleState.calcHp(character, BattleState.speedValues[character] + 1)).append("/n").append(GameStrings.combatStatNames[1]).append("    ").append(BattleState.calcSpeed(character, BattleState.speedValues[character])).append(" --> ").append(BattleState.calcSpeed(character, BattleState.speedValues[character] + 1)).toString();
                }
                break;
            case 2:
                if (BattleState.magicValues[character] == 99) {
                    this.buffer = new StringBuffer().append(this.buffer).append("/n").append(GameStrings.messageTexts[26]).toString();
                } else {
                    this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.attributeNames[stat]).append("    ").append(BattleState.magicValues[character]).append(" --> ").append(BattleState.magicValues[character] + 1).append("/n").append(GameStrings.attributeNames[5]).append("    ").append(BattleState.calcMp(character, BattleState.magicValues[character])).append(" --> ").append(BattleState.calcMp(character, BattleState.magicValues[character] + 1)).toString();
                    // For character 1, calcAttack takes the magic value as well, so raising magic
                    // also changes its attack. Only this character gets the extra line.
                    if (character == 1) {
                        this.buffer = new StringBuffer().append(this.buffer).append("/n").append(GameStrings.combatStatNames[0]).append("    ").append(BattleState.calcAttack(character, BattleState.attackValues[character], BattleState.magicValues[character])).append(" --> ").append(BattleState.calcAttack(character, BattleState.attackValues[character], BattleState.magicValues[character] + 1)).toString();
                    }
                }
                break;
            case 3:
                if (BattleState.defenseValues[character] == 99) {
                    this.buffer = new StringBuffer().append(this.buffer).append("/n").append(GameStrings.messageTexts[26]).toString();
                } else {
                    this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.attributeNames[stat]).append("    ").append(BattleState.defenseValues[character]).append(" --> ").append(BattleState.defenseValues[character] + 1).append("/n").append(GameStrings.combatStatNames[2]).append("    ").append(BattleState.calcDefense(character, BattleState.defenseValues[character])).append(" --> ").append(BattleState.calcDefense(character, BattleState.defenseValues[character] + 1)).append("/n").append(GameStrings.combatStatNames[3]).append("    ").append(BattleState.calcMagic(character, BattleState.defenseValues[character])).append(" --> ").append(BattleState.calcMagic(character, BattleState.defenseValues[character] + 1)).toString();
                }
                break;
            default:
                break;
        }
        return this.buffer;
    }

    /**
     * Describes an item id by range. Ids below 46 show name, character and slot tags, and nonzero
     * stats. Ids 46 to 55 show their own effect label, and everything above that shows
     * effectLabels[13].
     */
    private String describeItem(short item) {
        this.buffer = " ";
        // Negative ids come from empty bag slots (-1) and yield a single space, which the text
        // panel can still wrap.
        if (item < 0) {
            return this.buffer;
        }
        if (item < 46) {
            int[] flags = GameTables.getUnitFlags(item);
            // flags[4] picks the character name tag and flags[5] the slot name tag. The value 2 in
            // flags[4] is its own character name entry.
            this.buffer = new StringBuffer().append(GameStrings.itemNames[item]).append("[").append(GameStrings.characterNames[flags[4]]).append("]").append("[").append(GameStrings.equipSlotNames[flags[5]]).append("]").append("/n").toString();
            if (flags[4] == 2) {
                flags[4] = this.playerIndex;
            }
            for (int i = 0; i < 4; ++i) {
                if (flags[i] != 0) {
                    this.buffer = new StringBuffer().append(this.buffer).append(GameStrings.combatStatNames[i]).append(" ").append(flags[i]).append("  ").toString();
                }
            }
        } else if (item < 56) {
            // Effect label index is id minus 46. For example, item 50 uses effectLabels[4].
            this.buffer = new StringBuffer().append(GameStrings.itemNames[item]).append("/n").append(GameStrings.effectLabels[item - 46]).append("/n").toString();
        } else {
            this.buffer = new StringBuffer().append(GameStrings.itemNames[item]).append("/n").append(GameStrings.effectLabels[13]).toString();
        }
        return this.buffer;
    }

    /**
     * Looks up a part in the current region and stores its sub-index and its top-left corner on
     * screen. Callers read partIdx, xStart and yStart right after this call.
     */
    private void positionRow(int part) {
        this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, part);
        this.xStart = 104 + this.atlas.getOffsetX(0, this.regionId, 0, this.partIdx);
        this.yStart = 104 + this.atlas.getOffsetY(0, this.regionId, 0, this.partIdx);
    }

    /**
     * Draws a panel covering the part. It leaves partIdx, xStart and yStart set to that part for
     * the caller's text or number drawing.
     */
    private void drawIconAt(Graphics graphics, int style, int part) {
        this.positionRow(part);
        GameUtil.drawPanel(graphics, style, this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
    }

    /**
     * Draws the popup: a panel over part 84, then the first optionCount labels centered in the
     * OPTION_ROWS parts. The row at subCursor is filled and its text drawn in the second color.
     */
    private void drawOptions(Graphics graphics) {
        this.partIdx = this.atlas.findSubIndex(0, this.regionId, 0, 84);
        GameUtil.drawPanel(graphics, GameCanvas.mapMode, 104 + this.atlas.getOffsetX(0, this.regionId, 0, this.partIdx), 104 + this.atlas.getOffsetY(0, this.regionId, 0, this.partIdx), this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
        // Resets the clip to the full screen because callers leave it set to the text panel area.
        graphics.setClip(0, 0, 208, 208);
        graphics.setFont(GameCanvas.largeFont);
        for (int i = 0; i < this.optionCount; ++i) {
            this.positionRow(GameConstants.OPTION_ROWS[i]);
            if (i != this.subCursor) {
                graphics.setColor(16300112);
            } else {
                graphics.setColor(16300112);
                graphics.fillRect(this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                graphics.setColor(11563072);
            }
            // Anchor 17 is HCENTER|TOP, so half the part width centers the label horizontally.
            graphics.drawString(this.softLabels[i], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
        }
    }

    /**
     * Fills the stats page for playerIndex: eight panels, then the name, level, HP, MP and
     * levelXp. Parts 76, 80, 78 and 82 get speed, attack, magic and defense. Parts 77, 79, 81 and
     * 83 get the values BattleState computes from them.
     */
    private void drawAttributes(Graphics graphics) {
        this.drawIconAt(graphics, GameCanvas.layoutMode, 76);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 77);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 78);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 79);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 80);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 81);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 82);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 83);
        graphics.setFont(GameCanvas.largeFont);
        this.positionRow(59);
        graphics.setColor(11563072);
        graphics.drawString(GameStrings.characterNames[this.playerIndex], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart + 2, 17);
        this.positionRow(53);
        GameUtil.drawNumber(graphics, BattleState.levels[this.playerIndex], this.xStart, this.yStart, 3);
        this.positionRow(54);
        GameUtil.drawNumber(graphics, BattleState.hpValues[this.playerIndex], this.xStart, this.yStart, 3);
        // drawDigit puts a glyph 24 pixels in, after the 3-digit current value, and the 3-digit
        // maximum follows at 32.
        GameUtil.drawDigit(graphics, this.xStart + 24, this.yStart);
        GameUtil.drawNumber(graphics, BattleState.maxHpValues[this.playerIndex], this.xStart + 32, this.yStart, 3);
        this.positionRow(55);
        GameUtil.drawNumber(graphics, BattleState.mpValues[this.playerIndex], this.xStart, this.yStart, 3);
        GameUtil.drawDigit(graphics, this.xStart + 24, this.yStart);
        GameUtil.drawNumber(graphics, BattleState.maxMpValues[this.playerIndex], this.xStart + 32, this.yStart, 3);
        this.positionRow(56);
        // levelXp gets a 7-digit field, the widest on this page.
        GameUtil.drawNumber(graphics, BattleState.levelXp[this.playerIndex], this.xStart, this.yStart, 7);
        this.positionRow(76);
        GameUtil.drawNumber(graphics, BattleState.speedValues[this.playerIndex], this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(80);
        GameUtil.drawNumber(graphics, BattleState.attackValues[this.playerIndex], this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(78);
        GameUtil.drawNumber(graphics, BattleState.magicValues[this.playerIndex], this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(82);
        GameUtil.drawNumber(graphics, BattleState.defenseValues[this.playerIndex], this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(77);
        GameUtil.drawNumber(graphics, BattleState.calcAttack(this.playerIndex, BattleState.attackValues[this.playerIndex], BattleState.magicValues[this.playerIndex]), this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(79);
        GameUtil.drawNumber(graphics, BattleState.calcSpeed(this.playerIndex, BattleState.speedValues[this.playerIndex]), this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(81);
        GameUtil.drawNumber(graphics, BattleState.calcDefense(this.playerIndex, BattleState.defenseValues[this.playerIndex]), this.xStart + 8, this.yStart + 4, 3);
        this.positionRow(83);
        GameUtil.drawNumber(graphics, BattleState.calcMagic(this.playerIndex, BattleState.defenseValues[this.playerIndex]), this.xStart + 8, this.yStart + 4, 3);
    }

    /**
     * Mode 0 keys. Keys 4 and 6 switch the shown character between 0 and 1, but only while
     * BattleState.dirtyFlag is set. Key 11 starts the exit by setting transitionTimer.
     */
    private void handleIdleKey(int key) {
        switch (key) {
            case 4:
            case 6:
                if (BattleState.dirtyFlag) {
                    if (this.playerIndex == 0) {
                        this.playerIndex = 1;
                    } else {
                        this.playerIndex = 0;
                    }
                }

                break;
            case 11:
                GameCanvas.transitionTimer = 11;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the bag list for modes 1 and 5: three visible rows around the cursor, the item under
     * the cursor in the text panel, and the popup when phase is 1. Mode 1 also shows the counter
     * at part 58.
     */
    private void drawSlotList(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 50);
        graphics.setClip(0, 0, 208, 208);
        int row;
        if (this.slotCount > 0) {
            // three visible rows, scrolled around the cursor
            for (row = 0; row < Math.min(3, this.slotCount); ++row) {
                this.positionRow(GameConstants.LIST_ROWS[row]);
                // A row is highlighted when it holds the cursor. That is row 0 when cursor is 0,
                // row 2 when cursor is last, and row 1 otherwise. The last clause covers a
                // two-item list with cursor 1, which sits on row 1 because only two rows are
                // drawn.
                if ((row != 0 || this.cursor != 0) && (row != 2 || this.cursor != this.slotCount - 1) && (row != 1 || this.cursor == 0 || this.cursor == this.slotCount - 1) && (row != 1 || this.slotCount != 2 || this.cursor != 1)) {
                    graphics.setColor(16300112);
                } else {
                    graphics.setColor(16300112);
                    graphics.fillRect(this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                    graphics.setColor(11563072);
                }

                // Maps a visible row to a list index. With 5 items: cursor 0 shows 0 to 2, cursor
                // 2 shows 1 to 3, and cursor 4 shows 4 - 2 + row, which is 2 to 4. With 2 items
                // and cursor 1: 1 - min(2, 1) gives rows 0 and 1.
                if (this.cursor == 0) {
                    this.rowIndex = this.cursor + row;
                } else if (this.cursor == this.slotCount - 1) {
                    this.rowIndex = this.cursor - Math.min(2, this.slotCount - 1) + row;
                } else {
                    this.rowIndex = this.cursor - 1 + row;
                }

                // The slot stored in BattleState.lastIndex gets a [*] prefix. Both forms add the
                // stack count in brackets.
                if (this.slotOrder[this.rowIndex] != BattleState.lastIndex) {
                    graphics.drawString(new StringBuffer().append(GameStrings.itemNames[BattleState.skillIds[this.slotOrder[this.rowIndex]]]).append("[").append(BattleState.skillUses[this.slotOrder[this.rowIndex]]).append("]").toString(), this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
                } else {
                    graphics.drawString(new StringBuffer().append("[*]").append(GameStrings.itemNames[BattleState.skillIds[this.slotOrder[this.rowIndex]]]).append("[").append(BattleState.skillUses[this.slotOrder[this.rowIndex]]).append("]").toString(), this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
                }
            }
        } else {
            graphics.setFont(GameCanvas.largeFont);
            graphics.setColor(16300112);
            this.positionRow(50);
            // Anchor 33 is HCENTER|BOTTOM, so the empty-bag text sits just above the middle of
            // part 50.
            graphics.drawString(GameStrings.itemNames[GameStrings.itemNames.length - 2], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart + (this.atlas.getPartY(0, this.regionId, 0, this.partIdx) >> 1), 33);
        }

        if (this.mode == 1) {
            this.drawIconAt(graphics, GameCanvas.layoutMode, 58);
            this.positionRow(58);
            GameUtil.drawNumber(graphics, BattleState.counter, this.xStart + 8, this.yStart + 3, 7);
        }

        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        // The text panel is clipped to the part 59 rectangle stored in prepareLayout.
        graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        if (this.phase == 1) {
            this.drawOptions(graphics);
        }

    }

    /**
     * Mode 1 keys. In phase 0, keys 2 and 8 cycle the cursor through slotCount rows and refresh
     * the text panel. Confirm opens a three-option popup, and the chosen option then either
     * switches to the mode 8 dialog or marks the item. Key 11 exits from phase 0 or closes the
     * popup.
     */
    private void handleSlotKey(int key) {
        switch (key) {
            case 2:
                if (this.slotCount > 0) {
                    if (this.phase == 0) {
                        // Adding slotCount before the modulo keeps the result non-negative. With 4
                        // items, cursor 0 goes to 3.
                        this.cursor = (this.cursor + this.slotCount - 1) % this.slotCount;
                        GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.slotOrder[this.cursor]]));
                    } else if (this.phase == 1) {
                        this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                    }
                }
                break;
            case 5:
            case 10:
                if (this.slotCount > 0) {
                    // When the stage's selected object has type 2, confirm only shows
                    // messageTexts[14].
                    if (GameCanvas.game.stage.objects[GameCanvas.game.stage.selectedIndex].type == 2) {
                        this.errorTimer = 15;
                        this.errorText = GameStrings.messageTexts[14];
                        return;
                    }

                    if (this.phase == 0) {
                        // Ids above 55 have no actions, and get the same message.
                        if (BattleState.skillIds[this.slotOrder[this.cursor]] > 55) {
                            this.errorTimer = 15;
                            this.errorText = GameStrings.messageTexts[14];
                        } else {
                            this.phase = 1;
                            this.optionCount = 3;
                            this.subCursor = 0;
                            // Option sets by range. Below 46 the labels are 0, 2 and 3. From 46 to
                            // 51 they are 1, 10 and 2. From 52 to 55 they are 1, 2 and 3. Label 2
                            // always leads to the yes/no dialog and label 3 to closing the popup.
                            if (BattleState.skillIds[this.slotOrder[this.cursor]] < 46) {
                                this.softLabels[0] = GameStrings.itemActionLabels[0];
                                this.softLabels[1] = GameStrings.itemActionLabels[2];
                                this.softLabels[2] = GameStrings.itemActionLabels[3];
                            } else if (BattleState.skillIds[this.slotOrder[this.cursor]] < 52) {
                                this.softLabels[0] = GameStrings.itemActionLabels[1];
                                this.softLabels[1] = GameStrings.itemActionLabels[10];
                                this.softLabels[2] = GameStrings.itemActionLabels[2];
                            } else {
                                this.softLabels[0] = GameStrings.itemActionLabels[1];
                                this.softLabels[1] = GameStrings.itemActionLabels[2];
                                this.softLabels[2] = GameStrings.itemActionLabels[3];
                            }
                        }
                    } else if (this.phase == 1) {
                        if (this.subCursor == 0) {
                            // Use is refused while BattleState.player.mode is 0, 8 or 9.
                            if (BattleState.player.mode != 8 && BattleState.player.mode != 9 && BattleState.player.mode != 0) {
                                if (BattleState.skillIds[this.slotOrder[this.cursor]] > -1) {
                                    // With dirtyFlag set, both characters are offered. Otherwise
                                    // the second entry is itemActionLabels[3], which the dialog
                                    // treats as going back.
                                    if (BattleState.dirtyFlag) {
                                        this.optionCount = 2;
                                        this.softLabels[0] = GameStrings.characterNames[0];
                                        this.softLabels[1] = GameStrings.characterNames[1];
                                    } else {
                                        this.optionCount = 2;
                                        this.softLabels[0] = GameStrings.characterNames[0];
                                        this.softLabels[1] = GameStrings.itemActionLabels[3];
                                    }

                                    // The labels are stored before prepareLayout because its mode
                                    // 8 branch checks softLabels[0] to decide what to preview.
                                    this.mode = 8;
                                    this.prepareLayout();
                                }
                            } else {
                                this.errorTimer = 15;
                                this.errorText = GameStrings.messageTexts[14];
                            }

                            this.phase = 0;
                        } else if (this.subCursor == 1) {
                            // Items 46 to 51 take option 1 as "mark". That stores the slot in
                            // lastIndex, which drawSlotList shows with [*].
                            if (BattleState.skillIds[this.slotOrder[this.cursor]] >= 46 && BattleState.skillIds[this.slotOrder[this.cursor]] < 52) {
                                BattleState.lastIndex = (byte) this.slotOrder[this.cursor];
                                this.phase = 0;
                            } else {
                                // Yes/no dialog. subCursor is set after prepareLayout because
                                // prepareLayout resets it to 0, so the second choice starts
                                // highlighted.
                                this.optionCount = 2;
                                this.softLabels[0] = "\u662f";
                                this.softLabels[1] = "\u5426";
                                this.mode = 8;
                                this.prepareLayout();
                                this.subCursor = 1;
                            }
                        } else if (this.subCursor == 2) {
                            // For items 46 to 51, option 2 carries label 2 and opens the yes/no
                            // dialog. For other items option 2 is label 3 and just closes.
                            if (BattleState.skillIds[this.slotOrder[this.cursor]] >= 46 && BattleState.skillIds[this.slotOrder[this.cursor]] < 52) {
                                this.optionCount = 2;
                                this.softLabels[0] = "\u662f";
                                this.softLabels[1] = "\u5426";
                                this.mode = 8;
                                this.prepareLayout();
                                this.subCursor = 1;
                            } else {
                                this.phase = 0;
                            }
                        }
                    }
                }
                break;
            case 8:
                if (this.slotCount > 0) {
                    if (this.phase == 0) {
                        this.cursor = (this.cursor + 1) % this.slotCount;
                        GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.slotOrder[this.cursor]]));
                    } else if (this.phase == 1) {
                        this.subCursor = (this.subCursor + 1) % this.optionCount;
                    }
                }
                break;
            case 11:
                if (this.phase == 0) {
                    GameCanvas.transitionTimer = 11;
                } else if (this.phase == 1) {
                    this.phase = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the skill page for mode 2. From level 5 on, three rows show unlocked skills and the
     * selected one, statusFlags, is highlighted. Below level 5, the message box set up by
     * prepareLayout is shown at part 84 instead.
     */
    private void drawPickList(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 84);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        if (BattleState.levels[this.playerIndex] >= 5) {
            for (int i = 0; i < 3; ++i) {
                this.positionRow(GameConstants.OPTION_ROWS[i]);
                if (i != BattleState.statusFlags[this.playerIndex]) {
                    graphics.setColor(16300112);
                } else {
                    graphics.setColor(16300112);
                    graphics.fillRect(this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                    graphics.setColor(11563072);
                }

                // a skill unlocks at level 5, 15 and 25
                if (BattleState.levels[this.playerIndex] >= 5 + i * 10) {
                    graphics.drawString(GameStrings.skillNames[BattleState.skillTable[this.playerIndex][i]], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
                } else {
                    // A locked row shows skillNames[6].
                    graphics.drawString(GameStrings.skillNames[6], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
                }
            }
        } else {
            this.positionRow(84);
            this.messageBox.drawLine(graphics, this.xStart, this.yStart, 16300112, 0);
        }

        graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
    }

    /**
     * Mode 2 keys. The number of unlocked skills is n = min(3, (level + 5) / 10), so level 5 gives
     * 1, 15 gives 2, and 25 or more gives 3. Keys 2 and 8 cycle statusFlags within n. The level
     * check keeps n from being 0 in the modulo.
     */
    private void handleCountKey(int key) {
        switch (key) {
            case 2:
                if (BattleState.levels[this.playerIndex] >= 5) {
                    // Stepping back adds n - 1. At level 17, n = 2, so flag 0 becomes (0 + 1) % 2
                    // = 1.
                    BattleState.statusFlags[this.playerIndex] = (byte) ((BattleState.statusFlags[this.playerIndex] + (Math.min(3, (BattleState.levels[this.playerIndex] + 5) / 10) - 1)) % Math.min(3, (BattleState.levels[this.playerIndex] + 5) / 10));
                    // touchMode copies the flag of BattleState.currentSide, which is not
                    // necessarily the character being edited.
                    BattleState.player.touchMode = BattleState.statusFlags[BattleState.currentSide];
                    GameCanvas.textPanel.wrap(GameStrings.skillDescriptions[BattleState.skillTable[this.playerIndex][BattleState.statusFlags[this.playerIndex]]]);
                }
                break;
            case 8:
                if (BattleState.levels[this.playerIndex] >= 5) {
                    BattleState.statusFlags[this.playerIndex] = (byte) ((BattleState.statusFlags[this.playerIndex] + 1) % Math.min(3, (BattleState.levels[this.playerIndex] + 5) / 10));
                    BattleState.player.touchMode = BattleState.statusFlags[BattleState.currentSide];
                    GameCanvas.textPanel.wrap(GameStrings.skillDescriptions[BattleState.skillTable[this.playerIndex][BattleState.statusFlags[this.playerIndex]]]);
                }
                break;
            case 11:
                GameCanvas.transitionTimer = 11;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the equipment page: five slot rows from EQUIP_ROWS with their names, stripes over the
     * cursor slot, and the character name at part 53. It then draws the text panel and, in phase
     * 1, the popup.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        graphics.setFont(GameCanvas.largeFont);

        int slot;
        for (slot = 0; slot < 5; ++slot) {
            this.drawIconAt(graphics, GameCanvas.layoutMode, GameConstants.EQUIP_ROWS[slot]);
            graphics.setColor(11563072);
            // Anchor 20 is TOP|LEFT. drawIconAt has just set xStart and yStart to this slot's
            // part.
            graphics.drawString(GameStrings.equipSlotNames[slot], this.xStart, this.yStart + 1, 20);
            if (this.cursor == slot) {
                GameUtil.drawStripes(graphics, this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
            }
        }

        graphics.setClip(0, 0, 208, 208);
        this.positionRow(53);
        graphics.setColor(11563072);
        graphics.drawString(GameStrings.characterNames[this.playerIndex], this.xStart, this.yStart, 20);
        graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        if (this.phase == 1) {
            this.drawOptions(graphics);
        }

    }

    /**
     * Mode 3 keys. The five slots form two columns: even slots 0, 2 and 4, and odd slots 1 and 3.
     * Keys 2 and 8 move within a column, and keys 4 and 6 jump across. Confirm on an occupied slot
     * opens a two-option popup whose first option moves the item back into the bag.
     */
    private void handlePlaceKey(int key) {
        switch (key) {
            case 2:
                if (this.phase == 0) {
                    // Even slots: (c + 4) % 6 maps 0 to 4, 2 to 0 and 4 to 2. Odd slots: (c + 2) %
                    // 4 swaps 1 and 3. Key 8 uses (c + 2) % 6 for the reverse cycle 0, 2, 4.
                    if ((this.cursor & 1) == 0) {
                        this.cursor = (this.cursor + 4) % 6;
                    } else {
                        this.cursor = (this.cursor + 2) % 4;
                    }

                    GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                }
                break;
            case 4:
            case 6:
                if (this.phase == 0) {
                    // Pairs 1 and 2, and 3 and 4, swap sides. Slot 0 has no partner and stays put.
                    if (this.cursor == 1) {
                        this.cursor = 2;
                    } else if (this.cursor == 2) {
                        this.cursor = 1;
                    } else if (this.cursor == 3) {
                        this.cursor = 4;
                    } else if (this.cursor == 4) {
                        this.cursor = 3;
                    }

                    GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                }
                break;
            case 5:
            case 10:
                if (GameCanvas.game.stage.objects[GameCanvas.game.stage.selectedIndex].type == 2) {
                    this.errorTimer = 15;
                    this.errorText = GameStrings.messageTexts[14];
                    return;
                }

                // Confirm does nothing on an empty slot, -1, in either phase.
                if (BattleState.skillSlots[this.playerIndex][this.cursor] > -1) {
                    if (this.phase == 0) {
                        this.phase = 1;
                        this.optionCount = 2;
                        this.subCursor = 0;
                        this.softLabels[0] = GameStrings.itemActionLabels[6];
                        this.softLabels[1] = GameStrings.itemActionLabels[3];
                    } else if (this.phase == 1) {
                        int index;
                        if (this.subCursor == 0) {
                            // look for a stack of the same item that still has room
                            for (index = 0; index < 16 && (BattleState.skillIds[index] != BattleState.skillSlots[this.playerIndex][this.cursor] || BattleState.skillUses[index] >= 99); ++index) {
                            }

                            // The item joins an existing stack. applyStats runs after the slot is
                            // cleared so the character's stats no longer include it.
                            if (index < 16) {
                                BattleState.skillSlots[this.playerIndex][this.cursor] = -1;
                                ++BattleState.skillUses[index];
                                BattleState.applyStats();
                                GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                            } else if (BattleState.skillsFull()) {
                                this.errorTimer = 15;
                                this.errorText = GameStrings.messageTexts[0];
                            } else {
                                // This search runs only when skillsFull returned false. The new
                                // entry goes into the first -1 slot, and its count goes from 0 to
                                // 1.
                                for (index = 0; index < 16 && BattleState.skillIds[index] != -1; ++index) {
                                }

                                BattleState.skillIds[index] = BattleState.skillSlots[this.playerIndex][this.cursor];
                                BattleState.skillSlots[this.playerIndex][this.cursor] = -1;
                                ++BattleState.skillUses[index];
                                BattleState.applyStats();
                                GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                            }
                        }

                        this.phase = 0;
                    }
                }
                break;
            case 8:
                if (this.phase == 0) {
                    if ((this.cursor & 1) == 0) {
                        this.cursor = (this.cursor + 2) % 6;
                    } else {
                        this.cursor = (this.cursor + 2) % 4;
                    }

                    GameCanvas.textPanel.wrap(this.describeSlot(this.playerIndex, this.cursor));
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + 1) % this.optionCount;
                }
                break;
            case 11:
                GameCanvas.transitionTimer = 11;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the shop for mode 4: three rows of GameTables.adjacency[GameScreen.specialId] around
     * the cursor, using the same window and highlight rules as drawSlotList. Below that it draws
     * the price panel, the text panel and the popup.
     */
    private void drawTransfer(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 50);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 88);
        graphics.setClip(0, 0, 208, 208);

        for (int row = 0; row < Math.min(3, GameTables.adjacency[GameScreen.specialId].length); ++row) {
            this.positionRow(GameConstants.LIST_ROWS[row]);
            if ((row != 0 || this.cursor != 0) && (row != 2 || this.cursor != GameTables.adjacency[GameScreen.specialId].length - 1) && (row != 1 || this.cursor == 0 || this.cursor == GameTables.adjacency[GameScreen.specialId].length - 1) && (row != 1 || GameTables.adjacency[GameScreen.specialId].length != 2 || this.cursor != 1)) {
                graphics.setColor(16300112);
            } else {
                graphics.setColor(16300112);
                graphics.fillRect(this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                graphics.setColor(11563072);
            }

            if (this.cursor == 0) {
                this.rowIndex = this.cursor + row;
            } else if (this.cursor == GameTables.adjacency[GameScreen.specialId].length - 1) {
                this.rowIndex = this.cursor - Math.min(2, GameTables.adjacency[GameScreen.specialId].length - 1) + row;
            } else {
                this.rowIndex = this.cursor - 1 + row;
            }

            graphics.drawString(GameStrings.itemNames[GameTables.adjacency[GameScreen.specialId][this.rowIndex]], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart + 2, 17);
        }

        this.positionRow(88);
        // Part 88 shows the cursor item's cost in 5 digits, a glyph, and then BattleState.counter
        // in 7 digits.
        GameUtil.drawNumber(graphics, GameTables.getCost(GameTables.adjacency[GameScreen.specialId][this.cursor]), this.xStart + 4, this.yStart + 4, 5);
        GameUtil.drawDigit(graphics, this.xStart + 44, this.yStart + 4);
        GameUtil.drawNumber(graphics, BattleState.counter, this.xStart + 52, this.yStart + 4, 7);
        graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        if (this.phase == 1) {
            this.drawOptions(graphics);
        }

    }

    /**
     * Mode 4 keys. Keys 2 and 8 cycle through the shop list and refresh the description. Confirm
     * opens a buy/back popup, and its first option buys one unit if counter covers the cost. Key
     * 11 leaves by setting pendingState to -7.
     */
    private void handleBuyKey(int key) {
        switch (key) {
            case 2:
                if (this.phase == 0) {
                    this.cursor = (this.cursor + GameTables.adjacency[GameScreen.specialId].length - 1) % GameTables.adjacency[GameScreen.specialId].length;
                    GameCanvas.textPanel.wrap(this.describeItem(GameTables.adjacency[GameScreen.specialId][this.cursor]));
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                }
                break;
            case 5:
            case 10:
                if (this.phase == 0) {
                    this.phase = 1;
                    this.optionCount = 2;
                    this.subCursor = 0;
                    this.softLabels[0] = GameStrings.itemActionLabels[4];
                    this.softLabels[1] = GameStrings.itemActionLabels[3];
                } else if (this.phase == 1) {
                    if (this.subCursor == 0) {
                        // Too little counter shows messageTexts[2], and nothing is added.
                        if (BattleState.counter < GameTables.getCost(GameTables.adjacency[GameScreen.specialId][this.cursor])) {
                            this.errorTimer = 15;
                            this.errorText = GameStrings.messageTexts[2];
                        } else if (BattleState.addSkill(GameTables.adjacency[GameScreen.specialId][this.cursor])) {
                            BattleState.counter -= GameTables.getCost(GameTables.adjacency[GameScreen.specialId][this.cursor]);
                        } else {
                            this.errorTimer = 15;
                            this.errorText = GameStrings.messageTexts[0];
                        }
                    }

                    this.phase = 0;
                }
                break;
            case 8:
                if (this.phase == 0) {
                    this.cursor = (this.cursor + 1) % GameTables.adjacency[GameScreen.specialId].length;
                    GameCanvas.textPanel.wrap(this.describeItem(GameTables.adjacency[GameScreen.specialId][this.cursor]));
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                }
                break;
            case 11:
                GameCanvas.pendingState = -7;
                break;
            default:
                break;
        }

    }

    /**
     * Sell view for mode 5. It reuses drawSlotList and adds part 88 with the sale price, the glyph
     * and the counter. drawSlotList has already drawn the popup in phase 1, and it is drawn again
     * here so it ends up above the price panel.
     */
    private void drawSlotDetail(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawSlotList(graphics);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 88);
        this.positionRow(88);
        // items sell for a quarter of their price
        GameUtil.drawNumber(graphics, GameTables.getCost(BattleState.skillIds[this.cursor]) >> 2, this.xStart + 4, this.yStart + 4, 5);
        GameUtil.drawDigit(graphics, this.xStart + 44, this.yStart + 4);
        GameUtil.drawNumber(graphics, BattleState.counter, this.xStart + 52, this.yStart + 4, 7);
        if (this.phase == 1) {
            this.drawOptions(graphics);
        }

    }

    /**
     * Mode 5 keys. Keys 2 and 8 cycle the bag rows. Confirm opens a sell/back popup, and its first
     * option sells one unit for a quarter of its cost. Key 11 leaves by setting pendingState to
     * -7.
     */
    private void handleSellKey(int key) {
        switch (key) {
            case 2:
                if (this.phase == 0) {
                    if (this.slotCount > 0) {
                        this.cursor = (this.cursor + this.slotCount - 1) % this.slotCount;
                        GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.slotOrder[this.cursor]]));
                    }
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                }
                break;
            case 5:
            case 10:
                if (this.slotCount > 0) {
                    if (this.phase == 0) {
                        // Items above 55 cannot be sold, except id 61, and get messageTexts[25].
                        if (BattleState.skillIds[this.slotOrder[this.cursor]] > 55 && BattleState.skillIds[this.slotOrder[this.cursor]] != 61) {
                            this.errorTimer = 15;
                            this.errorText = GameStrings.messageTexts[25];
                        } else {
                            this.phase = 1;
                            this.optionCount = 2;
                            this.subCursor = 0;
                            this.softLabels[0] = GameStrings.itemActionLabels[5];
                            this.softLabels[1] = GameStrings.itemActionLabels[3];
                        }
                    } else if (this.phase == 1) {
                        if (this.subCursor == 0) {
                            // One unit at a time. A cost of 120 adds 120 >> 2 = 30, and a stack of
                            // 3 drops to 2.
                            BattleState.counter += GameTables.getCost(BattleState.skillIds[this.slotOrder[this.cursor]]) >> 2;
                            --BattleState.skillUses[this.slotOrder[this.cursor]];
                            // When the stack runs out, the slot is cleared and prepareLayout
                            // compacts the bag. That rebuilds slotOrder and moves the cursor to
                            // the new last row if it was past the end.
                            if (BattleState.skillUses[this.slotOrder[this.cursor]] <= 0) {
                                BattleState.skillIds[this.slotOrder[this.cursor]] = -1;
                                GameCanvas.textPanel.wrap(" ");
                                if (this.cursor == BattleState.lastIndex) {
                                    BattleState.lastIndex = -1;
                                }
                                this.prepareLayout();
                            }
                        }

                        this.phase = 0;
                    }
                }
                break;
            case 8:
                if (this.phase == 0) {
                    if (this.slotCount > 0) {
                        this.cursor = (this.cursor + 1) % this.slotCount;
                        GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.slotOrder[this.cursor]]));
                    }
                } else if (this.phase == 1) {
                    this.subCursor = (this.subCursor + 1) % this.optionCount;
                }
                break;
            case 11:
                GameCanvas.pendingState = -7;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the task queue for mode 6: five rows from TASK_ROWS with the cursor row filled, and
     * the text panel below. An empty queue shows the last logEntries string centered in part 50
     * instead.
     */
    private void drawRewardList(Graphics graphics) {
        this.drawIconAt(graphics, GameCanvas.layoutMode, 50);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        graphics.setClip(0, 0, 208, 208);
        graphics.setFont(GameCanvas.largeFont);
        graphics.setColor(16300112);
        if (BattleState.queueSize == 0) {
            this.positionRow(50);
            graphics.drawString(GameStrings.logEntries[GameStrings.logEntries.length - 1], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart + (this.atlas.getPartY(0, this.regionId, 0, this.partIdx) >> 1), 33);
        } else {
            for (int i = 0; i < 5; ++i) {
                this.positionRow(GameConstants.TASK_ROWS[i]);
                if (this.cursor != i) {
                    graphics.setColor(16300112);
                } else {
                    graphics.setColor(16300112);
                    graphics.fillRect(this.xStart, this.yStart, this.atlas.getPartX(0, this.regionId, 0, this.partIdx), this.atlas.getPartY(0, this.regionId, 0, this.partIdx));
                    graphics.setColor(11563072);
                }

                // Entries of -1 leave their row empty but still highlightable.
                if (BattleState.queue[i] != -1) {
                    graphics.drawString(GameStrings.logEntries[BattleState.queue[i]], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
                }
            }

            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        }

    }

    /**
     * Mode 6 keys. Keys 2 and 8 cycle cursor within queueSize. Confirm opens the chosen task in
     * mode 7. Key 11 starts the exit.
     */
    private void handleRewardKey(int key) {
        switch (key) {
            case 2:
                if (BattleState.queueSize > 0) {
                    this.cursor = (this.cursor + BattleState.queueSize - 1) % BattleState.queueSize;
                    // With a single entry the cursor cannot move, so the text set by prepareLayout
                    // is kept.
                    if (BattleState.queueSize != 1) {
                        GameCanvas.textPanel.wrap(this.describeNode(BattleState.queue[this.cursor]));
                    }
                }
                break;
            case 5:
            case 10:
                if (BattleState.queueSize > 0) {
                    // selectedItem must be set before prepareLayout, because the mode 7 branch
                    // reads it for the message box and the required item.
                    this.selectedItem = BattleState.queue[this.cursor];
                    this.mode = 7;
                    this.prepareLayout();
                }
                break;
            case 8:
                if (BattleState.queueSize > 0) {
                    this.cursor = (this.cursor + 1) % BattleState.queueSize;
                    if (BattleState.queueSize != 1) {
                        GameCanvas.textPanel.wrap(this.describeNode(BattleState.queue[this.cursor]));
                    }
                }
                break;
            case 11:
                GameCanvas.transitionTimer = 11;
                break;
            default:
                break;
        }

    }

    /**
     * Draws the task detail for mode 7: the description at part 50, a fixed label at part 54,
     * amount at part 58 and durationMs at part 56. Tasks of kind 2 or 3 add a line with the first
     * required item and its level, plus the text panel. The popup shows in phases 1 and 2.
     */
    private void drawReward(Graphics graphics) {
        this.drawIconAt(graphics, GameCanvas.layoutMode, 50);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 56);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 58);
        graphics.setClip(0, 0, 208, 208);
        graphics.setFont(GameCanvas.largeFont);
        graphics.setColor(16300112);
        this.positionRow(50);
        this.messageBox.drawLine(graphics, this.xStart, this.yStart, 16300112, 0);
        this.positionRow(54);
        graphics.drawString("\u5956\u52b1", this.xStart + 2, this.yStart, 20);
        this.positionRow(58);
        GameUtil.drawNumber(graphics, UnitTable.nodes[this.selectedItem].amount, this.xStart + 8, this.yStart + 4, 5);
        this.positionRow(56);
        GameUtil.drawNumber(graphics, UnitTable.nodes[this.selectedItem].durationMs, this.xStart + 8, this.yStart + 4, 5);
        if (UnitTable.nodes[this.selectedItem].kind == 2 || UnitTable.nodes[this.selectedItem].kind == 3) {
            graphics.setClip(0, 0, 208, 208);
            this.positionRow(55);
            graphics.drawString(new StringBuffer().append("\u7269\u54c1:").append(GameStrings.itemNames[UnitTable.nodes[this.selectedItem].requiredNodes[0]]).append("[").append(UnitTable.nodes[this.selectedItem].requiredLevels[0]).append("]").toString(), this.xStart + 2, this.yStart, 20);
            this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        }

        if (this.phase == 1 || this.phase == 2) {
            this.drawOptions(graphics);
        }

    }

    /**
     * Mode 7 keys. Confirm opens a two-option popup whose first label depends on where the screen
     * was opened from and on the task status. The first option then uses the task, consumes it, or
     * asks a second yes/no question before cancelling it. Key 11 goes back to mode 6, or leaves
     * with pendingState -7.
     */
    private void handleConfirmKey(int key) {
        switch (key) {
            case 2:
                if (this.phase == 1 || this.phase == 2) {
                    this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                }
                break;
            case 5:
            case 10:
                if (this.phase == 0) {
                    this.phase = 1;
                    this.optionCount = 2;
                    // Opened from state -7, status 1 offers label 7 and status 3 offers label 8.
                    // Any other case offers label 9, which leads to the cancel question.
                    if (this.game.previousState == -7 && UnitTable.nodes[this.selectedItem].status == 1) {
                        this.softLabels[0] = GameStrings.itemActionLabels[7];
                    } else if (this.game.previousState == -7 && UnitTable.nodes[this.selectedItem].status == 3) {
                        this.softLabels[0] = GameStrings.itemActionLabels[8];
                    } else {
                        this.softLabels[0] = GameStrings.itemActionLabels[9];
                    }
                    this.softLabels[1] = GameStrings.itemActionLabels[3];
                } else if (this.phase == 1) {
                    if (this.subCursor == 0) {
                        // Use and consume both end by setting pendingState to -7. consumeItem also
                        // gets the current cursor.
                        if (this.game.previousState == -7 && UnitTable.nodes[this.selectedItem].status == 1) {
                            GameCanvas.game.useItem(this.selectedItem);
                            GameCanvas.pendingState = -7;
                        } else if (this.game.previousState == -7 && UnitTable.nodes[this.selectedItem].status == 3) {
                            GameCanvas.game.consumeItem(this.selectedItem, this.cursor);
                            GameCanvas.pendingState = -7;
                        } else {
                            // Second step. The message box switches to hintTexts[16] and subCursor
                            // starts on the second choice.
                            this.phase = 2;
                            this.optionCount = 2;
                            this.subCursor = 1;
                            this.softLabels[0] = "\u662f";
                            this.softLabels[1] = "\u5426";
                            this.messageBox.wrap(GameStrings.hintTexts[16]);
                        }
                    } else if (this.game.previousState == -7 && (UnitTable.nodes[this.selectedItem].status == 1 || UnitTable.nodes[this.selectedItem].status == 3)) {
                        GameCanvas.pendingState = -7;
                    } else {
                        this.phase = 0;
                    }
                } else if (this.phase == 2) {
                    if (this.subCursor == 0) {
                        // Cancel confirmed: the task is cancelled and the view returns to the
                        // list. prepareLayout runs first and resets cursor to 0, since neither
                        // mode nor lastMode is 8 on this path. selectedItem is then read from
                        // queue[0].
                        GameCanvas.game.cancelItem(this.selectedItem);
                        this.mode = 6;
                        this.prepareLayout();
                        this.selectedItem = BattleState.queue[this.cursor];
                        this.errorTimer = 15;
                        this.errorText = GameStrings.messageTexts[18];
                    } else {
                        // Declining goes back to step 1 with the cancel label and restores the
                        // task description in the message box.
                        this.phase = 1;
                        this.optionCount = 2;
                        this.subCursor = 1;
                        this.softLabels[0] = GameStrings.itemActionLabels[9];
                        this.softLabels[1] = GameStrings.itemActionLabels[3];
                        this.messageBox.wrap(GameStrings.taskDescriptions[this.selectedItem]);
                    }
                }
                break;
            case 8:
                if (this.phase == 1 || this.phase == 2) {
                    this.subCursor = (this.subCursor + 1) % this.optionCount;
                }
                break;
            case 11:
                // Back goes to the list unless the screen was opened from state -7 for a task with
                // status 1 or 3. In that case it returns to that state.
                if (this.game.previousState != -7 || UnitTable.nodes[this.selectedItem].status != 1 && UnitTable.nodes[this.selectedItem].status != 3) {
                    this.mode = 6;
                    this.prepareLayout();
                } else {
                    GameCanvas.pendingState = -7;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the mode 8 dialog: message box preview at part 50, the text panel at the position
     * stored in prepareLayout, and the popup, which is always open in this mode.
     */
    private void drawConfirm(Graphics graphics) {
        graphics.setFont(GameCanvas.largeFont);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 50);
        this.messageBox.drawLine(graphics, this.xStart, this.yStart, 16300112, 0);
        this.drawIconAt(graphics, GameCanvas.layoutMode, 59);
        GameCanvas.textPanel.drawLine(graphics, this.clipX, this.clipY, 16300112, 0);
        this.drawOptions(graphics);
    }

    /**
     * Mode 8 keys for the two dialogs opened from the bag. In the character dialog, keys 2 and 8
     * change the previewed character, and confirm equips or applies the item to that character. In
     * the yes/no dialog, confirm with the first choice removes the whole stack. Every exit goes
     * back to mode 1 through prepareLayout.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case 2:
                this.subCursor = (this.subCursor + this.optionCount - 1) % this.optionCount;
                // The preview refreshes only in the character dialog, and not while the back
                // entry, itemActionLabels[3], is highlighted.
                if (this.softLabels[0] == GameStrings.characterNames[0] && this.softLabels[this.subCursor] != GameStrings.itemActionLabels[3]) {
                    if (BattleState.skillIds[this.cursor] < 46) {
                        this.messageBox.wrap(this.describeSlot((byte) this.subCursor, this.targetSlot));
                    } else if (BattleState.skillIds[this.cursor] < 52) {
                        if (BattleState.skillIds[this.cursor] < 49) {
                            this.messageBox.wrap(this.describeSlotAction(this.subCursor));
                        } else {
                            this.messageBox.wrap(this.describeSlotStats(this.subCursor));
                        }
                    } else {
                        this.messageBox.wrap(this.describeStat(this.subCursor, (byte) (BattleState.skillIds[this.cursor] - 52)));
                    }
                }
                break;
            case 5:
            case 10:
                if (this.softLabels[0] == GameStrings.characterNames[0]) {
                    // Picking the back entry only returns to the list.
                    if (this.softLabels[this.subCursor] != GameStrings.itemActionLabels[3]) {
                        if (BattleState.skillIds[this.cursor] < 46) {
                            int[] flags = GameTables.getUnitFlags(BattleState.skillIds[this.cursor]);
                            // A character value of 2 fits anyone, so it is replaced by the chosen
                            // character before the check.
                            if (flags[4] == 2) {
                                flags[4] = this.subCursor;
                            }

                            // Equipment for the other character shows messageTexts[10] and keeps
                            // the dialog open.
                            if (flags[4] != this.subCursor) {
                                this.errorTimer = 15;
                                this.errorText = GameStrings.messageTexts[10];
                            } else {
                                // The same item already in that slot only shows messageTexts[11].
                                if (BattleState.skillIds[this.cursor] == BattleState.skillSlots[flags[4]][flags[5]]) {
                                    this.errorTimer = 15;
                                    this.errorText = GameStrings.messageTexts[11];
                                } else {
                                    int index;
                                    // The four cases depend on whether the stack has more than one
                                    // unit and whether the slot is occupied. The item that comes
                                    // out of the slot either joins a stack with room (below 99),
                                    // takes a free slot, or takes the emptied bag slot.
                                    if (BattleState.skillUses[this.cursor] > 1 && BattleState.skillSlots[flags[4]][flags[5]] != -1) {
                                        // In a full bag a stack of 2 or more keeps its slot, so
                                        // the unequipped item can only join an existing stack. If
                                        // none has room, messageTexts[0] is shown and nothing
                                        // changes.
                                        if (BattleState.skillsFull()) {
                                            for (index = 0; index < 16 && (BattleState.skillIds[index] != BattleState.skillSlots[flags[4]][flags[5]] || BattleState.skillUses[index] >= 99); ++index) {
                                            }

                                            if (index < 16) {
                                                BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                                --BattleState.skillUses[this.cursor];
                                                ++BattleState.skillUses[index];
                                                this.errorTimer = 15;
                                                this.errorText = GameStrings.messageTexts[11];
                                            } else {
                                                this.errorTimer = 15;
                                                this.errorText = GameStrings.messageTexts[0];
                                            }
                                        } else {
                                            // With free space, one unit leaves the stack. The
                                            // unequipped item then goes to a matching stack, or to
                                            // the first empty slot with a count of 1.
                                            --BattleState.skillUses[this.cursor];

                                            for (index = 0; index < 16 && (BattleState.skillIds[index] != BattleState.skillSlots[flags[4]][flags[5]] || BattleState.skillUses[index] >= 99); ++index) {
                                            }

                                            if (index < 16) {
                                                BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                                ++BattleState.skillUses[index];
                                            } else {
                                                for (index = 0; index < 16 && BattleState.skillIds[index] != -1; ++index) {
                                                }

                                                // The value swapSkill returns is written into the
                                                // free bag slot.
                                                BattleState.skillIds[index] = BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                                BattleState.skillUses[index] = 1;
                                            }

                                            this.errorTimer = 15;
                                            this.errorText = GameStrings.messageTexts[11];
                                        }
                                    } else if (BattleState.skillUses[this.cursor] == 1 && BattleState.skillSlots[flags[4]][flags[5]] == -1) {
                                        BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                        BattleState.skillIds[this.cursor] = -1;
                                        BattleState.skillUses[this.cursor] = 0;
                                        this.errorTimer = 15;
                                        this.errorText = GameStrings.messageTexts[11];
                                    } else if (BattleState.skillUses[this.cursor] == 1) {
                                        for (index = 0; index < 16 && (BattleState.skillIds[index] != BattleState.skillSlots[flags[4]][flags[5]] || BattleState.skillUses[index] >= 99); ++index) {
                                        }

                                        if (index < 16) {
                                            BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                            ++BattleState.skillUses[index];
                                            BattleState.skillIds[this.cursor] = -1;
                                            BattleState.skillUses[this.cursor] = 0;
                                        } else {
                                            BattleState.skillIds[this.cursor] = BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                        }

                                        this.errorTimer = 15;
                                        this.errorText = GameStrings.messageTexts[11];
                                    } else {
                                        BattleState.swapSkill(this.subCursor, BattleState.skillIds[this.cursor]);
                                        --BattleState.skillUses[this.cursor];
                                        this.errorTimer = 15;
                                        this.errorText = GameStrings.messageTexts[11];
                                    }
                                }

                                // Back to the list. prepareLayout compacts the bag, and the cursor
                                // survives because lastMode is 8.
                                this.mode = 1;
                                this.prepareLayout();
                            }
                        } else {
                            // Items 46 and up go through applyUpgrade for the chosen character and
                            // use up one unit. An emptied slot is cleared, along with the mark if
                            // lastIndex pointed at it.
                            GameTables.applyUpgrade((byte) this.subCursor, BattleState.skillIds[this.cursor]);
                            --BattleState.skillUses[this.cursor];
                            if (BattleState.skillUses[this.cursor] <= 0) {
                                BattleState.skillIds[this.cursor] = -1;
                                if (this.cursor == BattleState.lastIndex) {
                                    BattleState.lastIndex = -1;
                                }
                            }

                            this.mode = 1;
                            this.prepareLayout();
                        }

                        // Runs after prepareLayout has compacted the bag, so the text shows
                        // whatever now sits at the cursor.
                        GameCanvas.textPanel.wrap(this.describeItem(BattleState.skillIds[this.cursor]));
                    } else {
                        this.mode = 1;
                        this.prepareLayout();
                    }
                } else if (this.subCursor == 0) {
                    BattleState.skillUses[this.cursor] = 0;
                    BattleState.skillIds[this.cursor] = -1;
                    GameCanvas.textPanel.wrap(" ");
                    if (this.cursor == BattleState.lastIndex) {
                        BattleState.lastIndex = -1;
                    }

                    this.mode = 1;
                    this.prepareLayout();
                } else {
                    this.mode = 1;
                    this.prepareLayout();
                }
                break;
            case 8:
                this.subCursor = (this.subCursor + 1) % this.optionCount;
                if (this.softLabels[0] == GameStrings.characterNames[0] && this.softLabels[this.subCursor] != GameStrings.itemActionLabels[3]) {
                    if (BattleState.skillIds[this.cursor] < 46) {
                        this.messageBox.wrap(this.describeSlot((byte) this.subCursor, this.targetSlot));
                    } else if (BattleState.skillIds[this.cursor] < 52) {
                        if (BattleState.skillIds[this.cursor] < 49) {
                            this.messageBox.wrap(this.describeSlotAction(this.subCursor));
                        } else {
                            this.messageBox.wrap(this.describeSlotStats(this.subCursor));
                        }
                    } else {
                        this.messageBox.wrap(this.describeStat(this.subCursor, (byte) (BattleState.skillIds[this.cursor] - 52)));
                    }
                }
                break;
            case 11:
                this.mode = 1;
                this.prepareLayout();
                break;
            default:
                break;
        }

    }

    /**
     * Entry point for showing the screen in a given mode. Modes 2 and 3 use GameCanvas
     * subSelected, or 0 when it is -1. Other modes use BattleState.currentSide. lastMode is set to
     * -1 so the next paint redraws the map, and any old error message is cleared.
     */
    public void setMode(int mode) {
        this.mode = mode;
        this.lastMode = -1;
        if (mode != 3 && mode != 2) {
            this.playerIndex = BattleState.currentSide;
        } else if (this.game.subSelected == -1) {
            this.playerIndex = 0;
        } else {
            this.playerIndex = this.game.subSelected;
        }

        this.errorTimer = 0;
        this.prepareLayout();
    }

    /**
     * Called once per tick. With textStartX 30 and textWidth 60, scrollX falls from 104 in steps
     * of 2. At -32, -32 + 60 = 28 < 30, so it jumps back to 30.
     */
    public void tickTimers() {
        // scroll the title text to the left and wrap around
        this.scrollX -= 2;
        if (this.scrollX + this.textWidth < this.textStartX) {
            this.scrollX = this.textStartX;
        }

        if (this.errorTimer > 0) {
            --this.errorTimer;
        }

    }

    /**
     * Draws one frame: black background, the map on the first frame of a mode, the mode's page,
     * the region frame, mode-specific headers, the scrolling hint, any error message, and the
     * animated soft key icons.
     */
    public void paint(Graphics graphics) {
        // Nothing is drawn, not even the background, while GameCanvas.currentState differs from
        // pendingState.
        if (GameCanvas.currentState != GameCanvas.pendingState) {
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        // paintMap runs only on the first frame after a mode change. lastMode is updated further
        // down in this method.
        if (this.lastMode != this.mode) {
            GameCanvas.game.paintMap(graphics);
        }

        this.drawIconAt(graphics, GameCanvas.slotType, 43);
        switch (this.mode) {
            case 0:
                this.drawAttributes(graphics);
                break;
            case 1:
                this.drawSlotList(graphics);
                break;
            case 2:
                this.drawPickList(graphics);
                break;
            case 3:
                this.drawMenu(graphics);
                break;
            case 4:
                this.drawTransfer(graphics);
                break;
            case 5:
                this.drawSlotDetail(graphics);
                break;
            case 6:
                this.drawRewardList(graphics);
                break;
            case 7:
                this.drawReward(graphics);
                break;
            case 8:
                this.drawConfirm(graphics);
                break;
            default:
                break;
        }

        // The region frame is drawn after the page, on top of its panels.
        this.atlas.drawFrame(graphics, 104, 104, 0, this.regionId, 0);
        int percent;
        if (this.mode == 6) {
            this.positionRow(53);
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(16300112);
            // Integer percentage of params[8] out of 20. For example, 7 gives 700 / 20 = 35%.
            percent = UnitTable.params[8] * 100 / 20;
            graphics.drawString(new StringBuffer().append(percent).append("%").toString(), this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
        }

        if (this.mode == 7) {
            this.positionRow(53);
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(16300112);
            graphics.drawString(GameStrings.logEntries[this.selectedItem], this.xStart + (this.atlas.getPartX(0, this.regionId, 0, this.partIdx) >> 1), this.yStart, 17);
        }

        // Clips to the hint strip so the scrolling text is cut at textStartX and rightEdge.
        graphics.setClip(this.textStartX, 0, this.rightEdge - this.textStartX, 208);
        graphics.setColor(16300112);
        graphics.setFont(GameCanvas.largeFont);
        graphics.drawString(GameStrings.controlHints[this.mode], this.scrollX, this.scrollY, 36);
        // Once the first copy ends inside the strip, a second copy follows right behind it so the
        // line appears continuous.
        if (this.scrollX + this.textWidth < this.rightEdge) {
            graphics.drawString(GameStrings.controlHints[this.mode], this.scrollX + this.textWidth, this.scrollY, 36);
        }

        if (this.errorTimer > 0) {
            GameUtil.drawCenteredText(graphics, this.errorText, GameCanvas.largeFont);
        }

        if (this.lastMode != this.mode) {
            this.lastMode = this.mode;
        }

        if (this.mode != 0 && this.mode != 2) {
            // The confirm icon shows only when confirm would do something. That excludes modes 0
            // and 2, a stage object of type 2, an empty equipment slot in mode 3, an empty bag row
            // in mode 1 and an empty queue in mode 6.
            if (GameCanvas.game.stage.objects[GameCanvas.game.stage.selectedIndex].type != 2 && (this.mode != 3 || BattleState.skillSlots[this.playerIndex][this.cursor] > -1) && (this.mode != 1 || BattleState.skillIds[this.cursor] > -1) && (this.mode != 6 || BattleState.queueSize > 0)) {
                graphics.setClip(24, 192, 16, 12);
                // The 16-by-12 clip shows one half of a two-frame image. (frameCounter >> 1) % 2
                // moves the image 16 pixels left every other pair of frames.
                graphics.drawImage(GameCanvas.okImage, 24 - (GameCanvas.frameCounter >> 1) % 2 * 16, 192, 20);
            }
        }

        // The back icon is always drawn, with the same two-frame animation.
        graphics.setClip(168, 192, 16, 12);
        graphics.drawImage(GameCanvas.backImage, 168 - (GameCanvas.frameCounter >> 1) % 2 * 16, 192, 20);
    }

    /**
     * Sends a key code to the handler for the current mode. Codes that a handler does not list are
     * ignored.
     */
    public void handleKey(int key) {
        switch (this.mode) {
            case 0:
                this.handleIdleKey(key);
                break;
            case 1:
                this.handleSlotKey(key);
                break;
            case 2:
                this.handleCountKey(key);
                break;
            case 3:
                this.handlePlaceKey(key);
                break;
            case 4:
                this.handleBuyKey(key);
                break;
            case 5:
                this.handleSellKey(key);
                break;
            case 6:
                this.handleRewardKey(key);
                break;
            case 7:
                this.handleConfirmKey(key);
                break;
            case 8:
                this.handleDialogKey(key);
                break;
            default:
                break;
        }

    }
}
