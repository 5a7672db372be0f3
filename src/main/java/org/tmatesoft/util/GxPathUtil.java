/*
 * String helpers for '/'-separated paths, where the empty string is an ancestor of every path:
 * ancestry tests, prefix removal, joining, splitting and taking parents, depths and first child
 * segments. removePrefix validates through isAncestor before cutting. Only normalizePath and
 * getRelativePath convert the platform separator, and getRelativePath alone consults the
 * filesystem.
 */
package org.tmatesoft.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class GxPathUtil {
    /**
     * With strict set a path is not its own ancestor. Past the prefix, the next character must be
     * '/' and path must not end in '/': ancestor a gives true for a/b but false for ab and a/b/.
     */
    public static boolean isAncestor(@NotNull String path, @NotNull String ancestor, boolean strict) {
        if (path.length() < ancestor.length()) {
            return false;
        }
        // An empty ancestor contains every path; only an empty path under strict is refused.
        if (ancestor.length() == 0) {
            return !(path.length() == 0 && strict);
        }
        if (!path.startsWith(ancestor)) {
            return false;
        }
        if (path.length() == ancestor.length()) {
            return !strict;
        }
        if (path.charAt(ancestor.endsWith("/") ? ancestor.length() - 1 : ancestor.length()) == '/' && path.charAt(path.length() - 1) != '/') {
            return true;
        }
        return false;
    }

    public @NotNull
    static String removePrefix(@NotNull String prefix, @NotNull String path) {
        // Non-strict, so a prefix equal to the path is allowed and yields the empty string.
        if (!isAncestor(path, prefix, false)) {
            throw new IllegalArgumentException("Cannot remove prefix \"" + prefix + "\" from path \"" + path + "\"");
        }

        if (prefix.length() == 0) {
            return path;
        }
        if (prefix.length() == path.length()) {
            return "";
        }

        // Skips the prefix and the '/' after it: prefix "a" or "a/", path "a/b/c" gives "b/c".
        return path.substring(prefix.endsWith("/") ? prefix.length() : prefix.length() + 1);
    }

    @NotNull
    public static String concat(@NotNull String prefix, @NotNull String path) {
        // An empty side returns the other; otherwise one '/' is inserted untrimmed, so a/ and b
        // give a//b.
        if (prefix.length() == 0) {
            return path;
        }
        if (path.length() == 0) {
            return prefix;
        }

        return prefix + "/" + path;
    }

    public static String[] splitIntoSegments(@NotNull String path) {
        // split would give one empty segment for an empty path; it also drops trailing empties, so
        // a/b/ gives two segments.
        if ("".equals(path)) {
            return new String[0];
        }
        return path.split("/");
    }

    @NotNull
    public static String getName(@NotNull String path) {
        if (path.length() == 0) {
            return "";
        }
        final int slashPos = path.lastIndexOf("/");
        if (slashPos == -1) {
            return path;
        }
        return path.substring(slashPos + 1);
    }

    @NotNull
    public static String instantChild(@NotNull String parentPath, @NotNull String path) {
        // Under the empty parent the child is the first segment: b/c gives b.
        if (parentPath.length() == 0) {
            final int slashIndex = path.indexOf('/');
            if (slashIndex < 0) {
                return path;
            }
            return path.substring(0, slashIndex);
        }

        // Assumes path lies under parentPath; parent "a" or "a/", path "a/b/c" gives "b".
        final int start = parentPath.endsWith("/") ? parentPath.length() : parentPath.length() + 1;
        final int slashIndex = path.indexOf('/', start);
        if (slashIndex < 0) {
            return path.substring(start);
        }
        return path.substring(start, slashIndex);
    }

    public static int getDepth(String path) {
        if (path.length() == 0) {
            return 0;
        }
        // Depth is slashes plus one: a/b/c is 3, and a trailing slash counts, so a/ is 2.
        int depth = 1;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '/') {
                ++depth;
            }
        }
        return depth;
    }

    @NotNull
    public static String getParent(@NotNull String path) {
        if (path.length() == 0) {
            return "";
        }
        // a/b/c gives a/b; a/ gives a; a name without '/' and /a both give the empty parent.
        final int slashPos = path.lastIndexOf("/");
        if (slashPos == -1) {
            return "";
        }
        return path.substring(0, slashPos);
    }

    public static String maybeQuote(String path) {
        if (path == null) {
            return "null";
        }
        if (path.length() == 0) {
            return "''";
        }
        return path;
    }

    @NotNull
    public static String normalizePath(@NotNull String path) {
        path = path.replace(File.separatorChar, '/');
        // split drops trailing empty strings, so the trailing '/' is remembered here and restored
        // after rebuilding.
        boolean endsWithSlash = path.endsWith("/");

        List<String> segments = new ArrayList<>();

        boolean normalize = false;
        // A leading '/' yields an empty first segment; ".." never pops it nor another "..", so
        // "/a/../.." keeps "/.." and "../../a" stays.
        String[] segs = path.split("/");
        for (String segment : segs) {
            if (".".equals(segment)) {
                normalize = true;
            } else if ("..".equals(segment)) {
                normalize = true;
                if (segments.size() > 0) {
                    String previousSegment = segments.get(segments.size() - 1);
                    if (!"".equals(previousSegment) && !"..".equals(previousSegment)) {
                        segments.remove(segments.size() - 1);
                        continue;
                    }
                }
                segments.add(segment);
            } else {
                segments.add(segment);
            }
        }
        // Without a . or .. segment only separators are converted, so repeated slashes remain.
        if (!normalize) {
            return path;
        }
        StringBuilder buffer = new StringBuilder();
        for (String segment : segments) {
            buffer.append(segment);
            buffer.append('/');
        }
        // Each segment was followed by '/', so at most one character is final: . gives the empty
        // string, /. gives /.
        if (buffer.length() <= 1) {
            return buffer.toString();
        }
        if (endsWithSlash) {
            if (buffer.charAt(buffer.length() - 1) != '/') {
                buffer.append('/');
            }
        } else {
            if (buffer.charAt(buffer.length() - 1) == '/') {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
        return buffer.toString();
    }

    @NotNull
    public static String getRelativePath(@NotNull String targetPath, @NotNull String basePath) {

        // Normalize the separators
        String normalizedTargetPath = targetPath.replace(File.separatorChar, '/');
        String normalizedBasePath = basePath.replace(File.separatorChar, '/');

        String[] base = normalizedBasePath.split(Pattern.quote("/"));
        String[] target = normalizedTargetPath.split(Pattern.quote("/"));

        // Identify the common directories
        StringBuffer common = new StringBuffer();
        int commonIndex = 0;
        // Counts equal leading segments; common keeps them each with a '/', so its length is where
        // the target's remainder starts.
        for (; commonIndex < target.length && commonIndex < base.length; commonIndex++) {
            if (!target[commonIndex].equals(base[commonIndex])) {
                break;
            }
            common.append(target[commonIndex] + "/");
        }

        if (commonIndex == 0) {
            // No common path element: return the target path unchanged.
            return targetPath;
        }

        // The base counts as a file unless it exists as a directory or, when missing, basePath
        // ends in '/'.
        boolean baseIsFile = true;

        File baseResource = new File(normalizedBasePath);

        if (baseResource.exists()) {
            baseIsFile = baseResource.isFile();
        } else if (basePath.endsWith("/")) {
            baseIsFile = false;
        }

        StringBuffer relative = new StringBuffer();

        if (base.length != commonIndex) {

            // A file base's last segment is its name, not a directory to leave: target a/b/c.txt,
            // missing base a/d/e.txt gives one common segment, 3-1-1 = one .., result ../b/c.txt.
            int numDirsUp = baseIsFile ? base.length - commonIndex - 1 : base.length - commonIndex;

            for (int i = 0; i < numDirsUp; i++) {
                relative.append("..");
                if (i + 1 < numDirsUp) {
                    relative.append("/");
                }
            }
        }
        // Skips the remainder when common with its extra '/' is longer than the target, as for
        // target a under base a/x, where substring would throw.
        if (common.length() <= normalizedTargetPath.length()) {
            if (relative.length() > 0) {
                relative.append("/");
            }
            relative.append(normalizedTargetPath.substring(common.length()));
        }

        return relative.toString();
    }
}
