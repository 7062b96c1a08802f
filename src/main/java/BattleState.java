/**
 * Holds the static state of two sides, indexed 0 and 1: levels and experience, hit and magic
 * points, base stats with bonuses, five equipped skill slots per side, and a shared 16-entry
 * inventory of skill ids with use counts. initState must run first to allocate the arrays, and
 * startBattle then needs player set, because it fills every slot, derives stats and copies the
 * active side's values onto player. recalcStats turns a side's level and bonuses into stats and
 * maximum points. applyStats adds the table values of the active side's equipped skills and writes
 * the totals to player. nextTurn and swapSide call it again after a change, and levelUp does so
 * only when the leveled side is active.
 */
public class BattleState {

	public static final byte SLOT_COUNT = 2;

	/**
	 * Number of equipped skill slots per side; the calc methods loop a literal five slots, so they
	 * match this only while it stays 5.
	 */
	public static final byte MAX_DEPTH = 5;

	/**
	 * Length of both skillIds and skillUses, so one index addresses one inventory entry in each.
	 */
	public static final byte HAND_SIZE = 16;

	/**
	 * Length of queue.
	 */
	public static final byte SLOT_LIMIT = 5;

	public static final byte PHASE_IDLE = 0;
	public static final byte PHASE_ACTIVE = 1;
	public static final byte PHASE_DONE = 2;

	public static final byte MODE_FIRST = 0;
	public static final byte MODE_SECOND = 1;	
	public static final byte MODE_THIRD = 2;
	public static final byte MODE_FOURTH = 3;
	public static final byte MODE_FIFTH = 4;

	public static final byte LEVEL_ZERO = 0;
	public static final byte LEVEL_ONE = 1;
	public static final byte LEVEL_TWO = 2;
	public static final byte LEVEL_THREE = 3;
	public static final byte LEVEL_FOUR = 4;
	public static final byte LEVEL_FIVE = 5;

	public static final byte KIND_ZERO = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;

	public static final byte KIND_FINAL = 3;
	public static final byte KIND_LIMIT = 3;

	public static MapObject player;
	public static byte currentSide;

	public static boolean dirtyFlag = false;

	/**
	 * When true, side 1 gets player.flashCount 1 on activation instead of 0.
	 */
	public static boolean autoMode = true;

	/**
	 * Current level per side; levelUp stops raising it at 40 and assigns it through a byte cast.
	 */
	public static byte[] levels;

	/**
	 * Experience still needed for the next level; levelUp advances while it is zero or below and
	 * then adds the cube of the new level.
	 */
	public static int[] levelXp;

	public static int[] hpValues;
	public static int[] maxHpValues;

	public static int[] mpValues;
	public static int[] maxMpValues;

	public static byte[] attackValues;

	public static byte[] defenseValues;

	public static byte[] speedValues;

	public static byte[] magicValues;

	/**
	 * Added directly into the per-side formulas in recalcStats.
	 */
	public static byte[] attackBonus;
	public static byte[] defenseBonus;
	public static byte[] speedBonus;
	public static byte[] magicBonus;

	/**
	 * Equipped skill ids indexed by side and slot, with -1 for an empty slot; swapSkill picks the
	 * cell from table entries 4 and 5 of a skill.
	 */
	public static short[][] skillSlots;

	/**
	 * Inventory skill ids, with -1 marking a free entry; the same id may appear in several
	 * entries.
	 */
	public static short[] skillIds;

	/**
	 * Use count of the inventory entry at the same index; addSkill stacks up to 99 before opening
	 * a new entry.
	 */
	public static byte[] skillUses;

	public static byte lastIndex;

	/**
	 * Copied to player.touchMode for the active side; startBattle sets both to -1 and levelUp sets
	 * 0 when a side reaches level 5.
	 */
	public static byte[] statusFlags;

	public static byte[][] skillTable;

	/**
	 * Entries of -1 are empty; compactQueue moves the valid ones to the front and counts them into
	 * queueSize.
	 */
	public static int[] queue;

	public static int queueSize;

	public static int counter;
	/**
	 * While above zero, applyStats doubles player.health and player.lastGroup; startBattle and
	 * nextTurn reset it to 0.
	 */
	public static int pendingHits;

	/**
	 * Allocates every array at its fixed size and clears player, so a player must be assigned
	 * before startBattle; skillTable gets row 0 as 0, 1, 2 and row 1 as 3, 4, 5.
	 */
	public static void initState() {
		player = null;
		currentSide = 0;
		counter = 0;
		levels = new byte[SLOT_COUNT];
		levelXp = new int[SLOT_COUNT];
		hpValues = new int[SLOT_COUNT];
		maxHpValues = new int[SLOT_COUNT];
		mpValues = new int[SLOT_COUNT];
		maxMpValues = new int[SLOT_COUNT];
		statusFlags = new byte[SLOT_COUNT];
		skillTable = new byte[SLOT_COUNT][];
		skillTable[0] = new byte[3];
		skillTable[1] = new byte[3];
		skillTable[0][0] = 0;
		skillTable[0][1] = 1;
		skillTable[0][2] = 2;
		skillTable[1][0] = 3;
		skillTable[1][1] = 4;
		skillTable[1][2] = 5;
		queue = new int[SLOT_LIMIT];
		attackValues = new byte[SLOT_COUNT];
		defenseValues = new byte[SLOT_COUNT];
		speedValues = new byte[SLOT_COUNT];
		magicValues = new byte[SLOT_COUNT];
		attackBonus = new byte[SLOT_COUNT];
		defenseBonus = new byte[SLOT_COUNT];
		speedBonus = new byte[SLOT_COUNT];
		magicBonus = new byte[SLOT_COUNT];
		skillSlots = new short[SLOT_COUNT][MAX_DEPTH];
		skillIds = new short[HAND_SIZE];
		skillUses = new byte[HAND_SIZE];
	}

	/**
	 * Starts side 0 at level 1 and side 1 at level 4, so their experience thresholds are cube(1) =
	 * 8 and cube(4) = 125.
	 */
	public static void startBattle() {
		levels[0] = LEVEL_ONE;
		levels[1] = LEVEL_FOUR;
		levelXp[0] = cube(levels[0]);
		levelXp[1] = cube(levels[1]);
		for (int i = 0; i < SLOT_COUNT; i++) {
			for (int i2 = 0; i2 < MAX_DEPTH; i2++) {
				skillSlots[i][i2] = -1;
			}
		}
		for (int i = 0; i < HAND_SIZE; i++) {
			skillIds[i] = -1;
			skillUses[i] = 0;
		}
		pendingHits = 0;
		queueSize = 0;
		for (int i = 0; i < SLOT_LIMIT; i++) {
			queue[i] = -1;
		}
		statusFlags[0] = -1;
		statusFlags[1] = -1;
		player.subState = 6;
		player.flashCount = 0;
		lastIndex = -1;
		dirtyFlag = false;
		// Both sides are recalculated before applyStats and before hit and magic points are
		// filled, because those read the maximums that recalcStats writes.
		recalcStats((byte) 1);
		recalcStats((byte) 0);
		currentSide = 0;
		applyStats();
		hpValues[0] = maxHpValues[0];
		mpValues[0] = maxMpValues[0];
		hpValues[1] = maxHpValues[1];
		mpValues[1] = maxMpValues[1];
		// The active side's current and maximum hit points travel through player.savedWait and
		// player.maxWait; swapSide later reads savedWait back.
		player.savedWait = hpValues[currentSide];
		player.maxWait = maxHpValues[currentSide];
		player.touchMode = statusFlags[currentSide];
	}

	/**
	 * Sets the player type and sub-state for the active side, recalculates the inactive side, then
	 * the active side, then pushes the active side's values to player.
	 */
	public static void nextTurn() {
		if (currentSide == 0) {
			player.setType((short) MODE_FIRST);
			player.subState = 6;
			player.flashCount = 0;
			recalcStats((byte) 1);
		} else if (currentSide == 1) {
			player.setType((short) MODE_SECOND);
			player.subState = 7;
			if (autoMode) {
				player.flashCount = 1;
			} else {
				player.flashCount = 0;
			}
			recalcStats((byte) 0);
		}
		recalcStats(currentSide);
		applyStats();
		player.scale = levels[currentSide];
		player.savedWait = hpValues[currentSide];
		player.maxWait = maxHpValues[currentSide];
		player.touchMode = statusFlags[currentSide];
		pendingHits = 0;
	}

	public static boolean swapSide() {
		// Stores the leaving side's hit points from player first, so damage taken while active
		// survives the switch.
		hpValues[currentSide] = player.savedWait;
		if (currentSide == 0) {
			currentSide = 1;
			// On map 46, switching to side 1 releases image set 1 instead of 0, and switching back
			// to side 0 changes no images.
			if( GameScreen.mapId != 46 ){
				player.level.releaseImages((short) 0);
				player.level.preloadImages((short) 1);
			}else{
				player.level.releaseImages((short) 1);
				player.level.preloadImages((short) 1);
			}
			player.setType((short) 1);
			player.subState = 7;
			if (autoMode) {
				player.flashCount = 1;
			} else {
				player.flashCount = 0;
			}
		} else if (currentSide == 1) {
			currentSide = 0;
			if( GameScreen.mapId != 46 ){
				player.level.releaseImages((short) 1);
				player.level.preloadImages((short) 0);
			}
			player.setType((short) 0);
			player.subState = 6;
			player.flashCount = 0;
		}
		applyStats();
		player.savedWait = hpValues[currentSide];
		player.maxWait = maxHpValues[currentSide];
		player.touchMode = statusFlags[currentSide];
		player.scale = levels[currentSide];

		return true;
	}

	/**
	 * Returns true only when no inventory entry holds -1.
	 */
	public static boolean skillsFull() {
		for (int i = 0; i < HAND_SIZE; i++) {
			if (skillIds[i] == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Table entry 4 names the side a skill fits, with 2 meaning either side, in which case the
	 * requested type is used; entry 5 is the slot. On a fit, returns the id that was in the slot
	 * (-1 if empty) and reapplies stats; otherwise returns skillId itself, so callers can compare
	 * result and argument.
	 */
	public static short swapSkill(int type, short skillId) {
		int[] skillInfo = GameTables.getUnitFlags(skillId);
		short oldSkill = skillId;
		if (skillInfo[4] == 2) {
			skillInfo[4] = type;
		}
		if (type == skillInfo[4]) {
			oldSkill = skillSlots[skillInfo[4]][skillInfo[5]];
			skillSlots[skillInfo[4]][skillInfo[5]] = skillId;
			applyStats();
		}
		return oldSkill;
	}

	/**
	 * First stacks onto any entry with the same id whose count is below 99; failing that, takes
	 * the first -1 entry with count 1, or returns false when none is free. For example, if id 7
	 * sits only in an entry with 99 uses, a new entry for 7 opens.
	 */
	public static boolean addSkill(short skillId) {
		int i = 0;
		while (i < HAND_SIZE) {
			if (skillIds[i] == skillId && skillUses[i] < 99) {
				break;
			}
			i++;
		}
		if (i < HAND_SIZE) {
			skillUses[i]++;
			return true;
		}
		if (skillsFull()) {
			return false;
		}
		int i2 = 0;
		while (i2 < HAND_SIZE && skillIds[i2] != -1) {
			i2++;
		}
		skillIds[i2] = skillId;
		skillUses[i2] = 1;
		return true;
	}

	/**
	 * For side 0 at level 1 with no bonus: attack 7+2=9, defense 4+7/5=5, speed 6+9/5=7, magic
	 * 3+6/5=4, maximum hit points 60+7*8=116 and magic points 30+4*8=62. Values above 127 wrap
	 * through the byte casts.
	 */
	public static void recalcStats(byte b) {
		if (b == 0) {
			attackValues[b] = (byte) (7 + (levels[b] << 1) + attackBonus[b]);
			defenseValues[b] = (byte) (4 + ((levels[b] * 7) / 5) + defenseBonus[b]);
			speedValues[b] = (byte) (6 + ((levels[b] * 9) / 5) + speedBonus[b]);
			magicValues[b] = (byte) (3 + ((levels[b] * 6) / 5) + magicBonus[b]);
		} else if (b == 1) {
			attackValues[b] = (byte) (2 + levels[b] + attackBonus[b]);
			defenseValues[b] = (byte) (6 + ((levels[b] * 9) / 5) + defenseBonus[b]);
			speedValues[b] = (byte) (5 + ((levels[b] * 8) / 5) + speedBonus[b]);
			magicValues[b] = (byte) (7 + (levels[b] << 1) + magicBonus[b]);
		}
		// Runs for any b, but only 0 and 1 change the stats it reads.
		maxHpValues[b] = calcHp(b, speedValues[b]);
		maxMpValues[b] = calcMp(b, magicValues[b]);
	}

	/**
	 * Each of the four results comes from a calc method that also sums table values of the active
	 * side's five equipped slots.
	 */
	public static void applyStats() {
		player.health = calcAttack(currentSide, attackValues[currentSide],
				magicValues[currentSide]);

		player.group = calcDefense(currentSide, defenseValues[currentSide]);

		player.damage = calcSpeed(currentSide, speedValues[currentSide]);

		player.lastGroup = calcMagic(currentSide, defenseValues[currentSide]);
		if (pendingHits > 0) {
			player.health <<= 1;
			player.lastGroup <<= 1;
		}
	}

	/**
	 * Threshold for leaving a level: (n+1)^3, so level 1 gives 8 and level 4 gives 125.
	 */
	public static int cube(int levels) {
		return (levels + 1) * (levels + 1) * (levels + 1);
	}

	/**
	 * Side 0 gets 60 plus eight per point, other sides 50; a value of 11 gives 50+88=138 for side
	 * 1.
	 */
	public static int calcHp(int side, int ratio) {
		if (side == 0) {
			return 60 + (ratio << 3);
		} else {
			return 50 + (ratio << 3);
		}
	}

	/**
	 * Side 0 gets 30 plus eight per point, other sides 70; a value of 15 gives 70+120=190 for side
	 * 1.
	 */
	public static int calcMp(int side, int level) {
		if (side == 0) {
			return 30 + (level << 3);
		} else {
			return 70 + (level << 3);
		}
	}

	/**
	 * Sums entries 0 to 3 of every equipped slot's table row; side 0 adds twice i2, other sides
	 * add i2 plus i3. Side 0 with i2 9 and a sum of 3 gives 3+18=21.
	 */
	public static short calcAttack(int i, int i2, int i3) {
		int[] skillStats = new int[5];
		for (int j = 0; j < 5; j++) {
			int[] skillInfo = GameTables.getUnitFlags(skillSlots[i][j]);
			for (int j2 = 0; j2 < 4; j2++) {
				skillStats[j2] = skillStats[j2] + skillInfo[j2];
			}
		}
		if (i == 0) {
			return (short) (skillStats[0] + (i2 << 1));
		}
		return (short) (skillStats[0] + i2 + i3);
	}

	/**
	 * Adds one and a half times value, rounded down, to the summed entry 1; value 7 gives 21>>1 =
	 * 10.
	 */
	public static short calcSpeed(int side, int value) {
		int[] skillStats = new int[5];
		for (int j = 0; j < 5; j++) {
			int[] skillInfo = GameTables.getUnitFlags(skillSlots[side][j]);
			for (int j2 = 0; j2 < 4; j2++) {
				skillStats[j2] = skillStats[j2] + skillInfo[j2];
			}
		}
		return (short) (skillStats[1] + ((value * 3) >> 1));
	}

	/**
	 * Side 0: 75 plus (i2+1)/5 plus summed entry 2, so i2 5 gives 76 before skills; other sides
	 * use 90 and a divisor of 10. The byte cast wraps past 127.
	 */
	public static byte calcDefense(int i, int i2) {
		int[] skillStats = new int[5];
		for (int j = 0; j < 5; j++) {
			int[] skillInfo = GameTables.getUnitFlags(skillSlots[i][j]);
			for (int j2 = 0; j2 < 4; j2++) {
				skillStats[j2] = skillStats[j2] + skillInfo[j2];
			}
		}
		if (i == 0) {
			return (byte) (75 + ((i2 + 1) / 5) + skillStats[2]);
		}
		return (byte) (90 + ((i2 + 1) / 10) + skillStats[2]);
	}

	/**
	 * Side 0: 10 plus (i2+1)/10 plus summed entry 3; other sides use 5 and a divisor of 20.
	 */
	public static byte calcMagic(int i, int i2) {
		int[] skillStats = new int[5];
		for (int j = 0; j < 5; j++) {
			int[] skillInfo = GameTables.getUnitFlags(skillSlots[i][j]);
			for (int j2 = 0; j2 < 4; j2++) {
				skillStats[j2] = skillStats[j2] + skillInfo[j2];
			}
		}
		if (i == 0) {
			return (byte) (10 + ((i2 + 1) / 10) + skillStats[3]);
		}
		return (byte) (5 + ((i2 + 1) / 20) + skillStats[3]);
	}

	/**
	 * The argument is a side index. Each pass raises the level and adds the next threshold, so a
	 * deep deficit can give several levels: level 1 with -3 becomes level 2 with -3+27=24 and
	 * stops. Hit and magic points are refilled afterward.
	 */
	public static void levelUp(byte level) {
		int maxXp = 40;
		if (levels[level] >= maxXp) {
			return;
		}
		while (levelXp[level] <= 0 && levels[level] < maxXp) {
			levels[level] = (byte) (levels[level] + 1);
			levelXp[level] += cube(levels[level]);
			if (levels[level] == 5) {
				statusFlags[level] = 0;
				if (level == currentSide) {
					player.touchMode = 0;
				}
			}
		}
		recalcStats(level);
		hpValues[level] = maxHpValues[level];
		mpValues[level] = maxMpValues[level];
		if (level == currentSide) {
			applyStats();
			player.maxWait = maxHpValues[level];
			player.scale = levels[level];
			player.savedWait = hpValues[level];
			player.setAux((short) 113);
		}
	}

	/**
	 * Moves valid entries forward in order: [-1,4,-1,7,2] becomes [4,7,2,-1,-1] with queueSize 3.
	 * Entries already in place are only counted.
	 */
	public static void compactQueue() {
		queueSize = 0;
		for (int i = 0; i < SLOT_LIMIT; i++) {
			if (queue[i] > -1) {
				if (i != queueSize) {
					queue[queueSize++] = queue[i];
					queue[i] = -1;
				} else {
					queueSize++;
				}
			}
		}
	}
}
