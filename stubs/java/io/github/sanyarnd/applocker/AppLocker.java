package io.github.sanyarnd.applocker;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the single-instance lock library io.github.sanyarnd:app-locker, which Maven
 * Central does not serve. Only the members Main calls: an OS file lock on the file NAME in the
 * given folder, held until the JVM ends, so a second process's lock() throws.
 */
public class AppLocker {

    /**
     * Kept reachable, so that no cleaner closes the channel and frees the lock.
     */
    private static final List<FileLock> HELD = new ArrayList<>();

    private final Path file;

    private AppLocker(Path file) {
        this.file = file;
    }

    public static Builder create(String name) {
        return new Builder(name);
    }

    public void lock() {
        try {
            FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock fileLock = channel.tryLock();
            if (fileLock == null) {
                channel.close();
                throw new IllegalStateException("Lock is held by another process: " + file);
            }
            HELD.add(fileLock);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot lock " + file, e);
        }
    }

    public static class Builder {

        private final String name;

        private Path path = Path.of(System.getProperty("java.io.tmpdir"));

        private Builder(String name) {
            this.name = name;
        }

        public Builder setPath(Path path) {
            this.path = path;
            return this;
        }

        public AppLocker build() {
            return new AppLocker(path.resolve(name));
        }
    }
}
