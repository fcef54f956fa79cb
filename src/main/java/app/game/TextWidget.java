/*
 * Widget that shows one string in a BitmapFont, either at the font's own widths or in fixed-width
 * cells when cellWidth is nonzero. setText stores the text and resizes bounds to match, and paint
 * draws at the bounds origin, clipped to GameBase.clipRect.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TextWidget extends Widget {
    private BitmapFont font;
    public String text;
    private int cellWidth;
    private boolean visible;

    public TextWidget(BitmapFont font, String text) {
        this.cellWidth = 0;
        this.visible = true;
        this.font = font;
        this.setText(text);
    }

    public TextWidget(BitmapFont font, String text, int cellWidth) {
        this.cellWidth = 0;
        this.visible = true;
        this.font = font;
        // Set before setText, which reads it to size the bounds.
        this.cellWidth = cellWidth;
        this.setText(text);
    }

    public final void setText(String text) {
        this.text = text;
        Rect bounds = this.bounds;
        BitmapFont font = this.font;
        int cellWidth = this.cellWidth;
        // Fixed-cell width is one cell per char plus spacing between chars. For example, cellWidth
        // 8, "ABC" and spacing 1 give 8*3 + 1*2 = 26.
        bounds.width = cellWidth == 0 ? font.measureWidth(this.text) : (short)(cellWidth * this.text.length() + font.spacing * (this.text.length() - 1));
        this.bounds.height = this.font.getHeight();
    }

    public final void paint(Graphics graphics) {
        if (this.visible) {
            // Resets the clip to twice the screen size once, then clears the shared flag so later
            // widgets skip this step.
            if (SpriteGroup.clipReset) {
                graphics.setClip(0, 0, GameBase.screenWidth << 1, GameBase.screenHeight << 1);
                SpriteGroup.clipReset = false;
            }

            BitmapFont font = this.font;
            String text = this.text;
            short x = this.bounds.x;
            short y = this.bounds.y;
            Rect clipRect = GameBase.clipRect;
            int cellWidth = this.cellWidth;
            if (cellWidth == 0) {
                font.drawString(graphics, text, x, y, clipRect);
            } else {
                // The fixed-cell path draws glyph by glyph, so the clip is copied into the shared
                // BitmapFont.drawRect array in x, y, width, height order.
                BitmapFont.drawRect[0] = clipRect.x;
                BitmapFont.drawRect[1] = clipRect.y;
                BitmapFont.drawRect[2] = clipRect.width;
                BitmapFont.drawRect[3] = clipRect.height;

                int length = text.length();
                int charX = x;

                for(int i = 0; i < length; ++i) {
                    char character;
                    if ((character = text.charAt(i)) == ' ') {
                        // Spaces take a full cell without drawing. Chars the font cannot resolve
                        // add no cell, only the spacing below.
                        charX += cellWidth;
                    } else {
                        short resolvedCharacter;
                        if ((resolvedCharacter = font.resolveChar(character)) != -1) {
                            // Center narrower glyphs within the fixed cell width
                            int offsetX = 0;
                            if (cellWidth > font.sheet.getFrameWidth(resolvedCharacter)) {
                                // Subtraction binds before the shift. For example, cellWidth 10
                                // and glyph width 6 give an offset of (10-6)>>1 = 2.
                                offsetX = cellWidth - font.sheet.getFrameWidth(resolvedCharacter) >> 1;
                            }

                            font.sheet.drawFrameClipped(graphics, resolvedCharacter, charX + offsetX, y, BitmapFont.drawRect);
                            charX += cellWidth;
                        }
                    }

                    charX += font.spacing;
                }
            }

        }
    }
}
