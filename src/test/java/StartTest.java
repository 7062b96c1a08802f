/*
 * Walks through start-up: the sound prompt, where left turns sound on and right turns it off, then
 * the loading bar's images, the title playing track 0, and a key press to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void soundPromptLoadingTitleAndAnyKeyToMainMenu() {
		GameHarness.start();
		GameHarness.waitForState(-3);
		assertTrue("sound is offered switched on", GameCanvas.soundEnabled);
		GameHarness.press(GameHarness.RIGHT);
		assertTrue("right chooses no", !GameCanvas.soundEnabled);
		GameHarness.press(GameHarness.LEFT);
		assertTrue("left chooses yes", GameCanvas.soundEnabled);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-5);
		assertNotNull("the loading bar loaded the HUD digits", GameCanvas.numberSmallImage);
		assertNotNull("the quest marker is loaded", GameCanvas.itemImage);
		GameHarness.waitForFadeIn("the title");
		assertEquals("the title music is track 0", 0, GameCanvas.cursor.trackId);
		assertEquals("and it plays", 1, GameCanvas.introPhase);
		GameHarness.press(GameHarness.KEY_3);
		GameHarness.waitForState(-6);
	}
}
