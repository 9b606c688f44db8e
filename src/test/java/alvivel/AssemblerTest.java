/*
 * Tests the assembler and Memory's load and save paths against the shared Memory singleton. The
 * tests cover forward labels and disassembly, label errors, .include and .import with the
 * generated label file, and error messages that name the nested file and line. They also cover
 * dump and listing round trips and the hex loader. Each test starts from a reset memory and a
 * halted CPU, because the singletons would otherwise carry state from one test into the next.
 * Source files are written into a TemporaryFolder that is deleted after each test.
 */
package alvivel;

import static alvivel.TestSupport.assemble;
import static alvivel.TestSupport.runUntilHalt;
import static alvivel.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import alvivel.Assembler.DefType;

public class AssemblerTest {

    /**
     * Each test gets a fresh directory, which the rule removes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Memory mem = Memory.instance();

    @Before
    public void setUp() {
        // Clears memory and halts the CPU, so results from earlier tests do not leak into this
        // one.
        mem.reset();
        CpuState.instance().halt();
    }

    @Test
    public void assemblesForwardLabelsAndDisassemblesThem() {
        // The jr and the first jp name start:, and ld hl names name:, before any of these labels
        // is defined. The assembler has to resolve these forward references.
        Assembler asm = assemble(
            ".org 0x8000",
            "jr start:",
            "ld (hl),0",
            "start: ld hl,name:",
            "jp z start:",
            "name: db 'Kasimir' 0");
        // The offset byte 3 reaches start: at 0x8005, that is 0x8002 + 3, counted from the byte
        // after the offset.
        assertEquals(0x50, mem.getByte(0x8000));
        assertEquals(3, mem.getByte(0x8001));
        assertEquals("JR 0x8005", asm.dasm(0x8000));
        // Calling dasm() with no argument continues from the end of the previous instruction.
        assertEquals("LD (HL),0x00", asm.dasm());
        assertEquals("LD HL,0x800C", asm.dasm());
        assertEquals("JP Z 0x8005", asm.dasm());
        // Eight bytes are dumped as a string: "Kasimir" plus its terminating zero. The zero is not
        // text, so it is written as hex after the quoted part.
        assertEquals("db \"Kasimir\" 0x00 \n", asm.dasmDef(0x800C, DefType.StringType, 8, false));
    }

    @Test
    public void demoPrintsItsListing() {
        // The demo's standard output is captured, and its first line is checked exactly.
        String out = TestSupport.printedBy(() -> Assembler.main(new String[0]));
        assertTrue(out, out.startsWith("0x8000. db \"P\" 0x03 0x0E 0x0D 0x00 0x09 0x0D 0x09 \n"));
        assertTrue(out, out.contains("Kasimir\"\ndb 0x00 "));
    }

    @Test
    public void rejectsUnknownAndDuplicateLabels() {
        try {
            // Labels carry a trailing colon, and the error message quotes the label together with
            // that colon.
            assemble(".org 0x8000", "jp nowhere:");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("'nowhere:' could not be found"));
        }
        try {
            // Defining the same label twice in one file is refused.
            assemble("a: nop", "a: nop");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("already defined"));
        }
    }

    @Test
    public void loadsIncludeAndImportAndWritesLabelFile() throws Exception {
        // .include lib finds lib.asm next to the including file, with the .asm suffix added.
        write(tmp.newFile("lib.asm"), ".org 0x9000", "double: add a,a", "ret");
        File main = write(tmp.newFile("main.asm"), ".org 0x8000", ".run 0x8000", "call double:", "hlt", ".include lib");
        // Assembling main also writes main_label.asm, which holds one .def line per label. Here
        // that is only double: at 0x9000.
        assertTrue(mem.loadFromAssembler(main));
        assertEquals(".def double: 0x9000\n", new String(java.nio.file.Files.readAllBytes(
            new File(tmp.getRoot(), "main_label.asm").toPath())));

        // .import main reads main_label.asm, so double: resolves to 0x9000. The code at that
        // address is still in memory because nothing resets memory between the two loads.
        File user = write(tmp.newFile("user.asm"), ".import main", ".org 0xA000", ".run 0xA000",
            "ld a,21", "call double:", "hlt");
        assertTrue(mem.loadFromAssembler(user));
        assertEquals(0xA000, mem.getPC());
        // The program runs ld a,21 and then calls double:, which computes add a,a, so A becomes
        // 42.
        runUntilHalt(mem.getPC());
        assertEquals(42, mem.getA());
    }

    @Test
    public void errorNamesFileAndLine() throws Exception {
        write(tmp.newFile("inner.asm"), "nop", "foo a,2");
        File outer = write(tmp.newFile("outer.asm"), ".org 0x8000", ".include inner");
        try {
            mem.loadFromAssembler(outer);
            fail();
        } catch (IllegalArgumentException e) {
            String m = e.getMessage();
            assertTrue(m, m.startsWith("Error in \"outer.asm\", line 2:\nError in \"inner.asm\", line 2:"));
            assertTrue(m, m.endsWith("Command FOO does not exist."));
        }
        File missing = write(tmp.newFile("missing.asm"), ".include nothere");
        try {
            mem.loadFromAssembler(missing);
            fail();
        } catch (IllegalArgumentException e) {
            // When an included file is missing, the message names it with .asm appended.
            assertTrue(e.getMessage(), e.getMessage().contains("nothere.asm' not found."));
        }
    }

    @Test
    public void savedDumpLoadsBackWithLastByteOfEachRange() throws Exception {
        // Writes 17 bytes, 0x30 through 0x40, to addresses 0x8000 through 0x8010.
        for (int i = 0; i <= 0x10; i++) {
            mem.setByte(0x8000 + i, 0x30 + i);
        }
        // The backslash at 0x8021 and the quote at 0x8022 must come through the string-type dump
        // and reload intact.
        Assembler.storeString("H\\\"!", 0x8020);
        mem.setByte(0x8030, 0xA5);
        File dump = tmp.newFile("dump.txt");
        // Each range includes its end address. The last range is a single byte, 0x8030 to 0x8030,
        // which checks that the final byte of each range is written.
        assertTrue(mem.saveToFile(dump.getPath(), 0x8000, Arrays.asList(
            new Bereich(0x8000, 0x8010, DefType.HexadecimalType),
            new Bereich(0x8020, 0x8023, DefType.StringType),
            new Bereich(0x8030, 0x8030, DefType.BinaryType))));

        mem.reset();
        // The dump is read back with the assembler loader, so saveToFile has to write text that
        // the assembler accepts.
        assertTrue(mem.loadFromAssembler(dump));
        // The PC comes from the start address passed to saveToFile.
        assertEquals(0x8000, mem.getPC());
        for (int i = 0; i <= 0x10; i++) {
            assertEquals(0x30 + i, mem.getByte(0x8000 + i));
        }
        assertEquals('\\', mem.getByte(0x8021));
        assertEquals('"', mem.getByte(0x8022));
        assertEquals('!', mem.getByte(0x8023));
        assertEquals(0xA5, mem.getByte(0x8030));
    }

    @Test
    public void savedListingLoadsBackAtItsStart() throws Exception {
        assemble(".org 0xC000", "ld a,5", "hlt");
        File listing = tmp.newFile("listing.asm");
        // The listing covers 0xC000 through 0xC003, which holds ld a,5 and hlt.
        assertTrue(mem.saveToAssembler(listing.getPath(), 0xC000,
            Arrays.asList(new Bereich(0xC000, 0xC003, DefType.HexadecimalType))));

        mem.reset();
        assertTrue(mem.loadFromAssembler(listing));
        assertEquals(0xC000, mem.getPC());
        // Running the reloaded listing proves that it still holds working code, so A becomes 5.
        runUntilHalt(mem.getPC());
        assertEquals(5, mem.getA());
    }

    @Test
    public void loadsHexFile() throws Exception {
        // The hex file is read line by line. "!9000" sets the PC and the load address, "3E 41"
        // fills bytes from there, and "9100:" moves the address before the tab-separated bytes
        // that follow.
        File hex = write(tmp.newFile("prog.hex"), "!9000", "3E 41", "9100: 01\tff");
        assertTrue(mem.loadFromFile(hex.getPath()));
        assertEquals(0x9000, mem.getPC());
        assertEquals(0x3E, mem.getByte(0x9000));
        assertEquals(0x41, mem.getByte(0x9001));
        assertEquals(0x01, mem.getByte(0x9100));
        assertEquals(0xFF, mem.getByte(0x9101));
        // A file that does not exist makes the loader return false rather than throw.
        assertFalse(mem.loadFromFile(new File(tmp.getRoot(), "none.hex").getPath()));

        File crlf = tmp.newFile("crlf.hex");
        // The file uses CRLF line endings. The line "9300:" has no bytes of its own, so the 7F on
        // the next line lands at 0x9300.
        java.nio.file.Files.write(crlf.toPath(), "!9200\r\n9300:\r\n7F\r\n".getBytes());
        assertTrue(mem.loadFromFile(crlf.getPath()));
        assertEquals(0x9200, mem.getPC());
        assertEquals(0x7F, mem.getByte(0x9300));
    }
}
