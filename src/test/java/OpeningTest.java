/*
 * Plays a new game's opening with its cutscene and stores what the cutscene showed in static flags
 * during @BeforeClass. It then tests hero switching and pausing on map 0. Only the first test
 * reads the flags, because the cutscene is over once play resumes. Each test waits in @After for
 * game state 41, so the next one starts in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The opening of a new game, then on map 0: the hero switch and hiding the MIDlet. */
public class OpeningTest {

	private static boolean letterboxed;
	private static boolean walkerArrived;
	private static boolean nextLine;

	static GameScreen game() {
		return GameCanvas.game;
	}

	/**
	 * The first stage object of type 30, or null when none is loaded.
	 */
	static MapObject walker() {
		for (int i = 0; i < game().stage.objectCount; i++) {
			if (game().stage.objects[i].type == 30) {
				return game().stage.objects[i];
			}
		}
		return null;
	}

	@BeforeClass
	public static void newGameWithItsOpening() {
		GameHarness.start();
		GameHarness.toMainMenu(true);
		GameHarness.newGameToStory();
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForGameState(46);
		GameHarness.waitFor("the opening's dialogue", new GameHarness.Condition() {
			public boolean holds() {
				// Or-ed on each poll, because letterbox may already be off again when state 45
				// arrives.
				letterboxed |= game().letterbox;
				return game().currentState == 45;
			}
		});
		// Captured before 5 is pressed, while the walker still stands where its path ended.
		walkerArrived = walker().posX == 144 && walker().posY == 152 && walker().savedFrame == -1;
		GameHarness.press(GameHarness.KEY_5);
		// State still 45 with spareCounter at 0 after one press of 5 means the dialogue moved on a
		// line rather than closing.
		nextLine = game().currentState == 45 && GameHarness.canvas.spareCounter == 0;
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForGameState(41);
	}

	@After
	public void backInPlay() {
		GameHarness.waitForGameState(41);
	}

	@Test
	public void theOpeningPlaysItsCutsceneAndTheSecondHeroJoins() {
		assertTrue("a letterboxed cutscene", letterboxed);
		assertTrue("the walker reached the end of its path", walkerArrived);
		assertTrue("5 shows the dialogue's next line", nextLine);
		assertTrue("the second hero has joined", BattleState.dirtyFlag);
		assertEquals("the opening is done and will not run again", 4, UnitTable.nodes[6].status);
		assertEquals("the walker went into the party", 0, walker().mode);
		assertFalse(game().letterbox);
	}

	@Test
	public void nineSwitchesHeroesWhoShootsButNotOntoTheWaterOnlyHeCanCross() {
		GameHarness.press(GameHarness.KEY_9);
		assertEquals(1, BattleState.currentSide);
		assertEquals("the second hero", 1, BattleState.player.type);
		int mp = BattleState.mpValues[1];
		GameHarness.press(GameHarness.KEY_5);
		// Waits, with no set frame count, until FightTest.bullet(5) finds a bullet.
		GameHarness.waitFor("his bullet", new GameHarness.Condition() {
			public boolean holds() {
				return FightTest.bullet(5) != null;
			}
		});
		assertEquals("a shot costs 2 mp", mp - 2, BattleState.mpValues[1]);
		GameHarness.walkTo(40, 160);
		// At 40,160 the stage is not clear, so switching back is refused with message 6 and the
		// side stays 1. At 100,160 the switch succeeds.
		assertFalse("he stands in the water", game().stage.isClear());
		GameHarness.press(GameHarness.KEY_9);
		assertEquals("the first hero cannot stand there", 1, BattleState.currentSide);
		assertEquals(GameStrings.messageTexts[6], ((String[]) GameHarness.field(game(), "messages"))[0]);
		GameHarness.walkTo(100, 160);
		GameHarness.press(GameHarness.KEY_9);
		assertEquals(0, BattleState.currentSide);
		assertEquals(0, BattleState.player.type);
	}

	private static void waitForMusic(String what, final int phase) {
		GameHarness.waitFor(what, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.introPhase == phase;
			}
		});
	}

	@Test
	public void hidingTheMidletStopsTheMusicAndOpensTheMenuShowingItResumesIt() throws InterruptedException {
		GameHarness.frames(2);
		assertEquals("music plays in the field", 1, GameCanvas.introPhase);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another Displayable hides the canvas, and the game answers by pausing and moving
		// introPhase to 2.
		display.setCurrent(new Form("call"));
		GameHarness.waitFor("the game to pause", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.canvas.paused;
			}
		});
		waitForMusic("the music to stop", 2);
		Thread.sleep(1000); // a short call keeps the game hidden for a second
		display.setCurrent(GameHarness.canvas);
		// Showing the canvas again lands in the in-game menu (state -6) rather than in play; right
		// soft then leaves it.
		GameHarness.waitForState(-6);
		assertTrue("the game's menu opened", GameCanvas.inGame);
		waitForMusic("the music to play again", 1); // the player reopens on the event thread
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForState(-7);
	}
}
