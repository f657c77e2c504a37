/*
 * Lays out Markdown text by parsing it once into a token list in emitText, then walking that list
 * in layout and turning each token into calls on a LayoutContext: text, line breaks, list starts
 * and bullets, images, hyperlinks and indent changes. Font name, size and style are tracked as
 * current values that tokens change; fontDirty defers building a new FontContext until the next
 * text actually needs it. tokenIndex keeps the position between calls, so layout can stop when the
 * context overflows and resume later, with isFinished reporting when every token is consumed. Two
 * parallel stacks track nested lists, and COWORK mode adds extra style bits and break handling.
 */
package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.list.IntStack;
import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.ReportSourceUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * A special layouter for Markdown.
 */
public class MarkdownTextLayout extends Layouter {

    /**
     * Shared by all instances and filled lazily by loadNotFoundImage, so the resource is read at
     * most once unless reading returns null.
     */
    private static BufferedImage notFoundImage;

    /**
     * Placeholder drawn once by getNotFoundTile and reused for every image that fails to load.
     */
    private static BufferedImage notFoundTile;

    /**
     * The Markdown standard we use to parse
     */
    public enum MarkdownType {
        COMMONMARK,
        COWORK
    }

    private final MarkdownType mode;

    /**
     * Set by emitText; layout, isFinished and layoutWith all fail until emitText has run.
     */
    private List<MarkDownToken> tokens;

    /**
     * Index of the next token to lay out; it survives between layout calls so a paragraph can
     * continue after an overflow.
     */
    private int tokenIndex;

    private String defaultFontName;

    private int baseFontSize;

    private int defaultStyle;

    private int fontColor;

    private int baseIndent;

    private String currentFontName;

    private int currentFontSize;

    private int currentStyle;

    /**
     * Set whenever name, size or style change, so the next Text token builds a FontContext once
     * instead of one per change.
     */
    private boolean fontDirty;

    /**
     * Guards against doubled breaks: block tokens only start a new line when text has been emitted
     * since the last break.
     */
    private boolean atLineStart;

    /**
     * Cleared inside pre-formatted code and block quotes so their tabs stay as written.
     */
    private boolean replaceTabs;

    /**
     * Kept in step with listCounterStack: each list open pushes on both and each close pops both,
     * so their sizes match and size gives the nesting depth.
     */
    private IntStack listTypeStack = new IntStack();

    private IntStack listCounterStack = new IntStack();

    private int wrapMode;

    /**
     * mode selects parser options and the COWORK-only token handling in layout.
     */
    public MarkdownTextLayout(@Nonnull MarkdownType mode) {
        this.mode = mode;
    }

    @Override
    public void emitText(String text, String fontName, int fontSize, int style, int color, int mode, int wrapMode) {
        // COWORK turns on empty-line handling; the other mode turns off hyperlink scanning, so
        // bare URLs stay plain text there.
        MarkDownParserOptions options = new MarkDownParserOptions();
        if (this.mode == MarkdownType.COWORK) {
            options.setEmptyLine(true);
        } else {
            options.setScanForHyperlinks(false);
        }
        MarkDownParser parser = new MarkDownParser(text, options);
        tokens = parser.tokenize();

        // Each horizontal rule is replaced in place at the same index, so rules come out as line
        // breaks and the list length is unchanged.
        for (int i = 0; i < tokens.size(); i++) {
            MarkDownTokenType type = tokens.get(i).getType();
            if (MarkDownTokenType.HR.equals(type)) {
                tokens.remove(i);
                tokens.add(i, MarkDownTokenType.HardBreak);
            }
        }

        tokenIndex = 0;
        defaultFontName = fontName;
        baseFontSize = fontSize;
        defaultStyle = style;
        fontColor = color;
        // The mode argument is stored as baseIndent and later passed to setMode and addImage.
        baseIndent = mode;
        this.wrapMode = wrapMode;

        // Resetting all state here lets one instance be reused for another text without leftovers
        // from an earlier run.
        currentFontName = fontName;
        currentFontSize = fontSize;
        currentStyle = style;
        fontDirty = true;
        atLineStart = true;
        replaceTabs = true;
        listTypeStack.clear();
        listCounterStack.clear();
    }

    @Override
    public boolean isFinished() {
        // True once tokenIndex has passed the last token; an empty token list is finished at once.
        return tokenIndex == tokens.size();
    }

    @Override
    public void layout(LayoutContext context, ReportRenderer renderer) throws LayoutException, ReportException {
        // On a resumed call the context may hold another font, so the current font is restored; on
        // the first call fontDirty makes the first Text token do this.
        if (tokenIndex > 0) {
            context.setFontContext(createFontContext(renderer, ""));
        }
        context.setMode(baseIndent);
        // Indent level equals list nesting depth, so a continued page starts at the depth the
        // previous call reached.
        context.setIndentLevel(listTypeStack.size());

        final boolean cowork = mode == MarkdownType.COWORK;
        LOOP:
        for (int i = tokenIndex; i < tokens.size(); i++) {
            MarkDownToken token = tokens.get(i);
            switch (token.getType()) {
                case Paragraph: {
                    if (!atLineStart) {
                        context.newLineBreak().setLineBreak(true);
                        atLineStart = true;
                    }
                    break;
                }
                case Heading1:
                    applyHeadingScale(context, 2.6);
                    break;
                case Heading2:
                    applyHeadingScale(context, 2.2);
                    break;
                case Heading3:
                    applyHeadingScale(context, 1.7);
                    break;
                case Heading4:
                    applyHeadingScale(context, 1.3);
                    break;
                case Heading5:
                    applyHeadingScale(context, 1.0);
                    break;
                case Heading6:
                    applyHeadingScale(context, 0.9);
                    break;

                case Heading1Close:
                case Heading2Close:
                case Heading3Close:
                case Heading4Close:
                case Heading5Close:
                case Heading6Close:
                    if (currentFontSize != baseFontSize) {
                        currentFontSize = baseFontSize;
                        fontDirty = true;
                    }
                    if (!atLineStart) {
                        context.newLineBreak().setLineBreak(true);
                        atLineStart = true;
                    }
                    break;

                case Bold:
                    addStyle(Font.BOLD);
                    break;
                case BoldClose:
                    removeStyle(Font.BOLD);
                    break;
                case Italic:
                    addStyle(Font.ITALIC);
                    break;
                case ItalicClose:
                    removeStyle(Font.ITALIC);
                    break;

                case Underline:
                    if (cowork) {
                        addStyle(4);
                    }
                    break;
                case UnderlineClose:
                    if (cowork) {
                        removeStyle(4);
                    }
                    break;
                case Strikethrough:
                    if (cowork) {
                        addStyle(8);
                    }
                    break;
                case StrikethroughClose:
                    if (cowork) {
                        removeStyle(8);
                    }
                    break;

                case Code:
                    currentFontName = "Monospaced";
                    fontDirty = true;
                    break;
                case CodeClose:
                    currentFontName = defaultFontName;
                    fontDirty = true;
                    break;

                case PreCode:
                    if (!atLineStart) {
                        context.newLineBreak().setLineBreak(true);
                        atLineStart = true;
                    }
                    currentFontName = "Monospaced";
                    fontDirty = true;
                    replaceTabs = false;
                    break;
                case PreCodeClose:
                    currentFontName = defaultFontName;
                    fontDirty = true;
                    replaceTabs = true;
                    break;

                case OrderedList: {
                    int listType = 5;
                    int startNumber = 1;
                    try {
                        String replaceText = token.getReplaceText().trim();
                        // Parses the marker without its last character, for example "3." gives 3
                        // so the list counts from 3; any failure keeps the default of 1.
                        startNumber = Integer.parseInt(replaceText, 0, replaceText.length() - 1, 10);
                    } catch (Exception ex) {
                        //ignore
                    }
                    // Nesting level is the new depth, one more than the lists already open.
                    context.addList(listType, listTypeStack.size() + 1, true);
                    listTypeStack.push(listType);
                    listCounterStack.push(startNumber);
                    atLineStart = true;
                    break;
                }
                case BulletList: {
                    int indentLevel = listTypeStack.size() + 1;
                    // Bullet list type is chosen from the new nesting depth, so lists at different
                    // depths can get different types.
                    int listType = mapAlignment(indentLevel);
                    context.addList(listType, indentLevel, true);
                    listCounterStack.push(1);
                    listTypeStack.push(listType);
                    atLineStart = true;
                    break;
                }
                case OrderedListClose: {
                    // add end of list
                    context.addList(listTypeStack.peek(), listTypeStack.size() - 1, false);
                    listTypeStack.pop();
                    listCounterStack.pop();
                    break;
                }
                case BulletListClose: {
                    // add end of list
                    context.addList(listTypeStack.peek(), listTypeStack.size() - 1, false);
                    listCounterStack.pop();
                    listTypeStack.pop();
                    break;
                }
                case ListItem:
                    {
                    // The top counter is the number shown for this item; popPush replaces it with
                    // counter + 1, so items in a list starting at 3 are numbered 3, 4, 5.
                    int counter = listCounterStack.peek();
                    context.addBullet(counter, listTypeStack.peek(), listTypeStack.size());
                    listCounterStack.popPush(counter + 1);
                    atLineStart = true;
                    break;
                }
                case SoftBreak:
                    // COWORK treats a soft break as a real line break; otherwise it becomes a
                    // single space, as in plain Markdown reflow.
                    if (cowork) {
                        context.newLineBreak().setLineBreak(true);
                        atLineStart = true;
                    } else {
                        context.addText(" ");
                        atLineStart = false;
                    }
                    break;
                case HardBreak:
                    // Lookahead decides whether this hard break is redundant because the following
                    // token already starts its own line.
                    if (i + 1 < tokens.size()) {
                        MarkDownTokenType type = tokens.get(i + 1).getType();
                        if (type == MarkDownTokenType.Blockquote) {
                            // In COWORK a quote that directly follows another quote still gets a
                            // separating break; in all cases the hard break itself is skipped.
                            if (cowork && i - 1 >= 0 && tokens.get(i - 1).getType() == MarkDownTokenType.BlockquoteClose) {
                                context.newLineBreak().setLineBreak(true);
                            }
                            atLineStart = false;
                            break; // ignore the hard break for nested paragraphs
                        }

                        // fix extra break for bullet list
                        if (type == MarkDownTokenType.BulletList || type == MarkDownTokenType.OrderedList) {
                            atLineStart = false;
                            break;
                        }

                        // Lookbehind needs a previous token, so the first token skips these
                        // checks.
                        if (i - 1 >= 0) {
                            MarkDownTokenType before = tokens.get(i - 1).getType();
                            // ignore empty list items
                            if (before == MarkDownTokenType.ListItem && type == MarkDownTokenType.ListItemClose
                                    || before == MarkDownTokenType.HardBreak && (type == MarkDownTokenType.ListItemClose || type == MarkDownTokenType.BlockquoteClose)) {
                                // A hard break right after a ListItem before its close, or a
                                // second hard break before a list item or quote close, produces no
                                // output.
                                break;
                            }

                            if (cowork && before == MarkDownTokenType.PreCodeClose) {
                                context.newLineBreak().setLineBreak(true);
                            }
                            // Hardcoded fix for Cowork's quotes
                            // Line break for the first quoted text only
                            if (cowork && i == 1 && before == MarkDownTokenType.Blockquote && type != MarkDownTokenType.BlockquoteClose) {
                                context.newLineBreak();
                                atLineStart = true;
                                break;
                            }
                        }
                    }

                    // The first token gets a break without the line-break flag; later breaks set
                    // it.
                    if (i == 0) {
                        //Handles breaks at the beginning
                        context.newLineBreak();
                    } else {
                        context.newLineBreak().setLineBreak(true);
                    }
                    atLineStart = true;
                    break;

                case Text:
                    if (cowork && i - 1 >= 0) {
                        MarkDownTokenType before = tokens.get(i - 1).getType();
                        if (before == MarkDownTokenType.PreCodeClose) {
                            context.newLineBreak().setLineBreak(true);
                        }
                        if (before == MarkDownTokenType.BulletListClose) {
                            context.newLineBreak().setLineBreak(true);
                        }
                    }

                    // Tabs become single spaces outside code blocks and quotes, so a tab is as
                    // wide as one space.
                    String text = token.toString();
                    if (replaceTabs) {
                        text = text.replace('\t', ' ');
                    }
                    // The text is passed to the font lookup along with name, style and size.
                    if (fontDirty) {
                        context.setFontContext(createFontContext(renderer, text));
                        fontDirty = false;
                    }
                    context.addText(text);
                    atLineStart = false;
                    break;

                case Image:
                    renderImage(context, (LinkMarkDownToken) token);
                    atLineStart = false;
                    break;
                case Hyperlink:
                    LinkMarkDownToken hyperlink = (LinkMarkDownToken)token;
                    // The opening chunk carries the token text; the closing chunk has empty text
                    // and only ends the link span.
                    context.addHyperlink(new HyperlinkChunk(true, hyperlink.toString()));
                    break;
                case HyperlinkClose:
                    context.addHyperlink(new HyperlinkChunk(false, ""));
                    break;

                case Blockquote:
                    try {
                        // 300 is added to the left indent; if the break below throws, the indent
                        // is taken back so a later retry of this token does not indent twice.
                        indentBy(context, 300);
                        boolean afterList = i - 1 >= 0 && tokens.get(i - 1).getType() == MarkDownTokenType.ListItem;
                        if (!atLineStart || afterList) {
                            context.newLineBreak().setLineBreak(true);
                            atLineStart = true;
                        }
                        replaceTabs = false;
                    } catch (LayoutException ex) {
                        indentBy(context, -300);
                        throw ex;
                    }
                    break;
                case BlockquoteClose:
                    try {
                        boolean lineBreak = true;

                        // remove extra line break between list and quoted text
                        if (i + 1 < tokens.size()) {
                            MarkDownTokenType type = tokens.get(i+1).getType();
                            // A list directly after the quote starts its own lines, so the flush
                            // is skipped to avoid an empty line.
                            if (type == MarkDownTokenType.BulletList || type == MarkDownTokenType.OrderedList ) {
                                lineBreak = false;
                            }
                        }

                        if (lineBreak) {
                            context.flushLine();
                            atLineStart = true;
                        }
                        replaceTabs = true;
                    } catch (LayoutException ex) {
                        throw ex;
                    }
                    // Undoes the 300 added at Blockquote, so nested quotes indent by 300 per level
                    // and return to the base.
                    indentBy(context, -300);
                    break;
                default:
                    break;
            }
            // The token is counted as done before the overflow test, so the next layout call
            // starts after the token that filled the context.
            tokenIndex++;
            if (context.overflowed) {
                break LOOP;
            }
        }
    }
    
    /**
     * Copies the paragraph metrics, changing only the left indent by factor; a negative factor
     * reduces it.
     */
    private void indentBy(LayoutContext context, int factor) {
        ParagraphMetrics old = context.getParagraphStyle();
        context.setParagraphStyle(new ParagraphMetrics(old.getFirstLineIndent(), old.getLeftIndent()+factor, old.getRightIndent(),
                old.getLineSpacingAbsolute(), old.getLineSpacingRelative()));
    }

    /**
     * Loads the image from the token's URL after a permission check; a malformed URL logs a
     * warning with the message, other load failures log the exception, and either way the
     * placeholder tile is used.
     */
    private void renderImage(LayoutContext context, LinkMarkDownToken token) throws LayoutException {
        String url = token.toString();
        try {
            BufferedImage image = null;
            // Width and height stay -1 and are passed as is.
            int width = -1;
            int height = -1;
            try {
                URL url2 = new URL(url);
                PermissionChecker.checkReportLocation(url2);
                try (InputStream in = ReportSourceUtils.openInputStream(url2)) {
                    image = ImageIO.read(in);
                }
            } catch (MalformedURLException e) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Image can't load from URL '" + url + "' :" + e.getMessage());
                }
            } catch (Exception e) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning(e);
                }
            }
            if (image == null) {
                image = getNotFoundTile();
            }
            // LayoutException goes on to the caller; any other failure, including one while
            // building the placeholder, is printed and the image is left out so the rest of the
            // text still lays out.
            context.addImage(image, width, height, baseIndent);
        } catch (LayoutException ex) {
            throw ex;
            // ignore exceptions to output as much as possible
        } catch (Exception ex1) {
            BaseUtils.printStackTrace(ex1);
        }
    }

    /**
     * Builds the tile on first use: a 120 by 120 white square with the not-found image drawn at
     * offset 4,4 and a gray lowered 3D border inside its edges, width - 1 and height - 1.
     */
    private @Nonnull BufferedImage getNotFoundTile() throws IOException {
        if (notFoundTile == null) {
            final int width = 120;
            final int height = 120;
            notFoundTile = ImageUtils.createTransparentImage(width, height);
            BufferedImage img = loadNotFoundImage();

            Graphics graphics = notFoundTile.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(img, 4, 4, ImageUtils.observer);
            graphics.setColor(Color.gray);
            graphics.draw3DRect(0, 0, width - 1, height - 1, false);
            graphics.dispose();
        }
        return notFoundTile;
    }

    /**
     * Reads ImageNotFound.gif next to this class once and caches it in the static field.
     */
    private BufferedImage loadNotFoundImage() throws IOException {
        if (notFoundImage == null) {
            notFoundImage = ImageIO.read(getClass().getResource("ImageNotFound.gif"));
        }
        return notFoundImage;
    }

    /**
     * Fast forward the layouter to an incomplete word.
     *
     * @param context current layout context
     * @param renderer current renderer context
     * @param token the unfinished word
     * @throws LayoutException if the context fails
     * @throws ReportException rarely.
     */
    @Override
    public void layoutWith(LayoutContext context, ReportRenderer renderer, String token) throws LayoutException, ReportException {
        // If the token at tokenIndex ends with the unfinished word, it is counted as consumed here
        // so layout does not emit it again.
        MarkDownToken mToken = tokens.get(tokenIndex);
        if (mToken != null && mToken.toString().endsWith(token)) {
            tokenIndex++; // skip to the next token
        }
        context.setFontContext(createFontContext(renderer, token));
        context.setMode(baseIndent);
        context.setIndentLevel(listTypeStack.size());

        // Leading spaces (code 32) are counted and cut off; for "  foo" start is 2, leadingSpaces
        // becomes 2 and only "foo" is added.
        int start = 0;
        int length = token.length();
        while (start < length && token.charAt(start) == 32) {
            start++;
        }

        token = token.substring(start);
        context.leadingSpaces = start;
        context.addText(token);
    }

    /**
     * Starts a new line if text came before the heading, then scales the size from baseFontSize,
     * not the current size; for a base of 12 and scale 2.2 the size becomes 26 after truncation.
     */
    private void applyHeadingScale(LayoutContext context, double scale) throws LayoutException {
        if (!atLineStart) {
            context.newLineBreak().setLineBreak(true);
            atLineStart = true;
        }
        // A scale of exactly 1.0 changes nothing and leaves fontDirty alone.
        if (scale != 1.0) {
            currentFontSize = Double.valueOf(baseFontSize * scale).intValue();
            fontDirty = true;
        }
    }

    /**
     * The bit is added only if absent, so repeated opening tokens cannot carry into another style
     * bit; for BOLD (1) and style 1 nothing changes.
     */
    private void addStyle(int style) {
        if ((currentStyle & style) == 0) {
            currentStyle+=style;
            fontDirty = true;
        }
    }

    /**
     * A bit from defaultStyle is never removed, so with bold default text a BoldClose leaves bold
     * on; otherwise the bit is cleared only if set.
     */
    private void removeStyle(int style) {
        if ((defaultStyle & style) == 0 && (currentStyle & style) > 0) {
            currentStyle-=style;
            fontDirty = true;
        }
    }

    private FontContext createFontContext(ReportRenderer renderer, String text) throws ReportException {
        FontLayout font = renderer.getFontLayoutByName(currentFontName, currentStyle, currentFontSize, text);
        // Wrap modes 1, 2 and 3 wrap the font in FontLayoutWrapper together with the mode; any
        // other value uses the renderer's font as returned.
        if (wrapMode == 2 || wrapMode == 1 || wrapMode == 3) {
            font = new FontLayoutWrapper(font, wrapMode);
        }
        // The color is always the base fontColor; only font and style change with the tokens.
        return new FontContext(font, fontColor, currentStyle);
    }
}
