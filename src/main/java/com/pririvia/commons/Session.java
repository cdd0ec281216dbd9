/*
 * Persists the signed-in user's profile, tokens, credits, step count and app flags in the default
 * SharedPreferences, one key per value. Reads fall back to a fixed default when a key is absent.
 * Each setter opens an editor, writes its key and commits, so each value is stored on its own and
 * is on disk before the call returns. Credits not yet synced are not kept in preferences; they are
 * summed from the activities in the local MyDatabase.
 */
package com.pririvia.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pririvia.database.MyDatabase;
import com.pririvia.models.User;
import com.pririvia.models.UserActivity;

import java.util.ArrayList;

public class Session {
    /**
     * App-wide default preferences, so the keys here share one namespace with anything else in the
     * app that uses that file.
     */
    private SharedPreferences prefs;
    /**
     * Read only by getUnSyncedCredits.
     */
    MyDatabase myDatabase;

    public Session(Context cntx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
        myDatabase = new MyDatabase(cntx);
    }

    /**
     * Copies each profile field of the user into its own key in one editor, so all of them are
     * written by a single commit.
     */
    public void setUser(User user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_id", user.getId());

        editor.putString("user_fimo_name", user.getFimo_name());

        editor.putString("user_name", user.getName());

        editor.putString("user_email", user.getEmail());

        editor.putString("user_phone", user.getPhone());

        // The password is not kept on the device; a copy stored earlier is removed.
        editor.remove("user_password");

        editor.putString("user_referral", user.getReferral());

        editor.putString("user_dob", user.getDob());

        editor.putString("user_bmi", user.getBmi());

        editor.putString("user_bio", user.getBio());

        editor.putString("user_height", user.getHeight());

        editor.putString("user_weight", user.getWeight());

        editor.putString("user_created_date", user.getCreated_date());

        editor.putString("user_last_login", user.getLast_login());

        editor.putString("user_image", user.getImage());

        editor.putString("otp_status", user.getOtp_status());

        editor.putString("otp", user.getOtp());

        // commit writes synchronously, and its success flag is ignored here.
        editor.commit();
    }

    /**
     * Rebuilds a User from the keys setUser writes, using an empty string for any key never
     * stored. Because setUser removes user_password, the password read here comes back empty after
     * any setUser call.
     */
    public User getUser() {
        User user = new User();
        user.setId(prefs.getString("user_id", ""));
        user.setFimo_name(prefs.getString("user_fimo_name", ""));
        user.setName(prefs.getString("user_name", ""));
        user.setEmail(prefs.getString("user_email", ""));
        user.setPhone(prefs.getString("user_phone", ""));
        user.setPassword(prefs.getString("user_password", ""));
        user.setReferral(prefs.getString("user_referral", ""));
        user.setDob(prefs.getString("user_dob", ""));
        user.setBmi(prefs.getString("user_bmi", ""));
        user.setBio(prefs.getString("user_bio", ""));
        user.setHeight(prefs.getString("user_height", ""));
        user.setWeight(prefs.getString("user_weight", ""));
        user.setCreated_date(prefs.getString("user_created_date", ""));
        user.setLast_login(prefs.getString("user_last_login", ""));
        user.setImage(prefs.getString("user_image", ""));
        user.setOtp_status(prefs.getString("otp_status", ""));
        user.setOtp(prefs.getString("otp", ""));
        return user;
    }

    /**
     * Stores the given string whole under appUser; getAppUser returns an empty string until it is
     * set.
     */
    public void setAppUser(String appUserData) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appUser", appUserData);
        editor.commit();
    }

    public String getAppUser() {
        return prefs.getString("appUser", "");
    }

    public void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstLaunch", firstLaunch);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until setFirstLaunch(false) is
     * called.
     */
    public boolean isFirstLaunch() {
        return prefs.getBoolean("firstLaunch", true);
    }

    public void setCredits(String credits) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentCredits", credits);
        editor.commit();
    }

    /**
     * Credits are kept as text and default to "0". getServerCredits keeps a separate float that
     * defaults to 0.0.
     */
    public String getCredits() {
        return prefs.getString("currentCredits", "0");
    }

    public void setUserToken(String userToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userToken", userToken);
        editor.commit();
    }

    public String getUserToken() {
        return prefs.getString("userToken", "");
    }

    public void setReferralCode(String referralCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("referralCode", referralCode);
        editor.commit();
    }

    public String getReferralCode() {
        return prefs.getString("referralCode", "");
    }

    /**
     * Overwrites the stored count; the new value is not added to the previous one.
     */
    public void setTodaySteps(int steps) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("todaySteps", steps);
        editor.commit();
    }

    public int getTodaySteps() {
        return prefs.getInt("todaySteps", 0);
    }

    public void setServerCredits(float credits) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("serverCredits", credits);
        editor.commit();
    }

    public float getServerCredits() {
        return prefs.getFloat("serverCredits", 0.0f);
    }

    public void setNotificationStatus(boolean isNotificationAllowed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isNotificationAllowed", isNotificationAllowed);
        editor.commit();
    }

    /**
     * Notifications count as allowed until set otherwise.
     */
    public boolean isNotificationAllowed() {
        return prefs.getBoolean("isNotificationAllowed", true);
    }

    public void setReminderTime(int time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("reminderTime", time);
        editor.commit();
    }

    /**
     * Returns 0 when no reminder time has been stored.
     */
    public int getReminderTime() {
        return prefs.getInt("reminderTime", 0);
    }

    /**
     * Off by default; isRemember returns false until this is set.
     */
    public void setRemember(boolean remember) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("remember", remember);
        editor.commit();
    }

    public boolean isRemember() {
        return prefs.getBoolean("remember", false);
    }

    public void setContactUpdated(boolean isUpdated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("contactUpdated", isUpdated);
        editor.commit();
    }

    public boolean isContactUpdated() {
        return prefs.getBoolean("contactUpdated", false);
    }

    public void setOTPVerified(boolean OTPVerified) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OTPVerified", OTPVerified);
        editor.commit();
    }

    public boolean isOTPVerified() {
        return prefs.getBoolean("OTPVerified", false);
    }

    /**
     * Kept under the key OTP, which is different from the otp key setUser writes, so the two
     * values are stored apart.
     */
    public void setOTP(String OTP) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("OTP", OTP);
        editor.commit();
    }

    public String getOTP() {
        return prefs.getString("OTP", "");
    }

    /**
     * Adds the fimos of every activity row returned by myDatabase. With activities worth 2 and 3
     * it returns 5.0, and with no rows it returns 0.
     */
    public float getUnSyncedCredits() {
        float unSyncedFIMO = 0;
        ArrayList<UserActivity> arrayListUserActivities = myDatabase.getAllUserActivities();
        if(arrayListUserActivities.size() > 0) {
            for(int i = 0; i < arrayListUserActivities.size(); i++) {
                unSyncedFIMO += arrayListUserActivities.get(i).getFimos();
            }
        }
        return unSyncedFIMO;
    }

    public void setServerSync(boolean serverSyncOver) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("serverSyncOver", serverSyncOver);
        editor.commit();
    }

    /**
     * False until setServerSync(true) has been stored.
     */
    public boolean isServerSynced() {
        return prefs.getBoolean("serverSyncOver", false);
    }

    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("refreshToken", refreshToken);
        editor.commit();
    }

    /**
     * Empty string when no refresh token has been stored.
     */
    public String getRefreshToken() {
        return prefs.getString("refreshToken", "");
    }
}
