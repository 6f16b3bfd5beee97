// Stand-in for the platform's JSONHelper: tells whether a text is a JSON array (org.json).
package fr.belmerix.gind.commons.utils.json;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONHelper {

    public static boolean isJSONArrayValid(String text) {
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }
}
