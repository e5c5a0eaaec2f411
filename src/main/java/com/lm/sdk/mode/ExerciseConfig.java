/*
 * Settings of an exercise session that LmApiDataUtils.buildStartExerciseCommand lays into the
 * start command: the total duration and the segment time, both in seconds.
 */
package com.lm.sdk.mode;

public class ExerciseConfig {
    public int totalDuration;
    public int segmentTime;
}
