/*
 * Fills a new global environment with integer, comparison and list procedures. define wraps each
 * lambda in a RuntimeValue.Procedure with its arity and rest flag. Procedure.apply checks the
 * argument count and packs any extra arguments into one list before the lambda runs. The lambdas
 * then read fixed arguments by position and the rest list from the last place. The helpers integer
 * and pair check an argument's kind and report a typeError naming the value by its syntax.
 */
package org.valrador.interp;

import java.util.LinkedList;
import java.util.function.Function;

import org.valrador.interp.values.CompoundDatum;
import org.valrador.interp.values.LexemeDatum;
import org.valrador.interp.values.RuntimeValue;
import org.valrador.interp.values.Value;

/**
 * The procedures bound in the global environment.
 */
public class Primitives {

    private Primitives() {
    }

    /**
     * A procedure with a rest parameter gets its extra arguments as one list in the last place,
     * so (list ...) returns that list as it is.
     */
    public static Environment newGlobalEnvironment() {
        Environment global = Environment.newGlobal();
        // With no arguments the rest list is empty and the sum stays 0; (+ 1 2 3) receives one
        // value, the list (1 2 3), and returns 6.
        define(global, "+", 0, true, args -> {
            long sum = 0;
            for (Value arg : elements(args.getLast())) sum += integer(arg);
            return LexemeDatum.newInteger(sum);
        });
        // An empty product is 1, so (*) returns 1; both sums and products follow Java long
        // arithmetic.
        define(global, "*", 0, true, args -> {
            long product = 1;
            for (Value arg : elements(args.getLast())) product *= integer(arg);
            return LexemeDatum.newInteger(product);
        });
        // One fixed argument and a rest list: (- 5) has an empty rest and negates to -5, and (- 10
        // 1 2) subtracts in order to 7.
        define(global, "-", 1, true, args -> {
            LinkedList<Value> rest = elements(args.getLast());
            if (rest.isEmpty()) return LexemeDatum.newInteger(-integer(args.getFirst()));
            long difference = integer(args.getFirst());
            for (Value arg : rest) difference -= integer(arg);
            return LexemeDatum.newInteger(difference);
        });
        define(global, "=", 2, false, args -> LexemeDatum.newBoolean(integer(args.get(0)) == integer(args.get(1))));
        define(global, "<", 2, false, args -> LexemeDatum.newBoolean(integer(args.get(0)) < integer(args.get(1))));
        define(global, ">", 2, false, args -> LexemeDatum.newBoolean(integer(args.get(0)) > integer(args.get(1))));
        define(global, "not", 1, false, args -> LexemeDatum.newBoolean(!args.getFirst().isTrue()));
        // Identity, not structure: symbols are shared per name so 'a matches (car '(a)), while two
        // quoted lists are separate pairs.
        define(global, "eq?", 2, false, args -> LexemeDatum.newBoolean(args.get(0) == args.get(1)));
        define(global, "cons", 2, false, args -> CompoundDatum.newPair(args.get(0), args.get(1)));
        define(global, "car", 1, false, args -> pair(args.getFirst()).getCar());
        define(global, "cdr", 1, false, args -> pair(args.getFirst()).getCdr());
        // With arity 0 and a rest, the only formal is the list of all arguments.
        define(global, "list", 0, true, args -> args.getFirst());
        // The empty list is one shared instance.
        define(global, "null?", 1, false, args -> LexemeDatum.newBoolean(args.getFirst() == CompoundDatum.newList()));
        return global;
    }

    private static void define(Environment environment, String name, int arity, boolean hasRest,
            Function<LinkedList<Value>, Value> body) {
        // The anonymous Procedure only forwards to the lambda; arity checking and rest packing
        // happen in Procedure.apply first.
        environment.defineVariable(name, new RuntimeValue.Procedure(arity, hasRest) {
            @Override
            public Value checkedApply(LinkedList<Value> args) {
                return body.apply(args);
            }
        });
    }

    private static LinkedList<Value> elements(Value list) {
        // The cast holds for rest lists, since Procedure.apply builds them with
        // CompoundDatum.newList.
        return ((CompoundDatum) list).asProperList();
    }

    private static long integer(Value value) {
        // The message uses the value's syntax, as in "a is not an integer" for a quoted symbol.
        if (!(value instanceof LexemeDatum.IntegerDatum)) throw Problem.typeError("%s is not an integer", value);
        return ((LexemeDatum.IntegerDatum) value).getValue();
    }

    private static CompoundDatum.Pair pair(Value value) {
        if (!(value instanceof CompoundDatum.Pair)) throw Problem.typeError("%s is not a pair", value);
        return (CompoundDatum.Pair) value;
    }
}
