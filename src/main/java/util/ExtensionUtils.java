package util;

/**
 * File name extension helpers.
 */
public final class ExtensionUtils {

    /**
     * Joins a delimiter and an extension.
     *
     * @param delimiter delimiter, such as "."
     * @param extension extension
     * @return the delimiter followed by the extension
     */
    public static String concat(String delimiter, String extension) {
        // concat(".", "kml") gives ".kml", the form ExtensionFilter entries expect.
        return delimiter + extension;
    }
}
