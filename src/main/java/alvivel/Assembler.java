/*
 * Translates assembly text, one line per call, into bytes in the shared Memory instance, and turns
 * those bytes back into text. asm() handles a directive, an optional label, db/dw data or an
 * instruction; it writes the opcode and operand bytes and returns the next free address, which the
 * caller passes in again for the following line. An operand that names a label not yet in the
 * symbol table is written as a placeholder, and the address of its slot is recorded.
 * resolveLabels() must run after the last asm() call so that every recorded slot, including the
 * relative offsets of JR, is filled from the symbol table. dasm() and dasmDef() read from the
 * field adress and move it forward, so repeated calls walk through memory, while the static
 * helpers convert between numbers and hex, binary or decimal text.
 */
package alvivel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance should assemble a whole program, because the label table and the two
 * pending-reference maps are kept across asm() calls; a label used on an early line can then be
 * filled in once a later line defines it.
 */
public class Assembler {

    /**
     * Shared cursor for dasm(), dasmDef() and testAsm(). Each of them moves it past the bytes it
     * read, and the .run directive in asm() also sets it, so after assembly it holds the start
     * address given by .run.
     */
    private int adress;
    /**
     * Maps a mnemonic to its base opcode from Command. asm() adds a store type, flag or register
     * number to this base, and com2String() searches the values to map an opcode back to a name.
     */
    private Map<String, Integer> commandNames;
    /**
     * Maps condition names to Memory flag codes. The empty name is included so that an instruction
     * written with no condition still resolves.
     */
    private Map<String, Integer> flagNames;
    /**
     * Maps register names to Memory register numbers. The same numbers are packed into operand
     * bytes by asm() and looked up again by reg2String() when disassembling.
     */
    private Map<String, Integer> regNames;
    /**
     * Keys are label texts including the trailing colon, such as "start:", and values are
     * addresses or .def values. str2const() looks labels up here, so a label is known only after
     * the line defining it has been assembled.
     */
    private Map<String, Integer> symbolTable;
    /**
     * Pending absolute references. The key is the address of the operand slot holding a
     * placeholder, and the value is the operand text as written, which may still carry parentheses
     * such as "(name:)".
     */
    private Map<Integer, String> unresolvedSymbols;
    /**
     * Pending JR targets, kept apart from the absolute references because their single byte must
     * be filled with a distance measured from the slot rather than with the label value.
     */
    private Map<Integer, String> unresolvedJrSymbols;

    public Assembler() {
        // Starts with the cursor at address 0.
        this(0);
    }

    /**
     * Fills the three name tables. The label table and the pending maps start empty.
     */
    public Assembler(int adress) {
        this.adress = adress;
        commandNames = new HashMap<String, Integer>();
        commandNames.put("NOP", Command.com_nop);
        commandNames.put("HLT", Command.com_hlt);
        commandNames.put("CLC", Command.com_clc);
        commandNames.put("SETC", Command.com_setc);
        commandNames.put("RETI", Command.com_reti);
        commandNames.put("LD", Command.com_ld);
        commandNames.put("ADD", Command.com_add);
        commandNames.put("ADC", Command.com_adc);
        commandNames.put("SUB", Command.com_sub);
        commandNames.put("SBC", Command.com_sbc);
        commandNames.put("MUL", Command.com_mul);
        commandNames.put("DIV", Command.com_div);
        commandNames.put("AND", Command.com_and);
        commandNames.put("OR", Command.com_or);
        commandNames.put("XOR", Command.com_xor);
        commandNames.put("CMP", Command.com_cmp);
        commandNames.put("MOD", Command.com_mod);
        commandNames.put("JP", Command.com_jp);  // inkl. CALL
        commandNames.put("JR", Command.com_jr);  // inkl. RET
        commandNames.put("CALL", Command.com_call);
        commandNames.put("RET", Command.com_ret);
        // push/pop unit commands
        commandNames.put("PUSH", Command.com_push);
        commandNames.put("POP", Command.com_pop);
        // shift/rotate unit commands
        commandNames.put("SHL", Command.com_shl);
        commandNames.put("SHR", Command.com_shr);
        commandNames.put("RHL", Command.com_rhl);
        commandNames.put("RHR", Command.com_rhr);
        // inc/dec unit commands
        commandNames.put("INC", Command.com_inc);
        commandNames.put("DEC", Command.com_dec);
        // I/O unit commands
        commandNames.put("IN", Command.com_in);
        commandNames.put("OUT", Command.com_out);
        // flag names
        flagNames = new HashMap<String, Integer>();
        // The empty string maps to noFlag, so str2flag("") succeeds for an unconditional JP, JR,
        // CALL or RET, whose flag operand is then "". In turn flag2String() returns "" for noFlag,
        // which dasm() checks to leave the condition out.
        flagNames.put("", Memory.noFlag);
        flagNames.put("Z", Memory.flagZ);
        flagNames.put("C", Memory.flagC);
        flagNames.put("P", Memory.flagP);
        flagNames.put("NZ", Memory.flagNZ);
        flagNames.put("NC", Memory.flagNC);
        flagNames.put("NP", Memory.flagNP);
        // register names
        regNames = new HashMap<String, Integer>();
        // "C" is both a register here and a flag in flagNames. The maps are separate, so str2reg()
        // and str2flag() each resolve it by the position of the operand.
        regNames.put("A", Memory.regA);
        regNames.put("F", Memory.regF);
        regNames.put("AF", Memory.regAF);
        regNames.put("B", Memory.regB);
        regNames.put("C", Memory.regC);
        regNames.put("BC", Memory.regBC);
        regNames.put("D", Memory.regD);
        regNames.put("E", Memory.regE);
        regNames.put("DE", Memory.regDE);
        regNames.put("H", Memory.regH);
        regNames.put("L", Memory.regL);
        regNames.put("HL", Memory.regHL);
        regNames.put("SPH", Memory.regSpH);
        regNames.put("SPL", Memory.regSpL);
        regNames.put("SP", Memory.regSP);
        regNames.put("IX", Memory.regIX);

        symbolTable = new HashMap<String, Integer>();  // aus beschriftungen abgeleitete Symbol-Tabelle
        unresolvedSymbols = new HashMap<Integer, String>();  // noch nicht bekannte Symbole
        unresolvedJrSymbols = new HashMap<Integer, String>(); // noch nicht bekannte Symbole fuer Sprung-Befehle
    }

    /**
     * Returns the cursor, which asm() itself never moves except through .run.
     */
    public int getAdress() {
        return adress;
    }

    /**
     * Sets the cursor used by the next dasm(), dasmDef() or testAsm() call.
     */
    public void setAdress(int adress) {
        this.adress = adress;
    }

    /**
     * Reads bits from most significant to least. '1' and '*' count as 1, '0' and '-' count as 0,
     * and any other character is skipped. For example "1-*0" gives binary 1010, which is 10, and
     * "10_01" gives 1001, which is 9.
     */
    public static int bin2int(String bin) {
        int e = 0;
        for (int i = 0; i < bin.length(); i++) {
            int c = bin.charAt(i);
            if (c == '0' || c == '1' || c == '-' || c == '*') {
                e <<= 1;
                if (c == '1' || c == '*') {
                    e++;
                }
            }
        }
        return e;
    }

    /**
     * Produces exactly n hex digits by taking the low nibble n times and putting each digit in
     * front of the ones already built; higher digits are dropped. long2hex(0x1F, 4) gives "001F",
     * and long2hex(0x12345, 4) gives "2345".
     */
    public static String long2hex(long value, int n) {
        String e = "";
        while (n > 0) {
            long d = value & 0x0F;
            value /= 16;
            e = (char) (d < 10 ? d + '0' : d - 10 + 'A') + e;
            n--;
        }
        return e;
    }

    public static String int2hex(int value, int n) {
        // Masking to 16 bits makes a negative value come out in 16-bit two's complement, so
        // int2hex(-1, 4) gives "FFFF". The digits are then built low nibble first and prepended,
        // so int2hex(0x1234, 2) keeps only "34".
        value &= 0xFFFF;
        String e = "";
        while (n > 0) {
            int d = value & 0x0F;
            value /= 16;
            e = (char) (d < 10 ? d + '0' : d - 10 + 'A') + e;
            n--;
        }
        return e;
    }

    /**
     * Has no prefix handling; callers strip "0x" first. Any character that is not a hex digit is
     * skipped, so "12G3" gives 0x123, and the empty string gives 0.
     */
    public static int hex2int(String hex) {
        int e = 0;
        for (int i = 0; i < hex.length(); i++) {
            int c = hex.charAt(i);
            if (c >= '0' && c <= '9') {
                e = (e << 4) + c - '0';
            } else if (c >= 'a' && c <= 'f') {
                e = (e << 4) + c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                e = (e << 4) + c - 'A' + 10;
            }
    	}
    	return e;
    }

    /**
     * Gathers every digit into a magnitude, and treats the value as negative only when the first
     * character is '-'. A negative value is returned as a two's-complement byte or word instead of
     * a Java negative number.
     */
    public static int dez2int(String dez) {
        int e = 0;
        boolean neg = (dez.startsWith("-"));
        for (int i = 0; i < dez.length(); i++) {
            int c = dez.charAt(i);
            if (c >= '0' && c <= '9') {
                e = e * 10 + c - '0';
            }
        }
        if (neg) {
            // A magnitude up to 0x80 fits in a byte, so "-5" gives 0x100 - 5 = 251 (0xFB) and
            // "-128" gives 0x80. A larger magnitude becomes a 16-bit word, so "-300" gives 0x10000
            // - 300 = 0xFED4. The result is therefore never negative, which matters because
            // str2const() callers take a negative result to mean an unknown label.
            if (e > 0x80) {
                return 0x10000 - e;
            }
            return 0x100 - e;
        }
        return e;
    }

    /**
     * Emits n binary digits after masking to 16 bits, lowest bit first and each one prepended.
     * int2bin(5, 4) gives "0101" and int2bin(5, 2) gives "01".
     */
    public static String int2bin(int value, int n) {
        value &= 0xFFFF;
        String e = "";
        while (n > 0) {
            int d = value & 1;
            value >>= 1;
            e = (char) (d + '0') + e;
            n--;
        }
        return e;
    }

    /**
     * Writes n decimal digits padded with leading zeros and drops any higher digits. int2dez(42,
     * 4) gives "0042" and int2dez(1234, 2) gives "34". A negative input is first masked to its
     * 16-bit pattern.
     */
    public static String int2dez(int value, int n) {
        value &= 0xFFFF;
        String e = "";
        while (n > 0) {
            int d = value % 10;
            value /= 10;
            e = (char) ('0' + d) + e;
            n--;
        }
        return e;
    }

    /**
     * Searches the mnemonic table for the given opcode value. If two names shared a value, the one
     * returned would depend on HashMap iteration order.
     */
    public String com2String(int com) {
        for (String s : commandNames.keySet()) {
            if (commandNames.get(s) == com) {
                return s;
            }
        }
        // An opcode with no name shows as its two hex digits in square brackets, for example
        // "[FF]", so the line can still be printed.
        return "[" + int2hex(com, 2) + "]";
    }

    /**
     * Searches the register table for the number. An unknown number shows as one hex digit between
     * question marks, for example "?E?".
     */
    public String reg2String(int reg) {
        for (String s : regNames.keySet()) {
            if (regNames.get(s) == reg) {
                return s;
            }
        }
        return "?" + int2hex(reg, 1) + "?";
    }

    /**
     * Searches the flag table in the same way. noFlag maps back to "", which dasm() relies on.
     */
    public String flag2String(int flag) {
        for (String s : flagNames.keySet()) {
            if (flagNames.get(s) == flag) {
                return s;
            }
        }
        return "?" + int2hex(flag, 1) + "?";
    }

    /**
     * Used to print the magnitude of an IX offset separately from its sign.
     */
    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    /**
     * Formats the destination operand according to the addressing mode. Register modes show the
     * register name, AdressRegister shows a 4-digit hex address in parentheses, and the pointer
     * modes show the register in parentheses.
     */
    public String dest2String(Storage storage) {
        int type = storage.getStoreType();
        int dest = storage.getDestination();
        switch (type) {
            case Storage.RegisterRegister:
            case Storage.RegisterConstant:
            case Storage.RegisterAdress:
            case Storage.RegisterPointer:
                return reg2String(dest);
            case Storage.AdressRegister:
                return "(0x" + int2hex(dest, 4) + ")";
            case Storage.PointerRegister:
            case Storage.PointerConstant:
                // Only IX carries a displacement. For example an offset of -3 is printed as
                // "(IX-0x03)" and an offset of 5 as "(IX+0x05)".
                if (dest == Memory.regIX) {
                    return "(" + reg2String(dest) + (storage.getOffset() >= 0 ? "+" : "-") + "0x" + int2hex(abs(storage.getOffset()), 2) + ")";
                }
                return "(" + reg2String(dest) + ")";
            default:
                // Unknown store types still print the raw value, with 2 or 4 hex digits depending
                // on the operand width.
                return "?" + int2hex(dest, storage.isByte() ? 2 : 4) + "?";
        }
    }

    /**
     * Mirror of dest2String() for the source operand. A constant is printed with 2 or 4 hex digits
     * depending on isByte(), and RegisterAdress shows the address in parentheses.
     */
    public String src2String(Storage storage) {
        int type = storage.getStoreType();
        int src = storage.getSource();
        switch (type) {
            case Storage.RegisterRegister:
            case Storage.AdressRegister:
            case Storage.PointerRegister:
                return reg2String(src);
            case Storage.RegisterConstant:
            case Storage.PointerConstant:
                return "0x" + int2hex(src, storage.isByte() ? 2 : 4);
            case Storage.RegisterAdress:
                return "(0x" + int2hex(src, 4) + ")";
            case Storage.RegisterPointer:
                // The same IX displacement format as for a destination, taken from the single
                // offset stored in the Storage object.
                if (src == Memory.regIX) {
                    return "(" + reg2String(src) + (storage.getOffset() >= 0 ? "+" : "-") + "0x" + int2hex(abs(storage.getOffset()), 2) + ")";
                }
                return "(" + reg2String(src) + ")";
            default:
                return "?" + int2hex(src, storage.isByte() ? 2 : 4) + "?";
        }
    }

    /**
     * Chooses the output format of dasmDef(): bit patterns, hex bytes or quoted text.
     */
    public static enum DefType {BinaryType, HexadecimalType, StringType}

    /**
     * Reads n bytes starting at the cursor and returns them as space-separated "0x.." tokens
     * followed by a newline. The cursor ends n bytes further on.
     */
    public String dasmDefh(int n) {
        String e = "";
        for (int i = 0; i < n; i++) {
            if (i != 0) {
                e += " ";
            }
            e += "0x" + int2hex(Memory.instance().getByte(adress), 2);
            adress++;
        }
        e += "\n";
        return e;
    }

    /**
     * Like dasmDefh(), but each byte is written as "@" followed by 8 bits, the same binary form
     * that str2const() reads back.
     */
    public String dasmDefb(int n) {
        String e = "";
        for (int i = 0; i < n; i++) {
            if (i != 0) {
                e += " ";
            }
            e += "@" + int2bin(Memory.instance().getByte(adress), 8);
            adress++;
        }
        e += "\n";
        return e;
    }

    /**
     * Printable bytes run together inside one quoted string. Control codes, 127, 155, the double
     * quote and the backslash are written as hex outside the quotes, so storeDef() can read the
     * line back.
     * Bytes 'H','i',0 give "Hi" 0x00 followed by a space.
     */
    public String dasmDefs(int n) {
        String e = "";
        // Records whether a quoted run is open, so a quote is opened before the first printable
        // byte of a run and closed before the next hex token or at the end.
        boolean cite = false;
        for (int i = 0; i < n; i++) {
            int c = Memory.instance().getByte(adress);
            if (c < 32 || c == 127 || c == 155 || c == '"' || c == '\\') {
                if (cite) {
                    e += "\" ";
                }
                e += "0x" + int2hex(c, 2) + " ";
                cite = false;
            } else {
                if (!cite) {
                    e += "\"";
                    cite = true;
                }
                e += (char) c;
            }
            adress++;
        }
        if (cite) {
            e += "\"";
        }
        e += "\n";
        return e;
    }

    /**
     * Builds a "db" line of n bytes in the chosen format, with an optional "0x....." address
     * prefix. Because the chosen helper moves the cursor, repeated calls print consecutive blocks
     * of memory.
     */
    public String dasmDef(DefType type, int n, boolean transAdress) {
        String e = "";
        if (transAdress) {
            e += "0x" + int2hex(adress, 4) + ". ";
        }
        e += "db ";
        switch (type) {
            case BinaryType:
                return e + dasmDefb(n);
            case HexadecimalType:
                return e + dasmDefh(n);
            case StringType:
                return e + dasmDefs(n);
            // Any other type falls back to hex bytes.
            default:
                return e + dasmDefh(n);
        }
    }

    /**
     * Moves the cursor to the given address first, then formats the line.
     */
    public String dasmDef(int adress, DefType type, int n, boolean transAdress) {
        this.adress = adress;
        return dasmDef(type, n, transAdress);
    }

    /**
     * Sets the cursor and disassembles one instruction; afterwards the cursor points past that
     * instruction.
     */
    public String dasm(int adress) {
        this.adress = adress;
        return dasm();
    }

    /**
     * Decodes the instruction at the cursor through Command, then appends operands according to
     * the opcode group: two operands for arithmetic and LD, an optional condition plus an address
     * for jumps, one register for the unit commands, and a port for I/O. Finally it moves the
     * cursor to the address Command reports.
     */
    public String dasm() {
        String e = "";
        // Command builds its opcode and Storage from the bytes at the cursor. Its getAdress() is
        // used below both as the base for JR offsets and as the place the cursor moves to next.
        Command command = new Command(adress);
        e += com2String(command.getCom());
        String fl;
        int d;
        switch (command.getCom()) {
            case Command.com_nop:
            case Command.com_hlt:
            case Command.com_clc:
            case Command.com_reti:
            case Command.com_setc:
                break;
            case Command.com_ld:
            case Command.com_add:
            case Command.com_adc:
            case Command.com_sub:
            case Command.com_sbc:
            case Command.com_mul:
            case Command.com_div:
            case Command.com_and:
            case Command.com_or:
            case Command.com_xor:
            case Command.com_cmp:
            case Command.com_mod:
                e += " " + dest2String(command.getStorage()) + "," + src2String(command.getStorage());
                break;
            case Command.com_jp:
            case Command.com_call:
                // An empty condition string means the jump has no condition, so only the target is
                // printed, for example "JP 0x8005".
                fl = flag2String(command.getStorage().getFlags());
                if (!fl.equals("")) {
                    e += " " + fl;
                }
                e += " 0x" + int2hex(command.getStorage().getSource(), 4);
                break;
            case Command.com_jr:
                fl = flag2String(command.getStorage().getFlags());
                if (!fl.equals("")) {
                    e += " " + fl;
                }
                // The JR operand is one byte holding a signed distance. Values above 127 are
                // negative in two's complement, so 0xFD becomes -3, and the target is printed as
                // the absolute address base + d.
                d = command.getStorage().getSource();
                if (d > 127) d -= 256;
                e += " 0x" + int2hex(command.getAdress() + d, 4);
                break;
            case Command.com_ret:
                fl = flag2String(command.getStorage().getFlags());
                if (!fl.equals("")) {
                    e += " " + fl;
                }
                break;
            case Command.com_push:
            case Command.com_pop:
            case Command.com_shl:
            case Command.com_shr:
            case Command.com_rhl:
            case Command.com_rhr:
            case Command.com_inc:
            case Command.com_dec:
                // All these single-register commands carry the register in the Storage source.
                e += " " + reg2String(command.getStorage().getSource());
                break;
            case Command.com_in:
                // IN prints its port as bare hex digits inside parentheses, without a "0x" prefix.
                e += " " + reg2String(command.getStorage().getDestination()) + ",(" + int2hex(command.getStorage().getSource(), 2) + ")";
                break;
            case Command.com_out:
                e += " (" + int2hex(command.getStorage().getDestination(), 2) + ")," + reg2String(command.getStorage().getSource());
                break;
        }
        // Moves the cursor to the address after the instruction, so the next dasm() call continues
        // from there.
        adress = command.getAdress();
        return e;
    }

    public int str2com(String s) {
        // Both case and surrounding spaces are ignored, so " ld " resolves to LD. An unknown
        // mnemonic fails with an exception rather than returning a code.
        String t = s.toUpperCase().trim();
        if (commandNames.containsKey(t)) {
            return commandNames.get(t);
        }
        throw new IllegalArgumentException("Command " + t + " does not exist.");
    }

    public int str2reg(String s) {
        // Case-insensitive, but spaces are not trimmed here, since callers pass tokens that were
        // already split on whitespace.
        String t = s.toUpperCase();
        if (regNames.containsKey(t)) {
            return regNames.get(t);
        }
        throw new IllegalArgumentException("Unknown register " + t);
    }

    public int str2flag(String s) {
        // Case-insensitive. "" is a valid input and resolves to noFlag.
        String t = s.toUpperCase();
        if (flagNames.containsKey(t)) {
            return flagNames.get(t);
        }
        throw new IllegalArgumentException("Unknown flag " + t);
    }

    /**
     * Decides whether an operand is a constant rather than a register name. It is a constant if it
     * starts with a digit, '-', '@', "0x", or a quote, or if it ends with ':' as a label does.
     * Anything else is passed to str2reg(). null and "" count as not literal.
     */
    public static boolean isLiteral(String s) {
        if (s != null && s.length() >= 1) {
            return s.charAt(0) >= '0' && s.charAt(0) <= '9' // Zahl oder ...
            || s.charAt(0) == '-' || s.charAt(0) == '@' // Negativzahl oder Binaerzahl
            || s.toUpperCase().startsWith("0X") // Hexzahl
            || s.startsWith("'") || s.startsWith("\"") // Zeichen oder Zeichenkette
            || s.endsWith(":"); // Beschriftung
        }
        return false;
    }

    /**
     * Estimates whether a constant fits in one byte from its written form. "0x1F" (up to two hex
     * digits) and "@" with up to 8 bits are bytes, while "0x01F" is not, even though its value is
     * small. A character is a byte, a label is always a word, and a decimal is a byte when
     * dez2int() gives at most 255, so "-5" (251) is a byte and "-300" is not.
     */
    public static boolean constIsByte(String s) {
        if (s.equals("")) {
            return true;
        }
        if (s.toUpperCase().startsWith("0X")) {
            return s.length() <= 4;
        }
        if (s.startsWith("@")) {
            return s.length() <= 9;
        }
        if (s.startsWith("'")) {  // einzelner Buchstabe
            return true;
        }
        if (s.endsWith(":")) {  // Beschriftung, immer als Wort behandelt
            return false;
        }
        return dez2int(s) <= 255;
    }

    /**
     * Converts any constant form to its value. "" gives 0, a known label gives its table value,
     * "0x.." is read as hex, "@.." as binary, a quoted character as its char code, and anything
     * else as decimal.
     */
    public int str2const(String s) {
        if (s.equals("")) {
            return 0;
        }
        if (s.endsWith(":")) {
            if (symbolTable.containsKey(s)) {
                return symbolTable.get(s);
            }
            // Decimal, hex, binary and character constants never give a negative value here, so
            // callers treat any result below zero as an unknown label and write a placeholder.
            return -1;  // unmoeglicher Wert
        }
        if (s.toUpperCase().startsWith("0X")) {
            return hex2int(s.substring(2));
        }
        if (s.startsWith("@")) {
            return bin2int(s.substring(1));
        }
        if (s.startsWith("'")) {  // einzelner Buchstabe
            // Takes only the character after the opening quote, so "'A'" gives 65; the closing
            // quote is not checked.
            return s.charAt(1);
        }
        return dez2int(s);
    }

    /**
     * Parses the destination and source operand texts into a Storage with one of the seven
     * addressing modes. Each operand gets a type: 0 for a constant, 1 for a register, 2 for a
     * constant in parentheses (an address) and 3 for a register in parentheses (a pointer). The
     * pair of types then selects the mode, and combinations that are not allowed throw an
     * exception.
     */
    public Storage str2storage(String dest, String src) {
        if (src.equals("")) {
            throw new IllegalArgumentException("missing source");
        }
        int source = 0, destination = 0;
        // -1 marks an operand that is absent. Parentheses add 2 and a register name adds 1, which
        // gives the 0 to 3 scheme used by the switch below.
        int sourceType = -1, destinationType = -1;
        int offset = 0;
        String pd = dest, ps = src;
        if (!pd.equals("")) {
            destinationType = 0;
            if (pd.charAt(0) == '(') {
                if (pd.charAt(pd.length() - 1) != ')') {
                    throw new IllegalArgumentException("Wrong syntax '" + pd + "': missing ')'.");
                }
                pd = pd.substring(1, pd.length() - 1);
                // A displacement is recognised only when the third character inside the
                // parentheses is '+' or '-', so it fits two-letter register names such as "IX+5".
                // That case gives offset 5 and leaves "IX" as the register. The destination and
                // source share this one offset variable.
                if (pd.length() > 2 && (pd.charAt(2) == '+' || pd.charAt(2) == '-')) {
                    String ofs = pd.substring(3);
                    offset = str2const(ofs);
                    if (pd.charAt(2) == '-') {
                        offset = -offset;
                    }
                    pd = pd.substring(0, 2);
                }
                destinationType = 2; // zaehlt spaeter mal mit
            }
            // A literal destination stays at type 0 or 2, while a register raises it to 1 or 3.
            // For example "(0x9000)" has type 2 and "(HL)" has type 3.
            if (isLiteral(pd)) {
                destination = str2const(pd);
            } else {
                destination = str2reg(pd);
                destinationType++;  // Nun wird auch Register als Ziel verwendet
            }
        }
        sourceType = 0;
        // The source is parsed by the same rules as the destination, including the displacement,
        // so "(IX-2)" sets offset to -2.
        if (ps.charAt(0) == '(') {
            if (ps.charAt(ps.length() - 1) != ')') {
                throw new IllegalArgumentException("Wrong systax '" + ps + "': missing ')'.");
            }
            ps = ps.substring(1, ps.length() - 1);
            if (ps.length() > 2 && (ps.charAt(2) == '+' || ps.charAt(2) == '-')) {
                String ofs = ps.substring(3);
                offset = str2const(ofs);
                if (ps.charAt(2) == '-') {
                    offset = -offset;
                }
                ps = ps.substring(0, 2);
            }
            sourceType = 2; // zaehlt spaeter mal mit
        }
        if (isLiteral(ps)) {
            source = str2const(ps);
        } else {
            source = str2reg(ps);
            sourceType++;  // Nun wird auch Register als Quelle verwendet
        }
        // Mode table. A register destination accepts every source type. An address destination
        // takes only a register source (AdressRegister). A pointer destination takes a constant
        // (PointerConstant) or a register (PointerRegister). A constant destination is always
        // rejected.
        int storageType = 0;
        switch (destinationType) {
            case 0:
                throw new IllegalArgumentException("Destination must not be a constant!");
            case 2:
                switch (sourceType) {
                    case 0:
                    case 2:
                    case 3:
                        throw new IllegalArgumentException("(adress) must be followed by a register!");
                    case 1:
                        storageType = Storage.AdressRegister;
                        break;
                    default:
                        throw new IllegalArgumentException("Missing source!");
                }
                break;
            case 3:
                switch (sourceType) {
                    case 0:
                        storageType = Storage.PointerConstant;
                        break;
                    case 1:
                        storageType = Storage.PointerRegister;
                        break;
                    case 2:
                    case 3:
                        throw new IllegalArgumentException("(adress) must be followed by a constant or a register!");
                    default:
                        throw new IllegalArgumentException("Missing source!");
                }
                break;
            default:
                switch (sourceType) {
                    case 0:
                        storageType = Storage.RegisterConstant;
                        break;
                    case 1:
                        storageType = Storage.RegisterRegister;
                        break;
                    case 2:
                        storageType = Storage.RegisterAdress;
                        break;
                    case 3:
                        storageType = Storage.RegisterPointer;
                        break;
                    default:
                        throw new IllegalArgumentException("Missing source!");
                }
        }
        // The offset is stored even when it stays 0; the encoders in asm() write it only for IX.
        Storage stor = new Storage(storageType, destination, source);
        stor.setOffset(offset);
        return stor;
    }

    /**
     * Copies each character of the string as one byte, with no escape handling, and returns the
     * address just past the last byte. For example "Hi" at 0x100 returns 0x102.
     */
    public static int storeString(String s, int adr) {
        int adresse = adr;
        for (int i = 0; i < s.length(); i++) {
            Memory.instance().setByte(adresse, s.charAt(i));
            adresse++;
        }
        return adresse;
    }

    /**
     * Shortcut that stores every item as one byte, as a db line does.
     */
    public int storeDef(String s, int adr) {
        return storeDef(s, adr, true);
    }

    /**
     * Parses the operand text of a db or dw line. Space-separated items are quoted strings,
     * character literals, numbers or labels, each stored as a byte or, when defByte is false, as a
     * 2-byte word. It returns the next free address; for example "'Hi' 0" at 0x100 fills three
     * bytes and returns 0x103.
     */
    public int storeDef(String s, int adr, boolean defByte) {
        Memory mem = Memory.instance();
        int adresse = adr;
        int p = 0;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (s.charAt(p) == ' ') {
                p++;
                continue;
            }
            // The opening quote becomes the terminator, so a double quote may appear inside single
            // quotes and the reverse. A backslash makes the next character literal, so "\"" stores
            // a single double quote.
            if (c == '"' || c == '\'') {  // String oder Zeichen
                char bound = c;
                boolean masked = false;  //  Flag, ob voriges Zeichen ein Backslash war
                p++; //naechstes Zeichen
                while (p < s.length()) {
                    c = s.charAt(p);
                    if (c == '\\' && !masked) { // naechstem Zeichen Sonderbehandlung
                        masked = true;
                    } else if (c != bound || masked) {
                        masked = false;
                        if (defByte) {
                            mem.setByte(adresse, c, true);
                            adresse++;
                        } else {
                            mem.setWord(adresse, c, true);
                            adresse += 2;
                        }
                    } else {// letzten Anfuehrungsstrich ueberlesen...
                        p++; // naechstes Zeichen
                        break;
                    }
                    p++;
                }
            } else {  // normale Zahl oder Beschriftung
                String s0 = "";
                while (p < s.length() && s.charAt(p) != ' ') {
                    s0 += s.charAt(p);
                    p++;
                }
                int z = str2const(s0);
                // The placeholder tells resolveLabels() the width of the slot: a byte slot gets 1
                // and a word slot gets 0, because resolveLabels() writes a word where it finds 0
                // and a single byte otherwise.
                if (z < 0) { // unregistrierte Beschriftung gefunden
                    unresolvedSymbols.put(adresse, s0);
                    if (defByte) {
                        mem.setByte(adresse, 1, true);
                        adresse++;
                    } else {
                        mem.setWord(adresse, 0, true);
                        adresse += 2;
                    }
                } else {
                    if (defByte) {
                        mem.setByte(adresse, z, true);
                        adresse++;
                    } else {
                        mem.setWord(adresse, z, true);
                        adresse += 2;
                    }
                }
            }
        }
        return adresse;
    }

    /**
     * Assembles one source line into memory at adr, or at an address given in the line, and
     * returns where the next line should go. Directives starting with '.' change state without
     * emitting bytes. Otherwise a label is recorded at the current address, then a db/dw data line
     * or an instruction is encoded. Errors are thrown as IllegalArgumentException, prefixed with
     * the address in hex.
     */
    public int asm(String eingabe, int adr) {
        int u;
        int adresse = adr;
        String e = eingabe.trim(), sadr = int2hex(adresse, 4);
        // Everything from the first "//" onwards is dropped before parsing.
        int i = e.indexOf("//");  //Kommentar entfernen
        if (i >= 0) {
            e = e.substring(0, i);
    	}
        if (e.startsWith(".")) {  // Sonderzeichen fuer Assembler-Anweisungen
            String[] s = e.split("[\t ,]+"); // zerlegen in Tokens
            // ".org" returns the new address instead of adr, so the caller's next asm() call
            // starts there; for example ".org 0x8000" returns 0x8000.
            if (s[0].toLowerCase().equals(".org")) {	// setze Beginn der naechsten Assemblierung
                if (s.length != 2) {
                    throw new IllegalArgumentException(sadr + ": Syntax is: '.org stor_adress'");
                }
                return str2const(s[1]);
            } else if (s[0].toLowerCase().equals(".run")) { // setze Startadresse der Ausfuehrung
                if (s.length != 2) {
                    throw new IllegalArgumentException(sadr + ": Syntax is: '.run start_adress'");
                }
                // Leaves the emit address unchanged and only sets the cursor that dasm() and
                // testAsm() use.
                adress = str2const(s[1]);  // ausnahmsweise aendern wir hier fuer dasm() die Adresse
                return adr;
            } else if (s[0].toLowerCase().equals(".def")) { // setze Beschriftung
                // Needs exactly three tokens, for example ".def max: 0x40". The label is stored as
                // written, so "max:" with a colon is what str2const() will later match.
                // labels2string() writes lines in this form.
                if (s.length != 3) {
                    throw new IllegalArgumentException(sadr + ": Syntax is: '.def label: value'");
                }
                String label = s[1];
                int value = str2const(s[2]);
                // Defining a label twice throws an exception, whether the first definition came
                // from .def or from a label on a line.
                if (symbolTable.containsKey(label)) {
                    throw new IllegalArgumentException(sadr + ": Label '" + label + "' already defined.");
                }
                symbolTable.put(label, value);
                return adr;
            } else {
                throw new IllegalArgumentException(sadr + ": Unknown compiler command '" + s[0] + "'.");
            }
    	} else {  // regulaere Assembler-Anweisung
            // A line may start with four hex digits and a '.', as in "8000. nop". The address is
            // read from the first four characters, and substring(6) skips the dot and the single
            // space after it.
            if (e.length() > 4 && e.charAt(4) == '.') {  // Anweisung beginnt mit Adresse?
                adresse = hex2int(e.substring(0, 4));
                e = e.substring(6);
            }
            // Beschriftung suchen und angeben
            for (i = 0; i < e.length() && e.charAt(i) != ':' && e.charAt(i) != ' '; i++) {
            }
            // A label is found only when a ':' comes before the first space, so in "ld hl,name:"
            // the first space comes first and no label is taken, while "start: ld hl,name:"
            // defines "start:" at the current address.
            if (i < e.length() && e.charAt(i) == ':') {
                // Beschriftung angetroffen
                String label = e.substring(0, i + 1).trim();
                if (symbolTable.containsKey(label)) {
                    throw new IllegalArgumentException(sadr + ": Label '" + label + "' already defined.");
                }
                symbolTable.put(label, adresse);
                e = e.substring(i + 1).trim();
            }
            // A line holding only a label or only a comment emits nothing and keeps the address.
            if (e.isEmpty()) {
                return adresse;
            }
            // The "db " and "dw " prefixes are matched case-sensitively and need a following
            // space. Their data is stored by storeDef() as bytes or as words.
            if (e.startsWith("db ")) {
                return storeDef(e.substring(3), adresse);
            } else if (e.startsWith("dw ")) {
                return storeDef(e.substring(3), adresse, false);
            } else {  // regulaere Anweisung
                // Splits on tabs, spaces and commas. With one operand it becomes the source, as
                // for "push bc" or "jp start:". With two or more, the first is the destination or
                // condition and the second the source, and further tokens are ignored.
                String[] s = e.split("[\t ,]+"); // zerlegen in Tokens
                String command = s[0];
                int com = str2com(command);
                String pd = "", ps = "";
                // Quell- und Zieladressen bestimmen
                if (s.length == 2) {
                    ps = s[1];
                } else if (s.length >= 3) {
                    pd = s[1];
                    ps = s[2];
                }
                Memory mem = Memory.instance();
                Storage storage;
                int flag;
                // Every encoding below starts with one opcode byte of the form base + mode, base +
                // flag or base + register, followed by zero to three operand bytes depending on
                // the mode.
                switch (com) {
                    case Command.com_nop:
                    case Command.com_hlt:
                    case Command.com_clc:
                    case Command.com_reti:
                    case Command.com_setc:
                        mem.setByte(adresse, com, true);
                        adresse++;
                        break;
                    case Command.com_ld:
                        storage = str2storage(pd, ps);
                        // The addressing mode is added to the base opcode, so a single opcode byte
                        // carries both the operation and the mode.
                        mem.setByte(adresse, com + storage.getStoreType(), true);
                        adresse++;
                        switch (storage.getStoreType()) {
                            case Storage.RegisterRegister:
                                // Two register numbers share one byte, the destination in the high
                                // nibble and the source in the low nibble. For example destination
                                // 1 and source 4 give 0x14.
                                mem.setByte(adresse, storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                break;
                            case Storage.RegisterConstant:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                // An unknown label source gets a placeholder whose width follows
                                // isByte(), and the slot's address is recorded with the original
                                // operand text.
                                if (storage.getSource() < 0) {
                                    unresolvedSymbols.put(adresse, ps);
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, 1, true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, 0, true);
                                        adresse += 2;
                                    }
                                } else {
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, storage.getSource(), true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, storage.getSource(), true);
                                        adresse += 2;
                                    }
                                }
                                break;
                            case Storage.RegisterAdress:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                // An address operand always takes a 2-byte word, with 0 as the
                                // placeholder when the label is not yet known.
                                if (storage.getSource() < 0) {
                                    unresolvedSymbols.put(adresse, ps);
                                    mem.setWord(adresse, 0, true);
                                    adresse += 2;
                                } else {
                                    mem.setWord(adresse, storage.getSource(), true);
                                    adresse += 2;
                                }
                                break;
                            case Storage.RegisterPointer:
                                mem.setByte(adresse, storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                // With IX as the pointer, one more byte holds the displacement
                                // biased by 0x80, so offset -3 is stored as 0x7D and offset +5 as
                                // 0x85.
                                if (storage.getSource() == Memory.regIX) {
                                    // IX wurde als Basisadresse angesprochen, Speicher nochmal belegen
                                    mem.setByte(adresse, storage.getOffset() + 0x80, true);
                                    adresse++;
                                }
                                break;
                            case Storage.AdressRegister:
                                mem.setByte(adresse, storage.getSource(), true);
                                adresse++;
                                // For AdressRegister the register byte comes first and the 16-bit
                                // address second; the text stored for a pending label is the
                                // destination operand, still in its parentheses.
                                if (storage.getDestination() < 0) {
                                    unresolvedSymbols.put(adresse, pd);
                                    mem.setWord(adresse, 0, true);
                                    adresse += 2;
                                } else {
                                    mem.setWord(adresse, storage.getDestination(), true);
                                    adresse += 2;
                                }
                                break;
                            case Storage.PointerRegister:
                                mem.setByte(adresse, storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                if (storage.getDestination() == Memory.regIX) {
                                    // IX wurde als Basisadresse angesprochen, Speicher nochmal belegen
                                    mem.setByte(adresse, storage.getOffset() + 0x80, true);
                                    adresse++;
                                }
                                break;
                            case Storage.PointerConstant:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                // The IX displacement byte sits between the register byte and the
                                // constant, so the pending-label slot for the constant begins
                                // after it.
                                if (storage.getDestination() == Memory.regIX) {
                                    // IX wurde als Basisadresse angesprochen, Speicher nochmal belegen
                                    mem.setByte(adresse, storage.getOffset() + 0x80, true);
                                    adresse++;
                                }
                                if (storage.getSource() < 0) {
                                    unresolvedSymbols.put(adresse, ps);
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, 1, true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, 0, true);
                                        adresse += 2;
                                    }
                                } else {
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, storage.getSource(), true);
                                        adresse++;
                                    } else {
                                        mem.setByte(adresse, storage.getSource(), true);
                                        adresse++;
                                    }
                                }
                                break;
                            }
                            break;
                    case Command.com_add:
                    case Command.com_adc:
                    case Command.com_sub:
                    case Command.com_sbc:
                    case Command.com_mul:
                    case Command.com_div:
                    case Command.com_cmp:
                    case Command.com_mod:
                        // lesen der Quell- und Zieladressen
                        storage = str2storage(pd, ps);
                        mem.setByte(adresse, com + storage.getStoreType(), true);
                        adresse++;
                        // Arithmetic uses the same operand layouts as LD but allows only modes
                        // with a register destination. Memory destinations reach the default case
                        // and throw an exception.
                        switch (storage.getStoreType()) {
                            case Storage.RegisterRegister:
                                mem.setByte(adresse,
                                storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                break;
                            case Storage.RegisterConstant:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                if (storage.getSource() < 0) {
                                    // unregistrierte Beschriftung
                                    unresolvedSymbols.put(adresse, ps);
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, 1, true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, 0, true);
                                        adresse += 2;
                                    }
                                } else {
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, storage.getSource(), true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, storage.getSource(), true);
                                        adresse += 2;
                                    }
                                }
                                break;
                            case Storage.RegisterAdress:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                if (storage.getSource() < 0) {
                                    // unregistrierte Beschriftung
                                    unresolvedSymbols.put(adresse, ps);
                                    mem.setWord(adresse, 0, true);
                                    adresse += 2;
                                } else {
                                    mem.setWord(adresse, storage.getSource(), true);
                                    adresse += 2;
                                }
                                break;
                            case Storage.RegisterPointer:
                                mem.setByte(adresse,
                                storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                if (storage.getSource() == Memory.regIX) {
                                    // IX wurde als Basisadresse angesprochen, Speicher nochmal belegen
                                    mem.setByte(adresse, storage.getOffset() + 0x80, true);
                                    adresse++;
                                }
                                break;
                            default:
                                throw new IllegalArgumentException(sadr+": destination must be a register!");
                        }
                        break;
                    case Command.com_and:
                    case Command.com_or:
                    case Command.com_xor:
                        // lesen der Quell- und Zieladressen
                        storage = str2storage(pd, ps);
                        mem.setByte(adresse, com + storage.getStoreType(), true);
                        adresse++;
                        // AND, OR and XOR are encoded exactly as the arithmetic group, register
                        // destination only.
                        switch (storage.getStoreType()) {
                            case Storage.RegisterRegister:
                                mem.setByte(adresse,
                                storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                break;
                            case Storage.RegisterConstant:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                if (storage.getSource() < 0) {
                                    // unregistrierte Beschriftung
                                    unresolvedSymbols.put(adresse, ps);
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, 1, true);
                                        adresse++;  //Byte reservieren
                                    } else {
                                        mem.setWord(adresse, 0, true);
                                        adresse += 2;  //Wort reservieren
                                    }
                                } else {
                                    if (storage.isByte()) {
                                        mem.setByte(adresse, storage.getSource(), true);
                                        adresse++;
                                    } else {
                                        mem.setWord(adresse, storage.getSource(), true);
                                        adresse += 2;
                                    }
                                }
                                break;
                            case Storage.RegisterAdress:
                                mem.setByte(adresse, storage.getDestination(), true);
                                adresse++;
                                if (storage.getSource() < 0) {
                                    // unregistrierte Beschriftung
                                    unresolvedSymbols.put(adresse, ps);
                                    mem.setWord(adresse, 0, true);
                                    adresse += 2;
                                } else {
                                    mem.setWord(adresse, storage.getSource(), true);
                                    adresse += 2;
                                }
                                break;
                            case Storage.RegisterPointer:
                                mem.setByte(adresse,
                                storage.getDestination() * 16 + storage.getSource(), true);
                                adresse++;
                                if (storage.getSource() == Memory.regIX) {
                                    //IX wurde als Basisadresse angesprochen, Speicher nochmal belegen
                                    mem.setByte(adresse, storage.getOffset() + 0x80, true);
                                    adresse++;
                                }
                                break;
                            default:
                                throw new IllegalArgumentException(sadr+": destination must be a register!");
                        }
                        break;
                    case Command.com_jp:
                    case Command.com_call:
                        // The optional condition is added to the opcode, and the next two bytes
                        // hold the absolute target. "JP start:" has no condition token, so pd
                        // stays "" and noFlag is added.
                        flag = str2flag(pd);
                        mem.setByte(adresse, com + flag, true);
                        adresse++;
                        // Sprungadresse bestimmen
                        u = str2const(ps);
                        // An unknown target is recorded with the address of its 2-byte slot and
                        // written as 0, which resolveLabels() later reads as a word slot.
                        if (u < 0) {
                            // Beschriftung nicht registriert
                            unresolvedSymbols.put(adresse, ps);
                            mem.setWord(adresse, 0, true);
                            adresse += 2;
                        } else {
                            mem.setWord(adresse, u, true);
                            adresse += 2;
                        }
                        break;
                    case Command.com_jr:
                        flag = str2flag(pd);
                        mem.setByte(adresse, com + flag, true);
                        adresse++;
                        // Sprungadresse bestimmen
                        u = str2const(ps);
                        // A forward JR target goes to the separate JR map because its byte must
                        // hold a distance. The 0 placeholder is never inspected for width.
                        if (u < 0) {
                            // Beschriftung nicht registriert
                            unresolvedJrSymbols.put(adresse, ps);
                            mem.setByte(adresse, 0, true);
                            adresse++;
                        } else {
                            // The distance is measured from the byte after the offset. JR at
                            // 0x8000 puts its offset at 0x8001, so a target of 0x8005 gives 0x8005
                            // - 0x8002 = 3.
                            int d = u - (adresse + 1);
                            if (d < -128 || d > 127) {
                                throw new IllegalArgumentException(sadr+": Relative Jump "+d+" is too far!");
                            }
                            // A negative distance is stored as an unsigned byte, so -3 becomes 253
                            // (0xFD), which dasm() turns back into -3.
                            if (d < 0) {d+=256;}
                            mem.setByte(adresse, d, true);
                            adresse++;
                        }
                        break;
                    case Command.com_ret:
                        // RET has at most one operand, so its condition is in ps; a plain "RET"
                        // passes "" and gets noFlag.
                        flag = str2flag(ps);
                        mem.setByte(adresse, com + flag, true);
                        adresse++;
                        break;
                    case Command.com_push:
                    case Command.com_pop:
                    case Command.com_shl:
                    case Command.com_shr:
                    case Command.com_rhl:
                    case Command.com_rhr:
                    case Command.com_inc:
                    case Command.com_dec:
                        // The register number is added to the base opcode, so these commands take
                        // one byte and no operand bytes.
                        mem.setByte(adresse, com + str2reg(ps), true);
                        adresse++;
                        break;
                    case Command.com_in:  //  IN ZK,(Const)
                        int reg = str2reg(pd);
                        mem.setByte(adresse, com+reg, true);
                        adresse++;
                        // The port must be written in parentheses, as in "IN A,(0x10)"; its value
                        // is stored as one byte after the opcode.
                        if (!ps.startsWith("(") || !ps.endsWith(")")) {
                            throw new IllegalArgumentException("'(port)' expected");
                        }
                        mem.setByte(adresse,str2const(ps.substring(1,ps.length()-1)),true);
                        adresse++;
                        break;
                    case Command.com_out:  //  OUT (Const),ZK
                        reg = str2reg(ps);
                        mem.setByte(adresse, com+reg, true);
                        adresse++;
                        if (!pd.startsWith("(") || !pd.endsWith(")")) {
                            throw new IllegalArgumentException("'(port)' expected");
                        }
                        // OUT mirrors IN: the register goes into the opcode, and the port in
                        // parentheses, written as the first operand, gives the second byte.
                        mem.setByte(adresse,str2const(pd.substring(1,pd.length()-1)),true);
                        adresse++;
                        break;
                }
            }
        }
        return adresse;
    }

    public void testAsm(String zeile) {
        // Assembles the line at the cursor, prints the hex bytes it produced and their
        // disassembly, then moves the cursor past them so consecutive calls lay out a program.
        // dasm() moves the cursor itself, which is why it is set to b afterwards.
        int b = asm(zeile, adress);
        System.out.print(int2hex(adress, 4) + " " + zeile + " -> ");
        for (int i = adress; i < b; i++) {
            System.out.print(" " + int2hex(Memory.instance().getByte(i), 2));
        }
        System.out.println(" -> " + dasm(adress));
        adress = b;
    }

    /**
     * Fills every pending slot from the symbol table and empties both pending maps, so it must run
     * after all lines are assembled. A label still missing throws an exception; slots handled
     * before the failure stay written and both maps are kept as they were.
     */
    public void resolveLabels() {
        Memory mem = Memory.instance();
        for (Integer i : unresolvedSymbols.keySet()) {
            String label = unresolvedSymbols.get(i);
            // Operands recorded from address modes still carry parentheses, so "(name:)" is
            // reduced to "name:" before lookup.
            if (label.startsWith("(")) {
                label = label.substring(1, label.length() - 1);  // Klammer entfernen
            }
            if (!symbolTable.containsKey(label)) {
                throw new IllegalArgumentException(int2hex(i, 4) + ": Label '" + label + "' could not be found!");
            }
            // The placeholder chooses the width: 0 was written into word slots and 1 into byte
            // slots, so a 0 means write the full address as a word, and anything else means write
            // one byte.
            if (mem.getByte(i) == 0) {
                mem.setWord(i, symbolTable.get(label), true);
            } else {
                mem.setByte(i, symbolTable.get(label), true);
            }
        }
        unresolvedSymbols.clear();
        for (Integer i : unresolvedJrSymbols.keySet()) {
            String label = unresolvedJrSymbols.get(i);
            if (label.startsWith("(")) {
                label = label.substring(1, label.length() - 1);  // Klammer entfernen
            }
            if (!symbolTable.containsKey(label)) {
                throw new IllegalArgumentException(int2hex(i, 4) + ": Label for relative jump '" + label + "' could not be found!");
            }
            // The same distance rule as in asm(): the target minus the address after the offset
            // byte. For a slot at 0x8001 and a label at 0x8005 this gives 3, and a distance beyond
            // -128 to 127 throws an exception.
            int d = symbolTable.get(label) - (i+1);
            if (d < -128 || d > 127) {
                throw new IllegalArgumentException(int2hex(i, 4) + ": Relative Jump " + d + " is too far!");
            }
            if (d < 0) {d+=256;}
            mem.setByte(i, d, true);
        }
        unresolvedJrSymbols.clear();
    }

    /**
     * Writes one ".def label: 0x...." line per symbol, sorted as text, in the form the .def
     * directive accepts, so the output can be fed back through asm() to predefine the labels.
     */
    public String labels2string() {
        String e = "";
        List<String> label = new LinkedList<String>();  // alphabetisch sortierte Symbol-Tabelle
        for (String l : symbolTable.keySet()) {
            label.add(".def "+l + " 0x" + int2hex(symbolTable.get(l),4));
        }
        Collections.sort(label);
        for (String l : label) {
            e += l + "\n";
        }
        return e;
    }

    /**
     * Small demonstration: it assembles a jump over a store, a load of a string address and the
     * string itself, fills in the forward references, then prints 32 bytes from 0x8000 as quoted
     * text in four blocks of 8.
     */
    public static void main(String[] args) {
        Assembler a = new Assembler();
        int adr = 0;
        // ".org" only returns the new address, so adr has to take the result for the following
        // lines to be placed at 0x8000.
        adr = a.asm(".org 0x8000", adr);
        // Sets only the cursor to 0x8005; adr stays at 0x8000.
        adr = a.asm(".run 0x8005", adr);
        // "start:" is not known yet, so the offset slot at 0x8001 goes to the JR map.
        // resolveLabels() later fills it with start: minus 0x8002.
        adr = a.asm("jr start:", adr);
        adr = a.asm("LD (hl),0", adr);
        adr = a.asm("start:   ld hl,name:", adr);
        // The label takes the current address, and the text is stored as the seven characters
        // followed by a 0 byte.
        adr = a.asm("name:    db 'Kasimir' 0", adr);
        // Fills the JR offset and the address operand of "ld hl,name:" now that both labels are
        // defined.
        a.resolveLabels();
        // The first call sets the cursor to 0x8000 and prints an address prefix; each later call
        // continues 8 bytes further on.
        System.out.print(a.dasmDef(0x8000, DefType.StringType, 8, true));
        System.out.print(a.dasmDef(DefType.StringType, 8, false));
        System.out.print(a.dasmDef(DefType.StringType, 8, false));
        System.out.print(a.dasmDef(DefType.StringType, 8, false));
    }
}
