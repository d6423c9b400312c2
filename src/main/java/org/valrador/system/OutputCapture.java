/*
 * Reads an input stream on its own thread, storing each line keyed by its line number in reading
 * order, and renders them in toString. A read error is recorded in a separate builder that
 * toString prints before the lines. Read the text once run has finished, for example after join.
 */
package org.valrador.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutputCapture extends Thread
{

	private final Map<Integer, String> lines = new LinkedHashMap<>();
	private final StringBuilder builder = new StringBuilder();
	private final LineNumberReader reader;
	private final boolean showLineNumbers;

	public OutputCapture(InputStream stream, boolean withLineNumbers)
	{
		reader = new LineNumberReader(new InputStreamReader(stream));
		showLineNumbers = withLineNumbers;
	}

	public void run()
	{
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				// After readLine, getLineNumber is the 1-based number of the line just read, so
				// the first line is stored under 1.
				lines.put(reader.getLineNumber(), line);
				line = reader.readLine();
			}
		}
		catch (IOException ex)
		{
			builder.append(String.format("%nIOException: %s%n", ex.getMessage()));
		}
	}

	@Override
	public String toString()
	{
		// Built on a copy, so every call returns the same text.
		StringBuilder result = new StringBuilder(builder);
		for (Map.Entry<Integer, String> entry : lines.entrySet())
		{
			int number = entry.getKey();
			String text = entry.getValue();
			if (showLineNumbers)
			{
				text = String.format("%3d: %s", number, text);
			}
			result.append(String.format("%s%n", text));
		}
		return result.toString();
	}

}
