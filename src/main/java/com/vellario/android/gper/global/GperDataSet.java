/*
 * Holds one result set: the user's own Group; lists of family groups, members, owned items,
 * function items and lost devices; and a success flag that starts false.
 */
package com.vellario.android.gper.global;

import java.util.ArrayList;

class GperDataSet {
    public Group MyInfo = new Group();
    public ArrayList<FamilyGroup> GroupList = new ArrayList();
    public ArrayList<Group> FamilyList = new ArrayList();
    public ArrayList<InventoryInfo> ItemHaveList = new ArrayList();
    public ArrayList<InventoryInfo> ItemFunctionList = new ArrayList();
    public ArrayList<Group> LostDeviceList = new ArrayList();
    public boolean IsSuccess = false;

    GperDataSet() {
    }
}
