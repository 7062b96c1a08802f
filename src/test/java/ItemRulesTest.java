/*
 * Calls the equipment and item rules directly on a new game held behind the in-game menu. It
 * checks swapSkill's slot and hero checks, and how upgrade items are capped on hp, mp and attack.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of equipment and items, on a real game held behind the in-game menu. */
public class ItemRulesTest {

	@BeforeClass
	public static void aGame() {
		GameHarness.mapZeroBehindTheMenu();
	}

	@Test
	public void gearGoesIntoItsOwnSlotOfItsOwnHero() {
		BattleState.currentSide = 0;
		// swapSkill returns the item taken out of the slot, -1 when the slot was empty, or the
		// offered item itself when it is refused.
		assertEquals("weapon 0 into hero 0's empty weapon slot", -1, BattleState.swapSkill(0, (short) 0));
		assertEquals(0, BattleState.skillSlots[0][0]);
		assertEquals("weapon 1 swaps weapon 0 out", 0, BattleState.swapSkill(0, (short) 1));
		assertEquals(1, BattleState.skillSlots[0][0]);
		assertEquals("hero 1's weapon is refused for hero 0", 5, BattleState.swapSkill(0, (short) 5));
		assertEquals(1, BattleState.skillSlots[0][0]);
		assertEquals(-1, BattleState.skillSlots[1][0]);
		assertEquals("armour 10 in hero 0's slot 1", -1, BattleState.swapSkill(0, (short) 10));
		assertEquals(10, BattleState.skillSlots[0][1]);
		assertEquals("an accessory fits either hero", -1, BattleState.swapSkill(1, (short) 40));
		// Slot 4 holds the accessory; hero 0's stays empty.
		assertEquals(40, BattleState.skillSlots[1][4]);
		assertEquals(-1, BattleState.skillSlots[0][4]);
		assertEquals("and the stats follow the gear", BattleState.calcAttack(0, BattleState.attackValues[0], BattleState.magicValues[0]),
				BattleState.player.health);
	}

	@Test
	public void potionsStopAtTheMaximumAndAttributesAt99() {
		BattleState.currentSide = 0;
		BattleState.hpValues[0] = BattleState.maxHpValues[0] - 30;
		GameTables.applyUpgrade((byte) 0, (short) 46);
		assertEquals(BattleState.maxHpValues[0], BattleState.hpValues[0]);
		// The potion writes through to the hero's map object, not only to the stats table.
		assertEquals("the hero on the map too", BattleState.maxHpValues[0], BattleState.player.savedWait);
		BattleState.mpValues[1] = 10;
		GameTables.applyUpgrade((byte) 1, (short) 49);
		assertEquals("hero 1's mp", 110, BattleState.mpValues[1]);

		// The bonus is chosen so that the recalculated attack is 98, one use below the cap; e.g.
		// attack 20 with bonus 0 gives a bonus of 78.
		BattleState.attackBonus[0] = (byte) (99 - BattleState.attackValues[0] + BattleState.attackBonus[0] - 1);
		BattleState.recalcStats((byte) 0);
		GameTables.applyUpgrade((byte) 0, (short) 52);
		assertEquals(99, BattleState.attackValues[0]);
		GameTables.applyUpgrade((byte) 0, (short) 52);
		assertEquals("no more than 99", 99, BattleState.attackValues[0]);
	}
}
