/*
 * Gson fills one item of the user_activities list. Steps are an int, while calories and FIMOs are
 * floats.
 */
package com.pririvia.models;

/**
 * One past day as the server lists it.
 */
public class UserActivitiesModel {
    private String date;
    private int steps_taken;
    private float calories_burnt;
    private float fimos;

    public String getDate() {
        return date;
    }

    public int getSteps_taken() {
        return steps_taken;
    }

    public float getCalories_burnt() {
        return calories_burnt;
    }

    public float getFimos() {
        return fimos;
    }
}
