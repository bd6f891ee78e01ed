/*
 * Checks, for each of the party's three stocks, that taking part of a stack lowers its count, that
 * asking for more than remains fails without change, and that taking the last unit sets the slot's
 * id to 0.
 */
package elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The party's stock, laid out as GameCanvas makes it (gear 9-33, potions 34-39, specials
 * 40-60), which quest costs and cutscene losses take from.
 */
public class PartyTest {
  @Test
  public void takingPartOfAStackKeepsItsIdTheLastUnitClearsItAndTooManyTakeNothing() {
    Party party = new Party(9, 6, 25, 21);
    int[][][] stocks = {party.gearSlots, party.potionSlots, party.specialSlots};
    int[] ids = {9, 34, 40};
    party.addGear(9, 2);
    party.addPotion(34, 2);
    party.addSpecial(40, 2);
    for (int i = 0; i < 3; i++) {
      assertTrue(take(party, ids[i], 1));
      assertEquals(ids[i], stocks[i][0][0]);
      assertEquals(1, stocks[i][0][1]);
      // Only one unit remains here, so asking for two must fail.
      assertFalse(take(party, ids[i], 2));
      assertEquals(1, stocks[i][0][1]);
      assertTrue(take(party, ids[i], 1));
      assertEquals(0, stocks[i][0][0]);
    }
  }

  /**
   * Chooses the remove method by comparing the id with the party's potion and special base ids.
   */
  private static boolean take(Party party, int id, int amount) {
    return id < party.potionBaseId ? party.removeGear(id, amount)
        : id < party.specialBaseId ? party.removePotion(id, amount) : party.removeSpecial(id, amount);
  }
}
