/*
 * Gson target for the server's reply to an activity upload. ActivityCompleteReceiver treats a
 * non-empty sync_data list as success and parses fimos as a float credit balance.
 */
package com.pririvia.models;

import java.util.ArrayList;

public class SendActivityResponseModel {
    private ArrayList<SyncDataModel> sync_data;
    private String fimos;

    public ArrayList<SyncDataModel> getSync_data() {
        return sync_data;
    }

    public void setSync_data(ArrayList<SyncDataModel> sync_data) {
        this.sync_data = sync_data;
    }

    public String getFimos() {
        return fimos;
    }

    public void setFimos(String fimos) {
        this.fimos = fimos;
    }
}
