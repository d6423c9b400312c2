package org.valrador.interp.values;

import java.util.LinkedList;
import java.util.List;

import org.valrador.interp.Problem;

/**
 * Values made only while running: the unspecified value and procedures.
 */
public abstract class RuntimeValue extends Value {

    private static final RuntimeValue UNSPECIFIED = new RuntimeValue() {
        @Override
        public boolean isSpecified() {
            return false;
        }

        @Override
        public String toSyntaxString() {
            return "#<unspecified>";
        }
    };

    private RuntimeValue() {
    }

    public static RuntimeValue newUnspecified() {
        return UNSPECIFIED;
    }

    /**
     * Takes exactly arity arguments, or at least arity when hasRest. checkedApply gets one value
     * per formal: with hasRest, the extra arguments come as one list in the last place.
     */
    public static abstract class Procedure extends RuntimeValue {

        private final int arity;
        private final boolean hasRest;

        protected Procedure(int arity, boolean hasRest) {
            this.arity = arity;
            this.hasRest = hasRest;
        }

        @Override
        public Value apply(List<Value> args) {
            if (hasRest ? args.size() < arity : args.size() != arity) {
                throw Problem.argumentError("Expected %s%d arguments, got %d",
                        hasRest ? "at least " : "", arity, args.size());
            }
            LinkedList<Value> formals = new LinkedList<>(args.subList(0, arity));
            if (hasRest) formals.add(CompoundDatum.newList(args.subList(arity, args.size())));
            return checkedApply(formals);
        }

        public abstract Value checkedApply(LinkedList<Value> args);

        @Override
        public String toSyntaxString() {
            return "#<procedure>";
        }
    }
}
