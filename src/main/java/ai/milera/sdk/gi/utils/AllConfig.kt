/*
 * Loads named JSON configuration assets on demand and keeps them in memory. A name is served only
 * if it is in a fixed allow-set. getResource checks the cache first, then reads "<name>.json" from
 * the app assets, and stores only successful reads, so a failed read is tried again on the next
 * call.
 */
package ai.milera.sdk.gi.utils

import ai.milera.sdk.discovery.utils.SdkLogs
import android.content.Context
import java.io.BufferedReader
import java.io.InputStream

internal class AllConfig {
  companion object {
    /**
     * Allowed resource names; each is read from an asset named with the entry plus ".json", so
     * entries containing a space need an asset filename with that same space, and "zte" has no
     * "ad_" counterpart.
     */
    private val allResources = hashSetOf(
        "arris_tg1682g"
        ,"ad_arris_tg1682g"
        ,"dlink"
        ,"ad_dlink"
        ,"huawei"
        ,"ad_huawei"
        ,"linksys"
        ,"ad_linksys"
        ,"netgear"
        ,"ad_netgear"
        ,"netgear_24ghz"
        ,"ad_netgear_24ghz"
        ,"sagemcom_fast3864ac"
        ,"ad_sagemcom_fast3864ac"
        ,"sagemcom_fast3864v2"
        ,"ad_sagemcom_fast3864v2"
        ,"sagemcom_fast3864v3ac"
        ,"ad_sagemcom_fast3864v3ac"
        ,"sagemcom_fast3864v3op"
        ,"ad_sagemcom_fast3864v3op"
        ,"sagemcom_fast3864v3hp"
        ,"ad_sagemcom_fast3864v3hp"
        ,"sagemcom_fast5366 tn"
        ,"ad_sagemcom_fast5366 tn"
        ,"tp_link_tl_wr841n"
        ,"ad_tp_link_tl_wr841n"
        ,"vodafone_revolution"
        ,"ad_vodafone_revolution"
        ,"zte"
    )

    /**
     * Holds the text of every successfully read asset for the life of the process; it is only read
     * or written inside synchronized(cache).
     */
    private val cache = hashMapOf<String, String>()

    fun contains(resourceName: String): Boolean {
      return allResources.contains(resourceName)
    }

    /**
     * Returns the asset text, or null when the name is not in the allow-set or the read fails. The
     * whole lookup and read run under the cache lock, so concurrent callers, for any name, wait
     * for one another.
     */
    fun getResource(resourceName: String, context: Context): String? {
      synchronized(cache) {
        cache[resourceName]?.let {
          return it
        }
        if (!contains(resourceName)) {
          return null
        }
        var inputStream: InputStream? = null
        var bufferedReader: BufferedReader? = null
        var result: String? = null
        try {
          inputStream = context.assets.open("$resourceName.json")
          bufferedReader = inputStream.bufferedReader()
          result = bufferedReader.readText()
        } catch (e: Exception) {
          SdkLogs.e("AllConfig", "encountered exception", e)
        } finally {
          try {
            bufferedReader?.close()
          } catch (ignore: Exception) {
          }

          try {
            inputStream?.close()
          } catch (ignore: Exception) {
          }
        }

        // A failed read leaves no entry, so a later call tries the asset again instead of
        // returning a cached null.
        if (result != null) {
          cache[resourceName] = result
        }

        return result
      }
    }
  }
}
