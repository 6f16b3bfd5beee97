// Stand-in for the platform's ColorHelper: random light and dark colours and their "#rrggbb" form.
package fr.belmerix.gind.commons.utils.color;

import java.awt.Color;
import java.util.Random;

public class ColorHelper {

    private static final Random RANDOM = new Random();

    /** A random colour whose channels lie in the upper half (128-255). */
    public static Color randomBrighterColor() {
        return new Color(128 + RANDOM.nextInt(128), 128 + RANDOM.nextInt(128), 128 + RANDOM.nextInt(128));
    }

    /** A random colour whose channels lie in the lower half (0-127). */
    public static Color randomDarkerColor() {
        return new Color(RANDOM.nextInt(128), RANDOM.nextInt(128), RANDOM.nextInt(128));
    }

    public static String formatColorToHexaString(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
