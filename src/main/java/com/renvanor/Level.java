/*
 * Turns a level index into its target tier, drop count and highest spawn tier, taken from three
 * parallel tables of PER_WORLD entries. The worldId argument is accepted but not used.
 */
package com.renvanor;

/**
 * 同一世界内的 5 小关。关卡索引决定目标与难度，世界编号不参与计算。
 *
 *  - targetTier：本关要合成到的目标档（0..7），索引越深目标越高
 *  - drops：本关投放颗数
 *  - maxSpawnTier：新球最高刷出档，由易到难逐关抬高
 */
final class Level {

    static final int PER_WORLD = 5;
    static final int MAX_TIER = 7;

    private static final int[] TARGETS = {4, 5, 6, 7, 7};
    private static final int[] DROPS = {32, 38, 44, 52, 58};
    private static final int[] SPAWN = {1, 1, 2, 2, 2};

    final int index;
    final int targetTier;
    final int drops;
    final int maxSpawnTier;

    private Level(int index, int targetTier, int drops, int maxSpawnTier) {
        this.index = index;
        this.targetTier = targetTier;
        this.drops = drops;
        this.maxSpawnTier = maxSpawnTier;
    }

    static Level of(int worldId, int levelIndex) {
        // Negative indices become 0 and large ones PER_WORLD-1. For example, 9 maps to 4, giving
        // target 7, 58 drops and spawn tier 2.
        int i = levelIndex < 0 ? 0 : Math.min(levelIndex, PER_WORLD - 1);
        return new Level(i, TARGETS[i], DROPS[i], SPAWN[i]);
    }
}
