// Stand-in for the platform's URIUtil: percent-encodes user text for a URL (UTF-8, spaces as %20).
package fr.belmerix.gind.commons.utils.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URIUtil {

    public static String encodePath(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
