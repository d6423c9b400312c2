package org.valrador.interp;

/**
 * A token with its text as written and the line it was read on. Only ERROR tokens carry a
 * message.
 */
public class Lexeme {

    private final TokenType type;
    private final String text;
    private final String message;
    private final int lineNumber;

    public Lexeme(TokenType type, String text, int lineNumber) {
        this(type, text, null, lineNumber);
    }

    public Lexeme(TokenType type, String text, String message, int lineNumber) {
        this.type = type;
        this.text = text;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    public TokenType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getMessage() {
        return message;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isNoneOf(TokenType... types) {
        for (TokenType other : types) {
            if (type == other) return false;
        }
        return true;
    }

    /**
     * The kind, then the text unless it is empty (as for EOF), then an ERROR token's message.
     */
    @Override
    public String toString() {
        String result = text.isEmpty() ? type.toString() : type + " " + text;
        return message == null ? result : result + ": " + message;
    }
}
