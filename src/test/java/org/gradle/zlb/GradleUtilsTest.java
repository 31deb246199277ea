/*
 * Tests GradleUtils against a fake Gradle home that fillGradleHome builds once in the GRADLE_HOME
 * folder, plus a fresh temporary project for each test. The home holds a bin/gradle script whose
 * launcher-jar line names 7.6, and that jar under lib; the version, copy and skip tests all read
 * that script. olderLocalGradleCopiesNothing rewrites it to name 7.4 and puts the 7.6 line back in
 * a finally block, so the other tests still see 7.6 whatever order they run in. writeProperties
 * makes each copy test write into its own folder under GRADLE_USER_HOME.
 */
package org.gradle.zlb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Surefire sets GRADLE_HOME and GRADLE_USER_HOME to folders under target/, and points the
 * mirror's host name at 127.0.0.1.
 */
class GradleUtilsTest {
    /**
     * new File(null) throws NullPointerException, so the class fails to load when either variable
     * is unset.
     */
    private static final File HOME = new File(System.getenv("GRADLE_HOME"));

    private static final File USER_HOME = new File(System.getenv("GRADLE_USER_HOME"));

    private static final String LAUNCHER_7_6 = "CLASSPATH=$APP_HOME/lib/gradle-launcher-7.6.jar\n";

    /**
     * JUnit makes a new directory for each test and deletes it afterwards.
     */
    @TempDir
    File project;

    @BeforeAll
    static void fillGradleHome() throws IOException {
        writeScript(HOME, "#!/bin/sh\n" + LAUNCHER_7_6);
        new File(HOME, "lib").mkdirs();
        Files.write(new File(HOME, "lib/gradle-launcher-7.6.jar").toPath(), "jar".getBytes());
        USER_HOME.mkdirs();
    }

    private static void writeScript(File home, String text) throws IOException {
        File script = new File(home, "bin/gradle");
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), text.getBytes());
        // The copy test later checks that this execute bit survives the copy.
        script.setExecutable(true);
    }

    @Test
    void gradleHomeIsTheEnvironmentVariable() {
        assertEquals(System.getenv("GRADLE_HOME"), GradleUtils.getGradleHome());
    }

    @Test
    void gradleUserHomeIsTheEnvironmentVariable() {
        assertEquals(System.getenv("GRADLE_USER_HOME"), GradleUtils.getGradleUseHome());
    }

    @Test
    void versionComesFromTheLauncherLine() throws IOException {
        // With no argument the version is read from the GRADLE_HOME script written in
        // fillGradleHome.
        assertEquals("7.6", GradleUtils.getGradleVersion());

        // The bare jar name is enough: the text around it on the line does not matter.
        File home = new File(project, "home");
        writeScript(home, "gradle-launcher-7.6.jar\n");
        assertEquals("7.6", GradleUtils.getGradleVersion(home.getPath()));
        // A script with no launcher jar name, a folder with no bin/gradle and a null path each
        // yield null instead of throwing.
        writeScript(home, "#!/bin/sh\nx");
        assertNull(GradleUtils.getGradleVersion(home.getPath()));
        assertNull(GradleUtils.getGradleVersion(project.getPath()));
        assertNull(GradleUtils.getGradleVersion(null));
    }

    @Test
    void acceptsSevenFiveOrNewer() {
        assertTrue(GradleUtils.isValidVersion("7.5"));
        assertTrue(GradleUtils.isValidVersion("8.0"));
        // 7.5 is the lowest accepted version, and inputs that are not of the form major.minor
        // number return false rather than throwing.
        assertFalse(GradleUtils.isValidVersion("7.4.2"));
        assertFalse(GradleUtils.isValidVersion(null));
        assertFalse(GradleUtils.isValidVersion("7"));
        assertFalse(GradleUtils.isValidVersion("7.x"));
    }

    @Test
    void locatesTheWrapper() throws IOException {
        try (JarFile jar = new JarFile(GradleUtils.wrapperJar())) {
            assertNotNull(jar.getEntry("org/gradle/wrapper/GradleWrapperMain.class"));
        }
        // The jar need not exist; rootDir climbs from gradle/wrapper/gradle-wrapper.jar up to the
        // project folder.
        File wrapperJar = new File(project, "gradle/wrapper/gradle-wrapper.jar");
        assertEquals(project, GradleUtils.rootDir(wrapperJar));
        assertEquals(new File(project, "gradle/wrapper/gradle-wrapper.properties"),
                GradleUtils.wrapperProperties(wrapperJar));
    }

    /** Each test names its own distributionPath, so runs never share a distribution folder. */
    private File writeProperties() throws IOException {
        File properties = new File(project, "gradle/wrapper/gradle-wrapper.properties");
        properties.getParentFile().mkdirs();
        // The backslash escapes the colon for the properties format. For a temp folder named
        // junit1 the distribution lands in USER_HOME/junit1/gradle-7.6-bin, the zip's base name.
        Files.write(properties.toPath(), ("distributionUrl=https\\://example.invalid/gradle-7.6-bin.zip\n"
                + "distributionPath=" + project.getName() + "\n").getBytes());
        return new File(USER_HOME, project.getName() + "/gradle-7.6-bin");
    }

    @Test
    void copiesLocalGradleIntoTheWrapperDistribution() throws IOException {
        File zipDir = writeProperties();
        // This cast works only on a Unix-like JVM; equal descriptor counts before and after show
        // the copy closed every file it opened.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        GradleUtils.copyLocalGradleToWrapperDir(project.getPath());
        assertEquals(openFiles, os.getOpenFileDescriptorCount());

        // Only the count of hash folders is checked, not the folder's name.
        File[] hashDirs = zipDir.listFiles();
        assertEquals(1, hashDirs.length);
        File dist = new File(hashDirs[0], "gradle-7.6");
        assertTrue(Files.getPosixFilePermissions(new File(dist, "bin/gradle").toPath())
                .contains(PosixFilePermission.OWNER_EXECUTE));
        assertTrue(new File(dist, "lib/gradle-launcher-7.6.jar").isFile());
        assertTrue(new File(hashDirs[0], "gradle-7.6-bin.zip.ok").isFile());
        assertTrue(new File(hashDirs[0], "gradle-7.6-bin.zip.lck").isFile());
    }

    @Test
    void olderLocalGradleCopiesNothing() throws IOException {
        File zipDir = writeProperties();
        // 7.4 is below 7.5, so the copy must not even create the zip folder.
        writeScript(HOME, "CLASSPATH=$APP_HOME/lib/gradle-launcher-7.4.jar\n");
        try {
            GradleUtils.copyLocalGradleToWrapperDir(project.getPath());
        } finally {
            writeScript(HOME, LAUNCHER_7_6);
        }
        assertFalse(zipDir.exists());
    }

    @Test
    void existingDistributionIsNotRefilled() throws IOException {
        File zipDir = writeProperties();
        GradleUtils.copyLocalGradleToWrapperDir(project.getPath());
        // The deleted jar stays missing after the second call, which shows an existing
        // distribution is left as it is.
        File jar = new File(zipDir.listFiles()[0], "gradle-7.6/lib/gradle-launcher-7.6.jar");
        assertTrue(jar.delete());

        GradleUtils.copyLocalGradleToWrapperDir(project.getPath());
        assertFalse(jar.exists());
    }

    @Test
    void mirrorHostAnswersTheProbe() {
        // Nothing serves HTTPS on 127.0.0.1, so the HTTP request fails and the probe answers.
        assertTrue(GradleUtils.isNetworkReachable());
    }

    @Test
    void userHomeDiffersFromGradleHome() {
        assertFalse(GradleUtils.isGradleUserHomeSameWithGradleHome());
    }
}
