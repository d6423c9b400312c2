/*
 * Evaluates Scheme data read by DatumParser against one global environment that Primitives builds
 * for each evaluator instance. A static block registers each special-form keyword with its
 * handler. evaluate sends symbols to variable lookup and non-empty lists either to a registered
 * special form or to procedure application. Non-list data other than symbols evaluate to
 * themselves. Handlers receive the whole form as a list, keyword first, and consume it from the
 * front with the next/match helpers, which raise invalid-expression problems on bad shape. define
 * and let are rewritten into lambda forms before evaluation, and Lambda closes over the
 * environment where it was created.
 */
package org.valrador.interp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.valrador.interp.values.CompoundDatum;
import org.valrador.interp.values.Datum;
import org.valrador.interp.values.LexemeDatum;
import org.valrador.interp.values.RuntimeValue;
import org.valrador.interp.values.Value;

public class SchemeEvaluator {

    static {
        // Keywords are looked up by symbol name before application is tried, so a variable with
        // one of these names cannot be called as a procedure in operator position.
        SpecialForm.define("quote", SchemeEvaluator::evaluateQuote);
        SpecialForm.define("set!", SchemeEvaluator::evaluateAssignment);
        SpecialForm.define("define", SchemeEvaluator::evaluateDefine);
        SpecialForm.define("let", SchemeEvaluator::evaluateLet);
        SpecialForm.define("lambda", SchemeEvaluator::evaluateLambda);
        SpecialForm.define("if", SchemeEvaluator::evaluateIf);
        SpecialForm.define("cond", SchemeEvaluator::evaluateCond);
        SpecialForm.define("begin", SchemeEvaluator::evaluateBegin);
    }

    public static void main(String[] args) {
        SchemeEvaluator evaluator = new SchemeEvaluator();
        for (String file : args) {
            try(BufferedReader reader = new BufferedReader(new FileReader(file));) {
                DatumParser parser = new DatumParser(reader);
                while (true) {
                    try {
                        // A null datum marks end of input and ends this file's loop; an evaluation
                        // error only skips the current datum and reading continues.
                        Datum datum = parser.nextDatum();
                        if (datum == null) break;
                        Value result = evaluator.evaluate(datum);
                        // Unspecified results such as those from define or set! are not echoed.
                        if (result.isSpecified()) System.out.printf("%s%n", result.toSyntaxString());
                    } catch (Problem.EvaluationError e) {
                        System.err.printf("%s:%s%n", file, e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Any other exception, including parse or I/O failure, abandons the rest of this
                // file and moves on to the next argument.
                System.err.printf("%s:%s%n", file, e.getMessage());
            }
        }
    }

    private final Environment environment = Primitives.newGlobalEnvironment();

    public Value evaluate(Datum datum) throws Problem {
        return evaluate(datum, environment);
    }

    /**
     * The empty list is rejected rather than self-evaluating because `()` here can only mean an
     * application with no operator.
     */
    private static Value evaluate(Datum datum, Environment environment) {
        if (datum.isSymbol()) {
            return environment.lookupVariable(datum.toString());
        } else if (datum.isEmptyList()) {
            throw Problem.invalidExpression("Application operator must have a procedure");
        } else if (datum.isPair()) {
            return evaluateNonEmptyListForm(datum, environment);
        } else {
            // Numbers, strings, booleans and other atoms are returned as the datum itself.
            return datum;
        }
    }

    /**
     * Evaluates in order and keeps only the last value; an empty body yields unspecified.
     */
    private static Value evaluateSequence(List<Datum> body, Environment environment) {
        Value result = RuntimeValue.newUnspecified();
        for (Datum datum : body) {
            result = evaluate(datum, environment);
        }
        return result;
    }

    private static Value evaluateNonEmptyListForm(Datum datum, Environment environment) {
        Value first = datum.getCar();
        if (first.isSymbol()) {
            SpecialForm specialForm = SpecialForm.lookup(first.toString());
            if (specialForm != null) return specialForm.evaluate(datum, environment);
        }
        return evaluateApplication(datum, environment);
    }

    private static Value evaluateApplication(Datum application, Environment environment) {
        // The operator is evaluated before the arguments, and arguments are evaluated left to
        // right.
        LinkedList<Datum> elements = matchList(application.asProperList(), Datum.class);
        Value procedure = evaluate(next(elements, Datum.class), environment);
        List<Value> args = new LinkedList<>();
        for (Datum arg : elements) args.add(evaluate(arg, environment));
        return procedure.apply(args);
    }

    private static Value evaluateQuote(LinkedList<Value> expression, Environment environment) {
        matchSymbol(expression, "quote");
        Value quoted = next(expression, Value.class);
        noExtras(expression, "quote");
        return quoted;
    }

    private static Value evaluateAssignment(LinkedList<Value> expression, Environment environment) {
        matchSymbol(expression, "set!");
        LexemeDatum.SymbolDatum name = next(expression, LexemeDatum.SymbolDatum.class);
        Value value = evaluate(next(expression, Datum.class), environment);
        noExtras(expression, "set!");
        environment.setVariable(name.toString(), value);
        return RuntimeValue.newUnspecified();
    }

    /**
     * Accepts `(define name expr)` or the procedure shorthand `(define (name . formals) body...)`,
     * which becomes a lambda: for example `(define (f x) (g x) x)` turns into `(lambda (x) (begin
     * (g x) x))` before it is evaluated and bound.
     */
    private static Value evaluateDefine(LinkedList<Value> definition, Environment environment) {
        matchSymbol(definition, "define");
        LexemeDatum.SymbolDatum name;
        Datum value;
        if (nextIs(definition, LexemeDatum.SymbolDatum.class)) {
            name = next(definition, LexemeDatum.SymbolDatum.class);
            value = next(definition, Datum.class);
            noExtras(definition, "define");
        } else {
            CompoundDatum.Pair nameFormals = next(definition, CompoundDatum.Pair.class);
            name = match(nameFormals.getCar(), LexemeDatum.SymbolDatum.class);
            // formals is whatever follows the name, so `(define (f . args) ...)` passes the bare
            // symbol args and builds a variadic lambda.
            Datum formals = match(nameFormals.getCdr(), Datum.class);
            Datum body = expressionListToBody(definition);
            value = CompoundDatum.newList(LexemeDatum.newSymbol("lambda"), formals, body);
        }
        Value defined = evaluate(value, environment);
        environment.defineVariable(name.toString(), defined);
        return RuntimeValue.newUnspecified();
    }

    /**
     * Several expressions become (begin e1 e2 ...). A single expression is returned unwrapped.
     * None is an evaluation error.
     */
    private static Datum expressionListToBody(LinkedList<Value> expressions) {
        // Copies into a fresh list so prepending `begin` does not disturb the caller's list.
        LinkedList<Datum> expressionList = new LinkedList<>(matchList(expressions, Datum.class));
        assertCondition(expressionList.size() > 0, "body cannot be empty");
        Datum body;
        if (expressionList.size() > 1) {
            expressionList.addFirst(LexemeDatum.newSymbol("begin"));
            body = CompoundDatum.newList(expressionList);
        } else {
            body = expressionList.removeFirst();
        }
        return body;
    }

    /**
     * Rewrites `(let ((x 1) (y 2)) body...)` as `((lambda (x y) body) 1 2)`, so the init
     * expressions are evaluated in the outer environment and none of them can see the new
     * bindings.
     */
    private static Value evaluateLet(LinkedList<Value> bindingsAndBody, Environment environment) {
        matchSymbol(bindingsAndBody, "let");
        LinkedList<LexemeDatum.SymbolDatum> formals = new LinkedList<>();
        LinkedList<Datum> values = new LinkedList<>();
        getLetVariablesAndValues(next(bindingsAndBody, CompoundDatum.class), formals, values);
        Datum body = expressionListToBody(bindingsAndBody);
        Datum lambda = CompoundDatum.newList(
                LexemeDatum.newSymbol("lambda"),
                CompoundDatum.newList(formals),
                body
        );
        List<Datum> lambdaAndArgs = new LinkedList<>();
        lambdaAndArgs.add(lambda);
        lambdaAndArgs.addAll(values);
        return evaluate(CompoundDatum.newList(lambdaAndArgs), environment);
    }

    private static void getLetVariablesAndValues(
            CompoundDatum variables,
            List<LexemeDatum.SymbolDatum> symbols,
            List<Datum> values
    ) {
        // Each binding must be a pair whose car is a symbol and whose cdr is a pair; only the car
        // of that tail is taken as the value expression.
        for (CompoundDatum.Pair pair : matchList(variables.asProperList(), CompoundDatum.Pair.class)) {
            LexemeDatum.SymbolDatum name = match(pair.getCar(), LexemeDatum.SymbolDatum.class);
            CompoundDatum.Pair nameAndValue = match(pair.getCdr(), CompoundDatum.Pair.class);
            Datum value = match(nameAndValue.getCar(), Datum.class);
            symbols.add(name);
            values.add(value);
        }
    }

    private static Value evaluateIf(LinkedList<Value> ifExpression, Environment environment) {
        matchSymbol(ifExpression, "if");
        Value test = evaluate(next(ifExpression, Datum.class), environment);
        Datum consequent = next(ifExpression, Datum.class);
        // A missing alternative is allowed; a false test then returns unspecified instead of
        // evaluating anything.
        Datum alternative = ifExpression.isEmpty() ? null : next(ifExpression, Datum.class);
        noExtras(ifExpression, "if");
        Datum chosen = test.isTrue() ? consequent : alternative;
        return chosen == null ? RuntimeValue.newUnspecified() : evaluate(chosen, environment);
    }

    /**
     * Clauses are tried in order and the first whose test is true wins. A clause with only a test
     * returns the test's value, and `else` must be the last clause. If nothing matches, the result
     * is unspecified.
     */
    private static Value evaluateCond(LinkedList<Value> clauses, Environment environment) {
        matchSymbol(clauses, "cond");
        List<Datum> body = null;
        while (nextIs(clauses, CompoundDatum.Pair.class)) {
            // body is filled before the test runs so an `else` clause can break out with its
            // expressions already in hand.
            LinkedList<Value> clause = next(clauses, CompoundDatum.Pair.class).asProperList();
            Datum test = next(clause, Datum.class);
            body = matchList(clause, Datum.class);
            if (testSymbol(test, "else")) {
                if (clauses.size() > 0) throw Problem.invalidExpression("else clauses can only be in the last position");
                break;
            }
            Value testResult = evaluate(test, environment);
            // Clearing body here keeps a failed last clause from being evaluated after the loop
            // ends.
            if (!testResult.isTrue()) { body = null; continue; }
            if (body.size() == 0) return testResult;
            break;
        }
        return body == null ? RuntimeValue.newUnspecified() : evaluateSequence(body, environment);
    }

    private static Value evaluateBegin(LinkedList<Value> expressions, Environment environment) {
        matchSymbol(expressions, "begin");
        List<Datum> body = matchList(expressions, Datum.class);
        return evaluateSequence(body, environment);
    }

    /**
     * Formals may be a lone symbol that collects all arguments, a proper list, or an improper list
     * ending in a rest symbol. For `(lambda (a b . c) ...)` names become [a, b, c] with hasRest
     * true, which Lambda turns into two required arguments.
     */
    private static Value evaluateLambda(LinkedList<Value> lambdaDefinition, Environment environment) {
        matchSymbol(lambdaDefinition, "lambda");

        List<Value> formals = new ArrayList<>();
        boolean hasRest;
        if (nextIs(lambdaDefinition, LexemeDatum.SymbolDatum.class)) {
            formals.add(next(lambdaDefinition, LexemeDatum.SymbolDatum.class));
            hasRest = true;
        } else {
            // asImproperList fills formals and returns whether the list had a non-empty tail,
            // which becomes the rest parameter.
            hasRest = next(lambdaDefinition, CompoundDatum.class).asImproperList(formals);
        }

        List<String> names = new ArrayList<>();
        for (Value formal : formals) {
            LexemeDatum.SymbolDatum name = match(formal, LexemeDatum.SymbolDatum.class);
            if (name == null) throw Problem.invalidExpression("not an identifier: %s", formal);
            names.add(name.toString());
        }

        List<Datum> body = matchList(lambdaDefinition, Datum.class);
        assertCondition(body.size() > 0, "lambda body cannot be empty");

        return newLambda(names, hasRest, body, environment);
    }

    private static Value newLambda(List<String> formals, boolean hasRest, List<Datum> body, Environment scope) {
        return new Lambda(formals, hasRest, body, scope);
    }

    /**
     * A user-defined procedure that captures its defining environment. Each call extends that
     * captured scope rather than the caller's, which gives lexical scoping.
     */
    private static class Lambda extends RuntimeValue.Procedure {

        private List<String> formals;
        private List<Datum> body;
        private Environment scope;

        public Lambda(
                List<String> formals,
                boolean hasRest,
                List<Datum> body,
                Environment scope
        ) {
            // The superclass receives the count of required arguments, excluding the rest name,
            // together with the rest flag.
            super(formals.size() - (hasRest ? 1 : 0), hasRest);
            this.formals = formals;
            this.body = body;
            this.scope = scope;
        }

        @Override
        public Value checkedApply(LinkedList<Value> args) {
            // The rest name, if any, is the last of formals, so extend receives it in the same
            // position it had in the lambda list.
            Environment applicationScope = scope.extend(formals, args);
            return evaluateSequence(body, applicationScope);
        }
    }

    private static void matchSymbol(LinkedList<Value> datum, String name) {
        if (datum.isEmpty()) throw Problem.invalidExpression("Incomplete expression");
        assertCondition(testSymbol(datum.remove(), name), "Expected %s", name);
    }

    private static boolean testSymbol(Value value, String symbol) {
        // Compares by identity, which only matches if newSymbol yields the same object for equal
        // names.
        return value == LexemeDatum.newSymbol(symbol);
    }

    private static void noExtras(LinkedList<Value> rest, String name) {
        assertCondition(rest.isEmpty(), "Extra expression in %s", name);
    }

    private static boolean nextIs(LinkedList<Value> datum, Class<?> type) {
        if (datum.isEmpty()) return false;
        return type.isInstance(datum.peek());
    }

    /**
     * Removes and type-checks the head of the list, failing with an incomplete-expression problem
     * when the form ran out of elements.
     */
    private static<T extends Value> T next(LinkedList<? extends Value> datum, Class<T> type) {
        if (datum.isEmpty()) throw Problem.invalidExpression("Incomplete expression");
        return match(datum.remove(), type);
    }

    /**
     * On mismatch the message names the offending value, its runtime class and the expected class.
     */
    private static<T extends Value> T match(Value value, Class<T> type) {
        assertCondition(
                type.isInstance(value),
                "%s: %s is not a %s",
                value,
                value.getClass().toGenericString(),
                type.toGenericString()
        );
        return type.cast(value);
    }

    private static <T extends Value> LinkedList<T> matchList(List<? extends Value> datum, Class<T> type) {
        LinkedList<T> matched = new LinkedList<>();
        for (Value element : datum) {
            matched.add(match(element, type));
        }
        return matched;
    }

    private static void assertCondition(boolean condition, String message, Object... args) {
        if (!condition) throw Problem.invalidExpression(message, args);
    }
}
