/*
 * Receives a changed configuration section with two string values.
 */
package com.renratro.android.lib.common.configuration;

import android.content.Context;

public interface ConfigurationChangedHandler {

    void onConfigurationChanged(Context context, String section, String value0, String value1);
}
