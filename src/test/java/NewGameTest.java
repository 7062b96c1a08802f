/*
 * Drives a fresh game from the main menu through the story screen and the opening title into play
 * on map 0, then checks the start, map loading and walking. The @BeforeClass run stores the start
 * position and the largest title timer in static fields, which the tests read later. The tests
 * share that one running game, so the hero's position carries from one test to the next. One test
 * builds a tiny map file by hand and loads it through TileMap and StageBuilder, apart from the
 * running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game: the story, map 0, and walking on it. */
public class NewGameTest {

	/**
	 * The hero's position at the moment play begins, before any test moves him.
	 */
	private static int startX;
	private static int startY;
	/**
	 * Largest textTimer seen while state 46 ran; a positive value means the map title was shown.
	 */
	private static int titleTimer;

	@BeforeClass
	public static void newGameThroughTheStory() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToStory();
		GameHarness.hold(GameHarness.KEY_5);
		int slow = GameHarness.canvas.scrollPos;
		GameHarness.frames(4);
		// Four frames with 5 held must raise scrollPos by at least 8, two or more per frame on
		// average.
		assertTrue("5 held fast-forwards the story", GameHarness.canvas.scrollPos - slow >= 8);
		GameHarness.release(GameHarness.KEY_5);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-7);
		GameHarness.waitForGameState(46);
		titleTimer = GameCanvas.game.textTimer;
		GameHarness.waitFor("the opening's title", new GameHarness.Condition() {
			public boolean holds() {
				// Keeping the maximum records that the timer was ever above 0, even if it counted
				// down between polls. The wait ends once the timer is back at 0 after that, or
				// once state 46 is over.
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
			// Starting at -1 means the first poll never looks still, so at least two polls, four
			// frames, pass before the hero counts as stopped.
			int lastX = -1;
			int lastY = -1;

			public boolean holds() {
				// Each poll runs two frames, and he counts as stopped when his position matches
				// the previous poll's.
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

	/** Map 99, written here: 2x2 empty tiles, no path points, the hero with a note and a path point to start on, an NPC. */
	@Test
	public void aMapWithANoteOnAnObjectAnEmptyTileAndNoPathPointsLoads() throws Exception {
		// A little-endian buffer of 200 bytes; only the part filled up to position() goes into the
		// file.
		ByteBuffer map = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		map.putInt(32).putInt(32).put((byte) 16).put((byte) 16).putShort((short) 0x31).putInt(0).putShort((short) 0);
		map.putInt(2).putInt(2).putShort((short) -1).putShort((short) -1).putShort((short) -1).putShort((short) -1);
		map.put(new byte[4]).putInt(2);
		map.putShort((short) 0).putInt(8).putInt(8).put(new byte[36]).putInt(2);
		map.putShort((short) 3).putShort((short) 0).putShort((short) 7).put("note".getBytes());
		map.putShort((short) 1).putShort((short) -3641).putShort((short) 5);
		map.putShort((short) 31).putInt(24).putInt(24).put(new byte[36]).putInt(1);
		map.putShort((short) 1).putShort((short) -2271).putShort((short) 7);
		// 99.sce is written in the directory that holds NewGameTest.class and is deleted when the
		// JVM exits.
		File file = new File(new File(NewGameTest.class.getResource("NewGameTest.class").toURI()).getParentFile(), "99.sce");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(map.array(), 0, map.position());
		out.close();

		TileMap tiles = new TileMap(208, 208);
		tiles.loadMap(99);
		// The string and the short written after it in the first object must be read at the right
		// offsets, and objectTypes[1] shows that parsing went on to the second object.
		assertEquals("the note", "note", tiles.frameStrings[0][0]);
		assertEquals("and the record after it", 5, tiles.frameShortArgs[0][1]);
		assertEquals("and the next object", 31, tiles.objectTypes[1]);
		assertEquals(7, tiles.frameShortArgs[1][0]);
		// The check passes if renderTile returns without throwing on the empty tiles.
		tiles.renderTile(0, 1, 1);

		StageBuilder stage = new StageBuilder();
		stage.loadLevel(99);
		assertEquals("with no path point the hero keeps its start", 5, stage.objects[stage.selectedIndex].startFrame);
	}

	@Test
	public void holdingAnArrowWalksWithTheCameraAndReleasingStops() {
		GameHarness.hero().flashTimer = 127; // the respite after a blow: a monster that chases the hero runs off
		GameHarness.waitFor("no monster near enough to block or hit the hero", new GameHarness.Condition() {
			public boolean holds() {
				StageBuilder stage = GameCanvas.game.stage;
				for (int i = 0; i < stage.objectCount; i++) {
					MapObject m = stage.objects[i];
					if (m.type >= 10 && m.type < 30 && FightTest.distance(m) < 64) {
						return false;
					}
				}
				return true;
			}
		});
		int x = GameHarness.hero().posX;
		GameHarness.hold(GameHarness.RIGHT);
		GameHarness.frames(2);
		assertTrue("walking", GameHarness.hero().posX > x);
		// Worked: a hero at 124 gives cameraX 20, one at 60 clamps to 0, and one at 300 clamps to
		// 320 - 208 = 112.
		assertEquals("the camera follows", Math.min(Math.max(GameHarness.hero().posX - 104, 0), 320 - 208), camera().cameraX);
		GameHarness.release(GameHarness.RIGHT);
		x = GameHarness.hero().posX;
		GameHarness.frames(3);
		assertEquals("standing", x, GameHarness.hero().posX);
	}

	@Test
	public void wallsAndMapEdgesStopTheHeroAndTheCamera() {
		// He must start between x 72 and 152, so that walking up meets the wall rather than
		// passing beside it.
		assertTrue("below the wall in row 6", GameHarness.hero().posX > 64 + 8 && GameHarness.hero().posX < 160 - 8);
		walkUntilStopped(GameHarness.UP);
		// 7 * 16 + 2 = 114, two below the top of row 7.
		assertEquals("the wall stops him", 7 * 16 + 2, GameHarness.hero().posY);
		walkUntilStopped(GameHarness.LEFT);
		walkUntilStopped(GameHarness.UP);
		// After walking left and then up he rests at x 8, y 2, and the camera is held at its 0,0
		// corner.
		assertEquals("the map's edges stop him", 8, GameHarness.hero().posX);
		assertEquals(2, GameHarness.hero().posY);
		assertEquals("and the camera", 0, camera().cameraX);
		assertEquals(0, camera().cameraY);
	}
}
