/*
 * Exercises the file helpers on real temporary directories: digests, recursive copy and delete,
 * single-file copy, emptying and testing directories, and creating directories. On Linux a
 * separate test reads the process's descriptor directory to check that repeated emptying and
 * testing do not keep raising the count of open files.
 */
package org.tmatesoft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.util.error.GxException;

class GxFileUtilTest {

    /**
     * Parent directories are created first, so nested paths such as "a/b.txt" can be written in
     * one call.
     */
    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, GxUtil.encode(text));
    }

    private static String read(Path file) throws IOException {
        return GxUtil.decode(Files.readAllBytes(file));
    }

    /**
     * On Linux each entry here is one open descriptor of the running process; where the directory
     * is absent, the descriptor test is skipped.
     */
    private static final Path OPEN_FILES = Paths.get("/proc/self/fd");

    private static long countOpenFiles() throws IOException {
        try (Stream<Path> files = Files.list(OPEN_FILES)) {
            return files.count();
        }
    }

    // job 13: file utilities
    @Test
    void fileUtilities(@TempDir Path dir) throws IOException {
        Path tree = dir.resolve("tree");
        Path src = write(tree.resolve("a/b.txt"), "abc");
        write(tree.resolve("c.txt"), "");
        // The expected values are fixed hex digests of a three-byte file and an empty file. A
        // missing file surfaces as GxException, while copyFile below raises a plain IOException
        // for a missing source.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GxFileUtil.computeSha1(src));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", GxFileUtil.computeSha1(tree.resolve("c.txt")));
        assertThrows(GxException.class, () -> GxFileUtil.computeSha1(dir.resolve("missing")));

        Path copy = dir.resolve("copy");
        GxFileUtil.copyRecursively(tree, copy);
        assertEquals("abc", read(copy.resolve("a/b.txt")));
        assertTrue(Files.exists(copy.resolve("c.txt")));

        Path dst = write(dir.resolve("dst.txt"), "old");
        // dst already holds "old", yet it ends up with the source's content with the flag false as
        // well as true.
        GxFileUtil.copyFile(src, dst, false);
        assertEquals("abc", read(dst));
        write(src, "new");
        GxFileUtil.copyFile(src, dst, true);
        assertEquals("new", read(dst));
        assertThrows(IOException.class, () -> GxFileUtil.copyFile(dir.resolve("missing"), dst, true));

        // The directory itself survives, so it then tests as empty. A regular file is not reported
        // empty, and cleaning one raises FileAlreadyExistsException.
        GxFileUtil.cleanDirectory(copy);
        assertTrue(GxFileUtil.isEmptyDirectory(copy));
        assertFalse(GxFileUtil.isEmptyDirectory(tree));
        assertFalse(GxFileUtil.isEmptyDirectory(dst));
        assertThrows(FileAlreadyExistsException.class, () -> GxFileUtil.cleanDirectory(dst));

        GxFileUtil.deleteRecursively(tree);
        assertFalse(Files.exists(tree));

        Path made = dir.resolve("x/y");
        // The second call on the existing directory succeeds, and the intermediate "x" is created
        // as well; a file at the path raises FileAlreadyExistsException.
        GxFileUtil.ensureDirectoryExists(made);
        GxFileUtil.ensureDirectoryExists(made);
        assertTrue(Files.isDirectory(made));
        assertThrows(FileAlreadyExistsException.class, () -> GxFileUtil.ensureDirectoryExists(dst));
    }

    @Test
    void safeCopyToBareFileName(@TempDir Path dir) throws IOException {
        Path src = write(dir.resolve("s.txt"), "safe");
        // A relative name with no parent component lands in the working directory. The nanoTime
        // suffix keeps it unique, and the finally block removes it even if the copy fails.
        Path bare = Paths.get("gx-file-util-test-" + System.nanoTime() + ".txt");
        try {
            GxFileUtil.copyFile(src, bare, true);
            assertEquals("safe", read(bare));
        } finally {
            Files.deleteIfExists(bare);
        }
    }

    @Test
    void cleaningAndTestingADirectoryCloseTheirListings(@TempDir Path dir) throws IOException {
        assumeTrue(Files.isDirectory(OPEN_FILES));
        Path tree = dir.resolve("tree");
        write(tree.resolve("a/b.txt"), "abc");
        GxFileUtil.cleanDirectory(tree);
        // Counted after one warm-up clean. Twenty more rounds must add fewer than twenty
        // descriptors, which fails if each round left a listing open.
        long before = countOpenFiles();
        for (int i = 0; i < 20; i++) {
            write(tree.resolve("a/b.txt"), "abc");
            GxFileUtil.cleanDirectory(tree);
            assertTrue(GxFileUtil.isEmptyDirectory(tree));
        }
        assertTrue(countOpenFiles() < before + 20);
    }
}
