/*
 * Tests TokenScanner by listing every token as "line token" up to and including EOF, and by
 * running main over temporary files. The cases cover each token kind, signed numbers against
 * symbols, character names, string escapes, comments, line counting and recovery after lexical
 * errors.
 */
package org.valrador.interp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.StringJoiner;

import org.junit.Test;

public class TokenScannerTest {

    /**
     * Each token as "line token", up to and including EOF.
     */
    private static String scan(String source) throws IOException {
        // TokenScanner is given the source through a StringReader, with no file.
        TokenScanner scanner = new TokenScanner(new StringReader(source));
        StringJoiner tokens = new StringJoiner(" | ");
        Lexeme token;
        // A do-while adds the EOF token before stopping, so every expected string ends with it.
        do {
            token = scanner.nextToken();
            tokens.add(token.getLineNumber() + " " + token);
        } while (token.isNoneOf(TokenType.EOF));
        return tokens.toString();
    }

    @Test
    public void mainPrintsTheTokensOfEachFile() throws IOException {
        assertEquals("a.scm:01: LEFT_PAREN (\na.scm:01: SYMBOL f\na.scm:01: RIGHT_PAREN )\na.scm:02: EOF\n"
                + "b.scm:01: ERROR @: Unexpected character: \"@\"\nb.scm:02: NUMBER 7\nb.scm:02: EOF\n",
                Programs.run(TokenScanner::main, "(f)\n", "@ skipped\n7"));
    }

    @Test
    public void scansEachKindOfToken() throws IOException {
        assertEquals("1 LEFT_PAREN ( | 1 SYMBOL a | 1 DOT . | 1 NUMBER 42 | 1 RIGHT_PAREN ) | 1 QUOTE ' "
                + "| 1 BOOLEAN #t | 1 BOOLEAN #f | 1 STRING \"s\" | 1 CHARACTER #\\a | 2 EOF",
                scan("(a . 42)'#t #f \"s\" #\\a\n"));
    }

    @Test
    public void tellsSignedNumbersFromSymbols() throws IOException {
        // A sign followed by a digit starts a number; a lone sign, "->x", "..." and words with "."
        // or "->" inside are symbols.
        assertEquals("1 NUMBER -12 | 1 NUMBER +3 | 1 SYMBOL - | 1 SYMBOL + | 1 SYMBOL ->x | 1 SYMBOL ... "
                + "| 1 SYMBOL a.b | 1 SYMBOL list->vector | 2 EOF",
                scan("-12 +3 - + ->x ... a.b list->vector\n"));
    }

    @Test
    public void readsNamedAndPlainCharacters() throws IOException {
        // Named characters are read whole, a single character after "#\" is plain, and "#\(" is a
        // character rather than punctuation.
        assertEquals("1 CHARACTER #\\space | 1 CHARACTER #\\newline | 1 CHARACTER #\\s | 1 SYMBOL x "
                + "| 1 CHARACTER #\\( | 2 EOF",
                scan("#\\space #\\newline #\\s x #\\(\n"));
    }

    @Test
    public void keepsStringEscapesAsWritten() throws IOException {
        // Escaped quotes and backslashes stay in the STRING text as written.
        assertEquals("1 STRING \"a\\\"b\\\\c\" | 2 EOF", scan("\"a\\\"b\\\\c\"\n"));
    }

    @Test
    public void reportsLexicalErrorsAndGoesOnAtTheNextLine() throws IOException {
        assertEquals("1 ERROR \"a: Invalid string escape: \"\\n\" | 2 SYMBOL y | 3 EOF", scan("\"a\\nb\" x\ny\n"));
        assertEquals("2 ERROR \"abc\n: Unterminated string | 2 EOF", scan("\"abc\n"));
        assertEquals("1 ERROR #q: Invalid character after \"#\": #q | 2 SYMBOL ok | 3 EOF", scan("#q rest\nok\n"));
        assertEquals("1 ERROR #\\: Invalid character after \"#\": #\\ | 1 EOF", scan("#\\"));
    }

    @Test
    public void skipsCommentsAndCountsLines() throws IOException {
        assertEquals("2 SYMBOL x | 3 SYMBOL y | 5 STRING \"a\nb\" | 5 SYMBOL c | 6 EOF",
                scan("; note (\nx ; more\ny\n\"a\nb\" c\n"));
    }
}
