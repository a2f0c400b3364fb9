package util;

/**
 * Text helpers shared by the screens, lists and exports.
 */
public abstract class StringUtils {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
