/*
 * Builds a command line parser by registering options, option groups and operands with a
 * UsageReport, then walks an argument vector once to produce CommandSettings. The builder methods
 * must run before parse, because parse reads the flag maps and operand order that those calls fill
 * in. Each argument is classified as an operand, a long flag or a cluster of short flags. A value
 * goes to the flag's own operand or to the next positional operand, and every problem is recorded
 * in the report rather than thrown. After the loop, required operands and required modes are
 * checked, and the report decides whether to print and exit.
 */
package org.valrador.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Parses command line arguments specified within builder context.
 */
public class ArgumentParser {
  private static final String HELP_MESSAGE = "display this help and exit";
  private static final String VERSION_MESSAGE = "output version information and exit";

  private final UsageReport usageReport;
  private Option helpOption = null;
  private Option versionOption = null;

  /** Creates a new parser with progrname. */
  public static ArgumentParser create(String cmdName) {
    return create(cmdName, "");
  }

  /** Creates a new parser with progrname and a summary string. */
  public static ArgumentParser create(String cmdName, String summary) {
    return new ArgumentParser(cmdName, summary);
  }

  private ArgumentParser(String cmdName, String summaryString) {
    usageReport = new UsageReport(cmdName, summaryString);
  }

  /** Parses the specified argument vector according to settings collected. */
  public CommandSettings parse(String[] args) {
    Operand operand;
    // Each call to parse takes a fresh sequence, so positional matching always starts at the first
    // declared operand.
    UsageReport.OperandSequence operands = usageReport.getOperandSequence();

    boolean seenDoubleDash = false;
    // Collects distinct options for the required-mode check, so a flag repeated on the command
    // line counts once here.
    Set<Option> optionsSeen = new HashSet<Option>();
    CommandSettings settings = new CommandSettings();
    // The body may also advance the index when a flag takes its value from the following argument,
    // so that argument is not read again as an operand.
    for (int iarg = 0; iarg < args.length; ++iarg) {
      Option option = null;
      String operandArg = null;
      operand = null;
      String arg = args[iarg];
      final String longName;

      // Once a "--" has been seen, every later argument takes this branch, including ones that
      // start with a dash.
      if (arg.equals("-") || seenDoubleDash) {
        // '-' is an operand; it is commonly used by shells for text
        //  streams.
        operandArg = arg;
        operand = operands.next();
      } else if (arg.equals("--")) {
        // a `--' terminates all options; following arguments are operands
        seenDoubleDash = true;
      } else if (arg.startsWith("--")) {
        arg = arg.substring(2);
        int idx = arg.indexOf("=");
        // For "output=a.txt" idx is 6, so longName is "output" and the value is "a.txt"; without
        // '=' the whole text is the name.
        longName = idx == -1? arg : arg.substring(0, idx);
        option = usageReport.lookupLongFlag(longName);
        if (option == null) {
          usageReport.unrecognizedOption(longName);
        } else {
          settings.addOption(option);
          optionsSeen.add(option);
          if (option.hasOperand()) {
            if (idx != -1) {
              operandArg = arg.substring(idx + 1);
            } else if (++iarg < args.length) {
              operandArg = args[iarg];
            } else {
              operandArg = null;
              usageReport.missingOperand(longName);
            }
            operand = option.getOperand();
          }
        }
      } else if (arg.startsWith("-")) {
        String shortName;
        arg = arg.substring(1);
        // Short flags may be clustered: "-ab" looks up "a" and then "b", one character per pass.
        while (!arg.isEmpty()) {
          shortName = arg.substring(0, 1);
          arg = arg.substring(1);
          option = usageReport.lookupShortFlag(shortName);
          if (option == null) {
            usageReport.unrecognizedOption(shortName);
          } else {
            settings.addOption(option);
            optionsSeen.add(option);
            if (option.hasOperand()) {
              // Characters left after a value-taking flag become its value, so "-ofile" gives
              // "file", and emptying arg ends the cluster.
              if (!arg.isEmpty()) {
                operandArg = arg;
                arg = "";
              } else if (++iarg < args.length) {
                operandArg = args[iarg];
              } else {
                operandArg = null;
                usageReport.missingOperand(shortName);
              }
              operand = option.getOperand(); // might be NULL
            }
          }
        }
      } else {
        // operand
        operandArg = arg;
        operand = operands.next(); // might be NULL
      }

      // Arguments that carry no value, such as "--" or a flag without an operand, skip binding. A
      // value with no operand to receive it is reported as extra, and any exception from binding
      // is recorded as a format error.
      if (operandArg != null) {
        try {
          if (operand == null) {
            usageReport.extraOperand(operandArg);
          } else {
            settings.bindOperand(operand, operandArg);
          }
        } catch (Exception e) {
          usageReport.operandFormatError(e.getMessage());
        }
      }
    }

    // The queue is drained of operands that were never reached. A required operand that accepts
    // multiple values is never removed by next, so it is always checked here and passes only if at
    // least one value was bound to it.
    for (Operand o: operands.requiredOperandsPending()) {
      if (settings.getOperands(o).isEmpty()) {
        usageReport.missingRequiredOperand(o);
      }
    }

    usageReport.checkOptions(optionsSeen);
    boolean showVersion = settings.hasOption(versionOption);
    boolean showHelp = settings.hasOption(helpOption);
    // Runs last so that help or version output takes precedence over recorded errors; it may end
    // the process instead of returning.
    usageReport.handleExitConditions(showVersion, showHelp);
    return settings;
  }

  /**
   * Adds a version option that prints the specified name and exits.
   */
  public ArgumentParser versionNameAndFlags(String versionName, String optionFlags) {
    usageReport.setVersion(versionName);
    versionOption = Option
        .create(optionFlags)
        .summary(VERSION_MESSAGE);

    // The version option is registered as a plain optional option, so it belongs to no required
    // mode.
    optional(versionOption);
    return this;
  }

  /** Adds a help option that prints help and exits. */
  public ArgumentParser helpFlags(String helpFlags) {
    helpOption = Option
        .create(helpFlags)
        .summary(HELP_MESSAGE);

    optional(helpOption);
    return this;
  }

  public ArgumentParser optional(Option option) {
    usageReport.addOption(option);
    return this;
  }

  /** Builder-style method to require one option. */
  public ArgumentParser require(String errorIfMissing, Option option) {
    // Creates a mode with a single option, so its error is reported when that option is absent.
    requireOneOf(errorIfMissing, option);
    return this;
  }

  public ArgumentParser requireOneOf(String errorIfMissing, Option... options) {
    // Each option is registered for lookup and also grouped as one required mode: after parsing,
    // exactly one of them must be present, otherwise errorIfMissing is reported as missing or
    // conflicting.
    for (Option option : options)
      usageReport.addOption(option);

    usageReport.addMode(errorIfMissing, options);
    return this;
  }


  public ArgumentParser requiredOperand(Operand<?> op) {
    // Registration order is the positional matching order; the two booleans are optional and
    // multiple.
    usageReport.addOperand(op, false, false);
    return this;
  }

  public ArgumentParser optionalOperand(Operand<?> op) {
    usageReport.addOperand(op, true, false);
    return this;
  }

  public ArgumentParser oneOrMoreOperands(Operand<?> operand) {
    usageReport.addOperand(operand, false, true);
    return this;
  }

  public ArgumentParser zeroOrMoreOperands(Operand<?> operand) {
    usageReport.addOperand(operand, true, true);
    return this;
  }
}
