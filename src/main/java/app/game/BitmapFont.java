/*
 * Draws single-line text from a sprite sheet whose frame i holds the i-th character of a charset
 * string. The constructor builds glyphIndex, which maps character code minus minChar to a frame
 * number, and records the largest frame sizes. resolveChar turns a character into a frame, with
 * substitutions for missing ones. measureWidth and drawString both walk a string through it.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private String charset;

    public SpriteGroup sheet;

    /**
     * Indexed by character code minus minChar; -1 marks codes inside the range that have no glyph.
     */
    private short[] glyphIndex;
    private short maxChar = 0;
    private short minChar = 255;
    private int maxGlyphHeight = 0;

    public int spacing = 1;

    private int spaceWidth = 4;

    private int maxGlyphWidth = 0;

    public int padLeft = 0;
    public int padTop = 0;
    private int cursor = 0;
    private int lineCount = 0;

    private String fontName;

    /**
     * Shared by every instance and overwritten on each drawString call with the clip as x, y,
     * width, height.
     */
    public static int[] drawRect = new int[4];

    public BitmapFont(ImageSetLoader loader, String name) {
        // ImageSetLoader.text must already hold this font's characters, and clearing it means the
        // next font needs a new value. A null sheet returns early and leaves glyphIndex null.
        charset = ImageSetLoader.text;
        ImageSetLoader.text = null;
        fontName = name;
        sheet = loader.getGroup(fontName);
        if (sheet == null) {
            return;
        }

        for (short frame = 0; frame < sheet.frameCount; ++frame) {
            maxGlyphWidth = sheet.getFrameWidth(frame) > maxGlyphWidth ? sheet.getFrameWidth(frame) : maxGlyphWidth;
        }

        for (short index = 0; index < charset.length(); ++index) {
            if (charset.charAt(index) > maxChar) {
                maxChar = (short) charset.charAt(index);
            }

            if (charset.charAt(index) < minChar) {
                minChar = (short) charset.charAt(index);
            }
        }

        // charset must be non-empty, or minChar stays 255 and maxChar 0 and the size is negative.
        // Example: charset "AC" gives size 3 and table [0, -1, 1]; a repeated character keeps its
        // last position.
        glyphIndex = new short[maxChar - minChar + 1];

        for (short index = 0; index < maxChar - minChar + 1; ++index) {
            glyphIndex[index] = -1;
        }

        for (short index = 0; index < charset.length(); ++index) {
            glyphIndex[(short) charset.charAt(index) - minChar] = index;
            maxGlyphHeight = sheet.getFrameHeight(index) > maxGlyphHeight ? sheet.getFrameHeight(index) : maxGlyphHeight;
        }
    }

    /**
     * Shares sheet and glyphIndex with other; spacing, spaceWidth and the padding fields are not
     * copied and keep their defaults.
     */
    public BitmapFont(BitmapFont other) {
        charset = other.charset;
        sheet = other.sheet;
        maxGlyphWidth = other.maxGlyphWidth;
        maxChar = other.maxChar;
        minChar = other.minChar;
        glyphIndex = other.glyphIndex;
        maxGlyphHeight = other.maxGlyphHeight;
        fontName = other.fontName;
    }

    public final short getHeight() {
        return (short) maxGlyphHeight;
    }

    private short glyphOf(char ch) {
        int offset;
        if ((offset = (short) ch - minChar) >= 0 && offset <= this.maxChar - this.minChar) {
            return this.glyphIndex[offset];
        }
        return -1;
    }

    /**
     * NUL, tab, newline, code 26 and space return -1 with no substitute. A missing accented
     * capital is looked up as its base letter, e.g. 'É' as 'E', which may itself give -1. Any
     * other missing character becomes '$', or 'X' if '$' is absent.
     */
    public final short resolveChar(char ch) {
        short glyph;
        if ((glyph = this.glyphOf(ch)) == -1
                && ch != 0
                && ch != 9
                && ch != 10
                && ch != 26
                && ch != 32) {
            if ("ÀÁÂÄ".indexOf(ch) >= 0) {
                ch = 'A';
            } else if ("ÈÉÊ".indexOf(ch) >= 0) {
                ch = 'E';
            } else if ("ÌÍÎÏ".indexOf(ch) >= 0) {
                ch = 'I';
            } else if ("ÒÓÔÖ".indexOf(ch) >= 0) {
                ch = 'O';
            } else if ("ÙÚÛÜ".indexOf(ch) >= 0) {
                ch = 'U';
            } else if ("Ñ".indexOf(ch) >= 0) {
                ch = 'N';
            } else if ("Ç".indexOf(ch) >= 0) {
                ch = 'C';
            } else {
                short fallback;
                if ((fallback = this.glyphOf('$')) == -1) {
                    fallback = this.glyphOf('X');
                }

                return fallback;
            }

            glyph = this.glyphOf(ch);
        }

        return glyph;
    }

    /**
     * Spaces count spaceWidth, unresolved characters count 0, and spacing falls only between
     * characters. Example: "AB" with frames 5 and 6 wide and spacing 1 gives 12.
     */
    public final short measureWidth(String text) {
        int width = 0;
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            char ch;
            if ((ch = text.charAt(index)) == 32) {
                width += this.spaceWidth;
            } else {
                short glyph;
                if ((glyph = this.resolveChar(ch)) != -1) {
                    width += this.sheet.getFrameWidth(glyph);
                }
            }

            if (index < length - 1) {
                width += this.spacing;
            }
        }

        return (short) width;
    }

    public final void drawString(Graphics graphics, String text, int x, int y, Rect clip) {
        drawRect[0] = clip.x;
        drawRect[1] = clip.y;
        drawRect[2] = clip.width;
        drawRect[3] = clip.height;
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            short advance;
            char ch;
            // advance briefly holds the frame number before it is replaced by that frame's width.
            // x gains spacing after every character, including the last, while y never changes.
            if ((ch = text.charAt(index)) == 32) {
                advance = (short) this.spaceWidth;
            } else if ((advance = this.resolveChar(ch)) == -1) {
                advance = 0;
            } else {
                this.sheet.drawFrameClipped(graphics, advance, x, y, drawRect);
                advance = this.sheet.getFrameWidth(advance);
            }

            x += advance + this.spacing;
        }
    }
}
