/*
 * Plain data holder for one message: public fields with defaults of empty strings, zeros and "N"
 * for IsAdmin, so a new instance has no nulls in its string fields. There are no methods, and
 * callers fill and read the fields directly.
 */
package com.vellario.android.gper.global;

/* Model */
public class BroadcastMessage
{
	public String Message = "";
	public String MessageId = "";
	public int MessageType = 0;
	public int ReserveMessageType = 0;
	public int Msn = 0;
	public int GroupSn = 0;
	public int Usn = 0;
	public int ToUsn = 0;
	public int ActionUsn = 0;
	public String Name = "";
	public String ToName = "";
	public String Phone = "";
	public String ToPhone = "";
	public String MessageNotify = "";
	public long RegDate = 0;
	public String ImgName = "";
	public String AttachName = "";
	public String AttachPath = "";
	public double Latitude = 0;
	public double Longitude = 0;
	public float Accuracy = 0;
	public String LocationCrypto = "";
	public long LocationDate = 0;
	public int Mode = 0;
	public String MessageResponse = "";
	public String Link = "";
	public String LinkName = "";
	public String IsAdmin = "N";
	
}
