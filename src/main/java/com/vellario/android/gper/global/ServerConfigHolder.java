/*
 * Its constructor reads the server settings object from AppConstants and starts counter at zero.
 */
package com.vellario.android.gper.global;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.AppConfig;

class ServerConfigHolder
{
    int counter;

    ServerConfigHolder()
    {
        AppConfig settings = AppConstants.SERVER_SETTINGS;
        int defaultFamilySize = settings.DEFAULT_FAMILY_SIZE;
        int defaultFamilyMemberSize = settings.DEFAULT_FAMILY_MEMBER_SIZE;
        counter = 0;
    };

}
