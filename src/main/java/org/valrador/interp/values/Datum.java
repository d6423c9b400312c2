package org.valrador.interp.values;

import java.util.LinkedList;

import org.valrador.interp.Problem;

/**
 * A value that programs are made of: what DatumParser reads and SchemeEvaluator evaluates.
 */
public abstract class Datum extends Value {

    public boolean isEmptyList() {
        return false;
    }

    public boolean isPair() {
        return false;
    }

    public Value getCar() {
        throw Problem.typeError("%s is not a pair", this);
    }

    /**
     * A new list of a proper list's elements.
     */
    public LinkedList<Value> asProperList() {
        throw Problem.invalidExpression("%s is not a proper list", this);
    }
}
