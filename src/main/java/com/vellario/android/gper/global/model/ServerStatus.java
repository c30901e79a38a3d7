/*
 * Describes server availability; Status defaults to true, with an optional type, time window and
 * message.
 */
package com.vellario.android.gper.global.model;

public class ServerStatus {

    public boolean Status = true;
    public String Type = "";

    public long FromDate = 0;
    public long ToDate = 0;
    public String Message = "";

}
