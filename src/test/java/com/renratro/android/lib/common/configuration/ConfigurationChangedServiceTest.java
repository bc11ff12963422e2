/*
 * Runs ConfigurationChangedService through Robolectric with a Changes extra that maps each section
 * to an array of values. The first run has no handlers registered and must not throw; the second
 * has a throwing handler and a recording one registered under C.id.ConfigurationChangedHandler.
 * Every handler is expected to be called for every section, and a failure in one call skips
 * neither the other handlers nor the other sections.
 */
package com.renratro.android.lib.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renratro.android.lib.common.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationChangedServiceTest {

    @Test
    public void everyHandlerGetsEverySectionDespiteFailures() {
        HashMap<String, String[]> changes = new HashMap<>();
        changes.put("a", new String[] {"1", "2"});
        // A single value; the test expects this section to fail with
        // ArrayIndexOutOfBoundsException for the recording handler too.
        changes.put("b", new String[] {"only"});
        changes.put("c", new String[] {"3", "4"});
        Intent intent = new Intent().putExtra(
                "com.renratro.android.lib.common.intent.configuration.extra.Changes", changes);

        // Nothing registered yet: the service runs with no handlers.
        Robolectric.buildIntentService(ConfigurationChangedService.class, intent).create().handleIntent();

        // TreeMap sorts by section, so the toString check does not depend on hash order.
        Map<String, String> seen = new TreeMap<>();
        ConfigurationChangedHandler failing = (context, section, v0, v1) -> {
            throw new IllegalStateException(section);
        };
        // Stores the two values joined, so section a gives "12".
        ConfigurationChangedHandler recording = (context, section, v0, v1) -> seen.put(section, v0 + v1);
        ProviderManager.getInstance().register(C.id.ConfigurationChangedHandler,
                Arrays.asList(failing, recording));

        Robolectric.buildIntentService(ConfigurationChangedService.class, intent).create().handleIntent();

        assertEquals("{a=12, c=34}", seen.toString());
        // Two failures of the first handler, and section b for both handlers.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ConfigurationChangedService");
        assertEquals(4, logs.size());
        // The log message is expected to end with the class name of the handler that failed.
        assertTrue(logs.stream().anyMatch(l -> l.msg.endsWith(recording.getClass().getName())
                && l.throwable instanceof ArrayIndexOutOfBoundsException));
    }
}
