import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest {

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
		assertEquals("the skill costs its mp", mp - GameTables.getPrice(0), BattleState.mpValues[0]);
		assertEquals("and plays", 6, GameHarness.hero().mode);
		GameHarness.release(GameHarness.KEY_3);
		GameHarness.waitFor("the skill to end", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().mode == 3;
			}
		});
		BattleState.mpValues[0] = 5;
		GameHarness.press(GameHarness.KEY_3);
		assertEquals("not enough mp: nothing happens", 5, BattleState.mpValues[0]);
		assertEquals(3, GameHarness.hero().mode);

		gainLevelsByAKill(15000);
		assertEquals(15, BattleState.levels[0]);
		assertEquals("the heroes are 10 levels apart: a warning was shown", 19, GameHarness.field(GameCanvas.game, "pendingEffect"));
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("the second skill", 1, BattleState.statusFlags[0]);
		assertEquals(1, GameHarness.hero().touchMode);
		GameHarness.press(GameHarness.KEY_7);
		assertEquals("and back to the first", 0, BattleState.statusFlags[0]);
	}
}
