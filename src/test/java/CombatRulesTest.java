/*
 * Checks combat rules on a real new game paused behind the in-game menu, set up once for the
 * class: damage after defence and rolls, xp sharing by level gap, drops, level-ups and the cap,
 * bag stacking, effect popups and plain sprite variants. Before each test both heroes are reset to
 * levels 1 and 4 with an xp counter far from a level-up. Rolls are fixed by replacing
 * GameCanvas.random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on, called on a real map 0 while the in-game menu holds the game still
 * (the game screen is not ticked there). Rolls come from a scripted Random.
 */
public class CombatRulesTest {

	private static GameScreen game;
	private static int heroIndex;
	private static int monsterIndex;

	@BeforeClass
	public static void mapZeroBehindTheMenu() {
		game = GameHarness.mapZeroBehindTheMenu();
		heroIndex = game.stage.selectedIndex;
		// The loop keeps overwriting, so the last type 11 object with scale 1, a level 1 monster,
		// is used.
		for (int i = 0; i < game.stage.objectCount; i++) {
			if (game.stage.objects[i].type == 11 && game.stage.objects[i].scale == 1) {
				monsterIndex = i;
			}
		}
	}

	@Before
	public void heroesAtTheirFirstLevels() {
		BattleState.currentSide = 0;
		BattleState.levels[0] = 1;
		BattleState.levels[1] = 4;
		// A counter of 100000 stays positive through any kill here, so no level-up disturbs a
		// test.
		BattleState.levelXp[0] = 100000;
		BattleState.levelXp[1] = 100000;
		BattleState.recalcStats((byte) 0);
		BattleState.recalcStats((byte) 1);
		BattleState.applyStats();
		BattleState.player.scale = 1;
	}

	/** GameUtil.randomInt(m) returns |nextInt() % m|: each roll is given as the value wanted. */
	private static void rolls(final int[] values) {
		GameCanvas.random = new Random() {
			int next;

			public int nextInt() {
				return values[next++ % values.length];
			}
		};
	}

	private static int hpAfterHeroStrike(int[] values) {
		MapObject monster = game.stage.objects[monsterIndex];
		// savedWait is the hp these tests read; refilling it and clearing flashTimer makes every
		// strike start from the same state.
		monster.savedWait = monster.maxWait;
		monster.flashTimer = 0;
		rolls(values);
		game.attackUnitAt(heroIndex, monsterIndex);
		return monster.savedWait;
	}

	@Test
	public void damageIsReducedByDefenceAndRollsDecideHitCriticalOrMiss() {
		// level 1 hero: 18 attack, halved by a level 1 monster's defence 3; variance roll 10 of 21 = 100 %
		assertEquals("hit", 20 - 9, hpAfterHeroStrike(new int[] { 10, 0, 99 }));
		// The halved attack of 9 times 1.5 is 13.5, truncated to 13.
		assertEquals("critical: half as much again", 20 - 13, hpAfterHeroStrike(new int[] { 10, 0, 0 }));
		assertEquals("miss: 30 % at the lowest roll", 20 - 2, hpAfterHeroStrike(new int[] { 10, 99, 0 }));
	}

	@Test
	public void theLeaderOfTwoHeroesFarApartGetsLessXp() {
		rolls(new int[] { 99 });
		int xp = game.stage.objects[monsterIndex].hitCount;
		// Each case is leader level, partner level and expected xp; e.g. an xp of 8 in the second
		// case gives 8 * 6 >> 3 = 6, and an 11-level gap gives none.
		int[][] cases = { { 4, 8, xp }, { 8, 4, xp * 6 >> 3 }, { 5, 3, xp }, { 15, 4, 0 } };
		for (int i = 0; i < cases.length; i++) {
			BattleState.levels[0] = (byte) cases[i][0];
			BattleState.levels[1] = (byte) cases[i][1];
			BattleState.levelXp[0] = 100000;
			game.awardKill(monsterIndex);
			assertEquals("levels " + cases[i][0] + "/" + cases[i][1], 100000 - cases[i][2], BattleState.levelXp[0]);
		}
	}

	@Test
	public void theFirstMonsterOfEachKindIsDrawnFromItsPlainImage() {
		SpriteLoader sprites = (SpriteLoader) GameHarness.field(game.stage, "entities");
		// Per the assertions, -1 here marks a type drawn from its plain image, the value that
		// ImageLoader.load leaves untinted.
		int[] variants = (int[]) GameHarness.field(sprites, "keys");
		assertEquals("type 11, the first of enemy_4", -1, variants[sprites.indexOfKey((short) 11)]);
		assertEquals("type 13, the first of enemy_5", -1, variants[sprites.indexOfKey((short) 13)]);
	}

	@Test
	public void aSpellPopupEndsAfterItsLastFrame() {
		game.spawnEffectAt((short) 110, 1, 100, 100);
		PopupRenderer popup = null;
		for (int i = 0; i < 5; i++) {
			// The new popup is the cursor slot left in state 2; state 0 means it has ended.
			if (game.stage.cursors[i].state == 2) {
				popup = game.stage.cursors[i];
			}
		}
		for (int tick = 0; tick < 20 && popup.state != 0; tick++) {
			popup.update();
		}
		assertEquals("the three-frame effect is over", 0, popup.state);
	}

	@Test
	public void aKillMayDropAnItemIntoTheBag() {
		int potions = TownTest.count(46);
		rolls(new int[] { 99 });
		game.awardKill(monsterIndex);
		assertEquals("no drop on a high roll", potions, TownTest.count(46));
		// 0 is the lowest value randomInt can return, so the drop chance fires.
		rolls(new int[] { 0 });
		game.awardKill(monsterIndex);
		assertEquals("a level 1 monster drops a potion on a low roll", potions + 1, TownTest.count(46));
	}

	@Test
	public void aLevelUpShowsItsEffectAndLevelsStopAtTheCap() {
		// A counter below zero means the next level is reached.
		BattleState.levelXp[0] = -1;
		BattleState.levelUp((byte) 0);
		assertEquals(2, BattleState.levels[0]);
		assertTrue("the level-up effect plays on the hero", BattleState.player.auxActive);
		// At 40, levelUp leaves the level as it is and a kill adds no xp.
		BattleState.levels[0] = 40;
		BattleState.levelXp[0] = -5;
		BattleState.levelUp((byte) 0);
		assertEquals(40, BattleState.levels[0]);
		rolls(new int[] { 99 });
		game.awardKill(monsterIndex);
		assertEquals("no xp at the cap", -5, BattleState.levelXp[0]);
	}

	@Test
	public void itemsStackTo99AndTheBagHoldsSixteenKinds() {
		// The copies are put back at the end, so later tests see the bag as before.
		short[] ids = (short[]) BattleState.skillIds.clone();
		byte[] uses = (byte[]) BattleState.skillUses.clone();
		for (int i = 0; i < 16; i++) {
			BattleState.skillIds[i] = -1;
			BattleState.skillUses[i] = 0;
		}
		for (int i = 0; i < 100; i++) {
			assertTrue(BattleState.addSkill((short) 46));
		}
		assertEquals(99, BattleState.skillUses[0]);
		assertEquals("the hundredth starts a new stack", 1, BattleState.skillUses[1]);
		// Ids 0 to 13 fill fourteen more slots: sixteen kinds, with 46 taking two.
		for (short id = 0; id < 14; id++) {
			assertTrue(BattleState.addSkill(id));
		}
		assertTrue(BattleState.skillsFull());
		assertFalse("a new kind does not fit", BattleState.addSkill((short) 47));
		assertTrue("a stack with room still grows", BattleState.addSkill((short) 46));
		assertEquals(2, BattleState.skillUses[1]);
		BattleState.skillIds = ids;
		BattleState.skillUses = uses;
	}
}
