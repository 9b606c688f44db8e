/*
 * Checks that the panel renders the shared memory image: in text mode a character code is drawn
 * from its charset glyph in palette colours, and in the modes selected by the gfxMode byte screen
 * bytes become coloured pixels. Each test writes memory, renders through draw and compares pixels
 * with RGB values read back from the palette area.
 */
package alvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

public class ScreenJPanelTest {

    private final Memory mem = Memory.instance();
    private ScreenJPanel screen;

    @Before
    public void setUp() {
        // Memory is a shared singleton, so it is reset before each test to drop bytes written by
        // the one before.
        mem.reset();
        screen = new ScreenJPanel();
        screen.setSize(320, 200);
    }

    @Test
    public void textScreenDrawsCharsetGlyphInPaletteColours() {
        // With 40 cells of 8 by 10 pixels per row, offset 41 is row 1, column 1, so the glyph
        // starts at pixel (8, 10).
        mem.setByte(ScreenJPanel.screen + 41, 'A');
        BufferedImage img = draw();
        int fg = colour(2);
        int bg = colour(12);
        assertNotEquals(fg, bg);
        int set = 0;
        for (int row = 0; row < 10; row++) {
            // Glyphs take ten bytes, one per pixel row, with the leftmost pixel in the top bit.
            int bits = mem.getByte(ScreenJPanel.charset + 'A' * 10 + row);
            for (int col = 0; col < 8; col++) {
                boolean on = (bits & (0x80 >> col)) != 0;
                set += on ? 1 : 0;
                assertEquals(on ? fg : bg, img.getRGB(8 + col, 10 + row) & 0xffffff);
            }
        }
        // Guards against an empty glyph, which would pass every pixel check as background.
        assertTrue("the charset holds no glyph for 'A'", set > 8);
        assertEquals(bg, img.getRGB(0, 0) & 0xffffff);
    }

    @Test
    public void graphicsModesDrawPixelsTupelsAndBlocks() {
        mem.setByte(ScreenJPanel.gfxMode, 1);
        mem.setByte(ScreenJPanel.gfxColor, 0xb2);
        mem.setByte(ScreenJPanel.screen, 0x80);
        BufferedImage img = draw();
        assertEquals(colour(2), img.getRGB(0, 0) & 0xffffff);
        assertEquals(colour(11), img.getRGB(1, 0) & 0xffffff);

        mem.setByte(ScreenJPanel.gfxMode, 2);
        mem.setByte(ScreenJPanel.gfxColor1, 0x05);
        mem.setByte(ScreenJPanel.screen, 0xE4);
        img = draw();
        assertEquals(colour(5), img.getRGB(1, 0) & 0xffffff);
        assertEquals(colour(0), img.getRGB(2, 0) & 0xffffff);
        assertEquals(colour(2), img.getRGB(4, 0) & 0xffffff);
        assertEquals(colour(11), img.getRGB(7, 0) & 0xffffff);

        mem.setByte(ScreenJPanel.gfxMode, 3);
        mem.setByte(ScreenJPanel.screen, 0x1d);
        img = draw();
        assertEquals(colour(1), img.getRGB(1, 1) & 0xffffff);
        assertEquals(colour(13), img.getRGB(2, 1) & 0xffffff);
    }

    /**
     * drawScreen renders memory into the panel first; paint then copies that onto a fresh image of
     * the panel's size.
     */
    private BufferedImage draw() {
        screen.drawScreen();
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        screen.paint(g);
        g.dispose();
        return img;
    }

    private int colour(int entry) {
        int p = ScreenJPanel.palette + entry * 3;
        // Palette entries are three bytes, red, green and blue; the tests mask off the alpha byte
        // that getRGB adds.
        return (mem.getByte(p) << 16) | (mem.getByte(p + 1) << 8) | mem.getByte(p + 2);
    }
}
