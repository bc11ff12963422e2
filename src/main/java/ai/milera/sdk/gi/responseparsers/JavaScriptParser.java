/*
 * Pulls one value out of the text of a page's script by building a marker string around a property
 * name and taking the text after that marker up to a terminator. The context argument picks the
 * marker form: a plain assignment, a var declaration, a comma-separated argument, or the cached
 * router address. The text after the marker is cut at the terminator, then backslash escapes and
 * \x sequences in the result are turned back into plain characters. Null input, a missing marker
 * or a missing terminator all give an empty string.
 */
package ai.milera.sdk.gi.responseparsers;

import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.utils.GILocalStorage;

import java.util.Objects;
import java.util.regex.Pattern;

class JavaScriptParser {

    //to parse content inside javascript tag
    static String getValueAtPath(String property, String context, String document, String terminatingCharacter){
        // Stays empty unless both the marker and a terminator are found, so callers get "" rather
        // than null on every failure path.
        String returnValue ="";
        if(document == null || property== null || context == null){
            return returnValue;
        }
        if(terminatingCharacter==null){
            // The default terminator is a quote followed by a semicolon, which closes a quoted
            // assignment such as a='b';.
            terminatingCharacter = "';";
        }
        switch (context) {
            case "jspaths":
            case "locVariable":
                // The quoted form is tried first so that the opening quote becomes part of the
                // marker and not of the value: for a='b'; the marker is a=' and the result is b.
                if (document.contains(property + "='")) {
                    property = property + "='";
                } else if (document.contains(property + "= '")) {
                    property = property + "= '";
                } else {
                    property = property + "=";
                }
                break;


            case "router_ip":
                // For router_ip the marker becomes the cached router address plus a slash, and the
                // terminator becomes a slash, so the result is the next path segment after that
                // address. With no cached address, the property and terminator are used unchanged.
                String routerIp = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name());
                if (routerIp != null) {
                    property = routerIp + "/";
                    terminatingCharacter = "/";
                }
                break;

            //var sysuptime= '6248723';
            case "jsVariable":
                // The order matters because var x = is also a prefix of var x = ', so checking it
                // first would leave the opening quote in the value. Later forms are only reached
                // when no spaced form is present.
                if (document.contains("var " + property + " = '")) {
                    property = "var " + property + " = '";
                } else if (document.contains("var " + property + " ='")) {
                    property = "var " + property + " ='";
                } else if (document.contains("var " + property + " =")) {
                    property = "var " + property + " =";
                } else if (document.contains("var " + property + "='")) {
                    property = "var " + property + "='";
                } else if (document.contains("var " + property + "= '")) {
                    property = "var " + property + "= '";
                } else {
                    property = "var " + property + "=";
                }
                break;
            case "inlinejavascriptvariable":
                // The marker is the property followed by a comma and an optional quote, for a
                // value passed as the next argument in a call.
                if (document.contains(property + ", '")) {
                    property = property + ", '";
                } else if (document.contains(property + ",'")) {
                    property = property + ",'";

                } else {
                    property = property + ",";
                }

        }

        if (document.contains(property)) {
            // Pattern.quote makes the marker match literally. The limit of -1 keeps trailing empty
            // pieces, so parts[1] exists even when the marker ends the document, and it holds only
            // the text up to any second occurrence of the marker.
            String[] parts = document.split(Pattern.quote(property), -1);
            String tmpValue = parts[1];

            //just to match request pass who ever not terminate with ';' in javascript
            if (!tmpValue.contains(terminatingCharacter) && Objects.equals(terminatingCharacter, "';")) {
                terminatingCharacter = "' ;";
                if (!tmpValue.contains(terminatingCharacter)) {
                    terminatingCharacter = ";";
                }

            }
            if (tmpValue.contains(terminatingCharacter)) {
                returnValue = tmpValue.substring(0, tmpValue.indexOf(terminatingCharacter));
                //to take care of escapes ...
                returnValue=returnValue.replace("\\\\","\\");
                returnValue=returnValue.replace("\\'","'");
                returnValue=returnValue.replace("\\\"","\"");

                // Each \x followed by two hex digits becomes one character, so a\x41b becomes
                // aAb. A \x without two hex digits after it is kept as written.
                if (returnValue.contains("\\x")) {
                    // The -1 limit keeps an empty piece after a trailing \x, and hexParts[0] is
                    // the text before the first \x, which is copied as is.
                    String[] hexParts = returnValue.split(Pattern.quote("\\x"), -1);

                    StringBuilder decodedValue=new StringBuilder(hexParts[0]);
                    for (int i = 1; i < hexParts.length; i++) {
                        // (?s) lets the dot match line breaks, so a piece whose tail spans several
                        // lines still counts as starting with two hex digits.
                        if (!hexParts[i].matches("(?s)[0-9a-fA-F]{2}.*")) {
                            decodedValue.append("\\x").append(hexParts[i]);
                            continue;
                        }
                        int charCode = Integer.parseInt(hexParts[i].substring(0, 2), 16);
                        // replace the two hex digits with the character they encode
                        hexParts[i] = (char) charCode + hexParts[i].substring(2);
                        decodedValue.append(hexParts[i]);
                    }
                    returnValue = decodedValue.toString();
                }

            }

        }

        return returnValue;

    }

}
