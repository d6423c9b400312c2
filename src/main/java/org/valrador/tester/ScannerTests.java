/*
 * Registers scanner test cases, each running TokenScanner from scheme.jar on one .scm input and
 * pairing it with a gold file of the same base name ending in .out_scan.
 */
package org.valrador.tester;

public class ScannerTests extends TestSet
{

    private static final String[] COMMAND_PREFIX
            = {"java","-cp", "scheme.jar", "org.valrador.interp.TokenScanner"};

    public ScannerTests()
    {
        super("scan", "/testdata/");
        test("empty.out_scan", "empty.scm");
        test("expression.out_scan", "expression.scm");
        test("expressions.out_scan", "expressions.scm");
        test("all-token-types.out_scan", "all-token-types.scm");
        test("church-numbers.out_scan", "church-numbers.scm");
        test("cps-product.out_scan", "cps-product.scm");
        test("lists.out_scan", "lists.scm");
        test("two-defines.out_scan", "two-defines.scm");
        test("y-combinator.out_scan", "y-combinator.scm");
        test("error.out_scan", "error.scm");
    }

    /**
     * Prefixes every case with the same java command, so each call names only its gold file and
     * input arguments.
     */
    private void test(String goldFileName, String... argv)
    {
        add(goldFileName, COMMAND_PREFIX, argv);
    }
}
