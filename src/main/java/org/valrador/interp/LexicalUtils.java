/*
 * Character tests that TokenScanner applies to one-character strings, plus the punctuation and
 * character-name tables it reads from.
 */
package org.valrador.interp;

import java.util.Arrays;
import java.util.List;

/**
 * Tests on one-character strings as TokenScanner reads them. Each is false for "", which is how
 * the scanner sees end of input.
 */
public class LexicalUtils {

    /**
     * PUNCTUATION and PUNCTUATION_TYPES are parallel: the index of a character picks its type, so
     * "'" at index 2 gives QUOTE.
     */
    private static final String PUNCTUATION = "()'";
    private static final TokenType[] PUNCTUATION_TYPES = {
        TokenType.LEFT_PAREN, TokenType.RIGHT_PAREN, TokenType.QUOTE
    };
    private static final String SPECIAL_INITIALS = "!$%&*/:<=>?^_~";
    /**
     * These may follow an initial but are not initials themselves.
     */
    private static final String SPECIAL_SUBSEQUENTS = "+-.@";
    private static final List<String> CHARACTER_NAMES = Arrays.asList("#\\space", "#\\newline");

    private LexicalUtils() {
    }

    public static boolean isWhitespace(String s) {
        return s.length() == 1 && Character.isWhitespace(s.charAt(0));
    }

    public static boolean isDigit(String s) {
        return s.length() == 1 && s.charAt(0) >= '0' && s.charAt(0) <= '9';
    }

    public static boolean isInitial(String s) {
        return s.length() == 1 && (Character.isLetter(s.charAt(0)) || SPECIAL_INITIALS.contains(s));
    }

    public static boolean isSubsequent(String s) {
        // Every initial is also a subsequent, so the letters and SPECIAL_INITIALS count here too.
        return isInitial(s) || isDigit(s) || (s.length() == 1 && SPECIAL_SUBSEQUENTS.contains(s));
    }

    public static boolean isPunctuation(String s) {
        // The length check matters because contains would also accept "()" or "".
        return s.length() == 1 && PUNCTUATION.contains(s);
    }

    public static TokenType parsePunctuation(String s) {
        if (!isPunctuation(s)) throw Problem.internalError("Not punctuation: %s", s);
        return PUNCTUATION_TYPES[PUNCTUATION.indexOf(s)];
    }

    /**
     * Compares whole strings, not one character.
     */
    public static boolean isBoolean(String s) {
        return s.equals("#t") || s.equals("#f");
    }

    /**
     * Two-character escape sequences: a backslash followed by a quote or by a backslash.
     */
    public static boolean isEscapedStringElement(String s) {
        return s.equals("\\\"") || s.equals("\\\\");
    }

    /**
     * Each name includes its "#\" prefix.
     */
    public static List<String> getCharacterNames() {
        return CHARACTER_NAMES;
    }

    /**
     * How many characters after "#\" the longest name needs.
     */
    public static int getMaxCharacterLiteralLength() {
        int max = 0;
        // The 2 subtracted is the "#\" prefix, so "#\newline" (9 characters) gives 7.
        for (String name : CHARACTER_NAMES) max = Math.max(max, name.length() - 2);
        return max;
    }
}
