package com.gallato.util.lib.api.programparameters;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Reads program arguments of the form name=value into Parameters.
 */
public class ProgramParameters {
	private static final String indent = "      ";

	private final String helpOption;
	private final List<Parameter> parameters;

	public ProgramParameters(String helpOption, Parameter... parameters) {
		this(helpOption, Arrays.asList(parameters));
	}

	public ProgramParameters(String helpOption, List<Parameter> parameters) {
		this.helpOption = helpOption;
		this.parameters = parameters;
	}

	/**
	 * Returns null when every argument was taken, the help option when it was given, and
	 * otherwise what is wrong with the first bad argument.
	 */
	public String parse(String[] args) {
		for (String arg : args) {
			// The help option stops parsing at once; arguments before it have already been
			// applied.
			if (arg.equals(helpOption)) {
				return helpOption;
			}
			int eq = arg.indexOf('=');
			// Splits at the first '=', so "a=b=c" sets a to "b=c". An argument without '=' counts
			// as unknown.
			Parameter parameter = eq < 0 ? null : find(arg.substring(0, eq));
			if (parameter == null) {
				return "Unknown argument '" + arg + "'";
			}
			String err = parameter.setValue(arg.substring(eq + 1));
			if (err != null) {
				return err;
			}
		}
		return null;
	}

	/**
	 * The first parameter with exactly this name wins; the match is case sensitive.
	 */
	private Parameter find(String name) {
		for (Parameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * Lists the parameters with their defaults, the descriptions wrapped to the width.
	 */
	public void showUsage(PrintStream out, int width) {
		out.println("Arguments: name=value ..., or " + helpOption);
		for (Parameter parameter : parameters) {
			// A null default prints as "name=" with nothing after it.
			out.println("  " + parameter.getName() + "=" + (parameter.getDefaultValue() == null ? "" : parameter.getDefaultValue()));
			String line = indent;
			for (String word : parameter.getDescription().split("\\s+")) {
				// Wraps before a word that would pass the width, but never leaves a line holding
				// only the indent, so a word longer than the width gets a line of its own.
				if (line.length() > indent.length() && line.length() + 1 + word.length() > width) {
					out.println(line);
					line = indent;
				}
				line += (line.length() > indent.length() ? " " : "") + word;
			}
			out.println(line);
		}
	}
}
