package com.inet.report.layout;

/**
 * Exception to throw when the element is overflowed and the {@link ChunkLine} is left in a stated, that might be fit
 * later again.
 *
 */
public class LayoutException extends Exception {

  /**
   * the line that caused the exception.
   */
  private transient ChunkLine line;

  /**
   * Creates a new LayoutException for the Line.
   *
   * @param line
   *            the line to be broken
   */
  public LayoutException(ChunkLine line) {
    // The line is transient, so after deserialization getLine returns null.
    this.line = line;
  }

  /**
   * @return the line that caused the exception, which might be broken.
   */
  public ChunkLine getLine() {
    return line;
  }
}
