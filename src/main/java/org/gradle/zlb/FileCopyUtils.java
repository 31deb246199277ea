package org.gradle.zlb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopyUtils {

    /**
     * Copies everything under srcDir into destDir, creating it when missing. Each file keeps its
     * attributes, so a runnable script stays runnable.
     */
    public static void copyDir(File srcDir, File destDir) throws IOException {
        File[] files = srcDir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list directory " + srcDir);
        }
        Files.createDirectories(destDir.toPath());
        for (File file : files) {
            File destFile = new File(destDir, file.getName());
            if (file.isDirectory()) {
                copyDir(file, destFile);
            } else {
                Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
