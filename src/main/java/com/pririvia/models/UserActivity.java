/*
 * Per-day activity record built by ActivityCompleteReceiver: a yyyy-MM-dd date, the step count,
 * and the calories and fimos derived from it. Gson uses the field names as JSON keys, so renaming
 * a field changes the upload payload.
 */
package com.pririvia.models;

public class UserActivity {
    String date;
    int steps_taken;
    float calories_burnt;
    float fimos;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSteps_taken() {
        return steps_taken;
    }

    public void setSteps_taken(int steps_taken) {
        this.steps_taken = steps_taken;
    }

    public float getCalories_burnt() {
        return calories_burnt;
    }

    public void setCalories_burnt(float calories_burnt) {
        this.calories_burnt = calories_burnt;
    }

    public float getFimos() {
        return fimos;
    }

    public void setFimos(float fimos) {
        this.fimos = fimos;
    }
}
