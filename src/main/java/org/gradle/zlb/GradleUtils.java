/*
 * Installs the Gradle found at GRADLE_HOME into the user home's wrapper distribution tree, under a
 * directory derived from a project's wrapper distribution URL. copyLocalGradleToWrapperDir drives
 * the work: it resolves both home directories, reads the project's wrapper properties, takes the
 * local version from the launcher script through getGradleVersion, accepts it through
 * isValidVersion, and then builds the target path from the URL's file name and its hash. The other
 * helpers locate the wrapper jar and its files, probe a download host, and compare the two homes.
 */
package org.gradle.zlb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

import org.gradle.wrapper.GradleWrapperMain;

public class GradleUtils {
    private static final String USER_HOME = System.getProperty("user.home");

    private static final String GRADLE_LAUNCHER_KEY = "gradle-launcher-";

    private static final String GRADLE_FILE_PATH = "/bin/gradle";

    private static final String GRADLE_HOME = "GRADLE_HOME";

    private static final String GRADLE_USER_HOME = "GRADLE_USER_HOME";

    private static final String GRADLE_WRAPPER_DIST = "wrapper/dists";

    private static final String GRADLE_WRAPPER_PROP = "/gradle/wrapper/gradle-wrapper.properties";

    private static final String GRADLE_DOWNLOAD_HOST = "mirrors.cloud.tencent.com";

    private static final String GRADLE_DOWNLOAD_URL = "https://" + GRADLE_DOWNLOAD_HOST;

    /**
     * Default distribution URL, used when the project's properties lack distributionUrl; its file
     * name also sets the distribution directory name.
     */
    private static final String GRADLE_WRAPPER_URL = GRADLE_DOWNLOAD_URL + "/gradle/gradle-7.6.3-bin.zip";

    /**
     * Inclusive lower bound as {major, minor}, checked by isValidVersion.
     */
    private static final int[] MIN_VERSION = new int[]{7, 5};

    public static String getGradleHome() {
        return System.getenv(GRADLE_HOME);
    }

    /**
     * Only the fallback directory is created here; a directory named by the environment variable
     * is returned as is, existing or not.
     */
    public static String getGradleUseHome() {
        String gradleUserHome = System.getenv(GRADLE_USER_HOME);
        if (gradleUserHome == null) {
            gradleUserHome = USER_HOME + File.separator + ".gradle";
            File f = new File(gradleUserHome);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return gradleUserHome;
    }

    public static String getGradleVersion(String gradleHome) {
        String gradleVersion = null;
        if (gradleHome != null) {
            // The version is read from the launcher script's text, so a missing script or one that
            // never names the launcher jar yields null.
            File gradleFile = new File(gradleHome + GRADLE_FILE_PATH);
            if (gradleFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(gradleHome + GRADLE_FILE_PATH))) {
                    // The loop ends at end of file, when readLine() returns null, or at the first
                    // line naming the launcher jar. For example, "gradle-launcher-7.6.jar" yields
                    // "7.6".
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.contains(GRADLE_LAUNCHER_KEY)) {
                            gradleVersion = line.substring(line.indexOf(GRADLE_LAUNCHER_KEY))
                                    .replace(GRADLE_LAUNCHER_KEY, "")
                                    .replace(".jar", "");
                            break;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return gradleVersion;
    }

    public static String getGradleVersion() {
        return getGradleVersion(getGradleHome());
    }

    /**
     * The major number is compared first and the minor only on a tie: "7.6" passes (7 == 7, 6 >=
     * 5), "7.4" fails, and "8.0" passes on the major alone. A string without a dot, or with a
     * non-numeric part, returns false.
     */
    public static boolean isValidVersion(String gradleVersion) {
        if (gradleVersion == null || !gradleVersion.contains(".")) {
            return false;
        }
        try {
            String[] versionArr = gradleVersion.split("\\.");
            if (Integer.parseInt(versionArr[0]) > MIN_VERSION[0]
                    || (Integer.parseInt(versionArr[0]) == MIN_VERSION[0]
                    && Integer.parseInt(versionArr[1]) >= MIN_VERSION[1])) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * Walks three levels up, e.g. project/gradle/wrapper/gradle-wrapper.jar gives project.
     */
    public static File rootDir(File wrapperJar) {
        return wrapperJar.getParentFile().getParentFile().getParentFile();
    }

    public static File wrapperProperties(File wrapperJar) {
        // The regex is anchored at the end, so gradle-wrapper.jar becomes
        // gradle-wrapper.properties in the same directory.
        return new File(wrapperJar.getParent(), wrapperJar.getName().replaceFirst("\\.jar$", ".properties"));
    }

    public static File wrapperJar() {
        URI location;
        try {
            // Finds the jar or directory that GradleWrapperMain was loaded from; only a file:
            // location can be turned into a File.
            location = GradleWrapperMain.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        if (!location.getScheme().equals("file")) {
            throw new RuntimeException(String.format("Cannot determine classpath for wrapper Jar from codebase '%s'.", location));
        }
        try {
            return Paths.get(location).toFile();
        } catch (NoClassDefFoundError ignored) {
            // Falls back to the raw URI path when Paths cannot be loaded.
            return new File(location.getPath());
        }
    }

    public static void copyLocalGradleToWrapperDir(String projectDir) {
        try {
            String gradleHome = getGradleHome();
            if (gradleHome == null) {
                return;
            }
            File gradleHomeDir = new File(gradleHome);
            if (!gradleHomeDir.exists()) {
                return;
            }

            String gradleUserHome = getGradleUseHome();

            File propertiesFile = new File(projectDir + GRADLE_WRAPPER_PROP);
            String distributionPath = GRADLE_WRAPPER_DIST;
            String distributionUrl = GRADLE_WRAPPER_URL;
            if (propertiesFile.exists()) {
                Properties prop = new Properties();
                try (FileReader reader = new FileReader(propertiesFile)) {
                    prop.load(reader);
                }
                if (prop.containsKey("distributionUrl")) {
                    // Parsing through URI rejects malformed values with URISyntaxException, which
                    // ends the whole method in the catch below.
                    distributionUrl = new URI(prop.getProperty("distributionUrl")).toString();
                }
                if (prop.containsKey("distributionPath")) {
                    distributionPath = prop.getProperty("distributionPath");
                }
            }

            String localGradleVersion = getGradleVersion();
            if (!isValidVersion(localGradleVersion)) {
                return;
            }

            String zipFileName = getDistName(distributionUrl);
            String zipFileNameWithoutExtension = removeExtension(zipFileName);
            // strip the "-bin.zip" suffix
            String distDirName = zipFileName.substring(0, zipFileName.length() - 8);

            String distDirPath = gradleUserHome + "/" + distributionPath + "/" + distDirPath(zipFileNameWithoutExtension, distributionUrl);
            File distDir = new File(distDirPath);
            File distGradleDir = new File(distDir.getAbsolutePath(), distDirName);
            File okFile = new File(distDirPath + "/" + zipFileName + ".ok");
            File lckFile = new File(distDirPath + "/" + zipFileName + ".lck");
            // An existing distribution directory means nothing is copied or overwritten.
            if (distGradleDir.exists()) {
                return;
            }
            distGradleDir.mkdirs();

            File gradleHomeDirBin = new File(gradleHomeDir, "bin");
            File gradleHomeDirLib = new File(gradleHomeDir, "lib");

            // Only bin and lib are copied from the local installation.
            FileCopyUtils.copyDir(gradleHomeDirBin, new File(distGradleDir, "bin"));
            FileCopyUtils.copyDir(gradleHomeDirLib, new File(distGradleDir, "lib"));

            // The marker files are created only after both copies return without throwing.
            if (!lckFile.exists()) {
                lckFile.createNewFile();
            }
            if (!okFile.exists()) {
                okFile.createNewFile();
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private static String getDistName(String url) {
        int p = url.lastIndexOf("/");
        if (p < 0) {
            return url;
        }
        return url.substring(p + 1);
    }

    private static String removeExtension(String name) {
        int p = name.lastIndexOf(".");
        if (p < 0) {
            return name;
        }
        return name.substring(0, p);
    }

    private static String distDirPath(String distName, String distributionUrl) {
        return distName + "/" + getHash(distributionUrl);
    }

    private static String getHash(String distributionUrl) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // URLs.
            messageDigest.update(distributionUrl.getBytes());
            // Signum 1 keeps the 128-bit digest non-negative, so the base-36 string never starts
            // with a minus sign; leading zero digits are dropped.
            return new BigInteger(1, messageDigest.digest()).toString(36); // 使用36进制可以让字串更短
        } catch (Exception e) {
            throw new RuntimeException("Could not hash input string.", e);
        }
    }

    public static boolean isNetworkReachable() {
        try {
            URL url = new URL(GRADLE_DOWNLOAD_URL);
            // Only the connect timeout is set, and any status other than 200 returns false without
            // trying the fallback.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            int resCode = conn.getResponseCode();
            return resCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e1) {
            try {
                Thread.sleep(200L);
                // Fallback after a failed HTTP attempt: after a short pause, resolve the host and
                // test reachability with a two-second limit; failure or interruption returns
                // false.
                InetAddress addr = InetAddress.getByName(GRADLE_DOWNLOAD_HOST);
                return addr.isReachable(2000);
            } catch (IOException e2) {
                return false;
            } catch (InterruptedException e3) {
                return false;
            }
        }
    }

    public static boolean isGradleUserHomeSameWithGradleHome() {
        // The comparison ignores case and may create the default user home as a side effect of
        // getGradleUseHome.
        String gradleUserHome = getGradleUseHome();
        if (gradleUserHome != null && gradleUserHome.equalsIgnoreCase(getGradleHome())) {
            return true;
        }
        return false;
    }
}
