/*
 * Runs the packaged tester as a separate JVM against the built interpreter jar and checks its exit
 * status and printed report. runTester builds the command, starts the process and stores
 * everything it printed in the output field, which each test then searches. One test expects all
 * three named sets to pass; the other expects an unknown set name to fail.
 */
package org.valrador.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the packaged tester jar on target/scheme.jar, as a user would.
 */
public class GraderIT {

    private String output;

    /**
     * Uses the running JVM's own java binary so the tester runs on the same Java, and appends the
     * requested set names after the jar paths.
     */
    private int runTester(String... sets) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "target/scheme-tester.jar", "target/scheme.jar"));
        command.addAll(Arrays.asList(sets));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stderr is merged into stdout and all of it is read before waitFor, so the child cannot
        // block on a full pipe.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    @Test
    public void everySetPassesAllItsTests() throws Exception {
        assertEquals(output, 0, runTester("scan", "parse", "eval"));
        List<String> passed = new ArrayList<>();
        // Collects every "Total PASSED" count in the order the sets report them.
        Matcher total = Pattern.compile("Total PASSED: (\\d+)").matcher(output);
        while (total.find()) passed.add(total.group(1));
        // Expects scan, parse and eval to report 10, 10 and 20 passes, in that order.
        assertEquals(output, Arrays.asList("10", "10", "20"), passed);
        assertFalse(output, output.contains(": FAILED"));
        assertFalse(output, output.contains("Internal Error"));
        assertFalse(output, output.contains("Something went wrong"));
    }

    @Test
    public void anUnknownSetNameExitsWithStatusOne() throws Exception {
        // An unknown set makes the tester exit with status 1 and name the set.
        assertEquals(1, runTester("nosuch"));
        assertTrue(output, output.contains("No tests found for: nosuch"));
    }
}
