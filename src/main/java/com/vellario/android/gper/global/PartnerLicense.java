/*
 * Mutable public field holder: integer ids, text fields including date strings, working-day and
 * hour integers, and three amounts, with nothing validated.
 */
package com.vellario.android.gper.global;

//파트너 라이센스 관련 Class
class PartnerLicense
{
	public int PartnerSn;
	public int LicenseSn;
	public String PartnerName;
	public String PartnerType;
	public String Programs;
	public String License;	
	public String StartDate;
	public String EndDate;
	public String RegDate;
	public String TaxBill;	
	public String Status;	
	
	public int WorkWeekday;
	public int WorkHourStart;
	public int WorkHourEnd;
	
	public String Settings;
	
	public int Amount;
	public int Amount2;
	public int Amount3;	
}
