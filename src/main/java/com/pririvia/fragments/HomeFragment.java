/*
 * Shows today's steps, calories, distance and credit total for the signed-in user, and routes to
 * sign-up, the activities screen, sharing and an external page. onCreateView runs init, which
 * reads the stored user, fills the views from the session's step count and builds three broadcast
 * receivers. init then either fetches credits from the server or refreshes locally; onStart
 * registers the receivers and starts StepCounterService. Every refresh goes through updateUITask,
 * which turns a step count into three figures via getDataFromSteps and writes them to the views.
 * Server replies arrive in getResponse, keyed by request code, and either update the session's
 * server credits or open the activities screen.
 */
package com.pririvia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.activities.SignUpActivity;
import com.pririvia.activities.UserActivitiesActivity;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.database.MyDatabase;
import com.pririvia.models.AppUserModel;
import com.pririvia.models.GetFimosResponseModel;
import com.pririvia.models.SendActivityResponseModel;
import com.pririvia.models.UserActivity;
import com.pririvia.services.StepCounterService;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public class HomeFragment extends Fragment implements WebServiceInterface {

    TextView textViewSteps, textViewCalories, textViewFIMOs, textViewDistance;
    ImageView imageViewHappenings;
    FloatingTextButton floatingTextButtonShare, floatingTextButtonFacebook;
    CircularImageView imageViewDistance, imageViewCalories, imageViewFIMO;
    /**
     * Created in init and registered in onStart. step_receiver carries the new count in the
     * step_count extra, activity_receiver rereads the session's count, and session_receiver does
     * nothing on receipt.
     */
    private BroadcastReceiver step_receiver;
    private BroadcastReceiver session_receiver;
    private BroadcastReceiver activity_receiver;
    Session session;
    /**
     * REQUEST_CONTACTS is the permission code handled in onRequestPermissionsResult; the others
     * tag web calls so getResponse can tell the replies apart.
     */
    final int REQUEST_CONTACTS = 2;
    private int GET_FIMOS_REQUEST_CODE = 1;

    private static final int SEND_ACTIVITY_REQUEST_CODE = 4;
    private static final int CREATE_USER_REQUEST_CODE = 5;

    /**
     * Underlying database.
     */
    private MyDatabase myDatabase;
    AppUserModel appUser;
    Gson gson;

    @Override
    public void onStart() {
        super.onStart();

        // The user is reparsed from the session on every start, so details saved there while
        // another screen was in front are seen here.
        if (session == null) {
            session = new Session(getActivity());
        }
        Gson gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);

        // Any of these three conditions sends the user to SignUpActivity and skips receiver
        // registration and the service start; the check runs again at the next onStart.
        if (appUser.isFirstTimeUser() ||
                appUser.getName() == null ||
                appUser.getEmail() == null) {
            Intent in = new Intent(getActivity(), SignUpActivity.class);
            startActivity(in);
        } else {
            // Receivers are registered only for signed-up users, until onStop; they are created
            // in init, so onCreateView must have run before this.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(step_receiver, new IntentFilter("com.pririvia.STEP_INCREMENTED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(session_receiver, new IntentFilter("com.pririvia.SESSION_COMPLETE"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activity_receiver, new IntentFilter("com.pririvia.ACTIVITY_COMPLETE"));
            // Catches up with the steps counted while this screen was stopped.
            new updateUITask().execute(session.getTodaySteps());
            // The service is started on every signed-up start; starting a service that is already
            // running only delivers another start command to it.
            getActivity().startService(new Intent(getActivity(), StepCounterService.class));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // All three are unregistered here even when onStart took the sign-up branch and never
        // registered them.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(step_receiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(session_receiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activity_receiver);
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        init(rootView);

        imageViewDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUserActivities();
            }
        });

        imageViewCalories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUserActivities();
            }
        });

        imageViewFIMO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUserActivities();
            }
        });

        floatingTextButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFIMOInvite();
            }
        });

        floatingTextButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the native app's page URI first; if no activity can handle it,
                    // startActivity throws and the catch opens the web page instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
                }
            }
        });

        imageViewHappenings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Happenings coming soon", Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    private void init(View rootView) {
        // Order matters: the session and database must exist before the views are filled, and the
        // receivers must be created here because onStart registers them.
        session = new Session(getActivity());
        myDatabase = new MyDatabase(getActivity());
        gson = new GsonBuilder().create();

        // The user is parsed here as well, so getDataFromSteps below has a weight before onStart
        // runs.
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);

        textViewSteps = (TextView) rootView.findViewById(R.id.textViewSteps);
        textViewCalories = (TextView) rootView.findViewById(R.id.textViewCalories);
        textViewFIMOs = (TextView) rootView.findViewById(R.id.textViewFIMOCredits);
        textViewDistance = (TextView) rootView.findViewById(R.id.textViewDistance);

        imageViewDistance = (CircularImageView) rootView.findViewById(R.id.imageViewDistance);
        imageViewCalories = (CircularImageView) rootView.findViewById(R.id.imageViewCalories);
        imageViewFIMO = (CircularImageView) rootView.findViewById(R.id.imageViewFIMO);

        floatingTextButtonShare = (FloatingTextButton) rootView.findViewById(R.id.floatingTextButtonShare);
        floatingTextButtonFacebook = (FloatingTextButton) rootView.findViewById(R.id.floatingTextButtonFacebook);

        imageViewHappenings = (ImageView) rootView.findViewById(R.id.imageViewHappenings);

        // These initial values are computed synchronously from the stored count; the credits view
        // is filled only by updateUITask.
        textViewSteps.setText("" + session.getTodaySteps());
        textViewCalories.setText("" + LinksAndKeys.decimalFormat.format(getDataFromSteps(session.getTodaySteps())[0]));
        textViewDistance.setText("" + LinksAndKeys.decimalFormat.format(getDataFromSteps(session.getTodaySteps())[2]));

        step_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without step_count shows 0 steps.
                int steps = intent.getIntExtra("step_count", 0);
                new updateUITask().execute(steps);
            }
        };

        session_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        activity_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new updateUITask().execute(session.getTodaySteps());
            }
        };

        // Fetch the server credits when online, otherwise refresh from local steps only.
        if (isNetworkAvailable(getActivity())) {
            getFimos();
        } else {
            new updateUITask().execute(session.getTodaySteps());
        }
    }

    private void launchUserActivities() {
        if (isNetworkAvailable(getActivity())) {
            // Pending local activities are uploaded first, and the activities screen is opened
            // from getResponse after the reply; with nothing pending it opens at once.
            ArrayList<UserActivity> arrayListUserActivity = myDatabase.getAllUserActivities();
            if (arrayListUserActivity.size() > 0) {
                HashMap<String, String> paramsList = new HashMap<String, String>();
                // The whole list goes out as one JSON array string under a single form key.
                paramsList.put(LinksAndKeys.DATA_KEY, gson.toJson(arrayListUserActivity));

                // A new controller is made per request with this fragment as the callback, so
                // replies come to getResponse.
                WebServiceController webServiceController = new WebServiceController(getActivity(), this);
                String hitURL = LinksAndKeys.ACTIVITY_DATA_URL;
                webServiceController.sendSilentPOSTRequest(session.getUserToken(), hitURL, paramsList, SEND_ACTIVITY_REQUEST_CODE);
            } else {
                Intent in = new Intent(getActivity(), UserActivitiesActivity.class);
                getActivity().startActivity(in);
            }
        } else {
            Toast.makeText(getActivity(), "You need internet to see your Activities", Toast.LENGTH_SHORT).show();
        }
    }

    private void getFimos() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        WebServiceController webServiceController = new WebServiceController(getActivity(), this);
        String hitURL = LinksAndKeys.GET_FIMOS_URL;
        // No parameters are sent besides the user token; the reply comes back to getResponse under
        // GET_FIMOS_REQUEST_CODE.
        webServiceController.sendSilentGETRequest(session.getUserToken(), hitURL, paramsList, GET_FIMOS_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        // For the credits, responses other than 200 and parse failures are ignored, so the credits
        // shown keep their last saved server value.
        if (requestCode == GET_FIMOS_REQUEST_CODE && responseCode == 200) {
            try {
                Gson gson = new Gson();
                GetFimosResponseModel getFimosResponse = gson.fromJson(responseString, GetFimosResponseModel.class);
                // Only the server part of the credit total is stored here; updateUITask adds local
                // step credits and unsynced credits when it displays the total.
                session.setServerCredits(Float.parseFloat(getFimosResponse.getFimos()));
                new updateUITask().execute(session.getTodaySteps());
            } catch (Exception e) {
            }
        } else if (requestCode == SEND_ACTIVITY_REQUEST_CODE && responseCode == 200) {
            try {
                Gson gson = new Gson();
                SendActivityResponseModel sendActivityResponse = gson.fromJson(responseString, SendActivityResponseModel.class);

                // Local activities are deleted, and the server credit total replaced, only when
                // the reply lists synced data; either way the activities screen opens.
                if (sendActivityResponse.getSync_data().size() > 0) {
                    myDatabase.deleteAllUserActivities();

                    session.setServerCredits(Float.parseFloat(sendActivityResponse.getFimos()));
                    Intent in = new Intent(getActivity(), UserActivitiesActivity.class);
                    getActivity().startActivity(in);
                } else {
                    Intent in = new Intent(getActivity(), UserActivitiesActivity.class);
                    getActivity().startActivity(in);
                }
            } catch (Exception e) {
                // A parse failure still opens the screen and keeps the local rows for a later
                // upload.
                Intent in = new Intent(getActivity(), UserActivitiesActivity.class);
                getActivity().startActivity(in);
            }
        } else if (requestCode == SEND_ACTIVITY_REQUEST_CODE) {
            // Not taken: the stored days stay for the next upload, and the screen opens anyway.
            Intent in = new Intent(getActivity(), UserActivitiesActivity.class);
            getActivity().startActivity(in);
        } else if (requestCode == CREATE_USER_REQUEST_CODE && responseCode == 200) {
            try {
                // Marks the session as synced with the server; no request in this class is sent
                // with CREATE_USER_REQUEST_CODE.
                session.setServerSync(true);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Computes on a background thread and writes to the views in onPostExecute on the main thread;
     * each execute passes one step count in params[0].
     */
    private class updateUITask extends AsyncTask<Integer, Void, Void> {

        int numberOfSteps;
        float latestCalories = 0;
        float latestFIMO = 0;
        float distance = 0;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            numberOfSteps = params[0];
            // getDataFromSteps is evaluated once per figure, and each call recomputes all three
            // values from the same count.
            latestCalories = getDataFromSteps(numberOfSteps)[0];
            latestFIMO = getDataFromSteps(numberOfSteps)[1];
            distance = getDataFromSteps(numberOfSteps)[2];

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            textViewDistance.setText("" + LinksAndKeys.decimalFormat.format(distance));
            textViewSteps.setText("" + numberOfSteps);
            textViewCalories.setText("" + LinksAndKeys.decimalFormat.format(latestCalories));
            // Displayed credits are the sum of three parts: credits for today's steps, the
            // session's unsynced credits and the last server total. For example, 2.36 + 1.0 + 10.0
            // gives 13.36 before formatting.
            textViewFIMOs.setText("" + LinksAndKeys.decimalFormat.format(latestFIMO + session.getUnSyncedCredits() + session.getServerCredits()));
        }
    }

    /**
     * Returns {calories, credits, distance} for a step count; any exception, for example a null
     * appUser, leaves all three at 0. Calories are rounded before the 1.2 multiplier, so they move
     * in steps of 1.2: a rounded 50 gives 60 calories, and 60 / 25.4 ≈ 2.36 credits. Distance is
     * linear in steps: with stepInInches at 30, 2000 steps give 2000 × 30 × 2.54E-05 = 1.524.
     */
    public float[] getDataFromSteps(int stepsCount) {
        float latestCalories = 0;
        float latestFIMO = 0;
        float coveredDistance = 0;
        try {
            double adjustedWeight = appUser.getWeight() / LinksAndKeys.weightAdjuster;
            latestCalories = Math.round(LinksAndKeys.metValue * adjustedWeight / LinksAndKeys.setPace * (stepsCount / LinksAndKeys.stepsPerMile)) * 1.2f;
            latestFIMO = latestCalories / 25.4f;
            coveredDistance = (float) (stepsCount * LinksAndKeys.stepInInches * 2.54E-05);
        } catch (Exception e) {

        }
        float[] resultantFloat = {latestCalories, latestFIMO, coveredDistance};
        return resultantFloat;
    }

    private void shareFIMOInvite() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "FIMO");
            // A null referral code makes toUpperCase throw; the catch only prints the exception,
            // so nothing is shared.
            String sAux = "\nLet me recommend you this awesome application. Keep yourself fit and earn money by running.\n Use my referral Code: " + session.getReferralCode().toUpperCase() +"\n\n";
            sAux += "https://play.google.com/store/apps/details?id=com.pririvia \n\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "Choose Picker"));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only REQUEST_CONTACTS is handled here: a grant goes straight on to the share chooser and
        // a denial shows a toast. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_CONTACTS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("---- Permission granted");
                    shareFIMOInvite();
                } else {
                    System.out.println("---- Permission denied");
                    Toast.makeText(getActivity(), "Please grant Contacts permission", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
