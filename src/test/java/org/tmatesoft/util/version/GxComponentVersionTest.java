/*
 * Tests GxVersionNumber parsing and ordering, and GxComponentVersion, which reads build properties
 * into typed fields, renders a version string and converts back to the same Properties. The
 * version of a package is also loaded from a resource, and toVersionString is called from several
 * threads at once to check that each result matches its own object.
 */
package org.tmatesoft.util.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class GxComponentVersionTest {

    @Test
    void versionNumbersParseAndOrder() {
        // A "-SNAPSHOT" suffix sets isSnapshot and ranks the number below the same release.
        GxVersionNumber snapshot = GxVersionNumber.fromString("1.2.3-SNAPSHOT");
        GxVersionNumber release = GxVersionNumber.fromString("1.2.3");
        assertTrue(snapshot.isSnapshot());
        assertEquals(3, snapshot.getMicro());
        assertTrue(snapshot.lessThan(release));
        // Components compare numerically, so minor 10 is above minor 2.
        assertTrue(GxVersionNumber.fromString("1.10").greaterThan(release));
        // A missing micro part equals 0, and toString prints only the parts given.
        assertEquals(GxVersionNumber.fromString("1.2"), GxVersionNumber.fromString("1.2.0"));
        assertEquals("1.2", GxVersionNumber.fromString("1.2").toString());
        // With another qualifier before "-SNAPSHOT" the number does not count as a snapshot.
        assertFalse(GxVersionNumber.fromString("1.2.3-rc1-SNAPSHOT").isSnapshot());
        // Unparseable text and null both give the shared UNDEFINED instance.
        assertSame(GxVersionNumber.UNDEFINED, GxVersionNumber.fromString("x1"));
        assertSame(GxVersionNumber.UNDEFINED, GxVersionNumber.fromString(null));
    }

    // job 11: versions
    @Test
    void componentVersionFromProperties() {
        Properties properties = new Properties();
        properties.setProperty("build.name", "tool");
        properties.setProperty("build.version", "1.2.3-SNAPSHOT");
        properties.setProperty("build.number", "42");
        properties.setProperty("build.commit", "abcdef0123");
        properties.setProperty("build.format", "3.1");
        GxComponentVersion version = GxComponentVersion.fromProperties(properties);
        assertEquals("tool", version.get(GxComponentVersion.NAME));
        // Keys absent from the properties take defaults: BUILDER "idea" and TIME the epoch Date.
        assertEquals("idea", version.get(GxComponentVersion.BUILDER));
        assertEquals(new Date(0L), version.get(GxComponentVersion.TIME));
        // The version string adds the build number and the first seven characters of the commit:
        // "42.abcdef0".
        assertEquals("1.2.3-SNAPSHOT-42.abcdef0", version.toVersionString());
        assertEquals("tool_1.2.3-SNAPSHOT-42.abcdef0", version.toString());

        assertEquals("3.1", version.get(GxComponentVersion.MIN_FORMAT).toString());
        // No max format is set, so it is derived from the min "3.1"; it equals "3.1.1" yet prints
        // as "3.1".
        GxVersionNumber maxFormat = version.get(GxComponentVersion.MAX_FORMAT);
        assertEquals(GxVersionNumber.fromString("3.1.1"), maxFormat);
        assertEquals("3.1", maxFormat.toString());

        // toProperties writes back exactly the given keys and no defaults, so the round trip gives
        // an equal version.
        assertEquals(properties, version.toProperties());
        assertEquals(version, GxComponentVersion.fromProperties(version.toProperties()));

        Properties local = new Properties();
        local.setProperty("build.version", "1.2.4");
        local.setProperty("build.time", "20260102030405Z");
        local.setProperty("build.min_format", "2.0");
        GxComponentVersion localVersion = GxComponentVersion.fromProperties(local);
        // Without a build number or commit, the version string appends "-local." and the build
        // time.
        assertEquals("1.2.4-local.20260102030405Z", localVersion.toVersionString());
        assertEquals("2.0", localVersion.get(GxComponentVersion.MIN_FORMAT).toString());
        assertTrue(localVersion.compareTo(version) > 0);
    }

    @Test
    void componentVersionFromPackageResource() {
        // Looking up by a class or by its package name gives the same version from the package
        // resource.
        GxComponentVersion version = GxComponentVersion.getVersion(GxComponentVersionTest.class);
        assertEquals("gx-util_2.1.0-7.0123456", version.toString());
        assertEquals(version, GxComponentVersion.getVersion("org.tmatesoft.util"));

        // A package with no resource gets the name "unknown" and the UNDEFINED version.
        GxComponentVersion unknown = GxComponentVersion.getVersion("com.example");
        assertEquals("unknown", unknown.get(GxComponentVersion.NAME));
        assertSame(GxVersionNumber.UNDEFINED, unknown.get(GxComponentVersion.VERSION));
    }

    @Test
    void timestampsReadAndWrittenOnSeveralThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int t = 1; t <= 4; t++) {
                // Each thread's time string differs by its index t, so a result carrying another
                // thread's time is caught.
                String time = "2026010" + t + "1" + t + "304" + t + "Z";
                Properties properties = new Properties();
                properties.setProperty("build.time", time);
                GxComponentVersion version = GxComponentVersion.fromProperties(properties);
                results.add(pool.submit(() -> {
                    for (int i = 0; i < 2000; i++) {
                        // Checking the suffix 2000 times on four threads at once would expose any
                        // formatting state shared between versions.
                        if (!version.toVersionString().endsWith(time)) {
                            return false;
                        }
                    }
                    return true;
                }));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get());
            }
        } finally {
            // Shutting the pool down in finally frees its threads even when an assertion fails.
            pool.shutdown();
        }
    }
}
