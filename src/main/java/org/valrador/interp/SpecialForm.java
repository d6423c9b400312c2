package org.valrador.interp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BiFunction;

import org.valrador.interp.values.Datum;
import org.valrador.interp.values.Value;

/**
 * The keyword table. A handler gets the form's elements, keyword first, and consumes them.
 */
public class SpecialForm {

    private static final Map<String, SpecialForm> KEYWORDS = new HashMap<>();

    private final BiFunction<LinkedList<Value>, Environment, Value> handler;

    private SpecialForm(BiFunction<LinkedList<Value>, Environment, Value> handler) {
        this.handler = handler;
    }

    public static void define(String keyword, BiFunction<LinkedList<Value>, Environment, Value> handler) {
        KEYWORDS.put(keyword, new SpecialForm(handler));
    }

    /**
     * Null for a name that is no keyword.
     */
    public static SpecialForm lookup(String keyword) {
        return KEYWORDS.get(keyword);
    }

    public Value evaluate(Datum form, Environment environment) {
        return handler.apply(form.asProperList(), environment);
    }
}
