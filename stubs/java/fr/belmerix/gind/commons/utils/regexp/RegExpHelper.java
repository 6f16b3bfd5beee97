// Stand-in for the platform's RegExpHelper: turns a free name into one usable in regular expressions,
// file names and URL paths.
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

    /** Every run of characters other than letters, digits, '_' and '-' becomes one '_' ("Rue de l'Été" gives "Rue_de_l_Été"). */
    public static String toRegexFriendlyName(String name) {
        return name.trim().replaceAll("[^\\p{L}\\p{N}_-]+", "_");
    }
}
