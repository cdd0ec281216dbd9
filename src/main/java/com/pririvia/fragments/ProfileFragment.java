/*
 * Shows the signed-in user's profile from the user JSON stored in the session, fills in the
 * referral code from the session or from a silent server request, and lets the user share that
 * code, open settings, edit the profile or replace the profile picture. Replacing the picture runs
 * as a chain. selectImage picks a source, and permissionForProfileImage asks for the camera and
 * then the storage permission, one at a time. Each grant re-enters it through
 * onRequestPermissionsResult, and the gallery or camera result arrives in onActivityResult. The
 * chosen file is uploaded with Retrofit, and the returned avatar URL is posted with the rest of
 * the current user as a profile update, which getResponse stores back into the session. The fields
 * appUser, cameraImageUri and imageSource carry state between these asynchronous steps.
 */
package com.pririvia.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pririvia.R;
import com.pririvia.activities.EditProfileActivity;
import com.pririvia.activities.SettingsActivity;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.database.MyDatabase;
import com.pririvia.models.AppUserModel;
import com.pririvia.models.ReferralResponseModel;
import com.pririvia.models.UserAvatarResponse;
import com.pririvia.webservices.FileUploadService;
import com.pririvia.webservices.SignalProvider;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

/**
 * Implements WebServiceInterface so that WebServiceController can deliver both the referral reply
 * and the profile-update reply to getResponse, which tells them apart by request code.
 */
public class ProfileFragment extends Fragment implements WebServiceInterface {

    MyDatabase myDatabase;
    /**
     * Holds the stored user JSON, the referral code and the user token that are read throughout;
     * it is created in init, so every method that uses it needs onCreateView to have run first.
     */
    Session session;

    ArrayList<HashMap<String, String>> contactsList;
    Gson gson;
    FloatingTextButton floatingTextButtonShare;
    TextView textViewName, textViewHeight, textViewWeight, textViewDateOfBirth, textViewBMI, textViewBMIType,
            textViewPhone, textViewEmail, textViewBio, textViewAge, textViewReferralCode;
    ImageView imageViewSettings, imageViewEdit;
    Bitmap thumbnail;
    /**
     * Shows the avatar loaded by Glide, or the bitmap just picked while its upload is running;
     * tapping it starts picture selection.
     */
    CircularImageView imageViewProfileImage;


    /**
     * The request codes for activity results and permissions are distinct values. REQUEST_CAMERA
     * is used both as an activity-result code and as a permission code, and getOutputMediaFile
     * also checks against it.
     */
    static final int REQUEST_CAMERA = 2;
    final int SELECT_FILE = 3;
    final int REQUEST_STORAGE = 4;
    final int REQUEST_CONTACTS = 5;
    private int SEND_CONTACTS_REQUEST_CODE = 6, UPDATE_VIEWS_REQUEST_CODE = 7, SEND_IMAGE_REQUEST_CODE = 1;
    private int GET_REFERRAL_REQUEST_CODE = 8;
    /**
     * File URI handed to the camera as its output; onActivityResult reads the captured picture
     * back from this path.
     */
    private Uri cameraImageUri;
    /**
     * Filesystem path of the last gallery pick, read from the MediaStore data column.
     */
    private String img_Decodable_Str = "";
    private Uri outputUri;
    private int UPDATE_USER_REQUEST_CODE = 9;
    /**
     * User parsed from the session JSON in updateUI; uploadFile copies all of its fields into the
     * profile update, so it has to be non-null by the time an upload completes.
     */
    private AppUserModel appUser;
    // "camera" or "gallery", as last chosen; a granted permission goes on with it.
    private String imageSource;


    /**
     * Saves the pending camera output URI under the key that onCreateView reads back; a recreated
     * fragment starts with a null field, so the camera result would otherwise have no path to
     * read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profilePic", cameraImageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // Restores the camera URI before any activity result can be delivered, using the same key
        // that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("profilePic");
        }


        // init has to run before the listeners below are set, because it looks up every view they
        // are attached to and creates the session.
        init(rootView);

        imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), SettingsActivity.class);
                startActivity(in);
            }
        });
        /**
         * Profile Image
         * */

        imageViewProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        /***
         * Edit View
         */

        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent in = new Intent(getActivity(), EditProfileActivity.class);
                // Started for a result with UPDATE_VIEWS_REQUEST_CODE; onActivityResult then
                // updates the views.
                startActivityForResult(in, UPDATE_VIEWS_REQUEST_CODE);

            }
        });


        floatingTextButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares whatever referral code the session holds at that moment, which is still
                // empty if the referral request has not answered yet.
                shareFIMOInvite();
            }
        });


        return rootView;
    }


    /**
     * Creates the session and database helpers, parses the stored user and binds every view, then
     * calls updateUI, which needs both the session and the views to exist.
     */
    private void init(View rootView) {

        session = new Session(getActivity());
        myDatabase = new MyDatabase(getActivity());
        Gson gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);

        textViewName = (TextView) rootView.findViewById(R.id.textViewName);
        textViewHeight = (TextView) rootView.findViewById(R.id.textViewHeight);
        textViewWeight = (TextView) rootView.findViewById(R.id.textViewWeight);
        textViewDateOfBirth = (TextView) rootView.findViewById(R.id.textViewDateOfBirth);
        textViewBMI = (TextView) rootView.findViewById(R.id.textViewBMI);
        textViewBMIType = (TextView) rootView.findViewById(R.id.textViewBMIType);
        textViewPhone = (TextView) rootView.findViewById(R.id.textViewPhone);
        textViewEmail = (TextView) rootView.findViewById(R.id.textViewEmail);
        textViewBio = (TextView) rootView.findViewById(R.id.textViewBio);
        textViewAge = (TextView) rootView.findViewById(R.id.textViewAge);
        textViewReferralCode = (TextView) rootView.findViewById(R.id.textViewReferralCode);
        imageViewSettings = (ImageView) rootView.findViewById(R.id.imageViewSettings);
        imageViewProfileImage = (CircularImageView) rootView.findViewById(R.id.imageViewProfileImage);
        floatingTextButtonShare = (FloatingTextButton) rootView.findViewById(R.id.floatingTextButtonShare);
        imageViewEdit = (ImageView) rootView.findViewById(R.id.imageViewEdit);

        updateUI();

    }

    /**
     * Re-reads the user from the session on every call, so changes written to the session
     * elsewhere appear once this runs again.
     */
    public void updateUI() {

        Gson gson = new Gson();
        appUser = gson.fromJson(session.getAppUser(), AppUserModel.class);

        // An empty stored code triggers a silent fetch, and getResponse then fills in the text
        // view; if the fetch fails, the view keeps its layout text.
        if (session.getReferralCode().equals("")) {
            getReferralRequest();
        } else {
            textViewReferralCode.setText("Referral Code: " + session.getReferralCode());
        }

        // A missing user, or one still marked as first-time, leaves the profile fields as laid
        // out; only the referral line above is set.
        if (appUser != null && !appUser.isFirstTimeUser()) {

            textViewName.setText(appUser.getName());
            textViewHeight.setText(appUser.getHeight() + " cm");
            textViewWeight.setText(appUser.getWeight() + " kg");
            textViewDateOfBirth.setText(getDate(appUser.getDob()));
            textViewBMI.setText("" + appUser.getBmi());
            textViewPhone.setText("Phone: " + appUser.getPhone());
            textViewEmail.setText("EMail: " + appUser.getEmail());
            textViewBio.setText(appUser.getStatus());
            // getDate yields dd/MM/yyyy, so parts [2], [1] and [0] are year, month and day; for
            // example, day 7, month 4 and year Y become getAge(Y, 4, 7).
            textViewAge.setText(getAge(Integer.parseInt(getDate(appUser.getDob()).split("/")[2]), Integer.parseInt(getDate(appUser.getDob()).split("/")[1]), Integer.parseInt(getDate(appUser.getDob()).split("/")[0])) + " Years");
            // The BMI value passes through its string form into a double before it is bucketed;
            // for example, 27.3 gives Overweight.
            textViewBMIType.setText(interpretBMI(Double.parseDouble("" + appUser.getBmi())));

            thumbnail = BitmapFactory.decodeResource(getResources(),
                    R.drawable.default_dp);

            // Glide loads only a non-empty avatar URL; otherwise the view keeps the image it
            // already shows.
            if (appUser.getAvatar() != null && !appUser.getAvatar().equals("")) {
                Glide.with(this)
                        .load(appUser.getAvatar())
                        .into(imageViewProfileImage);
            }

        }

    }

    /**
     * Counts whole years as the year difference, minus one when this year's birthday has not
     * arrived yet. For example, if today is day 10 of month 5, a birth on day 20 of month 5 lowers
     * the difference by one, while a birth on day 10 of month 5 does not.
     */
    public int getAge(int DOByear, int DOBmonth, int DOBday) {

        int age;

        final Calendar calenderToday = Calendar.getInstance();
        int currentYear = calenderToday.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to compare it with the 1-based month taken from
        // the date string.
        int currentMonth = 1 + calenderToday.get(Calendar.MONTH);
        int todayDay = calenderToday.get(Calendar.DAY_OF_MONTH);

        age = currentYear - DOByear;

        if (DOBmonth > currentMonth) {
            --age;
        } else if (DOBmonth == currentMonth) {
            if (DOBday > todayDay) {
                --age;
            }
        }

        return age;
    }

    /**
     * Each bound excludes its own value from the lower band: 18.5 is Normal, 24.99 is Normal, 25
     * is Overweight, and 30 or more is Obese.
     */
    private String interpretBMI(double bmiValue) {

        if (bmiValue < 16) {
            return "Severely underweight";
        } else if (bmiValue < 18.5) {
            return "Underweight";
        } else if (bmiValue < 25) {
            return "Normal";
        } else if (bmiValue < 30) {
            return "Overweight";
        } else {
            return "Obese";
        }

    }


    /**
     * Builds a plain-text ACTION_SEND message containing the uppercased referral code and a fixed
     * store address, and lets the user choose the receiving app through a chooser; any exception
     * from building or starting it is caught, and nothing is shown then.
     */
    private void shareFIMOInvite() {

        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "FIMO");
            String sAux = "\nLet me recommend you this awesome application. Keep yourself fit and earn money by running.\n Use my referral Code: " + session.getReferralCode().toUpperCase() + "\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=com.pririvia \n\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "Choose Picker"));
        } catch (Exception e) {

        }


    }

    /**
     * Parses a server timestamp of the form yyyy-MM-dd'T'HH:mm:ss as UTC and reformats it as
     * dd/MM/yyyy in the device's time zone, so the shown day can differ from the stored one; for
     * example, 23:30 UTC shows the next day on a device at UTC+2.
     */
    private String getDate(String dateString) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date value = null;
        String dt = "";
        try {
            // A null input falls back to the current moment, formatted in GMT so that the UTC
            // parser below reads it back unchanged.
            if (dateString == null) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("gmt"));

                dateString = df.format(new Date());

            }
            value = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy"); //this format changeable
        dateFormatter.setTimeZone(TimeZone.getDefault());
        dt = dateFormatter.format(value);

        return dt;
    }


    /**
     * Sends a silent GET with the user token and no parameters; its reply comes back through
     * getResponse under GET_REFERRAL_REQUEST_CODE.
     */
    private void getReferralRequest() {

        HashMap<String, String> paramsList = new HashMap<>();
        WebServiceController webServiceController = new WebServiceController(getActivity(), this);
        String hitURL = LinksAndKeys.GET_REFERRAL_CODE_URL;
        webServiceController.sendSilentGETRequest(session.getUserToken(), hitURL, paramsList, GET_REFERRAL_REQUEST_CODE);
    }

    /**
     * Dispatches on the request code and the HTTP status together; any non-200 reply, or any other
     * request code, falls to the last branch and shows the raw response text.
     */
    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {

        if (requestCode == GET_REFERRAL_REQUEST_CODE && responseCode == 200) {

            try {
                Gson gson = new Gson();
                ReferralResponseModel referralResponse = gson.fromJson(responseString, ReferralResponseModel.class);
                // Caching the code in the session means later updateUI calls show it without
                // sending another request.
                session.setReferralCode(referralResponse.getReferral_code());
                textViewReferralCode.setText("Referral Code: " + referralResponse.getReferral_code());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == UPDATE_USER_REQUEST_CODE && responseCode == 200) {

            // Stores the server's response as the new app-user JSON when it parses into a user;
            // updateUI parses this same session value. Any other reply is shown and not stored.
            AppUserModel updatedUser = null;
            try {
                updatedUser = new Gson().fromJson(responseString, AppUserModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (updatedUser != null) {
                session.setAppUser(responseString);
            } else {
                Toast.makeText(getActivity(), responseString, Toast.LENGTH_SHORT).show();
            }

        } else {

            // show error response
            Toast.makeText(getActivity(), responseString, Toast.LENGTH_SHORT).show();

        }

    }


    /***
     * Profile Image Methods
     */

    public void selectImage() {

        // Shows a cancelable dialog without a title, holding camera and gallery buttons; each
        // button closes the dialog first and then starts the permission chain with its source
        // name.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_image_selection_dialog);

        ImageView cameraBtn = (ImageView) dialog.findViewById(R.id.camera_btn);
        ImageView galleryBtn = (ImageView) dialog.findViewById(R.id.gallery_btn);

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                permissionForProfileImage("camera");
            }
        });

        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                permissionForProfileImage("gallery");
            }
        });

        dialog.show();

    }


    /**
     * Remembers the source so that onRequestPermissionsResult can resume it. On Android M and
     * later it requests at most one missing permission per call, camera first and then storage,
     * and it opens the source only once both are held, whichever source was chosen.
     */
    private void permissionForProfileImage(String permissionFor) {

        imageSource = permissionFor;

        // Below Android M, permissions are granted at install time, so the source opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermissionCheck = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
            int writePermissionCheck = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);

            } else if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);

            } else {

                // Only the exact strings "gallery" and "camera" are matched; any other value opens
                // nothing.
                if (permissionFor.equals("gallery")) {
                    galleryImage();
                }

                if (permissionFor.equals("camera")) {
                    cameraImage();
                }
            }
        } else {

            if (permissionFor.equals("gallery")) {
                galleryImage();
            }

            if (permissionFor.equals("camera")) {
                cameraImage();
            }
        }


    }

    /**
     * Opens a picker over external image media; the chosen content URI comes back to
     * onActivityResult under SELECT_FILE.
     */
    private void galleryImage() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, SELECT_FILE);
    }

    private void cameraImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output URI is set before the camera starts, so the camera writes the picture to this
        // file and onActivityResult reads it from there.
        cameraImageUri = getOutputMediaFileUri(REQUEST_CAMERA);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        try {


            // Only RESULT_OK is handled; a cancelled pick, capture or edit changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == SELECT_FILE && null != data) {

                    /**
                     * Image selected from the Gallery
                     * */

                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    // The MediaStore DATA column gives a filesystem path, which both BitmapFactory
                    // and the upload File need in place of the content URI.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    img_Decodable_Str = cursor.getString(columnIndex);
                    cursor.close();

                    // The preview is set before the upload starts, so it stays on screen even if
                    // the upload later fails.
                    imageViewProfileImage.setImageBitmap(BitmapFactory.decodeFile(img_Decodable_Str));

                    File imageFile = new File(img_Decodable_Str);
                    uploadFile(imageFile);

                } else if (requestCode == REQUEST_CAMERA) {

                    /**
                     * Image has been captured from the device camera
                     * */

                    Bitmap myBitmap = BitmapFactory.decodeFile(cameraImageUri.getPath());
                    // The preview and the upload both read the same file that the camera wrote at
                    // cameraImageUri.
                    imageViewProfileImage.setImageBitmap(myBitmap);
                    File imageFile = new File(cameraImageUri.getPath());
                    uploadFile(imageFile);

                } else if (requestCode == UPDATE_VIEWS_REQUEST_CODE) {
                    // Returning from the edit screen re-reads the stored user and refreshes every
                    // field.
                    updateUI();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or decoding the picked image ends here, and neither the
            // preview nor the upload happens; the user is told.
            e.getStackTrace();
            Toast.makeText(getActivity(), "Could not read the picked image", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Both handled codes resume the saved source when the permission is granted, which either
        // asks for the next missing permission or opens the source; a denial, or an empty result
        // array as after cancelling, stops the chain with a toast.
        switch (requestCode) {
            case REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted; the chosen source asks for the next one or opens
                    System.out.println("---- Permission granted");
                    permissionForProfileImage(imageSource);
                } else {
                    // permission denied,
                    System.out.println("---- Permission denied");

                    Toast.makeText(getActivity(), "Please grant Camera permission", Toast.LENGTH_LONG).show();
                }
                return;

            case REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted; the chosen source asks for the next one or opens
                    System.out.println("---- Permission granted");
                    permissionForProfileImage(imageSource);
                } else {
                    // permission denied,
                    System.out.println("---- Permission denied");

                    Toast.makeText(getActivity(), "Please grant Storage permission", Toast.LENGTH_LONG).show();
                }
                return;

            default:
                // Any other request code goes to the Fragment's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    /***
     * These methods are used to store the captured image
     * in the external Pictures folder
     *
     */

    private static Uri getOutputMediaFileUri(int type) {
        // Wraps the file as a file-scheme URI; in this class it is called only with
        // REQUEST_CAMERA.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Only type REQUEST_CAMERA produces a file; any other type returns null. The
     * name is always "profile.jpg", so each capture overwrites the previous one in the shared
     * Pictures directory.
     */
    private static File getOutputMediaFile(int type) {

        File mediaFile = null;
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES);

        /**
         * Create the storage directory if it does not exist
         */

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // When the directory is missing and cannot be created, mediaFile stays null.
            Log.e("Item Attachment", "Failed to create directory MyCameraVideo.");
        } else {

            if (type == REQUEST_CAMERA) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "profile" + ".jpg");
            }
        }


        return mediaFile;
    }


    /***
     *
     * @param imageFile
     *
     * Uploads the image file and then sends the returned avatar URL
     * in a profile update request
     */
    private void uploadFile(final File imageFile) {

        // A new provider and service are created for each upload.
        SignalProvider signalProvider = new SignalProvider();
        FileUploadService service = signalProvider.getServices();

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        imageFile
                );

        // MultipartBody.Part is used to send also the actual filename
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

        // finally, execute the request
        Call<UserAvatarResponse> call = service.uploadImageToServer(body);
        // enqueue runs the call off the main thread and delivers the callbacks on Android's main
        // thread, so the toasts and the follow-up request can touch the UI.
        call.enqueue(new Callback<UserAvatarResponse>() {
            @Override
            public void onResponse(Call<UserAvatarResponse> call,
                                   Response<UserAvatarResponse> response) {
                Log.e("Upload", response.toString());
                // An error status has no body: the user is told and the profile stays as it is.
                if (response.body() == null) {
                    Toast.makeText(getActivity(), response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }
                String avatarUrl = response.body().getUrlPath();
                // Every other profile field is resent from appUser as last parsed, so only the
                // avatar changes; numbers go out as strings, for example a height of 175 becomes
                // "175".
                sendUpdateUserRequest(appUser.getId() + "", appUser.getName(), appUser.getEmail(), appUser.getHeight() + "", appUser.getWeight() + "", appUser.getDob(), appUser.getBmi() + "", appUser.getStatus(), appUser.getGender(), appUser.getCity(), appUser.getCountry(), avatarUrl);
            }

            @Override
            public void onFailure(Call<UserAvatarResponse> call, Throwable t) {
                // A network or conversion failure shows its message and leaves the profile
                // unchanged.
                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Posts every profile field under the LinksAndKeys names together with the user token, showing
     * the update loader message while the request runs.
     */
    private void sendUpdateUserRequest(String id, String name, String email, String height, String weight, String dob, String bmi, String bio, String gender, String city, String country, String avatar) {

        HashMap<String, String> paramsList = new HashMap<>();
        paramsList.put(LinksAndKeys.ID_KEY, id);
        paramsList.put(LinksAndKeys.NAME_KEY, name);
        paramsList.put(LinksAndKeys.EMAIL_KEY, email);
        paramsList.put(LinksAndKeys.HEIGHT_KEY, height);
        paramsList.put(LinksAndKeys.WEIGHT_KEY, weight);
        paramsList.put(LinksAndKeys.DOB_KEY, dob);
        paramsList.put(LinksAndKeys.BMI_KEY, bmi);
        paramsList.put(LinksAndKeys.STATUS_KEY, bio);
        paramsList.put(LinksAndKeys.GENDER_KEY, gender);
        paramsList.put(LinksAndKeys.CITY_KEY, city);
        paramsList.put(LinksAndKeys.COUNTRY_KEY, country);
        paramsList.put(LinksAndKeys.AVATAR_KEY, avatar);
        // The first-time flag is always sent as false, so if the reply that gets stored carries
        // that value, updateUI fills in the profile fields for this user.
        paramsList.put(LinksAndKeys.FIRST_TIME_USER_KEY, "false");

        WebServiceController webServiceController = new WebServiceController(getActivity(), this);
        String hitURL = LinksAndKeys.UPDATE_USER_PROFILE_URL;
        // The response arrives in getResponse under UPDATE_USER_REQUEST_CODE, where it replaces
        // the stored app user when it parses into one.
        webServiceController.sendPOSTRequest(session.getUserToken(), LinksAndKeys.UPDATE_LOADER_MESSAGE, hitURL, paramsList, UPDATE_USER_REQUEST_CODE);
    }


}
