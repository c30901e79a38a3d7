/*
 * Plain data record for one member or device entry, with identity, group, location, BLE and
 * service-status fields that callers read and write directly. Most fields start at Java defaults.
 * Some have set defaults: Platform "GPER_AND", AppInfo "DEFAULT", Type "NORMAL", Sex "N",
 * LocationInterval 10 and LocationEnable true.
 */
package com.vellario.android.gper.global;

/* Model */
public class Group
{
	public int Usn;
	public String UserID;
	public String Name;
	public String Password;
	public String Phone;
	public String PhoneGlobal;
	public String Path;
	public int NewMessage;
	public String ImgName;
	public String ImgMarker;
	public String MenuType;
	public String Status;
	public String Platform = "GPER_AND";
	public String RegId;
	public String AppInfo = "DEFAULT";
	public String Type = "NORMAL";
	public long RegDate;
	public int Mode;
	public int PartnerSn = 0;
	public String PartnerType = "";
	public String PinCode;
	public long ValidDate = 0;
	public String GlobalNumber = "";
	public String Version;
	public int VersionCode;
	public String Sex = "N";
	public int Birth = 0;
	public long LastLogin;
	public int GroupSn;
	public String GroupName;
	public String GroupStatus;
	public long GroupValidDate;
	public int InviteUsn;
	public float LastAccuracy;
	public double LastLatitude;
	public double LastLongitude;
	public long LastLocationInDate;
	public long LastLocationOutDate;
	public long LocationCheckDate;
	public int LocationHistoryDays;
	public int LocationDays;
	public boolean LocationRealtime;

	/**
	 * PurchaseAdapter links a purchase to its member by comparing memberBleSn with this number's
	 * decimal text, so 0 matches only a memberBleSn of "0".
	 */
	public int BleSn = 0;
	public String BleType = "";
	public String DeviceSettings;

	public boolean LocationStatus;
	public boolean TimeStatus;
	public boolean DeviceStatus;
	/**
	 * ObjectStatus, LostStatus and Geofence default to 0, and the string fields below default to
	 * empty rather than null.
	 */
	public int ObjectStatus = 0;
	public int LostStatus = 0;
	public int LocationInterval = 10;
	public boolean LocationEnable = true;
	public int Geofence = 0;
	public int Battery;
	public int ItemBuySn;
	public int MarkerIndex;
	public int PremiumRemain;
	public boolean IsAction = false;
	public String SosPhone = "";
	public String GperType = "";
	public String ProvisionValidDate = "";
	public String ProvisionStatus = "";
	public String ServiceStop = "";
	public String ServiceStopCancel = "";
	public String ServiceStop2 = "";
	public String ServiceStop2Cancel = "";
	public String ServiceCancel = "";
	
	public String Profile;

	public boolean IsSelect;
}
