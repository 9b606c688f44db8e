/*
 * Checks that a register write arriving while RegisterJPanel copies registers into its fields is
 * not lost but leads to one more update. The panel is built on the event thread with update
 * overridden to count its calls and to write A during the second one.
 */
package alvivel;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextField;

import org.junit.Test;

public class UpdateRequestTest {

    private final Memory mem = Memory.instance();
    private RegisterJPanel panel;

    @Test(timeout = 20000)
    public void registerChangeDuringUpdateQueuesAnotherUpdate() throws Exception {
        mem.reset();
        AtomicInteger updates = new AtomicInteger();
        EventQueue.invokeAndWait(() -> panel = new RegisterJPanel() {
            @Override
            public void update() {
                super.update();
                if (updates.incrementAndGet() == 2) { // the constructor's own call is the first
                    mem.setA(0x42); // a register write that lands while the fields are copied
                }
            }
        });
        try {
            mem.setA(0x10);
            // Two empty tasks drain the event queue twice: first for the update that setA(0x10)
            // leads to, then for the one queued by the write inside it.
            EventQueue.invokeAndWait(() -> { });
            EventQueue.invokeAndWait(() -> { });
            assertEquals(3, updates.get());
            // Read through RegisterJPanel.class because panel is an anonymous subclass, which does
            // not declare the field itself.
            java.lang.reflect.Field a = RegisterJPanel.class.getDeclaredField("ATextField");
            a.setAccessible(true);
            assertEquals("42", ((JTextField) a.get(panel)).getText());
        } finally {
            // Memory is a singleton, so the panel is unregistered to keep it from reacting to
            // later tests.
            mem.deleteObserver(panel);
        }
    }
}
