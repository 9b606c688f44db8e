/*
 * Renders an emulated 320 × 200 display from the shared Memory image and sets up its control
 * bytes. Fixed Memory addresses hold the text screen, per-cell colors, charset, palette and
 * control registers. reset and the palette and charset loaders write those areas, and drawScreen
 * reads them to paint screenImage in one of four modes chosen by the gfxMode byte. As a Memory
 * observer, update(Observable, Object) acts only when bit 0 of screenRefresh is set: it clears
 * that byte, advances the cursor blink and queues at most one UpdateRequest, whose run redraws and
 * repaints on the event thread. paint then scales the image into the panel.
 */
package alvivel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ScreenJPanel extends JPanel implements Observer, AlvivelPanel {
    /**
     * reset writes a 0 at the start of this buffer and points textInputBufferPointer at it.
     */
    public static final int textInputBuffer = 0xd200; // Start of ASCII-Buffer for Text-Input : 256 characters

    /**
     * Holds 256 glyphs of 10 one-byte rows each, 2560 bytes in all, so it ends at 0xdfff just
     * below screen; bit 7 of a row byte is the leftmost pixel.
     */
    public static final int charset = 0xd600; // represents the charset
    /**
     * Text mode uses 800 bytes here. The pixel, color and block modes each read 8000 bytes from
     * here (40 × 200 or 80 × 100), ending at 0xff3f just below palette, so in those modes this
     * area also covers textPalette.
     */
    public static final int screen = 0xe000; // Start of visible screen: 40x20 ASCII
    /**
     * drawChar splits each cell byte this way, so 0xc2 gives foreground index 2 on background
     * index 12.
     */
    public static final int textPalette = 0xe400; // Start of textPalette: 40x20 color-index(foreground=low nibble,
                                                   // background high nibble
    public static final int palette = 0xff40; // represents the palette

    /**
     * drawScreen also accepts 3 for 2 × 2 blocks and treats any value other than 1, 2 or 3 as text
     * mode.
     */
    public static final int gfxMode = 0xff70; // 00: text-mode, 01: pixel-mode, 02: color-mode

    public static final int gfxColor = 0xff71; // pixel-color in pixel-mode: fg=low nibble, bg=high nibble

    /**
     * update(Observable, Object) redraws only while bit 0 is set and then writes 0 here, so one
     * set bit yields at most one refresh; reset stores 127, which has bit 0 set.
     */
    public static final int screenRefresh = 0xff72; // Refresh every access to this byte

    // bit 0: device has changed, status: high: new, low processed
    // bit 1: key has changed - status: high: new, low: processed
    // bit 2: midi has changed - status: high: new, low: processed
    // bit 3: timer has changed - status: high: new, low: processed
    // bit 4: Mouse clicked: status: high: clicked: button1, low: clicked: button2
    // bit 5: Mouse moved: status high: moved, low: nothing
    // bit 6/7: not in use or reserved
    public static final int screenInterrupt = 0xff73;

    /**
     * drawScreen reads the byte here as the cursor column and the next byte as its row, and uses
     * column + row × 40 as the cell index.
     */
    public static final int cursorPosition = 0xff76; // word-pointer of current cursor-position on textscreen

    public static final int textColor = 0xff78; // fg-low nibble, bg-high nibble for a forthcoming char-input

    public static final int cursorEnable = 0xff79; // 0: disable, 1: enable blinking-cursor in textmode

    public static final int textInputBufferPointer = 0xff7a; // word-pointer to next char to be containde in ASCII-Buffer

    /**
     * Reloaded into cursorCount at each blink toggle; each accepted refresh while the CPU runs
     * counts down by one, so 20 flips the cursor every 20 refreshes.
     */
    public static final int cursorSpeed = 0xff7c; // blinking-time in 1/20 seconds

    public static final int timerSec = 0xff7d; // seconds (0-59)
    public static final int timerMin = 0xff7e; // 1/60 minutes 0-59
    public static final int timerHour = 0xff7f; // 1/24 hours 0-23
    public static final int timerDay = 0xff80; // 1/30,31,28,29 calendar-days
    public static final int timerMonth = 0xff81; // 1/12 calendar months
    public static final int timerYear = 0xff82; // 1/n calendar yearsm 16 bit (word)

    /**
     * Only its low nibble is used, as the fourth color-mode color.
     */
    public static final int gfxColor1 = 0xff84; // colors for color-mode

    /**
     * Target of every draw method; paint scales it, so it must exist before anything is drawn.
     */
    private BufferedImage screenImage = null;
    private boolean cursorVisible = false; // display cursor?
    /**
     * Accepted refreshes left until the next cursor toggle.
     */
    private int cursorCount = 20;
    /**
     * When true, paint scales by whole multiples only; when false it fills the panel at 8:5.
     */
    private boolean fixedZoom = false;
    /**
     * One repaint task reused for every refresh, so at most one is queued on the event thread at a
     * time.
     */
    private UpdateRequest updateRequest;

    /**
     * Creates new form ScreenJPanel
     */
    public ScreenJPanel() {
        initComponents();
        // Palette and charset bytes must be in Memory before the first draw reads them.
        resetPalette();
        reset();
        // Created after reset and before update(), since the draw methods write into it.
        screenImage = new BufferedImage(320, 200, BufferedImage.TYPE_3BYTE_BGR);
        update();

        updateRequest = new UpdateRequest(this);

        // Registered last: update(Observable, Object) dereferences updateRequest, so a
        // notification before that field was set would find it null.
        Memory.instance().addObserver(this); // Listnet to Update-Events of Memory
    }

    public final void resetPalette() {
        readPalette("stdPalette.png");
        readCharset("stdCharset.png");
    }

    public final void reset() {
        Memory mem = Memory.instance();
        mem.setByte(gfxMode, 0x0); // textmode
        // Pixel-mode colors: foreground index 2, background index 11.
        mem.setByte(gfxColor, 0xb2);
        mem.setByte(screenRefresh, 127);
        mem.setWord(cursorPosition, 0x0);
        // Foreground index 2 on background 12, copied into every textPalette cell below.
        mem.setByte(textColor, 0xc2);
        mem.setByte(cursorEnable, 1);
        mem.setByte(cursorSpeed, 20);

        mem.setByte(textInputBuffer, 0x00);
        // The pointer starts at the buffer's first byte, which was just cleared.
        mem.setWord(textInputBufferPointer, textInputBuffer);

        // 20 rows × 40 columns = 800 cells set to spaces.
        for (int i = 0; i < 20 * 40; i++) {
            mem.setByte(screen + i, ' ');
            mem.setByte(textPalette + i, mem.getByte(textColor));
        }

        // Initialize cursor
        cursorCount = mem.getByte(cursorSpeed);
        // The cursor restarts hidden with a full countdown, so the first toggle shows it.
        cursorVisible = false;

        // Initialize Timer to current Time
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        Memory.instance().setWord(timerYear, cal.get(Calendar.YEAR));
        // Calendar months count from 0, so 1 is added to store 1 to 12.
        Memory.instance().setByte(timerMonth, cal.get(Calendar.MONTH) + 1);
        Memory.instance().setByte(timerDay, cal.get(Calendar.DAY_OF_MONTH));
        Memory.instance().setByte(timerHour, cal.get(Calendar.HOUR_OF_DAY));
        Memory.instance().setByte(timerMin, cal.get(Calendar.MINUTE));
        Memory.instance().setByte(timerSec, cal.get(Calendar.SECOND));
    }

    public boolean isFixedZoom() {
        return fixedZoom;
    }

    public void setFixedZoom(boolean fixedZoom) {
        this.fixedZoom = fixedZoom;
    }

    /**
     * Takes the first 16 pixels of the image's top row and stores each as R, G, B bytes at palette
     * + 3 × index, so entry 15 ends at 0xff6f just below gfxMode; alpha is dropped. Any exception,
     * such as a missing resource, is printed, and entries written before it stay as they are.
     */
    public void readPalette(String filename) {
        try {
            BufferedImage pal = ImageIO.read(getClass().getResource(filename));

            int argb;
            Memory mem = Memory.instance();
            int p = palette;
            for (int c = 0; c < 16; c++) {
                argb = pal.getRGB(c, 0);
                int r = (argb >> 16) & 255;
                int g = (argb >> 8) & 255;
                int b = argb & 255;
                mem.setByte(p, r, true); // set directly but update
                mem.setByte(p + 1, g, true); // set directly but update
                mem.setByte(p + 2, b, true); // set directly but update
                p = p + 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slices a 128 × 160 image into a 16 × 16 grid of 8 × 10 glyphs, so glyph n sits at column n
     * mod 16 and row n / 16. Its 10 row bytes go to charset + 10n, with the leftmost pixel in bit
     * 7. Any pixel other than opaque white (ARGB -1) sets its bit. Exceptions are printed and stop
     * the load.
     */
    public void readCharset(String filename) {
        try {
            BufferedImage cs = ImageIO.read(getClass().getResource(filename));

            Memory mem = Memory.instance();
            int p = charset;
            int y = 0;
            for (int j = 0; j < 16; j++) {
                int x = 0;
                for (int i = 0; i < 16; i++) {

                    for (int l = 0; l < 10; l++) {
                        int b = 0;
                        for (int k = 0; k < 8; k++) {
                            b <<= 1;
                            if (cs.getRGB(x + k, y + l) != -1) {
                                b++;
                            }
                        }
                        mem.setByte(p, b, true); // set directly
                        p++;
                    }
                    x = x + 8;
                }
                y = y + 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws all of screenImage from Memory, with the colors read anew each call so palette
     * changes show on the next redraw; synchronized so two callers cannot interleave writes to the
     * image.
     */
    public final synchronized void drawScreen() {
        Memory mem = Memory.instance(); // need memory (direct read)
        if (mem.getByte(gfxMode) == 1) { // pixel-mode
            int p = screen;
            int c = mem.getByte(gfxColor);
            // Palette index i starts at palette + 3i; fg takes the low nibble and bg the high one,
            // so 0xb2 puts fg at palette + 6 and bg at palette + 33.
            int fg = (c & 0xf) * 3 + palette;
            int bg = c / 16 * 3 + palette;
            Color fgcolor = new Color(mem.getByte(fg), mem.getByte(fg + 1), mem.getByte(fg + 2));
            Color bgcolor = new Color(mem.getByte(bg), mem.getByte(bg + 1), mem.getByte(bg + 2));
            // 200 rows of 40 bytes, 8 pixels each, fill 320 × 200.
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 40; x++) {
                    drawByte(x, y, mem.getByte(p), fgcolor, bgcolor);
                    p++;
                }
            }
        } else if (mem.getByte(gfxMode) == 2) { // color-mode: draw only tupels
            int p = screen;
            int c = mem.getByte(gfxColor);
            int c1 = mem.getByte(gfxColor1);
            // Pixel value 0 uses the high nibble of gfxColor, 1 its low nibble, 2 always palette
            // entry 0, and 3 the low nibble of gfxColor1.
            int f0 = c / 16 * 3 + palette;
            int f1 = (c & 0xf) * 3 + palette;

            int f2 = palette;
            int f3 = (c1 & 0xf) * 3 + palette;
            Color[] color = new Color[4];
            color[0] = new Color(mem.getByte(f0), mem.getByte(f0 + 1), mem.getByte(f0 + 2));
            color[1] = new Color(mem.getByte(f1), mem.getByte(f1 + 1), mem.getByte(f1 + 2));
            color[2] = new Color(mem.getByte(f2), mem.getByte(f2 + 1), mem.getByte(f2 + 2));
            color[3] = new Color(mem.getByte(f3), mem.getByte(f3 + 1), mem.getByte(f3 + 2));
            // Each byte holds four double-width pixels, so 40 bytes still span 320 columns.
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 40; x++) {
                    drawTupel(x, y, mem.getByte(p), color);
                    p++;
                }
            }
        } else if (mem.getByte(gfxMode) == 3) { // 2x2 pixel blocks, two per byte
            int p = screen;
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 80; x++) {
                    // Masked to 0..255 before splitting, so the high nibble stays within 0..15.
                    int b = mem.getByte(p) & 0xff;
                    int c0 = b / 16 * 3 + palette;
                    int c1 = (b & 0xf) * 3 + palette;
                    Color color0 = new Color(mem.getByte(c0), mem.getByte(c0 + 1), mem.getByte(c0 + 2));
                    Color color1 = new Color(mem.getByte(c1), mem.getByte(c1 + 1), mem.getByte(c1 + 2));
                    // Each byte covers 4 × 2 image pixels, high nibble on the left; x = 5, y = 3
                    // fills columns 20 to 23 of rows 6 and 7.
                    draw2x2Pixel(x * 4, y * 2, color0);
                    draw2x2Pixel(x * 4 + 2, y * 2, color1);
                    p++;
                }
            }
        } else { // default: text-mode
            int p = screen;
            int pc = textPalette;
            // Each of the 800 cells draws 10 pixel rows through drawChar.
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 40; x++) {
                    drawChar(x, y, mem.getByte(p), mem.getByte(pc));
                    p++;
                    pc++;
                }
            }

            // The cursor cell is drawn again over the text only while enabled and in the visible
            // half of its blink.
            if (mem.getByte(cursorEnable) != 0 && cursorVisible) {
                int x = mem.getByte(cursorPosition);
                int y = mem.getByte(cursorPosition + 1);
                p = x + y * 40;
                // XOR with 0xff turns each nibble n into 15 − n, so 0xc2 draws as 0x3d: foreground
                // 13 on background 3.
                drawChar(x, y, mem.getByte(screen + p), mem.getByte(textPalette + p) ^ 0xff);
            }
        }
    }

    /**
     * Draws glyph ch in text cell x, y as 10 pixel rows starting at row y × 10, taking glyph bytes
     * from charset + 10 × ch and colors from the nibbles of c.
     */
    public void drawChar(int x, int y, int ch, int c) {
        Memory mem = Memory.instance();
        int fg = (c & 0xf) * 3 + palette;
        int bg = (c / 16) * 3 + palette;
        Color fgcolor = new Color(mem.getByte(fg), mem.getByte(fg + 1), mem.getByte(fg + 2));
        Color bgcolor = new Color(mem.getByte(bg), mem.getByte(bg + 1), mem.getByte(bg + 2));

        int pch = ch * 10 + charset;
        for (int j = 0; j < 10; j++) {
            drawByte(x, y * 10 + j, mem.getByte(pch), fgcolor, bgcolor);
            pch++;
        }
    }

    /**
     * x counts bytes, so pixel columns x × 8 to x × 8 + 7 are written from bit 7 down; a set bit
     * paints fg, a clear one bg.
     */
    public void drawByte(int x, int y, int bt, Color fg, Color bg) {
        int b = bt;
        for (int i = 0; i < 8; i++) {
            if ((b & 0x80) > 0) {
                screenImage.setRGB(x * 8 + i, y, fg.getRGB());
            } else {
                screenImage.setRGB(x * 8 + i, y, bg.getRGB());
            }
            b <<= 1;
        }
    }

    /**
     * Takes two bits at a time from the top as a color index; 0xe4 yields indices 3, 2, 1, 0, each
     * painted two pixels wide.
     */
    public void drawTupel(int x, int y, int bt, Color[] color) {
        int b = bt;
        for (int i = 0; i < 4; i++) {
            int c = (b >> 6) & 3;
            screenImage.setRGB(x * 8 + i * 2, y, color[c].getRGB());
            screenImage.setRGB(x * 8 + i * 2 + 1, y, color[c].getRGB());
            b <<= 2;
        }
    }

    /**
     * x and y are image pixels, the square's top-left corner.
     */
    public void draw2x2Pixel(int x, int y, Color color) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                screenImage.setRGB(x + i, y + j, color.getRGB());
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications from any other Observable are ignored.
        if (!(o instanceof Memory)) {
            return;
        }
        if ((Memory.instance().getByte(screenRefresh) & 1) == 0) // Screen refresh not set
        {
            return;
        }

        // Cleared before drawing, so later notifications return at the check above until bit 0 is
        // set again.
        Memory.instance().setByte(screenRefresh, 0);

        // blink cursor (if CPU runs)
        if (CpuState.instance().isRunning()) {
            cursorCount--;
            if (cursorCount == 0) {
                cursorCount = Memory.instance().getByte(cursorSpeed);
                cursorVisible = !cursorVisible;
            }
        }

        // update Screen
        if (updateRequest.isDone()) {
            // Marked pending before queueing; run sets it back to done on the event thread.
            updateRequest.setDone(false);
            EventQueue.invokeLater(updateRequest);
        }
    }

    /**
     * Runs from UpdateRequest on the event thread and once from the constructor; the image is
     * redrawn before Swing is asked to repaint.
     */
    @Override
    public void update() {
        drawScreen();
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        // Nothing to draw until the constructor has created the image.
        if (screenImage == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setColor(Color.black);
        // Black fills the margins left by letterboxing.
        g.fillRect(0, 0, w, h);
        if (!fixedZoom) {
            // Keeps 8:5, the ratio of 320 × 200: in a 1000 × 500 panel w becomes 800, leaving a
            // 100-pixel margin on each side.
            if (w > ((h * 8) / 5)) {
                w = (h * 8) / 5;
            } else {
                h = (w * 5) / 8;
            }
        } else {
            // Largest whole scale that fits both ways: 1000 × 500 gives zw 3 and zh 2, so z is 2
            // and a 640 × 400 image is drawn at 180, 50. A panel smaller than 320 × 200 gives z 0
            // and a zero-size image.
            int zw = w / screenImage.getWidth();
            int zh = h / screenImage.getHeight();
            int z = (zw < zh) ? zw : zh;
            w = screenImage.getWidth() * z;
            h = screenImage.getHeight() * z;
        }
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        g.drawImage(screenImage, x, y, w, h, this);
    }

    // This method is called from within the constructor to
    // initialize the form.
    private void initComponents() {
        setFocusCycleRoot(true);

        // Preferred size 400 × 300, free to shrink to 0 or grow without limit.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    /**
     * Shows codes 0 to 254 in a 16-column grid in text mode, each colored by its own code as the
     * cell color byte, and draws once directly instead of waiting for a refresh.
     */
    public static void main(String[] args) {
        ScreenJPanel sp = new ScreenJPanel();
        JFrame f = new JFrame();
        f.add(sp);
        f.setVisible(true);
        Memory.instance().setByte(ScreenJPanel.gfxMode, 0);
        for (int i = 0; i < 255; i++) {
            // (i & 15) is the column and i / 16 the row, with 40 cells per screen row; i = 37 goes
            // to cell 85, row 2, column 5.
            Memory.instance().setByte(ScreenJPanel.screen + (i & 15) + (i / 16) * 40, i, true);
            Memory.instance().setByte(ScreenJPanel.textPalette + (i & 15) + (i / 16) * 40, i, true);
        }
        sp.drawScreen();
        sp.repaint();

    }
}
