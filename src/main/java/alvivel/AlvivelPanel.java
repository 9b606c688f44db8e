package alvivel;

/**
 * A panel that redraws itself from Memory; UpdateRequest calls update() on the event thread.
 */
public interface AlvivelPanel {

    void update();
}
