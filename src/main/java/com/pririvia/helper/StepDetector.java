package com.pririvia.helper;

import com.pririvia.interfaces.StepListener;

/**
 * Turns accelerometer samples into steps. A step is a peak of the acceleration's magnitude above
 * STEP_THRESHOLD (gravity alone gives about 9.8 m/s²) that comes at least STEP_DELAY_NS after the
 * previous step.
 */
public class StepDetector {
    private static final float STEP_THRESHOLD = 11f;
    private static final long STEP_DELAY_NS = 250000000L;

    private StepListener listener;
    private float lastMagnitude;
    private boolean rising;
    private long lastStepTimeNs = -STEP_DELAY_NS;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        // The previous sample was a peak when the magnitude rose to it and falls after it.
        boolean peak = rising && magnitude < lastMagnitude && lastMagnitude > STEP_THRESHOLD;
        rising = magnitude > lastMagnitude;
        lastMagnitude = magnitude;
        if (peak && timeNs - lastStepTimeNs >= STEP_DELAY_NS) {
            lastStepTimeNs = timeNs;
            listener.step(timeNs);
        }
    }
}
