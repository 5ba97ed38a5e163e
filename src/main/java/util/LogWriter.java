/*
 * Writer that sends text to the debug log line by line: characters build up in a buffer, and a
 * newline, flush or close logs it as one entry.
 */
package util;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter extends Writer {

  public final String tag;
  public StringBuilder buffer = new StringBuilder(128);

  public LogWriter(String tag) {
    this.tag = tag;
  }

  public final void flushBuffer() {
    if (buffer.length() > 0) {
      Log.d(tag, buffer.toString());

      buffer.delete(0, buffer.length());
    }
  }

  @Override public void close() {
    flushBuffer();
  }

  @Override public void flush() {
    flushBuffer();
  }

  @Override public void write(char[] cbuf, int off, int len) {
    for (int i = 0; i < len; i++) {
      char c = cbuf[off + i];

      // The newline itself is never logged, and empty lines produce no entry.
      if (c == '\n') {
        flushBuffer();
      } else {
        buffer.append(c);
      }
    }
  }
}
