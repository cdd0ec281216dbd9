/*
 * Feeds StepDetector a fixed run of accelerometer samples and checks which timestamps it reports
 * as steps.
 */
package com.pririvia.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StepDetectorTest {

    /** Samples 100 ms apart: peaks over 11 at 200 and 700 ms, under it at 500, too soon at 900. */
    @Test
    public void oneStepPerPeakAboveThresholdAndApart() {
        List<Long> steps = new ArrayList<>();
        StepDetector detector = new StepDetector();
        detector.registerListener(steps::add);
        float[] magnitudes = {9.8f, 12, 9.8f, 9.8f, 10.5f, 9.8f, 12, 9.8f, 12, 9.8f};
        for (int i = 0; i < magnitudes.length; i++) {
            float m = magnitudes[i];
            // 0.48, 0.6 and 0.64 form a unit vector, since 0.2304 + 0.36 + 0.4096 = 1, so each
            // sample's magnitude is m. Timestamps are in nanoseconds.
            detector.updateAccel(i * 100_000_000L, 0.48f * m, 0.6f * m, 0.64f * m);
        }
        assertEquals(Arrays.asList(200_000_000L, 700_000_000L), steps);
    }
}
