/*
 * Reads and writes whole text files as UTF-8 bytes; writing replaces any earlier content of the
 * file.
 */
package com.jalbelix.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** UTF-8 text files, read and written whole. */
final class TextFiles {
    private TextFiles() {}

    static String readString(Path path) throws IOException { return new String(Files.readAllBytes(path), StandardCharsets.UTF_8); }

    static void writeString(Path path, String text) throws IOException { Files.write(path, text.getBytes(StandardCharsets.UTF_8)); }
}
