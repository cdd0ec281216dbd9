package com.pririvia.models;

import java.util.ArrayList;

/**
 * Server reply that lists the user's past days.
 */
public class UserActivitiesResponseModel {
    private ArrayList<UserActivitiesModel> user_activities;

    public ArrayList<UserActivitiesModel> getUser_activities() {
        return user_activities;
    }
}
