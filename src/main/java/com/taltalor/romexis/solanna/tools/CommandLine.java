package com.taltalor.romexis.solanna.tools;

import java.util.List;

/**
 * Base for argument sets that can be turned back into a command-line argument list.
 */
public abstract class CommandLine {

    // Prefix for command-line arguments
    public static final String FLAG_PREFIX = "--";

    /**
     * Constructor
     *
     */
    public CommandLine() {
    }

    /**
     * Constructor
     *
     * @param commandLineArguments Command line arguments to use for initialization
     */
    public CommandLine(final String[] commandLineArguments) {
    }

    /**
     * Convert internal state back to a comman line argument list (without the command name)
     *
     * @return A list containing the command line argument, in the correct order.
     */
    public abstract List<String> toCommandLine();


    /**
     * Add a String list to a corresponding command line
     *
     * @param target List of Strings to build the command line to
     * @param argumentName Name of the argument
     * @param elements Elements in the argument list
     */
    protected void addList(final List<String> target, final String argumentName, final List<String> elements) {

        if (null == target) {
            return;
        }

        // A missing target, an empty or null list, or a missing name adds nothing, so a flag never
        // appears without values.
        if (null == elements  ||  elements.isEmpty()) {
            return;
        }

        if (null == argumentName || argumentName.isEmpty()) {
            return;
        }

        // For example, ("--files", ["a", "b"]) appends "--files", "a", "b" as separate entries.
        target.add(argumentName);
        target.addAll(elements);

    }

}
