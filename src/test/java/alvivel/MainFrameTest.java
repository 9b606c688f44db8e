/*
 * Drives MainFrame through its own Swing components to check loading and running a program,
 * keyboard input, single steps, reset, the interrupt menu, the three editing panels and the
 * ROM-area dialog. Private fields are reached by name with TestSupport.field. Each test builds a
 * fresh visible frame on the event thread, after resetting memory and emptying the keyboard.
 * tearDown stops the CPU thread and disposes the frame. Actions that may open a modal message are
 * posted with invokeLater and then closed with dismissMessage; everything else uses invokeAndWait,
 * so its effects are complete when the call returns.
 */
package alvivel;

import static alvivel.TestSupport.dismissMessage;
import static alvivel.TestSupport.field;
import static alvivel.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Memory mem = Memory.instance();
    private MainFrame frame;
    private CpuPanel cpuPanel;

    @Before
    public void setUp() throws Exception {
        mem.reset();
        Keyboard.instance().clear();
        // Swing components are created and shown on the event thread.
        EventQueue.invokeAndWait(() -> {
            frame = new MainFrame();
            frame.setVisible(true);
        });
        // The field name must match MainFrame's private field.
        cpuPanel = field(frame, "cpuPanel");
    }

    @After
    public void tearDown() throws Exception {
        // The CPU thread is stopped before the frame goes away.
        cpuPanel.stopCpuThread();
        CpuState.instance().halt();
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    @Test(timeout = 20000)
    public void loadedProgramRunsFromItsRunAddress() throws Exception {
        // .run 0x8001 skips the leading nop. Loading the program also writes hello_label.asm next
        // to the source.
        File prog = write(tmp.newFile("hello.asm"),
            ".org 0x8000", "nop", ".run 0x8001", "ld hl,0xE000", "ld ix,text:",
            "loop: ld a,(ix+0)", "cmp a,0", "jp z end:", "ld (hl),a", "inc hl", "inc ix", "jr loop:",
            "end: hlt", "text: db \"Hello\" 0");
        load(prog);
        // The start field shows the address as four hex digits with no prefix.
        assertEquals("8001", pcField().getText());
        assertTrue(new File(tmp.getRoot(), "hello_label.asm").exists());
        run();
        // The program has copied "Hello" into the first five cells of screen memory.
        assertEquals("Hello", screenText(5));
    }

    @Test(timeout = 20000)
    public void keyPressedOnScreenReachesIn() throws Exception {
        // The program stores each key it reads at 0x9000 onward. It stops after 0x15, the value
        // the left arrow yields.
        load(write(tmp.newFile("keys.asm"), ".org 0x8000", ".run 0x8000", "ld hl,0x9000",
            "loop: in a,(0)", "cmp a,0", "jr z loop:", "ld (hl),a", "inc hl", "cmp a,0x15", "jr nz loop:", "hlt"));
        ScreenJPanel screen = field(frame, "screenJPanel");
        EventQueue.invokeAndWait(() -> {
            screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q'));
            // The shift press queues nothing. That is why the left arrow's 0x15 lands directly
            // after the 'q'.
            screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT,
                KeyEvent.CHAR_UNDEFINED));
            screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT,
                KeyEvent.CHAR_UNDEFINED));
        });
        run();
        assertEquals('q', mem.getByte(0x9000));
        assertEquals(0x15, mem.getByte(0x9001));
    }

    @Test(timeout = 20000)
    public void assemblerErrorIsShownAndStartStays() throws Exception {
        File bad = write(tmp.newFile("bad.asm"), ".org 0x8000", ".run 0x8000", "ld a,1", "foo a,2");
        // invokeLater is used because the error opens a modal message, which would block
        // invokeAndWait.
        EventQueue.invokeLater(() -> frame.loadAssembler(bad));
        assertEquals("Error in \"bad.asm\", line 4:\nCommand FOO does not exist.", dismissMessage());
        // The failed load leaves the start field at its reset value.
        assertEquals("0000", pcField().getText());
    }

    @Test(timeout = 20000)
    public void stepRunsOneCommand() throws Exception {
        load(write(tmp.newFile("step.asm"), ".org 0x8000", ".run 0x8000", "ld hl,0xE000", "inc hl", "hlt"));
        Cpu.screenInterrupt = false; // an interrupt taken during the step would run its handler
        click(button(cpuPanel, "stepButton"));
        Cpu.screenInterrupt = true;
        // One step runs only ld hl,0xE000, which moves the PC from 0x8000 to 0x8004.
        assertEquals(0x8004, mem.getPC());
        assertEquals(0xE000, mem.getHL());
        assertEquals("8004", pcField().getText());
    }

    @Test(timeout = 20000)
    public void resetClearsMemoryAndReloadsCharset() throws Exception {
        // Nonzero values are set so the test can show that the reset clears them.
        mem.setA(0x55);
        mem.setByte(0x8000, 0x12);
        mem.setPC(0x8000);
        click(button(frame, "resetMenuItem"));
        assertEquals(0, mem.getA());
        assertEquals(0, mem.getByte(0x8000));
        assertEquals("0000", pcField().getText());
        int glyph = 0;
        for (int i = 0; i < 10; i++) {
            // Each character takes 10 bytes in the charset, so 'A' starts at charset + 650. Any
            // bit set in those bytes shows that the charset was reloaded.
            glyph |= mem.getByte(ScreenJPanel.charset + 'A' * 10 + i);
        }
        assertTrue(glyph != 0);
    }

    @Test(timeout = 20000)
    public void screenInterruptMenuSwitchesTheInterrupt() throws Exception {
        AbstractButton item = button(frame, "screenInterruptMenuItem");
        assertTrue(item.isSelected());
        click(item);
        assertFalse(Cpu.screenInterrupt);
        click(item);
        assertTrue(Cpu.screenInterrupt);
    }

    @Test(timeout = 20000)
    public void panelsWriteWhatIsTyped() throws Exception {
        RegisterJPanel registers = field(frame, "registerJPanel");
        // Register fields take hex, and pressing Enter writes the value into Memory.
        enter(registers, "ATextField", "7f");
        enter(registers, "IXTextField", "1234");
        assertEquals(0x7f, mem.getA());
        assertEquals(0x1234, mem.getIX());

        MemoryPanel memory = field(frame, "memoryPanel");
        enter(memory, "jTextField1", "9000");
        // A leading quote enters text, so "Hi" follows 41 42. The address field then advances past
        // all four bytes, to 9004.
        enter(memory, "jTextField2", "41 42");
        enter(memory, "jTextField2", "\"Hi");
        assertEquals("db 0x41 0x42 0x48 0x69\n", new Assembler().dasmDef(0x9000, Assembler.DefType.HexadecimalType, 4, false));
        assertEquals("9004", TestSupport.<JTextField>field(memory, "jTextField1").getText());
        EventQueue.invokeAndWait(() -> memory.drawMem(memory.getStartAdress()));
        // Each listing line shows the address, a dash and then the bytes from that address.
        assertEquals("9000 - 41 42 48 69 00", listing(memory).substring(0, 21));

        AssemblerPanel assembler = field(frame, "assemblerPanel");
        enter(assembler, "jTextField1", "9010");
        // The panel assembles one line at 9010. Its three bytes move the address field to 9013.
        enter(assembler, "jTextField2", "ld b,0x42");
        assertEquals("LD B,0x42", new Assembler().dasm(0x9010));
        assertEquals("9013", TestSupport.<JTextField>field(assembler, "jTextField1").getText());
        EventQueue.invokeAndWait(() -> assembler.drawMem(assembler.getStartAdress()));
        assertEquals("9010 LD B,0x42\n9013 NOP", listing(assembler).substring(0, 23));

        JTextField line = field(assembler, "jTextField2");
        // The line is entered with invokeLater because the error appears as a modal message. The
        // typed text stays in the field so it can be corrected.
        EventQueue.invokeLater(() -> {
            line.setText("ld q,1");
            line.postActionEvent();
        });
        assertEquals("Unknown register Q", dismissMessage());
        assertEquals("ld q,1", line.getText());
    }

    @Test(timeout = 20000)
    public void romDialogSetsRangeInBothDirectionsAndRefusesHalfRanges() throws Exception {
        // The dialog is non-modal, so the test can keep running while it is open.
        RomAreaDialog dialog = new RomAreaDialog(frame, false);
        setRom(dialog, "8000", "9000");
        assertRom(0x8000, 0x9000);
        setRom(dialog, "0000", "3fff");
        assertRom(0, 0x3fff);
        // A dash in both fields clears the ROM area, which reads back as -1 for both ends.
        setRom(dialog, "-", "-");
        assertRom(-1, -1);
        setRom(dialog, "c000", "cfff");
        assertRom(0xc000, 0xcfff);

        // Each refusal shows a message and leaves the earlier range of c000 to cfff in place.
        setRomLater(dialog, "-", "3fff");
        assertTrue(dismissMessage().startsWith("Ein Bereich muss aus zwei Adressen bestehen."));
        setRomLater(dialog, "5000", "4000");
        assertEquals("Die Startadresse muss vor der Endadresse liegen!", dismissMessage());
        assertRom(0xc000, 0xcfff);
        dialog.dispose();
    }

    private void setRom(RomAreaDialog dialog, String begin, String end) throws Exception {
        setRomLater(dialog, begin, end);
        // The empty task waits until the click posted by setRomLater has been handled.
        EventQueue.invokeAndWait(() -> { });
    }

    /** Clicks Set without waiting, since a refusal shows a modal message. */
    private void setRomLater(RomAreaDialog dialog, String begin, String end) throws Exception {
        TestSupport.<JTextField>field(dialog, "beginTextField").setText(begin);
        TestSupport.<JTextField>field(dialog, "endTextField").setText(end);
        AbstractButton set = button(dialog, "setButton");
        EventQueue.invokeLater(() -> set.doClick());
    }

    private void assertRom(int begin, int end) {
        assertEquals(begin, mem.getBeginRom());
        assertEquals(end, mem.getEndRom());
    }

    private void load(File file) throws Exception {
        EventQueue.invokeAndWait(() -> frame.loadAssembler(file));
    }

    /** Selects Run, then waits for the program's hlt. */
    private void run() throws Exception {
        click(button(cpuPanel, "runButton"));
        // The short sleep gives the run a chance to set the running state before polling starts.
        // Without it, the loop could see the idle state and return at once.
        Thread.sleep(20);
        while (CpuState.instance().isRunning()) {
            Thread.sleep(10);
        }
    }

    private void enter(Object panel, String name, String text) throws Exception {
        JTextField f = field(panel, name);
        // postActionEvent acts like pressing Enter in the field.
        EventQueue.invokeAndWait(() -> {
            f.setText(text);
            f.postActionEvent();
        });
    }

    /** Reads a panel's text on the event thread, since a paint there may be setting it anew. */
    private String listing(Object panel) throws Exception {
        JTextArea area = field(panel, "jTextArea1");
        // The one-element array carries the text out of the lambda.
        String[] text = new String[1];
        EventQueue.invokeAndWait(() -> text[0] = area.getText());
        return text[0];
    }

    private void click(AbstractButton b) throws Exception {
        EventQueue.invokeAndWait(() -> b.doClick());
    }

    private AbstractButton button(Object owner, String name) throws Exception {
        return field(owner, name);
    }

    private JTextField pcField() throws Exception {
        return field(cpuPanel, "regPCTextField");
    }

    private String screenText(int n) {
        String s = "";
        for (int i = 0; i < n; i++) {
            // Screen memory holds one byte per character cell.
            s += (char) mem.getByte(ScreenJPanel.screen + i);
        }
        return s;
    }
}
