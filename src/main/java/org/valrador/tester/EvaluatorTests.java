/*
 * Registers the evaluator test cases under the name "eval". Each expected-output file name is
 * turned into the Scheme source it pairs with, and both go to the inherited add method together
 * with a fixed java command line that runs SchemeEvaluator from scheme.jar.
 */
package org.valrador.tester;

public class EvaluatorTests extends TestSet {
    private static final String[] COMMAND_PREFIX = {
        "java", "-cp", "scheme.jar", "org.valrador.interp.SchemeEvaluator"
    };

    public EvaluatorTests() {
        super("eval", "/testdata/");

        for (String expectedOut: new String[] {
                "all-self-evaluating.out_eval",
                "church-numbers.out_eval",
                "compare.out_eval",
                "conds.out_eval",
                "cps-product.out_eval",
                "defines-and-sets.out_eval",
                "empty.out_eval",
                "error.out_eval",
                "expression.out_eval",
                "expressions.out_eval",
                "lists.out_eval",
                "max.out_eval",
                "min-max.out_eval",
                "print-all.out_eval",
                "quotes.out_eval",
                "self-evaluating-defines.out_eval",
                "strings.out_eval",
                "true-that-is.out_eval",
                "using-begin.out_eval",
                "y-combinator.out_eval",
        }) {
            // The source name comes from swapping the suffix, e.g. "conds.out_eval" becomes
            // "conds.scm", so each listed gold file names its source by this convention.
            String scmFile = expectedOut.replace(".out_eval", ".scm");
            test(expectedOut, scmFile);
        }
    }

    private void test(String expectedOut, String... scmFiles) {
        add(expectedOut, COMMAND_PREFIX, scmFiles);
    }
}
