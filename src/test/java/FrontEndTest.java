/*
 * Drives the title menu of a game without a save, with sound accepted at start: cursor wrapping,
 * the sound page's music toggle, help scrolling and the about page. MidiPlayer and TextWrapper are
 * also called directly. Each menu test ends with a key that returns to the main menu, which the
 * @After waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu without a save and the screens it opens; every test starts and ends on the main menu. */
public class FrontEndTest {

	@BeforeClass
	public static void startToMainMenu() {
		GameHarness.start();
		GameHarness.toMainMenu(true);
	}

	@After
	public void backOnTheMainMenu() {
		GameHarness.waitForState(-6);
	}

	/**
	 * Presses down until the cursor reaches the entry, so an entry above the cursor is reached by
	 * wrapping.
	 */
	private static void choose(int entry) {
		while (GameHarness.canvas.menuCursor != entry) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.KEY_5);
	}

	@Test
	public void cursorWrapsOverTheFiveEntriesOfAGameWithoutSave() {
		// Byte 3 of the save data is 0 when there is no save.
		assertEquals(0, GameCanvas.saveData[3]);
		int start = GameHarness.canvas.menuCursor;
		GameHarness.press(GameHarness.UP);
		// With five entries, up from 0 gives (0 + 4) % 5 = 4.
		assertEquals((start + 4) % 5, GameHarness.canvas.menuCursor);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		// Five downs make a full circle back to the same entry.
		assertEquals((start + 4) % 5, GameHarness.canvas.menuCursor);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(start, GameHarness.canvas.menuCursor);
	}

	@Test
	public void soundScreenTogglesTheMusicAndReturns() {
		choose(1);
		GameHarness.waitForState(2);
		GameHarness.frames(2);
		// introPhase is read as 1 while the music plays and 2 once it is stopped.
		assertEquals("music plays", 1, GameCanvas.introPhase);
		GameHarness.press(GameHarness.LEFT);
		assertFalse(GameCanvas.soundEnabled);
		assertEquals("music stopped", 2, GameCanvas.introPhase);
		GameHarness.frames(2);
		assertEquals("and stays stopped", 2, GameCanvas.introPhase);
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(GameCanvas.soundEnabled);
		GameHarness.frames(2);
		assertEquals("music plays again", 1, GameCanvas.introPhase);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void aNewTrackClosesTheOldPlayerAndAClosedPlayerPlaysItsTrackAgain() {
		MidiPlayer music = new MidiPlayer();
		assertTrue(music.play(1, 0));
		music.start(-1);
		Player first = (Player) GameHarness.field(music, "player");
		// Changing trackId makes the next play of track 0 count as a new track, which must close
		// the first player.
		music.trackId = 1; // another track is loaded, so track 0 is a new one
		assertTrue(music.play(1, 0));
		assertEquals("the old player is closed", Player.CLOSED, first.getState());
		music.close();
		// After close, a play of the same track must still succeed.
		assertTrue("the track plays again after close", music.play(1, 0));
		music.close();
	}

	@Test
	public void anEmptyTextWrapsToNoLines() {
		TextWrapper text = new TextWrapper();
		text.wrap("");
		assertEquals(0, text.getTextHeight());
		// Drawing a line of empty wrapped text must not throw.
		text.drawLine(Image.createImage(24, 22).getGraphics(), 0, 0, 0, 0);
	}

	@Test
	public void helpScrollsWithUpAndDownAndOkReturns() {
		choose(2);
		GameHarness.waitForState(1);
		GameHarness.hold(GameHarness.DOWN);
		GameHarness.frames(5);
		int scrolled = GameHarness.canvas.scrollPos;
		assertTrue("down scrolls the help text", scrolled > 0);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		// Scrolling back can take several frames, so the test waits instead of reading once.
		GameHarness.waitFor("the text to scroll back to its top", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.canvas.scrollPos == 0;
			}
		});
		GameHarness.press(GameHarness.KEY_5);
	}

	@Test
	public void aboutShowsAndOkReturns() {
		choose(3);
		GameHarness.waitForState(4);
		GameHarness.press(GameHarness.FIRE);
	}
}
