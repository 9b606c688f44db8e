package alvivel;

import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;

/*
 * keyboard access via fifo deque (first in first out)
 */
public class Keyboard {

    // see interface Deque
    private Deque<Integer> buffer = new ArrayDeque<Integer>();
    private static Keyboard uniqueInstance = null;

    private Keyboard() {
    }

    public static Keyboard instance() {
        if (uniqueInstance == null) {
            uniqueInstance = new Keyboard();
        }
        return uniqueInstance;
    }

    public void clear() {
        buffer.clear();
    }

    /*
     * read keyboard buffer, remove key from fifo
     * @return character (key)
     */
    public int getKey() {
        // 0 means "no key", so a key with code 0 looks the same as an empty buffer.
        if (buffer.isEmpty()) {
            return 0;
        }
        return buffer.pollFirst();
    }

    /**
     * When the buffer is full, new keys are dropped and the older ones kept.
     */
    public void putKey(int key) {
        // limit keyboard fifo to 50 characters
        if (buffer.size() < 50) {
            buffer.addLast(key);
        }
    }

    public void keyPressed(KeyEvent ke) {

        // get ascii character (no special)
        if (ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
            // The typed character is widened to its int code.
            putKey(ke.getKeyChar());
            return;
        }

        // special characters (no ascii)
        int code = ke.getKeyCode();
        // VK_PAGE_UP through VK_DOWN are 0x21..0x28 and map to 0x11..0x18. For example, VK_LEFT
        // (0x25) becomes 0x15.
        if (code >= KeyEvent.VK_PAGE_UP && code <= KeyEvent.VK_DOWN) {
            putKey(code - 0x10);
        } else if (code == KeyEvent.VK_INSERT) {
            // VK_INSERT is stored unchanged as its key code, 0x9B.
            putKey(code);
        }

    }
}
