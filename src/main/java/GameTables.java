/**
 * Static game-data tables and the lookup methods that read them, shared by battle and map code.
 * initUnit writes starting stats onto a MapObject by type. rollDrop picks one of the private
 * weighted tables from the enemy type, its level, the current map and research-node state, then
 * makes a cumulative roll. applyUpgrade changes the BattleState hp, mp and stat arrays for one
 * side. listAvailable builds short id lists from UnitTable checks, which hasAdvancedReq and
 * hasBasicReq then scan. No instance state exists; every method reads or writes the static fields
 * of BattleState, UnitTable and GameScreen, so results depend on their current values.
 */
public final class GameTables {
	/**
	 * Public and mutable, starting at 100; no method of this class reads it.
	 */
	public static int baseLimit = 100;

	/**
	 * Each row is a list of two-int pairs, and several rows are empty. Most rows alternate pairs
	 * whose first value is 0 with pairs whose first value is one of 1, 20, 23 or 30–37. No method
	 * of this class reads it.
	 */
	public static final int[][][] prerequisites = {
		{{0, 0}, {32, 1}},
		{{0, 2}, {32, 3}},
		{{0, 4}},
		{{0, 5}, {32, 6}},
		{{0, 7}},
		{{0, 7}, {0, 8}},
		{{0, 9}, {30, 10}},
		{{32, 11}, {0, 12}, {32, 13}, {0, 14}, {32, 15}, {0, 16}, {32, 17}, {0, 18}, {32, 19}, {0, 24}, {32, 25}, {0, 26}},
		{{0, 27}, {30, 28}, {0, 29}, {30, 30}},
		{{32, 31}},
		{{32, 32}},
		{{30, 33}},
		{{34, 35}},
		{{35, 36}},
		{{30, 37}},
		{{30, 44}, {0, 45}, {30, 46}},
		{{30, 38}},
		{{30, 34}},
		{{30, 39}},
		{},
		{{35, 40}},
		{{34, 41}},
		{{33, 48}},
		{{35, 42}},
		{{35, 43}},
		{{30, 49}, {0, 50}, {30, 51}},
		{{30, 52}},
		{{30, 53}},
		{{30, 54}},
		{{30, 55}},
		{{33, 56}},
		{{31, 57}},
		{{33, 58}},
		{{33, 59}},
		{{0, 60}},
		{{30, 61}},
		{{0, 62}},
		{{1, 63}},
		{{0, 64}},
		{{1, 65}, {0, 66}, {1, 67}, {0, 68}, {1, 69}, {0, 70}, {1, 71}},
		{{0, 73}, {35, 74}, {0, 75}, {35, 76}},
		{{35, 77}},
		{{34, 78}},
		{{34, 79}},
		{{34, 80}},
		{{34, 81}},
		{},
		{{30, 83}},
		{{30, 84}},
		{{34, 85}},
		{{35, 86}},
		{{35, 87}, {0, 88}},
		{{0, 89}, {1, 90}},
		{{0, 91}, {1, 92}},
		{{0, 93}, {1, 94}, {0, 95}},
		{{36, 96}},
		{{36, 97}},
		{{36, 99}, {0, 100}, {36, 101}},
		{{36, 102}},
		{{36, 108}},
		{{36, 109}},
		{},
		{},
		{{36, 114}},
		{{34, 112}},
		{{34, 113}},
		{{34, 98}},
		{{34, 103}},
		{{34, 104}},
		{{0, 105}, {34, 106}},
		{{34, 107}},
		{{0, 115}, {1, 116}, {0, 117}, {1, 118}},
		{{32, 119}, {0, 120}, {1, 121}, {0, 122}, {32, 123}, {0, 124}, {32, 127}, {0, 128}, {32, 129}, {0, 130}, {1, 131}, {32, 132}},
		{{1, 133}, {0, 136}, {1, 137}},
		{},
		{},
		{{1, 138}, {0, 139}},
		{{20, 140}, {0, 141}},
		{{0, 142}, {1, 143}, {0, 144}},
		{{0, 147}},
		{},
		{{1, 156}, {0, 157}, {1, 158}, {0, 159}},
		{{35, 172}},
		{{34, 172}},
		{{30, 172}},
		{{0, 160}, {35, 161}, {0, 162}, {35, 163}},
		{{0, 164}, {37, 165}, {0, 166}, {37, 167}, {0, 168}, {37, 169}, {0, 170}, {37, 171}},
		{{37, 173}},
		{{37, 174}},
		{{37, 175}, {0, 176}, {37, 177}, {0, 178}, {37, 179}},
		{{37, 180}},
		{{35, 181}},
		{{36, 182}},
		{{36, 183}},
		{{34, 184}},
		{{34, 185}},
		{},
		{},
		{},
		{{35, 200}},
		{{34, 194}},
		{{30, 195}},
		{{30, 196}},
		{{30, 172}},
		{{30, 197}},
		{{0, 198}, {37, 199}},
		{{37, 172}},
		{{23, 201}, {0, 202}},
		{{0, 203}, {1, 204}, {0, 205}, {1, 206}},
		{{32, 207}, {0, 208}, {32, 209}, {0, 210}, {32, 211}},
		{},
		{},
		{{32, 214}, {0, 215}, {32, 216}, {0, 217}, {32, 218}, {0, 219}, {32, 220}, {0, 221}, {32, 222}, {0, 223}, {32, 224}},
		{{1, 225}, {0, 226}, {1, 227}, {0, 228}, {1, 229}, {0, 230}, {0, 231}, {1, 232}, {0, 233}, {1, 234}, {0, 235}, {1, 236}},
		{},
		{},
		{},
		{{1, 239}, {0, 240}, {1, 241}}
	};
	/**
	 * 34 tables read only by rollDrop, each a list of {id, cumulative threshold} pairs in rising
	 * threshold order. Indices 0–19 have seven entries ending at 15. Indices 20–23 end at 100, so
	 * every roll yields an id. Index 24 is empty, and rollDrop never selects it. Indices 25–32
	 * have four entries ending at 8, and index 33 has one entry at 50.
	 */
	private static final short[][][] weightTables = {
		{
			{0, 2}, {10, 4}, {20, 6}, {30, 8},
			{46, 12}, {49, 14}, {53, 15}
		},
		{
			{1, 2}, {11, 4}, {21, 6}, {31, 8},
			{46, 12}, {49, 14}, {53, 15}
		},
		{
			{2, 2}, {12, 4}, {22, 6}, {32, 8},
			{47, 12}, {50, 14}, {53, 15}
		},
		{
			{3, 2}, {13, 4}, {23, 6}, {33, 8},
			{47, 12}, {50, 14}, {53, 15}
		},
		{
			{4, 2}, {14, 4}, {24, 6}, {34, 8},
			{48, 12}, {51, 14}, {53, 15}
		},
		{
			{5, 2}, {15, 4}, {25, 6}, {35, 8},
			{46, 12}, {49, 14}, {54, 15}
		},
		{
			{6, 2}, {16, 4}, {26, 6}, {36, 8},
			{46, 12}, {49, 14}, {54, 15}
		},
		{
			{7, 2}, {17, 4}, {27, 6}, {37, 8},
			{47, 12}, {50, 14}, {54, 15}
		},
		{
			{8, 2}, {18, 4}, {28, 6}, {38, 8},
			{47, 12}, {50, 14}, {54, 15}
		},
		{
			{9, 2}, {19, 4}, {29, 6}, {39, 8},
			{48, 12}, {51, 14}, {54, 15}
		},
		{
			{0, 2}, {10, 4}, {20, 6}, {30, 8},
			{46, 12}, {49, 14}, {52, 15}
		},
		{
			{1, 2}, {11, 4}, {21, 6}, {31, 8},
			{46, 12}, {49, 14}, {52, 15}
		},
		{
			{2, 2}, {12, 4}, {22, 6}, {32, 8},
			{47, 12}, {50, 14}, {52, 15}
		},
		{
			{3, 2}, {13, 4}, {23, 6}, {33, 8},
			{47, 12}, {50, 14}, {52, 15}
		},
		{
			{4, 2}, {14, 4}, {24, 6}, {34, 8},
			{48, 12}, {51, 14}, {52, 15}
		},
		{
			{5, 2}, {15, 4}, {25, 6}, {35, 8},
			{46, 12}, {49, 14}, {55, 15}
		},
		{
			{6, 2}, {16, 4}, {26, 6}, {36, 8},
			{46, 12}, {49, 14}, {55, 15}
		},
		{
			{7, 2}, {17, 4}, {27, 6}, {37, 8},
			{47, 12}, {50, 14}, {55, 15}
		},
		{
			{8, 2}, {18, 4}, {28, 6}, {38, 8},
			{47, 12}, {50, 14}, {55, 15}
		},
		{
			{9, 2}, {19, 4}, {29, 6}, {39, 8},
			{48, 12}, {51, 14}, {55, 15}
		},

		{
			{42, 50}, {43, 100}
		},
		{
			{42, 50}, {43, 100}
		},
		{
			{63, 100}
		},
		{
			{56, 100}
		},
		{
		},

		{
			{46, 4}, {49, 6}, {40, 7}, {52, 8}
		},
		{
			{47, 4}, {50, 6}, {40, 7}, {52, 8}
		},
		{
			{46, 4}, {49, 6}, {41, 7}, {53, 8}
		},
		{
			{47, 4}, {50, 6}, {41, 7}, {53, 8}
		},
		{
			{46, 4}, {49, 6}, {40, 7}, {54, 8}
		},
		{
			{47, 4}, {50, 6}, {40, 7}, {54, 8}
		},
		{
			{46, 4}, {49, 6}, {41, 7}, {55, 8}
		},
		{
			{47, 4}, {50, 6}, {41, 7}, {55, 8}
		},

		{
			{44, 50}
		},
	};
	/**
	 * Five rows of ids, 10, 10, 20, 20 and 12 long; no method of this class reads it.
	 */
	public static final short[][] adjacency = {
		{0, 10, 20, 30, 5, 15, 25, 35, 46, 49},
		{1, 11, 21, 31, 6, 16, 26, 36, 46, 49},
		{1, 2, 11, 12, 21, 22, 31, 32, 6, 7, 16, 17, 26, 27, 36, 37, 46, 47, 49, 50},
		{2, 3, 12, 13, 22, 23, 32, 33, 7, 8, 17, 18, 27, 28, 37, 38, 46, 47, 49, 50},
		{3, 13, 23, 33, 8, 18, 28, 38, 46, 47, 49, 50},
	};

	/**
	 * Sets starting fields on a MapObject according to its type; any type without a case is left
	 * unchanged. Most enemy cases derive health, damage, maxWait, maxFrames and hitCount from
	 * unit.scale, so scale must already be set, except in cases 20, 21 and 23, which assign scale
	 * themselves before using it.
	 */
	public static void initUnit(MapObject unit) {
		switch (unit.type) {
			case 0:
				unit.startMode = 3;
				unit.randomOffset = 2;
				unit.waitLimit = 20;
				unit.tick = 46;
				break;
			case 1:
				unit.startMode = 3;
				unit.randomOffset = 2;
				unit.tick = 27;
				unit.flashCount = 1;
				unit.waitLimit = 20;
				unit.info.type = -27;
				unit.info.target = -1;
				unit.info.flags = 5;
				break;
			case 2:
				unit.startMode = 1;
				unit.tick = 64;
				break;
			case 11:
			case 12:
			case 24:
			case 25:
			case 26:
				// Worked example for scale 10: maxWait 200, health 60, damage 30, maxFrames 50,
				// hitCount 66.
				unit.maxWait = unit.scale * 20;
				unit.startMode = 4;
				unit.subState = 3;
				unit.subOffset = 64;
				unit.locked = true;
				unit.health = (short)(unit.scale * 6);
				unit.damage = (short)(unit.scale * 3);
				unit.lastGroup = 10;
				unit.group = 70;
				unit.waitLimit = 5;
				unit.reducedWait = 5;
				unit.nextMode = 200;
				unit.tick = 20;
				unit.maxFrames = unit.scale * 5;
				unit.hitCount = calcHitCount(unit.scale);
				break;
			case 14:
			case 27:
			case 28:
			case 29:
				// Types 14, 27, 28 and 29 set stateChanged here and then fall through into case
				// 13's assignments, which they share. With scale 5, damage is 15 >> 1 = 7.
				unit.stateChanged = -1;
			case 13:
				unit.maxWait = unit.scale * 15;
				unit.tick = 39;
				unit.startMode = 4;
				unit.restDuration = 40;
				unit.spawnMode = 120;
				unit.subState = 4;
				unit.subOffset = 64;
				unit.health = (short)(unit.scale * 8);
				unit.damage = (short)((unit.scale * 3) >> 1);
				unit.lastGroup = 5;
				unit.group = 90;
				unit.locked = true;
				unit.waitLimit = 10;
				unit.nextMode = 200;
				unit.reducedWait = 5;
				unit.maxFrames = unit.scale * 5;
				unit.hitCount = calcHitCount(unit.scale);
				break;
			case 133:
			case 134:
			case 135:
			case 136:
			case 15:
				unit.startMode = 4;
				unit.tick = 36;
				unit.subState = 4;
				unit.subOffset = 64;
				unit.maxWait = unit.scale * 16;
				unit.health = (short)(unit.scale * 7);
				unit.damage = (short)(unit.scale * 2);
				unit.lastGroup = 10;
				unit.group = 70;
				unit.locked = true;
				unit.waitLimit = 10;
				unit.nextMode = 200;
				unit.restDuration = 40;
				unit.reducedWait = 5;
				unit.maxFrames = unit.scale * 5;
				unit.hitCount = calcHitCount(unit.scale);
				break;
			case 17:
			case 130:
			case 131:
			case 132:
				// Types 17, 130, 131 and 132 set stateChanged to 1 and fall through into case 16.
				// Damage uses integer division: scale 7 gives 84 / 5 = 16.
				unit.stateChanged = 1;
			case 16:
				unit.waitLimit = 10;
				unit.tick = 29;
				unit.reducedWait = 5;
				unit.maxWait = unit.scale * 18;
				unit.startMode = 4;
				unit.subState = 3;
				unit.subOffset = 64;
				unit.locked = true;
				unit.health = (short)(unit.scale * 7);
				unit.damage = (short)(unit.scale * 12 / 5);
				unit.lastGroup = 10;
				unit.group = 70;
				unit.nextMode = 200;
				unit.maxFrames = unit.scale * 5;
				unit.hitCount = calcHitCount(unit.scale);
				break;
			case 137:
			case 138:
			case 139:
			case 140:
			case 18:
				unit.waitLimit = 10;
				unit.tick = 31;
				unit.flashCount = 1;
				unit.reducedWait = 5;
				unit.maxWait = unit.scale * 14;
				unit.startMode = 4;
				unit.subState = 7;
				unit.subOffset = 64;
				unit.locked = true;
				unit.health = (short)(unit.scale * 8);
				unit.damage = (short)(unit.scale * 3 >> 1);
				unit.lastGroup = 10;
				unit.group = 70;
				unit.nextMode = 200;
				unit.maxFrames = unit.scale * 5;
				unit.hitCount = calcHitCount(unit.scale);
				break;
			case 20:
				unit.startMode = 4;
				unit.tick = 63;
				// Scale is fixed to 17 before the derived values, giving maxWait 680, health 153,
				// damage 40, maxFrames 680 and hitCount 194 * 10 = 1940.
				unit.scale = 17;
				unit.spawnMode = 32;
				unit.subState = 4;
				unit.subOffset = 64;
				unit.maxWait = unit.scale * 40;
				unit.health = (short)(unit.scale * 9);
				unit.damage = (short)(unit.scale * 12 / 5);
				unit.lastGroup = 10;
				unit.group = 70;
				unit.restDuration = 10;
				unit.waitLimit = 15;
				unit.locked = true;
				unit.reducedWait = 5;
				unit.maxFrames = unit.scale * 40;
				unit.hitCount = calcHitCount(unit.scale) * 10;
				break;
			case 21:
				unit.startMode = 3;
				unit.waitLimit = 20;
				unit.tick = 46;
				unit.subState = 5;
				unit.reducedWait = 5;
				unit.restDuration = 20;
				// Scale follows the higher of the two side levels plus 2, but never drops below
				// 30. For example, levels 10 and 25 give max(30, 27) = 30, so maxWait is 2400,
				// health 270, damage 90, and hitCount is 993 * 10 = 9930.
				unit.scale = Math.max(30, 2 + Math.max(BattleState.levels[0], BattleState.levels[1]));
				unit.subState = 5;
				unit.maxWait = unit.scale * 80;
				unit.health = (short)(unit.scale * 9);
				unit.damage = (short)(unit.scale * 3);
				unit.group = 90;
				unit.lastGroup = 10;
				unit.locked = true;
				unit.maxFrames = unit.scale * 70;
				unit.hitCount = calcHitCount(unit.scale) * 10;
				break;
			case 23:
				unit.startMode = 3;
				unit.waitLimit = 20;
				unit.tick = 46;
				unit.restDuration = 20;
				unit.reducedWait = 5;
				unit.scale = Math.max(20, Math.max(BattleState.levels[0], BattleState.levels[1]));
				// Copies the player's current subState rather than using a fixed value.
				unit.subState = BattleState.player.subState;
				// Scale is at least 20. At scale 20, 20 * 9 / 5 = 36, so maxWait is (60 + (42 <<
				// 3)) << 1 = 792, health is 64 + 80 = 144, and damage is (126 >> 1) + 67 = 130.
				unit.maxWait = (60 + ((6 + unit.scale * 9 / 5) << 3)) << 1;
				unit.health = (short)(64 + (unit.scale << 2));
				unit.damage = (short)(((6 + unit.scale * 9 / 5) * 3 >> 1) + 67);
				// At scale 20, (5 + 28) / 5 = 6 gives group 86, and 33 / 10 = 3 gives lastGroup
				// 15. The byte cast keeps only the low eight bits, so group stays positive only
				// while scale is at most 167; at 168 it becomes 128 and wraps to -128.
				unit.group = (byte)(70 + (5 + unit.scale * 7 / 5) / 5 + 10);
				unit.lastGroup = (byte)(10 + (5 + unit.scale * 7 / 5) / 10 + 2);
				unit.locked = true;
				unit.maxFrames = unit.scale * 50;
				unit.hitCount = calcHitCount(unit.scale) * 10;
				break;
			case 40:
				unit.state = 0;
				unit.startMode = 1;
				unit.locked = true;
				break;
			case 42:
			case 43:
				unit.state = 0;
				break;
			// Type 30 matches the 31–37 group in its info fields and tick, but sets randomOffset
			// to 0 instead of setting startMode.
			case 30:
				unit.randomOffset = 0;
				unit.tick = 42;
				unit.info.target = -1;
				unit.info.type = -27;
				unit.info.flags = 5;
				break;
			case 36:
			case 35:
			case 34:
			case 33:
			case 32:
			case 31:
			case 37:
				unit.tick = 42;
				unit.startMode = 1;
				unit.info.type = -27;
				unit.info.target = -1;
				unit.info.flags = 5;
				break;
		}
	}

	// (scale + 1)^3 divided by min(30, scale * 2)
	public static int calcHitCount(int scale) {
		// Integer division truncates: scale 5 gives 216 / 10 = 21, and scale 10 gives 1331 / 20 =
		// 66. From scale 15 upward the divisor stays at 30. A scale of 0 makes the divisor 0,
		// which throws ArithmeticException.
		return (scale + 1) * (scale + 1) * (scale + 1) / Math.min(30, scale * 2);
	}

	/**
	 * Returns a new six-slot array for each call, so callers may modify it. Slot 5 groups the
	 * types by tens (0–9 give 0, 10–19 give 1, and so on up to 40–45 giving 4). Slot 4 is 0 for
	 * the lower five types of each ten, 1 for the upper five, and 2 for 40–45.
	 */
	public static int[] getUnitFlags(short type) {
		// Java zero-fills the array, so a type without a case returns all zeros, and any slot a
		// case does not set stays 0.
		int[] flags = new int[6];
		
		switch(type) {
			case 0:
				flags[0] = 15;
				flags[4] = 0;
				flags[5] = 0;
				break;
			case 1:
				flags[0] = 31;
				flags[4] = 0;
				flags[5] = 0;
				break;
			case 2:
				flags[0] = 47;
				flags[4] = 0;
				flags[5] = 0;
				break;
			case 3:
				flags[0] = 63;
				flags[2] = 5;
				flags[4] = 0;
				flags[5] = 0;
				break;
			case 4:
				flags[0] = 80;
				flags[3] = 5;
				flags[4] = 0;
				flags[5] = 0;
				break;
			case 5:
				flags[0] = 18;
				flags[4] = 1;
				flags[5] = 0;
				break;
			case 6:
				flags[0] = 38;
				flags[4] = 1;
				flags[5] = 0;
				break;
			case 7:
				flags[0] = 58;
				flags[4] = 1;
				flags[5] = 0;
				break;
			case 8:
				flags[0] = 78;
				flags[4] = 1;
				flags[5] = 0;
				break;
			case 9:
				flags[0] = 98;
				flags[3] = 1;
				flags[4] = 1;
				flags[5] = 0;
				break;
			case 10:
				flags[1] = 3;
				flags[4] = 0;
				flags[5] = 1;
				break;
			case 11:
				flags[1] = 7;
				flags[4] = 0;
				flags[5] = 1;
				break;
			case 12:
				flags[1] = 11;
				flags[4] = 0;
				flags[5] = 1;
				break;
			case 13:
				flags[1] = 15;
				flags[2] = 1;
				flags[4] = 0;
				flags[5] = 1;
				break;
			case 14:
				flags[1] = 20;
				flags[3] = 1;
				flags[4] = 0;
				flags[5] = 1;
				break;
			case 15:
				flags[1] = 3;
				flags[4] = 1;
				flags[5] = 1;
				break;
			case 16:
				flags[1] = 6;
				flags[4] = 1;
				flags[5] = 1;
				break;
			case 17:
				flags[1] = 9;
				flags[4] = 1;
				flags[5] = 1;
				break;
			case 18:
				flags[1] = 13;
				flags[4] = 1;
				flags[5] = 1;
				break;
			case 19:
				flags[1] = 17;
				flags[3] = 1;
				flags[4] = 1;
				flags[5] = 1;
				break;
			case 20:
				flags[1] = 4;
				flags[4] = 0;
				flags[5] = 2;
				break;
			case 21:
				flags[1] = 8;
				flags[4] = 0;
				flags[5] = 2;
				break;
			case 22:
				flags[1] = 12;
				flags[4] = 0;
				flags[5] = 2;
				break;
			case 23:
				flags[1] = 17;
				flags[2] = 2;
				flags[4] = 0;
				flags[5] = 2;
				break;
			case 24:
				flags[1] = 22;
				flags[3] = 2;
				flags[4] = 0;
				flags[5] = 2;
				break;
			case 25:
				flags[1] = 3;
				flags[4] = 1;
				flags[5] = 2;
				break;
			case 26:
				flags[1] = 6;
				flags[4] = 1;
				flags[5] = 2;
				break;
			case 27:
				flags[1] = 10;
				flags[4] = 1;
				flags[5] = 2;
				break;
			case 28:
				flags[1] = 14;
				flags[4] = 1;
				flags[5] = 2;
				break;
			case 29:
				flags[1] = 18;
				flags[3] = 2;
				flags[4] = 1;
				flags[5] = 2;
				break;
			case 30:
				flags[1] = 3;
				flags[4] = 0;
				flags[5] = 3;
				break;
			case 31:
				flags[1] = 6;
				flags[4] = 0;
				flags[5] = 3;
				break;
			case 32:
				flags[1] = 9;
				flags[4] = 0;
				flags[5] = 3;
				break;
			case 33:
				flags[1] = 13;
				flags[2] = 1;
				flags[4] = 0;
				flags[5] = 3;
				break;
			case 34:
				flags[1] = 18;
				flags[3] = 1;
				flags[4] = 0;
				flags[5] = 3;
				break;
			case 35:
				flags[1] = 2;
				flags[4] = 1;
				flags[5] = 3;
				break;
			case 36:
				flags[1] = 5;
				flags[4] = 1;
				flags[5] = 3;
				break;
			case 37:
				flags[1] = 8;
				flags[4] = 1;
				flags[5] = 3;
				break;
			case 38:
				flags[1] = 12;
				flags[4] = 1;
				flags[5] = 3;
				break;
			case 39:
				flags[1] = 16;
				flags[3] = 1;
				flags[4] = 1;
				flags[5] = 3;
				break;
			case 40:
				flags[0] = 10;
				flags[4] = 2;
				flags[5] = 4;
				break;
			case 41:
				flags[1] = 10;
				flags[4] = 2;
				flags[5] = 4;
				break;
			case 42:
				flags[0] = 15;
				flags[3] = 5;
				flags[2] = -2;
				flags[4] = 2;
				flags[5] = 4;
				break;
			case 43:
				flags[0] = 20;
				flags[2] = 5;
				flags[4] = 2;
				flags[5] = 4;
				break;
			case 44:
				flags[0] = 30;
				flags[3] = 5;
				flags[2] = 5;
				flags[4] = 2;
				flags[5] = 4;
				break;
			case 45:
				flags[0] = 50;
				flags[1] = 50;
				flags[3] = 10;
				flags[4] = 2;
				flags[5] = 4;
				break;
		}
		
		return flags;
	}
	
	/**
	 * Applies item ids 46–55 to the given side. Ids 46–48 restore 100, 300 or 500 hp, and 49–51
	 * restore the same amounts of mp. Ids 52–55 raise one stat bonus by one. Other ids change
	 * nothing here, but the player sync at the end still runs.
	 */
	public static void applyUpgrade(byte unit, short upgrade) {
		switch(upgrade) {
			case 46:
				// Capped at the maximum: hp 950 of 1000 with id 47 gives min(1250, 1000) = 1000.
				BattleState.hpValues[unit] = Math.min(BattleState.hpValues[unit] + 100, BattleState.maxHpValues[unit]);
				break;
			case 47:
				BattleState.hpValues[unit] = Math.min(BattleState.hpValues[unit] + 300, BattleState.maxHpValues[unit]);
				break;
			case 48:
				BattleState.hpValues[unit] = Math.min(BattleState.hpValues[unit] + 500, BattleState.maxHpValues[unit]);
				break;
			case 49:
				BattleState.mpValues[unit] = Math.min(BattleState.mpValues[unit] + 100, BattleState.maxMpValues[unit]);
				break;
			case 50:
				BattleState.mpValues[unit] = Math.min(BattleState.mpValues[unit] + 300, BattleState.maxMpValues[unit]);
				break;
			case 51:
				BattleState.mpValues[unit] = Math.min(BattleState.mpValues[unit] + 500, BattleState.maxMpValues[unit]);
				break;
			case 52:
				// The bonus is raised only while the computed stat is below 99. recalcStats must
				// run before applyStats so that the new bonus is folded into the stat values
				// first.
				if(BattleState.attackValues[unit] < 99) {
					BattleState.attackBonus[unit]++;
					BattleState.recalcStats(unit);
					BattleState.applyStats();
				}
				break;
			case 53:
				if(BattleState.speedValues[unit] < 99) {
					BattleState.speedBonus[unit]++;
					BattleState.recalcStats(unit);
					BattleState.applyStats();
				}
				break;
			case 54:
				if(BattleState.magicValues[unit] < 99) {
					BattleState.magicBonus[unit]++;
					BattleState.recalcStats(unit);
					BattleState.applyStats();
				}
				break;
			case 55:
				if(BattleState.defenseValues[unit] < 99) {
					BattleState.defenseBonus[unit]++;
					BattleState.recalcStats(unit);
					BattleState.applyStats();
				}
				break;
		}
		// When the changed side is the current one, its hp and max hp are copied into the player
		// object's savedWait and maxWait, keeping the two in step after any case.
		if(unit == BattleState.currentSide) {
			BattleState.player.savedWait = BattleState.hpValues[unit];
			BattleState.player.maxWait = BattleState.maxHpValues[unit];
		}
	}
	
	/**
	 * Fixed prices for ids 0–51 and 61. Any other id, including 52–60 and negatives, falls through
	 * to 0. Ids 46–51 line up with the restore items that applyUpgrade handles.
	 */
	public static int getCost(short id) {
		switch(id) {
			case 0:
				return 1600;
			case 1:
				return 3200;
			case 2:
				return 5600;
			case 3:
				return 11000;
			case 4:
				return 16000;
			case 5:
				return 2000;
			case 6:
				return 4000;
			case 7:
				return 6400;
			case 8:
				return 12000;
			case 9:
				return 18000;
			case 10:
				return 800;
			case 11:
				return 1600;
			case 12:
				return 3200;
			case 13:
				return 5600;
			case 14:
				return 11000;
			case 15:
				return 1500;
			case 16:
				return 3000;
			case 17:
				return 5000;
			case 18:
				return 8000;
			case 19:
				return 12000;
			case 20:
				return 1000;
			case 21:
				return 2000;
			case 22:
				return 4000;
			case 23:
				return 7000;
			case 24:
				return 11000;
			case 25:
				return 1500;
			case 26:
				return 3000;
			case 27:
				return 5000;
			case 28:
				return 8000;
			case 29:
				return 12000;
			case 30:
				return 800;
			case 31:
				return 1600;
			case 32:
				return 3200;
			case 33:
				return 5600;
			case 34:
				return 11000;
			case 35:
				return 1200;
			case 36:
				return 2400;
			case 37:
				return 4000;
			case 38:
				return 6400;
			case 39:
				return 12000;
			case 40:
				return 5000;
			case 41:
				return 5000;
			case 42:
				return 10000;
			case 43:
				return 10000;
			case 44:
				return 18000;
			case 45:
				return 20000;
			case 46:
				return 400;
			case 47:
				return 1000;
			case 48:
				return 2500;
			case 49:
				return 500;
			case 50:
				return 1500;
			case 51:
				return 3000;
			case 61:
				return 6000;
		}
		return 0;
	}
	
	/**
	 * Returns an item id, or -1 when the type has no table or the roll misses every threshold.
	 * Levels are split into brackets of below 8, below 16, below 24, below 32, and 32 or more.
	 */
	public static short rollDrop(short type, int level) {
		short[][] table;
		// For this type family on map 5 at levels 8–23, table 22 (a certain id 63) replaces the
		// normal table while research node 23 has status 3 and cannot be researched.
		if(type == 11 || type == 12 || type == 24 || type == 25 || type == 26) {
			if(level < 8) {
				table = weightTables[27];
			} else if(level < 16) {
				if(GameScreen.mapId == 5) {
					if(UnitTable.nodes[23].status == 3 && !UnitTable.canResearch(23)) {
						table = weightTables[22];
					} else {
						table = weightTables[27];
					}
				} else {
					table = weightTables[27];
				}
			} else if(level < 24) {
				if(GameScreen.mapId == 5) {
					if(UnitTable.nodes[23].status == 3 && !UnitTable.canResearch(23)) {
						table = weightTables[22];
					} else {
						table = weightTables[28];
					}
				} else {
					table = weightTables[28];
				}
			} else if(level < 32) {
				table = weightTables[28];
			} else {
				table = weightTables[4];
			}
		} else if(type == 13 || type == 14 || type == 27 || type == 28 || type == 29) {
			if(level < 8) {
				table = weightTables[29];
			} else if(level < 16) {
				table = weightTables[29];
			} else if(level < 24) {
				table = weightTables[30];
			} else if(level < 32) {
				table = weightTables[30];
			} else {
				table = weightTables[9];
			}
		} else if(type == 15 || type == 133 || type == 134 || type == 135 || type == 136) {
			// A 50/50 choice between two chains of tables: 31, 32 and 19, or 25, 26 and 14, moving
			// along the chain by level bracket.
			if(GameUtil.randomInt(2) == 0) {
				if(level < 8) {
					table = weightTables[31];
				} else if(level < 16) {
					table = weightTables[31];
				} else if(level < 24) {
					table = weightTables[32];
				} else if(level < 32) {
					table = weightTables[32];
				} else {
					table = weightTables[19];
				}
			} else {
				if(level < 8) {
					table = weightTables[25];
				} else if(level < 16) {
					table = weightTables[25];
				} else if(level < 24) {
					table = weightTables[26];
				} else if(level < 32) {
					table = weightTables[26];
				} else {
					table = weightTables[14];
				}
			}
		} else if(type == 16 || type == 17 || type == 130 || type == 131 || type == 132) {
			if(level < 8) {
				table = weightTables[31];
			} else if(level < 16) {
				table = weightTables[31];
			} else if(level < 24) {
				table = weightTables[32];
			} else if(level < 32) {
				table = weightTables[32];
			} else {
				table = weightTables[19];
			}
		} else if(type == 18 || type == 137 || type == 138 || type == 139 || type == 140) {
			if(level < 8) {
				table = weightTables[25];
			} else if(level < 16) {
				// Same override pattern as map 5, but on map 18 it uses node 30, and table 23
				// always yields id 56.
				if(GameScreen.mapId == 18) {
					if(UnitTable.nodes[30].status == 3 && !UnitTable.canResearch(30)) {
						table = weightTables[23];
					} else {
						table = weightTables[25];
					}
				} else {
					table = weightTables[25];
				}
			} else if(level < 24) {
				if(GameScreen.mapId == 18) {
					if(UnitTable.nodes[30].status == 3 && !UnitTable.canResearch(30)) {
						table = weightTables[23];
					} else {
						table = weightTables[26];
					}
				} else {
					table = weightTables[26];
				}
			} else if(level < 32) {
				table = weightTables[26];
			} else {
				table = weightTables[14];
			}
		} else if(type == 20) {
			table = weightTables[20];
		} else if(type == 21) {
			table = weightTables[33];
		} else if(type == 23) {
			table = weightTables[21];
		} else {
			table = null;
		}
		
		// Types outside every family, for example type 22, end here.
		if(table == null) {
			return -1;
		}
		
		// entries are {id, cumulative threshold out of 100}
		int roll = GameUtil.randomInt(100);
		int index = 0;
		// Advances while the roll has reached the current threshold, returning the id of the first
		// entry whose threshold is above the roll. With table 27 = {46,4},{49,6},{40,7},{52,8}, a
		// roll of 5 passes 4 and stops at 6, giving 49. A roll of 50 passes all four entries and
		// returns -1. With table 20, a roll of 30 gives 42 and a roll of 70 gives 43.
		while(roll >= table[index][1]) {
			index++;
			if(index == table.length) {
				return -1;
			}
		}
		return table[index][0];
	}
	
	/**
	 * Only type 6 has a code (60); every other type returns -1.
	 */
	public static final short getCodeForType(int type) {
		switch(type) {
			case 6:
				return 60;
		}
		return -1;
	}
	
	/**
	 * Bonuses 0, 2, 3 and 5 grow with the current side's level; at level 12 they are 44, 60, 36
	 * and 24. Types 7 and 8 are flat, and anything else gives 0.
	 */
	public static final int getBonus(int type) {
		switch(type) {
			case 0:
				return 20 + BattleState.levels[BattleState.currentSide] * 2;
			case 2:
				return BattleState.levels[BattleState.currentSide] * 5;
			case 3:
				return BattleState.levels[BattleState.currentSide] * 3;
			case 5:
				return BattleState.levels[BattleState.currentSide] * 2;
			case 7:
				return 100;
			case 8:
				return 250;
		}
		return 0;
	}
	/**
	 * Fixed prices for types 0–6; other types return 0.
	 */
	public static final int getPrice(int type) {
		switch(type) {
			case 0:
				return 10;
			case 1:
				return 50;
			case 2:
				return 50;
			case 3:
				return 20;
			case 4:
				return 50;
			case 5:
				return 100;
			case 6:
				return 2;
		}
		return 0;
	}
	
	/**
	 * Nested switch on type and then tier. A tier with no case breaks out of the inner switch and
	 * reaches the -1 at the end. Some tiers pick between two ids from the status of a UnitTable
	 * node, so the result can change as research progresses.
	 */
	public static final int getUpgradeId(int type, int tier) {
		switch(type) {
			case 1:
				switch(tier) {
					case 1:
						return 30;
				}
				break;
			case 2:
				switch(tier) {
					case 1:
						// This compares with != 1, while tier 2 below compares with == 4, so the
						// two tiers react to different status values of the same node.
						if(UnitTable.nodes[2].status != 1) {
							return 10;
						} else {
							return 9;
						}
					case 2:
						if(UnitTable.nodes[2].status == 4) {
							return 11;
						} else {
							return 6;
						}
					case 3:
						return 12;
					case 4:
						return 13;
					case 5:
						return 14;
					case 6:
						return 17;
				}
				break;
			case 3:
				switch(tier) {
					case 1:
						if(UnitTable.nodes[17].status == 4) {
							return 16;
						} else {
							return 15;
						}
					case 2:
						return 31;
					case 3:
						return 18;
				}
				break;
			case 6:
				switch(tier) {
					case 1:
						return 30;
				}
				break;
			case 10:
				switch(tier) {
					case 1:
						return 30;
					case 2:
						return 31;
					case 3:
						return 50;
					case 4:
						return 49;
					case 5:
						if(UnitTable.nodes[6].status == 4) {
							return 48;
						} else {
							return 47;
						}
				}
				break;
			case 15:
				switch(tier) {
					case 1:
						return 30;
					case 2:
						return 31;
					case 3:
						return 63;
					case 4:
						return 60;
				}
				break;
			case 17:
				switch(tier) {
					case 1:
						if(UnitTable.nodes[29].status == 4) {
							return 65;
						} else {
							return 64;
						}
					case 2:
						return 30;
				}
				break;
			case 19:
				switch(tier) {
					// Type 19 answers only to tier 50, the same pairing that listAvailable uses
					// for category 19.
					case 50:
						return 30;
				}
				break;
			case 23:
				switch(tier) {
					case 1:
						return 30;
				}
				break;
			case 26:
				switch(tier) {
					case 1:
						return 30;
				}
				break;
			case 30:
				switch(tier) {
					case 1:
						return 30;
				}
				break;
			case 34:
				switch(tier) {
					case 1:
						if(UnitTable.nodes[37].status == 4) {
							return 131;
						} else {
							return 30;
						}
					case 2:
						return 31;
					case 3:
						return 105;
					case 4:
						if(UnitTable.nodes[38].status == 4) {
							return 99;
						} else {
							return 82;
						}
					case 5:
						if(UnitTable.nodes[38].status == 4) {
							return 100;
						} else {
							return 83;
						}
					case 6:
						if(UnitTable.nodes[38].status == 4) {
							// Tier 6 checks two nodes: with node 38 at status 4, node 45 then
							// decides between 102 and 101; without it the result is 84.
							if(UnitTable.nodes[45].status == 4) {
								return 102;
							} else {
								return 101;
							}
						} else {
							return 84;
						}
					case 7:
						if(UnitTable.nodes[38].status == 4) {
							return 104;
						} else {
							return 103;
						}
				}
				break;
			case 36:
				switch(tier) {
					case 1:
						return 106;
				}
				break;
			case 43:
				switch(tier) {
					case 1:
						return 30;
					case 2:
						return 93;
				}
				break;
		}
		return -1;
	}
	// slot 0 holds the index one past the last filled entry
	public static final int[] listAvailable(int category, int tier) {
		// Slots 1 to 4 hold ids, so a list has room for four. Ids are appended in the order of the
		// checks, and an unknown category or tier leaves count at 1, meaning an empty list.
		int[] list = new int[5];
		int count = 1;
		
		switch(category) {
			case 1:
				switch(tier) {
					case 1:
						if(UnitTable.canResearch(14)) list[count++] = 14;
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 2:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(2)) list[count++] = 2;
						if(UnitTable.isUnlockable(7)) list[count++] = 7;
						if(UnitTable.isUnlockable(12)) list[count++] = 12;
						break;
					case 2:
						if(UnitTable.canResearch(2)) list[count++] = 2;
						if(UnitTable.isUnlockable(50)) list[count++] = 50;
						if(UnitTable.isUnlockable(49)) list[count++] = 49;
						break;
					case 3:
						if(UnitTable.isUnlockable(14)) list[count++] = 14;
						break;
					case 4:
						if(UnitTable.canResearch(15)) list[count++] = 15;
						if(UnitTable.canResearch(20)) list[count++] = 20;
						if(UnitTable.isUnlockable(13)) list[count++] = 13;
						// Id 15 can appear twice, once from canResearch and once from
						// isUnlockable, when both pass. The same holds for the other ids that are
						// checked both ways.
						if(UnitTable.isUnlockable(15)) list[count++] = 15;
						break;
					case 5:
						if(UnitTable.canResearch(16)) list[count++] = 16;
						if(UnitTable.canResearch(19)) list[count++] = 19;
						if(UnitTable.isUnlockable(16)) list[count++] = 16;
						if(UnitTable.isUnlockable(19)) list[count++] = 19;
						break;
				}
				break;
			case 3:
				switch(tier) {
					case 1:
						if(UnitTable.canResearch(17)) list[count++] = 17;
						break;
					case 2:
						if(UnitTable.isUnlockable(54)) list[count++] = 54;
						if(UnitTable.isUnlockable(55)) list[count++] = 55;
						break;
				}
				break;
			case 6:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 10:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
					case 2:
						if(UnitTable.isUnlockable(54)) list[count++] = 54;
						if(UnitTable.isUnlockable(55)) list[count++] = 55;
						break;
					case 3:
						if(UnitTable.canResearch(13)) list[count++] = 13;
						if(UnitTable.isUnlockable(20))  list[count++] = 20;
						break;
					case 4:
						if(UnitTable.canResearch(21)) list[count++] = 21;
						if(UnitTable.canResearch(23)) list[count++] = 23;
						if(UnitTable.isUnlockable(21)) list[count++] = 21;
						if(UnitTable.isUnlockable(23)) list[count++] = 23;
						break;
					case 5:
						if(UnitTable.isUnlockable(52)) list[count++] = 52;
						break;
				}
				break;
			case 15:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
					case 2:
						if(UnitTable.isUnlockable(54)) list[count++] = 54;
						if(UnitTable.isUnlockable(55)) list[count++] = 55;
						break;
					case 3:
						if(UnitTable.canResearch(26)) list[count++] = 26;
						if(UnitTable.canResearch(28)) list[count++] = 28;
						if(UnitTable.canResearch(31)) list[count++] = 31;
						if(UnitTable.isUnlockable(26)) list[count++] = 26;
						if(UnitTable.isUnlockable(29)) list[count++] = 29;
						break;
				}
				break;
			case 17:
				switch(tier) {
					case 1:
						if(UnitTable.canResearch(29)) list[count++] = 29;
						if(UnitTable.canResearch(30)) list[count++] = 30;
						if(UnitTable.isUnlockable(28)) list[count++] = 28;
						if(UnitTable.isUnlockable(30)) list[count++] = 30;
						if(UnitTable.isUnlockable(31)) list[count++] = 31;
						break;
					case 2:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 19:
				switch(tier) {
					case 50:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 23:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 26:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 30:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
				}
				break;
			case 34:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
					case 2:
						if(UnitTable.isUnlockable(54)) list[count++] = 54;
						if(UnitTable.isUnlockable(55)) list[count++] = 55;
						break;
					case 3:
						if(UnitTable.canResearch(39)) list[count++] = 39;
						if(UnitTable.canResearch(41)) list[count++] = 41;
						if(UnitTable.isUnlockable(39)) list[count++] = 39;
						if(UnitTable.isUnlockable(41)) list[count++] = 41;
						break;
					case 4:
						if(UnitTable.isUnlockable(38)) list[count++] = 38;
						if(UnitTable.isUnlockable(42)) list[count++] = 42;
						break;
					case 5:
						if(UnitTable.canResearch(43)) list[count++] = 43;
						if(UnitTable.isUnlockable(43)) list[count++] = 43;
						break;
					case 6:
						if(UnitTable.isUnlockable(51)) list[count++] = 51;
						break;
				}
				break;
			case 36:
				switch(tier) {
					case 1:
						if(UnitTable.canResearch(38)) list[count++] = 38;
						break;
				}
				break;
			case 43:
				switch(tier) {
					case 1:
						if(UnitTable.isUnlockable(53)) list[count++] = 53;
						if(UnitTable.isUnlockable(56)) list[count++] = 56;
						break;
					case 2:
						if(UnitTable.canResearch(42)) list[count++] = 42;
						break;
				}
				break;
		}
		// Example: category 2, tier 1, with only ids 2 and 12 unlockable, yields {3, 2, 12, 0, 0}.
		// Readers loop from index 1 up to, but not including, list[0].
		list[0] = count;
		return list;
	}
	/**
	 * True when at least one listed id's node has status 3, and false for an empty list.
	 */
	public static boolean hasAdvancedReq(int type, int tier) {
		int[] list = listAvailable(type, tier);
		if(list[0] == 1) {
			return false;
		}
		for(int i = 1; i < list[0]; i++) {
			if(UnitTable.nodes[list[i]].status == 3) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Like hasAdvancedReq, but it looks for status 1 and ignores ids 49 through 56. A list holding
	 * only those ids therefore gives false even if their nodes have status 1.
	 */
	public static boolean hasBasicReq(int type, int tier) {
		int[] list = listAvailable(type, tier);
		if(list[0] == 1) {
			return false;
		}
		for(int i = 1; i < list[0]; i++) {
			if(UnitTable.nodes[list[i]].status == 1 && list[i] != 49 && list[i] != 50 && list[i] != 51 && list[i] != 52 && list[i] != 53 && list[i] != 54 && list[i] != 55 && list[i] != 56) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lookup table with -1 for unlisted ids. Among the ids listAvailable can produce, 17, 49–52,
	 * 54 and 55 have no mapping.
	 */
	public static final int getMappedId(int id) {
		switch(id) {
			case 2:
				return 7;
			case 7:
				return 72;
			case 12:
				return 109;
			case 13:
				return 20;
			case 14:
				return 21;
			case 15:
				return 23;
			case 16:
				return 25;
			case 19:
				return 27;
			case 20:
				return 41;
			case 21:
				return 42;
			case 23:
				return 44;
			case 26:
				return 55;
			case 28:
				return 66;
			case 29:
				return 58;
			case 30:
				return 68;
			case 31:
				return 70;
			case 38:
				return 85;
			case 39:
				return 87;
			case 41:
				return 89;
			case 42:
				return 91;
			case 43:
				return 94;
			case 53:
				return 32;
			case 56:
				return 33;
		}
		return -1;
	}
	/**
	 * Second lookup over mostly the same ids as getMappedId. It adds 17, lacks 7, 12, 53 and 56,
	 * and returns -1 for any id not listed.
	 */
	public static final int getAltId(int id) {
		switch(id) {
			case 2:
				return 8;
			case 13:
				return 40;
			case 14:
				return 22;
			case 15:
				return 24;
			case 16:
				return 26;
			case 17:
				return 29;
			case 19:
				return 28;
			case 20:
				return 51;
			case 21:
				return 43;
			case 23:
				return 45;
			case 26:
				return 56;
			case 28:
				return 57;
			case 29:
				return 67;
			case 30:
				return 69;
			case 31:
				return 59;
			case 38:
				return 86;
			case 39:
				return 88;
			case 41:
				return 90;
			case 42:
				return 92;
			case 43:
				return 95;
		}
		return -1;
	}
	/**
	 * Returns a small code for four type and tier-2 pairs, and -1 for everything else.
	 */
	public static final int getSpecialId(int type, int tier) {
		switch(type) {
			case 3:
				switch(tier) {
					case 2:
						// Node 11 is checked first, so it decides the result when nodes 11 and 6
						// both have status 4. If neither has status 4 the result is 0, not -1.
						if(UnitTable.nodes[11].status == 4) {
							return 4;
						} else if(UnitTable.nodes[6].status == 4) {
							return 2;
						}
						return 0;
				}
				break;
			case 10:
				switch(tier) {
					case 2:
						return 0;
				}
				break;
			case 15:
				switch(tier) {
					case 2:
						return 1;
				}
				break;
			case 34:
				switch(tier) {
					case 2:
						return 3;
				}
				break;
		}
		return -1;
	}
}
