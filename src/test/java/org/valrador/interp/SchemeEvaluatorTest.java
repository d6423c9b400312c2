/*
 * Tests SchemeEvaluator by parsing sources with DatumParser and comparing the last result's syntax
 * or the message of the first EvaluationError. main is tested over temporary files, including
 * state kept between them. One evaluator per test instance means definitions from one eval call
 * stay visible to later calls in the same test.
 */
package org.valrador.interp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.valrador.interp.values.Datum;
import org.valrador.interp.values.RuntimeValue;
import org.valrador.interp.values.Value;

public class SchemeEvaluatorTest {

    /**
     * JUnit 4 makes a new test instance per test method, so each test starts with a fresh
     * evaluator while its own eval calls share definitions.
     */
    private final SchemeEvaluator evaluator = new SchemeEvaluator();

    /**
     * The last result, or "" when it is unspecified.
     */
    private String eval(String source) throws IOException {
        DatumParser parser = new DatumParser(new StringReader(source));
        // Starting from the unspecified value makes a source with no datums return "".
        Value result = RuntimeValue.newUnspecified();
        for (Datum datum = parser.nextDatum(); datum != null; datum = parser.nextDatum()) {
            result = evaluator.evaluate(datum);
        }
        // Unspecified results, as from an if or cond with no chosen branch, map to "".
        return result.isSpecified() ? result.toSyntaxString() : "";
    }

    private String error(String source) {
        // Fails the test if evaluation finishes without an EvaluationError.
        return assertThrows(Problem.EvaluationError.class, () -> eval(source)).getMessage();
    }

    @Test
    public void mainKeepsDefinitionsAcrossFilesAndSkipsOnlyAFailedDatum() throws IOException {
        // The failed datum is reported with the file name and no line, the rest of a.scm still
        // runs, and x defined there is seen in b.scm, giving 3 and 20.
        assertEquals("a.scm:undefined is not defined\n3\n20\n",
                Programs.run(SchemeEvaluator::main, "(define x 2)\nundefined\n(+ x 1)", "(* x 10)"));
    }

    @Test
    public void evaluatesQuoteIfBeginAndLambda() throws IOException {
        assertEquals("(a b)", eval("(quote (a b))"));
        assertEquals("2", eval("(if #f 1 2)"));
        // An if without an alternative whose test is false yields the unspecified value, shown as
        // "".
        assertEquals("", eval("(if #f 1)"));
        // Only #f is false, so 0 chooses 'y.
        assertEquals("y", eval("(if 0 'y 'n)"));
        assertEquals("2", eval("(begin 1 2)"));
        assertEquals("2", eval("((lambda (x y) (- x y)) 5 3)"));
        // A symbol in place of the parameter list takes all arguments as one list.
        assertEquals("(1 2)", eval("((lambda args args) 1 2)"));
        assertEquals("Extra expression in quote", error("(quote a b)"));
        assertEquals("lambda body cannot be empty", error("(lambda (x))"));
    }

    @Test
    public void definesFunctionsWithRestParametersAndSetsVariables() throws IOException {
        assertEquals("2", eval("(define x 1) (set! x 2) x"));
        // The dotted parameter r collects the extras: a is 1 and r is (2 3).
        assertEquals("(1 (2 3))", eval("(define (f a . r) (list a r)) (f 1 2 3)"));
        // With no extra arguments, the rest parameter is the empty list.
        assertEquals("()", eval("(define (g . xs) xs) (g)"));
        assertEquals("y is not defined", error("(set! y 1)"));
    }

    @Test
    public void letEvaluatesItsValuesOutside() throws IOException {
        // The let values are evaluated outside the new bindings, so y gets the outer x, 1, and the
        // sum is 10 + 1 = 11.
        assertEquals("11", eval("(define x 1) (let ((x 10) (y x)) (+ x y))"));
    }

    @Test
    public void condChoosesTheFirstTrueClause() throws IOException {
        assertEquals("3", eval("(cond (#f 1) ((= 1 1) 2 3) (else 4))"));
        assertEquals("4", eval("(cond (#f 1) (else 4))"));
        // No clause chosen yields the unspecified value.
        assertEquals("", eval("(cond (#f 1) ((= 1 2) 2))"));
        // A clause with only a test returns the test's value, 5.
        assertEquals("5", eval("(cond (#f 1) ((+ 2 3)))"));
        // An else clause anywhere but last is rejected.
        assertEquals("else clauses can only be in the last position", error("(cond (else 1) (#t 2))"));
    }

    @Test
    public void closuresKeepTheirOwnFrames() throws IOException {
        // Each call to counter makes its own n, which the returned closure updates with set!.
        eval("(define (counter) (let ((n 0)) (lambda () (set! n (+ n 1)) n))) (define c (counter))");
        // c keeps its n between calls: two calls give 1, then 2.
        assertEquals("2", eval("(c) (c)"));
        // A second counter starts from its own n = 0.
        assertEquals("1", eval("(define d (counter)) (d)"));
    }

    @Test
    public void rejectsBadApplications() {
        assertEquals("Expected 1 arguments, got 0", error("((lambda (x) x))"));
        assertEquals("Expected at least 1 arguments, got 0", error("((lambda (x . r) x))"));
        assertEquals("5 is not a procedure", error("(5 1)"));
        // The empty list evaluated as an application has no operator.
        assertEquals("Application operator must have a procedure", error("()"));
        assertEquals("(car . 1) is not a proper list", error("(car . 1)"));
    }

    @Test
    public void keywordsComeBeforeVariables() throws IOException {
        // "if" as a keyword wins over the variable defined as 1, yet the variable still evaluates
        // to 1 where "if" appears as an operand.
        assertEquals("1", eval("(define if 1) (if #f 2 if)"));
    }

    @Test
    public void primitivesComputeOnIntegersAndLists() throws IOException {
        assertEquals("6", eval("(+ 1 2 3)"));
        assertEquals("1", eval("(*)"));
        assertEquals("-5", eval("(- 5)"));
        assertEquals("7", eval("(- 10 1 2)"));
        assertEquals("#t", eval("(< 1 2)"));
        assertEquals("(1 . 2)", eval("(cons 1 2)"));
        assertEquals("(2)", eval("(cdr (list 1 2))"));
        assertEquals("#t", eval("(null? (cdr '(1)))"));
        assertEquals("#t", eval("(eq? 'a (car '(a)))"));
        // Two quoted lists are separate pairs, so eq? is #f.
        assertEquals("#f", eval("(eq? '(1) '(1))"));
        assertEquals("#t", eval("(not #f)"));
    }

    @Test
    public void primitivesRejectArgumentsOfTheWrongKind() {
        assertEquals("a is not an integer", error("(+ 1 'a)"));
        assertEquals("\"s\" is not an integer", error("(< 1 \"s\")"));
        assertEquals("() is not a pair", error("(car '())"));
        assertEquals("5 is not a pair", error("(cdr 5)"));
        // Arity is checked before cons runs.
        assertEquals("Expected 2 arguments, got 1", error("(cons 1)"));
    }
}
