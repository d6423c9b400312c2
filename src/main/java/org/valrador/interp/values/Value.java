package org.valrador.interp.values;

import java.util.List;

import org.valrador.interp.Problem;

/**
 * What evaluation yields. Every value is specified and true unless a subclass says otherwise.
 */
public abstract class Value {

    public boolean isSpecified() {
        return true;
    }

    /**
     * Only #f is false.
     */
    public boolean isTrue() {
        return true;
    }

    public boolean isSymbol() {
        return false;
    }

    public abstract String toSyntaxString();

    public Value apply(List<Value> args) {
        throw Problem.typeError("%s is not a procedure", this);
    }

    /**
     * A symbol's name, since its syntax is its name; SchemeEvaluator looks variables up by it.
     */
    @Override
    public String toString() {
        return toSyntaxString();
    }
}
