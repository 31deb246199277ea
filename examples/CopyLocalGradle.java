import java.io.File;

import org.gradle.zlb.GradleUtils;

/**
 * What a wrapper launcher does with GradleUtils: finds the wrapper, prints what the library sees,
 * then copies the local Gradle into the wrapper's distribution folder.
 */
public class CopyLocalGradle {
    public static void main(String[] args) {
        File wrapperJar = GradleUtils.wrapperJar();
        File projectDir = GradleUtils.rootDir(wrapperJar);
        String version = GradleUtils.getGradleVersion();
        System.out.println("wrapper jar:        " + wrapperJar);
        System.out.println("project root:       " + projectDir);
        System.out.println("wrapper properties: " + GradleUtils.wrapperProperties(wrapperJar));
        System.out.println("Gradle home:        " + GradleUtils.getGradleHome());
        System.out.println("Gradle user home:   " + GradleUtils.getGradleUseHome());
        System.out.println("same folder:        " + GradleUtils.isGradleUserHomeSameWithGradleHome());
        System.out.println("local version:      " + version);
        System.out.println("version accepted:   " + GradleUtils.isValidVersion(version));
        System.out.println("mirror reachable:   " + GradleUtils.isNetworkReachable());
        GradleUtils.copyLocalGradleToWrapperDir(projectDir.getPath());
    }
}
