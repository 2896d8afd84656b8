/*
 * Joins two strings as they are, adding no separator between them.
 */
package unnamed;

public final class UrlUtils {
    public static String concat(String first, String second) {
        return first + second;
    }
}
