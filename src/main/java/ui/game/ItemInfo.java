package ui.game;

//存储道具战利品基本数据的类

public final class ItemInfo {
    /**
     * Leaves every field 0 or null.
     */
    public ItemInfo() {
    }

    public ItemInfo(int itemId, int level) {
        // Ids 0-8 are base items, 9-39 are gear with stats from row id - 9, and 40-60 are extras.
        // Ids of 61 and above keep id 0 and a null name.
        if (itemId < 9) {
            id = itemId;
            name = GameCanvas.itemTable.keys[itemId];
        } else if (itemId < 40) {
            id = itemId;
            kind = GameCanvas.itemTable.numbers[itemId - 9][0];
            name = GameCanvas.itemTable.names[itemId - 9];
            cost = GameCanvas.itemTable.numbers[itemId - 9][2];
            power = GameCanvas.itemTable.numbers[itemId - 9][3];
            speed = GameCanvas.itemTable.numbers[itemId - 9][4];
            range = GameCanvas.itemTable.numbers[itemId - 9][5];
            description = GameCanvas.itemTable.descriptions[itemId - 9];
        } else if (itemId >= 40 && itemId < 61) {
            id = itemId;
            name = GameCanvas.itemTable.tags[itemId - 40];
        }
        // Ids below 34 are always level 1, and the level argument applies only from 34 on.
        if (itemId < 34) {
            this.level = 1;
        } else {
            this.level = level;
        }
    }

    public int id;
    public int kind;
    public int cost;
    public int power;
    public int speed;
    public int range;

    public int level = 0;

    public String name;
    public String description = null;
}
