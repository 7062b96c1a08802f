/*
 * Plays map 10, the town, reached from a new game by walking to the door on map 0. Helpers walk
 * the hero below an NPC, press 5 to talk, step through its menu by dialogNode and play dialogue
 * until it closes, and the tests combine them for tasks, the shop, the inn, saving and continue.
 * All tests share one game and each must end in state 41, which @After waits for. Later tests
 * therefore start from wherever earlier ones left the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map 10, the town: talk, tasks, the shop, saving, the inn and continue. Every test starts and ends in play. */
public class TownTest {

	@BeforeClass
	public static void intoTown() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToPlay();
		GameHarness.walkTo(200, 152);
		GameHarness.walkTo(200, 56);
		// The door at 280,56 is entered by leaning RIGHT.
		walkThroughDoor(280, 56, GameHarness.RIGHT);
	}

	@After
	public void backInPlay() {
		GameHarness.waitForGameState(41);
	}

	static GameScreen game() {
		return GameCanvas.game;
	}

	/** Walks below the NPC with the id and presses 5. */
	static void talkTo(int id) {
		MapObject npc = npc(id);
		// Goes first to 40 left of and 40 below the NPC, then straight below it, so the last leg
		// is a straight walk.
		GameHarness.walkTo(npc.posX - 40, npc.posY + 40);
		GameHarness.walkTo(npc.posX, npc.posY + 40);
		// Presses UP while the Manhattan distance is 40 or more and the hero is more than 16 below
		// the NPC. Worked: with the NPC at 100,100, a hero at 100,140 is at distance 40 and steps
		// up; once he is at 100,130 the loop stops.
		while (Math.abs(npc.posX - GameHarness.hero().posX) + Math.abs(npc.posY - GameHarness.hero().posY) >= 40
				&& GameHarness.hero().posY > npc.posY + 16) {
			GameHarness.press(GameHarness.UP);
		}
		// 5 is pressed until the NPC's menu (state 48) or a dialogue (state 45) opens.
		pressUntil(GameHarness.KEY_5, new GameHarness.Condition() {
			public boolean holds() {
				return game().currentState == 48 || game().currentState == 45;
			}
		});
	}

	static void pressUntil(int key, GameHarness.Condition done) {
		// The condition is checked before each press, so no key is pressed if it already holds;
		// the number of presses has no limit.
		while (!done.holds()) {
			GameHarness.press(key);
		}
	}

	/** In the NPC's menu, moves to the entry of the node and chooses it. */
	static void choose(final int node) {
		// DOWN is pressed until dialogNode equals the wanted node.
		pressUntil(GameHarness.DOWN, new GameHarness.Condition() {
			public boolean holds() {
				return game().dialogNode == node;
			}
		});
		GameHarness.press(GameHarness.KEY_5);
	}

	static void playDialogue() {
		GameHarness.waitForGameState(45);
		pressUntil(GameHarness.KEY_5, new GameHarness.Condition() {
			public boolean holds() {
				// Stops once the dialogue has closed or the canvas has left state -7, as when a
				// menu page opens.
				return game().currentState != 45 || GameCanvas.currentState != -7;
			}
		});
	}

	@Test
	public void talkingOpensTheNpcsMenuAndItsDialogueClosesWithFive() {
		assertEquals(10, GameScreen.mapId);
		talkTo(1);
		GameHarness.waitForGameState(48);
		assertEquals("talk, save and inn", 3, game().dialogOptions[0]);
		assertEquals(53, game().dialogOptions[1]);
		assertEquals(56, game().dialogOptions[2]);
		assertEquals("talk comes first", 0, game().dialogSelection);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForGameState(45);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForGameState(41);
	}

	static MapObject npc(int id) {
		for (int i = 0; i < game().stage.objectCount; i++) {
			// Matches kind 2 with the given targetId; null if no object fits.
			if (game().stage.objects[i].kind == 2 && game().stage.objects[i].targetId == id) {
				return game().stage.objects[i];
			}
		}
		return null;
	}

	/** Takes quest 21 at NPC 4: its entry, its dialogue, then "accept" on its task page. */
	static void takeQuest21() {
		talkTo(4);
		GameHarness.waitForGameState(48);
		choose(21);
		playDialogue();
		GameHarness.waitForState(-8);
		// Mode 7 is the task page, and the two presses of 5 accept the task.
		assertEquals("the task page", 7, GameHarness.canvas.menu.mode);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForGameState(41);
	}

	/** Walks to the door and leans on it; again if a monster's blow knocked the hero off it. */
	static void walkThroughDoor(int x, int y, int key) {
		int map = GameScreen.mapId;
		// Tries again while the map is unchanged and play is still running; after the map changes
		// it waits for play to return.
		while (GameScreen.mapId == map && GameCanvas.game.currentState == 41) {
			GameHarness.walkTo(x, y);
			GameHarness.hold(key);
			// Each try leans on the door for 40 frames.
			GameHarness.frames(40);
			GameHarness.release(key);
		}
		GameHarness.waitForGameState(41);
	}

	@Test
	public void aTaskIsTakenAbandonedTakenAgainCountedOverTheMonstersAndHandedIn() {
		// hitResult 1 marks a task to give, -1 no marker while a task runs, and 0 a task to hand
		// in.
		assertEquals("the marker shows a task to give", 1, npc(4).hitResult);
		takeQuest21();
		assertEquals("taken", 2, UnitTable.nodes[21].status);
		assertEquals("it is in the task list", 21, BattleState.queue[0]);
		assertEquals("no marker while it runs", -1, npc(4).hitResult);

		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-6);
		// Menu entry 0 opens the task list (mode 6) and 5 opens the task's page (mode 7). The
		// presses after it, with one UP, abandon the task, setting it back to 1 and emptying the
		// queue.
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-8);
		assertEquals("the task list", 6, GameHarness.canvas.menu.mode);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals(7, GameHarness.canvas.menu.mode);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("abandoned", 1, UnitTable.nodes[21].status);
		assertEquals(0, BattleState.queueSize);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForState(-6);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForGameState(41);

		takeQuest21();
		walkThroughDoor(40, 160, GameHarness.LEFT);
		assertEquals(0, GameScreen.mapId);
		// The task's counters are set to 9 and 5, so one more kill brings the first to ten and
		// completes the task.
		UnitTable.params[0] = 9;
		UnitTable.params[1] = 5;
		assertEquals(2, UnitTable.nodes[21].status);
		GameHarness.walkTo(200, 152);
		MapObject monster = FightTest.nearest(11, 1);
		FightTest.fight(monster, FightTest.hpBelow(monster, 1));
		assertEquals("the kill is counted", 10, UnitTable.params[0]);
		assertEquals("ten and five: done, to hand in", 3, UnitTable.nodes[21].status);

		FightTest.walkAround(280, 150);
		walkThroughDoor(280, 56, GameHarness.RIGHT);
		assertEquals(10, GameScreen.mapId);
		assertEquals("the marker shows a task to hand in", 0, npc(4).hitResult);
		int gold = BattleState.counter;
		int xp = BattleState.levelXp[1];
		talkTo(4);
		GameHarness.waitForGameState(48);
		choose(21);
		playDialogue();
		GameHarness.waitForState(-8);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForGameState(41);
		assertEquals("handed in", 4, UnitTable.nodes[21].status);
		assertEquals("100 gold", gold + 100, BattleState.counter);
		// Either levelXp[1] fell by exactly 1000 or the second hero rose above level 4.
		assertTrue("and 1000 xp", BattleState.levels[1] > 4 || BattleState.levelXp[1] == xp - 1000);
		assertEquals(0, BattleState.queueSize);
	}

	static int count(int item) {
		int n = 0;
		// Adds up the uses of every slot whose id matches.
		for (int i = 0; i < 16; i++) {
			if (BattleState.skillIds[i] == item) {
				n += BattleState.skillUses[i];
			}
		}
		return n;
	}

	@Test
	public void theShopSellsForGoldRefusesWhatGoldCannotPayAndBuysBack() {
		BattleState.counter = 500;
		int potions = count(46);
		talkTo(2);
		GameHarness.waitForGameState(48);
		choose(54);
		GameHarness.waitForState(-8);
		InventoryScreen shop = GameHarness.canvas.menu;
		assertEquals("buying", 4, shop.mode);
		assertEquals("the shop of this town", 0, GameScreen.specialId);
		// The cursor starts on a weapon, priced above the 500 gold given.
		assertEquals("a weapon first", 0, GameTables.adjacency[0][shop.cursor]);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("1600 is more than 500", 500, BattleState.counter);
		assertEquals(GameStrings.messageTexts[2], GameHarness.field(shop, "errorText"));
		pressUntil(GameHarness.DOWN, new GameHarness.Condition() {
			public boolean holds() {
				return GameTables.adjacency[0][GameHarness.canvas.menu.cursor] == 46;
			}
		});
		// Keeps a copy of the bag, then fills all 16 slots with ids 0 to 7 and 10 to 17, none of
		// them 46, so a potion finds no slot.
		short[] bag = (short[]) BattleState.skillIds.clone();
		for (int i = 0; i < 16; i++) {
			BattleState.skillIds[i] = (short) (i < 8 ? i : i + 2);
		}
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("no room for a new kind", GameStrings.messageTexts[0], GameHarness.field(shop, "errorText"));
		assertEquals(500, BattleState.counter);
		// The saved array object is put back in place of the filled one.
		BattleState.skillIds = bag;
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		// 500 - 400 = 100.
		assertEquals("a potion for 400", 100, BattleState.counter);
		assertEquals(potions + 1, count(46));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForGameState(48);

		choose(55);
		GameHarness.waitForState(-8);
		assertEquals("selling", 5, shop.mode);
		pressUntil(GameHarness.DOWN, new GameHarness.Condition() {
			public boolean holds() {
				// The sell list's cursor indexes slotOrder, which maps each row to a bag slot.
				int[] order = (int[]) GameHarness.field(GameHarness.canvas.menu, "slotOrder");
				return BattleState.skillIds[order[GameHarness.canvas.menu.cursor]] == 46;
			}
		});
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		// A quarter of 400 is 100, so 100 + 100 = 200.
		assertEquals("sold back for a quarter", 200, BattleState.counter);
		assertEquals(potions, count(46));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForGameState(48);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	/** At NPC 1 chooses the service, answers the confirm dialog with 5 (yes) and plays its dialogue. */
	static void useService(int node) {
		talkTo(1);
		GameHarness.waitForGameState(48);
		choose(node);
		GameHarness.waitForState(-9);
		// The confirm dialog starts on yes for saving and on no for the inn, so the inn needs LEFT
		// before 5.
		assertEquals("saving offers yes, the inn no", node == 53, GameHarness.canvas.confirmOn);
		if (node == 56) {
			GameHarness.press(GameHarness.LEFT);
		}
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-7);
		GameHarness.waitFor("the service to answer", new GameHarness.Condition() {
			public boolean holds() {
				return game().currentState != 48;
			}
		});
		// Only a dialogue is played through; other answers leave the game in another state.
		if (game().currentState == 45) {
			playDialogue();
		}
	}

	@Test
	public void theInnHealsForItsPriceTheSaveIsKeptAndContinueRestoresIt() {
		// 150 gold pays for the 100 inn once and leaves 50, too little for a second stay.
		BattleState.counter = 150;
		GameHarness.hero().savedWait = 10;
		BattleState.mpValues[0] = 0;
		useService(56);
		assertEquals("the inn costs 100", 50, BattleState.counter);
		assertEquals("and heals", BattleState.maxHpValues[0], GameHarness.hero().savedWait);
		assertEquals(BattleState.maxMpValues[0], BattleState.mpValues[0]);

		GameHarness.hero().savedWait = 10;
		useService(56);
		assertEquals("not enough gold", GameStrings.messageTexts[2], ((String[]) GameHarness.field(game(), "messages"))[0]);
		assertEquals(10, GameHarness.hero().savedWait);
		assertEquals(50, BattleState.counter);

		BattleState.addSkill((short) 47);
		byte level = BattleState.levels[0];
		byte task = UnitTable.nodes[21].status;
		useService(53);
		// The stored record: the map id in byte 3 and node 21's status at 4 + 21.
		byte[] kept = new SaveStore("Game").read(2);
		assertEquals("the save is in the record store", 10, kept[3]);
		assertEquals(task, kept[4 + 21]);

		GameHarness.quitToTitle();
		// Gold is set to 0 after quitting, so the 50 can only come back from the save.
		BattleState.counter = 0;
		GameCanvas.saveData = kept;
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-6);
		// Five presses of DOWN reach cursor 5, the sixth entry, and one more wraps to continue at
		// 0.
		for (int i = 0; i < 5; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals("with a save the menu has six entries", 5, GameHarness.canvas.menuCursor);
		GameHarness.press(GameHarness.DOWN);
		assertEquals("continue first", 0, GameHarness.canvas.menuCursor);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForGameState(41);
		assertEquals(10, GameScreen.mapId);
		assertEquals(160, GameHarness.hero().posX);
		assertEquals(level, BattleState.levels[0]);
		assertEquals(50, BattleState.counter);
		assertEquals(1, count(47));
		assertEquals(task, UnitTable.nodes[21].status);
	}
}
