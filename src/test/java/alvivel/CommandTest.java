/*
 * Tests CPU command execution, the I/O ports, the clock and the screen interrupt through the
 * shared singletons Memory, CpuState, Sound and Keyboard. Programs are assembled into memory and
 * then run in one of two ways. runUntilHalt runs them to a halt, while some tests call Cpu.run
 * directly for as long as CpuState reports running. One test changes the statics Cpu.cpuTakt and
 * Cpu.screenInterrupt, so tearDown restores them to 1000 and true for the tests that follow.
 */
package alvivel;

import static alvivel.TestSupport.assemble;
import static alvivel.TestSupport.runUntilHalt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandTest {

    private final Memory mem = Memory.instance();

    @Before
    public void setUp() {
        mem.reset();
        CpuState.instance().halt();
    }

    @After
    public void tearDown() {
        CpuState.instance().halt();
        // The screen-interrupt test sets the clock divider to 1 and switches the interrupt off.
        // These lines restore both values.
        Cpu.cpuTakt = 1000;
        Cpu.screenInterrupt = true;
    }

    @Test
    public void cpuRunsProgramUntilHalt() {
        // The program copies the zero-terminated text "Hi!" to 0xE000 through IX and then halts.
        assemble(".org 0x8000",
            "ld hl,0xE000",
            "ld ix,text:",
            "loop: ld a,(ix+0)",
            "cmp a,0",
            "jp z end:",
            "ld (hl),a",
            "inc hl",
            "inc ix",
            "jr loop:",
            "end: hlt",
            "text: db \"Hi!\" 0");
        mem.setPC(0x8000);
        CpuState.instance().run();
        Cpu cpu = new Cpu();
        // run is called repeatedly until the hlt clears the running state. The limit of 10 calls
        // stops a broken program from spinning forever.
        for (int i = 0; i < 10 && CpuState.instance().isRunning(); i++) {
            cpu.run();
        }
        assertFalse(CpuState.instance().isRunning());
        assertEquals('H', mem.getByte(0xE000));
        assertEquals('i', mem.getByte(0xE001));
        assertEquals('!', mem.getByte(0xE002));
        // HL ends one byte past the three copied characters, at 0xE000 + 3.
        assertEquals(0xE003, mem.getHL());
    }

    @Test
    public void inReadsWithoutWritingAnOutputPort() {
        // These settings are preset so the test can detect a read that overwrites them.
        Sound.setLength(1);
        Sound.setLengthUnit(4);
        // The reads from ports 1 and 3 must leave the sound settings unchanged. Port 3 reads back
        // the length, so E becomes 1.
        assemble(".org 0x8000", "ld a,8", "in b,(0x01)", "in e,(0x03)", "hlt");
        runUntilHalt(0x8000);
        assertEquals(1, Sound.getLength());
        assertEquals(4, Sound.getLengthUnit());
        assertEquals(1, mem.getE());
    }

    @Test
    public void registerPointerSourceReadsByteForByteTarget() {
        // The pointer (hl) points at the bytes 5 and 3. Comparing 6 with 5 and then adding 6 + 5 =
        // 11 sets no carry only if one byte is read. A word read of 0x0305 would set the carry and
        // jump to bad:. ld de,(hl) reads the word 0x0305, low byte first.
        assemble(".org 0x8000",
            "ld hl,data:",
            "ld ix,data:",
            "ld a,6",
            "cmp a,(hl)",
            "jp c bad:",
            "add a,(hl)",
            "jp c bad:",
            "ld b,(ix+1)",
            "ld de,(hl)",
            "hlt",
            "bad: ld a,0xEE",
            "hlt",
            "data: db 5 3");
        runUntilHalt(0x8000);
        assertEquals(11, mem.getA());
        assertEquals(3, mem.getB());
        assertEquals(0x0305, mem.getDE());
    }

    @Test
    public void modByZeroLeavesTheDestination() {
        // A modulo by zero leaves A at 7.
        assemble(".org 0x8000", "ld a,7", "ld b,0", "mod a,b", "hlt");
        runUntilHalt(0x8000);
        assertEquals(7, mem.getA());
    }

    @Test
    public void pointerDestinationsReadAtTheAddressInTheRegister() {
        mem.setHL(0x9000);
        mem.setWord(0x9000, 0x1142);
        // The word 0x1142 is stored low byte first, so a byte-sized target reads 0x42 and a
        // word-sized target reads 0x1142.
        assertEquals(0x42, new Storage(Storage.PointerRegister, Memory.regHL, Memory.regA).getDestinationValue());
        assertEquals(0x1142, new Storage(Storage.PointerRegister, Memory.regHL, Memory.regBC).getDestinationValue());
        assertEquals(0x42, new Storage(Storage.PointerConstant, Memory.regHL, 1).getDestinationValue());
    }

    @Test
    public void soundPortsSetAndReadTheSettings() {
        // Ports 2, 3, 4 and 6 set loudness, length, length unit and bpm. A later 0 written to port
        // 4 leaves the unit at 8. Port 5 is written 60 and then 0, and afterwards reads back 1.
        assemble(".org 0x8000",
            "ld a,90", "out (2),a",
            "ld a,2", "out (3),a",
            "ld a,8", "out (4),a",
            "ld a,0", "out (4),a",
            "ld a,120", "out (6),a",
            "in b,(2)", "in c,(6)",
            "ld a,60", "out (5),a",
            "ld a,0", "out (5),a",
            "in d,(5)",
            "hlt");
        runUntilHalt(0x8000);
        assertEquals(90, Sound.getLoudness());
        assertEquals(2, Sound.getLength());
        assertEquals(8, Sound.getLengthUnit());
        assertEquals(120, Sound.getBpm());
        assertEquals(90, mem.getB());
        assertEquals(120, mem.getC());
        assertEquals(1, mem.getD());
    }

    @Test
    public void keyboardAndRandomPorts() {
        // The keyboard buffer is emptied before two keys are queued.
        Keyboard.instance().clear();
        Keyboard.instance().putKey('x');
        Keyboard.instance().putKey('y');
        // in a,(0) takes 'x'. After 0xff is written to port 0, the next read gives 0 even though
        // 'y' was queued. Port 1 is then read eight times into memory starting at 0x9000.
        assemble(".org 0x8000", "in a,(0)", "ld b,0xff", "out (0),b", "in c,(0)",
            "ld hl,0x9000", "ld b,8", "loop: in d,(1)", "ld (hl),d", "inc hl", "dec b", "jp nz loop:", "hlt");
        runUntilHalt(0x8000);
        assertEquals('x', mem.getA());
        assertEquals(0, mem.getC());
        java.util.Set<Integer> random = new java.util.HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            random.add(mem.getByte(0x9000 + i));
        }
        // The check passes if at least two of the eight values from port 1 differ.
        assertTrue(random.size() > 1);
    }

    @Test
    public void clockRollsOverDaysMonthsAndYears() {
        Cpu cpu = new Cpu();
        // 2024 is a leap year, so February 28 rolls over to the 29th. 2023 is not, so the same
        // date rolls over to March 1.
        setClock(2024, 2, 28, 23, 59, 59);
        cpu.timeTick();
        assertClock(2024, 2, 29, 0, 0, 0);
        setClock(2023, 2, 28, 23, 59, 59);
        cpu.timeTick();
        assertClock(2023, 3, 1, 0, 0, 0);
        setClock(2024, 12, 31, 23, 59, 59);
        cpu.timeTick();
        assertClock(2025, 1, 1, 0, 0, 0);
        setClock(2024, 4, 30, 10, 59, 59);
        cpu.timeTick();
        assertClock(2024, 4, 30, 11, 0, 0);
    }

    @Test
    public void screenInterruptJumpsToFF73AndCanBeSwitchedOff() {
        assemble(".org 0x8000", "loop: jr loop:");
        // With the divider at 1, the interrupt comes within the 20 calls to run. The jr loop never
        // halts on its own.
        Cpu.cpuTakt = 1;
        mem.setPC(0x8000);
        CpuState.instance().run();
        Cpu cpu = new Cpu();
        for (int i = 0; i < 20; i++) {
            cpu.run();
        }
        // Taking the interrupt pushes the return address 0x8000, jumps to 0xFF73 and disables
        // further interrupts.
        assertEquals(0xFF73, mem.getPC());
        assertEquals(0x8000, mem.getWord(mem.getSP()));
        assertFalse(mem.isEnableInterrupt());
        cpu.run(); // reti
        assertEquals(0x8000, mem.getPC());
        assertTrue(mem.isEnableInterrupt());

        // With the flag off, 40 more calls stay inside the loop at 0x8000.
        Cpu.screenInterrupt = false;
        for (int i = 0; i < 40; i++) {
            cpu.run();
        }
        assertEquals(0x8000, mem.getPC());
    }

    @Test
    public void demoWritesItsProgramAndCountsUp() {
        // The demo prints the counter at 0x7801 after each pass, and its output must end with the
        // value 02.
        String out = TestSupport.printedBy(() -> Command.main(new String[0]));
        assertTrue(out, out.contains("(7801)=01") && out.endsWith("(7801)=02\n"));
    }

    /**
     * The clock lives in memory below the interrupt address: the year as a word at 0xff82, then
     * the month, day, hour, minute and second in single bytes down to 0xff7d.
     */
    private void setClock(int year, int month, int day, int hour, int min, int sec) {
        mem.setWord(0xff82, year);
        mem.setByte(0xff81, month);
        mem.setByte(0xff80, day);
        mem.setByte(0xff7f, hour);
        mem.setByte(0xff7e, min);
        mem.setByte(0xff7d, sec);
    }

    private void assertClock(int year, int month, int day, int hour, int min, int sec) {
        assertEquals(year, mem.getWord(0xff82));
        assertEquals(month, mem.getByte(0xff81));
        assertEquals(day, mem.getByte(0xff80));
        assertEquals(hour, mem.getByte(0xff7f));
        assertEquals(min, mem.getByte(0xff7e));
        assertEquals(sec, mem.getByte(0xff7d));
    }
}
