package app.export;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends in one of the extensions.
 */
public class ExtensionFilter implements FileFilter {

    /**
     * Extensions, each with its delimiter.
     */
    public String[] extensions;

    @Override
    public boolean accept(File file) {
        // An empty array accepts nothing, since the loop never returns true.
        for (String ext : extensions) {
            // Matching is case-sensitive and on the end of the whole name, so each entry must
            // carry its delimiter, such as ".kml" rather than "kml".
            if (file.getName().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
