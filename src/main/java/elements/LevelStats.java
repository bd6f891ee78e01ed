/*
 * Holds a level object's position, frame size and maximum health and mana; the maxima are computed
 * once at construction from the static GameState hero stats, and both stay 0 when levelType is 1.
 */
package elements;

import control.GameState;

public final class LevelStats {
        
    public int x = 0;
    
    public int y = 0;
    public int frameWidth = 0;
	public int frameHeight = 0;

    public int maxHealth = 0;
    public int maxMana = 0;
    
    public LevelStats(int x, int y, int frameWidth, int frameHeight, int health, int[] items, int enemyCount, int length, int width, int levelType) {
        this.x = x;
        this.y = y;
        this.frameWidth = frameWidth;
	this.frameHeight = frameHeight;
        initStats(levelType);
    }
    
    private void initStats(int levelType) {
        // Level type 1 keeps maxHealth and maxMana at 0. Hero level 2 with vitality 3 gives 75
        // + 10 + 15 = 100 health.
        if(levelType == 1) return;
        maxHealth = 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality;
        // Each strength point adds 15 mana: strength 2 with baseMana 10 gives 40.
        maxMana = GameState.strength * 15 + GameState.baseMana;
    }

    
}
