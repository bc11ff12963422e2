/*
 * Checks that AllConfig.getResource caches asset text per name: CountingContext counts getAssets
 * calls, and clearCache empties the private static cache map by reflection before each test.
 */
package ai.milera.sdk.gi.utils

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AllConfigTest {

    private class CountingContext : ContextWrapper(RuntimeEnvironment.getApplication()) {
        var reads = 0

        override fun getAssets(): AssetManager {
            reads++
            return super.getAssets()
        }
    }

    private val context = CountingContext()

    @Before
    fun clearCache() {
        val field = AllConfig::class.java.getDeclaredField("cache").apply { isAccessible = true }
        (field.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun readsKnownAssetOnceAndSkipsUnknownNames() {
        // A name with no known asset returns null without reading assets at all.
        assertNull(AllConfig.getResource("tp_link", context))
        assertEquals(0, context.reads)
        // Read through baseContext so this reference copy is not counted.
        val asset = context.baseContext.assets.open("tp_link_tl_wr841n.json").reader().readText()
        assertEquals(asset, AllConfig.getResource("tp_link_tl_wr841n", context))
        assertEquals(asset, AllConfig.getResource("tp_link_tl_wr841n", context))
        assertEquals(1, context.reads)
    }

    @Test
    fun missingAssetIsRetried() {
        // A miss is not cached, so each call reaches the assets again, giving two reads.
        assertNull(AllConfig.getResource("zte", context))
        assertNull(AllConfig.getResource("zte", context))
        assertEquals(2, context.reads)
    }
}
