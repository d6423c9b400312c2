/*
 * Checks that a TestSet hands a comparer the complete standard output of a program that prints far
 * more than a pipe buffer. It runs seq and records what the comparer receives.
 */
package org.valrador.tester;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestSetTest {

    /**
     * A program that prints more than a pipe holds exits before all of its output is read.
     */
    @Test
    public void aTestIsGivenAllThatItsProgramPrinted() throws Exception {
        List<String> outputs = new ArrayList<>();
        TestSet set = new TestSet("long", "/testdata/") { };
        // seq 1 100000 prints one number per line; this comparer only records the output it is
        // given and always passes.
        set.add(new ResultsComparer(set, "empty.out_eval", new String[] {"seq", "1", "100000"}) {
            @Override
            public boolean compareResults(Report report, String actualOut, String actualErr) {
                outputs.add(actualOut);
                return true;
            }
        });
        // A temporary file stands in for the interpreter jar and is removed when the JVM exits.
        File jar = File.createTempFile("interp", ".jar");
        jar.deleteOnExit();
        set.setupCompiledJarEnvironment(jar, new Report(Report.Format.ASCII, true));
        set.runTests();
        // 100000 lines means no output was lost when the program exited.
        assertEquals(100000, outputs.get(0).lines().count());
    }
}
