package org.valrador.interp;

/**
 * The kinds of token TokenScanner returns. LEFT_PAREN, RIGHT_PAREN and QUOTE are the punctuation
 * that LexicalUtils.parsePunctuation maps from "(", ")" and "'".
 */
public enum TokenType {
    EOF, SYMBOL, DOT, BOOLEAN, CHARACTER, STRING, NUMBER, ERROR, LEFT_PAREN, RIGHT_PAREN, QUOTE
}
