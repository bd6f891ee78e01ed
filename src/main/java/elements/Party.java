package elements;

/**
 * Holds one party's stats, inventory and skills. Item ids form one contiguous range: gear starts
 * at firstId, then potions, then specials, and each slot array is indexed by id minus its base.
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
   public int[][] potionSlots = null;
   public int[][] gearSlots = null;
   public int[][] specialSlots = null;
   public int firstId = 0;
   public int potionCount = 0;
   public int gearCount = 0;
   public int specialCount = 0;
   public int potionBaseId = 0;
   public int gearBaseId = 0;
   public int gearLastId = 0;
   public int specialBaseId = 0;
   public int[] statusEffects = null;
   public int[][] skillTable = null;

   public Party(int firstId, int potionCount, int gearCount, int specialCount) {
      this.firstId = firstId;
      this.potionCount = potionCount;
      this.gearCount = gearCount;
      this.specialCount = specialCount;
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
      if (this.potionCount > 0) {
         this.potionSlots = new int[this.potionCount][2];
      }

      if (this.gearCount > 0) {
         this.gearSlots = new int[this.gearCount][2];
      }

      if (this.specialCount > 0) {
         this.specialSlots = new int[this.specialCount][2];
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
      // With firstId 10, gearCount 5 and potionCount 3: gear is 10..14, potions 15..17 and specials
      // start at 18.
      this.potionBaseId = this.firstId + this.gearCount;
      this.gearBaseId = this.firstId;
      this.gearLastId = this.firstId + this.gearCount - 1;
      this.specialBaseId = this.firstId + this.gearCount + this.potionCount;
   }

   /**
    * The id must fall inside the potion range, or the index throws. Stacks are capped at 99. Going
    * past the cap undoes the amount and returns false, but the id column stays written.
    */
   public final boolean addPotion(int id, int amount) {
      this.potionSlots[id - this.potionBaseId][0] = id;
      this.potionSlots[id - this.potionBaseId][1] += amount;
      if (this.potionSlots[id - this.potionBaseId][1] > 99) {
         this.potionSlots[id - this.potionBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   /**
    * If the count would go below zero, the amount is restored and false is returned. On success
    * the id column is reset to 0 once the count reaches 0.
    */
   public final boolean removePotion(int id, int amount) {
      this.potionSlots[id - this.potionBaseId][1] -= amount;
      if (this.potionSlots[id - this.potionBaseId][1] < 0) {
         this.potionSlots[id - this.potionBaseId][1] += amount;
         return false;
      } else {
         if (this.potionSlots[id - this.potionBaseId][1] == 0) {
            this.potionSlots[id - this.potionBaseId][0] = 0;
         }

         return true;
      }
   }

   /**
    * Same rules as potions, indexed from gearBaseId.
    */
   public final boolean addGear(int id, int amount) {
      this.gearSlots[id - this.gearBaseId][0] = id;
      this.gearSlots[id - this.gearBaseId][1] += amount;
      if (this.gearSlots[id - this.gearBaseId][1] > 99) {
         this.gearSlots[id - this.gearBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   public final boolean removeGear(int id, int amount) {
      this.gearSlots[id - this.gearBaseId][1] -= amount;
      if (this.gearSlots[id - this.gearBaseId][1] < 0) {
         this.gearSlots[id - this.gearBaseId][1] += amount;
         return false;
      } else {
         if (this.gearSlots[id - this.gearBaseId][1] == 0) {
            this.gearSlots[id - this.gearBaseId][0] = 0;
         }

         return true;
      }
   }

   /**
    * Same rules as potions, indexed from specialBaseId.
    */
   public final boolean addSpecial(int id, int amount) {
      this.specialSlots[id - this.specialBaseId][0] = id;
      this.specialSlots[id - this.specialBaseId][1] += amount;
      if (this.specialSlots[id - this.specialBaseId][1] > 99) {
         this.specialSlots[id - this.specialBaseId][1] -= amount;
         return false;
      } else {
         return true;
      }
   }

   public final boolean removeSpecial(int id, int amount) {
      this.specialSlots[id - this.specialBaseId][1] -= amount;
      if (this.specialSlots[id - this.specialBaseId][1] < 0) {
         this.specialSlots[id - this.specialBaseId][1] += amount;
         return false;
      } else {
         if (this.specialSlots[id - this.specialBaseId][1] == 0) {
            this.specialSlots[id - this.specialBaseId][0] = 0;
         }

         return true;
      }
   }
}
