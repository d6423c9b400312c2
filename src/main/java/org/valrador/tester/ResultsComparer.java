/*
 * Holds one test case: the gold file, a command line built from a prefix plus arguments, and a
 * display name. compareResults reads the gold file through the owning TestSet, compares it with
 * the actual stdout and records the outcome in the Report.
 */
package org.valrador.tester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsComparer {
    private final String goldFile;
    private final TestSet testSet;
    private final List<String> argsList = new ArrayList<>();
    private String testName = "";
    
    protected ResultsComparer(TestSet testSet, String goldFile,
            String[] commandPrefix, String...args) {
        this.testSet = testSet;
        this.goldFile = goldFile;

        // The prefix is copied first, so the extra args come after it on the command line.
        argsList.addAll(Arrays.asList(commandPrefix));
        argsList.addAll(Arrays.asList(args));
    }
    
    public List<String> getArgs() {
        return argsList;
    }
    
    /**
     * Only stdout is compared, by exact string equality; actualErr is not read here. An exception
     * while reading the gold file counts as failure: it is reported as an internal test error, and
     * the raw output is printed between markers.
     */
    public boolean compareResults(Report report, String actualOut, String actualErr) {
        report.actualOutput(actualOut);
        boolean isSuccess = false;
        
        String testName = getTestName();
        try {
            String expectedOut = testSet.readAll(goldFile);
            isSuccess = expectedOut.equals(actualOut);
            
            if (isSuccess) {
                report.passed(testName);
            } else {
                report.failed(expectedOut, actualOut, testName);
            }
        } catch (Exception ex) {
            isSuccess = false;
            report.testError("%s [%s]", testName, ex);
            System.out.printf("%n<OUTPUT>%n%s<EOF>", actualOut);
        }
        
        return isSuccess;
    }

    public boolean mergeOutAndErr() {
        return true;
    }
    
    public void setTestName(String testName) {
        this.testName = testName;
    }
    
    public String getTestName() {
        return testName;
    }
}
