/*
 * Prints grading output to standard output as plain text or HTML, and keeps the pass, fail and
 * internal-error counts that the closing summary uses. Report methods update the counters and
 * delegate the layout to the chosen Format constant. Text they build passes through buildString,
 * so a registered redaction swaps one string for an emphasized one. When styled is true, the
 * constructor and finish wrap everything in the HTML page header and footer, so construct first
 * and call finish last. Call total after all passed and failed calls, since it reads the counters.
 */
package org.valrador.tester;

public class Report {

    /**
     * Each constant prints one layout; styleStart, styleEnd, newPara and closePara do nothing by
     * default, so only HTML emits page structure and paragraph tags.
     */
    public enum Format {
        ASCII {
            @Override String emph(String s) { return String.format("<%s>", s); }
            @Override String pre(String s) { return s; }
            @Override void line(String s) { System.out.printf("%s%n", s); }
            // The description is right-aligned in 16 columns after a blank line, and the whole
            // line goes through buildString so redaction covers both parts.
            @Override void stage(Report r, String desc, String s) {
                s = r.buildString("%n%16s: %s", desc, s);
                System.out.printf("%s%n", s);
            }
            @Override void passed(String testName) {
                System.out.printf("%16s: OK%n", testName);
            }
            @Override void failed(String testName) {
                System.out.printf("%16s: FAILED%n", testName);
            }
            // The "But got:" label follows the expected text directly, so it starts on a new line
            // only when the expected text ends with one.
            @Override void expectedActual(String expected, String actual) {
                System.out.printf("Expected:%n%sBut got:%n%s", expected, actual);
            }
            @Override void expectedSomethingButFoundNothing(String descriptor, String expected) {
                System.out.printf("Expected %s:%n%sBut found nothing.%n", descriptor, expected);
            }
            @Override void expectedNothing(String descriptor, String actual) {
                System.out.printf("Expected nothing on %s, but found:%n%s", descriptor, actual);
            }
            @Override void expectedButGot(String descriptor, String expected, String actual) {
                System.out.printf("Expected %s:%n%sBut got:%n%s", descriptor, expected, actual);
            }
        },
        HTML {
            @Override void styleStart() {
                System.out.printf("<!doctype html>%n");
                System.out.printf("<html>%n");
                System.out.printf("<head>%n");
                System.out.printf("<title>Autograder Results</title>%n");
                System.out.printf("<link rel=\"stylesheet\" href=\"%s\" type=\"text/css\">%n", "https://stylesheets.example/s.css");
                System.out.printf("<meta name=\"viewport\" ");
                System.out.printf("content=\"initial-scale=1\">%n");
                System.out.printf("</head>%n");
                System.out.printf("<body>%n");
                System.out.printf("<div class=\"main-content\">%n");
            }
            @Override void styleEnd() {
                System.out.printf("</div>%n");
                System.out.printf("</body>%n");
                System.out.printf("</html>%n");
            }
            
            @Override void newPara() { System.out.printf("<p>"); }
            @Override void closePara() { System.out.printf("</p>"); }
            
            @Override String emph(String s) { return String.format("<em>%s</em>", s); }
            // Output is escaped through quote before wrapping, so angle brackets in program output
            // show as text instead of becoming tags.
            @Override String pre(String s) { return String.format("<pre>%s</pre>", quote(s)); }
            @Override void line(String s) { System.out.printf("%s<br />%n", s); }
            
            // The description and the text are redacted separately; neither is passed through
            // quote.
            @Override void stage(Report r, String desc, String s) {
                System.out.printf("<h3>%s</h3>%n<code>%s</code><br />%n",
                        r.buildString("%s", desc), r.buildString("%s", s));
            }
            // Unlike the ASCII form, the HTML pass line leaves out the test name.
            @Override void passed(String testName) {
                System.out.printf("<p>Result: <span class=\"testpass\">OK</span></p>%n");
            }
            @Override void failed(String testName) {
                System.out.printf("<p><b>%s</b>: <span class=\"testfail\">FAILED</span></p>%n", testName);
            }
            @Override void expectedActual(String expected, String actual) {
                System.out.printf("<p>Expected:</p>%n%s<p>But got:</p>%n%s%n",
                        pre(expected), pre(actual));
            }
            @Override void expectedSomethingButFoundNothing(String descriptor, String expected) {
                System.out.printf("<p>Expected %s:</p>%n%s<p>But found nothing.</p>", descriptor, pre(expected));
            }
            @Override void expectedNothing(String descriptor, String actual) {
                System.out.printf("<p>Expected nothing on %s, but found:</p>%n%s", descriptor, pre(actual));
            }
            @Override void expectedButGot(String descriptor, String expected, String actual) {
                System.out.printf("<p>Expected %s:</p>%n%s<p>But got:</p>%n%s%n",
                        descriptor, pre(expected), pre(actual));
            }
        };

        void styleStart() { }
        void styleEnd() { }
        
        void newPara() { }
        void closePara() { }
        
        abstract String emph(String s);
        abstract String pre(String s);
        abstract void line(String s);
        abstract void stage(Report r, String desc,
                String s);

        abstract void passed(String testName);
        abstract void failed(String testName);
        
        abstract void expectedActual(String expected, String actual);
        abstract void expectedSomethingButFoundNothing(String descriptor, String expected);
        abstract void expectedNothing(String descriptor, String actual);
        abstract void expectedButGot(String descriptor, String expected, String actual);
        
        /**
         * Reports stdout and stderr independently, choosing the message by which side has content;
         * a stream that is blank on both sides prints nothing. Example: expected stdout "42\n"
         * with blank actual stdout prints "Expected stdout: 42 But found nothing."
         */
        void expectedActual(String expectedOut, String actualOut,
                String expectedErr, String actualErr) {
            if (hasContent(expectedOut) && ! hasContent(actualOut)) {
                expectedSomethingButFoundNothing("stdout", expectedOut);
            } else if (! hasContent(expectedOut) && hasContent(actualOut)) {
                expectedNothing("stdout", actualOut);
            } else if (hasContent(expectedOut) && hasContent(actualOut)) {
                expectedButGot("stdout", expectedOut, actualOut);
            }
            
            if (hasContent(expectedErr) && ! hasContent(actualErr)) {
                expectedSomethingButFoundNothing("stderr", expectedErr);
            } else if (! hasContent(expectedErr) && hasContent(actualErr)) {
                expectedNothing("stderr", actualErr);
            } else if (hasContent(expectedErr) && hasContent(actualErr)) {
                expectedButGot("stderr", expectedErr, actualErr);
            }
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as no content, so "  \n" is treated like
     * an empty stream.
     */
    private static boolean hasContent(String s) {
        return s != null && !s.isEmpty() && !s.matches("[\\s]+");
    }
    
    /**
     * Only < and > become entities; every other character, including &, is copied unchanged.
     */
    private static String quote(String s) {
        StringBuilder builder = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            default:
                builder.append(c);
                break;
            }
        }
        return builder.toString();
    }
    
    private final Format format;
    /**
     * A null findOld means no redaction is active; findNew holds the replacement already wrapped
     * by the format's emph.
     */
    private String findOld = null;
    private String findNew = "";
    
    private int numPass = 0;
    private int numFail = 0;
    private int numTestError = 0;

    public Report(Format format, boolean styled) {
        this.format = format;
        if (styled) {
            format.styleStart();
        }
    }

    public void finish(boolean styled) {
        if (styled) {
            format.styleEnd();
        }
    }

    /**
     * Only one pair is kept, so a later call replaces the earlier one. Example:
     * redact("/tmp/build", "build") makes later text show "<build>" in ASCII or "<em>build</em>"
     * in HTML.
     */
    public void redact(String oldStr, String emphStr) {
        findOld = oldStr;
        findNew = format.emph(emphStr);
    }

    public void stage(String desc, String s) {
        format.stage(this, desc, s);
    }

    /**
     * The parameter named format shadows the field, which is why the output goes through
     * this.format.
     */
    public void info(String format, Object...args) {
        format = buildString(format, args);
        this.format.line(format);
    }

    public void error(String message) {
        // Passing the message as an argument to "%s" keeps percent signs in it from being read as
        // format specifiers, while redaction still applies.
        message = buildString("%s", message);
        System.out.printf("%s%n", format.pre(message));
    }

    public void exception(String description, Exception ex) {
        String desc = buildString("%s: %s%n",
                description, ex.getMessage());
        System.out.printf("%s%n", this.format.pre(desc));
    }

    /**
     * Each call raises numTestError, and any nonzero count makes total replace the score line with
     * a request to report the error.
     */
    public void testError(String format, Object...args) {
        numTestError++;
        format = buildString(format, args);
        System.out.printf("Internal Error. Please report: %s%n",
                this.format.pre(format));
    }

    /**
     * Actual output is echoed only in HTML; the ASCII layout shows it only inside failure details.
     */
    public void actualOutput(String output) {
        if (format == Format.HTML) {
            System.out.printf("%s%n", this.format.pre(output));
        }
    }

    public void passed(String testName) {
        numPass++;
        format.passed(testName);
    }

    public void failed(String expected, String actual, String testName) {
        numFail++;
        format.failed(testName);
        format.expectedActual(expected, actual);
    }

    public void failed(String expectedOut, String actualOut,
            String expectedErr, String actualErr,
            String testName) {
        numFail++;
        format.failed(testName);
        format.expectedActual(expectedOut, actualOut, expectedErr, actualErr);
    }

    /**
     * Counts a failure described in words rather than as an output difference, and prints the
     * description as one line inside a paragraph.
     */
    public void failedProperty(String description, String testName) {
        numFail++;
        format.failed(testName);
        format.newPara();
        format.line(description);
        format.closePara();
    }

    /**
     * countFormat starts with a newline, so in ASCII each count follows a blank line. numTests is
     * the caller's score denominator: with 7 passes, 10 tests and no internal errors, the last
     * line reads "(This submission scored 7 out of 10 points.)".
     */
    public void total(int numTests) {
        String countFormat = "%n%16s: %d";

        format.newPara();
        format.line(String.format(countFormat, "Total FAILED", numFail));
        format.line(String.format(countFormat, "Total PASSED", numPass));
        format.closePara();

        format.newPara();
        if (numTestError > 0) {
            format.line(String.format(countFormat, "Testing Errors", numTestError));
            format.closePara();

            format.newPara();
            format.line(String.format(
                    "%n%nError when trying tests. Please report.%n"));
        } else {
            format.line(String.format("%n%n(This submission scored %d out of %d points.)%n",
                    numPass, numTests));
        }
        format.closePara();
    }

    /**
     * Formatting runs before redaction, so the replacement also applies to text that arrived
     * through args.
     */
    private String buildString(String format, Object...args) {
        format = String.format(format, args);
        if (findOld != null) {
            format = format.replace(findOld, findNew);
        }
        return format;
    }

}
