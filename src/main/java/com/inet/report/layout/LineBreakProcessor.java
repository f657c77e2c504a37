/*
 * Justifies a line as one of the rules run over each line: for a justified line that has not
 * overflowed, it widens the chunks before each word start so the content fills the available
 * width, and it accepts every line.
 */
package com.inet.report.layout;

import java.util.ArrayList;

/**
 * Special rule for {@link ChunkLine} for justifying text lines depending on the preset alignment mode.
 *
 */
public class LineBreakProcessor extends LineProcessor {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean accept(ChunkLine line) throws LayoutException {
    if (line.isJustified() && !line.isOverflowed()) {
      int width = 0;
      int lastWidth = 0;
      ArrayList<Chunk> chunks = line.getChunks();
      int parts = 0;
      int chunkLength = chunks.size();
      // ignore spaces at end of text
      if (chunkLength > 0) {
        // A trailing blank text chunk is left out of measuring and widening, so no spare width
        // goes after the last word.
        Chunk lastChunk = chunks.get(chunks.size() - 1);
        if (lastChunk instanceof TextChunk && ((TextChunk)lastChunk).getText().trim().length() == 0) {
          chunkLength--;
        }
      }
      for (int i = 0; i < chunkLength; i++) {
        Chunk chunk = chunks.get(i);
        if (i < chunkLength - 1) {
          width += chunk.getWidth();
        } else {
          lastWidth = chunk.getWidth();
        }
        if (i > 0 && chunk instanceof TextChunk) {
          TextChunk textChunk = (TextChunk)chunk;
          if (startsWithBreakable(textChunk.getText())) {
            parts++;
          }
        }
      }
      // Example: with 10 units spare and 4 word starts, each preceding chunk grows by 2, and e
      // gains 0.5 per start, adding 1 more at the second and fourth, so 10 in all.
      float d = line.getAvailableWidth() - width - lastWidth;
      float e = 0;
      for (int i = 1; i < chunkLength; i++) {
        Chunk chunk = chunks.get(i);
        Chunk lastChunk = chunks.get(i - 1);
        if (chunk instanceof TextChunk) {
          TextChunk textChunk = (TextChunk)chunk;
          if (startsWithBreakable(textChunk.getText())) {
            e += (((int)d) % parts) / (float)parts;
            lastChunk.setWidth((int)(lastChunk.getWidth() + d / parts) + (e >= 1 ? ((int)e) : 0));
            if (e >= 0) {
              e = e - ((int)e);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * A word starts at a space or at a character from 0x2E80 up to below 0xA000.
   */
  private boolean startsWithBreakable(String text) {
    if (text != null && text.length() > 0) {
      char c = text.charAt(0);
      if (c == ' ') {
        return true;
      }
      if (c >= 0x2E80 && c < 0xA000) {
        return true;
      }
    }
    return false;
  }
}
