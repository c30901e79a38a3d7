/*
 * Value holder for one notification counter, with fields that match the notification table's
 * columns and are set once through the constructor.
 */
package com.vellario.android.gper.global;

class NotificationInfo
{
    public int MessageType;
    public int GroupSn;
    public int Usn;
    public int Count;
    public long LastDate;

    NotificationInfo(int messageType, int groupSn, int usn, int count, long lastDate)
    {
        MessageType = messageType;
        GroupSn = groupSn;
        Usn = usn;
        Count = count;
        LastDate = lastDate;
    }
}
