package alvivel;

/**
 * main returns at once and starts nothing.
 */
public class Main {

    /** @param args the command line arguments */
    public static void main(String[] args) {
    }
}
