/*
 * Wraps text that contains "~" formatting tags and draws it. wrapText adds words to lineBuffer one
 * at a time and measures width without the tag characters. Each finished line is appended to the
 * reused lines vector, followed by two records of space-separated per-line numbers: space counts,
 * then tag widths. drawLines reads that vector, uses the last record to centre lines, and draws
 * each visible line through drawTaggedLine. drawTaggedLine interprets the tags and passes the
 * current colour from line to line through colorStack. wrapText appends without clearing the
 * vector or the two records, so reset must run before wrapping new text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper {

    public Font font;

    private Font boldFont;

    /**
     * Output of wrapText and input of drawLines. The same Vector is returned every time and grows
     * until reset.
     */
    private Vector lines;

    private String currentText;

    private StringBuffer lineBuffer;

    /**
     * Per-line number records, each entry written as " n". lineSpaces holds the spaces counted in
     * the line; lineWidths holds the pixel width of the tag characters in the line.
     */
    private StringBuffer lineSpaces = new StringBuffer();

    private StringBuffer lineWidths = new StringBuffer();

    /**
     * Scratch buffer used to rebuild a line with its page tags cut out.
     */
    private StringBuffer tagBuffer = new StringBuffer();

    /**
     * Static buffer cleared by reset; each new TextWrapper replaces it.
     */
    private static StringBuffer sharedBuffer;

    private Vector pendingLines;

    /**
     * Number of lines that fit the area; recomputed by every drawLines call.
     */
    private int visibleLines;

    /**
     * Colour in effect after the last tagged segment drawn. It is pushed onto colorStack so the
     * next line starts in that colour.
     */
    private int lastColor;

    private int maxWidth;

    /**
     * Colours as decimal strings, indexed by line number, giving the colour each line starts in.
     * Entries are added as lines are first drawn.
     */
    private Vector colorStack;

    /**
     * When true, lines go through the tag-aware drawTaggedLine; when false, the raw text is drawn
     * with any tag characters visible.
     */
    private boolean centered;

    public boolean justify;

    /**
     * One entry per emitted line. underlineFlags gets "1" when pendingBold is set and "0"
     * otherwise; colorFlags always gets "0".
     */
    private Vector colorFlags;

    private Vector underlineFlags;

    /**
     * When true, the next emitted line's underlineFlags entry is "1". Every emitted line and every
     * page tag clears it.
     */
    private boolean pendingBold = false;

    public TextWrapper() {
        this.lineBuffer = new StringBuffer();
        this.font = null;
        this.centered = true;
        this.lines = new Vector();
        this.pendingLines = new Vector();
        this.colorStack = new Vector();
        this.colorFlags = new Vector();
        this.underlineFlags = new Vector();
        sharedBuffer = new StringBuffer();
    }

    public final void reset() {
        sharedBuffer.setLength(0);
        this.colorStack.setSize(0);
        this.lines.setSize(0);
        this.pendingLines.setSize(0);
        this.lineBuffer.setLength(0);
        this.lineSpaces.setLength(0);
        this.lineWidths.setLength(0);
        this.tagBuffer.setLength(0);
    }

    /** Reads the space-separated number at the given position of the text. */
    private static int readTokenInt(String text, int index) {
        int tokenStart = 0;
        int searchFrom = 0;
        int tokenEnd = 0;
        int count = 0;
        while (count <= index) {
            tokenStart = text.indexOf(" ", searchFrom);
            tokenEnd = text.indexOf(" ", tokenStart + 1);
            count++;
            searchFrom = tokenEnd;
        }
        int value;
        if (tokenEnd != -1) {
            value = Integer.parseInt(text.substring(tokenStart + 1, tokenEnd));
        } else {
            value = Integer.parseInt(text.substring(tokenStart + 1, text.length()));
        }
        return value;
    }

    private void drawUnderlinedText(String text, int x, int y, int underlineDivisor, Graphics g) {
        drawPlainText(text, x, y, g);
        // The line is drawn at y + fontHeight / divisor. Divisor 1 puts it at the bottom of the
        // text and divisor 2 at half height. Its length is the text's width in the regular font.
        g.drawLine(x, y + Fonts.regular.getHeight() / underlineDivisor, x + Fonts.regular.stringWidth(text), y + Fonts.regular.getHeight() / underlineDivisor);
    }

    private static void drawPlainText(String text, int x, int y, Graphics g) {
        // Resets the clip to the whole screen on every call. In MIDP, anchor 0 means TOP | LEFT.
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawString(text, x, y, 0);
    }

    /**
     * Splits the text into lines no wider than maxWidth, ignoring the width of "~" tags.
     * The returned vector ends with two records holding each line's space count and tag width.
     */
    public final Vector wrapText(String text, int maxWidth) {
        this.maxWidth = maxWidth;
        int length = text.length();
        int wrapStart = 0;
        int scanPos = 0;
        int lineStart = 0;
        int spaceCount = 0;
        int newlineFound = 0;
        int lineTagWidth = 0;
        int lineSpaceCount = 0;
        int lastBreak = 0;
        int tagWidth = 0;
        // Widths of the two-character tags, subtracted from measured widths so tag characters do
        // not count toward a line's width.
        int boldWidth = Fonts.regular.stringWidth("~b");
        int underlineWidth = Fonts.regular.stringWidth("~u");
        int defaultWidth = Fonts.regular.stringWidth("~d");
        int leftWidth = Fonts.regular.stringWidth("~l");
        int colorWidth = Fonts.regular.stringWidth("~c");
        this.lineBuffer.setLength(0);
        if (length != 0) {
            // Each pass appends the next word and the delimiter after it, whichever of space or
            // newline comes first. lineStart holds that delimiter's position, spaceCount counts
            // the spaces taken into the buffer, and newlineFound marks a hard break.
            while (scanPos < length) {
                int newlinePos = text.indexOf('\n', scanPos);
                int spacePos = text.indexOf(' ', scanPos);
                if (newlinePos == -1 && spacePos == -1) {
                    // With no delimiter left, the rest of the text is the final word; it is
                    // appended without a delimiter, and scanPos moves past the end.
                    lineStart = length;
                }
                if (newlinePos != -1 && spacePos != -1) {
                    if (newlinePos < spacePos) {
                        lineStart = newlinePos;
                        newlineFound = 1;
                    }
                    if (newlinePos > spacePos) {
                        lineStart = spacePos;
                        spaceCount++;
                    }
                }
                if (newlinePos != -1 && spacePos == -1) {
                    lineStart = newlinePos;
                    newlineFound = 1;
                }
                if (newlinePos == -1 && spacePos != -1) {
                    lineStart = spacePos;
                    spaceCount++;
                }
                if (newlinePos == -1 && spacePos == -1) {
                    this.lineBuffer.append(text.substring(wrapStart, lineStart));
                } else {
                    this.lineBuffer.append(text.substring(wrapStart, lineStart + 1));
                }
                tagWidth = 0;
                int tagScan = 0;
                // Recomputes tagWidth over the whole buffer on every pass. A "~" must never be the
                // buffer's last character, or charAt(tildePos + 1) throws.
                while (this.lineBuffer.toString().indexOf("~", tagScan) != -1) {
                    int tildePos = this.lineBuffer.toString().indexOf("~", tagScan);
                    char tagChar = this.lineBuffer.toString().charAt(tildePos + 1);
                    if (tildePos != -1) {
                        switch (tagChar) {
                            case 'b':
                                tagWidth += boldWidth;
                                tagScan = tildePos + 1;
                                break;
                            case 'd':
                                tagWidth += defaultWidth;
                                tagScan = tildePos + 1;
                                break;
                            case 'c':
                                // A colour tag is "~" then "c" then an 8-character field. The
                                // field's width is added to tagWidth as well, so the field must be
                                // complete in the buffer.
                                String colorTag = this.lineBuffer.toString().substring(tildePos + 2, tildePos + 10);
                                tagWidth += colorWidth + Fonts.regular.stringWidth(colorTag);
                                tagScan = tildePos + 1;
                                break;
                            case 'p':
                                // page tags are removed from the line
                                newlineFound = 0;
                                this.pendingBold = false;
                                String pageTag = this.lineBuffer.toString().substring(tildePos + 3, tildePos + 6);
                                int pageNum = Integer.parseInt(pageTag);
                                String rawText = this.lineBuffer.toString();
                                int stripIndex = 0;
                                int stripLimit = 0;
                                int stripPos = 0;
                                this.tagBuffer.setLength(0);
                                while (rawText.indexOf('~', stripIndex) != -1) {
                                    int nextTilde = rawText.indexOf('~', stripIndex);
                                    char nextChar = rawText.charAt(nextTilde + 1);
                                    stripIndex = nextTilde + 1;
                                    switch (nextChar) {
                                        case 'p':
                                            this.tagBuffer.append(rawText.substring(stripPos, nextTilde));
                                            stripPos = nextTilde + 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (stripPos < rawText.length()) {
                                    this.tagBuffer.append(rawText.substring(stripPos, rawText.length()));
                                }
                                String stripped = this.tagBuffer.toString();
                                this.lineBuffer.setLength(0);
                                this.lineBuffer.append(stripped);
                                tagScan = tildePos + 1;
                                break;
                            case 'l':
                                tagWidth += leftWidth;
                                tagScan = tildePos + 1;
                                break;
                            case 'u':
                                tagWidth += underlineWidth;
                                tagScan = tildePos + 1;
                                break;
                            default:
                                tagScan = tildePos + 1;
                                break;
                        }
                    }
                }
                String lineStr = this.lineBuffer.toString();
                // Handles a single word that alone is wider than maxWidth. After discounting its
                // trailing space it is emitted as its own line, even though it overflows. It is
                // recorded with the space count and tag width last kept for a fitting line.
                if (Fonts.regular.stringWidth(lineStr) - tagWidth > maxWidth && (spaceCount == 0 || spaceCount == 1)) {
                    if (this.lineBuffer.toString().charAt(this.lineBuffer.toString().length() - 1) == ' ') {
                        spaceCount--;
                    }
                    if (spaceCount == 0) {
                        this.lines.addElement(this.lineBuffer.toString());
                        this.lineSpaces.append(" ").append(Integer.toString(lineSpaceCount));
                        this.lineWidths.append(" ").append(Integer.toString(lineTagWidth));
                        if (this.pendingBold) {
                            this.underlineFlags.addElement(Integer.toString(1));
                            this.colorFlags.addElement(Integer.toString(0));
                        } else {
                            this.underlineFlags.addElement(Integer.toString(0));
                            this.colorFlags.addElement(Integer.toString(0));
                        }
                        this.pendingBold = false;
                        this.lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                }
                lineStr = this.lineBuffer.toString();
                // The buffer fits, so it becomes the best line so far. A leading space is dropped
                // and a trailing space is not counted, so "a b " records 1 space.
                if (Fonts.regular.stringWidth(lineStr) - tagWidth <= maxWidth) {
                    this.currentText = this.lineBuffer.toString();
                    lineSpaceCount = spaceCount;
                    lineTagWidth = tagWidth;
                    if (this.currentText.length() > 1 && this.currentText.charAt(0) == ' ') {
                        this.currentText = this.currentText.substring(1, this.currentText.length());
                        lineSpaceCount--;
                    }
                    if (this.currentText.length() != 0 && this.currentText.charAt(this.currentText.length() - 1) == ' ') {
                        lineSpaceCount--;
                    }
                    if (newlineFound != 0) {
                        // A hard break drops the buffer's last character, the newline. When the
                        // buffer holds only "\n", it first becomes " " and then "", so an empty
                        // line is emitted, recorded with 0 spaces and 0 tag width.
                        if (this.currentText.length() - 1 == 0) {
                            this.currentText = " ";
                        }
                        this.currentText = this.currentText.substring(0, this.currentText.length() - 1);
                        this.lines.addElement(this.currentText);
                        this.currentText = "";
                        if (this.pendingBold) {
                            this.underlineFlags.addElement(Integer.toString(1));
                            this.colorFlags.addElement(Integer.toString(0));
                        } else {
                            this.underlineFlags.addElement(Integer.toString(0));
                            this.colorFlags.addElement(Integer.toString(0));
                        }
                        this.pendingBold = false;
                        this.lineSpaces.append(" ").append(Integer.toString(0));
                        this.lineWidths.append(" ").append(Integer.toString(0));
                        newlineFound = 0;
                        this.lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                    // lastBreak remembers the last delimiter that still fit, so an overflow can
                    // resume just after it.
                    lastBreak = lineStart;
                    wrapStart = lineStart + 1;
                    scanPos = lineStart + 1;
                } else {
                    // The buffer overflowed, so the last fitting text is emitted and scanning
                    // restarts after lastBreak. Example: if "one two" fits but "one two three"
                    // does not, "one two " is emitted and "three" is scanned again at the start of
                    // a fresh line.
                    this.lines.addElement(this.currentText);
                    this.lineSpaces.append(" ").append(Integer.toString(lineSpaceCount));
                    this.lineWidths.append(" ").append(Integer.toString(lineTagWidth));
                    if (this.pendingBold) {
                        this.underlineFlags.addElement(Integer.toString(1));
                        this.colorFlags.addElement(Integer.toString(0));
                    } else {
                        this.underlineFlags.addElement(Integer.toString(0));
                        this.colorFlags.addElement(Integer.toString(0));
                    }
                    this.pendingBold = false;
                    this.lineBuffer.setLength(0);
                    spaceCount = 0;
                    wrapStart = lastBreak + 1;
                    scanPos = lastBreak + 1;
                }
            }
            // Emits the text left when the input ends; its space count and tag width come from the
            // final pass.
            if (this.currentText.length() > 0) {
                this.lines.addElement(this.currentText);
                if (this.pendingBold) {
                    this.underlineFlags.addElement(Integer.toString(1));
                    this.colorFlags.addElement(Integer.toString(0));
                } else {
                    this.underlineFlags.addElement(Integer.toString(0));
                    this.colorFlags.addElement(Integer.toString(0));
                }
                this.pendingBold = false;
                if (this.currentText.length() != 0 && this.currentText.charAt(this.currentText.length() - 1) == ' ') {
                    spaceCount--;
                }
                this.lineSpaces.append(" ").append(Integer.toString(spaceCount));
                this.lineWidths.append(" ").append(Integer.toString(tagWidth));
                this.lineBuffer.setLength(0);
            }
            // The two number records go last, so callers take size() - 2 as the line count and the
            // last element as the tag widths.
            this.lines.addElement(this.lineSpaces.toString());
            this.lines.addElement(this.lineWidths.toString());
        }
        return this.lines;
    }

    private void drawTaggedLine(String text, int x, int y, int tagIndex, int lineBase, int pageBase, Graphics g) {
        int nextTag = 0;
        char tagChar = ' ';
        int defaultColor = g.getColor();
        this.currentText = text;
        if (this.currentText.length() != 0) {
            int tagPos = this.currentText.indexOf("~");
            int tagIdx = this.currentText.indexOf("~", tagPos + 1);
            // The colorStack index for this line is lineBase + pageBase. The stack is seeded with
            // the Graphics colour on first use. When the stack ends exactly at this index,
            // lastColor is pushed, so lines drawn in order inherit the colour the previous line
            // ended in.
            int pageIdx = lineBase + pageBase;
            if (this.colorStack.size() == 0) {
                this.colorStack.addElement(Integer.toString(defaultColor));
                this.lastColor = defaultColor;
            }
            if (this.colorStack.size() == pageIdx) {
                this.colorStack.addElement(Integer.toString(this.lastColor));
            }
            if (this.colorStack.size() >= pageIdx) {
                g.setColor(Integer.parseInt(this.colorStack.elementAt(pageIdx).toString()));
            }
            String segment;
            // With no tag the whole line is drawn at once. tagPos is set to 0 with tagChar ' ',
            // which matches no case. The loop then finds no further "~" and ends.
            if (tagPos == -1) {
                tagPos = 0;
                drawPlainText(text, x, y, g);
            } else {
                if (tagIdx == -1) {
                    tagIdx = this.currentText.length();
                }
                // Text before the first tag is drawn in the line's starting colour. nextTag is the
                // running x offset, measured in the regular font.
                segment = this.currentText.substring(0, tagPos);
                tagChar = this.currentText.charAt(tagPos + 1);
                nextTag = Fonts.regular.stringWidth(segment);
                drawPlainText(segment, x, y, g);
            }
            while (tagPos != -1) {
                // Each tag draws the text from just after itself up to the next "~" and moves
                // nextTag by that text's width.
                switch (tagChar) {
                    case 'b':
                        segment = this.currentText.substring(tagPos + 2, tagIdx);
                        // The small bold font stays set on the Graphics for later segments until a
                        // "d" tag restores Fonts.regular.
                        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        g.setFont(this.boldFont);
                        drawPlainText(segment, x + nextTag, y, g);
                        nextTag += this.boldFont.stringWidth(segment);
                        break;
                    case 'd':
                        segment = this.currentText.substring(tagPos + 2, tagIdx);
                        g.setColor(defaultColor);
                        g.setFont(Fonts.regular);
                        drawPlainText(segment, x + nextTag, y, g);
                        nextTag += Fonts.regular.stringWidth(segment);
                        this.lastColor = defaultColor;
                        break;
                    case 'c':
                        // color tag: "~c" followed by an 8 character field holding the hex color
                        String colorTag = this.currentText.substring(tagPos + 2, tagIdx);
                        String cleanTag = colorTag.substring(1, 7);
                        int tagValue = Integer.parseInt(cleanTag, 16);
                        segment = this.currentText.substring(tagPos + 10, tagIdx);
                        g.setColor(tagValue);
                        drawPlainText(segment, x + nextTag, y, g);
                        nextTag += Fonts.regular.stringWidth(segment);
                        this.lastColor = tagValue;
                        break;
                    case 'l':
                        segment = this.currentText.substring(tagPos + 2, tagIdx);
                        drawUnderlinedText(segment, x + nextTag, y, 2, g);
                        nextTag += Fonts.regular.stringWidth(segment);
                        break;
                    // A page tag draws nothing; the text after it on the line is skipped. wrapText
                    // normally removes these tags.
                    case 'p':
                        String pageTag = this.currentText.substring(tagPos + 3, tagPos + 6);
                        int pageValue = Integer.parseInt(pageTag);
                        break;
                    case 'u':
                        segment = this.currentText.substring(tagPos + 2, tagIdx);
                        drawUnderlinedText(segment, x + nextTag, y, 1, g);
                        nextTag += Fonts.regular.stringWidth(segment);
                        break;
                }
                // Moves to the next tag. When none is left, tagPos is -1 and charAt reads index 0,
                // which exists because the text is not empty, so the loop simply ends.
                tagPos = this.currentText.indexOf("~", tagPos + 1);
                tagChar = this.currentText.charAt(tagPos + 1);
                tagIdx = this.currentText.indexOf("~", tagPos + 1);
                if (tagIdx == -1) {
                    tagIdx = this.currentText.length();
                }
            }
            // Restores the caller's colour; the colour the line ended in survives in lastColor for
            // the next line.
            g.setColor(defaultColor);
        }
        // Runs even for an empty line, so each drawn index still gets a colorStack entry.
        if (this.colorStack.size() == lineBase + pageBase) {
            this.colorStack.addElement(Integer.toString(this.lastColor));
        }
    }

    public final void drawLines(Vector lines, int scrollOffset, int x, int y, int maxWidth, int areaHeight, Graphics g) {
        g.setFont(Fonts.regular);
        g.setColor(0xFFFFFF);
        int lineHeight = Fonts.regular.getHeight();
        // Lines that fit the area, truncated: 100 / 16 gives 6.
        this.visibleLines = areaHeight / lineHeight;
        // Leaves out the two number records that wrapText appends.
        int lineCount = lines.size() - 2;
        String justifyData = lines.elementAt(lines.size() - 1).toString();
        // With more lines than fit, visibleLines lines are drawn starting at scrollOffset.
        // Otherwise every line from scrollOffset to the end is drawn.
        if (lineCount >= this.visibleLines) {
            for (int i = 0; i < this.visibleLines && i + scrollOffset < lineCount; ++i) {
                int slopAmount = 0;
                if (this.justify) {
                    String s = lines.elementAt(scrollOffset + i).toString();
                    // Free width on the line, with the tag characters' width added back because
                    // tags are not drawn. Half of it shifts the line right, which centres it.
                    // Example: maxWidth 200, text width 150 and tag width 20 give 70, a shift of
                    // 35.
                    slopAmount = maxWidth - Fonts.regular.stringWidth(s) + readTokenInt(justifyData, scrollOffset + i);
                }
                if (this.centered) {
                    this.drawTaggedLine(lines.elementAt(scrollOffset + i).toString(), x + slopAmount / 2, y, i - scrollOffset, i, scrollOffset, g);
                } else if (!this.centered) {
                    drawPlainText(lines.elementAt(scrollOffset + i).toString(), x + slopAmount / 2, y, g);
                }
                y += lineHeight;
            }
        } else {
            for (int i = scrollOffset; i < lineCount; ++i) {
                int slopAmount = 0;
                if (this.justify) {
                    String s = lines.elementAt(i).toString();
                    slopAmount = maxWidth - Fonts.regular.stringWidth(s) + readTokenInt(justifyData, i);
                }
                if (this.centered) {
                    this.drawTaggedLine(lines.elementAt(i).toString(), x + slopAmount / 2, y, i - scrollOffset, i, scrollOffset, g);
                } else if (!this.centered) {
                    drawPlainText(lines.elementAt(i).toString(), x + slopAmount / 2, y, g);
                }
                y += lineHeight;
            }
        }
    }
}
