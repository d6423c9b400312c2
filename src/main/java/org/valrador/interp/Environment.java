package org.valrador.interp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.valrador.interp.values.Value;

/**
 * A frame of variables inside an enclosing frame; the global frame has none.
 */
public class Environment {

    private final Map<String, Value> variables = new HashMap<>();
    private final Environment enclosing;

    private Environment(Environment enclosing) {
        this.enclosing = enclosing;
    }

    static Environment newGlobal() {
        return new Environment(null);
    }

    public Value lookupVariable(String name) {
        return frameBinding(name).variables.get(name);
    }

    public void defineVariable(String name, Value value) {
        variables.put(name, value);
    }

    public void setVariable(String name, Value value) {
        frameBinding(name).variables.put(name, value);
    }

    /**
     * A new frame inside this one, binding each name to the value in the same place.
     */
    public Environment extend(List<String> names, LinkedList<Value> values) {
        Environment frame = new Environment(this);
        for (int i = 0; i < names.size(); i++) frame.defineVariable(names.get(i), values.get(i));
        return frame;
    }

    /**
     * The nearest frame that binds name.
     */
    private Environment frameBinding(String name) {
        for (Environment frame = this; frame != null; frame = frame.enclosing) {
            if (frame.variables.containsKey(name)) return frame;
        }
        throw Problem.unboundVariable(name);
    }
}
