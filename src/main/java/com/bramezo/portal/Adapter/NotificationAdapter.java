/*
 * Binds NotificationDataModel entries to rows showing a title, decoded content text, a short date,
 * an unread marker and a detail arrow. The list comes from the constructor and can be swapped
 * through setNotificationData. That call only replaces the reference and notifies nothing, so the
 * caller has to trigger a notify method for the new rows to show. Row taps go to the registered
 * ItemClickListener with the adapter position.
 */
package com.bramezo.portal.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bramezo.portal.R;
import com.bramezo.portal.Util.NotificationDataModel;
import com.bramezo.portal.Util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private Context mContext;
    private ItemClickListener clickListener;
    private ArrayList<NotificationDataModel> notificationDataModelArrayList;


    public NotificationAdapter(Context context, ArrayList<NotificationDataModel> list) {
        this.notificationDataModelArrayList = list;
        this.mContext = context;
    }

    public void setClickListener(ItemClickListener clickListener){
        this.clickListener = clickListener;

    }

    /**
     * A null list passed here makes getItemCount throw NullPointerException on the next layout.
     */
    public void setNotificationData(ArrayList<NotificationDataModel> list) {
        notificationDataModelArrayList = list;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.MyViewHolder holder, int position) {
        // Every field of the row is rewritten on each bind, so a recycled row never keeps another
        // notification's title, date, marker or arrow.
        NotificationDataModel notificationDataModel = notificationDataModelArrayList.get(position);
        holder.title.setText(notificationDataModel.title);
        try {
            // If decoding fails, the error goes to Crashlytics and the row's content text is
            // cleared, so a reused row does not keep another notification's text.
            String contentText = Util.urlDecode(new StringBuffer(notificationDataModel.content));
            holder.content.setText(contentText);
        } catch (Exception exception){
            holder.content.setText("");
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
        // timeStamp is a Long read as seconds since the epoch; a null value throws on unboxing,
        // outside any try.
        holder.timeStamp.setText(dateFromTimeStamp(notificationDataModel.timeStamp));
        //invisible if true
        if (notificationDataModel.is_read) {
            holder.viewRead.setVisibility(View.INVISIBLE);
        } else {
            holder.viewRead.setVisibility(View.VISIBLE);
        }
        // The arrow shows only when both keyValuePath and keyValueView are non-null; either one
        // missing hides it.
        if (notificationDataModel.keyValuePath == null || notificationDataModel.keyValueView == null) {
            holder.detailArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.detailArrow.setVisibility(View.VISIBLE);
        }
    }


    private String dateFromTimeStamp(Long timeStamp)  {
        // Seconds are converted to the milliseconds Date expects; for example, 90 becomes 90000.
        Date date = new Date(timeStamp * 1000L);
        Calendar calendarNow = Calendar.getInstance(), calendarMsg = Calendar.getInstance();
        calendarNow.setTime(new Date());
        calendarMsg.setTime(date);
        // Years are compared in the device's default time zone. A match gives day plus abbreviated
        // month; otherwise the four-digit year is appended, with month names in the default
        // locale.
        if (calendarNow.get(Calendar.YEAR) == calendarMsg.get(Calendar.YEAR)) {
            return new SimpleDateFormat("d MMM", Locale.getDefault()).format(calendarMsg.getTime());
        }
        else {
            return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(calendarMsg.getTime());
        }
    }

    @Override
    public int getItemCount() {
        // Throws NullPointerException if the list was set to null, unlike MenuAdapter, which
        // reports zero for a missing list.
        return notificationDataModelArrayList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list, parent, false);
        return new MyViewHolder(view);
    }


    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, content, timeStamp;
        View viewRead;
        ImageView detailArrow;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txt_title);
            content = view.findViewById(R.id.txt_content);
            timeStamp = view.findViewById(R.id.txt_time);
            viewRead = view.findViewById(R.id.view_is_read);
            detailArrow = view.findViewById(R.id.img_detail_arrow);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (NotificationAdapter.this.clickListener != null){
                NotificationAdapter.this.clickListener.onClick(v, getAdapterPosition());
            }
        }

    }

    public interface ItemClickListener{
        void onClick(View v, int position);
    }
}
