/*
 * Filesystem helpers over java.nio paths for deleting trees, emptying or creating directories,
 * copying files or trees, and hashing file contents. cleanDirectory removes each child through
 * deleteRecursively, and computeSha1 formats its digest with toHex. IOExceptions thrown inside
 * stream lambdas escape as UncheckedIOException, and work done before the failure stays done.
 */
package org.tmatesoft.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxFileUtil {
    @SuppressWarnings("DuplicatedCode")
    public static void deleteRecursively(Path path) throws IOException {
        // Reverse path order puts every entry before its ancestors, since a child such as a/b
        // sorts after a, so each directory is empty when deleted. A missing path makes Files.walk
        // throw.
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }

        if (Files.exists(path)) {
            throw new IOException("Couldn't delete '" + path + "'");
        }
    }

    @SuppressWarnings("DuplicatedCode")
    public static void cleanDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            throw new FileAlreadyExistsException(directory.toString(), null, "file with such name already exists");
        }

        try (Stream<Path> children = Files.list(directory)) {
            children.forEach(f -> {
                try {
                    deleteRecursively(f);
                } catch (IOException e) {
                    // Lambdas cannot throw checked exceptions; the first failure stops the loop,
                    // and children already deleted stay deleted.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    @SuppressWarnings("DuplicatedCode")
    public static void copyFile(Path src, Path dst, boolean safe) throws IOException {
        // Compares Path values only, so two spellings of one file still go on to copy.
        if (src.equals(dst)) {
            return;
        }

        if (!Files.exists(src)) {
            throw new IOException("Cannot copy file '" + src + "' to '" + dst + "': the source doesn't exist");
        }

        if (!safe) {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        // The temp file sits beside dst, in the same directory, so the atomic move below stays
        // within one file store. Readers of dst see either the old or the complete new content.
        // A temp file left by a failed copy or move is deleted; after the move there is none.
        Path tmpDst = Files.createTempFile(dst.toAbsolutePath().getParent(), ".copy", ".tmp");
        try {
            // REPLACE_EXISTING is needed because createTempFile has already created tmpDst.
            Files.copy(src, tmpDst, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmpDst, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmpDst);
        }
    }

    public static void copyRecursively(Path src, Path dest) throws IOException {
        try (Stream<Path> paths = Files.walk(src)) {
            // Files.walk visits src first and each directory before its contents, so target
            // directories exist before files land in them; src maps to dest, whose parent must
            // exist because createDirectory makes one level.
            paths.forEach(s -> {
                try {
                    Path d = dest.resolve(src.relativize(s));
                    if (Files.isDirectory(s)) {
                        if (!Files.exists(d)) {
                            Files.createDirectory(d);
                        }
                        return;
                    }

                    // Existing files in dest are overwritten; extra entries in dest are left
                    // alone.
                    Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    public static void ensureDirectoryExists(@NotNull Path directory) throws IOException {
        try {
            Files.createDirectories(directory);
        } catch (FileAlreadyExistsException e) {
            // createDirectories accepts an existing directory and throws this only when the path
            // exists as a non-directory; it is rethrown with that reason.
            throw new FileAlreadyExistsException(e.getFile(), e.getOtherFile(), "it already exists and is not a directory");
        }
    }

    public static boolean isEmptyDirectory(@NotNull Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return false;
        }
        try (Stream<Path> children = Files.list(directory)) {
            return children.count() == 0;
        }
    }

    @NotNull
    public static String computeSha1(@NotNull Path file) throws GxException {
        try (InputStream inputStream = new FileInputStream(file.toFile())) {
            final MessageDigest digest = MessageDigest.getInstance("SHA1");
            // Reads 8 KiB chunks until read returns -1, so a file is never held whole; the 20 byte
            // digest becomes 40 hex digits.
            final byte[] buffer = new byte[8 * 1024];
            for (; ; ) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                digest.update(buffer, 0, bytesRead);
            }
            byte[] sha1 = digest.digest();
            return toHex(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw GxException.wrap(e);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    @NotNull
    private static String toHex(@NotNull byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension: byte -1 becomes 255, giving 'f' from the
            // high nibble and 'f' from the low one; 0x1A gives '1' then 'a'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
