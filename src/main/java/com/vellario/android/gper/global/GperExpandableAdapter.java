package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DeviceList's expandable list: one group row per device, its members as the children. The map
 * is read when the list asks for children, so DeviceList may fill it after building the adapter.
 */
public class GperExpandableAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Group> devices;
    private final HashMap<Group, ArrayList<Group>> members;

    /**
     * Open state of each group, by group position, all false at first. DeviceList flips an entry
     * when the group is tapped and clears them all on a 17001 "DEVICE" message.
     */
    public ArrayList<Boolean> mParentSelected = new ArrayList<Boolean>();

    /**
     * Arrow of each group row, by group position. Each device keeps its own row, so every entry
     * is the arrow on screen for that group, and there are as many as mParentSelected.
     */
    public ArrayList<ImageView> mParentArrow = new ArrayList<ImageView>();

    private final ArrayList<View> groupRows = new ArrayList<View>();

    public GperExpandableAdapter(Context context, ArrayList<Group> devices, HashMap<Group, ArrayList<Group>> members) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.members = members;

        for (int i = 0; i < devices.size(); i++) {
            addGroupRow();
        }
    }

    private void addGroupRow() {
        View row = inflater.inflate(R.layout.gper_expandable_group, null);
        groupRows.add(row);
        mParentSelected.add(false);
        mParentArrow.add((ImageView) row.findViewById(R.id.img_arrow));
    }

    @Override
    public int getGroupCount() {
        return devices.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Group> list = members.get(devices.get(groupPosition));
        return (list == null) ? 0 : list.size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return devices.get(groupPosition);
    }

    @Override
    public Group getChild(int groupPosition, int childPosition) {
        return members.get(devices.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        while (groupRows.size() <= groupPosition) {
            addGroupRow();
        }
        View row = groupRows.get(groupPosition);
        Group device = devices.get(groupPosition);

        setProfileImage((ImageView) row.findViewById(R.id.img_device), device);
        ((TextView) row.findViewById(R.id.txt_device_name)).setText(device.Name);
        mParentArrow.get(groupPosition).setImageResource(mParentSelected.get(groupPosition) ? R.drawable.arrow_up : R.drawable.arrow_down);

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.gper_expandable_child, parent, false);
        }
        Group member = getChild(groupPosition, childPosition);

        setProfileImage((ImageView) row.findViewById(R.id.img_member), member);
        ((TextView) row.findViewById(R.id.txt_member_name)).setText(member.Name);

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * ImgMarker is a local file. Without one, or when it cannot be decoded, the bundled picture
     * for MarkerIndex is used, keyed on GperType for FINDER and on Type otherwise, as in
     * MemberListAdapter.
     */
    private void setProfileImage(ImageView view, Group group) {
        Bitmap bitmap = null;
        if (group.ImgMarker != null && group.ImgMarker.length() > 0) {
            bitmap = BitmapFactory.decodeFile(group.ImgMarker);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(AppUtil.getMemberDefaultImage(group.MarkerIndex,
                    "FINDER".equals(group.GperType) ? group.GperType : group.Type));
        }
    }
}
