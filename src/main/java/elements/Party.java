package elements;

/**
 * Holds one party's stats, inventory and skills. Item ids form one contiguous range: weapons start
 * at firstId, then items, then armor, and each slot array is indexed by id minus its base.
 */
public final class Party {
   public int maxHp = 0;
   public int maxMp = 0;
   public int level = 1;
   public int expCap = 600;
   public int exp = 0;
   public int[] buffs = null;
   public int strength = 1;
   public int vitality = 1;
   public int[][] itemSlots = (int[][])null;
   public int[][] weaponSlots = (int[][])null;
   public int[][] armorSlots = (int[][])null;
   public int firstId = 0;
   public int itemCount = 0;
   public int weaponCount = 0;
   public int armorCount = 0;
   public int itemBaseId = 0;
   public int weaponBaseId = 0;
   public int weaponLastId = 0;
   public int armorBaseId = 0;
   public int[] statusEffects = null;
   public int[][] skillTable = (int[][])null;

   public Party(int firstId, int itemCount, int weaponCount, int armorCount) {
      this.firstId = firstId;
      this.itemCount = itemCount;
      this.weaponCount = weaponCount;
      this.armorCount = armorCount;
      this.buffs = new int[8];

      for(int i = 0; i < this.buffs.length; ++i) {
         this.buffs[i] = 0;
      }

      this.initialize();
   }

   private void initialize() {
      // Derived only here, so later changes to level, vitality or strength leave the maxima stale.
      // At level 1 with vitality 1: 75 + 0 + 5 = 80 HP; with strength 1: 15 + 20 = 35 MP.
      this.maxHp = 75 + 10 * (this.level - 1) + 5 * this.vitality;
      this.maxMp = 15 * this.strength + 20;
      // A count of zero leaves that slot array null, and any add or remove of that kind then
      // throws NullPointerException.
      if (this.itemCount > 0) {
         this.itemSlots = new int[this.itemCount][2];
      }

      if (this.weaponCount > 0) {
         this.weaponSlots = new int[this.weaponCount][2];
      }

      if (this.armorCount > 0) {
         this.armorSlots = new int[this.armorCount][2];
      }

      this.statusEffects = new int[7];

      for(int i = 0; i < this.statusEffects.length; ++i) {
         this.statusEffects[i] = 0;
      }

      this.skillTable = new int[15][2];

      // every row except the two starting skills is marked empty
      for(int row = 0; row < this.skillTable.length; ++row) {
         for(int col = 0; col < this.skillTable[0].length; ++col) {
            if (row != 0 && row != 1) {
               this.skillTable[row][col] = -1;
            }
         }
      }

      this.skillTable[0][0] = 34;
      this.skillTable[0][1] = 2;
      this.skillTable[1][0] = 47;
      this.skillTable[1][1] = 2;
      // With firstId 10, weaponCount 5 and itemCount 3: weapons are 10..14, items 15..17 and armor
      // starts at 18.
      this.itemBaseId = this.firstId + this.weaponCount;
      this.weaponBaseId = this.firstId;
      this.weaponLastId = this.firstId + this.weaponCount - 1;
      this.armorBaseId = this.firstId + this.weaponCount + this.itemCount;
   }

   /**
    * The id must fall inside the item range, or the index throws. Stacks are capped at 99. Going
    * past the cap undoes the amount and returns false, but the id column stays written.
    */
   public final boolean addItem(int id, int amount) {
      this.itemSlots[id - this.itemBaseId][0] = id;
      this.itemSlots[id - this.itemBaseId][1] += amount;
      if (this.itemSlots[id - this.itemBaseId][1] > 99) {
         this.itemSlots[id - this.itemBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   /**
    * If the count would go below zero, the amount is restored and false is returned. On success
    * the id column is reset to 0 once the count reaches 0.
    */
   public final boolean removeItem(int id, int amount) {
      this.itemSlots[id - this.itemBaseId][1] -= amount;
      if (this.itemSlots[id - this.itemBaseId][1] < 0) {
         this.itemSlots[id - this.itemBaseId][1] += amount;
         return false;
      } else {
         if (this.itemSlots[id - this.itemBaseId][1] == 0) {
            this.itemSlots[id - this.itemBaseId][0] = 0;
         }

         return true;
      }
   }

   /**
    * Same rules as items, indexed from weaponBaseId.
    */
   public final boolean addWeapon(int id, int amount) {
      this.weaponSlots[id - this.weaponBaseId][0] = id;
      this.weaponSlots[id - this.weaponBaseId][1] += amount;
      if (this.weaponSlots[id - this.weaponBaseId][1] > 99) {
         this.weaponSlots[id - this.weaponBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   public final boolean removeWeapon(int id, int amount) {
      this.weaponSlots[id - this.weaponBaseId][1] -= amount;
      if (this.weaponSlots[id - this.weaponBaseId][1] < 0) {
         this.weaponSlots[id - this.weaponBaseId][1] += amount;
         return false;
      } else {
         if (this.weaponSlots[id - this.weaponBaseId][1] == 0) {
            this.weaponSlots[id - this.weaponBaseId][0] = 0;
         }

         return true;
      }
   }

   /**
    * Same rules as items, indexed from armorBaseId.
    */
   public final boolean addArmor(int id, int amount) {
      this.armorSlots[id - this.armorBaseId][0] = id;
      this.armorSlots[id - this.armorBaseId][1] += amount;
      if (this.armorSlots[id - this.armorBaseId][1] > 99) {
         this.armorSlots[id - this.armorBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   public final boolean removeArmor(int id, int amount) {
      this.armorSlots[id - this.armorBaseId][1] -= amount;
      if (this.armorSlots[id - this.armorBaseId][1] < 0) {
         this.armorSlots[id - this.armorBaseId][1] += amount;
         return false;
      } else {
         if (this.armorSlots[id - this.armorBaseId][1] == 0) {
            this.armorSlots[id - this.armorBaseId][0] = 0;
         }

         return true;
      }
   }
}
