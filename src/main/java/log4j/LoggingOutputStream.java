/*
 * Bytes build up in one buffer until a newline byte arrives; the buffered line is then decoded,
 * stripped of a trailing carriage return, logged at the fixed level and cleared for the next line.
 */
package log4j;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream that gathers what is written and logs each line, without its line end, as
 * one entry at the given level. Convert sets System.out and System.err to these unless -debug.
 */
public class LoggingOutputStream extends OutputStream
{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level)
	{
		this.logger = logger;
		this.level = level;
	}

	@Override
	public void write(int b)
	{
		// A PrintStream flushes after every print, so only a line end ends an entry.
		if (b == '\n')
		{
			// Decoding the whole line at once, with the platform default charset, keeps characters
			// that span several bytes in one piece.
			String text = line.toString();
			if (text.endsWith("\r"))
				text = text.substring(0, text.length()-1);
			logger.log(level, text);
			line.reset();
		}
		else
			line.write(b);
	}
}
