/*
 * Shows students as circular profile images. Each image loads from its URL through Picasso, or
 * falls back to a fixed drawable when there is no URL. The border is drawn in the primary color
 * for a selected student and in gray otherwise. selectStudent clears every flag, marks one
 * student, stores that student's name under "selectedStudent" in the "MyPrefsFile" preferences and
 * rebinds all rows. An out-of-range position there is reported to Crashlytics instead of being
 * thrown.
 */
package com.bramezo.portal.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.bramezo.portal.Models.StudentModel;
import com.bramezo.portal.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.ViewHolder> {
    /**
     * Holds the caller's list reference, and selectStudent changes the flags on these same
     * objects.
     */
    public ArrayList<StudentModel> students;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context adaptercontext;

    public StudentListAdapter(Context ctx,ArrayList<StudentModel>students) {
        this.mInflater = LayoutInflater.from(ctx);
        this.students=students;
        adaptercontext=ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.student_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StudentModel studentModel=students.get(position);
        if(studentModel.getUrl() != null) {
            // NO_CACHE makes Picasso skip the disk cache on each bind, so the placeholder shows
            // until loading ends and the same avatar stays if the load fails.
            Picasso.get().load(studentModel.getUrl()).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.profile_avatar_black).error(R.drawable.profile_avatar_black).into(holder.profileImg);
        }else {
            // A missing URL shows a different drawable from the placeholder and error avatar used
            // above.
            holder.profileImg.setImageDrawable(ContextCompat.getDrawable(adaptercontext, R.drawable.profileimage));
        }
        // Every bind sets the border in both branches, so a recycled row cannot keep the previous
        // student's selection color.
        if(studentModel.isSelected)
            holder.profileImg.setBorderColor(adaptercontext.getResources().getColor(R.color.colorPrimary));
        else {
            holder.profileImg.setBorderColor(adaptercontext.getResources().getColor(R.color.colorGray));
            Log.e("isselected"," "+studentModel.isSelected);
        }
    }

    @Override
    public int getItemCount() {
        return students.size();
    }
    /**
     * Throws IndexOutOfBoundsException for a position outside the list, including -1 from a
     * detached row.
     */
    public StudentModel getItem(int id) {
        return students.get(id);
    }
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        CircleImageView profileImg;
        ViewHolder(View itemView) {
            super(itemView);
            profileImg = itemView.findViewById(R.id.profile_image);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                mClickListener.onItemClickStudent(view, getAdapterPosition());
            }
        }
    }
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    public interface ItemClickListener {

        void onItemClickStudent(View view, int position);
    }
    public void selectStudent(int pos) {
        try {
            // Clearing every flag first leaves at most one student selected once the next line
            // runs.
            for (int i = 0; i < students.size() ; i++) {
                students.get(i).setSelected(false);
            }
            // If pos is out of range, this throws after all flags were cleared. No student stays
            // selected, and the preference write and refresh are skipped.
            students.get(pos).setSelected(true);
            SharedPreferences preferences = adaptercontext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            // apply writes the preference asynchronously, so the stored name may not yet be on
            // disk when this method returns.
            preferenceEditor.putString("selectedStudent", students.get(pos).getName());
            preferenceEditor.apply();
            // Rebinding every row turns the previously selected border gray and the new one
            // primary.
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException exception) {
            // The failing index and the list's text go into the Crashlytics report before the
            // exception itself is recorded.
            FirebaseCrashlytics.getInstance().setCustomKey("index", pos);
            if(students != null) {
                FirebaseCrashlytics.getInstance().log(students.toString());
            } else  {
                FirebaseCrashlytics.getInstance().log("students list is null");
            }
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
