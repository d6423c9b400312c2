/*
 * Command-line entry for the grader. It reads an optional --html flag, the path to the jar being
 * graded and one or more test-set names. For each name it builds a fresh Report, prepares the
 * named TestSet against the jar and runs it. Usage mistakes and unknown names go to stderr and
 * exit with status 1. An exception inside one test set is printed, and the loop continues with the
 * next one.
 */
package org.valrador.tester;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TestRunner {
    /**
     * The keys are the names accepted on the command line; because this is a HashMap, the "Use one
     * of" list has no fixed order.
     */
    private final Map<String, TestSet> testSets = new HashMap<>();
    
    public TestRunner() {
        testSets.put("scan", new ScannerTests());
        testSets.put("parse", new ParserTests());
        testSets.put("eval", new EvaluatorTests());
    }
    
    public static void main(String[] args) {
        try {
            TestRunner testRunner = new TestRunner();
            testRunner.run(args);
        } catch (Exception ex) {
            System.err.printf("Error: %s%n", ex.getMessage());
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }
    
    /**
     * Invalid input exits the JVM, so code after a call can rely on the checked condition.
     */
    private void assertUsage(boolean isValid, String...errors) {
        if (! isValid) {
            System.err.printf("Usage: "
                    + "java -jar tester.jar [--html] scheme.jar {scan|parse|eval}%n");
            for (String s : errors) {
                System.err.printf("Error: %s%n", s);
            }
            System.exit(1);
        }
    }

	private void run(String[] args) {
        LinkedList<String> argsList = new LinkedList<>(Arrays.asList(args));
        
        assertUsage(! argsList.isEmpty());
        
        Report.Format format = Report.Format.ASCII;
        // The flag is recognized only as the first argument.
        if (argsList.get(0).equals("--html")) {
            argsList.remove(0);
            format = Report.Format.HTML;
        }
        
        assertUsage(! argsList.isEmpty(),
                "Must specify a jar file");
        
        String schemeJar = argsList.removeFirst();
        File schemeJarFile = new File(schemeJar);
        assertUsage(schemeJarFile.exists(),
                String.format("No such file: %s", schemeJar));
        
        assertUsage(! argsList.isEmpty(),
                "Must specify one of {scan|parse|eval}");
        // Each set gets its own Report, so counters and the HTML page are per set, and several
        // names print several complete pages one after another.
        for (String testSetName : argsList) {
            TestSet testSet = testSets.get(testSetName);
            if (testSet != null) {
                try {
                    Report report = new Report(format, true);
                    testSet.setupCompiledJarEnvironment(schemeJarFile, report);
                    testSet.runTests();
                    report.finish(true);
                } catch (Exception ex) {
                    System.err.printf("Something went wrong: %s%n", ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                // An unknown name exits at once, so sets listed after it never run, while sets
                // listed before it have already printed their results.
                System.err.printf("No tests found for: %s%n", testSetName);
                System.err.printf("Use one of: %s%n", testSets.keySet());
                System.exit(1);
            }
        }
	}
}
