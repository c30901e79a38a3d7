package com.vellario.android.gper.global;

/**
 * Holder whose defaults apply until assigned; versionCode starts at 0.
 */
class FirmwareInfo {
    String version = "0.0.1";
    int versionCode = 0;
    String url = "https://cms.vendor.example/attach/docs/DFU_test_firm.zip";
    boolean forceUpdate = false;
}
