// Stand-in for Bukkit's FileConfiguration: a configuration that is written to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {

    /** Writes saveToString() as UTF-8, creating parent folders. */
    public void save(File file) throws IOException {
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        Files.writeString(target, saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
