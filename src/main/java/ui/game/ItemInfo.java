/*
 * Builds one item record from GameCanvas.itemTable by id. Ids 0-8 take only a name from baseNames,
 * ids 9-39 take price, name, restore amounts, attack, defence and description from row id - 9, and
 * ids 40-60 take a name from specialNames. Ids of 61 or more leave id, name and stats at their
 * defaults.
 */
package ui.game;

//存储道具战利品基本数据的类

public final class ItemInfo {
    public ItemInfo() {
    }

    public ItemInfo(int itemId, int count) {
        if (itemId < 9) {
            id = itemId;
            name = GameCanvas.itemTable.baseNames[itemId];
        } else if (itemId < 40) {
            id = itemId;
            // For example, id 12 reads row 3. Column 1 of each stats row is not read here.
            price = GameCanvas.itemTable.stats[itemId - 9][0];
            name = GameCanvas.itemTable.names[itemId - 9];
            healthRestore = GameCanvas.itemTable.stats[itemId - 9][2];
            manaRestore = GameCanvas.itemTable.stats[itemId - 9][3];
            attack = GameCanvas.itemTable.stats[itemId - 9][4];
            defence = GameCanvas.itemTable.stats[itemId - 9][5];
            description = GameCanvas.itemTable.descriptions[itemId - 9];
        } else if (itemId >= 40 && itemId < 61) {
            id = itemId;
            name = GameCanvas.itemTable.specialNames[itemId - 40];
        }
        // Ids below 34 always have count 1, and the count argument applies only from 34 on.
        if (itemId < 34) {
            this.count = 1;
        } else {
            this.count = count;
        }
    }

    public int id;
    public int price;
    public int healthRestore;
    public int manaRestore;
    public int attack;
    public int defence;

    public int count = 0;

    public String name;
    /**
     * Set only for ids 9-39, and null otherwise.
     */
    public String description = null;
}
