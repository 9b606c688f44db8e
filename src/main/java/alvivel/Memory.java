package alvivel;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Observable;

/**
 * Speicherverwaltung. Der Speicher ist ein monolithischer Block mit 65536 8-Bit-Zellen.
 * Es existiert zusätzlich eine Region (beginRom, endRom), die nur mit gesetztem forceWriteToRom beschrieben werden kann.
 * Anfangs ist dies der Bereich 0x0000-0x3FFF.
 */

@SuppressWarnings({"ForLoopReplaceableByForEach","JavadocReference"})
public final class Memory extends Observable {
    private int[] ram = new int[65536];
    // Eleven slots: 0–9 hold the 8-bit registers F…SpH, and slot 10 holds IX. The pair constants
    // regAF…regSP are not indices here; they are mapped onto slot pairs (reg-regAF)*2 and +1.
    private int[] registers = new int[11];
    private int registerPc;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean enableInterrupt;
    private int beginRom;
    private int endRom;

    private static Memory uniqueInstance = null;

    /**
     * Konstanten für Register
     * Registernummer gleich Offset im Array
     */
    final static int regF = 0;
    final static int regA = 1;
    final static int regC = 2;
    final static int regB = 3;
    final static int regE = 4;
    final static int regD = 5;
    final static int regL = 6;
    final static int regH = 7;
    final static int regSpL = 8;
    final static int regSpH = 9;
    final static int regAF = 10;
    final static int regBC = 11;
    final static int regDE = 12;
    final static int regHL = 13;
    final static int regSP = 14;
    final static int regIX = 15;
    final static int regPc = 16;

    /**
     * Konstanten für Flags
     */
    final static int noFlag = 0;
    final static int flagZ = 1;
    final static int flagC = 2;
    final static int flagP = 3;
    final static int flagNZ = 5;
    final static int flagNC = 6;
    final static int flagNP = 7;

    /**
     * Konstruktor setzt Speicher auf initialen Zustand.
     */
    private Memory() {
        reset();
    }

    /**
     * Setzt Speicher und Register auf initialen Zustand.
     */
    public void reset() {
        // Memory must be reset first. resetRegisters writes a byte at 0xff73, which resetMemory
        // would otherwise overwrite.
        resetMemory();
        resetRegisters();
    }

    /**
     * Setzt den Speicher auf initialen Zustand.
     * Abwechselnd werden 256-Byte-Blöcke mit 0 und mit 0xff gefüllt.
     * Als Rom-Bereich wird 0x0000 - 0x3FFF festgelegt.
     */
    public void resetMemory() {
        // 128 rounds of 512 bytes fill all 65536 cells. 0x0000–0x00FF becomes 0, 0x0100–0x01FF
        // becomes 0xFF, and so on.
        int address = 0;
        for (int i=0; i < 128; i++){
            for (int j = 0; j < 256; j++) ram[address++] = 0;
            for (int j = 0; j < 256; j++) ram[address++] = 255;
        }
        // Restoring the ROM bounds here also undoes bounds of -1 set by setBeginRom or setEndRom.
        beginRom = 0;
        endRom = 16383;
    }

    /**
     * Setzt Register auf initialen Zustand.
     */
    public void resetRegisters() {
        setAF(0);
        setBC(0);
        setDE(0);
        setHL(0);
        setPC(0);
        setIX(0);
        setSP(0xd200);
        // 0xff73 lies outside the ROM range set by resetMemory, so the unforced write takes
        // effect.
        setByte(ScreenJPanel.screenInterrupt,Command.com_reti);
        setEnableInterrupt(true);
    }

    /**
     * Liefert die Instanz von Memory.
     * @return Instanz von Memory
     */
    public static Memory instance(){
        // Created on the first call; the constructor resets memory and registers.
        if (uniqueInstance==null){
            uniqueInstance = new Memory();
        }
        return uniqueInstance;
    }

    /**
     * Test, ob Interrupts erlaubt sind
     * @return true: Interrupt ist erlaubt
     */
    public boolean isEnableInterrupt() {
        return enableInterrupt;
    }

    /**
     * Erlaubt/Verhindert Interrupts
     * @param enableInterrupt true: Interrupt ist erlaubt
     */
    public void setEnableInterrupt(boolean enableInterrupt) {
        this.enableInterrupt = enableInterrupt;
    }

    /**
     * Liefert Adresse des ersten Bytes von ROM
     * @return Startadresse von ROM
     */
    public int getBeginRom() {
        return beginRom;
    }

    /**
     * Setzt Adresse des ersten Bytes von ROM
     * @param beginRom Startadresse von ROM
     */
    public void setBeginRom(int beginRom) {
        // If begin would pass end, both bounds become -1. No masked address can match, so ROM
        // protection is off. To move the range upward, set the end first. For example, with
        // 0..16383, setBeginRom(0x8000) disables ROM, and a later setEndRom(0x9000) then yields
        // -1..0x9000.
        if (beginRom > endRom) {
            this.beginRom = -1;
            endRom = -1;
        } else this.beginRom = beginRom;
    }

    /**
     * Liefert Adresse des letzen Bytes von ROM
     * @return Endadresse von ROM
     */
    public int getEndRom() {
        return endRom;
    }

    /**
     * Setzt Adresse des letzen Bytes von ROM
     * @param endRom Endadresse von ROM
     */
    public void setEndRom(int endRom) {
        if (endRom < beginRom) {
            beginRom = -1;
            this.endRom = -1;
        } else this.endRom = endRom;
    }

    /**
     * Liefert den Wert eines Registers oder Registerpaars.
     * @param reg Registerbezeichnung
     * @return Wert von Register
     */
    public int getReg(int reg){
        if (reg < 0){
                throw new IllegalArgumentException("reg id "+reg+" is not allowed.");
        } else if (reg==regIX){
            // IX is stored as one 16-bit value in slot 10, which no pair uses, because AF maps to
            // slots 0 and 1.
            return registers[regAF];
        } else if (reg >= regAF ){
            // Pair mapping: regAF→(0,1), regBC→(2,3), regDE→(4,5), regHL→(6,7), regSP→(8,9). regPc
            // maps to (12,13), which fails the range check in the pair method and throws; PC is
            // kept in registerPc.
            int regL = (reg-regAF)*2;
            int regH = (reg-regAF)*2+1;
            return getReg(regL,regH);
        } else {
            return registers[reg];
        }
    }

    /**
     * Liefert einen 16-Bit Wert eines 16-Bit Registers (AF, BC, DE, HL, SP).
     * @param regL  Registerbezeichnung (nur Low-Register)
     * @param regH  Registerbezeichnung (nur High-Register)
     * @return Wert von Register (0 bis 65535)
     */
    public int getReg(int regL, int regH){
        if (regL<0 || regL >= registers.length){
            throw new IllegalArgumentException("regL id "+regL+" is not allowed.");
        } else if (regH<0 || regH >= registers.length){
            throw new IllegalArgumentException("regH id "+regH+" is not allowed.");
        } else {
            // For example, L=0x34 and H=0x12 give 0x1234. The result stays within 0…65535 because
            // both slots hold masked bytes.
            return registers[regL] + registers[regH]*256;
        }
    }

    /**
     * Setzt einen Wert in ein Register oder Registerpaar.
     * Der Wert wird bei 8-Bit Registern auf 8 Bit, sonst auf 16 Bit beschnitten.
     * @param reg Registerbezeichnung
     * @param val Wert
     */
    public void setReg(int reg, int val){
        if (reg < 0){
            throw new IllegalArgumentException("reg id "+reg+" is not allowed.");
        } else if (reg==regIX) {
            val &= 0xffff;
            registers[regAF] = val;
            setChanged();
            // Observers get negative ids for registers, -(reg+1), for example -16 for IX. Memory
            // writes send the address as 0…65535, so the sign tells the two apart.
            notifyObservers(-(reg+1));
        } else if (reg >= regAF ){
            int regL = (reg-regAF)*2;
            int regH = (reg-regAF)*2+1;
            setReg(regL,regH,val);
            setChanged();
            notifyObservers(-(reg+1));
        } else {
            val &= 0xff;
            registers[reg] = val;
            setChanged();
            notifyObservers(-(reg+1));
        }
    }

    /**
     * Setzt einen Wert in ein Registerpaar.
     * Der Wert muss passen: wird auf 16 Bit beschnitten, also 0 bis 65535
     * @param regL Registerbezeichnung (nur Low-Register)
     * @param regH Registerbezeichnung (nur High-Register)
     * @param val Wert (wird auf 16 Bit beschnitten, also 0 bis 65535)
     */
    public synchronized void setReg(int regL, int regH, int val){
        // This overload sends no observer notification. So setAF, setBC, setDE, setHL and setSP
        // change registers silently, while the single-register path and setPC notify.
        if (regL<0 || regL >= registers.length){
            throw new IllegalArgumentException("regL id "+regL+" is not allowed.");
        } else if (regH<0 || regH >= registers.length){
            throw new IllegalArgumentException("regH id "+regH+" is not allowed.");
        } else {
            // Negative values are wrapped, not rejected. For example, -1 becomes 0xFFFF, so both
            // registers become 0xFF.
            val &= 0xffff;
            registers[regL] = val & 0xff;
            registers[regH] = val/256;
        }
    }

    /**
     * Liefert einen 8-Bit Wert aus dem Speicher.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @return 8-Bit Wert des Speichers
     */
    public int getByte(int adress){
        // The mask keeps any int inside the array. For example, 0x10005 reads cell 0x0005.
        adress &= 0xffff;
        return ram[adress];
    }

    /**
     * Liefert einen 16-Bit Wert aus dem Speicher.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @return 16-Bit Wert des Speichers
     */
    public int getWord(int adress){
        adress &= 0xffff;
        int wL = ram[adress];
        // The high byte comes from the next address, wrapping 0xFFFF to 0x0000. The result is low
        // + high*256.
        adress = ++adress & 0xffff;
        return wL + ram[adress]*256;
    }

    /**
     * Schreibt einen 8-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 255 beschnitten. Schreiben innerhalb des ROM-Bereichs ist
     * nicht möglich.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     */
    public void setByte(int adress, int val){
        setByte(adress,val,false);
    }

    /**
     * Schreibt einen 8-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 255 beschnitten. Schreiben innerhalb des ROM-Bereichs ist nur
     * erlaubt, wenn forceWriteToRom gesetzt ist.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     * @param forceWriteToRom true: force to write to rom
     */
    public void setByte(int adress, int val, boolean forceWriteToRom){
        setByte(adress,val,forceWriteToRom,true);
    }

    /**
     * Schreibt einen 8-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 255 beschnitten. Schreiben innerhalb des ROM-Bereichs ist nur
     * erlaubt, wenn forceWriteToRom gesetzt ist.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     * @param forceWriteToRom true: force to write to rom
     * @param notify true: for GUI Refresh
     */
    public synchronized void setByte(int adress, int val, boolean forceWriteToRom, boolean notify){
        adress &= 0xffff;
        // Only the first address is checked against ROM. Bounds of -1 never match, so every write
        // passes.
        if (!forceWriteToRom && adress >= beginRom && adress <= endRom) return;
        val &= 0xff;
        ram[adress] = val;
        if (!notify) return;
        setChanged();
        notifyObservers(adress);
    }

    /**
     * Schreibt einen 16-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 65535 beschnitten. Schreiben innerhalb des ROM-Bereichs ist
     * nicht möglich.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     */
    public void setWord(int adress, int val){
        setWord(adress,val,false);
    }

    /**
     * Schreibt einen 16-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 65535 beschnitten. Schreiben innerhalb des ROM-Bereichs ist nur
     * erlaubt, wenn forceWriteToRom gesetzt ist.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     * @param forceWriteToRom true: force to write to rom
     */
    public void setWord(int adress, int val, boolean forceWriteToRom){
        setWord(adress,val,forceWriteToRom,true);
    }

    /**
     * Schreibt einen 16-Bit Wert in den Speicher.
     * Dieser wird im Bereich 0 bis 65535 beschnitten. Schreiben innerhalb des ROM-Bereichs ist nur
     * erlaubt, wenn forceWriteToRom gesetzt ist.
     * @param adress Adresse des Speichers im Bereich 0 bis 65535, Werte außerhalb des Bereichs werden abgeschnitten.
     * @param val Wert
     * @param forceWriteToRom true: force to write to rom
     * @param notify true: for GUI Refresh
     */
    public synchronized void setWord(int adress, int val, boolean forceWriteToRom, boolean notify){
        adress &= 0xffff;
        // As in setByte, a byte in ROM is not written: the low byte here, the high byte at
        // adress+1 below. A word written at 0xFFFF puts its high byte at 0x0000.
        if (!forceWriteToRom && adress >= beginRom && adress <= endRom) return;
        val &= 0xffff;
        ram[adress] = val & 0xff;
        // Little-endian with wrap-around. For example, val=0x1234 at 0xFFFF stores 0x34 at 0xFFFF
        // and 0x12 at 0x0000.
        int adr = (adress + 1) & 0xffff;
        if (forceWriteToRom || adr < beginRom || adr > endRom) ram[adr] = val/256;
        if (!notify) return;
        setChanged();
        notifyObservers(adress);
        setChanged();
        notifyObservers(adr);
    }

    /**
     * Test, ob ein Flag im Flagregister gesetzt (bei NZ, NC, NP: nicht gesetzt) ist
     * @param flag   01 -> Z, 02 -> C, 03 -> P, 05 -> NZ, 06 -> NC, 07 -> NP
     * @return true, falls Bedingung erfüllt
     */
    public boolean hasFlag(int flag){
        // The low two bits select the bit: 1→mask 1 (Z), 2→mask 2 (C), 3→mask 4 (P). Values 0 and
        // 4 select no bit and always yield true. Values below 4 test for a set bit, values 4 and
        // up for a cleared bit.
        int f = flag & 0x03;
        if (f == 0) return true;
        int m = 1;
        while (--f>0) m *= 2;
        if (flag < 4) return (getF() & m) > 0;
        else return (getF() & m) == 0;
    }

    /**
     * Setzt ein Flag-Bit im Flagregister
     * @param flag   01 -> Z, 02 -> C, 03 -> P, 05 -> NZ, 06 -> NC, 07 -> NP
     * @param value true oder false
     */
    public synchronized void setFlag(int flag, boolean value){
        int f = flag & 0x03;
        if (f == 0) return;
        int m = 1;
        while (--f>0) m *= 2;
        // Negated flags invert the value. setZFlag(true) and setNZFlag(false) both set bit 0,
        // while setNZFlag(true) clears it. Flags with no bit (0 or 4) leave F unchanged.
        if ((flag < 4) ^ value) setReg(regF, getF() & (0xff - m));
        else setReg(regF,getF() | m);
    }

    /**
     * Schiebt 1 Byte auf den Stack
     * @param val       Byte
     */
    public synchronized void pushByte(int val){
        // SP is decremented before writing and wraps through the 16-bit mask, so SP=0 becomes
        // 0xFFFF. A push into the ROM range moves SP, but the byte write is dropped.
        setSP(getSP()-1);
        setByte(getSP(),val);
    }

    /**
     * Schiebt 2 Byte auf den Stack
     * @param val       Word
     */
    public synchronized void pushWord(int val){
        // The word lands little-endian at the new SP. For example, SP=0xD200 and val=0x1234 leave
        // SP=0xD1FE, with 0x34 at 0xD1FE and 0x12 at 0xD1FF.
        setSP(getSP()-2);
        setWord(getSP(),val);
    }

    /**
     * Holt 1 Byte vom Stack
     * @return      Byte
     */
    public synchronized int popByte(){
        int b = getByte(getSP());
        setSP(getSP()+1);
        return b;
    }

    /**
     * Holt 2 Byte vom Stack
     * @return    Word
     */
    public synchronized int popWord(){
        // Reads before incrementing, mirroring pushWord. The word is assembled with the same wrap
        // rule as getWord.
        int b = getWord(getSP());
        setSP(getSP()+2);
        return b;
    }

    /* =========================================================================================
     * frequently used methods for getting internal register contents (Getters)
     */


    public int getA() {
        return getReg(regA);
    }

    public int getF() {
        return getReg(regF);
    }

    public int getB() {
        return getReg(regB);
    }

    public int getC() {
        return getReg(regC);
    }

    public int getD() {
        return getReg(regD);
    }

    public int getE() {
        return getReg(regE);
    }

    public int getH() {
        return getReg(regH);
    }

    public int getL() {
        return getReg(regL);
    }

    public int getAF() {
        return getReg(regF,regA);
    }

    public int getBC() {
        return getReg(regC,regB);
    }

    public int getDE() {
        return getReg(regE,regD);
    }

    public int getHL() {
        return getReg(regL,regH);
    }

    public int getSP() {
        return getReg(regSpL,regSpH);
    }

    public int getIX() {
        return getReg(regIX);
    }

    public int getPC() {
        return registerPc;
    }

    /* =========================================================================================
     * frequently used methods for setting internal register contents (Setters)
     */

    public void setA(int val) {
        setReg(regA,val);
    }

    public void setF(int val) {
        setReg(regF, val);
    }

    public void setB(int val) {
        setReg(regB, val);
    }

    public void setC(int val) {
        setReg(regC, val);
    }

    public void setD(int val) {
        setReg(regD, val);
    }

    public void setE(int val) {
        setReg(regE, val);
    }

    public void setH(int val) {
        setReg(regH, val);
    }

    public void setL(int val) {
        setReg(regL, val);
    }

    public void setAF(int val) {
        setReg(regF,regA,val);
    }

    public void setBC(int val) {
        setReg(regC,regB,val);
    }

    public void setDE(int val) {
        setReg(regE,regD,val);
    }

    public void setHL(int val) {
        setReg(regL,regH,val);
    }

    public void setSP(int val) {
        setReg(regSpL,regSpH,val);
    }

    public void setIX(int val) {
        setReg(regIX,val);
    }

    public synchronized void setPC(int val) {
        registerPc = val & 0xffff;
        setChanged();
        notifyObservers(-(regPc+1));
    }

    /* =========================================================================================
     * frequently used methods to test for specific flags (Getters)
     */


    public boolean hasZFlag() {
        return hasFlag(flagZ);
    }

    public boolean hasNZFlag() {
        return hasFlag(flagNZ);
    }

    public boolean hasCFlag() {
        return hasFlag(flagC);
    }

    public boolean hasNCFlag() {
        return hasFlag(flagNC);
    }

    public boolean hasPFlag() {
        return hasFlag(flagP);
    }

    public boolean hasNPFlag() {
        return hasFlag(flagNP);
    }

    /* =========================================================================================
     * frequently used methods to set specific flags (Setters)
     */


    public void setZFlag(boolean b) {
        setFlag(flagZ,b);
    }

    public void setNZFlag(boolean b) {
        setFlag(flagNZ,b);
    }

    public void setCFlag(boolean b) {
        setFlag(flagC,b);
    }

    public void setNCFlag(boolean b) {
        setFlag(flagNC,b);
    }

    public void setPFlag(boolean b) {
        setFlag(flagP,b);
    }

    public void setNPFlag(boolean b) {
        setFlag(flagNP,b);
    }

    /**
     * Maschinenzustand als Kopfzeile und Zeile mit Registerwerten und Flags
     * @return    Registerübersicht
     */
    public String regsString(){
        String regs = "AF   BC   DE   HL   PC   SP   F\n";
        regs = regs + Assembler.int2hex(getAF(),4)+" ";
        regs = regs + Assembler.int2hex(getBC(),4)+" ";
        regs = regs + Assembler.int2hex(getDE(),4)+" ";
        regs = regs + Assembler.int2hex(getHL(),4)+" ";
        regs = regs + Assembler.int2hex(getPC(),4)+" ";
        regs = regs + Assembler.int2hex(getSP(),4)+" ";
        regs = regs + flagString();
        return regs;
    }

    /**
     * Schreibt die angegebenen Speicherbereiche disassembliert in eine Datei.
     * Eine laufende CPU wird währenddessen angehalten.
     * @param filename Name der Datei
     * @param start   Startadresse
     * @param bereiche   Liste der auszugebenden Bereiche
     * @return true, falls erfolgreich abgespeichert
     */
    public boolean saveToAssembler(String filename, int start, List<Bereich> bereiche){
        // The CPU is halted while memory is read. It resumes only if it was running before, even
        // after a write error.
        boolean running = CpuState.instance().isRunning();
        if (running) CpuState.instance().halt();
        boolean success = true;
        FileWriter fw = null;
        try {
            fw = new FileWriter(filename);
            fw.write(".run 0x" + Assembler.int2hex(start,4)+"\n");
            Assembler assembler = new Assembler();
            for (Bereich bereich: bereiche){
                int from  =  bereich.getStart();
                int to = bereich.getEnd();
                assembler.setAdress(from);
                fw.write(".org 0x" + Assembler.int2hex(from,4)+"\n");
                // The loop relies on dasm() advancing the assembler address. The end address is
                // inclusive, so an instruction starting at to is still written.
                while (assembler.getAdress() <= to) {
                    fw.append(Assembler.int2hex(assembler.getAdress(), 4) + ". " + assembler.dasm() + "\n");
                }
            }
        } catch (IOException e) {
            success = false;
        }
        finally {
            try {
                if (fw!=null) fw.close();
            } catch (IOException e) {
                success = false;
            }
        }
        if (running) CpuState.instance().run();
        return success;
    }

    /**
     * Schreibt die angegebenen Speicherbereiche als Datendefinitionen in eine Datei,
     * mit 16 Einträgen pro Zeile.
     * @param filename Name der Datei
     * @param start   Startadresse
     * @param bereiche   Liste der auszugebenden Bereiche
     * @return true, falls erfolgreich abgespeichert
     */
    public boolean saveToFile(String filename, int start, List<Bereich> bereiche){
        return saveToFile(filename, start, bereiche, 16);
    }

    /**
     * Schreibt die angegebenen Speicherbereiche als Datendefinitionen in eine Datei.
     * Eine laufende CPU wird währenddessen angehalten.
     * @param filename Name der Datei
     * @param start   Startadresse
     * @param width   Anzahl der Einträge pro Zeile
     * @param bereiche   Liste der auszugebenden Bereiche
     * @return true, falls erfolgreich abgespeichert
     */
    public boolean saveToFile(String filename, int start, List<Bereich> bereiche, int width){
        boolean running = CpuState.instance().isRunning();
        if (running) CpuState.instance().halt();
        boolean success = true;
        Assembler asm = new Assembler();
        FileWriter fw = null;
        try {
            fw = new FileWriter(filename);
            fw.write(".run 0x"+Assembler.int2hex(start,4)+"\n");
            for (Bereich bereich: bereiche){
                int from  =  bereich.getStart();
                int to = bereich.getEnd();
                fw.write(".org 0x"+Assembler.int2hex(from,4)+"\n");
                // The first call with from sets the start address; later calls continue from the
                // assembler's current address.
                fw.append(asm.dasmDef(from,bereich.getDefType(),width,false));
                while (asm.getAdress() <= to) {
                    fw.append(asm.dasmDef(bereich.getDefType(),width,false));
                }
            }
        } catch (IOException e) {
            success = false;
        }
        finally {
            try {
                if (fw!=null) fw.close();
            } catch (IOException e) {
                success = false;
            }
        }
        if (running) CpuState.instance().run();
        return success;
    }

    /**
     * Lädt Speicher aus einer Datei mit durch Leerraum getrennten Hex-Werten.
     * "!adr" setzt Programmstart und Ladeadresse, "adr:" setzt die Ladeadresse,
     * alle anderen Werte werden als Bytes geschrieben (auch ins ROM).
     * @param filename Name der Datei
     * @return true, falls erfolgreich geladen
     */
    public boolean loadFromFile(String filename){
        boolean running = CpuState.instance().isRunning();
        if (running) CpuState.instance().halt();
        Reader reader = null;
        boolean success = true;
        int progstart = 0;
        int start = 0;
        try {
            reader = new FileReader(filename);
            int c = reader.read();
            while (c >= 0) {
                while (c>=0 && (c == ' ' || c == '\n' || c=='\r' || c=='\t')) c = reader.read();
                if (c < 0) break;
                String s = "";
                while (c>=0 && c != ' ' && c != '\n' && c!='\r' && c!='\t') {
                    s += (char) c;
                    c = reader.read();
                }
                if (s.isEmpty()) break;
                // "!adr" also sets the load address, so bytes that follow are placed at the
                // program start.
                if (s.startsWith("!")) {
                    progstart = Assembler.hex2int(s.substring(1));
                    start = progstart;
                } else if (s.endsWith(":")) {
                    start = Assembler.hex2int(s.substring(0,s.length()-1));
                } else {
                    // Bytes are forced, so they also land in ROM. start is not masked here;
                    // setByte wraps it to 16 bits.
                    setByte(start, Assembler.hex2int(s), true);
                    start += 1;
                }
            }
        } catch (IOException e) {
            success = false;
        }
        finally {
            try {
                // If the file could not be opened, reader is null. The resulting exception is
                // caught below, so success is false.
                reader.close();
            } catch (Exception e){
                success = false;
            }
        }
        // PC is set even when reading failed. It stays 0 if no "!adr" token was read.
        setPC(progstart);
        if (running) CpuState.instance().run();
        return success;
    }

    /**
     * Lädt Speicher aus einer im Assembler-Format angegebenen Datei
     * @param filename Name der Datei
     * @return true, falls erfolgreich geladen
     */
    public boolean loadFromAssembler(String filename){
        return loadFromAssembler(new File(filename),true);
    }

    /**
     * Lädt Speicher aus einer im Assembler-Format angegebenen Datei
     * @param file Datei
     * @return true, falls erfolgreich geladen
     */
    public boolean loadFromAssembler(File file){
        return loadFromAssembler(file,true);
    }

    /**
     * Lädt Speicher aus einer im Assembler-Format angegebenen Datei
     * @param file Datei
     * @param writeLabelToFile schreibe Label-Datei
     * @return true, falls erfolgreich geladen
     */
    public boolean loadFromAssembler(File file, boolean writeLabelToFile){
        boolean running = CpuState.instance().isRunning();
        if (running) CpuState.instance().halt();
        // An assembler error propagates to the caller; a CPU that was running resumes all the same.
        boolean success = false;
        try {
            String filename = file.getAbsolutePath();
            Assembler asm = new Assembler();
            // A negative next address means a file of the include chain could not be read.
            success = includeFromAssembler(file,writeLabelToFile,asm,0) >= 0;
            if (success){
                FileWriter writer = null;
                try {
                    asm.resolveLabels();
                    setPC(asm.getAdress());
                    if (writeLabelToFile) {
                        // Replaces the last four characters of the path. For example, "prog.asm"
                        // becomes "prog_label.asm". A shorter or differently suffixed name is cut in
                        // the same way.
                        String newName = filename.substring(0, filename.length() - 4) + "_label.asm";
                        writer = new FileWriter(newName);
                        writer.write(asm.labels2string());
                    }
                } catch (IOException e) {
                    success=false;
                }
                finally {
                    try {
                        // writer is null if an exception came before it was created; that exception is
                        // caught below.
                        if (writeLabelToFile) writer.close();
                    } catch (Exception e){
                        success = false;
                    }
                }
            }
        } finally {
            if (running) CpuState.instance().run();
        }
        return success;
    }

    /**
     * Assembliert eine Datei zeilenweise ab der angegebenen Adresse; ".import" und ".include"
     * binden weitere Dateien aus demselben Verzeichnis ein.
     * @return nächste freie Adresse, -1 bei Lesefehler
     */
    public int includeFromAssembler(File file, boolean writeLabelToFile, Assembler asm, int adr) {
        String filename = file.getAbsolutePath();
        Reader reader = null;
        int line = 1;
        try {
            reader = new FileReader(file);
            int c = reader.read();
            while (c >= 0) {
                // Counts each newline when it is skipped, so line always refers to the line being
                // read next.
                while (c>=0 && c == '\n') {line++; c = reader.read();}
                String s = "";
                while (c>=0 && c != '\n') {
                    s += (char) c;
                    c = reader.read();
                }
                s = s.trim();
                if (!s.isEmpty()){
                    if (s.startsWith(".import") || s.startsWith(".include")){
                        String[] parts = s.split("[\t ,]+");
                        if (parts.length >= 2){
                            // ".import x" reads x_label.asm and ".include x" reads x.asm. Both
                            // paths resolve against the directory of the current file.
                            if (parts[0].equals(".import")) parts[1] += "_label.asm";
                            else parts[1] += ".asm";
                            parts[1] = filename.substring(0,filename.lastIndexOf(File.separatorChar)+1)+parts[1];
                            // Nested files are assembled into the same Assembler, continuing at
                            // the current address. They never write a label file.
                            adr = includeFromAssembler(new File(parts[1]),false,asm,adr);
                            // A read error in the nested file returns -1, which is turned into a
                            // "not found" error here.
                            if (adr < 0){
                                throw new IllegalArgumentException(parts[0]+": file '"+parts[1]+"' not found.");
                            }
                        } else {
                            throw new IllegalArgumentException("usage is: '"+parts[0]+" filename'");
                        }
                    } else {
                        adr = asm.asm(s, adr);
                    }
                }
            }
        } catch (IOException e) {
            adr = -1;
        } catch (IllegalArgumentException e){
            // Every nesting level wraps the message again with its own file name and line, so
            // nested errors show the full chain.
            int i = filename.lastIndexOf(File.separatorChar)+1;
            throw new IllegalArgumentException("Error in \""+filename.substring(i)+"\", line "+line+":\n"+e.getMessage());
        }
        finally {
            try {
                reader.close();
            } catch (Exception e){
                adr = -1;
            }
        }
        return adr;
    }

    public static void main(String args[]){
    }

    public String flagString(){
        // Five fixed zeros, then the P, C and Z positions. For example, C and Z set give
        // "000000CZ ".
        return "00000" + (hasPFlag()?"P":"0") + (hasCFlag()?"C":"0") + (hasZFlag()?"Z ":"0");
    }

}
/* EOF */
