package com.vellario.android.gper.global;

/**
 * One member setting from the server's get_member_settings, as
 * GeofenceRepository.resetMemberSettings reads it: the member it is for (group_usn), its setting_type
 * and valid_date in milliseconds. It starts with groupUsn 0, an empty settingType and validDate 0.
 */
class MemberSetting
{
	int groupUsn = 0;
	String settingType = "";
	long validDate = 0;
}
