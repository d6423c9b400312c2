/*
 * Tests DatumParser through its printed syntax: parse reads every datum of a source, error runs
 * until the first EvaluationError and returns its message, and main is run over temporary files.
 */
package org.valrador.interp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.StringJoiner;

import org.junit.Test;
import org.valrador.interp.values.Datum;

public class DatumParserTest {

    /**
     * Datums are joined with " | " so the boundaries between top-level datums are visible.
     */
    private static String parse(String source) throws IOException {
        DatumParser parser = new DatumParser(new StringReader(source));
        StringJoiner datums = new StringJoiner(" | ");
        for (Datum datum = parser.nextDatum(); datum != null; datum = parser.nextDatum()) {
            datums.add(datum.toSyntaxString());
        }
        return datums.toString();
    }

    /**
     * assertThrows fails the test if the whole source parses without an EvaluationError.
     */
    private static String error(String source) {
        DatumParser parser = new DatumParser(new StringReader(source));
        return assertThrows(Problem.EvaluationError.class, () -> {
            while (parser.nextDatum() != null) { }
        }).getMessage();
    }

    @Test
    public void mainPrintsEachDatumAndGoesOnAfterASyntaxError() throws IOException {
        // main reports the stray ")" with file and line, then goes on to read 'c.
        assertEquals("(a b)\na.scm:2: Unexpected \")\"\n(quote c)\n", Programs.run(DatumParser::main, "(a  b)\n) 'c\n"));
    }

    @Test
    public void readsListsDottedListsAndQuotes() throws IOException {
        // Dotted forms whose tail is a proper list print as plain lists, and "+5" reads as 5.
        assertEquals("(1 . 2) | (1 2 3) | (a b) | (quote x) | (quote (1 (quote y))) | () | 5 | #t | \"s\" | #\\a",
                parse("(1 . 2) (1 2 . (3)) (a . (b . ())) 'x '(1 'y) () +5 #t \"s\" #\\a"));
    }

    @Test
    public void rejectsTokensOutOfPlace() {
        assertEquals("1: Unexpected \")\"", error(")"));
        assertEquals("1: Unexpected \".\"", error("( . a)"));
        assertEquals("1: Unexpected \")\"", error("(a . )"));
        assertEquals("1: Expected \")\" after the tail of a dotted list", error("(a . b c)"));
        // The error carries the EOF token's line, 3, after two newlines.
        assertEquals("3: Unexpected end of input", error("(a\n(b\n"));
        assertEquals("2: Unexpected end of input", error("'\n"));
    }

    @Test
    public void anErrorTokenIsASyntaxError() {
        assertEquals("1: Invalid character after \"#\": #q", error("(a #q)"));
    }
}
