/*
 * Holds tuning constants for the skill as one enum constant and derives per-cast radius, block cap
 * and duration from a single size percent. Each auto method turns the percent into a scale floored
 * at 0.5 and applies a fixed power curve to a profile default. The result is then clamped to
 * profile limits. byId maps numeric ids back to a profile, and any id it does not know falls back
 * to the only constant.
 */
package kr.brarevo.chibaku;

public enum ChibakuProfile {
    /**
     * The arguments follow constructor order: id 0, command gravitycore, defaults 42 radius, 3600
     * blocks and 220 ticks, and caps 320, 300000 and 1800. The last two are the default size
     * percent (100) and the maximum (420), which also bounds the command argument.
     */
    SURFACE_FIELD(
            0,
            "gravitycore",
            "gravity core baseline",
            42,
            3600,
            220,
            320,
            300000,
            1800,
            28,
            58,
            0.30,
            TargetMode.SOLID,
            SourceMode.SURFACE_ONLY,
            4,
            1.18,
            true,
            2048,
            100,
            420
    );

    public enum TargetMode {
        SHELL,
        SOLID,
        RAGGED_SOLID
    }

    public enum SourceMode {
        DEFAULT,
        SHALLOW_STRATA,
        SURFACE_ONLY
    }

    private final int id;
    private final String command;
    private final String label;
    private final int defaultRadius;
    private final int defaultMaxBlocks;
    private final int defaultDurationTicks;
    private final int maxRadius;
    private final int maxBlocksLimit;
    private final int maxDurationTicks;
    private final int lookDistance;
    private final int coreHeight;
    private final double verticalScale;
    private final TargetMode targetMode;
    private final SourceMode sourceMode;
    private final int visualStyle;
    private final double finalRadiusScale;
    private final boolean stagedExtraction;
    private final int blocksPerTick;
    private final int defaultFinalSphereScalePercent;
    private final int maxFinalSphereScalePercent;

    ChibakuProfile(
            int id,
            String command,
            String label,
            int defaultRadius,
            int defaultMaxBlocks,
            int defaultDurationTicks,
            int maxRadius,
            int maxBlocksLimit,
            int maxDurationTicks,
            int lookDistance,
            int coreHeight,
            double verticalScale,
            TargetMode targetMode,
            SourceMode sourceMode,
            int visualStyle,
            double finalRadiusScale,
            boolean stagedExtraction,
            int blocksPerTick,
            int defaultFinalSphereScalePercent,
            int maxFinalSphereScalePercent
    ) {
        this.id = id;
        this.command = command;
        this.label = label;
        this.defaultRadius = defaultRadius;
        this.defaultMaxBlocks = defaultMaxBlocks;
        this.defaultDurationTicks = defaultDurationTicks;
        this.maxRadius = maxRadius;
        this.maxBlocksLimit = maxBlocksLimit;
        this.maxDurationTicks = maxDurationTicks;
        this.lookDistance = lookDistance;
        this.coreHeight = coreHeight;
        this.verticalScale = verticalScale;
        this.targetMode = targetMode;
        this.sourceMode = sourceMode;
        this.visualStyle = visualStyle;
        this.finalRadiusScale = finalRadiusScale;
        this.stagedExtraction = stagedExtraction;
        this.blocksPerTick = blocksPerTick;
        this.defaultFinalSphereScalePercent = defaultFinalSphereScalePercent;
        this.maxFinalSphereScalePercent = maxFinalSphereScalePercent;
    }

    /**
     * Linear scan by id; any id with no match returns SURFACE_FIELD instead of null or an
     * exception.
     */
    public static ChibakuProfile byId(int id) {
        for (ChibakuProfile profile : values()) {
            if (profile.id == id) {
                return profile;
            }
        }

        return SURFACE_FIELD;
    }

    public int id() {
        return id;
    }

    public String command() {
        return command;
    }

    public String label() {
        return label;
    }

    public int defaultRadius() {
        return defaultRadius;
    }

    public int defaultMaxBlocks() {
        return defaultMaxBlocks;
    }

    public int defaultDurationTicks() {
        return defaultDurationTicks;
    }

    public int maxRadius() {
        return maxRadius;
    }

    public int maxBlocksLimit() {
        return maxBlocksLimit;
    }

    public int maxDurationTicks() {
        return maxDurationTicks;
    }

    public int lookDistance() {
        return lookDistance;
    }

    public int coreHeight() {
        return coreHeight;
    }

    public double verticalScale() {
        return verticalScale;
    }

    public TargetMode targetMode() {
        return targetMode;
    }

    public SourceMode sourceMode() {
        return sourceMode;
    }

    public int visualStyle() {
        return visualStyle;
    }

    public double finalRadiusScale() {
        return finalRadiusScale;
    }

    public boolean stagedExtraction() {
        return stagedExtraction;
    }

    public int blocksPerTick() {
        return blocksPerTick;
    }

    public int defaultFinalSphereScalePercent() {
        return defaultFinalSphereScalePercent;
    }

    public int maxFinalSphereScalePercent() {
        return maxFinalSphereScalePercent;
    }

    /**
     * The scale is percent/100, floored at 0.5, which matches the command minimum of 50. The
     * radius grows as scale^1.35: 200% gives 42*2.549 ≈ 107 and 50% gives about 16. The result is
     * clamped to 4..maxRadius.
     */
    public int autoRadiusForScalePercent(int finalSphereScalePercent) {
        double scale = Math.max(0.5, finalSphereScalePercent / 100.0);
        int radius = (int) Math.round(defaultRadius * Math.pow(scale, 1.35));
        return clamp(radius, 4, maxRadius);
    }

    /**
     * The cap grows with volume, as scale cubed: 200% gives 3600*8 = 28800 and 50% gives 450. At
     * 420% it gives about 266717, still under the 300000 limit. The floor is 32.
     */
    public int autoMaxBlocksForScalePercent(int finalSphereScalePercent) {
        double scale = Math.max(0.5, finalSphereScalePercent / 100.0);
        int maxBlocks = (int) Math.round(defaultMaxBlocks * Math.pow(scale, 3.0));
        return clamp(maxBlocks, 32, maxBlocksLimit);
    }

    /**
     * Keeps a fixed 65% of the default and scales only the other 35% by scale^0.72, so duration
     * grows slowly. 100% gives 220, 200% gives about 270 and 50% about 190. The result is clamped
     * to 40..maxDurationTicks, the same bounds as the explicit argument.
     */
    public int autoDurationTicksForScalePercent(int finalSphereScalePercent) {
        double scale = Math.max(0.5, finalSphereScalePercent / 100.0);
        int durationTicks = (int) Math.round(defaultDurationTicks * (0.65 + Math.pow(scale, 0.72) * 0.35));
        return clamp(durationTicks, 40, maxDurationTicks);
    }

    /**
     * Example: clamp(500, 4, 320) = 320. If min were above max, the outer max would return min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
