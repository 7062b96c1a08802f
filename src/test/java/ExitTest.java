/*
 * Drives the main menu's exit entry twice. Answering the offered no returns to the main menu
 * (state -6). Then left picks yes, which leads to state -10 and a canvas that stops running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksFirstNoReturnsYesShowsTheSplashAndEndsTheMidlet() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-9);
		assertFalse("the answer offered is no", GameHarness.canvas.confirmOn);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-6);

		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-9);
		GameHarness.press(GameHarness.LEFT);
		assertTrue("left chooses yes", GameHarness.canvas.confirmOn);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-10);
		// Waits until the run flag clears or the harness timeout fails the test.
		GameHarness.waitFor("the MIDlet to be destroyed", new GameHarness.Condition() {
			public boolean holds() {
				return !GameHarness.canvas.running;
			}
		});
	}
}
