/*
 * Describes one beacon entry by UUID, type and URL, with defaults set per instance.
 */
package com.vellario.android.gper.global.model;

public class BeaconConfig {

    public String UUID = "7FE50C68-6698-4406-A533-0964848892A3";
    public String Type = "CXB";
    public String Url = "";

}
