package alvivel;

import alvivel.Assembler.DefType;

/**
 * One memory range to save, from start to end inclusive, written in the given data format.
 */
public class Bereich {

    private int start;
    private int end;
    private DefType defType;

    public Bereich(int start, int end, DefType defType) {
        this.start = start;
        this.end = end;
        this.defType = defType;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public DefType getDefType() {
        return defType;
    }
}
