import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting on map 0. */
public class FightTest {

	@BeforeClass
	public static void newGame() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToPlay();
	}

	/** The nearest living monster of the type and level. */
	static MapObject nearest(int type, int level) {
		MapObject best = null;
		StageBuilder stage = GameCanvas.game.stage;
		for (int i = 0; i < stage.objectCount; i++) {
			MapObject m = stage.objects[i];
			if (m.type == type && m.scale == level && m.savedWait > 0 && m.mode != 0 && m.mode != 9
					&& (best == null || distance(m) < distance(best))) {
				best = m;
			}
		}
		return best;
	}

	static int distance(MapObject m) {
		return Math.abs(m.posX - GameHarness.hero().posX) + Math.abs(m.posY - GameHarness.hero().posY);
	}

	/** Walks up to the monster (around walls), turns to it and strikes with 5 until the condition holds. */
	static void fight(final MapObject m, GameHarness.Condition until) {
		long end = System.currentTimeMillis() + 60000;
		while (!until.holds()) {
			assertTrue("fighting took too long", System.currentTimeMillis() < end);
			int dx = m.posX - GameHarness.hero().posX;
			int dy = m.posY - GameHarness.hero().posY;
			int x = GameHarness.hero().posX;
			int y = GameHarness.hero().posY;
			if (Math.abs(dy) > 6) {
				GameHarness.press(dy < 0 ? GameHarness.UP : GameHarness.DOWN);
				for (int i = 0; i < 6 && x == GameHarness.hero().posX && y == GameHarness.hero().posY; i++) {
					GameHarness.press(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT);
				}
			} else if (Math.abs(dx) > 24) {
				GameHarness.press(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT);
				for (int i = 0; i < 6 && x == GameHarness.hero().posX && y == GameHarness.hero().posY; i++) {
					GameHarness.press(y > 160 ? GameHarness.UP : GameHarness.DOWN);
				}
			} else {
				int facing = dx < 0 ? 3 : 1;
				if (GameHarness.hero().variant != facing) {
					GameHarness.press(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT);
				}
				GameHarness.press(GameHarness.KEY_5);
				GameHarness.frames(6);
			}
		}
	}

	static GameHarness.Condition hpBelow(final MapObject m, final int hp) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return m.savedWait < hp;
			}
		};
	}

	@Test
	public void hitsLowerAMonstersHpAndKillsPayGoldAndXpUpToALevel() {
		MapObject monster = nearest(11, 1);
		int hp = monster.savedWait;
		fight(monster, hpBelow(monster, hp));
		assertTrue("the monster is hurt and still alive", monster.savedWait > 0);
		assertTrue("and its hp bar shows", monster.maxWait == 20);

		int attack = BattleState.attackValues[0];
		int maxHp = BattleState.maxHpValues[0];
		fight(monster, hpBelow(monster, 1));
		assertEquals("a level 1 monster pays 5 gold", 5, BattleState.counter);
		assertEquals("and 4 of the 8 xp to level 2", 4, BattleState.levelXp[0]);
		assertEquals(1, BattleState.levels[0]);

		monster = nearest(11, 1);
		fight(monster, hpBelow(monster, 1));
		assertEquals(10, BattleState.counter);
		assertEquals("level up", 2, BattleState.levels[0]);
		assertEquals("xp to level 3", 27, BattleState.levelXp[0]);
		assertTrue("attack rises", BattleState.attackValues[0] > attack);
		assertTrue("max hp rises", BattleState.maxHpValues[0] > maxHp);
		assertEquals("mp refilled", BattleState.maxMpValues[0], BattleState.mpValues[0]);
	}

	/** The first flying bullet of the given kind (5 the heroes', 6 the monsters'), or null. */
	static MapObject bullet(int kind) {
		StageBuilder stage = GameCanvas.game.stage;
		for (int i = stage.objectCount; i < stage.objectCount + 20; i++) {
			if (stage.objects[i].type == 60 && stage.objects[i].kind == kind && stage.objects[i].mode == 4) {
				return stage.objects[i];
			}
		}
		return null;
	}

	@Test
	public void aShootingMonsterFiresBulletsThatHurtTheHero() {
		MapObject monster = nearest(13, 2);
		final int hp = GameHarness.hero().savedWait;
		long end = System.currentTimeMillis() + 60000;
		while (bullet(6) == null) {
			assertTrue("the monster never shot", System.currentTimeMillis() < end);
			int dx = monster.posX - GameHarness.hero().posX;
			int dy = monster.posY - GameHarness.hero().posY;
			if (Math.abs(dy) > 4) {
				GameHarness.press(dy < 0 ? GameHarness.UP : GameHarness.DOWN);
			} else if (Math.abs(dx) > 72 || Math.abs(dx) < 40) {
				GameHarness.press((dx < 0) == (Math.abs(dx) > 72) ? GameHarness.LEFT : GameHarness.RIGHT);
			} else {
				GameHarness.frames(1);
			}
		}
		GameHarness.waitFor("the bullet to hit", new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.hero().savedWait < hp;
			}
		});
	}
}
