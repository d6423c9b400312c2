/*
 * Represents lists as one shared empty list plus immutable pairs. newList conses from the last
 * element forward. asImproperList walks the cdr chain and adds a final non-empty tail.
 * asProperList and toSyntaxString both build on that walk. Tests for the empty list use ==, which
 * works only because EMPTY_LIST is the sole EmptyList instance.
 */
package org.valrador.interp.values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.valrador.interp.Problem;

/**
 * Lists: the empty list, one shared instance, and pairs.
 */
public abstract class CompoundDatum extends Datum {

    /**
     * The only empty list; asImproperList and the null? primitive compare against it with ==.
     */
    private static final CompoundDatum EMPTY_LIST = new EmptyList();

    /**
     * A private constructor keeps subclasses to the nested EmptyList and Pair.
     */
    private CompoundDatum() {
    }

    public static CompoundDatum newList(Value... elements) {
        return newList(Arrays.asList(elements));
    }

    public static CompoundDatum newList(List<? extends Value> elements) {
        CompoundDatum list = EMPTY_LIST;
        // Walking backwards lets each new pair take the list built so far as its cdr: [a, b] gives
        // (b . ()) then (a . (b)).
        for (ListIterator<? extends Value> it = elements.listIterator(elements.size()); it.hasPrevious(); ) {
            list = newPair(it.previous(), list);
        }
        return list;
    }

    public static Pair newPair(Value car, Value cdr) {
        return new Pair(car, cdr);
    }

    @Override
    public LinkedList<Value> asProperList() {
        LinkedList<Value> elements = new LinkedList<>();
        // A dotted list fails here, so "(car . 1)" reports "(car . 1) is not a proper list".
        if (asImproperList(elements)) throw Problem.invalidExpression("%s is not a proper list", this);
        return elements;
    }

    /**
     * Adds each element to into, then the tail when it is not the empty list, as in (a b . c);
     * returns whether there was such a tail.
     */
    public boolean asImproperList(List<Value> into) {
        Value rest = this;
        while (rest instanceof Pair) {
            into.add(((Pair) rest).car);
            rest = ((Pair) rest).cdr;
        }
        // Any non-pair end other than the empty list is the tail, as 3 in (1 2 . 3).
        if (rest == EMPTY_LIST) return false;
        into.add(rest);
        return true;
    }

    private static final class EmptyList extends CompoundDatum {
        @Override
        public boolean isEmptyList() {
            return true;
        }

        @Override
        public String toSyntaxString() {
            return "()";
        }
    }

    public static final class Pair extends CompoundDatum {

        private final Value car;
        private final Value cdr;

        private Pair(Value car, Value cdr) {
            this.car = car;
            this.cdr = cdr;
        }

        @Override
        public boolean isPair() {
            return true;
        }

        @Override
        public Value getCar() {
            return car;
        }

        public Value getCdr() {
            return cdr;
        }

        /**
         * (1 2 3), or (1 2 . 3) when the last cdr is not the empty list.
         */
        @Override
        public String toSyntaxString() {
            List<Value> elements = new ArrayList<>();
            boolean hasTail = asImproperList(elements);
            StringBuilder builder = new StringBuilder("(");
            for (int i = 0; i < elements.size(); i++) {
                // With a tail, the last element is preceded by " . ", so [1, 2, 3] prints as "(1 2
                // . 3)".
                if (i > 0) builder.append(hasTail && i == elements.size() - 1 ? " . " : " ");
                builder.append(elements.get(i).toSyntaxString());
            }
            return builder.append(")").toString();
        }
    }
}
