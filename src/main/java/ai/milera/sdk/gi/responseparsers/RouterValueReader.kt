package ai.milera.sdk.gi.responseparsers

import ai.milera.sdk.gi.model.RouterValue

object RouterValueReader {
    /**
     * Reads each value out of its page's text; pages maps a page path to what was fetched from it.
     * A value whose page could not be fetched or holds no marker reads as an empty string.
     */
    fun read(values: List<RouterValue>, pages: Map<String, String?>): Map<String, String> =
        values.associate { it.name to JavaScriptParser.getValueAtPath(it.property, it.context, pages[it.page], it.terminator) }
}
