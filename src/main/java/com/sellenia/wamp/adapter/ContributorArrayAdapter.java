/*
 * List adapter that shows one row per contributor role, with the role label and that role's names
 * separated by commas. set stores the role-to-names map and copies its keys into a list, so a row
 * position maps to a role.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.ContributorRole;
import com.sellenia.wamp.util.LinkedMultiMap;

import java.util.ArrayList;
import java.util.List;

public class ContributorArrayAdapter extends BaseArrayAdapter<LinkedMultiMap<ContributorRole, String>> {

    private Context mContext;
    private List<ContributorRole> mKeys;
    private LinkedMultiMap<ContributorRole, String> mContributorsMap;

    public ContributorArrayAdapter(Context context) {
        super(context, R.layout.contributor_item);

        mContext = context;
    }

    /**
     * A null map leaves mKeys as it was; getCount then returns 0, so no rows are asked for.
     */
    public void set(LinkedMultiMap<ContributorRole, String> items) {
        mContributorsMap = items;

        if (mContributorsMap != null) {
            // Keys are copied in the map's own iteration order, which becomes the row order.
            mKeys = new ArrayList<ContributorRole>();
            for (ContributorRole key : mContributorsMap.keySet()) {
                mKeys.add(key);
            }
        }
    }

    @Override
    public int getCount() {
        return mContributorsMap != null ? mContributorsMap.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.names = (TextView) convertView.findViewById(R.id.names);
            viewHolder.role = (TextView) convertView.findViewById(R.id.role);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContributorRole key = mKeys.get(position);
        List<String> contributorsList = mContributorsMap.get(key);

        // Cuts the first and last characters from the list's text. For standard Java lists these
        // are the brackets, so [A, B] becomes A, B.
        viewHolder.names.setText(contributorsList.toString().substring(1, contributorsList.toString().length() - 1));
        // Each role supplies the string resource id for its label.
        viewHolder.role.setText(mContext.getString(key.getStringResId()));

        return convertView;
    }

    /**
     * View holder for the views we need access to
     */
    private static class ViewHolder {

        private TextView names;
        private TextView role;
    }

}
