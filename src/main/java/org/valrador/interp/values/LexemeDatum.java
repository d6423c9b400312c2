package org.valrador.interp.values;

import java.util.HashMap;
import java.util.Map;

/**
 * The atoms a lexeme gives: symbols, integers, booleans, characters and strings. Each prints as
 * written.
 */
public class LexemeDatum extends Datum {

    private static final Map<String, SymbolDatum> SYMBOLS = new HashMap<>();
    private static final LexemeDatum TRUE = new LexemeDatum("#t");
    private static final LexemeDatum FALSE = new LexemeDatum("#f");

    private final String text;

    private LexemeDatum(String text) {
        this.text = text;
    }

    /**
     * One shared instance per name, so symbols compare with ==.
     */
    public static SymbolDatum newSymbol(String name) {
        return SYMBOLS.computeIfAbsent(name, SymbolDatum::new);
    }

    public static IntegerDatum newInteger(long value) {
        return new IntegerDatum(value);
    }

    public static LexemeDatum newBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * Characters and strings keep their written form, quotes and escapes included.
     */
    public static LexemeDatum newLiteral(String text) {
        return new LexemeDatum(text);
    }

    @Override
    public boolean isTrue() {
        return this != FALSE;
    }

    @Override
    public String toSyntaxString() {
        return text;
    }

    public static final class SymbolDatum extends LexemeDatum {
        private SymbolDatum(String name) {
            super(name);
        }

        @Override
        public boolean isSymbol() {
            return true;
        }
    }

    public static final class IntegerDatum extends LexemeDatum {
        private final long value;

        private IntegerDatum(long value) {
            super(Long.toString(value));
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
