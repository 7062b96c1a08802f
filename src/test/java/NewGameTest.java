import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game: the story, map 0, and walking on it. */
public class NewGameTest {

	private static int startX;
	private static int startY;
	private static int titleTimer;

	@BeforeClass
	public static void newGameThroughTheStory() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToStory();
		GameHarness.hold(GameHarness.KEY_5);
		int slow = GameHarness.canvas.scrollPos;
		GameHarness.frames(4);
		assertTrue("5 held fast-forwards the story", GameHarness.canvas.scrollPos - slow >= 8);
		GameHarness.release(GameHarness.KEY_5);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-7);
		GameHarness.waitForGameState(46);
		titleTimer = GameCanvas.game.textTimer;
		GameHarness.waitFor("the opening's title", new GameHarness.Condition() {
			public boolean holds() {
				titleTimer = Math.max(titleTimer, GameCanvas.game.textTimer);
				return GameCanvas.game.currentState != 46 || titleTimer > 0 && GameCanvas.game.textTimer == 0;
			}
		});
		GameHarness.waitForGameState(45);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForGameState(41);
		startX = GameHarness.hero().posX;
		startY = GameHarness.hero().posY;
	}

	private static ViewportClamp camera() {
		return GameCanvas.game.stage.helper;
	}

	/** Holds the key until the hero stops moving, then lets go. */
	private static void walkUntilStopped(int key) {
		GameHarness.hold(key);
		GameHarness.waitFor("the hero to stop", new GameHarness.Condition() {
			int lastX = -1;
			int lastY = -1;

			public boolean holds() {
				GameHarness.frames(2);
				boolean still = GameHarness.hero().posX == lastX && GameHarness.hero().posY == lastY;
				lastX = GameHarness.hero().posX;
				lastY = GameHarness.hero().posY;
				return still;
			}
		});
		GameHarness.release(key);
	}

	@Test
	public void mapZeroOpensWithItsTitleAndTheHeroAtItsStart() {
		assertEquals(0, GameScreen.mapId);
		assertTrue(GameHarness.hero() == BattleState.player);
		assertEquals(120, startX);
		assertEquals(152, startY);
		assertTrue("the map title shows", titleTimer > 0);
		assertEquals(0, GameCanvas.game.titleIndex);
	}

	@Test
	public void holdingAnArrowWalksWithTheCameraAndReleasingStops() {
		int x = GameHarness.hero().posX;
		GameHarness.hold(GameHarness.RIGHT);
		GameHarness.frames(2);
		assertTrue("walking", GameHarness.hero().posX > x);
		assertEquals("the camera follows", Math.min(Math.max(GameHarness.hero().posX - 104, 0), 320 - 208), camera().cameraX);
		GameHarness.release(GameHarness.RIGHT);
		x = GameHarness.hero().posX;
		GameHarness.frames(3);
		assertEquals("standing", x, GameHarness.hero().posX);
	}

	@Test
	public void wallsAndMapEdgesStopTheHeroAndTheCamera() {
		assertTrue("below the wall in row 6", GameHarness.hero().posX > 64 + 8 && GameHarness.hero().posX < 160 - 8);
		walkUntilStopped(GameHarness.UP);
		assertEquals("the wall stops him", 7 * 16 + 2, GameHarness.hero().posY);
		walkUntilStopped(GameHarness.LEFT);
		walkUntilStopped(GameHarness.UP);
		assertEquals("the map's edges stop him", 8, GameHarness.hero().posX);
		assertEquals(2, GameHarness.hero().posY);
		assertEquals("and the camera", 0, camera().cameraX);
		assertEquals(0, camera().cameraY);
	}
}
