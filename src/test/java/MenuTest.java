/*
 * Drives the in-game menu of a fresh game through key presses: each page, equipping and taking off
 * a weapon, using, discarding and quick-assigning items, the sound setting, and quitting into a
 * new game. Helpers open an entry, return to play and move the bag cursor to an item. Tests seed
 * the bag through BattleState.addSkill and read the menu's state back. Each test must end in play,
 * which the @After waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu, the bag and the equipment; every test starts and ends in play. */
public class MenuTest {

	@BeforeClass
	public static void newGame() {
		GameHarness.start();
		GameHarness.toMainMenu(false);
		GameHarness.newGameToPlay();
	}

	@After
	public void backInPlay() {
		GameHarness.waitForGameState(41);
	}

	static InventoryScreen screen() {
		return GameHarness.canvas.menu;
	}

	/** Opens the in-game menu and the entry at the cursor position. */
	static void open(int entry) {
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForState(-6);
		while (GameHarness.canvas.menuCursor != entry) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.KEY_5);
		// Entries 2 and 4 first ask which hero, with the cursor on the current one, and 5 takes
		// it.
		if (entry == 2 || entry == 4) {
			assertEquals("with two heroes: which one", BattleState.currentSide, GameHarness.canvas.subSelected);
			GameHarness.press(GameHarness.KEY_5);
		}
	}

	static void backToPlay() {
		// The first right soft key leaves the page for the menu, and the second leaves the menu
		// for play.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForState(-6);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	/** In the bag, moves the cursor to the item. */
	static void select(final int item) {
		// Presses down until the highlighted bag slot holds the item, so the item must be in the
		// bag.
		TownTest.pressUntil(GameHarness.DOWN, new GameHarness.Condition() {
			public boolean holds() {
				return BattleState.skillIds[screen().cursor] == item;
			}
		});
	}

	/** In the bag, throws the item away: its second option, then yes. */
	static void throwAway(int item) {
		select(item);
		GameHarness.press(GameHarness.KEY_5);
		// Down picks the second option of the item menu, then up selects yes in the confirmation.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.KEY_5);
	}

	@Test
	public void everyEntryOpensItsPageAndTheRightSoftKeyReturns() {
		// The page mode expected for entries 0 to 4; entry 5, the system page, is canvas state 6
		// instead.
		int[] modes = { 6, 1, 3, 0, 2 };
		for (int entry = 0; entry < modes.length; entry++) {
			open(entry);
			GameHarness.waitForState(-8);
			assertEquals(modes[entry], screen().mode);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.waitForState(-6);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.waitForGameState(41);
		}
		open(5);
		GameHarness.waitForState(6);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForState(-6);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void aWeaponIsEquippedAndTakenOffAndTheOtherHerosGearIsRefused() {
		BattleState.addSkill((short) 5);
		BattleState.addSkill((short) 0);
		// player.health holds the hero's attack, as the equip asserts below show.
		int attack = BattleState.player.health;
		open(1);
		GameHarness.waitForState(-8);
		select(5);
		GameHarness.press(GameHarness.KEY_5);
		// The first 5 opens the item's options and the second picks equip, which asks for a hero
		// (mode 8).
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("which hero", 8, screen().mode);
		// Choosing hero 0 for hero 1's weapon leaves the slot empty and shows message 10.
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("hero 1's weapon is refused", GameStrings.messageTexts[10], GameHarness.field(screen(), "errorText"));
		assertEquals(-1, BattleState.skillSlots[0][0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		select(0);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("equipped", 0, BattleState.skillSlots[0][0]);
		assertEquals("attack rises by the weapon's 15", attack + 15, BattleState.player.health);
		assertEquals(1, screen().mode);
		backToPlay();
		GameHarness.waitForGameState(41);

		open(2);
		GameHarness.waitForState(-8);
		// The equipment page opens on the weapon slot, and two presses of 5 put the weapon back
		// into the bag.
		assertEquals("the weapon slot", 0, screen().cursor);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("taken off", -1, BattleState.skillSlots[0][0]);
		assertEquals(attack, BattleState.player.health);
		assertEquals("back in the bag", 1, TownTest.count(0));
		backToPlay();
	}

	@Test
	public void throwingAwayTheItemInTheLastOfThreeRowsLeavesTheCursorOnTheNewLastRow() {
		// Empties all sixteen slots and the quick item, so the three items fill exactly the first
		// three rows.
		for (int i = 0; i < 16; i++) {
			BattleState.skillIds[i] = -1;
			BattleState.skillUses[i] = 0;
		}
		BattleState.lastIndex = -1;
		BattleState.addSkill((short) 46);
		BattleState.addSkill((short) 49);
		BattleState.addSkill((short) 52);
		open(1);
		GameHarness.waitForState(-8);
		throwAway(52);
		assertEquals("discarded", 0, TownTest.count(52));
		// Item 52 sat at cursor 2; after it goes, the cursor moves back to 1, the new last row.
		assertEquals(1, screen().cursor);
		// Painting afterwards checks that the bag draws with that cursor.
		screen().paint(Image.createImage(208, 208).getGraphics());
		backToPlay();
	}

	@Test
	public void potionsAndAttributeItemsAreUsedDiscardedAndTheQuickItemWorksWithKeyOne() {
		BattleState.addSkill((short) 46);
		BattleState.addSkill((short) 46);
		BattleState.addSkill((short) 52);
		BattleState.addSkill((short) 52);
		BattleState.addSkill((short) 53);
		// Hp is set both on the map object and in the stats table, so the potion's effect is read
		// from 10.
		BattleState.player.savedWait = 10;
		BattleState.hpValues[0] = 10;
		int strength = BattleState.attackValues[0];
		open(1);
		GameHarness.waitForState(-8);
		select(46);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("a potion heals 100", 110, BattleState.player.savedWait);
		assertEquals(1, TownTest.count(46));
		select(52);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("strength +1", strength + 1, BattleState.attackValues[0]);
		assertEquals(1, TownTest.count(52));
		int maxHp = BattleState.maxHpValues[0];
		select(53);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("stamina raises the hp limit", maxHp + 8, BattleState.maxHpValues[0]);
		assertEquals("which the hero's hp can reach", BattleState.maxHpValues[0], BattleState.player.maxWait);
		throwAway(52);
		assertEquals("discarded", 0, TownTest.count(52));
		select(46);
		GameHarness.press(GameHarness.KEY_5);
		// For the potion, the second option makes it the quick item without a confirmation.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.KEY_5);
		assertEquals("the quick item", 46, BattleState.skillIds[BattleState.lastIndex]);
		backToPlay();
		GameHarness.waitForGameState(41);
		BattleState.player.savedWait = 10;
		// Key 1 uses the quick item; with the last potion gone, lastIndex returns to -1.
		GameHarness.press(GameHarness.KEY_1);
		assertTrue("key 1 drinks it", BattleState.player.savedWait > 10);
		assertEquals(0, TownTest.count(46));
		assertEquals(-1, BattleState.lastIndex);
	}

	@Test
	public void soundDeclinedAtTheStartIsHeardOnceTurnedOnInTheSystemPage() {
		open(5);
		GameHarness.waitForState(6);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(2);
		GameHarness.press(GameHarness.LEFT);
		assertTrue(GameCanvas.soundEnabled);
		// Volume 6 is the level expected once sound is turned on.
		assertEquals("the music's volume is not zero", 6, GameCanvas.playerSlot);
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(6);
		backToPlay();
	}

	@Test
	public void aNewGameAfterQuittingAsTheSecondHeroInATimedTaskDrawsTheFirstHeroWithoutGoldOrClock() {
		// Gold 500, item 28 marked used and key 9 switching to hero 1 set up the state that must
		// not carry into the next game.
		BattleState.counter = 500;
		GameCanvas.game.markItemUsed(28);
		GameHarness.press(GameHarness.KEY_9);
		assertEquals(1, BattleState.currentSide);
		GameHarness.quitToTitle();
		// On the title, 5 opens the main menu before the new game starts.
		GameHarness.press(GameHarness.KEY_5);
		GameHarness.waitForState(-6);
		GameHarness.newGameToPlay();
		assertEquals("no gold from the last game", 0, BattleState.counter);
		// Painting the play screen must not throw once the first hero is back.
		GameCanvas.game.paintScreen(Image.createImage(208, 208).getGraphics());
	}
}
