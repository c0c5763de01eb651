/*
 * Lists each regular file under the project folder of the update directory whose modification time
 * is later than the given millisecond timestamp. The paths are relative to that folder and joined
 * by commas. The directory comes from df.update.dir on each call, and a failed walk is logged and
 * returns an empty string, as when nothing changed.
 */
package com.df.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.df.logging.DFLogger;
import com.df.logging.DFLoggerFactory;
import com.df.logging.LoggerInfo;

public class FileSync {

    private static DFLogger logger = DFLoggerFactory.getLogger();

    /** The project's files changed after lastTimestamp, comma-separated. */
    public String checkUpdate(long lastTimestamp, String project) {
        Path root = Paths.get(System.getProperty("df.update.dir",
                "C:/xampp/htdocs/server/"), project);
        try (Stream<Path> files = Files.walk(root)) {
            // With lastTimestamp 2000000, a file modified at 1000000 is left out. Directories are
            // never listed, so lib/new appears as "lib/new" and "lib" does not appear.
            return files.filter(p -> p.toFile().isFile()
                    && p.toFile().lastModified() > lastTimestamp)
                    .map(p -> root.relativize(p).toString())
                    .collect(Collectors.joining(","));
        } catch (IOException e) {
            logger.error("FileSync - checkUpdate", e, new LoggerInfo(null,
                    null, null, FileSync.class.getName(), "checkUpdate"));
            return "";
        }
    }
}
