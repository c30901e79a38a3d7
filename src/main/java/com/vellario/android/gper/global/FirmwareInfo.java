/*
 * Plain holder for a version string, version code, download URL built from API_SERVER_ADDR, and
 * force flag.
 */
package com.vellario.android.gper.global;

import com.vellario.android.gper.global.config.AppConstants;

class FirmwareInfo {
    String version = "0.0.1";
    int versionCode = 0;
    String url = AppConstants.API_SERVER_ADDR + "/attach/docs/DFU_test_firm.zip";
    boolean forceUpdate = false;
}
