/*
 * Carries the state of one scanned beacon as public fields: identity, owner and group numbers,
 * signal readings, position, counters and timestamps.
 */
package com.vellario.android.gper.global.model;

import java.util.Date;

public class BeaconDevice {

    public String UUID = "";              // 550e8400-e29b-41d4-a716-446655440000
    public String MacAddress = "";
    public String DeviceName = "";

    public int GroupSn = 0;
    public String Type = "";
    public int Usn = 0;
    public int BeaconSn = 0;
    public String BeaconName = "";

    public int Action = 0;
    public int Battery = 0;
    public int IsSOS = 0;

    public int Rssi = 0;
    public int Power = 0;

    public double Accuracy = 0.0;
    public String Provider = "";
    public double latitude = 0.0;
    public double longitude = 0.0;

    public int Distance = 0;
    public int ReceiveCount = 1;

    public String Password = "";
    public int GroupCount = 0;
    public int OwnUsn = 0;

    public String BinaryMap = "";

    public long SOSDate = 0;
    /**
     * FindDate and LastDate each take the clock reading at construction, in milliseconds since the
     * epoch, while SOSDate stays 0 until set.
     */
    public long FindDate = (new Date()).getTime();
    public long LastDate = (new Date()).getTime();

}
