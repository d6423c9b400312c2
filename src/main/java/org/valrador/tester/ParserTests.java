/*
 * Registers the parser test cases under the name "parse". Each expected-output file is paired with
 * the Scheme source it is checked against and with a command line that runs DatumParser from
 * scheme.jar.
 */
package org.valrador.tester;

public class ParserTests extends TestSet {
    private static final String[] COMMAND_PREFIX = {
        "java", "-cp", "scheme.jar", "org.valrador.interp.DatumParser"
    };

    public ParserTests() {
        super("parse", "/testdata/");

        test("empty.out_parse", "empty.scm");
        test("expression.out_parse", "expression.scm");
        test("all-self-evaluating.out_parse", "all-self-evaluating.scm");
        test("church-numbers.out_parse", "church-numbers.scm");
        test("cps-product.out_parse", "cps-product.scm");
        test("expressions.out_parse", "expressions.scm");
        test("print-all.out_parse", "print-all.scm");
        test("quotes.out_parse", "quotes.scm");
        test("strings.out_parse", "strings.scm");
        test("y-combinator.out_parse", "y-combinator.scm");
    }

    /**
     * The varargs parameter lets one expected output be tied to several sources, though every call
     * here passes exactly one.
     */
    private void test(String expectedOut, String... scmFiles) {
        add(expectedOut, COMMAND_PREFIX, scmFiles);
    }
}
