/*
 * Builds small zip files on the fly and checks extraction to a directory and from a class-path
 * resource. It also checks that names with ".." are resolved before writing, and that a name
 * leading outside the target raises IOException without writing anything.
 */
package org.tmatesoft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxZipUtilTest {

    /**
     * Arguments come in name/text pairs; a name ending in "/" with empty text becomes a directory
     * entry.
     */
    private static Path zip(Path file, String... namesAndTexts) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(GxUtil.encode(namesAndTexts[i + 1]));
                zip.closeEntry();
            }
        }
        return file;
    }

    // job 14: zip extraction
    @Test
    void unzipFileAndResource(@TempDir Path dir) throws IOException {
        Path archive = zip(dir.resolve("a.zip"), "d/", "", "d/e/f.txt", "text");
        GxZipUtil.unzip(archive, dir.resolve("out"));
        assertTrue(Files.isDirectory(dir.resolve("out/d")));
        assertEquals("text", GxUtil.decode(Files.readAllBytes(dir.resolve("out/d/e/f.txt"))));

        GxZipUtil.unzipResource("/org/tmatesoft/util/entries.zip", dir.resolve("res"));
        assertEquals("resource", GxUtil.decode(Files.readAllBytes(dir.resolve("res/d/g.txt"))));
    }

    @Test
    void entriesAreWrittenWhereTheyWereChecked(@TempDir Path dir) throws IOException {
        Path archive = zip(dir.resolve("n.zip"), "sub/../inside.txt", "i", "a/b/../c.txt", "c", "flat.txt", "f");
        GxZipUtil.unzip(archive, dir.resolve("out"));
        // Each entry lands at its normalized name: "a/b/../c.txt" becomes "a/c.txt" and creates
        // directory "a".
        assertEquals("i", GxUtil.decode(Files.readAllBytes(dir.resolve("out/inside.txt"))));
        assertEquals("c", GxUtil.decode(Files.readAllBytes(dir.resolve("out/a/c.txt"))));
        assertEquals("f", GxUtil.decode(Files.readAllBytes(dir.resolve("out/flat.txt"))));

        String[] written = {"inside.txt", "a/c.txt", "a", "flat.txt"};
        try {
            // Paths.get("") is the working directory. "a/c.txt" is listed before "a" because the
            // directory can only be deleted once it is empty.
            GxZipUtil.unzip(archive, Paths.get(""));
            for (String name : written) {
                assertTrue(Files.exists(Paths.get(name)), name);
            }
        } finally {
            for (String name : written) {
                Files.deleteIfExists(Paths.get(name));
            }
        }
    }

    @Test
    void entryEscapingTheTargetIsRefused(@TempDir Path dir) throws IOException {
        Path archive = zip(dir.resolve("evil.zip"), "../evil.txt", "x");
        IOException e = assertThrows(IOException.class, () -> GxZipUtil.unzip(archive, dir.resolve("out")));
        assertEquals("Zip entry is outside of the target directory: ../evil.txt", e.getMessage());
        // The message carries the raw entry name, and the directory above the target stays
        // untouched.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }
}
