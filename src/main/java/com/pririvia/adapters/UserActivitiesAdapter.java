/*
 * Fills one row_user_activity row per day for a ListView. getView reuses the recycled row when the
 * list passes one, looks up the model at that position and writes its date, steps, calories and
 * FIMOs into the row's four text views.
 */
package com.pririvia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pririvia.R;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.UserActivitiesModel;

import java.util.ArrayList;

/**
 * Rows of the activities list: each day's date, steps, calories and FIMOs. The activities screen
 * passes false as the flag, and the rows do not depend on it.
 */
public class UserActivitiesAdapter extends BaseAdapter {
    Context context;
    /**
     * Kept as passed, not copied, and getCount reads its size on every call, so changes to the
     * caller's list show once the adapter is told the data changed.
     */
    ArrayList<UserActivitiesModel> al;
    boolean flag;

    public UserActivitiesAdapter(Context context, ArrayList<UserActivitiesModel> al, boolean flag) {
        this.context = context;
        this.al = al;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return al.size();
    }

    @Override
    public Object getItem(int position) {
        return al.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows are inserted or removed above.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but false uses the parent's layout params without
            // attaching the row; the ListView attaches it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_user_activity, parent, false);
        }
        // A recycled row still holds the texts of another day; each of the four views is
        // overwritten here, so no stale value survives.
        UserActivitiesModel model = al.get(position);
        ((TextView) convertView.findViewById(R.id.textViewDate)).setText(model.getDate());
        ((TextView) convertView.findViewById(R.id.textViewSteps)).setText("" + model.getSteps_taken());
        ((TextView) convertView.findViewById(R.id.textViewCalories)).setText(LinksAndKeys.decimalFormat.format(model.getCalories_burnt()));
        ((TextView) convertView.findViewById(R.id.textViewFIMOs)).setText(LinksAndKeys.decimalFormat.format(model.getFimos()));
        return convertView;
    }
}
