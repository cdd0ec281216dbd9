/*
 * Stores step-tracking records on the device in a SQLite database that SQLiteAssetHelper copies
 * from the app's bundled assets. It uses two tables: session rows and activity rows that carry a
 * date. Writers build ContentValues and insert them. Readers run SELECT * and map each cursor row
 * back into the model objects. Each write and delete opens the writable database and closes it
 * afterwards, while readers close only their cursor.
 */
package com.pririvia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririvia.models.UserActivity;
import com.pririvia.models.UserSession;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class MyDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "FIMO.db";
    /**
     * Paired with setForcedUpgrade: when this number is higher than the installed file's version,
     * the helper overwrites the device database with the asset copy instead of running upgrade
     * scripts, so rows written by this class do not survive that change.
     */
    private static final int DATABASE_VERSION = 2;

    public MyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade();
    }

    public void addUserSession(UserSession userSession) {
        // The id is stored as given, so the caller owns its uniqueness; insert reports a failure
        // such as a constraint conflict by returning -1 rather than throwing.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", userSession.getId());
        values.put("steps", userSession.getSteps());
        values.put("credits", userSession.getCredits());
        values.put("calories", userSession.getCalories());
        values.put("start_time", userSession.getStart_time());
        values.put("end_time", userSession.getEnd_time());
        values.put("type", userSession.getType());
        values.put("lat_lon", userSession.getLat_lon());
        values.put("date", userSession.getDate());

        // Try to insert the data into that table.
        db.insert("UserSessions", null, values);
        // Closing after each write means the next getWritableDatabase call reopens the file.
        db.close();
    }

    public void addUserActivity(UserActivity userActivity) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // These column names are capitalised, unlike those in UserSessions, and
        // getAllUserActivities reads them with the same spelling.
        values.put("Date", userActivity.getDate());
        values.put("Steps", userActivity.getSteps_taken());
        values.put("Credits", userActivity.getFimos());
        values.put("Calories", userActivity.getCalories_burnt());

        // Try to insert the data into that table.
        db.insert("UserActivities", null, values);
        db.close();
    }

    public ArrayList<UserActivity> getAllUserActivities() {
        ArrayList<UserActivity> arrayListUserActivities = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT " +
                "* FROM UserActivities";
        Cursor c = db.rawQuery(selectQuery, null);
        // An empty table yields an empty list. Numbers are read as text and parsed, so a NULL in
        // Steps, Credits or Calories makes parseInt or parseFloat throw out of this method.
        while (c.moveToNext()) {
            UserActivity us = new UserActivity();
            us.setDate(c.getString(c.getColumnIndex("Date")));
            us.setSteps_taken(Integer.parseInt(c.getString(c.getColumnIndex("Steps"))));
            us.setFimos(Float.parseFloat(c.getString(c.getColumnIndex("Credits"))));
            us.setCalories_burnt(Float.parseFloat(c.getString(c.getColumnIndex("Calories"))));

            arrayListUserActivities.add(us);
        }
        c.close();

        return arrayListUserActivities;
    }

    public void deleteAllUserActivities(){
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM UserActivities";
        // Removes every stored activity; HomeFragment calls this once an upload reply lists synced
        // data.
        db.execSQL(deleteQuery);
        db.close();
    }

    public void deleteUserSession(UserSession userSession) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows are matched on the three time fields, not on id, so every duplicate with the same
        // start, end and date is removed. String.valueOf turns a null field into the text "null",
        // which does not match a SQL NULL column.
        String deleteQuery = "DELETE FROM UserSessions" +
                " WHERE start_time = ?" +
                " AND end_time = ?" +
                " AND date = ?";
        db.execSQL(deleteQuery, new Object[]{
                String.valueOf(userSession.getStart_time()),
                String.valueOf(userSession.getEnd_time()),
                String.valueOf(userSession.getDate())});
        db.close();
    }

    public void deleteAllUserSessions(){
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM UserSessions";
        db.execSQL(deleteQuery);
        db.close();
    }


    public int getUnClaimedUserSessionCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts every row in UserSessions, with no filter on any column.
        String selectQuery = "SELECT * FROM UserSessions";

        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public ArrayList<UserSession> getUserSessions() {
        ArrayList<UserSession> arrayListUserSessions = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT " +
                "* FROM UserSessions";
        Cursor c = db.rawQuery(selectQuery, null);
        // Every column, the numeric ones included, is read back as a string and handed to the
        // string setters.
        while (c.moveToNext()) {
            UserSession us = new UserSession();
            us.setId(c.getString(c.getColumnIndex("id")));
            us.setSteps(c.getString(c.getColumnIndex("steps")));
            us.setCredits(c.getString(c.getColumnIndex("credits")));
            us.setCalories(c.getString(c.getColumnIndex("calories")));
            us.setStart_time(c.getString(c.getColumnIndex("start_time")));
            us.setEnd_time(c.getString(c.getColumnIndex("end_time")));
            us.setType(c.getString(c.getColumnIndex("type")));
            us.setLat_lon(c.getString(c.getColumnIndex("lat_lon")));
            us.setDate(c.getString(c.getColumnIndex("date")));

            arrayListUserSessions.add(us);
        }
        c.close();

        return arrayListUserSessions;
    }
}
