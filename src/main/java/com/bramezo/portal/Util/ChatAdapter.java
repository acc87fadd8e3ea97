/*
 * Feeds chat messages to a sticky-header list view, one row per ChatDataModel in list order. Each
 * row is placed on the logged-in user's side or the other side by comparing the sender's display
 * name with the stored logged-in name, and shows a badge of up to two initials. Rows on the same
 * calendar day share a header id, so one date header sits above each day's messages. Timestamps
 * are read as seconds since the epoch and formatted in the device's default time zone.
 */
package com.bramezo.portal.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bramezo.portal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * The list is held by reference. Changes reach the screen only after the owner calls
     * notifyDataSetChanged, which this class never calls.
     */
    private ArrayList<ChatDataModel> mDataSource;
    private Context mContext;
    private LayoutInflater mInflater;
    private String mLoggedInUser;

    public ChatAdapter(Context context, ArrayList<ChatDataModel> items, String loggedInUser){
        this.mContext = context;
        this.mDataSource = items;
        this.mLoggedInUser = loggedInUser; //used to tell the logged-in user's own messages from received ones
        this.mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the list and the logged-in name together, because a row's side depends on both. The
     * caller still has to trigger a redraw.
     */
    public void setDataSource(ArrayList<ChatDataModel> items, String loggedInUser) {
        this.mDataSource = items;
        mLoggedInUser = loggedInUser;
    }

    private class  ViewHolder {
        TextView txtMessageSender;
        TextView txtTimeSender;
        TextView txtMessageReceiver;
        TextView txtTimeReceiver;
        TextView txtUserHead;
        TextView txtSenderHead;
        LinearLayout messageContainerSender;
        LinearLayout messageContainerReceiver;
    }

    @Override
    public int getCount() {
        return this.mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call and replaces the passed convertView.
        convertView = this.mInflater.inflate(R.layout.chat_list_row_item, parent, false);

        TextView txtMessageSender = convertView.findViewById(R.id.txtMessage_sender);
        TextView txtTimeSender = convertView.findViewById(R.id.txtTime_sender);
        TextView txtMessageReceiver = convertView.findViewById(R.id.txtMessage_receiver);
        TextView txtTimeReceiver = convertView.findViewById(R.id.txtTime_receiver);
        TextView txtUserHead = convertView.findViewById(R.id.userHead);
        TextView txtSenderHead = convertView.findViewById(R.id.senderHead);
        LinearLayout messageContainerSender = convertView.findViewById(R.id.message_container_sender);
        LinearLayout messageContainerReceiver = convertView.findViewById(R.id.message_container_receiver);

        ChatDataModel item = (ChatDataModel) getItem(position);

        // Splitting on single spaces keeps empty strings for leading or repeated spaces, and
        // getFirstLetters skips them.
        String[] array  = item.senderDisplayName.split(" ");
        ArrayList<String> senderInitials = new ArrayList<String>();
        for (String word: array) {
            senderInitials.add(word);
        }

        // The side is chosen by an exact, case-sensitive match on display name, not by sender id.
        if (mLoggedInUser.equals(item.senderDisplayName)) { //the message was sent by the logged-in user

            messageContainerSender.setVisibility(View.VISIBLE);
            messageContainerReceiver.setVisibility(View.INVISIBLE);

            //headerticker
            txtUserHead.setVisibility(View.VISIBLE);
            txtUserHead.setText(getFirstLetters(senderInitials));

            //sender views
            txtSenderHead.setVisibility(View.INVISIBLE);
            txtMessageSender.setText(item.content);
            txtTimeSender.setText(getTimeFromTimeStamp(item.timeStamp));


        }
        else {      //the message was received from someone else

            messageContainerSender.setVisibility(View.INVISIBLE);
            messageContainerReceiver.setVisibility(View.VISIBLE);

            //headerticker
            txtSenderHead.setVisibility(View.VISIBLE);
            txtSenderHead.setText(getFirstLetters(senderInitials));
            txtUserHead.setVisibility(View.INVISIBLE);

            //receiver views
            txtMessageReceiver.setText(item.content);
            txtTimeReceiver.setText(getTimeFromTimeStamp(item.timeStamp));
        }

        return convertView;

    }


    /**
     * Takes the first character of at most two non-empty words and keeps the case. For example,
     * ["", "alpha", "beta", "gamma"] gives "ab", and an empty or all-empty list gives "".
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

    private String getTimeFromTimeStamp(Long ts)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        sdf.setTimeZone(TimeZone.getDefault());
        // Seconds are multiplied by 1000 to get the milliseconds Date expects, so ts=1 is one
        // second past the epoch. A new formatter is built on each call.
        return sdf.format(new Date(ts*1000));
    }

    private String getHeaderTimeFromTimeStamp(Long ts)
    {
        // This day-level text is both the header label and the key that groups rows in
        // getHeaderId.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(ts*1000));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        convertView = this.mInflater.inflate(R.layout.chat_header_view, null, true);

        TextView txtHead = convertView.findViewById(R.id.txtHeader);
        ChatDataModel item = (ChatDataModel) getItem(position);
        txtHead.setText(getHeaderTimeFromTimeStamp(item.timeStamp));

        return convertView;

    }

    /**
     * Returns the index of the first message whose day string equals this row's. For example, days
     * [D1, D1, D2] give ids 0, 0, 2. The scan always stops by this row's own index, because the
     * item comes from the same list, and each call formats up to position+1 dates.
     */
    @Override
    public long getHeaderId(int position) {

        ChatDataModel item = (ChatDataModel) getItem(position);

        for (int i = 0; i < mDataSource.size(); i++) {
            if (getHeaderTimeFromTimeStamp(item.timeStamp).equals(getHeaderTimeFromTimeStamp(mDataSource.get(i).timeStamp))) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Every section and position map to 0 and the section array is empty, so section indexing has
     * nothing to offer.
     */
    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }
}
