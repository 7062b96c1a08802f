/*
 * Runs one long game from a new start through skill unlocks, mp costs, switching skills with 7,
 * the second hero's skills page, and his attack-doubling skill together with a strength item. Each
 * step relies on the levels and state the one before it left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest {

	/**
	 * Stores -xp in the first hero's levelXp before a kill, then presses 5 until play resumes in
	 * state 41.
	 */
	private static void gainLevelsByAKill(int xp) {
		BattleState.levelXp[0] = -xp;
		MapObject monster = FightTest.nearest(11, 1);
		FightTest.fight(monster, FightTest.hpBelow(monster, 1));
		TownTest.pressUntil(GameHarness.KEY_5, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.game.currentState == 41;
			}
		});
	}

	@Test
	public void skillsUnlockAtLevelFiveCostMpAndSwitchWithSeven() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToPlay();
		GameHarness.press(GameHarness.KEY_3);
		// Below level 5, pressing 3 and 7 must leave statusFlags[0] at -1.
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("no skill before level 5", -1, BattleState.statusFlags[0]);
		gainLevelsByAKill(300);
		assertEquals(5, BattleState.levels[0]);
		assertEquals("the first skill is ready", 0, BattleState.statusFlags[0]);
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("only one skill at level 5", 0, BattleState.statusFlags[0]);

		GameHarness.waitFor("the hero to stand", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().mode == 3;
			}
		});
		int mp = BattleState.mpValues[0];
		GameHarness.hold(GameHarness.KEY_3);
		// Holding 3 takes GameTables.getPrice(0) mp at once and puts the hero in mode 6, leaving
		// mode 3, standing.
		assertEquals("the skill costs its mp", mp - GameTables.getPrice(0), BattleState.mpValues[0]);
		assertEquals("and plays", 6, GameHarness.hero().mode);
		GameHarness.release(GameHarness.KEY_3);
		GameHarness.hero().flashTimer = 127; // the respite after a blow, so that no monster hurts the hero before the next try
		GameHarness.waitFor("the skill to end", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().mode == 3;
			}
		});
		// With only 5 mp the skill does not start, so mp and mode stay unchanged.
		BattleState.mpValues[0] = 5;
		GameHarness.press(GameHarness.KEY_3);
		assertEquals("not enough mp: nothing happens", 5, BattleState.mpValues[0]);
		assertEquals(3, GameHarness.hero().mode);

		gainLevelsByAKill(15000);
		assertEquals(15, BattleState.levels[0]);
		// The first hero at 15 against the second at 4 makes the 10-level gap that sets
		// pendingEffect to 19.
		assertEquals("the heroes are 10 levels apart: a warning was shown", 19, GameHarness.field(GameCanvas.game, "pendingEffect"));
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("the second skill", 1, BattleState.statusFlags[0]);
		assertEquals(1, GameHarness.hero().touchMode);
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("and back to the first", 0, BattleState.statusFlags[0]);

		BattleState.levelXp[1] = -15000;
		BattleState.levelUp((byte) 1);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-6);
		// Moves down to menu entry 4, then into the second hero's skills page, where one press of
		// DOWN changes his choice.
		while (GameHarness.canvas.menuCursor != 4) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-8);
		GameHarness.press(GameHarness.DOWN);
		assertEquals("the second hero's skills page chose his second skill", 1, BattleState.statusFlags[1]);
		assertEquals("the first hero keeps his", 0, GameHarness.hero().touchMode);
		MenuTest.backToPlay();
		GameHarness.waitForGameState(41);

		GameHarness.press(GameHarness.KEY_9);
		assertEquals(1, BattleState.currentSide);
		int attack = BattleState.player.health;
		GameHarness.press(GameHarness.KEY_3);
		// health holds the attack here; the skill doubles it, written as a shift left by 1.
		assertEquals("his second skill doubles his attack", attack << 1, BattleState.player.health);
		BattleState.addSkill((short) 52);
		MenuTest.open(1);
		GameHarness.waitForState(-8);
		MenuTest.select(52);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		MenuTest.backToPlay();
		// After item 52 the attack is worked out again with calcAttack, and it stays doubled until
		// pendingHits reaches 0.
		assertEquals("the strength item keeps the doubling while the skill lasts",
				BattleState.calcAttack(1, BattleState.attackValues[1], BattleState.magicValues[1]) << 1, BattleState.player.health);
		GameHarness.waitFor("the skill to wear off", new GameHarness.Condition() {
			public boolean holds() {
				return BattleState.pendingHits == 0;
			}
		});
		assertEquals("his attack with the strength item, no longer doubled",
				BattleState.calcAttack(1, BattleState.attackValues[1], BattleState.magicValues[1]), BattleState.player.health);
	}
}
