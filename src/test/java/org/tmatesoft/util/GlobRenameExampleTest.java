/*
 * Runs the GlobRename example as a source file in a child JVM on this build's class path. It
 * checks the merged stdout and stderr, so both the rename lines and the logged activity events
 * must appear.
 */
package org.tmatesoft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class GlobRenameExampleTest {

    // job 2: the README's example, launched as a single source file on this build's class path
    @Test
    void exampleRewritesPathsUnderAProgressMonitor() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "examples/GlobRename.java",
                "src/**/*.java", "out/{1}/{2}.class", "src/a/b/C.java", "docs/x.md", "src/D.java")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GxUtil.copy(process.getInputStream(), output);
        assertEquals(0, process.waitFor());
        // Dropping "\r" lets the "\n"-terminated checks pass with either line ending.
        String log = GxUtil.decode(output.toByteArray()).replace("\r", "");
        // For "src/D.java" the "**" group is empty, which gives the double slash. "3/3" shows that
        // all three published paths were counted, the skipped one included.
        for (String line : new String[]{"src/a/b/C.java -> out/a/b/C.class", "skipped docs/x.md",
                "src/D.java -> out//D.class", "Rename | 3/3 | 100 %"}) {
            assertTrue(log.contains(line + "\n"), line + " in " + log);
        }
        assertTrue(Pattern.compile("DEBUG GlobRename\\$RenameActivity - \\[\\d+ millis\\] Rename started").matcher(log).find(), log);
        assertTrue(Pattern.compile("INFO GlobRename\\$RenameActivity - \\[\\d+ millis\\] Rename completed").matcher(log).find(), log);
    }
}
