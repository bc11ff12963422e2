/*
 * Checks how JavaScriptParser.getValueAtPath pulls a value out of script text: the context picks
 * the marker searched for, an optional terminator replaces the semicolon that ends an unquoted
 * value, and missing input or an unmatched marker gives an empty string. The router_ip context
 * reads the router address from GILocalStorage, which tearDown clears so it cannot leak into the
 * next test.
 */
package ai.milera.sdk.gi.responseparsers

import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.utils.GILocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class JavaScriptParserTest {

    private fun parse(p: String?, c: String?, doc: String?, t: String? = null) =
        JavaScriptParser.getValueAtPath(p, c, doc, t)

    @After
    fun tearDown() = GILocalStorage.clear()

    @Test
    fun picksMarkerForEachContext() {
        assertEquals("a", parse("x", "jspaths", "x='a';"))
        assertEquals("a", parse("x", "locVariable", "x= 'a';"))
        assertEquals("5", parse("x", "jspaths", "x=5;"))
        assertEquals("a", parse("v", "jsVariable", "var v = 'a';"))
        assertEquals("a", parse("v", "jsVariable", "var v ='a';"))
        // Unquoted after "var v =", the space after the marker stays in the value, unlike the "var
        // v=5" case.
        assertEquals(" 5", parse("v", "jsVariable", "var v = 5;"))
        assertEquals("a", parse("v", "jsVariable", "var v='a';"))
        assertEquals("a", parse("v", "jsVariable", "var v= 'a';"))
        assertEquals("5", parse("v", "jsVariable", "var v=5;"))
        assertEquals("a", parse("f", "inlinejavascriptvariable", "f, 'a';"))
        assertEquals("a", parse("f", "inlinejavascriptvariable", "f,'a';"))
        assertEquals("5", parse("f", "inlinejavascriptvariable", "f,5;"))
    }

    @Test
    fun terminatorsAndEscapes() {
        assertEquals("a;b", parse("x", "jspaths", "x='a;b';"))
        assertEquals("a", parse("x", "jspaths", "x='a' ; b;"))
        assertEquals("a", parse("x", "jspaths", "x=a|b;", "|"))
        // A quote that never closes yields an empty string, not the text up to the end.
        assertEquals("", parse("x", "jspaths", "x='abc"))
        assertEquals("a\\b'c\"d", parse("x", "jspaths", "x='a\\\\b\\'c\\\"d';"))
        // \x41 and \x42 are hex escapes decoded to A and B.
        assertEquals("aAB!", parse("x", "jspaths", "x='a\\x41\\x42!';"))
    }

    @Test
    fun routerIpAndMissingInput() {
        GILocalStorage.GIGlobalKeyValueCache[RouterParameters.router_ip.name] = "10.0.0.1"
        assertEquals("tok", parse("any", "router_ip", "<a href=\"http://10.0.0.1/tok/main.htm\">;"))
        assertEquals("", parse(null, "jspaths", "x='a';"))
        assertEquals("", parse("x", null, "x='a';"))
        assertEquals("", parse("x", "jspaths", null))
        assertEquals("", parse("y", "jspaths", "x='a';"))
    }
}
