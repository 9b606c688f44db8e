package alvivel;

import java.awt.EventQueue;

/**
 * Starts the emulator: opens the main window on the event thread.
 */
public class Main {

    /** @param args the command line arguments */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }
}
