/*
 * Builds the interpreter's unchecked error types. Static factories create each error with its
 * message formatted once through String.format, and return either an internal error or one of four
 * evaluation error kinds. Only the factories can create the evaluation error kinds, whose concrete
 * classes stay private.
 */
package org.valrador.interp;

public abstract class Problem extends RuntimeException {

    protected Problem(String format, Object ... args) {
        // The format string and arguments must match, or String.format throws before the error
        // exists.
        super(String.format(format, args));
    }

    public static InternalError internalError(String format, Object ... args) {
        // The prefix is joined to the format before formatting, so the arguments still fill the
        // caller's placeholders.
        return new InternalError("Internal error: " + format, args);
    }

    public static EvaluationError invalidToken(Lexeme sym) {
        return new SyntaxError("%d: %s", sym.getLineNumber(), sym.getMessage());
    }

    public static EvaluationError invalidExpression(String format, Object ... args) {
        return new SyntaxError(format, args);
    }

    public static EvaluationError noMatch(Lexeme sym, String format, Object ... args) {
        // The caller's format is expanded first and passed as a plain %s argument, so any % in the
        // expanded text is not read again.
        return new SyntaxError("%d: %s", sym.getLineNumber(), String.format(format, args));
    }

    public static EvaluationError typeError(String format, Object ... args) {
        return new TypeError(format, args);
    }

    public static EvaluationError argumentError(String format, Object ... args) {
        return new ArgumentError(format, args);
    }

    public static EvaluationError unboundVariable(String name) {
        return new ReferenceError("%s is not defined", name);
    }

    public final static class InternalError extends Problem {
        private InternalError(String format, Object ... args) {
            super(format, args);
        }
    }

    public static abstract class EvaluationError extends Problem {
        /**
         * A private constructor limits subclasses to those nested in Problem.
         */
        private EvaluationError(String format, Object ... args) {
            super(format, args);
        }
    }

    private final static class SyntaxError extends EvaluationError {
        private SyntaxError(String format, Object ... args) {
            super(format, args);
        }
    }

    private final static class TypeError extends EvaluationError {
        private TypeError(String format, Object ... args) {
            super(format, args);
        }
    }

    private final static class ReferenceError extends EvaluationError {
        private ReferenceError(String format, Object ... args) {
            super(format, args);
        }
    }

    private final static class ArgumentError extends EvaluationError {
        private ArgumentError(String format, Object ... args) {
            super(format, args);
        }
    }
}
