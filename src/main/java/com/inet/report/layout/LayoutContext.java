package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.LayoutCollector;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A class to define a layoutcontext for an {@link LineProcessor}
 *
 */
public final class LayoutContext {
  /**
   * the font context.
   */
  private FontContext fontContext;
  /**
   * the width of current line.
   */
  private int lineWidth;
  /**
   * the current line processed.
   */
  private ChunkLine currentLine;
  /**
   * the last line processed.
   */
  private ChunkLine lastLine;
  /**
   * the current rules assigned to the context.
   */
  private final LineProcessor[] rules;
  /**
   * The line processor that collects all resulting lines.
   */
  private final LayoutCollector parent;
  /**
   * if wordwrap should split words.
   */
  private final boolean strictWrap;
  /**
   * Count the hidden spaces, which may be trunced from a splited text.
   */
  int leadingSpaces;
  /**
   * if no word wrapping should be used for text.
   */
  private boolean hardWrap;
  /**
   * a flag if the context is already overflowed and cannot process further lines.
   */
  public boolean overflowed;
  /**
   * if the text should be masked.
   */
  private boolean maskText;
  /**
   * if the line should be processed immediately.
   */
  private boolean inlineMode;
  /**
   * only measure the line.
   */
  private boolean fitOnly;

  /**
   * Flag indicating if a hyperlink has been added to the line.
   */
  private boolean hasHyperlink;

  private boolean preserveSpacing;

  public void enableInlineMode() {
    inlineMode = true;
  }

  public void setPreserveSpacing(boolean preserveSpacing) {
    this.preserveSpacing = preserveSpacing;
  }

  /**
   * The first LayoutCollector found in rules becomes the parent whose elements getLines returns.
   * The assert only runs with assertions enabled; otherwise a missing collector leaves parent null
   * and getLines throws NullPointerException.
   */
  public LayoutContext(LineProcessor[] rules, boolean strictWrap, boolean fitOnly) {
    setLineWidth(lineWidth);
    this.rules = rules;
    this.strictWrap = strictWrap;
    this.fitOnly = fitOnly;
    LayoutCollector collector = null;
    for (int i = 0; i < rules.length; i++) {
      LineProcessor rule = rules[i];
      if (rule instanceof LayoutCollector) {
        collector = (LayoutCollector)rule;
        break;
      }
    }
    assert collector != null;
    parent = collector;
  }

  /**
   * Returns the per-text state to a fresh start for a new width so the context can be reused.
   * Mode, paragraph format, indent width and the hyperlink tag history already collected by the
   * parent are kept.
   */
  public void reset(int width) {
    setLineWidth(width);
    fontContext = null;
    currentLine = null;
    lastLine = null;
    leadingSpaces = 0;
    overflowed = false;
    preserveSpacing = false;
    inlineMode = false;
    maskText = false;
    hardWrap = false;
    pendingSplit = false;
    token = null;
    finished = false;
    indentLevel = 0;
    hasHyperlink = false;
  }

  /**
   * Adds the currentLine and clears it.
   *
   * @throws LayoutException
   */
  public final void flushLine() throws LayoutException {
    // The line is marked overflowed before fitting so that it is closed for further chunks. If a
    // rule rejects it, currentLine stays set and is not committed, and pendingSplit is left as it
    // was.
    if (currentLine != null) {
      currentLine.setOverflowed(true);
      handleOverflow(currentLine);
      if (overflowed) {
        return;
      }

      commitLine(currentLine);
      currentLine = null;
      pendingSplit = false;
    }
  }

  /**
   * Sets the current {@link FontContext}.
   *
   * @param value the new {@link FontContext}.
   */
  public final void setFontContext(FontContext value) {
    fontContext = value;
  }

  /**
   * the alignment mode to append.
   */
  int mode = 1;
  /**
   * to split if next token fits.
   */
  private boolean pendingSplit;

  /**
   * Sets the mode of the whole layout flow from now on.
   * @param value
   *            the mode.
   */
  public final void setMode(int value) {
    mode = value;
  }

  /**
   * Sets the mode of the current line. Since the current line may be terminated now, all following lines will be
   * aligned using the previous mode.
   *
   * @param value
   *            the mode.
   */
  public final void applyMode(int value) {
    // Unlike setMode, this also realigns the open line. Lines created later take the same value
    // from mode.
    mode = value;
    if (currentLine != null) {
      currentLine.setAlignment(value);
    }
  }

  /**
   * Switch wordwrap to mask mode.
   *
   * @param value
   *            true to mask a text otherwise false
   */
  public final void setMaskText(boolean value) {
    maskText = value;
  }

  /**
   * Sets the hard wrap mode.
   *
   * @param value
   *            value
   */
  public final void setHardWrap(boolean value) {
    hardWrap = value;
  }

  /**
   * Adds any new {@link Chunk Chunks} only to the currently active line, otherwise a new line will be created.
   *
   * @return the current {@link ChunkLine}
   */
  private final ChunkLine obtainLine() {
    if (currentLine != null) {
      return currentLine;
    }
    // The width comes from computeLineWidth, so while lastLine is null the first-line indent is
    // subtracted.
    currentLine = new ChunkLine(computeLineWidth(), paragraphFormat, fontContext, strictWrap);
    currentLine.setAlignment(mode);

    return currentLine;
  }

  /**
   * Stores the measured line as the last line, trimming it unless in inline mode.
   *
   * @param line
   *            the measured line
   * @throws LayoutException
   *             if the line cannot be trimmed.
   */
  private final void commitLine(ChunkLine line) throws LayoutException {
    if (line == null) {
      return;
    }
    if (!inlineMode) {
      line.trimChunks();
    }
    lastLine = line;
  }

  /**
   * Creates the next new line and drains the current one.
   *
   * @param line
   *            current processed line.
   * @return the new ChunkLine to use next.
   * @throws LayoutException
   *             when the line cannot be processed, since it isn't splittable.
   */
  private final ChunkLine startNewLine(ChunkLine line) throws LayoutException {
    // After a rule reported a breakable line, the same line is reused with unlimited width instead
    // of starting a new one; callers store the result as currentLine. With fitOnly this never
    // happens.
    if (pendingSplit && !fitOnly) {
      pendingSplit = false;
      line.setAvailableWidth(Integer.MAX_VALUE);
      return line;
    }

    // Inline lines keep their whitespace untrimmed.
    if (!inlineMode) {
      line.trimChunks();
    }
    lastLine = line;
    ChunkLine result = new ChunkLine(computeLineWidth(), paragraphFormat, fontContext, strictWrap);
    result.setAlignment(mode);
    return result;
  }

  /**
   * Fit the given {@link ChunkLine} using all current rules of this context. Sets the overflowed flag, when a rule
   * rejects the line.
   *
   * @param line
   *            the line to fit
   */
  public final void fitLine(ChunkLine line) throws LayoutException {
    // Every rule's broken flag is cleared before it is asked. The first rejecting rule stops the
    // loop: later rules are not consulted and lastLine is not updated.
    boolean broken = false;
    for (int i = 0; i < rules.length; i++) {
      LineProcessor processor = rules[i];
      processor.broken = false;
      if (!processor.accept(line)) {
        overflowed = true;
        // If the last hyperlink tag in the collected lines opens a link, a closing HyperlinkChunk
        // is appended to the last collected line so the link is not left open. isLinkOpen is true
        // only when some line holds such a tag, so the list is non-empty here.
        if (hasHyperlink) { // Open hyper link detection
          ArrayList<ChunkLine> chunkLines = getLines();
          if (isLinkOpen(chunkLines)) {
            chunkLines.get(chunkLines.size() - 1).getChunks().add(new HyperlinkChunk(false, null));
          }
        }
        return;
      }// only mark as breakable when at least one of all rules is breakable
      broken = broken || processor.broken;
    }

    // pendingSplit is set only when every rule accepted and at least one of them marked the line
    // broken.
    if (broken) {
      pendingSplit = true;
    }
    lastLine = line;
  }

  private boolean isLinkOpen(ArrayList<ChunkLine> chunkLines) {
    // Scans backwards from the last chunk of the last line; the first chunk of type 7 (handled as
    // a HyperlinkChunk) decides. No such chunk gives false.
    for (int i = chunkLines.size() - 1; i >= 0; i--) {
      ChunkLine line = chunkLines.get(i);
      ArrayList<Chunk> chunks = line.getChunks();
      for (int j = chunks.size() - 1; j >= 0; j--) {
        Chunk chunk = chunks.get(j);
        if (chunk.getChunkType() == 7) {
          return ((HyperlinkChunk)chunk).isBeginningTag();
        }
      }
    }
    return false;
  }

  /**
   * @return the collected {@link ChunkLine ChunkLines} since construction of this class.
   */
  public final ArrayList<ChunkLine> getLines() {
    return parent.getElements();
  }

  /**
   * Tokenizer to split the lines.
   */
  private final TextTokenizer tokenizer = new TextTokenizer();
  /**
   * the current token. Only access it, if during the split flow.
   */
  private String token;

  /**
   * @return the current token at testing.
   */
  public final String getCurrentToken() {
    return tokenizer.remainder();
  }

  /**
   * adds the given Text, does not care about overflow, only if some of the rules causes overflow and wordwrap would to
   * break, the wordwrap will be ignored, and the overflowed flag will be set.
   *
   * @param text
   *            the text to wordwrap and append
   * @throws LayoutException
   *             if the current line is overflowed.
   */
  public final void addText(String text) throws LayoutException {
    // When a list tag is open on the current line, whitespace-only text is dropped so it does not
    // create empty lines.
    if (isListOpen() && text.trim().length() == 0) {
      return;// ignore whitespace between list tags
    }
    int breaks = 0;
    // Tabs, or mode 4, switch preserveSpacing off for the rest of this run. It is a field, so it
    // stays off until reset or setPreserveSpacing.
    if (preserveSpacing && text.indexOf('\t') != -1 || mode == 4) {
      preserveSpacing = false; // Do not appended whole text as one word under any circumstances
    }
    if (inlineMode) {
      appendInline(text);
      return;
    }
    ChunkLine line;
    line = obtainLine();
    // apply indent level
    if (indentLevel > 0) {
      // Indents only when the line has no chunk of type 3 or 5 yet, so repeated calls do not stack
      // indents.
      boolean indentHandled = false; // only indent if there isn't already an indent (since those may have many
                                     // levels)
      if (currentLine != null && currentLine.getChunks() != null) {
        for (Chunk chunk : currentLine.getChunks()) {
          if (chunk.getChunkType() == 3 || chunk.getChunkType() == 5) {
            indentHandled = true;
            break;// we know enough now
          }
        }
      }
      if (!indentHandled) {
        applyIndent(line); // here just the indentWidth and indents for indentLevel are applied
      }
    }
    int pos = 0;
    if (line.getFontContext() == null) {
      line.setFontContext(fontContext);
    }
    tokenizer.setText(text);

    token = tokenizer.nextToken();
    int wrapLineBegin = -1;
    // The loop ends on a null or empty token. Branches set token to null to end it after starting
    // a new line.
    while (token != null && token.length() != 0) {
      // to recognize line breaks, always destroy token
      if ("\n" == token) {
        // A newline on a line with nothing placed is counted and later turned into
        // LineBreakChunks. A newline after placed characters flushes the line instead.
        if (line.charsPlaced == 0) {
          breaks++;
        }
        token = tokenizer.nextToken();
        // we don't use the tokenizer in this case
        if (preserveSpacing) {
          // With preserveSpacing the raw substring from pos is appended instead of the tokens,
          // keeping the original spacing. pos then moves to the start of the next token.
          String appendText = text.substring(pos, pos + line.charsPlaced);
          if (appendText.length() > 0) {
            line.appendText(appendText);
          }
          pos = tokenizer.tokenStart;
        }
        if (breaks == 0) {
          flushLine();
          line = obtainLine();
        }
        continue;
      }
      if (breaks >= 1) {
        // An empty current line is dropped so that newLineBreak does not commit it as a line of
        // its own.
        if (currentLine != null && currentLine.getChunks().size() == 0) {
          currentLine = null; // see addCurrency
        }
        LineBreakChunk breakChunk = newLineBreak();
        line = obtainLine();
        if (getLines().size() == 0) {
          breakChunk.setFirstLine(true); // set the first line
        }
        if (overflowed) {
          return;
        }
      }
      // Each newline beyond the first adds one more LineBreakChunk on a fresh line, with the
      // indent applied.
      while (breaks > 1) {
        LineBreakChunk breakChunk = newLineBreak();
        line = obtainLine();
        if (overflowed) {
          return;
        }
        breakChunk.setLineBreak(true);
        breaks--;
        applyIndent(line); // occurs when multiple line breaks not from single "\n"
      }
      breaks = 0; // done with that here
      if (token == "\t") {
        token = tokenizer.nextToken();
        int currentWidth = line.getCurrentWidth();
        line.setFontContext(fontContext);
        // advance to the next tab stop
        IndentChunk pad = new IndentChunk(1075 - (currentWidth % 1075), true);
        line.tryAddChunk(pad);
      } else if (pendingSplit) {
        // the split of a text produces splits like "a=b" split to "a", "=b".
        String tabs = spacesOf(leadingSpaces + lastLine.getTrailingWhitespace());
        tokenizer.tokenStart -= tabs.length();
        pendingSplit = false;
        token = tabs + token;
        lastLine.fitText(token, fontContext);
        // split the morphed token, else TextChunk.appendText removes beginning spaces!
        token = splitToFit(token, lastLine, false);
        currentLine = null;
        return;
      } else {
        int width;
        // A width of 0 or more means the whole token fits. With preserveSpacing only the width is
        // recorded, and the text is appended later from the raw substring.
        if ((width = line.fitText(token, fontContext)) >= 0) {
          line.setFontContext(fontContext);
          if (!preserveSpacing) { // note that set flag is not valid per default
            line.appendChunk(token, width);
          } else {
            line.addWidth(width);
          }
          token = tokenizer.nextToken();
          continue; // crude flow
        }
        // Masked text: with hardWrap the real token is split. Otherwise a '#' string of the same
        // length is split, so only the part that fits is shown.
        if (maskText) {
          if (hardWrap) {
            if (preserveSpacing) {
              String appendtext = text.substring(pos, pos + line.charsPlaced);
              pos += line.charsPlaced;
              if (appendtext.length() > 0) {
                line.appendText(appendtext);
              }
            }
            splitToFit(token, line, true);
            if (overflowed) {
              return;
            }
            currentLine = line = startNewLine(line);
            token = null;
            continue;
          }
          // force the text fit, as only a part will be visible.
          char[] chars = new char[token.length()];
          Arrays.fill(chars, '#');
          String str = new String(chars);
          line.measureText(str);
          splitToFit(str, line, true);
          if (overflowed) {
            return;
          }

          currentLine = line = startNewLine(line);
          token = null;
          continue; // crude flow
        }
        // No break is allowed between the previous chunk and this token, so the token itself is
        // split across lines. The remainder becomes the token, and the new line starts with a
        // word-wrap break that carries the last line's trailing whitespace and font.
        if (!canWrapHere(line)) {
          if (preserveSpacing) {
            // calculate how many characters are in additionally created Chunks. From which we need to respect:
            // line.charsPlaced
            // line.fittedCount
            String appendText = text.substring(pos, pos + line.charsPlaced);
            int spacesUsed = line.charsPlaced + line.fittedCount;
            // At least one character is counted so pos always advances. Example: charsPlaced 0 and
            // fittedCount 0 give 1.
            if (spacesUsed == 0) {
              spacesUsed = 1;
            }
            pos += spacesUsed;
            if (appendText.length() > 0) {
              line.appendText(appendText);
            }
          }
          token = splitToFit(token, line, true);
          if (overflowed) {
            return;
          }

          currentLine = line = startNewLine(line);
          int whiteSpaceCount = 0;
          FontContext fc = fontContext;
          if (lastLine != null) {
            whiteSpaceCount = lastLine.getTrailingWhitespace();
            fc = lastLine.getFontContext();
          }
          LineBreakChunk breakChunk = line.addLineBreak();
          breakChunk.setLineBreak(true);
          String spaces = spacesOf(whiteSpaceCount);
          breakChunk.setWordWrapLineBreak(spaces, fc);
          applyIndent(line);
        } else {
          if (preserveSpacing) {
            // calculate how many characters are in additionally created Chunks. From which we need to respect:
            // line.charsPlaced
            // line.fittedCount
            String appendText = text.substring(pos, pos + line.charsPlaced);
            pos += line.charsPlaced;
            if (appendText.length() > 0) {
              line.appendText(appendText);
            }
            // When only whitespace follows, the trailing chunk is trimmed, the line fitted and the
            // context marked overflowed, which ends layout for this text.
            if (text.substring(pos + line.charsPlaced).trim().length() == 0) {
              line.trimLastChunk();
              handleOverflow(line);
              overflowed = true;
              return;
            }
          }
          handleOverflow(line);
          if (overflowed) {
            return;
          }

          currentLine = line = startNewLine(line);
          int whiteSpaceCount = 0;
          FontContext fc = fontContext;
          if (lastLine != null) {
            whiteSpaceCount = lastLine.getTrailingWhitespace();
            fc = lastLine.getFontContext();
          }
          LineBreakChunk breakChunk = line.addLineBreak();
          breakChunk.setLineBreak(true);
          applyIndent(line);
          leadingSpaces = 0;
          while (token.trim().length() == 0 && token.length() > 0) {
            int length = token.length();// tab or any character
            tokenizer.tokenStart += length;
            whiteSpaceCount += length;
            pos += length; // unused pos of previous line
            token = tokenizer.nextToken();
            leadingSpaces += length;
            fc = fontContext; // update font context for split
            if (token == null) {
              // An empty token keeps the charAt loop below safe and ends the outer loop.
              token = ""; // prevent null tokens
              break;
            }
          }
          // skip the leading spaces and control characters of the next token
          int skipped;
          // Control characters count as whitespace because they sort at or below the blank.
          for (skipped = 0; skipped < token.length() && token.charAt(skipped) <= ' '; skipped++) {
          }
          if (skipped > 0) {
            whiteSpaceCount += skipped;
            token = token.substring(skipped);
            fc = fontContext;
          }
          // the font context is saved here for later use in the chunk
          breakChunk.setWordWrapLineBreak(spacesOf(whiteSpaceCount), fc);
          leadingSpaces += skipped;
          pos += skipped;
          tokenizer.tokenStart += skipped;
        }
      }
    }
    // to be in sync with the text, use assumed lineBreak position (char num)
    if (preserveSpacing && line.charsPlaced > 0) {
      // calculate how many characters are in additionally created Chunks. From which we need to respect:
      // line.charsPlaced
      // line.fittedCount
      String appendText = text.substring(pos, pos + line.charsPlaced);
      if (appendText.length() > 0) {
        line.appendText(appendText);
      }
    }
    // Newlines at the very end of the text are handled the same way as inside the loop.
    if (breaks >= 1) {
      if (currentLine != null && currentLine.getChunks().size() == 0) {
        currentLine = null; // see addCurrency
      }
      LineBreakChunk breakChunk = newLineBreak();
      line = obtainLine();
      // the first line obviously starts with a <br>, so set the first line here as well
      if (getLines().size() == 0) {
        breakChunk.setLineBreak(true);
        breakChunk.setFirstLine(true);
      }
      if (overflowed) {
        return;
      }
    }
    while (breaks > 1) {
      LineBreakChunk breakChunk = newLineBreak();
      line = obtainLine();
      line.trimChunks();
      if (overflowed) {
        return;
      }
      breakChunk.setLineBreak(true);
      breaks--;
      applyIndent(line); // occurs when multiple line breaks not from single "\n"
    }
    // A trimmed line is not kept as the open line.
    currentLine = line.isTrimmed() ? null : line;
  }

  /**
   * @return true if the line ends at a word end and allows wordwrapping.
   */
  private boolean canWrapHere(ChunkLine line) {
    // An empty line with nothing placed gives false, which forces a character split so layout
    // always makes progress.
    if (line.charsPlaced == 0 && line.isEmpty()) {
      return false; // only in specific cases, that can happen
    }

    // if there are pending chars in the current line,
    // the boundary between lines must be valid to wrap, since
    // the wordwrap mechanism doesn't respect this in all cases.
    if (tokenizer.tokenStart > 0) {
      return true;
    }

    ArrayList<Chunk> chunks = line.getChunks();
    Chunk prevChunk = null;
    // With direction 1 the previous chunk is read from the front, skipping a leading chunk of type
    // 2. Otherwise it is the last chunk.
    if (line.getDirection() == 1) { // the direction identifies the previous chunk
      prevChunk = chunks.get(0);
      if (prevChunk.getChunkType() == 2) {
        prevChunk = chunks.get(1);
      }
    } else {
      // get last chunk information from position which text could be.
      prevChunk = chunks.get(chunks.size() - 1);
    }
    // Without text on the left there is nothing to check, so wrapping is allowed.
    if (!(prevChunk instanceof TextChunk)) { // no information on the left chunk
      return true;
    }

    String str = ((TextChunk)prevChunk).getText();
    return TextTokenizer.canBreakBetween(str, token);
  }

  /**
   * @param count
   *            the number of blanks in the string
   * @return a string consisting of count many blanks.
   */
  private static @Nonnull String spacesOf(int count) {
    // Counts up to 4 return constants and do not allocate. A negative count reaches new
    // char[count] and throws NegativeArraySizeException.
    switch (count) {
    case 0:
      return "";
    case 1:
      return " ";
    case 2:
      return "  ";
    case 3:
      return "   ";
    case 4:
      return "    ";
    default: {
      char[] chars = new char[count];
      Arrays.fill(chars, ' ');
      return new String(chars);
    }
    }
  }

  /**
   * applies {@link #indentLevel} and {@link IndentChunk#INDENT} to line.
   *
   * @param line
   */
  private void applyIndent(ChunkLine line) {
    // Adds indentLevel INDENT chunks plus one chunk of indentWidth. Example: level 2 adds three
    // chunks.
    if (indentLevel > 0) {
      for (int i = 0; i < indentLevel; i++) {
        line.tryAddChunk(IndentChunk.INDENT);
      }
      line.tryAddChunk(new IndentChunk(indentWidth));
    }
  }

  public void appendInline(String text) {
    currentLine = obtainLine();
    ArrayList<Chunk> chunks = currentLine.getChunks();
    // Inline text is added with width 0. A line starting with a line break is replaced by a new
    // line of the full width without committing it, and paragraph indents are not applied. For any
    // other kind of first chunk the text is not added.
    if (chunks.isEmpty()) {
      currentLine.setFontContext(fontContext);
      currentLine.appendChunk(text, 0);
    } else if (chunks.get(0) instanceof LineBreakChunk) {
      currentLine = new ChunkLine(getLineWidth(), paragraphFormat, fontContext, strictWrap);
      currentLine.appendChunk(text, 0);
      currentLine.setAlignment(mode);
    } else if (chunks.get(0) instanceof TextChunk) {
      ((TextChunk)chunks.get(0)).appendTextIgnoreFont(text);
    }
  }

  /**
   * Adds the image to the {@link ChunkLine}.
   *
   * @param img
   *            the current image
   * @param w
   *            the desired width.
   * @param h
   *            the desired height.
   * @param align
   *            the alignment.
   * @return the {@link ImageChunk}
   * @throws LayoutException
   *             if line processing failed
   */
  public final ImageChunk addImage(@Nonnull BufferedImage img, int w, int h, int align) throws LayoutException {
    // In inline mode the returned ImageChunk is not placed on any line.
    if (inlineMode) {
      appendInline(" <img> ");
      return new ImageChunk(img, w, h);
    }
    // -1 stands for the image's own size.
    if (w == -1) {
      w = img.getWidth(null);
    }
    if (h == -1) {
      h = img.getHeight(null);
    }
    // Images should always be the first element of a line if additional line breaks should occur:
    // <br>IMG||<br>
    // IMG||MORE TEXT<br> is wrong, it should be:
    // IMG||<br>MORE TEXT<br>
    if (currentLine != null && (currentLine.getChunks().size() > 1 || !currentLine.getChunks().isEmpty() && !(currentLine.getChunks().get(0) instanceof LineBreakChunk))) {
      // Flushes unless the line holds only a single LineBreakChunk, so the image starts its own
      // line.
      flushLine();
    }
    ChunkLine imageLine = obtainLine();
    ImageChunk ic = imageLine.addImage(img, w, h);
    // The alignment applies to the image line only. The flush after it keeps following content off
    // that line.
    currentLine.setAlignment(align);
    flushLine();

    return ic;
  }

  /**
   * Add a new line break.
   *
   * @throws LayoutException
   */
  public final LineBreakChunk newLineBreak() throws LayoutException {
    // In inline mode a blank is appended and a LineBreakChunk that belongs to no line is returned.
    if (inlineMode) {
      appendInline(" ");
      return new LineBreakChunk(paragraphFormat);
    }
    flushLine();
    return obtainLine().addLineBreak();
  }

  /**
   * This method is call if the line is overflowed.
   * @param line
   * @throws LayoutException
   */
  private final void handleOverflow(ChunkLine line) throws LayoutException {
    fitLine(line);
    // Only when the line was rejected and the previous line is still open (neither overflowed nor
    // justified) is the first text chunk of the rejected line pulled back onto it. fontContext
    // switches to that chunk's font and keeps it afterwards.
    if (!overflowed || lastLine == null || lastLine.isOverflowed() || lastLine.isJustified()) {
      return;
    }
    /*
     * this happens when a line contains several texts, and the line is overflowed. the last previous line is not
     * overflowed and not justified. That means, it is possible to add the first chunk that contains text on the
     * current line as end part of the previous line.
     */
    String fragment = null;
    for (int i = 0; i < line.getChunks().size(); i++) {
      Chunk chunk = line.getChunks().get(i);
      if (chunk instanceof TextChunk) {
        fragment = ((TextChunk)chunk).getText();
        // splitToFit() needs a leading space for the start.
        String tabs = spacesOf(leadingSpaces + lastLine.getTrailingWhitespace());
        fragment = tabs + fragment;
        lastLine.fitText(fragment, ((TextChunk)chunk).getFontContext());
        fontContext = ((TextChunk)chunk).getFontContext();
        splitToFit(fragment, lastLine, false);
        break;
      }
    }
  }

  /**
   * Flag: set when the split is done.
   */
  private boolean finished = false;

  /**
   * Tries to append text to current line, merge beginning characters to the last (if possible). Once the merge fails,
   * we try to split some more characters to the new lines, till the text gets split.
   *
   * @param str
   *            the String to split, if requiring more than one line.
   * @param line
   *            the line to split in.
   * @param doFit
   *            true if fit the line again.
   * @throws LayoutException
   *             should not occur
   * @return the remainder String or <code>null</code> if the line overflowed.
   */
  private final String splitToFit(String str, ChunkLine line, boolean doFit) throws LayoutException {
    if (str.length() == 0) {
      return str;
    }
    // fittedCount comes from the preceding fitText. An empty line that fits nothing still takes
    // one character, whose width is that of the first character of token if set, otherwise of str.
    int chars = line.fittedCount;
    if (line.isEmpty() && chars == 0) { // enforce at least one
      chars = 1;
      char c;
      if (token != null) {
        c = token.charAt(0);
      } else {
        c = str.charAt(0);
      }
      line.fittedWidth = fontContext.getFontLayout().charWidth(c);
    }
    // More fitting characters than the string has returns str without appending anything.
    if (chars > str.length()) {
      return str;
    }
    // finished is a field. It is cleared when this call returns right after appending its head,
    // and also by the overflow branch or reset.
    if (chars == str.length()) { // enforce finishing this word.
      finished = true;
    }
    String head = str.substring(0, chars >= 0 ? chars : 0);
    if (head.length() > 0) {
      line.setFontContext(fontContext);
      line.appendChunk(head, line.fittedWidth);
    }
    String tail = str.substring(chars);
    if (finished) {
      finished = false;
      return tail;
    }

    // Moves the tokenizer past the characters placed, so it resumes after the split.
    tokenizer.tokenStart += chars;

    if (doFit) {
      fitLine(line);
      if (overflowed) {
        // As in handleOverflow, the first text chunk of the rejected line is pulled back onto the
        // open last line. The last line is then committed and null returned; callers test
        // overflowed.
        if (lastLine != null && !lastLine.isOverflowed() && !finished) {
          // finish this last word line over last line
          finished = true;
          String fragment = null;
          ArrayList<Chunk> chunks = line.getChunks();
          int size = chunks.size();
          for (int i = 0; i < size; i++) {
            Chunk chunk = chunks.get(i);
            if (chunk instanceof TextChunk) {
              fragment = ((TextChunk)chunk).getText();
              // splitToFit() needs a leading space for the start.
              String tabs = spacesOf(leadingSpaces + lastLine.getTrailingWhitespace());
              fragment = tabs + fragment;
              lastLine.fitText(fragment, ((TextChunk)chunk).getFontContext());
              fontContext = ((TextChunk)chunk).getFontContext();
              splitToFit(fragment, lastLine, false);
              break;
            }
          }
        }
        finished = false; // reset at requested break
        commitLine(lastLine); // free the internal last line for next append.
        return null;
      }
    }
    startNewLine(line);
    return tail;
  }

  /**
   * @return true when the split is currently running.
   */
  public boolean isSplitPending() {
    return pendingSplit;
  }

  private int indentLevel = 0;

  /**
   * Sets the indent level
   *
   * @param indentLevel
   */
  public void setIndentLevel(int indentLevel) {
    this.indentLevel = indentLevel;
  }

  /**
   * the width of the additional indent.
   */
  private int indentWidth = 360;

  /**
   * Paragraph format for loaded paragraph style
   */
  private ParagraphMetrics paragraphFormat;

  /**
   * Adds a new {@link BulletChunk} to the current line.
   *
   * @param type
   *            the type.
   * @param count
   *            the count number.
   * @param level
   *            the indent level.
   * @return true when success
   * @throws LayoutException
   *             if no font context available or the previous line is already overflowed.
   */
  public boolean addBullet(int type, int count, int level) throws LayoutException {
    if (inlineMode) {
      appendInline(" ");
      return true;
    }
    if (!isListOpen()) {
      // When no list tag is open, the line is flushed so the bullet starts its own line. With a
      // list tag open, the bullet joins that line.
      flushLine(); // do not close multiple elements in succession on same line
    }
    obtainLine(); // always create new line.
    for (int i = 0; i < level; i++) {
      currentLine.tryAddChunk(IndentChunk.INDENT);
    }
    // Level 0 uses one 45-wide indent in place of INDENT chunks.
    if (level == 0) {
      currentLine.tryAddChunk(new IndentChunk(45));
    }
    BulletChunk c = new BulletChunk(type, count, level, fontContext);
    return currentLine.addChunk(c);
  }

  /**
   * @return true if there are added list chunks on the current line, which produces some sort of list element which we
   *         have to close immediately most likely, instead of currentLine = obtainLine() every time when addBullet or
   *         addList is called. If we just do that it would mess up a lot and produce empty lines. But when there is
   *         some text appended in between the list tags there are mostly line assigment problems anyway.
   */
  boolean isListOpen() {
    // The result follows the last relevant chunk: an opening ListChunk (type 4) sets it, and a
    // later type-3 chunk or non-blank text clears it. Blank text and other chunk types change
    // nothing.
    boolean listOpen = false;
    if (currentLine != null) {
      for (Chunk chunk : currentLine.getChunks()) {
        if (chunk.getChunkType() != 3 && chunk.getChunkType() != 1) {
          if (chunk.getChunkType() == 4 && ((ListChunk)chunk).isBeginningTag()) {
            listOpen = true;
          }
          continue;
        }
        if (chunk.getChunkType() == 1 && ((TextChunk)chunk).getText().trim().length() == 0) {
          continue;
        }
        listOpen = false;
      }
    }
    return listOpen;
  }

  /**
   * * Adds a new {@link ListChunk} to the current line. The ListChunk sets the {@link ChunkLine}'s node level and use
   * this level of the next line to indent itself.
   *
   * @param type
   *            the type.
   * @param level
   *            the level of the list or definition, starts by 0
   * @param beginning
   *            true if this is a beginning element
   * @return true if currentLine list added succesfully
   * @throws LayoutException
   */
  public boolean addList(int type, int level, boolean beginning) throws LayoutException {
    if (inlineMode) {
      return true;
    }
    // The indent for following text is the level passed in.
    indentLevel = level;
    // An opening tag flushes when no list is open yet; a closing tag flushes when the line has
    // visible content.
    if (!isListOpen() && beginning || hasVisibleContent(currentLine) && !beginning) {
      flushLine();
    }

    ListChunk c = new ListChunk(type, beginning, level);
    if (beginning) {
      level++;
    } else {
      level--;
    }

    // add open but not some other(!) closed list tags to current line when opening them
    ChunkLine line;
    // Closing tags attach to the previous line. Opening tags close the previous line and go onto
    // the current one.
    if (lastLine == null || beginning) {
      if (lastLine != null) {
        lastLine.setOverflowed(true);
      }
      line = obtainLine();
    } else {
      line = lastLine;
    }

    boolean added = line.addChunk(c);
    // If the chosen line refuses the chunk, it is added to the current line instead.
    if (!added) {
      line = obtainLine();
      added = line.addChunk(c);
    }

    // once we have processed everything we need in a line with ListChunks, it is overflowed and thus closed for
    // adding chunks
    if (hasVisibleContent(line)) {
      line.setOverflowed(true);
    }

    return added;
  }

  // check if there is a chunk of type 3 or any non-blank text in a line
  private boolean hasVisibleContent(ChunkLine line) {
    if (line != null) {
      for (Chunk chunk : line.getChunks()) {
        // Counts chunks of type 3 and non-blank text only.
        if (chunk.getChunkType() != 3 && chunk.getChunkType() != 1
            || chunk.getChunkType() == 1 && ((TextChunk)chunk).getText().trim().length() == 0) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  public void setParagraphStyle(ParagraphMetrics paragraphFormat) {
    this.paragraphFormat = paragraphFormat;
  }

  public ParagraphMetrics getParagraphStyle() {
    return paragraphFormat;
  }

  private void setLineWidth(int lineWidth) {
    this.lineWidth = lineWidth;
  }

  private int getLineWidth() {
    return lineWidth;
  }

  private int computeLineWidth() {
    if (paragraphFormat != null) {
      // Example: width 10000, left and right indent 500 each, first-line indent 720 gives 8280 on
      // a paragraph's first line. A negative first-line indent of -300 with no side indents gives
      // 10300, clamped to 10000.
      int paragraphLineWidth = lineWidth - paragraphFormat.getLeftIndent() - paragraphFormat.getRightIndent();
      // A line counts as a paragraph's first when no line was stored yet, or when the last one is
      // closed and no line is open.
      if (lastLine == null || (lastLine.isOverflowed() && currentLine == null)) {
        paragraphLineWidth = paragraphLineWidth - paragraphFormat.getFirstLineIndent();
      }
      if (paragraphLineWidth < 0) {
        paragraphLineWidth = 0;
      } else if (paragraphLineWidth > lineWidth) {
        paragraphLineWidth = lineWidth;
      }
      return paragraphLineWidth;
    }
    return lineWidth;
  }

  /**
   * Adds an additional {@link HyperlinkChunk} to the current line. If the beginning and ending chunks are at same
   * position within a {@link ChunkLine}, the {@link HyperlinkChunk} behaves like a a placeholder for adding other
   * relative chunks.
   *
   * @param hc
   *            the hyperlink chunk.
   */
  public void addHyperlink(@Nonnull HyperlinkChunk hc) {
    ChunkLine line = obtainLine();
    line.tryAddChunk(hc);
    // Never cleared except by reset; it makes fitLine check for an unclosed link on overflow.
    hasHyperlink = true;
  }

  /**
   * Adds the marker in the right size, aligned by the comma, dot or number.
   *
   * @param str
   *            the source String
   * @param alignment
   *            the new alignment direction.
   * @param marker
   *            the marker to align to.
   * @param option
   *            the negative marker
   * @param precedence
   *            the text area offset for the smallest chunks.
   * @param font
   *            the current font context to use.
   * @return <code>true</code> if the measurement was possible, <code>false</code> otherwise.
   */
  public boolean addCurrency(@Nonnull String str, final int alignment, @Nonnull final String marker,
      @Nonnull final String option, final int precedence, @Nonnull FontContext font) throws LayoutException {
    FontLayout layout = font.getFontLayout();
    int markerPos = str.indexOf(marker);
    int markerLen = marker.length();
    String r = null;
    int rightLen = 0;
    String l;
    switch (alignment) {
    // Alignments 0 and 1 split after the marker: l is everything up to and including it, trimmed.
    // Example: "$ 12.50" with marker "$" gives l "$" and str " 12.50".
    case 0:
    case 1: {
      int end = markerPos + markerLen;
      l = str.substring(0, end).trim();
      str = str.substring(end);
      break;
    }
    case 2: {
      // Alignment 2 moves the text from option.length() before the marker onward into r and
      // measures its width.
      l = "";
      int end = markerPos - option.length();
      r = str.substring(end);
      rightLen = layout.stringWidth(r);
      str = str.substring(0, end);
      break;
    }
    default:
      l = "";
      break;
    }

    String middle = null;
    int pattern;
    switch (precedence) {
    case 2:
    case 3: {
      // With precedence 2 or 3 a trailing "-" or ")" moves from str into middle. pattern is its
      // width plus the width of r.
      String op = precedence == 3 ? ")" : "-";
      pattern = layout.stringWidth(op) + rightLen;
      if (str.endsWith(op)) {
        middle = op;
        str = str.substring(0, str.length() - 1);
      }
      break;
    }
    default:
      // Other precedences need a left part; without one nothing is added and false is returned.
      if (l.isEmpty()) {
        return false;
      }
      pattern = 0;
      break;
    }
    if (r != null) {
      if (middle == null) {
        middle = r;
      } else {
        middle = middle + r;
      }
    }

    CurrencyChunk cc = new CurrencyChunk(l, str, middle, pattern, font);
    // The chunk gets the full line width, ignoring paragraph indents. The flush puts the value on
    // a line of its own with alignment 1.
    cc.setWidth(lineWidth);
    ChunkLine line = obtainLine();
    line.setFontContext(font);
    line.setAlignment(1);
    line.addChunk(cc);
    flushLine();
    return true;
  }

  /** the value is a number, which is not wrapped inside */
  private boolean numeric;

  /** the text is the value of a field, not a fixed text */
  private boolean fieldContent;

  /** the value is not shown, only its space is taken */
  private boolean skipValue;

  /**
   * Starts the layout of a new text with the current width.
   */
  public final void startLayout() {
    reset(getLineWidth());
  }

  /**
   * Finishes the layout: the last line is given to the line processors.
   *
   * @throws LayoutException if the line can not be processed
   */
  public final void finishLayout() throws LayoutException {
    flushLine();
  }

  /**
   * Finishes the current line, the same as {@link #flushLine()}.
   *
   * @throws LayoutException if the line can not be processed
   */
  public final void finishLine() throws LayoutException {
    flushLine();
  }

  /**
   * Adds a line break, the same as {@link #newLineBreak()}.
   *
   * @return the line break
   * @throws LayoutException if the line can not be processed
   */
  public final LineBreakChunk addLineBreak() throws LayoutException {
    return newLineBreak();
  }

  /**
   * Adds a line that was not completely laid out on the previous page as the first line of this part: the rules fit
   * it and set the overflowed flag if it does not fit.
   *
   * @param line the line
   * @throws LayoutException if the line can not be processed
   */
  public final void addLine(ChunkLine line) throws LayoutException {
    fitLine(line);
    if (!overflowed) {
      commitLine(line);
    }
  }

  /**
   * Starts the layout of a new text with the width of its lines; what is left of the previous text, such as a line
   * that overflowed its element, is dropped.
   *
   * @param width the width in twips
   */
  public final void setMaxWidth(int width) {
    reset(width);
  }

  /**
   * Sets the horizontal alignment of the following lines, the same as {@link #applyMode(int)}.
   *
   * @param alignment the alignment
   */
  public final void setHorAlign(int alignment) {
    applyMode(alignment);
  }

  /**
   * Sets the format of the following paragraph, the same as {@link #setParagraphStyle(ParagraphMetrics)}.
   *
   * @param metrics the format
   */
  public final void setParagraphMetrics(ParagraphMetrics metrics) {
    setParagraphStyle(metrics);
  }

  /**
   * Sets whether the value is a number, which is not wrapped inside.
   *
   * @param numeric true for a number
   */
  public final void setNumeric(boolean numeric) {
    this.numeric = numeric;
    setHardWrap(numeric);
  }

  /**
   * Sets whether the text is the value of a field.
   *
   * @param fieldContent true for the value of a field
   */
  public final void setFieldContent(boolean fieldContent) {
    this.fieldContent = fieldContent;
  }

  /**
   * Sets whether the value is not shown and only its space is taken.
   *
   * @param skipValue true to hide the value
   */
  public final void setSkipValue(boolean skipValue) {
    this.skipValue = skipValue;
    setMaskText(skipValue);
  }

  /**
   * Returns whether the lines are full: the last text did not fit.
   *
   * @return true if the layout overflowed
   */
  public final boolean isFull() {
    return overflowed;
  }

  /**
   * Returns the part of the current text that did not fit.
   *
   * @return the text, empty if everything fit
   */
  public final String getOverflowText() {
    String rest = getCurrentToken();
    return rest == null ? "" : rest;
  }

  /**
   * Adds a currency value, the same as {@link #addCurrency}.
   *
   * @param str the formatted value
   * @param alignment the alignment
   * @param marker the currency symbol
   * @param option the format option
   * @param precedence the position of the symbol
   * @param font the font
   * @return true if the value was added
   * @throws LayoutException if the line can not be processed
   */
  public boolean addCurrencyText(@Nonnull String str, int alignment, @Nonnull String marker, @Nonnull String option, int precedence,
      @Nonnull FontContext font) throws LayoutException {
    return addCurrency(str, alignment, marker, option, precedence, font);
  }
}
