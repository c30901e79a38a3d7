package com.vellario.android.gper.global.config;

import com.vellario.android.gper.global.model.AppConfig;

/**
 * Server addresses and settings shared by the whole app. get_server_settings2 overwrites them at
 * startup (GeofenceRepository.resetServerSettings), so none is final.
 */
public class AppConstants {

    // The first requests go here, before the server hands out its own addresses. The system
    // property "gper.api.server" points it elsewhere (a stand-in server, for example).
    public static String API_SERVER_ADDR = System.getProperty("gper.api.server", "https://api.service.example:4430");
    public static String ATTACH_SERVER_ADDR = "";
    public static String HOME_URL = "";
    public static String LOCATION_SERVER_ADDR = "";
    // Kakao Local, which the safe-zone address search asks. The system property
    // "gper.address.server" points it elsewhere (a stand-in server, for example).
    public static String ADDRESS_SEARCH_ADDR = System.getProperty("gper.address.server", "https://dapi.kakao.com");

    // Read (IS_RESET) before the first assignment, so it starts with the built-in defaults.
    public static AppConfig SERVER_SETTINGS = new AppConfig();

}
