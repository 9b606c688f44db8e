/*
 * Plain holder of four ints (note, length, length unit and loudness), set once in the constructor,
 * with no setters.
 */
package alvivel;

public class Note {
    private int note;
    private int length;
    private int lengthUnit;
    private int loudness;
    public Note(int note, int length, int lengthUnit, int loudness) {
        this.note = note;
        this.length = length;
        this.lengthUnit = lengthUnit;
        this.loudness = loudness;
    }
    /**
     * The copy is built with the constructor and does not call Object.clone, so Cloneable is not
     * needed.
     */
    @Override
    protected Object clone() {
        return new Note(note, length, lengthUnit, loudness);
    }
    public int getNote() {
        return note;
    }
    public int getLength() {
        return length;
    }
    public int getLengthUnit() {
        return lengthUnit;
    }
    public int getLoudness() {
        return loudness;
    }
}
