/*
 * Feeds a RecyclerView from one of two sources, chosen by the type string given at construction.
 * With "mainMenu", rows come from a JSONArray of objects that carry "id" and "name". With any
 * other type, rows come from a list of ListDataModel entries holding a conversation name and a
 * username. The same string picks the row layout in onCreateViewHolder, the branch in
 * onBindViewHolder and the source getItemCount measures, so the constructor used must match the
 * type passed. Taps reach the listener set through setClickListener together with the row's
 * adapter position.
 */
package com.bramezo.portal.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramezo.portal.R;
import com.bramezo.portal.Util.ListDataModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder> {

    private Context mContext;
    private ItemClickListener clickListener;
    /**
     * Set only by the ListDataModel constructor and left null by the JSON one, which getItemCount
     * reports as zero rows.
     */
    private ArrayList<ListDataModel> conversationList;
    /**
     * Set only by the JSONArray constructor and left null by the other one, which getItemCount
     * reports as zero rows.
     */
    private JSONArray menuList;
    /**
     * Compared with "mainMenu" in three methods, so a null type throws NullPointerException at the
     * first of them that runs.
     */
    private String menuType;

    public MenuAdapter(Context context, JSONArray list, String type) {
        this.menuList = list;
        this.mContext = context;
        this.menuType = type;
    }
    public MenuAdapter(Context context, ArrayList<ListDataModel> list, String type) {
        this.conversationList = list;
        this.mContext = context;
        this.menuType = type;
    }


    public void setClickListener(ItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * Delegating to super makes RecyclerView call the two-argument overload, so payloads are
     * ignored and a partial update rebinds the whole row.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);

    }

    @Override
    public void onBindViewHolder(MenuAdapter.MyViewHolder holder, int position) {
        // The id picks the icon, while the visible title always comes from the row's "name" field.
        if (menuType.equals("mainMenu")) {
            try {
                // A reused row is cleared first. A row missing "id" or "name" throws
                // JSONException, caught below, so that row stays blank.
                holder.menuImage.setImageDrawable(null);
                holder.menuTitle.setText("");
                // The object is fetched again for each field. A position at or beyond
                // menuList.length() makes getJSONObject throw JSONException, which the catch below
                // also absorbs.
                String menuId = menuList.getJSONObject(position).getString("id");
                String menuName = menuList.getJSONObject(position).getString("name");
                // Ids outside this list set neither image nor title, and the row stays blank.
                if (menuId.equals("dashboard")) {
                    holder.menuImage.setImageResource(R.mipmap.menu);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("notifications")) {
                    holder.menuImage.setImageResource(R.mipmap.notifications);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("messages")) {
                    holder.menuImage.setImageResource(R.mipmap.messages);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("timetable")) {
                    holder.menuImage.setImageResource(R.mipmap.timetable);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("calendar")) {
                    holder.menuImage.setImageResource(R.mipmap.calendar);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("news")) {
                    holder.menuImage.setImageResource(R.mipmap.news);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("attendance")) {
                    holder.menuImage.setImageResource(R.mipmap.attendance);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("events")) {
                    holder.menuImage.setImageResource(R.mipmap.events);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("payments")) {
                    holder.menuImage.setImageResource(R.mipmap.payment);
                    holder.menuTitle.setText(menuName);
                }else if (menuId.equals("pti")) {
                    holder.menuImage.setImageResource(R.mipmap.pti);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("reports")) {
                    holder.menuImage.setImageResource(R.mipmap.reports);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("OpenInBrowser")) {
                    holder.menuImage.setImageResource(R.mipmap.openbrowser);
                    holder.menuTitle.setText(menuName);
                }else if (menuId.equals("system")) {
                    holder.menuImage.setImageResource(R.mipmap.ic_setting);
                    holder.menuTitle.setText(menuName);
                }  else if (menuId.equals("careerplans")) {
                    holder.menuImage.setImageResource(R.mipmap.careerplans);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("learningplans")) {
                    holder.menuImage.setImageResource(R.mipmap.learningplans);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("progressrpts")) {
                    holder.menuImage.setImageResource(R.mipmap.progressrpts);
                    holder.menuTitle.setText(menuName);
                } else if (menuId.equals("assignments")) {
                    holder.menuImage.setImageResource(R.mipmap.assignments);
                    holder.menuTitle.setText(menuName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Unlike the menu branch, this runs outside a try, so a null username makes split
            // throw out of the bind call.
            ListDataModel listDataModel = conversationList.get(position);
            holder.txtSchool.setText(listDataModel.conversationName);
            holder.txtUsername.setText(listDataModel.username);
            // get username letter
            ArrayList<String> nameArray = new ArrayList<>();
            // Splitting on a single space leaves empty entries for repeated or leading spaces; for
            // example "Ann  Lee" gives ["Ann", "", "Lee"], and getFirstLetters skips the empty
            // one.
            String[] parts = listDataModel.username.split(" ");
            for (String part : parts) {
                nameArray.add(part);
            }
            // For "Mary Ann Smith" the head shows "MA", for "Lee" it shows "L", and for an
            // all-space name it is empty.
            String newUserLetter = getFirstLetters(nameArray);
            holder.txtHead.setText(newUserLetter);
        }
    }

    /**
     * Joins the first character of at most the first two non-empty entries.
     */
    private String getFirstLetters(ArrayList<String> nameParts) {
        try {
            int count = 0;
            String newFirstLetters = "";
            for (String part : nameParts) {
                if (part.isEmpty()) continue;
                // count grows for every non-empty part, but only the first two add a letter, so
                // later parts are read and ignored.
                if (count < 2) {
                    newFirstLetters += part.charAt(0);
                }
                count = count + 1;
            }
            return newFirstLetters;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
       // Reached only when the loop throws, for example on a null list or a null element, so the
       // head text is then empty.
       return "";
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must stay in step with the bind branch, because each branch writes only the views that
        // its layout contains.
        if (menuType.equals("mainMenu")) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_list, parent, false);
            return new MenuAdapter.MyViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_user_list, parent, false);
            return new MenuAdapter.MyViewHolder(view);
        }
    }


    @Override
    public int getItemCount() {
        if (menuType.equals("mainMenu")){
            if (menuList == null) {
                return 0;
            } else {
                return menuList.length();
            }
        } else {
            if (conversationList == null) {
                return 0;
            } else {
                return conversationList.size();
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView menuTitle, txtHead, txtSchool, txtUsername;
        ImageView menuImage;

        MyViewHolder(View view) {
            super(view);
            // All five views are looked up in either layout, and the ones that layout lacks stay
            // null; each bind branch touches only its own.
            menuTitle = view.findViewById(R.id.menu_item);
            menuImage = view.findViewById(R.id.menu_image);

            //user lists
            txtHead = view.findViewById(R.id.txtHeadMenu);
            txtSchool = view.findViewById(R.id.txtSchoolMenu);
            txtUsername = view.findViewById(R.id.txtUserNameMenu);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (MenuAdapter.this.clickListener != null){
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a data change awaits layout, and the listener receives that value
                // unchanged.
                MenuAdapter.this.clickListener.onClick(v, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener{
        void onClick(View v, int position);
    }
}
