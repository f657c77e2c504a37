/*
 * Turns a markup string into layout chunks for a LayoutContext, across as many layout calls as the
 * text needs. emitText resets all parser state. layout then alternates between text runs from the
 * MarkupReader and parseMarkup, which consumes tags and updates the layered FontStyle, the list
 * stacks and the image and hyperlink fields. parseMarkup returns an action code that layout turns
 * into line breaks, list and bullet chunks, images, hyperlinks or styled text. On overflow layout
 * returns. On a LayoutException it rewinds the reader to the failing tag and rethrows, so the next
 * call resumes at that tag.
 */
package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.list.IntStack;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.ReportSourceUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Layouter for styled text.
 */
public final class StyledTextLayout extends Layouter {

    /**
     * Source of text runs and tags, created anew by each emitText; layout reads and rewinds its
     * position directly when a layout step fails.
     */
    private MarkupReader reader;

    /**
     * Current layered style: style tags wrap it in a new FontStyle keyed by their item code, and
     * the matching end tag removes that layer through withoutStyle.
     */
    private FontStyle fontState = new FontStyle(null, (short)-1);

    /**
     * Mode passed to setMode and applyMode before chunks are added; it starts as the charSpacing
     * given to emitText, can be set by attribute 104, and is reset from the style's char spacing
     * when block tags open or close.
     */
    private int lineSpacing = 1;

    /**
     * Alignment mode from emitText; modes 1, 2 and 3 make createFontContext wrap each font layout
     * in a FontLayoutWrapper.
     */
    private int alignmentMode;

    /**
     * The bullet values (including sequence bullets)
     */
    private IntStack bulletStack = new IntStack();

    /**
     * The counter values of the open lists (each list starts at 1)
     */
    private IntStack counterStack = new IntStack();

    /**
     * Image width from attribute 109, -1 when none is given; reset at the start of each tag 40.
     */
    private int width;

    /**
     * Image height from attribute 110, -1 when absent or unparsable.
     */
    private int imageHeight;

    /**
     * URL from attribute 108 that layout loads when it handles action 40.
     */
    private String imageUrl;

    /**
     * Scale from attribute 104 on an image tag; 0 means layout uses lineSpacing instead.
     */
    private int imageScale;

    /**
     * URL from attribute 111 used when action 70 opens a hyperlink; the end tag clears it.
     */
    private String hyperlinkUrl;

    /**
     * Open hyperlink chunk, kept so a color change inside the link can close and reopen it in the
     * new color; null outside links.
     */
    private HyperlinkChunk currentHyperlink;

    /**
     * Action code of a break not yet emitted: 29 for a line break, 26 for a block break, 0 for
     * none. It is emitted only before following text or when another line break arrives, so a
     * break at the very end of the markup, with no text after it, is never emitted.
     */
    private int pendingBreak;

    /**
     * True from a line start until text is added; block breaks are queued only when it is false,
     * so a block tag at the start adds no gap.
     */
    private boolean atLineStart;

    /**
     * Passed to readText; set after breaks, list changes and images, cleared after each text run.
     */
    private boolean atWordBoundary;

    /**
     * Whether the last text run ended in a plain space, passed to readText along with the next
     * run.
     */
    private boolean endsWithSpace;

    /**
     * Text run read but not yet added; it stays set when layout returns on overflow.
     */
    private String pendingText;

    /**
     * Reader position at the start of the last tag read by parseMarkup; layout rewinds to it on a
     * LayoutException so that tag is parsed again on the next call.
     */
    private int savedPosition;

    /**
     * Image read from the class resource on first use and then shared by all instances.
     */
    private static BufferedImage notFoundImage;

    /**
     * 120 by 120 image shown in place of images that fail to load; built once and shared by all
     * instances.
     */
    private static BufferedImage placeholderImage;

    /**
     * Initializes a new styled text layouter from the markup.
     *
     * @param markup the markup string to parse
     * @param fontName the font name
     * @param fontSize the font size
     * @param styleFlags combined style flags (bold, italic, underline, strikeout)
     * @param color the text color as integer value
     * @param charSpacing the character spacing
     * @param format the alignment mode
     */
    @Override
    public void emitText(String markup, String fontName, int fontSize, int styleFlags, int color, int charSpacing, int format) {
        // Every field below is reset so that no state from earlier markup carries over into this
        // one.
        reader = new MarkupReader(markup);
        fontState = new FontStyle(null, (short)-1);
        fontState.setFontName(fontName);
        // A font size of zero or less becomes 1, and a negative color becomes 0.
        fontState.setFontSize(fontSize <= 0 ? 1 : fontSize);
        // Bits 1, 2, 4 and 8 of styleFlags select bold, italic, underline and strikeout; for
        // example 5 gives bold underlined text.
        fontState.setBold((styleFlags & 1) > 0);
        fontState.setItalic((styleFlags & 2) > 0);
        fontState.setUnderline((styleFlags & 4) > 0);
        fontState.setStrikeout((styleFlags & 8) > 0);
        fontState.setColor(color < 0 ? 0 : color);
        fontState.setCharSpacing(charSpacing);
        // The character spacing also serves as the starting mode.
        lineSpacing = charSpacing;
        alignmentMode = format;
        bulletStack.clear();
        counterStack.clear();
        pendingBreak = 0;
        atLineStart = true;
        atWordBoundary = true;
        endsWithSpace = false;
        pendingText = null;
        width = -1;
        imageHeight = -1;
        imageUrl = null;
        imageScale = 0;
        hyperlinkUrl = null;
        currentHyperlink = null;
    }

    /**
     * Adds a plain string in the current style without reading markup. Leading spaces are stripped
     * and their count is stored in leadingSpaces, so "  ab" adds "ab" with leadingSpaces 2; an
     * all-space string adds an empty string with its full length recorded.
     */
    @Override
    public final void layoutWith(LayoutContext lctx, ReportRenderer renderer, String text) throws LayoutException, ReportException {
        lctx.setFontContext(createFontContext(renderer, text));
        lctx.setMode(lineSpacing);
        // The number of open lists sets the indent level.
        lctx.setIndentLevel(counterStack.size());
        int start = 0;
        int len = text.length();
        while (start < len && text.charAt(start) == ' ') {
            start++;
        }
        text = text.substring(start);
        lctx.leadingSpaces = start;
        lctx.addText(text);
    }

    /**
     * Pulls text and tags from the reader until the markup ends or the context overflows. In each
     * inner iteration parseMarkup returns an action code and the switch turns it into chunks; a
     * LayoutException rewinds the reader and propagates.
     */
    @Override
    public final void layout(LayoutContext lctx, ReportRenderer renderer) throws LayoutException, ReportException {
        lctx.setMode(lineSpacing);
        lctx.setIndentLevel(counterStack.size());

        // On entry, a pending break is emitted and the held text is added again, but only when
        // both a break and held text are present.
        if (pendingBreak > 0 && pendingText != null) {
            LineBreakChunk line = lctx.newLineBreak();
            line.setLineBreak(pendingBreak == 29);
            pendingBreak = 0;
            lctx.setFontContext(createFontContext(renderer, pendingText));
            lctx.addText(pendingText);
            if (lctx.overflowed) {
                return;
            }
        }

        while (!reader.isEnd()) {
            // readText returns null when a tag comes next, which starts the inner tag loop.
            pendingText = reader.readText(fontState.isHidden(), atWordBoundary, endsWithSpace);
            while (pendingText == null && !reader.isEnd()) {
                // reset the reader to the saved position if the layout overflows
                boolean reposition = true;
                // parseMarkup moves savedPosition to each tag it reads, so a rewind lands on the
                // tag whose action failed rather than on earlier style tags.
                savedPosition = reader.position;
                int result = parseMarkup(lctx);
                try {
                    switch (result) {
                        // Code 26 (a block style change, or a list end outside any list) leaves
                        // the switch and reaches the block break handling below it.
                        case 26:
                            break;

                        // line break
                        case 29:
                            // On two breaks in a row the earlier one is emitted now, as a real
                            // line break if it was one or if hidden text sits at a line start; the
                            // new break then stays pending.
                            if (pendingBreak > 0) {
                                if (fontState.isHidden() && atLineStart) {
                                    pendingBreak = result;
                                }
                                lctx.setMode(lineSpacing);
                                lctx.newLineBreak().setLineBreak(pendingBreak == 29);
                            }
                            pendingBreak = result;
                            if (!fontState.isHidden()) {
                                atWordBoundary = true;
                            }
                            continue;

                        // list begin
                        case 30:
                            // parseMarkup has already pushed this list's bullet and counter; they
                            // are popped on failure because the rewind makes the same tag push
                            // them again on the next call.
                            try {
                                lctx.addList(bulletStack.peek(), counterStack.size(), true);
                                continue;
                            } catch (LayoutException e) {
                                if (bulletStack.size() > 0) {
                                    bulletStack.pop();
                                }
                                if (counterStack.size() > 0) {
                                    counterStack.pop();
                                }
                                throw e;
                            }

                        // list item begin
                        case 35: {
                            // A list item discards any pending break and counts as a new line and
                            // word start.
                            pendingBreak = 0;
                            atWordBoundary = true;
                            atLineStart = true;
                            // Counter of the innermost list; peek fails on an empty stack, so an
                            // item outside any list is numbered 1 with bullet 0 and depth 0.
                            int counter = 1;
                            try {
                                counter = counterStack.peek();
                            } catch (Throwable t) {
                                // no open list, use the default counter
                            }
                            lctx.applyMode(lineSpacing);
                            lctx.setFontContext(createFontContext(renderer, " "));
                            lctx.addBullet(bulletStack.size() == 0 ? 0 : bulletStack.peek(), counter, counterStack.size());
                            try {
                                // Advances the innermost counter for the next item, e.g. 1 becomes
                                // 2; outside a list there is nothing to replace and the failure is
                                // ignored.
                                counterStack.popPush(counter + 1);
                            } catch (Throwable t) {
                                // ignore
                            }
                            continue;
                        }

                        // list end
                        case 36:
                            // Closing a list emits a list-end chunk at the depth after closing and
                            // then pops both stacks; a stray end tag with no open list becomes a
                            // block break (26).
                            if (counterStack.size() > 0) {
                                lctx.addList(bulletStack.peek(), counterStack.size() - 1, false);
                                counterStack.pop();
                                bulletStack.pop();
                                atWordBoundary = true;
                                continue;
                            }
                            result = 26;
                            break;

                        case 40:
                            atWordBoundary = true;
                            try {
                                BufferedImage image;
                                try {
                                    // The URL must pass the report-location permission check
                                    // before it is opened; a malformed URL or any read failure
                                    // logs a warning, and a null image falls back to the
                                    // placeholder.
                                    URL urlObj = new URL(imageUrl);
                                    PermissionChecker.checkReportLocation(urlObj);
                                    try (InputStream inputStream = ReportSourceUtils.openInputStream(urlObj)) {
                                        image = ImageIO.read(inputStream);
                                    }
                                } catch (MalformedURLException e) {
                                    if (BaseUtils.isWarning()) {
                                        BaseUtils.warning("Image can't load from URL '" + imageUrl + "' :" + e.getMessage());
                                    }
                                    image = null;
                                } catch (Exception e) {
                                    if (BaseUtils.isWarning()) {
                                        BaseUtils.warning(e);
                                    }
                                    image = null;
                                }
                                if (image == null) {
                                    image = getPlaceholderImage();
                                }
                                // Without a scale attribute the image uses the current mode.
                                if (imageScale == 0) {
                                    imageScale = lineSpacing;
                                }
                                lctx.addImage(image, width, imageHeight, imageScale);
                                continue;
                            } catch (LayoutException e) {
                                // an image already in the line must not be read again
                                ArrayList lineChunks = e.getLine().getChunks();
                                // Scans the failed line's chunks from the end; any ImageChunk
                                // found disables the rewind for this exception.
                                for (int i = lineChunks.size() - 1; i >= 0; i--) {
                                    if (lineChunks.get(i) instanceof ImageChunk) {
                                        reposition = false;
                                        break;
                                    }
                                }
                                throw e;
                            } catch (Exception e) {
                                // Other failures, such as building the placeholder, print a stack
                                // trace and the image is dropped without stopping layout.
                                BaseUtils.printStackTrace(e);
                                continue;
                            }

                        case 70:
                            // Opens a hyperlink chunk for hyperlinkUrl; it stays current until an
                            // end tag produces code 71.
                            currentHyperlink = new HyperlinkChunk(true, hyperlinkUrl);
                            lctx.addHyperlink(currentHyperlink);
                            continue;

                        case 71:
                            currentHyperlink = null;
                            lctx.addHyperlink(new HyperlinkChunk(false, null));
                            continue;

                        default:
                            // Only code 0, returned when no action tag came before text or the
                            // end, arrives here, so the reader is asked for text again.
                            pendingText = reader.readText(fontState.isHidden(), atWordBoundary, endsWithSpace);
                            continue;
                    }
                    // After a block change, a block break is queued unless nothing has been
                    // written since the last line start; inside hidden text the next run counts as
                    // a line start without a word boundary.
                    if (!atLineStart) {
                        pendingBreak = result;
                        atWordBoundary = true;
                    }
                    if (fontState.isHidden()) {
                        atWordBoundary = false;
                        atLineStart = true;
                    }
                } catch (LayoutException e) {
                    if (reposition) {
                        reader.position = savedPosition;
                    }
                    throw e;
                }
            }

            // text block
            if (pendingText != null) {
                lctx.setMode(lineSpacing);
                if (pendingBreak > 0) {
                    LineBreakChunk line = lctx.newLineBreak();
                    // The pending break becomes a real line break only for code 29 after text or
                    // inside a list; otherwise, e.g. a block tag between two paragraphs or a line
                    // break at a line start, it becomes a fixed gap of height 180.
                    if (pendingBreak == 29 && (!atLineStart || counterStack.size() > 0)) {
                        line.setLineBreak(true);
                    } else {
                        line.setHeight(180);
                    }
                    pendingBreak = 0;
                }

                atLineStart = false;
                // The trailing space is checked before no-break spaces are replaced, so a run
                // ending in U+00A0 does not count as ending in a space.
                endsWithSpace = (pendingText.charAt(pendingText.length() - 1) == ' ');
                atWordBoundary = false;
                pendingText = pendingText.replace('\u00A0', ' '); // Replace no-break space with normal space
                lctx.setFontContext(createFontContext(renderer, pendingText));
                lctx.addText(pendingText);

                // On overflow layout returns at once, leaving pendingText set.
                if (lctx.overflowed) {
                    return;
                }
            }
        }
    }

    /**
     * Builds the placeholder on first use: a white 120 by 120 square with the not-found image
     * drawn at offset 4,4 and a sunken gray border; later calls return the cached image.
     */
    private @Nonnull BufferedImage getPlaceholderImage() throws IOException {
        if (placeholderImage == null) {
            int w = 120, h = 120;
            placeholderImage = ImageUtils.createTransparentImage(w, h);
            BufferedImage img = loadNotFoundImage();
            Graphics g = placeholderImage.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
            g.drawImage(img, 4, 4, ImageUtils.observer);
            g.setColor(Color.gray);
            g.draw3DRect(0, 0, w - 1, h - 1, false);
            g.dispose();
        }
        return placeholderImage;
    }

    /**
     * Reads the GIF from the resources next to this class on the first call and caches it.
     */
    private BufferedImage loadNotFoundImage() throws IOException {
        if (notFoundImage == null) {
            notFoundImage = ImageIO.read(getClass().getResource("ImageNotFound.gif"));
        }
        return notFoundImage;
    }

    /**
     * Looks up the font layout from the current style's name, flags and size together with the
     * text itself; modes 1 to 3 wrap it, and the context also carries the style's color and flags.
     */
    private final FontContext createFontContext(ReportRenderer renderer, String text) throws ReportException {
        int fontStyle = fontState.getStyleFlags();
        FontLayout fontLayout = renderer.getFontLayoutByName(fontState.getFontName(), fontStyle, fontState.getFontSize(), text);
        if (alignmentMode == 2 || alignmentMode == 1 || alignmentMode == 3) {
            fontLayout = new FontLayoutWrapper(fontLayout, alignmentMode);
        }
        return new FontContext(fontLayout, fontState.getColor(), fontStyle);
    }

    /**
     * Maps a size level to a font size: levels 1 to 6 give 160, 200, 240, 280, 360 and 480,
     * anything below 1 counts as 1, and 7 or more gives 720.
     */
    private final static int sizeFromLevel(int size) {
        if (size < 1) {
            size = 1;
        }
        switch (size) {
            case 1:
                return 160;
            case 2:
                return 200;
            case 3:
                return 240;
            case 4:
                return 280;
            case 5:
                return 360;
            case 6:
                return 480;
            default:
                return 720;
        }
    }

    /**
     * Inverse of sizeFromLevel with limits between neighbouring level sizes, so any size maps to a
     * level; for example 240 gives 3, and 300 gives 4 because it is above 260 and at most 330.
     */
    private final static int levelFromSize(int size) {
        if (size <= 180) {
            return 1;
        } else if (size <= 220) {
            return 2;
        } else if (size <= 260) {
            return 3;
        } else if (size <= 330) {
            return 4;
        } else if (size <= 420) {
            return 5;
        } else if (size <= 600) {
            return 6;
        }
        return 7;
    }

    /**
     * Parses the next markup tag including its attributes.
     *
     * @return the layout action required by the tag, or 0 at the end of the markup
     */
    private final int parseMarkup(LayoutContext context) {
        // A one-element array lets readTag report whether the tag just read is an end tag.
        boolean[] isEndTag = new boolean[1];
        while (!reader.isEnd()) {
            // Marks the start of each tag so layout can rewind to the tag whose action failed.
            savedPosition = reader.position;
            short item = reader.readTag(isEndTag, fontState.isHidden());
            // Item 0 is a tag the reader does not map, and its rest is skipped; item -1 ends
            // parsing with 0, which makes layout read text.
            if (item == 0) {
                reader.skipToTagEnd();
                continue;
            }
            if (item == -1) {
                return 0;
            }
            if (isEndTag[0]) {
                // an end tag was read
                reader.skipToTagEnd();
                // End tags of block style tags remove their style layer, restore the mode from the
                // remaining style's char spacing and request a block break (26).
                switch (item) {
                    case 19:
                    case 26:
                    case 28:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                        fontState = fontState.withoutStyle(item);
                        lineSpacing = fontState.getCharSpacing();
                        return 26;

                    // Every list end tag reports 36; layout checks whether a list is actually
                    // open.
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                        return 36;

                    case 35:
                        // The end of a list item only marks a word boundary, and parsing
                        // continues.
                        atWordBoundary = true;
                        continue;

                    case 70:
                        hyperlinkUrl = null;
                        return 71;

                    default:
                        // Any other end tag only removes its style layer, and parsing continues
                        // with the next tag.
                        fontState = fontState.withoutStyle(item);
                        continue;
                }
            }
            switch (item) {
                case 1:
                    // Style tags layer a new FontStyle keyed by their item and then change one
                    // property on it.
                    fontState = new FontStyle(fontState, item);
                    break;

                case 2:
                case 3:
                    fontState = new FontStyle(fontState, item);
                    fontState.setBold(true);
                    break;

                case 4:
                case 9:
                case 18:
                case 20:
                case 21:
                case 22:
                    fontState = new FontStyle(fontState, item);
                    fontState.setItalic(true);
                    break;

                case 5:
                case 12:
                    fontState = new FontStyle(fontState, item);
                    fontState.setUnderline(true);
                    break;

                case 6:
                case 7:
                case 13:
                    fontState = new FontStyle(fontState, item);
                    fontState.setStrikeout(true);
                    break;

                case 8:
                    fontState = new FontStyle(fontState, item);
                    break;

                // bigger font
                case 10: {
                    // Grows one level from the current size's level, e.g. 240 is level 3 and
                    // becomes 280; from level 7 the size stays 720.
                    int size = levelFromSize(fontState.getFontSize());
                    fontState = new FontStyle(fontState, item);
                    fontState.setFontSize(sizeFromLevel(size + 1));
                    break;
                }

                // smaller font
                case 11: {
                    // Shrinks one level; from level 1 the clamp in sizeFromLevel keeps 160.
                    int size = levelFromSize(fontState.getFontSize());
                    fontState = new FontStyle(fontState, item);
                    fontState.setFontSize(sizeFromLevel(size - 1));
                    break;
                }

                case 14:
                case 15:
                case 16:
                case 17:
                    fontState = new FontStyle(fontState, item);
                    fontState.setFontName("Monospaced");
                    break;

                case 19:
                    // Marks the style hidden, which is passed to readTag and readText for what
                    // follows, and switches to a monospaced font.
                    fontState = new FontStyle(fontState, item);
                    fontState.setHidden(true);
                    fontState.setFontName("Monospaced");
                    break;

                case 26:
                    // Item 26 adds no style layer; it only resets the mode from the current char
                    // spacing.
                    lineSpacing = fontState.getCharSpacing();
                    break;

                case 28:
                    fontState = new FontStyle(fontState, item);
                    break;

                // line break
                case 29:
                    reader.skipToTagEnd();
                    return 29;

                case 30:
                    // Each list starts its counter at 1. Ordered lists are numbered decimally (bullet
                    // 5), unordered lists take their bullet from the nesting depth.
                    counterStack.push(1);
                    bulletStack.push(5);
                    break;

                case 31:
                case 32:
                case 33:
                case 34:
                    // These lists also start at 1; mapAlignment chooses their bullet from the new
                    // depth.
                    counterStack.push(1);
                    bulletStack.push(mapAlignment(counterStack.size()));
                    break;

                case 40:
                    // Clears the previous image's values before this tag's attributes are read.
                    width = -1;
                    imageHeight = -1;
                    imageUrl = null;
                    imageScale = 0;
                    break;

                // skip everything up to the matching end tag
                case 60: {
                    short next;
                    // Reads tags until an end tag of the same item or the end of the markup; a
                    // nested tag of the same item does not extend the skip.
                    do {
                        reader.skipToNextTag();
                        next = reader.readTag(isEndTag, fontState.isHidden());
                        reader.skipToTagEnd();
                    } while ((item != next || !isEndTag[0]) && !reader.isEnd());
                    continue;
                }

                case 61:
                    reader.skipComment();
                    continue;

                case 62:
                    reader.skipScript();
                    continue;

                case 63:
                    reader.skipStyle();
                    continue;

                // headings, the level is 107 minus the tag
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                    // For example item 101 gives level 6 and size 480, and item 106 level 1 and
                    // size 160; headings are also bold and reset the mode.
                    fontState = new FontStyle(fontState, item);
                    fontState.setFontSize(sizeFromLevel(107 - item));
                    fontState.setBold(true);
                    lineSpacing = fontState.getCharSpacing();
                    break;

                default:
                    break;
            }

            // Reads attributes until the reader returns 100. A handled attribute consumes its
            // value and continues; unhandled ones fall out of both switches and have their value
            // skipped. An exception from a bad value is swallowed and the next attribute is read.
            for (short attribute = reader.readAttribute(); attribute != 100; attribute = reader.readAttribute()) {
                try {
                    switch (attribute) {
                        case 101:
                            switch (item) {
                                case 8:
                                    fontState.setFontName(reader.readStringValue(true));
                                    continue;
                                default:
                                    break;
                            }
                            break;

                        case 102:
                            switch (item) {
                                case 8: {
                                    int color = reader.readColorValue();
                                    fontState.setColor(color);
                                    // Inside an open hyperlink, a new color closes the link chunk
                                    // and reopens it with the same URL in the new color.
                                    if (currentHyperlink != null && currentHyperlink.getColor() != color) {
                                        context.addHyperlink(new HyperlinkChunk(false, null));
                                        currentHyperlink = new HyperlinkChunk(true, currentHyperlink.getURL(), color);
                                        context.addHyperlink(currentHyperlink);
                                    }
                                    continue;
                                }
                                default:
                                    break;
                            }
                            break;

                        case 103:
                            switch (item) {
                                case 8: {
                                    String input = reader.readStringValue(true);
                                    int size;
                                    // A leading '+' or '-' makes the value relative to the current
                                    // level, otherwise it is an absolute level: from size 240,
                                    // "+2" gives level 5 (360), "-1" level 2 (200) and "4" level 4
                                    // (280). An empty or non-numeric value throws and is ignored.
                                    switch (input.charAt(0)) {
                                        case '+':
                                            input = input.substring(1);
                                            // fall through
                                        case '-':
                                            size = levelFromSize(fontState.getFontSize()) + Integer.parseInt(input);
                                            break;
                                        default:
                                            size = Integer.parseInt(input);
                                            break;
                                    }
                                    fontState.setFontSize(sizeFromLevel(size));
                                    continue;
                                }
                                default:
                                    break;
                            }
                            break;

                        case 104:
                            switch (item) {
                                case 26:
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                case 105:
                                case 106:
                                    // Sets the mode for block tags; on item 28 it is also stored
                                    // as the layer's char spacing, which later block tags and end
                                    // tags read back.
                                    lineSpacing = reader.readAlignValue();
                                    continue;
                                case 28:
                                    lineSpacing = reader.readAlignValue();
                                    fontState.setCharSpacing(lineSpacing);
                                    continue;
                                case 40:
                                    // On an image tag the value becomes the image scale instead.
                                    imageScale = reader.readAlignValue();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 105:
                            switch (item) {
                                case 30:
                                    // Replaces the bullet pushed by the list tag: a bullet type
                                    // for item 30, a numbering type for items 31 to 34.
                                    bulletStack.popPush(reader.readBulletType());
                                    continue;
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                    bulletStack.popPush(reader.readNumberingType());
                                    continue;
                                default:
                                    break;
                            }
                            break;

                        case 106:
                            switch (item) {
                                case 30:
                                    try {
                                        // A start value replaces the counter pushed at list begin;
                                        // an unparsable value keeps 1.
                                        counterStack.popPush(reader.readIntValue());
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    continue;
                                default:
                                    continue;
                            }

                        case 107:
                            switch (item) {
                                case 35:
                                    try {
                                        // Sets the counter for this item, and because layout adds
                                        // one after each bullet, also for the items after it.
                                        counterStack.popPush(reader.readIntValue());
                                    } catch (Throwable t) {
                                        // ignore
                                    }
                                    continue;
                                default:
                                    continue;
                            }

                        case 108:
                            // Attributes 108 to 111 are stored whichever tag carries them.
                            imageUrl = reader.readStringValue(true);
                            continue;

                        case 109:
                            try {
                                // An unparsable width or height leaves the previous value in
                                // place.
                                width = reader.readIntValue();
                            } catch (Throwable t) {
                                // ignore
                            }
                            continue;

                        case 110:
                            try {
                                imageHeight = reader.readIntValue();
                            } catch (Throwable t) {
                                // ignore
                            }
                            continue;

                        case 111:
                            hyperlinkUrl = reader.readStringValue(true);
                            continue;

                        default:
                            break;
                    }
                    reader.skipAttributeValue();
                } catch (Exception ex) {
                    // ignore invalid attribute values
                }
            }

            // Only tags that need layout work end parsing with their action code; pure inline
            // style tags continue with the next tag.
            switch (item) {
                case 19:
                case 26:
                case 28:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                    return 26;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    return 30;
                case 35:
                    return 35;
                case 40:
                    return 40;
                case 70:
                    return 70;
                default:
                    continue;
            }
        }
        return 0;
    }

    /**
     * @see com.inet.report.layout.Layouter#isFinished()
     */
    @Override
    public boolean isFinished() {
        // Finished once the reader reaches the end of the markup; a break still pending is not
        // considered.
        return reader.isEnd();
    }

    /**
     * @see com.inet.report.layout.Layouter#onBegin()
     */
    @Override
    public void onBegin() {
        // Only the bullet types are cleared here; list counters are cleared in onEnd.
        bulletStack.clear();
    }

    /**
     * @see com.inet.report.layout.Layouter#onEnd()
     */
    @Override
    public void onEnd() {
        // Drops the counters of any lists still open when layout ends.
        counterStack.clear();
    }

}
