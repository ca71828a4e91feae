/*
 * A Writer that sends text to Log.d under one tag, one log call per line. Characters are buffered
 * until a newline, flush() or close().
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

	private final String tag;
	private StringBuilder buffer = new StringBuilder(128);
	
	public LogWriter(String tag) {
		this.tag = tag;
	}
	
	private void flushLine() {
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void close() {
		flushLine();
	}

	@Override
	public void flush() {
		flushLine();
	}

	@Override
	public void write(char[] buf, int offset, int count) {
		for (int i = 0; i < count; i++) {
			char c = buf[offset + i];
			// The newline itself is never logged, and an empty line produces no log call.
			if (c == '\n') {
				flushLine();
			} else {
				buffer.append(c);
			}
		}
	}

}
