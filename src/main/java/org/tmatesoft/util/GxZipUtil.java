/*
 * Extracts a zip archive, read from either a classpath resource or a file, into a destination
 * directory. Both methods stream the entries in order and pass each entry name through
 * resolveEntry. They create directories as needed and copy file contents straight from the
 * ZipInputStream.
 */
package org.tmatesoft.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class GxZipUtil {

    /**
     * The resource name is resolved as Class.getResourceAsStream does: relative to this class's
     * package unless it starts with '/'.
     */
    public static void unzipResource(@NotNull String resource, @NotNull Path destDirectory) throws IOException {
        try (InputStream inputStream = GxZipUtil.class.getResourceAsStream(resource)) {
            try (ZipInputStream zis = new ZipInputStream(inputStream)) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    String relativePath = zipEntry.getName();
                    Path path = resolveEntry(destDirectory, relativePath);
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(path);
                    } else {
                        // Parent directories are created here because an archive may list a file
                        // without a directory entry for it.
                        Files.createDirectories(path.getParent());
                        // Copies only the current entry, since the zip stream reports end of
                        // stream at the entry's end. With no copy options, a target file that
                        // already exists makes Files.copy throw.
                        Files.copy(zis, path);
                    }
                }
            }
        }
    }

    public static void unzip(@NotNull Path zipFile, @NotNull Path destDirectory) throws IOException {
        try (InputStream inputStream = new FileInputStream(zipFile.toFile())) {
            try (ZipInputStream zis = new ZipInputStream(inputStream)) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    String relativePath = zipEntry.getName();
                    Path path = resolveEntry(destDirectory, relativePath);
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(path);
                    } else {
                        Files.createDirectories(path.getParent());
                        Files.copy(zis, path);
                    }
                }
            }
        }
    }

    /**
     * Normalizing removes ".." segments, and startsWith compares whole path components, so names
     * that leave the base are rejected. With base /tmp/out, "a/../../x" resolves to /tmp/x and
     * throws, as does an absolute name such as "/etc/x".
     */
    private static Path resolveEntry(@NotNull Path destDirectory, @NotNull String relativePath) throws IOException {
        Path base = destDirectory.toAbsolutePath().normalize();
        Path target = base.resolve(relativePath).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Zip entry is outside of the target directory: " + relativePath);
        }
        return target;
    }

}
