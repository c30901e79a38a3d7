/*
 * Holds one chat row's display data for ChatAdapter: side, state, text color and background, date
 * divider text, sender ids and profile data, image, attachment and folder names, message text,
 * send time, pending flag, type code and location fields. The constructor copies its arguments in,
 * turning the string "null" into an empty string for the image, attachment and folder names so the
 * adapter's length checks treat them as absent.
 */
package com.vellario.android.gper.global;

class ChatMessage2 {

	String side;
	String state;
	String colorHex;
	int backgroundRes;
	String dateText;
	int userSn;
	int groupSn;
	int hasProfile;
	String imageFile;
	String attachFile;
	String folder;
	String name;
	String message;
	long locationDate;
	boolean isPending;
	int messageType;

	// 현재 위치 메시지일 때 필요한 아래 변수값들
	float accuracy;
	double latitude;
	double longitude;
	String address;
	String locationType;

	ChatMessage2(int messageType, String side, String locationStatus, String messageContents, String attachType, String fontColor,
				 int backgroundRes, String displayDate, int groupSn, int userSn, int memberProfileType, String userName,
				 String userImageFile, String chatAttachFile, String folderName, String chatMessageBlock, long sendDate, boolean isDateChanged,
				 float accuracy, double latitude, double longitude, String address, long userLocationDate, String locationType) {
		this.messageType = messageType;
		this.side = side;
		this.state = locationStatus;
		this.colorHex = fontColor;
		this.backgroundRes = backgroundRes;
		this.dateText = displayDate;
		this.groupSn = groupSn;
		this.userSn = userSn;
		this.hasProfile = memberProfileType;
		this.name = userName;
		if (userImageFile == "null") {
			this.imageFile = "";
		} else {
			this.imageFile = userImageFile;
		}
		if (chatAttachFile == "null") {
			this.attachFile = "";
		} else {
			this.attachFile = chatAttachFile;
		}
		if (folderName == "null") {
			this.folder = "";
		} else {
			this.folder = folderName;
		}
		this.message = chatMessageBlock;
		// sendDate is stored as locationDate, which ChatAdapter formats as the message time;
		// isDateChanged becomes isPending.
		this.locationDate = sendDate;
		this.isPending = isDateChanged;

		this.accuracy = accuracy;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.locationType = locationType;
	}
}
