/*
 * Writes manifest-only jars into a temporary folder and checks how ClassLoaderUtil picks among
 * versions of a named jar beside a code source, finds a jar in a subfolder, reads a manifest
 * Class-Path, and parses and compares version strings.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * The newest matching jar beside a code source, its manifest Class-Path, and versions.
 */
public class ClassLoaderUtilTest {

    private static File jar(File dir, String name, String classPath) throws Exception {
        File file = new File(dir, name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A null classPath leaves Class-Path out, so getJarClasspath is expected to give an empty
        // array for such a jar.
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    @Test
    public void findsTheNewestJarAndReadsItsClassPath() throws Exception {
        File dir = Files.createTempDirectory("jars").toFile();
        File lib = new File(dir, "lib");
        lib.mkdir();
        jar(dir, "core-1.2.jar", null);
        // core-1.10 must win over core-1.2, so versions compare numerically (10 beats 2), not as
        // text, and the -SNAPSHOT build of the same version counts as older.
        File newest = jar(dir, "core-1.10.jar", "util.jar lib/extra-2.0.jar");
        jar(dir, "core-1.10-SNAPSHOT.jar", null);
        // core-nl-1.0 comes second from findJarAndNL but is never the answer of findJar("core")
        // despite its core- prefix.
        File nl = jar(dir, "core-nl-1.0.jar", null);
        File inLib = jar(lib, "extra-2.0.jar", null);
        // app.jar is never written; the lookups only use the folder it names.
        URI codeSource = new File(dir, "app.jar").toURI();

        assertEquals(newest.toURI(), ClassLoaderUtil.findJar("core", codeSource));
        assertArrayEquals(new URI[] {newest.toURI(), nl.toURI()}, ClassLoaderUtil.findJarAndNL("core.jar", codeSource));
        // extra-2.0.jar lives only in the lib subfolder, yet findJar finds it from a code source
        // in dir.
        assertEquals(inLib.toURI(), ClassLoaderUtil.findJar("extra", codeSource));
        assertNull(ClassLoaderUtil.findJar("missing", codeSource));
        assertArrayEquals(new String[] {"util.jar", "lib/extra-2.0.jar"}, ClassLoaderUtil.getJarClasspath(newest.toURI()));
        assertArrayEquals(new String[0], ClassLoaderUtil.getJarClasspath(inLib.toURI()));
    }

    @Test
    public void comparesVersions() {
        // Dot and underscore both separate numbers: 1.2_3 gives {1, 2, 3}.
        assertArrayEquals(new long[] {1, 2, 3}, ClassLoaderUtil.getVersion("1.2_3", null));
        // True when the first version is not older, compared number by number: 10 beats 9 in the
        // second place, and a trailing zero makes {1, 2, 0} no older than {1, 2}.
        assertTrue(ClassLoaderUtil.compareVersions(new long[] {1, 10}, new long[] {1, 9, 9}));
        assertTrue(ClassLoaderUtil.compareVersions(new long[] {1, 2, 0}, new long[] {1, 2}));
        // A qualifier such as beta makes 1.2 older than plain 1.2.
        assertFalse(ClassLoaderUtil.compareVersions(ClassLoaderUtil.getVersion("1.2", "beta"), new long[] {1, 2}));

        // 1.0 and 1.0.0 compare equal, while a -SNAPSHOT or -beta suffix ranks below the release
        // of the same number.
        assertTrue(ClassLoaderUtil.parseVersion("1.0").compareTo(ClassLoaderUtil.parseVersion("1.0.0")) == 0);
        assertTrue(ClassLoaderUtil.parseVersion("2.0-SNAPSHOT").compareTo(ClassLoaderUtil.parseVersion("2.0")) < 0);
        assertTrue(ClassLoaderUtil.parseVersion("2.0-beta").compareTo(ClassLoaderUtil.parseVersion("2.0")) < 0);
        assertTrue(ClassLoaderUtil.parseVersion("2.0.1").compareTo(ClassLoaderUtil.parseVersion("2.0")) > 0);
        assertTrue(ClassLoaderUtil.parseVersion("1.0-SNAPSHOT").isSnapshot());
    }
}
