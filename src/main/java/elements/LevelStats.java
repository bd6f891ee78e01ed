package elements;

import control.GameState;

public final class LevelStats {
        
    public int level = 0;
    
    public int x = 0;
    public int y = 0;
	public int size = 0;

    public int maxHealth = 0;
    public int maxMana = 0;
    
    public LevelStats(int level, int x, int y, int size, int health, int[] items, int enemyCount, int length, int width, int levelType) {
        this.level = level;
        this.x = x;
        this.y = y;
	this.size = size;
        initStats(levelType);
    }
    
    private void initStats(int levelType) {
        // Level type 1 keeps maxHealth and maxMana at 0. Difficulty 2 with playerLevel 3 gives 75
        // + 10 + 15 = 100 health.
        if(levelType == 1) return;
     	maxHealth = 75 + 10 * (GameState.difficulty-1) + 5 * GameState.playerLevel;
     	maxMana = GameState.lives * 15 + GameState.hudOffset ;
    }

    
}
