// Stand-in for the platform's FileUtil: stream copy, listing of the files under a folder, file extension.
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class FileUtil {

    /** Copies the whole input to the output; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /** The regular files under the folder, sub-folders included, sorted by path. */
    public static File[] getAllFiles(File folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().map(Path::toFile).toArray(File[]::new);
        }
    }

    /** What follows the last '.' of the name, or "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
