/**
 * Keeps 57 records, each with a status from STATE_FIRST to STATE_FOURTH, an optional parent
 * record, a level cost and optional inventory requirements, plus nine bytes of params. initNodes
 * builds every record with defaults and then overwrites selected ones; syncParams then loads
 * statuses and params from GameCanvas.saveData. isUnlockable and canResearch read these records
 * together with BattleState levels and inventory to decide whether a record may advance. Record 0
 * is set to STATE_FOURTH and never reloaded.
 */
public class UnitTable {

	public static final int RESEARCH_RANGE = 20;

	public static final int NODE_COUNT = 57;

	public static final int PARAM_COUNT = 9;

	public static final byte STATE_NONE = 0;

	public static final byte STATE_FIRST = 1;

	public static final byte STATE_SECOND = 2;

	public static final byte STATE_THIRD = 3;

	public static final byte STATE_FOURTH = 4;

	public static final byte KIND_ZERO = 0;

	public static final byte KIND_ONE = 1;

	public static final byte KIND_TWO = 2;

	public static final byte KIND_THREE = 3;

	public static int currentRoot;
	/**
	 * Filled only by initNodes; every index is null before it runs.
	 */
	public static UnitRecord[] nodes = new UnitRecord[NODE_COUNT];
	public static byte[] params = new byte[PARAM_COUNT];
	public static int selectedLevel;

	/**
	 * The order matters: linkPrerequisites chains records 2 to 12 each to the one before, and
	 * configureNode2 then replaces record 2's parent with 14.
	 */
	public static void initNodes() {
		for (int i = 0; i < NODE_COUNT; i++) {
			nodes[i] = new UnitRecord();
		}
		for (int i = 0; i < PARAM_COUNT; i++) {
			params[i] = (byte) 0;
		}
		selectedLevel = 0;
		linkPrerequisites();
		setupRoot();
		configureNode2();
		configureNode13();
		configureNode14();
		configureNode15();
		configureNode16();
		configureNode17();
		configureNode19();
		configureNode20();
		configureNode21();
		configureNode22();
		configureNode23();
		configureNode26();
		configureNode28();
		configureNode29();
		configureNode30();
		configureNode31();
		configureNode38();
		configureNode39();
		configureNode41();
		configureNode42();
		configureNode43();
		configureNodes49To56();
	}

	/**
	 * Record i reads saveData[4+i], so records 1 to 56 use indices 5 to 60 and params use 61 to
	 * 69. A record already at STATE_THIRD, such as 17 or 22 after initNodes, takes the saved value
	 * only when it is STATE_FOURTH.
	 */
	public static void syncParams() {
		for (int i = 1; i < NODE_COUNT; i++) {
			if( nodes[i].status != STATE_THIRD) {
				nodes[i].status = GameCanvas.saveData[ 4 + i];
			}
			else {
				if( GameCanvas.saveData[ 4 + i] == STATE_FOURTH)
					nodes[i].status = GameCanvas.saveData[ 4 + i];
			} 
		}
		for (int i = 0; i < PARAM_COUNT; i++) {
			params[i] = GameCanvas.saveData[61+i];
		}
	}

	/**
	 * Records 16, 19 and 41 are blocked while 8 (or 11 for 41) is done and 47 is not; 49 is
	 * blocked while 8 is done and 9 is still STATE_FIRST. Otherwise the record must be
	 * STATE_FIRST, its parent done, and either side's level must reach the cost: levels 1 and 4
	 * fail record 23's cost of 10.
	 */
	public static boolean isUnlockable(int id) {
		if( id == 16){
			if( nodes[8].status == STATE_FOURTH && 
					nodes[47].status != STATE_FOURTH) {
				return false;
			}		
		}
		else if ( id == 19) {
			if( nodes[8].status == STATE_FOURTH && 
					nodes[47].status != STATE_FOURTH) {
				return false;
			}	
		}
		else if ( id == 41) {
			if( nodes[11].status == STATE_FOURTH && 
					nodes[47].status != STATE_FOURTH) {
				return false;
			}
		}
		else if ( id == 49) {
			if( nodes[8].status == STATE_FOURTH &&  
					nodes[9].status == STATE_FIRST) {
				return false;
			}
		}
		if( nodes[id].status != STATE_FIRST){
			return false;
		}
		if (nodes[id].parent != -1) {
			if( nodes[ nodes[id].parent].status != STATE_FOURTH) {
				return false;
			}
		}
		if (BattleState.levels[ BattleState.MODE_FIRST] >= nodes[id].cost) {
			return true;
		}
		if (BattleState.levels[BattleState.MODE_SECOND] >= nodes[id].cost) {
			return true;
		}
		return false;
	}

	/**
	 * Use counts of requiredId are summed across all 16 inventory entries, since addSkill may
	 * split one id over several. After all checks pass, the result is true only at STATE_THIRD;
	 * record 17 qualifies once id 61 has at least one use.
	 */
	public static boolean canResearch(int id) {
		if( nodes[id].status == STATE_FOURTH) {
			return false; }
		if (nodes[id].parent != -1) {
			if( nodes[ nodes[id].parent].status != STATE_FOURTH) {
				return false;
			}					
		}

		if (!(BattleState.levels[ BattleState.MODE_FIRST] >= nodes[id].cost || BattleState.levels[ BattleState.MODE_SECOND] >= nodes[id].cost)) {
			return false;
		}

		if(nodes[id].requiredId > -1) {
			int gear = 0;
			for (int slot = 0; slot < (1 << 4); slot++) {
				if( BattleState.skillIds[ slot] == nodes[id].requiredId) {
					gear += BattleState.skillUses[ slot];
				}					
			}
			if(gear < nodes[id].requiredLevel) {
				return false; }

		}

		if( nodes[id].status == 3) {
			return true; }
		return false;
	}

	private static void linkPrerequisites() {
		// Records 2 to 12 each depend on the previous record; later configure calls may replace
		// these.
		for (int i = 2; i < 13; i++) {
			nodes[i].parent = (short) (i - 1);
		}
	}

	private static void setupRoot() {
		// Record 0 starts done, and syncParams starts at index 1, so it stays done.
		nodes[0].status = STATE_FOURTH;
	}

	private static void configureNode2() {
		nodes[2].parent = 14;
		nodes[2].link = 56;
	}

	private static void configureNode13() {
		nodes[13].kind = 1;
		nodes[13].durationMs = 1000;
	}

	private static void configureNode14() {
		nodes[14].kind = 1;
		nodes[14].durationMs = 1000;
	}

	private static void configureNode15() {
		nodes[15].requiredId = 49;
		nodes[15].requiredLevel = 1;
		nodes[15].kind = 3;
		nodes[15].requiredNodes = new short[1];
		nodes[15].requiredLevels = new byte[1];
		nodes[15].requiredNodes[0] = 46;
		nodes[15].requiredLevels[0] = 3;
	}

	private static void configureNode16() {
		nodes[16].parent = 6;
		nodes[16].kind = KIND_ONE;
		nodes[16].durationMs = 2000;
		nodes[16].amount = 500;
	}

	private static void configureNode17() {
		nodes[17].status = STATE_THIRD;
		nodes[17].requiredId = 61;
		nodes[17].requiredLevel = 1;
		nodes[17].kind = KIND_ONE;
		nodes[17].durationMs = 10000;
	}

	private static void configureNode19() {
		nodes[19].parent = 6;
		nodes[19].kind = KIND_ONE;
		nodes[19].durationMs = 3000;
		nodes[19].amount = 1000;
	}

	private static void configureNode20() {
		nodes[20].parent = 13;
		nodes[20].durationMs = 2000;
		nodes[20].kind = KIND_THREE;
		nodes[20].requiredNodes = new short[1];
		nodes[20].requiredLevels = new byte[1];
		nodes[20].requiredNodes[0] = 53;
		nodes[20].requiredLevels[0] = 1;
	}

	private static void configureNode21() {
		nodes[21].durationMs = 1000;
		nodes[21].amount = 100;
		nodes[21].kind = 1;
	}

	private static void configureNode22() {
		nodes[22].parent = 6;
		nodes[22].status = STATE_THIRD;
		nodes[22].kind = KIND_ONE;
		nodes[22].durationMs = 1000;
	}

	private static void configureNode23() {
		nodes[23].cost = (short) 10;
		nodes[23].requiredId = 63;
		nodes[23].requiredLevel = 1;
		nodes[23].durationMs = 1000;
		nodes[23].amount = 200;
		nodes[23].kind = KIND_THREE;
		nodes[23].requiredNodes = new short[1];
		nodes[23].requiredLevels = new byte[1];
		nodes[23].requiredNodes[0] = 52;
		nodes[23].requiredLevels[0] = 1;
	}

	private static void configureNode26() {
		nodes[26].cost = (short) 5;
		nodes[26].durationMs = 1500;
		nodes[26].amount = 300;
		nodes[26].kind = KIND_THREE;
		nodes[26].requiredNodes = new short[1];
		nodes[26].requiredLevels = new byte[1];
		nodes[26].requiredNodes[0] = 55;
		nodes[26].requiredLevels[0] = 1;
	}

	private static void configureNode28() {
		nodes[28].amount = 300;
		nodes[28].kind = KIND_ONE;
	}

	private static void configureNode29() {
		nodes[29].parent = 28;
		nodes[29].durationMs = 2000;
		nodes[29].link = 57;
		nodes[29].kind = KIND_ONE;
	}

	private static void configureNode30() {
		nodes[30].parent = 29;
		nodes[30].requiredId = 56;
		nodes[30].requiredLevel = 1;
		nodes[30].amount = 300;
		nodes[30].durationMs = 1000;
		nodes[30].kind = KIND_ONE;
	}

	private static void configureNode31() {
		nodes[31].parent = 30;
		nodes[31].link = 56;
		nodes[31].amount = 400;
		nodes[31].durationMs = 2000;
		nodes[31].kind = KIND_TWO;
		nodes[31].requiredNodes = new short[1];
		nodes[31].requiredLevels = new byte[1];
		nodes[31].requiredNodes[0] = 40;
		nodes[31].requiredLevels[0] = 1;
	}

	private static void configureNode38() {
		nodes[38].amount = 500;
		nodes[38].kind = KIND_ONE;
	}

	private static void configureNode39() {
		nodes[39].parent = 38;
		nodes[39].amount = 1000;
		nodes[39].durationMs = 2000;
		nodes[39].kind = KIND_THREE;
		nodes[39].requiredNodes = new short[1];
		nodes[39].requiredLevels = new byte[1];
		nodes[39].requiredNodes[0] = 53;
		nodes[39].requiredLevels[0] = 1;
	}

	private static void configureNode41() {
		nodes[41].parent = 39;
		nodes[41].amount = 2000;
		nodes[41].durationMs = 3000;
		nodes[41].kind = KIND_TWO;
		nodes[41].requiredNodes = new short[1];
		nodes[41].requiredLevels = new byte[1];
		nodes[41].requiredNodes[0] = 52;
		nodes[41].requiredLevels[0] = 2;
	}

	private static void configureNode42() {
		nodes[42].rowIndex = -1;
		nodes[42].parent = 39;
		nodes[42].link = 60;
		nodes[42].amount = 500;
		nodes[42].kind = KIND_THREE;
		nodes[42].requiredNodes = new short[1];
		nodes[42].requiredLevels = new byte[1];
		nodes[42].requiredNodes[0] = 59;
		nodes[42].requiredLevels[0] = 1;
	}

	private static void configureNode43() {
		nodes[43].rowIndex = -1;
		nodes[43].parent = 39;
		nodes[43].amount = 500;
		nodes[43].requiredId = 59;
		nodes[43].requiredLevel = 1;
		nodes[43].kind = KIND_TWO;
		nodes[43].requiredNodes = new short[1];
		nodes[43].requiredLevels = new byte[1];
		nodes[43].requiredNodes[0] = 61;
		nodes[43].requiredLevels[0] = 1;
	}

	private static void configureNodes49To56() {
		// Covers records 49 to 56, the end of the table.
		for(int i=49; i < NODE_COUNT; i++){
			nodes[i].rowIndex = -1;
		}

		nodes[49].parent = 7;
		nodes[50].parent = 6;
		nodes[51].parent = 7;
		nodes[52].parent = 6;
	}

	/**
	 * Defaults mean no parent (-1), cost 1, STATE_FIRST and no inventory requirement (requiredId
	 * -1). requiredNodes and requiredLevels are set together, index for index, and stay null when
	 * unused.
	 */
	public static class UnitRecord {

		public short parent;
		public short cost;
		public byte rowIndex;
		public byte status;
		public short link;
		public short requiredId;
		public short requiredLevel;
		public byte kind;
		public int durationMs;
		public int amount;
		public short[] requiredNodes;
		public byte[] requiredLevels;
		public UnitRecord(  ) {
			parent = -1;
			cost = 1;
			rowIndex = 1;
			status = STATE_FIRST;
			link = -1;
			requiredId = -1;
			requiredLevel = 0;
			kind = 0;
			durationMs = 0;
			amount = 0;
			requiredNodes = null;
			requiredLevels = null;

		}

	}
}
