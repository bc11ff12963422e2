/*
 * Delivers configuration changes to every registered handler on the IntentService worker thread.
 * It reads a map of section names to value arrays from the intent extra and fetches the handler
 * list from ProviderManager under C.id.ConfigurationChangedHandler. It then calls each handler
 * once per section, so a failure in one handler is logged and the other handlers still run.
 */
package com.renratro.android.lib.common.configuration;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.lib.common.C;
import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class ConfigurationChangedService extends IntentService {

    private final Logger mLogger = LoggerFactory.getLogger(ConfigurationChangedService.class);

    public ConfigurationChangedService() {
        super(ConfigurationChangedService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This cast is unchecked, so the extra must be a serializable Map<String, String[]>; if it
        // holds another type, the error only shows up when the map is iterated.
        Map<String, String[]> changedConfigs = (Map<String, String[]>) intent
                .getSerializableExtra("com.renratro.android.lib.common.intent.configuration.extra.Changes");

        if (changedConfigs == null || changedConfigs.isEmpty()) {
            return;
        }

        List<ConfigurationChangedHandler> changedHandlers = (List<ConfigurationChangedHandler>) ProviderManager.getInstance()
                .get(C.id.ConfigurationChangedHandler);

        // This assumes the provider always returns a list; a null result would throw here, before
        // any handler runs.
        if (changedHandlers.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String[]> entry : changedConfigs.entrySet()) {

            String section = entry.getKey();
            String[] values = entry.getValue();

            for (ConfigurationChangedHandler handler : changedHandlers) {

                try {

                    // Only the first two elements of each array are passed on. An array with fewer
                    // than two elements throws inside the try, so it is logged once per handler.
                    handler.onConfigurationChanged(this, section, values[0], values[1]);

                } catch (Exception e) {

                    mLogger.error("Unable to handle configuration change using %s", e,
                            handler.getClass().getName());
                }
            }
        }
    }
}
