/*
 * Holds one server reply, with IsOk false until set, plus codes, messages, identifiers and a
 * registration time.
 */
package com.vellario.android.gper.global.model;

public class ResponseResult {

    public boolean IsOk = false;
    public String Code = "";
    public int CodeSn = 0;
    public String Message = "";

    public int GroupSn = 0;
    public int Usn = 0;

    public String Phone = "";
    public long RegDate = 0;

    public String ExtMessage = "";

}
