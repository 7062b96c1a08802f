/*
 * Drives one running game through a ferry round trip and then the ending, with both tests sharing
 * that game: setup enters town once, NAME_ASCENDING ordering runs the ferry test ("f") before the
 * ending test ("t"), and sail chains an NPC talk, a node choice and a wait for the new map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From town by the ferries to map 2, the sea and the island town and back, then the ending (which ends the game: last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoyageTest {

	@BeforeClass
	public static void newGameIntoTown() {
		TownTest.intoTown();
	}

	/** Talks to the NPC, chooses the node and waits for the map it leads to. */
	static void sail(int npc, int node, int toMap) {
		TownTest.talkTo(npc);
		GameHarness.waitForGameState(48);
		TownTest.choose(node);
		GameHarness.waitFor("map " + toMap, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.game.currentState == 40;
			}
		});
		// Checked only after state 40 is seen, so a map change to the wrong id fails here, not in
		// the wait.
		assertEquals(toMap, GameScreen.mapId);
	}

	@Test
	public void ferriesSailToTheIslandByBoatAndBack() {
		sail(5, 52, 2);
		GameHarness.waitForGameState(41);
		TownTest.talkTo(1);
		GameHarness.waitForGameState(48);
		TownTest.choose(7);
		TownTest.playDialogue();
		GameHarness.waitForGameState(41);
		assertEquals("the story node", 4, UnitTable.nodes[7].status);

		sail(2, 49, 22);
		GameHarness.waitForGameState(46);
		assertEquals("at sea the hero is the boat", 2, GameHarness.hero().type);
		GameHarness.waitForGameState(45);
		TownTest.playDialogue();
		GameHarness.waitFor("the island", new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen.mapId == 34 && GameCanvas.game.currentState == 41;
			}
		});
		assertEquals("ashore again", 0, GameHarness.hero().type);

		sail(6, 51, 2);
		GameHarness.waitForGameState(41);
	}

	@Test
	public void theEndingPlaysOnceTheTaskIsDoneAndReturnsToTheTitle() {
		// Run after the ferry test this is skipped, since that test ends on map 2; run alone, it
		// sails there first.
		if (GameScreen.mapId != 2) {
			sail(5, 52, 2);
			GameHarness.waitForGameState(41);
		}
		GameHarness.walkTo(160, 80);
		GameHarness.hold(GameHarness.UP);
		GameHarness.frames(3);
		GameHarness.release(GameHarness.UP);
		// Node 21 is still unfinished here, so the press must leave state 41 unchanged.
		assertEquals("nothing before the task is done", 41, GameCanvas.game.currentState);
		GameHarness.walkTo(160, 80);
		UnitTable.nodes[21].status = 4;
		GameHarness.hold(GameHarness.UP);
		GameHarness.waitForGameState(43);
		GameHarness.release(GameHarness.UP);
		GameHarness.waitFor("~ 完 ~", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.transitionTimer > 50;
			}
		});
		GameHarness.waitForState(-5);
		assertEquals(false, GameCanvas.inGame);
	}
}
