/*
 * Feeds conversation summaries from ListDataModel into a list view, one row per entry in list
 * order. Each row shows the conversation name, the username, the upper-cased role and a badge of
 * up to two initials taken from the username.
 */
package com.bramezo.portal.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramezo.portal.R;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

    /**
     * Held by reference. setDataSource swaps it without triggering a redraw.
     */
    private ArrayList<ListDataModel> mDataSource;
    private Context mContext;
    private LayoutInflater mInflater;

    public ListAdapter(Context context, ArrayList<ListDataModel> items){
        this.mContext = context;
        this.mDataSource = items;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDataSource(ArrayList<ListDataModel> items) {
        this.mDataSource = items;
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call with a null parent and replaces the passed convertView.
        convertView = mInflater.inflate(R.layout.school_list_row_item, null,true);

        TextView txtName = convertView.findViewById(R.id.txtName);
        TextView txtUsername = convertView.findViewById(R.id.txtUsername);
        TextView txtUserType = convertView.findViewById(R.id.txtUserType);

        TextView txtHead = convertView.findViewById(R.id.txtHead);


        ListDataModel school = (ListDataModel) getItem(position);

        txtName.setText(school.conversationName);

        txtUsername.setText(school.username);

        // toUpperCase uses the default locale, so the role text can differ with device language.
        txtUserType.setText(school.userRole.toUpperCase());

        // Splitting on single spaces keeps empty strings for extra spaces, and getFirstLetters
        // skips them.
        String[] array  = school.username.split(" ");
        ArrayList<String> input = new ArrayList<String>();
        for (String word: array) {
            input.add(word);
        }
        txtHead.setText(getFirstLetters(input));

        return convertView;
    }

    /**
     * Takes the first characters of up to two non-empty words. For example, ["alpha", "", "beta",
     * "gamma"] gives "ab", and input with no usable word gives an empty badge.
     */
    private String getFirstLetters(ArrayList<String> input){
        int i=0;
        String outPut ="";
        for (String word: input) {
            if (i == 2)break;
            if (word.isEmpty()) continue;
            char firstLetter = word.charAt(0);
            outPut+=firstLetter;
            i++;
        }
        return outPut;
    }

}
