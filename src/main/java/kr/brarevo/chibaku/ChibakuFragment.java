/*
 * Immutable record for one fragment as sent to clients: a block state id, an integer start
 * position, an integer target offset, a path seed, and delay and arrival ticks.
 */
package kr.brarevo.chibaku;

public record ChibakuFragment(
        int blockStateId,
        int startX,
        int startY,
        int startZ,
        int targetOffsetX,
        int targetOffsetY,
        int targetOffsetZ,
        int pathSeed,
        int delayTicks,
        int arrivalTicks
) {
}
