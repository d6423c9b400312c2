/*
 * Keeps the registry that the parser consults and the error list it fills, then turns that state
 * into usage output and an exit status. Options are indexed by each short and long alias. Operands
 * are kept in declaration order, each with a usage string whose brackets and ellipsis also record
 * whether it is optional or repeatable. Required modes hold groups of options of which exactly one
 * must appear. handleExitConditions is the final step: it returns quietly, or it prints and exits
 * with 0 for help or version and 1 for errors.
 */
package org.valrador.settings;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds state required to print usage and parse context to allow ArgumentParser
 * to parse options.
 */
public class UsageReport {

  private static final String DEFAULT_VERSION = "(unknown)";
  private static final String GENERIC_OPTIONS = "OPTIONS";
  /**
   * Prints the short flag right-aligned in four columns, then a delimiter, then the long flag
   * padded to twenty columns, then the summary.
   */
  private static final String OPTION_SUMMARY_FMT = "%4s%s %-20s   %s%n";

  private final String commandName;
  private final String summaryString;
  private String versionString = DEFAULT_VERSION;
  private final List<RequiredMode> requiredModes = new ArrayList<>();
  /**
   * A later registration with the same alias replaces the earlier one in these maps, while
   * optionsList keeps every registration.
   */
  private final Map<String, Option> shortFlags = new HashMap<>();
  private final Map<String, Option> longFlags = new HashMap<>();
  private final List<Option> optionsList = new ArrayList<>();
  private final List<Operand<?>> operandOrder = new ArrayList<>();
  /**
   * The stored string doubles as metadata: isOptional and allowsMultiple read it back instead of
   * keeping separate flags.
   */
  private final Map<Operand<?>, String> operandUsage = new HashMap<>();
  /**
   * Errors accumulate through the whole parse and are printed together, so one run reports every
   * problem at once.
   */
  private final List<String> errors = new ArrayList<>();

  public UsageReport(String commandName, String summaryString) {
    this.commandName = commandName;
    this.summaryString = summaryString;
  }

  public void setVersion(String version) {
    this.versionString = version;
  }

  Option lookupShortFlag(String opt) {
    final Option result;
    if (shortFlags.containsKey(opt)) {
      result = shortFlags.get(opt);
    } else {
      result = null;
    }

    return result;
  }

  Option lookupLongFlag(String opt) {
    final Option result;
    if (longFlags.containsKey(opt)) {
      result = longFlags.get(opt);
    } else {
      result = null;
    }

    return result;
  }

  UsageReport.OperandSequence getOperandSequence() {
    return new UsageReport.OperandSequence(operandOrder, this);
  }

  void unrecognizedOption(String option) {
    errors.add(String.format("unrecognized option: '%s'", option));
  }

  void conflictingOptions(String message) {
    errors.add(String.format("%s -- Multiple given", message));
  }

  void missingRequiredOption(String message) {
    errors.add(String.format("%s -- None specified", message));
  }

  void missingOperand(String option) {
    errors.add(String.format("missing operand for: '%s'%n", option));
  }

  void missingRequiredOperand(Operand<?> operand) {
    errors.add(String.format("missing required operand for %s", operandUsage.get(operand)));
  }

  void extraOperand(String data) {
    errors.add(String.format("unused operand: '%s'%n", data));
  }

  void operandFormatError(String errMsg) {
    errors.add(String.format("%s", errMsg));
  }

  public void addOption(Option option) {
    optionsList.add(option);
    List<String> longAliases = new ArrayList<>();
    List<String> shortAliases = new ArrayList<>();
    option.getFlags(longAliases, shortAliases);
    for (String shortFlag : shortAliases) {
      shortFlags.put(shortFlag, option);
    }
    for (String longFlag : longAliases) {
      longFlags.put(longFlag, option);
    }
  }

  /**
   * Adds name to usage string; could be required or optional; in addition can
   * allow multiple given entries.
   */
  public void addOperand(Operand<?> operand, boolean optional, boolean multiple) {

    operandOrder.add(operand);
    String doc = operand.getDocName();

    // With both flags set, a doc name "FILE" becomes "[FILE...]": the ellipsis is added first,
    // then the brackets.
    if (multiple)
      doc = String.format("%s...", doc);

    if (optional)
      doc = String.format("[%s]", doc);

    operandUsage.put(operand, doc);
  }

  /**
   * Precondition: the operand was registered through addOperand; otherwise the lookup yields null.
   */
  boolean isOptional(Operand<?> operand) {
    return operandUsage.get(operand).startsWith("[");
  }

  boolean allowsMultiple(Operand<?> operand) {
    return operandUsage.get(operand).contains("...");
  }

  public void handleExitConditions(boolean showVersion, boolean showHelp) {
    // Help and version take priority over errors and exit with status 0. Errors print the usage
    // line and every message to standard error and exit with 1. With neither, control returns to
    // the caller.
    if (showVersion || showHelp) {

      if (showVersion)
        System.out.printf("%s%n", versionString);

      if (showHelp)
        printHelp(System.out);

      System.exit(0);
    } else if (!errors.isEmpty()) {
      printUsage(System.err);
      for (String msg : errors) {
        System.err.printf("error: %s%n", msg);
      }

      System.exit(1);
    }
  }

  public void printUsage(PrintStream out) {
    List<String> argsDisplay = new ArrayList<String>();
    String optionalNot;

    argsDisplay.add(commandName);
    if (!optionsList.isEmpty()) {
      // OPTIONS is shown without brackets when any required mode exists, since at least one option
      // must then be given.
      optionalNot = requiredModes.isEmpty()? optionalNotation(GENERIC_OPTIONS) : GENERIC_OPTIONS;
      argsDisplay.add(optionalNot);
    }

    // Operands are shown in the order they were declared, the order they are matched in.
    for (Operand<?> operand : operandOrder)
      argsDisplay.add(operandUsage.get(operand));

    out.printf("usage: %s%n", String.join(" ", argsDisplay));
    if (summaryString != null)
      out.printf("%s%n", summaryString);

    if (!optionsList.isEmpty()) {
      out.printf("%n");
    }

    for (Option option : optionsList) {
      List<String> shortFlagList = new ArrayList<>();
      List<String> longFlagList = new ArrayList<>();

      String summary = option.getSummary();
      option.getFlags(longFlagList, shortFlagList);

      // Each row pairs the first remaining short alias with the first remaining long alias. With
      // one short and two long aliases, two rows are printed, and the summary is cleared after the
      // first row.
      while (!shortFlagList.isEmpty() || !longFlagList.isEmpty()) {
        String shortFlag = "";
        if (!shortFlagList.isEmpty())
          shortFlag = "-" + shortFlagList.remove(0);

        String longFlag = "";
        if (!longFlagList.isEmpty())
          longFlag = "--" + longFlagList.remove(0);

        String notationDelim = " ";
        if (!shortFlag.isEmpty() && !longFlag.isEmpty())
          notationDelim = ",";

        if (option.hasOperand()) {
          Operand<?> operand = option.getOperand();
          String doc = operand.getDocName();

          // The value name is attached to the long flag as "--name=DOC" when the row has a long
          // flag, otherwise after the short flag as "-n DOC".
          if (doc != null && !doc.isEmpty()) {
            if (!longFlag.isEmpty())
              longFlag += "=" + doc;
            else
              shortFlag += " " + doc;
          }
        }

        out.printf(OPTION_SUMMARY_FMT
            , shortFlag
            , notationDelim
            , longFlag
            , summary);

        summary = "";
      }
    }
  }

  public void printHelp(PrintStream out) {
    // TODO: finish complete printHelp implementation
  }

  private String optionalNotation(String option) {
    return "[" + option + "]";
  }

  /**
   * Manages an operand sequence, matches operands to argument vector data as it
   * encounters it.
   */
  class OperandSequence {
    /**
     * Operands are taken from the front. One that allows multiple values is never removed by next,
     * so it absorbs every later positional argument.
     */
    private final Deque<Operand<?>> queue = new LinkedList<>();
    private final UsageReport usageReport;

    private OperandSequence(List<Operand<?>> operands, UsageReport usageReport) {
      this.usageReport = usageReport;
      for (Operand<?> operand : operands) {
        queue.addLast(operand);
      }
    }

    /** Matches operand to next in sequence */
    public Operand<?> next() {
      // peekFirst returns null on an empty queue, which the parser reports as an extra operand.
      Operand<?> result = queue.peekFirst();
      if (result != null && !usageReport.allowsMultiple(result)) {
        queue.removeFirst();
      }

      return result;
    }

    /**
     * Gets all operands pending in sequence. An operand can be optional or
     * required; collect non-optional operands so the parser can check for
     * missing required args
     */
    public List<Operand<?>> requiredOperandsPending() {
      List<Operand<?>> result = new ArrayList<>();
      // Empties the queue, so it is meant to be called once, after all arguments have been
      // matched.
      while (!queue.isEmpty()) {
        Operand<?> operand = queue.removeFirst();
        if (!usageReport.isOptional(operand))
          result.add(operand);
      }

      return result;
    }

  }

  class RequiredMode {
    private final String errString;
    private final Set<Option> modes = new HashSet<>();

    RequiredMode(String errString, Option[] options) {
      this.errString = errString;
      for (Option o : options) {
        modes.add(o);
      }
    }

    /**
     * Reports a conflict for every distinct group member after the first: with three group options
     * given, conflictingOptions is called twice. With none given, the missing-option error is
     * recorded.
     */
    void checkRule(Set<Option> actual, UsageReport usageReport) {
      Option valid = null;
      for (Option option : actual) {
        if (modes.contains(option)) {
          if (valid == null)
            valid = option;
          else if (valid != option) {
            usageReport.conflictingOptions(errString);
          }
        }
      }

      if (valid == null)
        usageReport.missingRequiredOption(errString);
    }
  }

  public void checkOptions(Set<Option> optionsSeen) {
    // Each mode is checked independently, so an option that belongs to two modes satisfies both.
    for (RequiredMode rule : requiredModes) {
      rule.checkRule(optionsSeen, this);
    }
  }

  /**
   * Declares a required mode: exactly one of the given options must be
   * present in the arguments; the parser checks collected required modes.
   */
  public void addMode(String errString, Option... options) {
    RequiredMode mode = new RequiredMode(errString, options);
    requiredModes.add(mode);
  }

}
