/*
 * Screen that lists the signed-in user's past activities. init sets up a toolbar with an up arrow,
 * then at once sends an authenticated GET that shows a loader message. getResponse turns the JSON
 * reply into a list for UserActivitiesAdapter, or shows a toast when the list is empty. The up
 * arrow behaves like back.
 */
package com.pririvia.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.adapters.UserActivitiesAdapter;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.UserActivitiesModel;
import com.pririvia.models.UserActivitiesResponseModel;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class UserActivitiesActivity extends AppCompatActivity implements WebServiceInterface {

    /**
     * Tags the activities fetch so getResponse can recognise its reply.
     */
    private static final int GET_DATA_REQUEST_CODE = 1;
    Toolbar toolbar;
    ListView listViewSessions;
    Session session;
    UserActivitiesAdapter adapterUserSessions;
    ArrayList<UserActivitiesModel> arrayListUserSessions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessions);
        init();
    }

    private void init(){
        session = new Session(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setTitle("Activities");

        listViewSessions = (ListView) findViewById(R.id.listViewSessions);
        // Must run after listViewSessions is looked up, since the reply fills that view.
        getActivitiesData();
    }

    private void getActivitiesData(){
        HashMap<String, String> paramsList = new HashMap<String, String>();
        WebServiceController webServiceController = new WebServiceController(this, this);
        String hitURL = LinksAndKeys.ACTIVITY_DATA_URL;
        // The session token authorises the request; no parameters are sent.
        webServiceController.sendGETRequest(session.getUserToken(), LinksAndKeys.FETCHING_ACTIVITIES_LOADER_MESSAGE, hitURL, paramsList, GET_DATA_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        try {
            // Non-200 replies and other request codes are ignored, leaving the list blank.
            if (requestCode == GET_DATA_REQUEST_CODE && responseCode == 200) {
                Gson gson = new Gson();
                UserActivitiesResponseModel userActivitiesResponse = gson.fromJson(responseString, UserActivitiesResponseModel.class);
                arrayListUserSessions = userActivitiesResponse.getUser_activities();
                // Example: a reply with zero activities shows the toast and attaches no adapter;
                // one or more are all handed to the adapter.
                if (arrayListUserSessions.size()>= 1) {
                    adapterUserSessions = new UserActivitiesAdapter(this, arrayListUserSessions, false);
                    listViewSessions.setAdapter(adapterUserSessions);
                }
                else{

                    Toast.makeText(this, "No Activities Found", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e){
            // A reply without the activities, or one that does not parse, shows nothing either.
            Toast.makeText(this, "No Activities Found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes back exactly like the system back key and reports the event as
                // handled.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
