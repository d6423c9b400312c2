/*
 * Turns a character stream into Lexemes one at a time, tagged with a token type and the line on
 * which reading stopped. nextToken skips whitespace and `;` comments to end of line, then picks a
 * branch from the first character. Multi-character tokens are extended with one-character peeks
 * through mark and reset, so a lookahead that fails is never consumed. A lexical error yields an
 * ERROR lexeme and discards the rest of its line, so scanning resumes on the next line.
 */
package org.valrador.interp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.function.Predicate;

public class TokenScanner {

    /**
     * Prints each token with its file name and two-digit line number until the EOF token is
     * printed.
     */
    public static void main(String[] args) {
        for (String file : args) {
            try(BufferedReader reader = new BufferedReader(new FileReader(file));) {
                TokenScanner scanner = new TokenScanner(reader);
                Lexeme result;
                do {
                    result = scanner.nextToken();
                    System.out.printf("%s:%02d: %s%n", file, result.getLineNumber(), result);
                } while (result.isNoneOf(TokenType.EOF));
            } catch (Exception e) {
                System.err.printf("TokenScanner: %s%n", e.getMessage());
                e.printStackTrace(System.err);
            }
        }
    }

    private final LineNumberReader reader;

    public TokenScanner(Reader reader) {
        this.reader = new LineNumberReader(reader);
        // Starts counting at 1 so reported line numbers are one-based.
        this.reader.setLineNumber(1);
    }

    public Lexeme nextToken() throws IOException {
        String next = readNext(1);
        while (LexicalUtils.isWhitespace(next) || next.equals(";")) {
            if (next.equals(";")) reader.readLine();
            next = readNext(1);
        }
        if (next.isEmpty()) {
            return result(TokenType.EOF, "");
        } else if (next.equals(".")) {
            // A dot followed by two more dots is the ellipsis symbol; any other dot is the pair
            // separator.
            String maybeDotDot = peekNext(2);
            if (maybeDotDot.equals("..")) {
                match(maybeDotDot);
                return result(TokenType.SYMBOL, "...");
            } else {
                return result(TokenType.DOT, ".");
            }
        } else if (next.equals("#")) {
            String lexeme = next + readNext(1);
            if (LexicalUtils.isBoolean(lexeme)) {
                return result(TokenType.BOOLEAN, lexeme);
            }
            if (lexeme.equals("#\\")) {
                // Peeks far enough for the longest named character and compares each name, which
                // includes the `#\` prefix, against the peeked text. Only the part after `#\` is
                // then skipped, since `#\` itself has already been read.
                String charCandidate = lexeme + peekNext(LexicalUtils.getMaxCharacterLiteralLength());
                for (String charName : LexicalUtils.getCharacterNames()) {
                    if (charCandidate.startsWith(charName)) {
                        match(charName.substring(lexeme.length()));
                        return result(TokenType.CHARACTER, charName);
                    }
                }
                // Otherwise any single character, including a space or parenthesis, forms the
                // literal; hitting end of input here falls through to the error.
                String anyChar = readNext(1);
                if (anyChar.length() == 1) {
                    return result(TokenType.CHARACTER, lexeme + anyChar);
                }
            }
            return error(lexeme, "Invalid character after \"#\": %s", lexeme);
        } else if (next.equals("\"")) {
            boolean terminated = false;
            String invalidEscape = null;
            String word = next;
            next = readNext(1);
            while (!next.isEmpty()) {
                if (next.equals("\"")) {
                    terminated = true;
                    break;
                }
                if (next.equals("\\")) {
                    String escape = "\\" + readNext(1);
                    if (!LexicalUtils.isEscapedStringElement(escape)) {
                        invalidEscape = escape;
                        break;
                    }
                    // Escapes are kept as written, backslash included, rather than decoded.
                    word += escape;
                } else {
                    word += next;
                }
                next = readNext(1);
            }
            if (invalidEscape != null) return error(word, "Invalid string escape: \"%s\"", invalidEscape);
            // The returned lexeme includes both quote marks, since next holds the closing quote
            // here.
            if (terminated) return result(TokenType.STRING, word + next);
            return error(word, "Unterminated string");
        } else if (LexicalUtils.isPunctuation(next)) {
            return result(LexicalUtils.parsePunctuation(next), next);
        } else if (LexicalUtils.isInitial(next)) {
            String symbol = appendRest(next, LexicalUtils::isSubsequent);
            return result(TokenType.SYMBOL, symbol);
        } else if (next.equals("-") || next.equals("+")) {
            String unaryOperator = next;
            String lookAhead = peekNext(1);
            if (LexicalUtils.isDigit(lookAhead)) {
                String number = appendRest(unaryOperator, LexicalUtils::isDigit);
                return result(TokenType.NUMBER, number);
            } else if (unaryOperator.equals("-") && lookAhead.equals(">")) {
                String symbol = appendRest(unaryOperator, LexicalUtils::isSubsequent);
                return result(TokenType.SYMBOL, symbol);
            } else {
                return result(TokenType.SYMBOL, unaryOperator);
            }
        } else if (LexicalUtils.isDigit(next)) {
            String number = appendRest(next, LexicalUtils::isDigit);
            return result(TokenType.NUMBER, number);
        } else {
            return error(next, "Unexpected character: \"%s\"", next);
        }
    }

    private String appendRest(String next, Predicate<String> mustSatisfy) throws IOException {
        return appendRest(next, mustSatisfy, Integer.MAX_VALUE);
    }

    private String appendRest(String next, Predicate<String> mustSatisfy, int numberOfChars) throws IOException {
        String lookAhead = peekNext(1);
        // The predicate is tested before the counter is decremented, so at most numberOfChars
        // characters are appended; the end-of-input empty string must fail the predicate to stop
        // the loop.
        while (mustSatisfy.test(lookAhead) && numberOfChars-- > 0) {
            next += lookAhead;
            match(lookAhead);
            lookAhead = peekNext(1);
        }
        return next;
    }

    private String peekNext(int size) throws IOException {
        // The limit is one larger than what is read so the mark stays valid for reset.
        reader.mark(size + 1);
        String next = readNext(size);
        reader.reset();
        return next;
    }

    private String readNext(int size) throws IOException {
        char[] buffer = new char[size];
        int read = reader.read(buffer, 0, buffer.length);
        // A short read can return fewer than size characters; end of input gives the empty string,
        // which callers treat as EOF.
        return read >= 1 ? new String(buffer, 0, read) : "";
    }

    private void match(String next) throws IOException {
        reader.skip(next.length());
    }

    private Lexeme result(TokenType tokenType, String lexeme) {
        int lineNumber = reader.getLineNumber();
        return new Lexeme(tokenType, lexeme, lineNumber);
    }

    private Lexeme error(String lexeme, String format, Object... args) throws IOException {
        String message = String.format(format, args);
        // The line number is captured before readLine moves past the rest of the line.
        int lineNumber = reader.getLineNumber();
        reader.readLine();
        return new Lexeme(TokenType.ERROR, lexeme, message, lineNumber);
    }
}
