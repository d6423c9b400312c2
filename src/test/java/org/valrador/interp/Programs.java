package org.valrador.interp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Runs a program's main over files written from the given texts, named a.scm, b.scm and so on.
 */
final class Programs {

    private Programs() {
    }

    /**
     * Returns stdout and stderr as one stream, in the order printed, with the folder left out of
     * each file's path.
     */
    static String run(Consumer<String[]> main, String... texts) throws IOException {
        Path folder = Files.createTempDirectory("scheme");
        String[] files = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            files[i] = Files.writeString(folder.resolve((char) ('a' + i) + ".scm"), texts[i]).toString();
        }
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            main.accept(files);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString().replace(folder + File.separator, "");
    }
}
