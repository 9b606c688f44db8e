package alvivel;

/**
 * A command consists of a number representing some operation,
 * and - depending on the operation - its storage (registers, address
 * or flags). This class decodes a command from memory and runs it.
 */
public class Command {

  // Assembler commands:
  static final int com_nop  = 0x00;
  static final int com_hlt  = 0x01;
  static final int com_clc  = 0x02;
  static final int com_reti = 0x03;
  static final int com_setc = 0x04;
  /**
   * From here on the low bits of an op-code carry an operand: 3 bits for ld and the jumps, 2 for
   * the arithmetic and logic group, 4 from push to out; init() masks them off so com equals one of
   * these constants.
   */
  static final int com_ld   = 0x08; // reg<=val or destination<=register
  static final int com_add  = 0x10;
  static final int com_adc  = 0x14; // add with carry
  static final int com_sub  = 0x18;
  static final int com_sbc  = 0x1c; // subtract with carry
  static final int com_mul  = 0x20;
  static final int com_div  = 0x24;
  static final int com_and  = 0x28;
  static final int com_or   = 0x2c;
  static final int com_xor  = 0x30;
  static final int com_cmp  = 0x34;
  static final int com_mod  = 0x38;
  static final int com_jp   = 0x40;
  static final int com_call = 0x48;
  static final int com_jr   = 0x50;
  static final int com_ret  = 0x58;
  static final int com_push = 0x60;
  static final int com_pop  = 0x70;
  static final int com_shl  = 0x80;
  static final int com_shr  = 0x90;
  static final int com_rhl  = 0xa0; // accumulator reg.0 <= C
  static final int com_rhr  = 0xb0; // accumulator C => reg.7, C <= reg.0
  static final int com_inc  = 0xc0;
  static final int com_dec  = 0xd0;
  static final int com_in   = 0xe0;
  static final int com_out  = 0xf0;

  /**
   * command number
   */
  private int com;
  /**
   * Source and destination or address and flags, see class Storage.
   */
  private Storage storage;
  /**
   * start address of the command (points to op-code)
   */
  private int adress;

  /**
   * Construct a command with an empty storage.
   * @param adress start address of the command (points to op-code)
   * @param com op-code
   */
  public Command(int adress, int com) {
    this.adress = adress;
    this.com = com;
    storage = new Storage(0, 0, 0);
  }

  /**
   * Construct a command with defined storage.
   * @param adress start address of the command (points to op-code)
   * @param com op-code
   * @param storage source and destination/flags or address/flags
   */
  public Command(int adress, int com, Storage storage) {
    this.adress = adress;
    this.com = com;
    this.storage = storage;
  }

  /**
   * Construct a command by pointing to an op-code in memory. The
   * constructor figures out the length of the command and reads the storage
   * location(s).
   */
  public Command() {
    // Decodes the command at the current program counter.
    adress = Memory.instance().getPC();
    init();
  }

  /**
   * Construct a command by pointing to an op-code in memory. The
   * constructor figures out the length of the command and reads the storage
   * location(s).
   * @param adress pointer to an op-code in memory.
   */
  public Command(int adress) {
    this.adress = adress;
    init();
  }

  /**
   * Reads the op-code at adress and leaves adress just past the whole command, which is where
   * run() puts the program counter.
   */
  public void init() {
    Memory mem = Memory.instance();
    com = mem.getByte(adress);
    adress++;
    // Stays null for the operand-free commands and for any op-code no branch below matches, such
    // as setc.
    storage = null;
    if ((com == com_nop) || (com == com_hlt)
          || (com == com_clc) || (com == com_reti))
        return;
    // For example 0x0B becomes ld with destination mode 3.
    if ((com & 0xf8) == com_ld) {
      storage = new Storage();
      adress = storage.init(com & 0x07, adress); // set destination
      com &= 0xf8;
    } else if ((com >= com_add) && (com < 0x3c)) {
      storage = new Storage();
      adress = storage.init(com & 0x03, adress); // set destination
      com &= 0xfc;
    } else if ((com >= com_jp) && (com < com_push)) {
      // Only few commands are taking a flag (jp, call, jr, ret) and are
      // then reading its 16 bit address/1 byte offset.
      int flags = com & 0x07;
      // For example 0x4A becomes jp with flags 2; this range holds jp, call, jr and ret.
      com &= 0xf8;
      switch(com) {
        case com_jp:
        case com_call:
          storage = new Storage(1, mem.getWord(adress));
          // The 16-bit target occupies two bytes after the op-code.
          adress += 2;
          storage.setFlags(flags);
          break;
        case com_jr:
          // The offset stays unsigned here; run() turns it into a signed value.
          storage = new Storage(1, mem.getByte(adress));
          adress++;
          storage.setFlags(flags);
          break;
        case com_ret:
          storage = new Storage(0, 0); // no address, ret pops it from the stack
          storage.setFlags(flags);
          break;
      }
    } else if ((com >= com_push) && (com < com_in)) {
      // Commands with single byte/word.
      int reg = com & 0x0f;
      com &= 0xf0;
      storage = new Storage(0, reg);
    } else if ((com & 0xf0) == com_in) {
      // Read command: the control register is specified in the next byte,
      // the destination register in the op-code.
      int reg = com & 0x0f;
      com &= 0xf0;
      // Destination is the register from the op-code, source the control register number from the
      // following byte.
      storage = new Storage(3, reg, mem.getByte(adress));
      adress++;
    } else if ((com & 0xf0) == com_out) {
      // Write command: the control register is specified in the next byte,
      // the source register in the op-code.
      int reg = com & 0x0f;
      com &= 0xf0;
      // Destination is the control register number from the following byte, source the register
      // from the op-code.
      storage = new Storage(5, mem.getByte(adress), reg);
      adress++;
    }
  }

  public int getAdress() {
    return adress;
  }

  /**
   * Set a new address.
   */
  public void setAdress(int adress) {
    this.adress = adress;
  }

  public Storage getStorage() {
    return storage;
  }

  public int getCom() {
    return com;
  }

  /**
   * Runs the command: advances the program counter past the command and
   * applies the operation to memory, registers and flags.
   */
  public void run() {
    Memory mem = Memory.instance();
    // The program counter moves past the command before it runs, so call pushes the address after
    // itself and jr counts from the next command.
    mem.setPC(adress);
    int acc;
    int dval;
    int sval;
    switch (com) {
      case com_nop:
        break;
      case com_hlt:
        CpuState.instance().halt();
        break;
      case com_clc:
        mem.setCFlag(false);
        break;
      case com_setc:
        mem.setCFlag(true);
        break;
      case com_reti:
        mem.setEnableInterrupt(true);
        mem.setPC(mem.popWord());
        break;
      case com_ld:
        storage.set(storage.get());
        break;
      case com_add:
        dval = storage.getDestinationValue();
        acc = dval + storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_adc:
        dval = storage.getDestinationValue();
        acc = storage.get();
        // The carry is added to the destination before the sum.
        if (mem.hasCFlag())  dval++;
        acc += dval;
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_sub:
        dval = storage.getDestinationValue();
        acc = dval - storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_sbc:
        dval = storage.getDestinationValue();
        acc = dval - storage.get();
        // A set carry takes one more off the difference, with the same decrement that dec uses.
        if (mem.hasCFlag())  acc = storage.dec(acc);
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_mul:
        dval = storage.getDestinationValue();
        acc = dval * storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_div:
        dval = storage.getDestinationValue();
        acc = storage.get();
        // A zero divisor leaves the destination and flags unchanged.
        if (acc != 0) {
          dval /= acc;
          storage.set(dval);
          storage.checkAndSetFlags(dval);
        }
        break;
      case com_and:
        dval = storage.getDestinationValue();
        acc = dval & storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_or:
        dval = storage.getDestinationValue();
        acc = dval | storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_xor:
        dval = storage.getDestinationValue();
        acc = dval ^ storage.get();
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_cmp:
        dval = storage.getDestinationValue();
        acc = dval - storage.get();
        // Only the flags change; the destination keeps its value.
        storage.checkAndSetFlags(acc);
        break;
      case com_mod:
        dval = storage.getDestinationValue();
        acc = storage.get();
        // As with div, a zero divisor leaves the destination and flags unchanged.
        if (acc != 0) {
          acc = dval % acc;
          storage.set(acc);
          storage.checkAndSetFlags(acc);
        }
        break;
      case com_jp:
        if (storage.tryFlags())
          mem.setPC(storage.get());
        break;
      case com_call:
        if (storage.tryFlags()) {
          mem.pushWord(mem.getPC());
          mem.setPC(storage.get());
        }
        break;
      case com_jr:
        if (storage.tryFlags()) {
          int n = storage.get();
          // The offset byte is signed: 0xFE gives -2, a jump back two bytes from the next command.
          if (n > 0x7f) n -= 0x100;
          mem.setPC(mem.getPC() + n);
        }
        break;
      case com_ret:
        if (storage.tryFlags()) {
          mem.setPC(mem.popWord());
        }
        break;
      case com_push:
        if (storage.isByte()) mem.pushByte(storage.get());
        else mem.pushWord(storage.get());
        break;
      case com_pop:
        if (storage.isByte()) storage.set(mem.popByte());
        else storage.set(mem.popWord());
        break;
      case com_shl:
        acc = storage.get();
        storage.set(acc << 1);
        // The carry receives the bit shifted out: bit 7 here, bit 0 for shr.
        mem.setFlag(Memory.flagC, (acc & 0x80) > 0);
        break;
      case com_shr:
        acc = storage.get();
        storage.set(acc >> 1);
        mem.setFlag(Memory.flagC, (acc & 1) > 0);
        break;
      case com_rhl:
        acc = (storage.get() << 1);
        if (mem.hasCFlag())  acc++;
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_rhr:
        acc = storage.get();
        dval = acc >> 1;
        // The old carry enters bit 7.
        if (mem.hasCFlag()) dval += 0x80;
        storage.set(dval);
        mem.setFlag(Memory.flagC, (acc & 1) > 0);
        storage.checkAndSetFlags(dval);
        break;
      case com_inc:
        acc = storage.get();
        acc++;
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_dec:
        acc = storage.get();
        acc = storage.dec(acc);
        storage.set(acc);
        storage.checkAndSetFlags(acc);
        break;
      case com_in:
        sval = storage.getSource();
        switch (sval) {
          case 0: // keyboard
            acc = Keyboard.instance().getKey();
            storage.set(acc);
            break;
          case 1: // random number
            // This yields a value from 0 to 255.
            acc = (int)(256d*Math.random()); // Math.random ∈[0,1)
            storage.set(acc);
            break;
          case 2: // sound loudness
            acc = Sound.getLoudness();
            storage.set(acc);
            break;
          case 3: // sound length
            acc = Sound.getLength();
            storage.set(acc);
            break;
          case 4: // sound length unit
            acc = Sound.getLengthUnit();
            storage.set(acc);
            break;
          case 5: // sound finished
            acc = Sound.isFinished()  ? 1 : 0;
            storage.set(acc);
            break;
          case 6: // beats per minute
            acc = Sound.getBpm();
            storage.set(acc);
            break;
        }
        break;
      case com_out:
        acc = storage.get();
        // destination
        sval = storage.getDestination();
        switch (sval) {
          case 0: // keyboard
            // Only 0xFF has an effect on the keyboard register; other values are ignored.
            if (acc == 0xff) Keyboard.instance().clear(); // clear key
            break;
          case 2: // sound loudness
            Sound.setLoudness(acc);
            break;
          case 3: // sound length
            Sound.setLength(acc);
            break;
          case 4: // sound length unit
            Sound.setLengthUnit(acc);
            break;
          case 5: // play a tone, 0 clears the queue
            if (acc == 0) {
              Sound.clearQueue();
              break;
            }
            Sound.play(acc);
            break;
          case 6: // beats per minute
            Sound.setBpm(acc);
            break;
        }
        break;
    }
  }

  @Override
  public String toString() {
    String e = "";
    e += "com = " + Assembler.int2hex(com, 2)+" ";
    if (storage != null)  e += storage.toString();
    return e;
  }

  /**
   * Demo: runs ten commands from address 0 and prints registers and the byte at 0x7801 after each.
   */
  public static void main(String[] args) {
    Memory mem = Memory.instance();
    // The program lies in the ROM area that reset sets, so all memory is released as RAM first.
    mem.setBeginRom(-1);
    mem.setEndRom(-1);
    mem.setByte(0x0000, 9);
    mem.setByte(0x0001, 11);
    mem.setWord(0x0002, 30721);
    mem.setByte(0x0004, 11);
    mem.setByte(0x0005, 27);
    mem.setByte(0x0006, 193);
    mem.setByte(0x0007, 13);
    mem.setByte(0x0008, 177);
    mem.setByte(0x0009, 64);
    mem.setWord(0x000a, 4);
    System.out.println(mem.regsString());
    for (int i=0; i<10; i++) {
    Command c = new Command();
      c.run();
      System.out.println(c);
      System.out.println(mem.regsString());
      System.out.println("(7801)="+Assembler.int2hex(mem.getByte(0x7801), 2));
    }
  }
}
