/*
 * Turns the tokens of a TokenScanner into datums, one top-level datum per nextDatum call.
 * nextDatum takes a token and hands it to parseDatum, which switches on its type. It recurses into
 * parseListRest for "(" and into itself for a quote, so nesting is handled by the Java call stack.
 * Every method pulls from the same scanner in order, so whatever a thrown error leaves unread is
 * where the next call starts. main prints each datum of each named file.
 */
package org.valrador.interp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.valrador.interp.values.CompoundDatum;
import org.valrador.interp.values.Datum;
import org.valrador.interp.values.LexemeDatum;

/**
 * Reads datums from the tokens of a TokenScanner. After a syntax error, parsing goes on from the
 * token after the one that was out of place.
 */
public class DatumParser {

    /**
     * An EvaluationError ends only the current datum: the message is printed with the file name
     * and the loop keeps the same parser. Any other exception, such as a file that cannot be
     * opened, ends that file and moves to the next.
     */
    public static void main(String[] args) {
        for (String file : args) {
            try(BufferedReader reader = new BufferedReader(new FileReader(file));) {
                DatumParser parser = new DatumParser(reader);
                while (true) {
                    try {
                        Datum datum = parser.nextDatum();
                        if (datum == null) break;
                        System.out.printf("%s%n", datum.toSyntaxString());
                    } catch (Problem.EvaluationError e) {
                        System.err.printf("%s:%s%n", file, e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Reached for failures outside EvaluationError, including an IOException from the
                // reader.
                System.err.printf("%s:%s%n", file, e.getMessage());
            }
        }
    }

    private final TokenScanner scanner;

    public DatumParser(Reader reader) {
        this.scanner = new TokenScanner(reader);
    }

    /**
     * Null at end of input.
     */
    public Datum nextDatum() throws IOException {
        Lexeme token = scanner.nextToken();
        // The EOF check lives here so end of input between datums returns null, while EOF inside a
        // datum reaches parseDatum and throws.
        return token.isNoneOf(TokenType.EOF) ? parseDatum(token) : null;
    }

    private Datum parseDatum(Lexeme token) throws IOException {
        switch (token.getType()) {
        case ERROR:
            throw Problem.invalidToken(token);
        case EOF:
            throw Problem.noMatch(token, "Unexpected end of input");
        case RIGHT_PAREN:
        case DOT:
            throw Problem.noMatch(token, "Unexpected \"%s\"", token.getText());
        case LEFT_PAREN:
            return parseListRest();
        case QUOTE:
            // 'x becomes the list (quote x), and the quoted datum starts at the next token, so '(1
            // 'y) nests to (quote (1 (quote y))).
            return CompoundDatum.newList(LexemeDatum.newSymbol("quote"), parseDatum(scanner.nextToken()));
        case SYMBOL:
            return LexemeDatum.newSymbol(token.getText());
        case NUMBER:
            // Long.parseLong accepts a leading sign, so "+5" reads as 5; digits beyond the long
            // range make it throw NumberFormatException.
            return LexemeDatum.newInteger(Long.parseLong(token.getText()));
        case BOOLEAN:
            return LexemeDatum.newBoolean(token.getText().equals("#t"));
        default:
            // CHARACTER and STRING tokens keep their text as written.
            return LexemeDatum.newLiteral(token.getText());
        }
    }

    /**
     * Reads the elements after "(" up to ")". A "." after at least one element introduces the
     * tail of an improper list, which must be followed by ")".
     */
    private Datum parseListRest() throws IOException {
        List<Datum> elements = new ArrayList<>();
        Lexeme token = scanner.nextToken();
        // Any other token, EOF included, goes to parseDatum, which reads a nested element or
        // throws.
        while (token.isNoneOf(TokenType.RIGHT_PAREN, TokenType.DOT)) {
            elements.add(parseDatum(token));
            token = scanner.nextToken();
        }
        Datum tail = CompoundDatum.newList();
        if (token.getType() == TokenType.DOT) {
            // "( . a)" is rejected because a dot needs at least one element before it.
            if (elements.isEmpty()) throw Problem.noMatch(token, "Unexpected \".\"");
            tail = parseDatum(scanner.nextToken());
            // Exactly one datum may follow the dot; "(a . b c)" fails here on c.
            Lexeme close = scanner.nextToken();
            if (close.isNoneOf(TokenType.RIGHT_PAREN)) {
                throw Problem.noMatch(close, "Expected \")\" after the tail of a dotted list");
            }
        }
        // Folding from the last element gives each pair the already built rest: for "(1 2 . (3))"
        // the tail (3) becomes (2 3), then (1 2 3).
        for (int i = elements.size() - 1; i >= 0; i--) tail = CompoundDatum.newPair(elements.get(i), tail);
        return tail;
    }
}
