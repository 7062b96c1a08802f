/*
 * Checks the rules for tasks, the bag and the save directly against UnitTable, BattleState and
 * GameScreen. They run on one game that mapZeroBehindTheMenu leaves waiting at the in-game menu.
 * Before each test the task nodes are reset and the 16-slot bag is emptied, with the heroes at
 * levels 1 and 4, so each test starts from the same state. In these asserts a task status of 2 is
 * running, 3 is done and waiting to be handed in, 4 is handed in, and 1 is open again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of tasks, the bag and the save, on a real game held behind the in-game menu. */
public class QuestRulesTest {

	/**
	 * Held so that tests can call consumeItem on the running screen.
	 */
	private static GameScreen game;

	@BeforeClass
	public static void aGame() {
		game = GameHarness.mapZeroBehindTheMenu();
	}

	@Before
	public void freshTasksAndBag() {
		UnitTable.initNodes();
		// An empty bag slot holds id -1 with 0 uses.
		for (int i = 0; i < 16; i++) {
			BattleState.skillIds[i] = -1;
			BattleState.skillUses[i] = 0;
		}
		BattleState.levels[0] = 1;
		// With levels 1 and 4 neither hero has the level 10 that node 23 needs.
		BattleState.levels[1] = 4;
	}

	@Test
	public void aTaskOpensWhenItsParentIsDoneAndAHeroHasTheLevel() {
		assertTrue(UnitTable.isUnlockable(21));
		assertFalse("the ferry waits for the opening (node 6)", UnitTable.isUnlockable(52));
		UnitTable.nodes[6].status = 4;
		assertTrue(UnitTable.isUnlockable(52));
		assertFalse("node 23 needs level 10", UnitTable.isUnlockable(23));
		BattleState.levels[1] = 10;
		assertTrue("either hero may have it", UnitTable.isUnlockable(23));
		UnitTable.nodes[21].status = 2;
		assertFalse("a running task is not offered again", UnitTable.isUnlockable(21));
		UnitTable.nodes[7].status = 4;
		UnitTable.nodes[8].status = 4;
		assertFalse("no ferry 49 once node 8 is done while 9 is open", UnitTable.isUnlockable(49));
	}

	@Test
	public void aTaskIsHandedInOnlyWhenDoneWithTheItemsItAsksFor() {
		UnitTable.nodes[21].status = 2;
		// canResearch holds only at status 3, not 2 or 4, and also needs any item the node asks
		// for and a parent that is done.
		assertFalse(UnitTable.canResearch(21));
		UnitTable.nodes[21].status = 3;
		assertTrue(UnitTable.canResearch(21));
		UnitTable.nodes[21].status = 4;
		assertFalse("handed in already", UnitTable.canResearch(21));
		UnitTable.nodes[15].status = 3;
		assertFalse("node 15 wants item 49", UnitTable.canResearch(15));
		BattleState.addSkill((short) 49);
		assertTrue(UnitTable.canResearch(15));
		UnitTable.nodes[20].status = 3;
		assertFalse("its parent 13 is not done", UnitTable.canResearch(20));
	}

	private static void fillTheBagWithOtherItems() {
		// Ids 0 to 15, one of each, fill all 16 slots with kinds other than the reward.
		for (short id = 0; id < 16; id++) {
			BattleState.addSkill(id);
		}
	}

	@Test
	public void aRewardThatDoesNotFitInTheBagKeepsTheTaskOpen() {
		UnitTable.nodes[41].status = 3;
		fillTheBagWithOtherItems();
		// The reward cannot be placed, so message 0 shows and node 41 stays at 3.
		game.consumeItem(41, 0);
		assertEquals("bag full", GameStrings.messageTexts[0], ((String[]) GameHarness.field(game, "messages"))[0]);
		assertEquals(3, UnitTable.nodes[41].status);

		// Freeing slot 15 gives the reward a place: 2000 gold, two of item 52 in that slot, and
		// the node goes to 4.
		BattleState.skillIds[15] = -1;
		BattleState.skillUses[15] = 0;
		int gold = BattleState.counter;
		game.consumeItem(41, 0);
		assertEquals("handed in", 4, UnitTable.nodes[41].status);
		assertEquals(gold + 2000, BattleState.counter);
		assertEquals("two of item 52", 52, BattleState.skillIds[15]);
		assertEquals(2, BattleState.skillUses[15]);

		UnitTable.nodes[26].status = 3;
		// Slot 15 now holds item 52, so the bag is full again and node 26 stays at 3.
		game.consumeItem(26, -1);
		assertEquals("a kind 3 reward needs room too", 3, UnitTable.nodes[26].status);
	}

	@Test
	public void theSaveKeepsEveryFieldAndContinueReadsItBack() {
		// Every field the save writes is set away from its default, so a field that saveState or
		// loadState misses shows up as a failing assert.
		GameScreen.mapId = 10;
		UnitTable.nodes[21].status = 3;
		UnitTable.nodes[6].status = 4;
		UnitTable.nodes[17].status = 1;
		UnitTable.params[0] = 7;
		UnitTable.params[8] = 3;
		BattleState.currentSide = 1;
		BattleState.dirtyFlag = true;
		BattleState.autoMode = false;
		BattleState.addSkill((short) 47);
		BattleState.addSkill((short) 2);
		BattleState.lastIndex = 0;
		BattleState.counter = 123456;
		BattleState.queue[0] = 21;
		BattleState.queueSize = 1;
		BattleState.levels[0] = 12;
		BattleState.levels[1] = 9;
		BattleState.levelXp[0] = 70000;
		BattleState.levelXp[1] = 5;
		BattleState.player.savedWait = 77;
		BattleState.hpValues[0] = 300;
		BattleState.mpValues[0] = 44;
		BattleState.mpValues[1] = 55;
		BattleState.attackBonus[0] = 1;
		BattleState.defenseBonus[0] = 2;
		BattleState.speedBonus[1] = 3;
		BattleState.magicBonus[1] = 4;
		BattleState.skillSlots[0][0] = 2;
		BattleState.skillSlots[1][4] = 45;
		// After saveState writes the record, initState and initNodes wipe memory, so only the
		// stored bytes can bring the values back.
		GameScreen.saveState();

		BattleState.initState();
		UnitTable.initNodes();
		GameCanvas.saveData = new SaveStore("Game").read(2);
		// The record is 185 bytes long, with the map id in byte 3.
		assertEquals(185, GameCanvas.saveData.length);
		assertEquals(10, GameCanvas.saveData[3]);
		GameScreen.loadState();
		// syncParams runs after loadState here, before the params are read back.
		UnitTable.syncParams();

		assertEquals(3, UnitTable.nodes[21].status);
		assertEquals(4, UnitTable.nodes[6].status);
		assertEquals("node 17 starts done-to-hand-in and keeps that", 3, UnitTable.nodes[17].status);
		assertEquals(7, UnitTable.params[0]);
		assertEquals(3, UnitTable.params[8]);
		assertEquals(1, BattleState.currentSide);
		assertTrue(BattleState.dirtyFlag);
		assertFalse(BattleState.autoMode);
		assertEquals(0, BattleState.lastIndex);
		assertEquals(123456, BattleState.counter);
		assertEquals(47, BattleState.skillIds[0]);
		assertEquals(2, BattleState.skillIds[1]);
		// Item 2, added once, reads back with one use.
		assertEquals(1, BattleState.skillUses[1]);
		assertEquals(21, BattleState.queue[0]);
		assertEquals(1, BattleState.queueSize);
		assertArrayEquals(new byte[] { 12, 9 }, BattleState.levels);
		// The second hero at level 9 has his first skill ready, so statusFlags[1] is 0 and not -1.
		assertEquals("level 5 and up unlocks a skill", 0, BattleState.statusFlags[1]);
		assertArrayEquals(new int[] { 70000, 5 }, BattleState.levelXp);
		// hpValues[1] comes from the map hero's savedWait of 77, because side 1 was active; slot 0
		// keeps 300.
		assertArrayEquals("the hero on the map has 77 hp", new int[] { 300, 77 }, BattleState.hpValues);
		assertArrayEquals(new int[] { 44, 55 }, BattleState.mpValues);
		assertArrayEquals(new byte[] { 1, 0 }, BattleState.attackBonus);
		assertArrayEquals(new byte[] { 2, 0 }, BattleState.defenseBonus);
		assertArrayEquals(new byte[] { 0, 3 }, BattleState.speedBonus);
		assertArrayEquals(new byte[] { 0, 4 }, BattleState.magicBonus);
		assertEquals(2, BattleState.skillSlots[0][0]);
		assertEquals(45, BattleState.skillSlots[1][4]);
		assertEquals(-1, BattleState.skillSlots[0][1]);
	}
}
