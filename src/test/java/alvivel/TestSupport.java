/*
 * Collects helpers the tests call: assembling source lines, running the CPU to a halt, capturing
 * standard output, writing text files, reading private fields reflectively, and finding and
 * closing Swing message boxes. They keep no state of their own but act on the Memory and CpuState
 * singletons, System.out and the open windows.
 */
package alvivel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Helpers shared by the tests: assembling, running, files, private parts and message boxes. */
final class TestSupport {

    private TestSupport() {
    }

    /** Assembles the lines with the project's Assembler and resolves their labels. */
    static Assembler assemble(String... lines) {
        Assembler asm = new Assembler();
        // asm returns the address after the line, so each line lands right after the previous one,
        // starting at zero.
        int adr = 0;
        for (String line : lines) {
            adr = asm.asm(line, adr);
        }
        // Run only after every line is in, so labels used before their definition resolve too.
        asm.resolveLabels();
        return asm;
    }

    /** Runs commands from pc until the program halts. */
    static void runUntilHalt(int pc) {
        Memory.instance().setPC(pc);
        CpuState.instance().run();
        // Capped at 100000 commands so a program that never halts fails the assertion instead of
        // hanging the test.
        for (int i = 0; i < 100000 && CpuState.instance().isRunning(); i++) {
            new Command().run();
        }
        assertFalse("program did not halt", CpuState.instance().isRunning());
    }

    /** Runs a demo main and returns what it printed. */
    static String printedBy(Runnable demo) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            demo.run();
        } finally {
            // Restored in finally so a demo that throws does not leave later output going into the
            // buffer.
            System.setOut(out);
        }
        return buffer.toString();
    }

    static File write(File file, String... lines) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) {
                // Each line gets a newline; FileWriter replaces any existing contents of the file.
                w.write(line + "\n");
            }
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so inherited fields, or fields
        // of the class an anonymous subclass extends, are not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Waits for a message box, closes it and returns its text. */
    static String dismissMessage() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, since the dialog may appear on
        // another thread after this call starts.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find(((JDialog) w).getContentPane(), JOptionPane.class);
                    if (pane != null) {
                        w.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no message was shown");
        // Never reached because fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * Depth-first search returning the first component of the type, checking each child before its
     * descendants, or null if there is none.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
