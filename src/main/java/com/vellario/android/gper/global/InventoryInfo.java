package com.vellario.android.gper.global;

/**
 * One item row of a member: the goods bought, the group and member it serves, and its settings in
 * extraVar1 to extraVar6.
 */
class InventoryInfo {
	int usn;
	int bsn;
	int groupSn;
	int groupUsn;
	int goodsSn;
	int price;
	int itemSn;
	int productType;
	int deviceUsn;
	int bleSn;
	String groupName;
	String itemName;
	String itemType;
	String buyType;
	long buyDate;
	long validDate;
	String extraVar1;
	String extraVar2;
	String extraVar3;
	String extraVar4;
	String extraVar5;
	String extraVar6;
	String memberBleSn;
}
