/*
 * Loads a UTF-8 text resource into an array, one entry per line.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Strings
{
	public String[] table;

	/**
	 * Reads a UTF-8 text resource, one entry a line.
	 */
	public Strings(String name) throws IOException
	{
		InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// A line is stored only when its newline is reached, and carriage returns are dropped, so
		// CRLF files split the same way as LF files.
		for(int c = reader.read(); c != -1; c = reader.read())
			if(c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			} else
			if(c != '\r')
				line.append((char)c);
		reader.close();
		table = new String[lines.size()];
		lines.copyInto(table);
	}
}
