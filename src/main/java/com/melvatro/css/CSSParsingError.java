package com.melvatro.css;

/**
 * A problem found while reading a style sheet: the rule or declaration was skipped. offset is the
 * position in the sheet's text, or -1 when it is not known (e.g. in an imported sheet).
 */
public class CSSParsingError {

  private String message;
  private int offset;

  public CSSParsingError(String message, int offset) {
    this.message = message;
    this.offset = offset;
  }

  /**
   * The message, with line and column and the text around the offset when the sheet's source is
   * given.
   */
  public String getMessage(String source) {
    if (source == null || offset < 0 || offset > source.length())
      return message;
    int line = 1;
    int lineStart = 0;
    for (int i = 0; i < offset; i++) {
      if (source.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    int lineEnd = source.indexOf('\n', offset);
    if (lineEnd < 0)
      lineEnd = source.length();
    String context = source.substring(Math.max(lineStart, offset - 40), Math.min(lineEnd, offset + 40)).trim();
    return "line " + line + ", column " + (offset - lineStart + 1) + ": " + message
      + (context.length() > 0 ? " [" + context + "]" : "");
  }

  public String toString() {
    return message;
  }

}
