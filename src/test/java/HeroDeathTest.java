/*
 * Plays a new game on map 0 against the nearest level 10 monster, with FightTest's auto-healing
 * off. After the first wound the HUD hp must match the hero's. Once the hero's hp reaches zero,
 * the game passes through game state 42 to the title (-5) with inGame cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroDeathTest {

	@Test
	public void aStrongMonsterHurtsTheHeroUntilHeDiesAndTheGameFadesToTheTitle() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToPlay();
		FightTest.healing = false;
		final MapObject monster = FightTest.nearest(11, 10);
		final int hp = GameHarness.hero().savedWait;
		FightTest.fight(monster, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().savedWait < hp;
			}
		});
		assertEquals("the HUD's hp follows", GameHarness.hero().savedWait, BattleState.hpValues[0]);
		FightTest.fight(monster, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().savedWait <= 0;
			}
		});
		GameHarness.waitForGameState(42);
		GameHarness.waitForState(-5);
		assertTrue("the game is over", !GameCanvas.inGame);
	}
}
