/*
 * Callback through which StepCounterService is told of each step that StepDetector detects.
 */
package com.pririvia.interfaces;

public interface StepListener {
    public void step(long timeNs);
}
