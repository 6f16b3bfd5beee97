// Stand-in for the platform's AccentRemover: strips diacritics ("Été" gives "Ete").
package fr.belmerix.gind.commons.utils.regexp;

import java.text.Normalizer;

public class AccentRemover {

    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
