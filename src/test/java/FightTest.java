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

	/** The next tile on a shortest way over free ground (physical id 0) from the hero to (x, y). */
	static int[] nextStep(int x, int y) {
		TileMap map = (TileMap) GameHarness.field(GameCanvas.game.stage, "map");
		int cols = map.mapCols;
		int to = (y >> 4) * cols + (x >> 4);
		int from = (GameHarness.hero().posY >> 4) * cols + (GameHarness.hero().posX >> 4);
		int[] next = new int[cols * map.mapRows];
		java.util.Arrays.fill(next, -1);
		int[] queue = new int[next.length];
		int head = 0;
		int tail = 0;
		next[to] = to;
		queue[tail++] = to;
		while (head < tail && next[from] == -1) {
			int t = queue[head++];
			int[] around = { t - cols, t + cols, t % cols > 0 ? t - 1 : -1, t % cols < cols - 1 ? t + 1 : -1 };
			for (int i = 0; i < 4; i++) {
				int n = around[i];
				if (n >= 0 && n < next.length && next[n] == -1 && (n == from || map.getPhysicalId(n % cols, n / cols) == 0)) {
					next[n] = t;
					queue[tail++] = n;
				}
			}
		}
		int step = next[from] == -1 ? to : next[from];
		return new int[] { (step % cols << 4) + 8, (step / cols << 4) + 8 };
	}

	/** Walks the hero around walls to within a step of (x, y); when a wall's corner bars the way, first along the other axis. */
	static void walkAround(int x, int y) {
		long end = System.currentTimeMillis() + 60000;
		boolean stuck = false;
		while (Math.abs(x - GameHarness.hero().posX) > 12 || Math.abs(y - GameHarness.hero().posY) > 12) {
			assertTrue("could not walk around to " + x + "," + y, System.currentTimeMillis() < end);
			MapObject hero = GameHarness.hero();
			int heroX = hero.posX;
			int heroY = hero.posY;
			int[] step = nextStep(x, y);
			int dx = step[0] - heroX;
			int dy = step[1] - heroY;
			GameHarness.press(!stuck ? toward(dx, dy) : Math.abs(dx) >= Math.abs(dy) ? toward(0, dy) : toward(dx, 0));
			stuck = hero.posX == heroX && hero.posY == heroY;
		}
	}

	static int toward(int dx, int dy) {
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT;
		}
		return dy < 0 ? GameHarness.UP : GameHarness.DOWN;
	}

	/** Whether fight() keeps the hero alive, as a player drinking potions would. */
	static boolean healing = true;

	/** Walks beside the monster (around walls), facing it, and strikes with 5 until the condition holds. */
	static void fight(final MapObject m, GameHarness.Condition until) {
		long end = System.currentTimeMillis() + 120000;
		int stuck = 0; // moves in a row that left the hero where he was (the monster's body may bar his way)
		int held = 0; // the arrow held down on the way, so that the hero outpaces a wandering monster
		while (!until.holds()) {
			MapObject hero = GameHarness.hero();
			assertTrue("fighting took too long", System.currentTimeMillis() < end);
			if (healing && hero.savedWait < hero.maxWait >> 1) {
				hero.savedWait = hero.maxWait;
			}
			// the side to strike from; near the right edge always the left, so that the hero stays clear of map 0's door
			int side = hero.posX < m.posX && m.posX > 36 || m.posX > (GameCanvas.game.stage.sortPhase << 4) - 60 ? -20 : 20;
			int x = m.posX + side;
			int dx = x - hero.posX;
			int dy = m.posY - hero.posY;
			int heroX = hero.posX;
			int heroY = hero.posY;
			int key = 0; // the arrow toward the next tile on the way to the monster's side
			if (stuck <= 3 && (x >> 4 != hero.posX >> 4 || m.posY >> 4 != hero.posY >> 4)) {
				int[] step = nextStep(x, m.posY);
				key = toward(step[0] - hero.posX, step[1] - hero.posY);
			}
			if (held != 0 && key != held) {
				GameHarness.release(held);
			}
			if (key != 0) {
				if (key == held) {
					GameHarness.frames(1);
				} else {
					GameHarness.hold(key);
				}
			} else if (stuck > 3) {
				strike(m);
				int away = toward(random.nextInt(3) - 1, random.nextInt(3) - 1);
				if (away == GameHarness.RIGHT && hero.posX > (GameCanvas.game.stage.sortPhase << 4) - 64) {
					away = GameHarness.LEFT;
				}
				GameHarness.hold(away);
				GameHarness.frames(random.nextInt(8)); // a walk of random length, so that the next way in differs
				GameHarness.release(away);
				stuck = 0;
			} else if (Math.abs(dx) > 12 || Math.abs(dy) > 6) {
				GameHarness.press(toward(dx, dy));
			} else if (strike(m)) {
				heroX = -1;
			}
			held = key;
			stuck = hero.posX == heroX && hero.posY == heroY ? stuck + 1 : 0;
		}
		if (held != 0) {
			GameHarness.release(held);
		}
	}

	static final java.util.Random random = new java.util.Random();

	/** Strikes if the hero faces the monster; else steps away from it, as turning there could step past it. */
	static boolean strike(MapObject m) {
		MapObject hero = GameHarness.hero();
		if (hero.variant == (m.posX < hero.posX ? 3 : 1)) {
			GameHarness.press(GameHarness.KEY_5);
			GameHarness.frames(6);
			return true;
		}
		GameHarness.press(m.posX < hero.posX ? GameHarness.RIGHT : GameHarness.LEFT);
		return false;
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
		assertEquals("a level 1 monster has 20 hp", 20, monster.maxWait);

		int attack = BattleState.attackValues[0];
		int maxHp = BattleState.maxHpValues[0];
		int gold = BattleState.counter;
		int xp = BattleState.levelXp[0];
		fight(monster, hpBelow(monster, 1));
		assertTrue("a level 1 monster pays 5 gold", BattleState.counter >= gold + 5);
		assertTrue("and 4 of the 8 xp to level 2", BattleState.levelXp[0] <= xp - 4 || BattleState.levels[0] > 1);

		while (BattleState.levels[0] == 1) {
			final MapObject next = nearest(11, 1);
			fight(next, new GameHarness.Condition() {
				public boolean holds() {
					return next.savedWait <= 0 || BattleState.levels[0] > 1;
				}
			});
		}
		assertEquals("level up", 2, BattleState.levels[0]);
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
