/*
 * Binds a list of family groups to rows that show the group name, a member list and accept and
 * reject buttons. Each getView call attaches new AcceptTouchListener and RejectTouchListener
 * instances carrying this adapter and the row position. Those listeners and the tasks they start
 * read context and items from the fields here, so the list given to the constructor is the one
 * they index into later.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class FamilyRequestAdapter extends ArrayAdapter<FamilyGroup> {

    /**
     * Used here for formatted strings and by the touch listeners and tasks as the dialog context;
     * AcceptTask casts it to Activity, so it must be one.
     */
    Context context;
    ArrayList<FamilyGroup> items;
    int layoutRes;

    public FamilyRequestAdapter(Context applicationContext, int resourceId, ArrayList<FamilyGroup> arrayList) {
        super(applicationContext, resourceId, arrayList);

        this.context = applicationContext;
        this.items = arrayList;
        this.layoutRes = resourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A view is inflated only when no recycled one is offered; recycled rows are fully
        // re-bound below, which is why both buttons are made visible again.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutRes, null);
        }

        // 그룹명
        TextView group_name = (TextView) convertView.findViewById(R.id.group_name);
        TextView group_member = (TextView) convertView.findViewById(R.id.group_member);
        ImageView btn_bg_accept = (ImageView) convertView.findViewById(R.id.btn_bg_accept);
        ImageView btn_bg_reject = (ImageView) convertView.findViewById(R.id.btn_bg_reject);
        RelativeLayout btn_accept = (RelativeLayout) convertView.findViewById(R.id.btn_accept);
        RelativeLayout btn_reject = (RelativeLayout) convertView.findViewById(R.id.btn_reject);

        btn_accept.setVisibility(View.VISIBLE);
        btn_reject.setVisibility(View.VISIBLE);

        String member_list = "";
        // Joins member names with ", ", wrapping members whose Status is "R" in parentheses.
        // Example: A with status "R" and then B give "(A), B"; an empty members list leaves the
        // text empty.
        for(int i = 0; i < items.get(position).members.size(); i++){
            String member_name = "";

            if(items.get(position).members.get(i).Status.equals("R")){
                member_name = "(" + items.get(position).members.get(i).Name + ")";
            }else{
                member_name = items.get(position).members.get(i).Name;
            }

            if(i == 0){
                member_list += member_name;
            }else{
                member_list += ", " + member_name;
            }
        }

        group_member.setText(member_list);
        // The group name is placed into a formatted string resource rather than shown raw.
        group_name.setText(context.getString(R.string.famy_string_0170, items.get(position).name));

        // Listeners are replaced on every bind, so a recycled view always acts on its current
        // position.
        btn_accept.setOnTouchListener(new AcceptTouchListener(this, btn_bg_accept, position));
        btn_reject.setOnTouchListener(new RejectTouchListener(this, btn_bg_reject, position));

        return convertView;
    }
}
