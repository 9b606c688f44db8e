/*
 * Decodes and carries out the operand part of an instruction. init reads operand bytes from Memory
 * according to one of seven storage types and returns the address after them; the constructors set
 * the fields directly instead. Then get reads the source value, set writes a result to the
 * destination, checkAndSetFlags updates carry, parity and zero in Memory, and getDestinationValue
 * reads the destination without writing. Register numbers below 10 count as byte-sized and the
 * rest as word-sized; this decides how many constant bytes init reads and whether memory is
 * accessed as a byte or a word. The offset is applied only when the pointer register is
 * Memory.regIX.
 */
package alvivel;

/**
 * This class describes the storage type, the operands and the flags
 * of an instruction.
 */
public class Storage{

	/**
	 * Names give target first, then source: RegisterAdress loads a register from a fixed address,
	 * AdressRegister stores a register there, and Pointer means the address held in a register.
	 */
	static final int RegisterRegister = 0;
	static final int RegisterConstant = 1;
	static final int RegisterAdress = 2;
	static final int RegisterPointer = 3;
	static final int AdressRegister = 4;
	static final int PointerRegister = 5;
	static final int PointerConstant = 6;
	
	/**
	 * One of the seven constants above; every switch below branches on it.
	 */
	private int storeType;
	/**
	 * Register number or, for AdressRegister, a memory address.
	 */
	private int destination;
	/**
	 * Register number, immediate constant or, for RegisterAdress, a memory address.
	 */
	private int source;
	/**
	 * Condition mask tested by tryFlags; init and the three constructors reset it to 0.
	 */
	private int flags;
	/**
	 * Signed displacement set by init; read only when the pointer register is IX, so any value
	 * left from an earlier decode is ignored otherwise.
	 */
	private int offset;
	
	/**
	 * Constructs an empty Storage-Object
	 */
	public Storage()
	{
		storeType = 0;
		destination = 0;
		source = 0;
		flags = 0;
	}
	
	/**
	 * Inits the Storage struct from the given store-type and address
	 * @param storeType storage-type
	 * @param adr address
	 * @return the next address to be processed
	 */
	public int init( int storeType, int adr )
    {
        // Reads 1 to 3 operand bytes from adr on. offset changes only when an IX operand supplies
        // one, and flags is cleared.
        this.storeType = storeType;
        int adress = adr;
        Memory mem = Memory.instance();
        switch( storeType )
        {
            case RegisterRegister:
                // One byte packs two registers, destination in the high nibble and source in the
                // low one: 0x3a gives destination 3 and source 10.
                source = mem.getByte( adress ) & 0xf;
                destination = mem.getByte( adress ) / 16;
                adress++;
                break;
            case RegisterConstant:
                destination = mem.getByte( adress );
                // Byte registers take a 1-byte constant and word registers a 2-byte one; the extra
                // increment plus the +2 below returns adr + 2 or adr + 3.
                if( destination < 10 )
                {
                    source = mem.getByte( adress + 1 );
                }
                else
                {
                    source = mem.getWord( adress + 1 );
                    adress++;
                }
                adress = adress + 2;
                break;
            case RegisterAdress:
                destination = mem.getByte( adress );
                // Register byte, then a 16-bit address: 3 bytes in all.
                source = mem.getWord( adress + 1 );
                adress = adress + 3;
                break;
            case RegisterPointer:
                source = mem.getByte( adress ) & 0xf;
                destination = mem.getByte( adress ) / 16;
                adress++;
                // Only an IX pointer is followed by a displacement byte, stored biased by 128:
                // 0x80 means 0, 0x7f means −1, 0x90 means +16.
                if( source == Memory.regIX )
                {
                    offset = mem.getByte( adress ) - 128;
                    adress++;
                }
                break;
            case AdressRegister:
                source = mem.getByte( adress );
                // Mirrors RegisterAdress: the register is the source and the address is the
                // destination.
                destination = mem.getWord( adress + 1 );
                adress = adress + 3;
                break;
            case PointerRegister:
                source = mem.getByte( adress ) & 0xf;
                destination = mem.getByte( adress ) / 16;
                adress++;
                // Here the displacement follows when the destination, the register holding the
                // write address, is IX.
                if( destination == Memory.regIX )
                {
                    offset = mem.getByte( adress ) - 128;
                    adress++;
                }
                break;
            case PointerConstant:
                // Layout: pointer register byte, optional IX displacement, then a 1-byte constant,
                // so adr + 2 or adr + 3 is returned.
                destination = mem.getByte( adress );
                adress++;
                if( destination == Memory.regIX )
                {
                    offset = mem.getByte( adress ) - 128;
                    adress++;
                }
                source = mem.getByte( adress );
                adress++;
                break;
            default: // should never happen
                source = 0;
                destination = 0;
                break;
        }
        // Cleared so flags from an earlier decode do not carry over; setFlags sets them
        // afterwards.
        flags = 0;
        return adress;
    }


	/**
	 * Constructs the Storage-Object
	 */
	public Storage(int storeType, int destination, int source)
	{
		this.storeType = storeType;
		this.destination = destination;
		this.source = source;
		flags = 0;
	}
	
	
	/**
	 * Constructs the Storage-Object for a unary function
	 */
	public Storage(int storeType, int source)
	{
		// Source and destination are the same operand, so get reads it and set writes it back.
		this.storeType = storeType;
		destination = source;
		this.source = source;
		flags = 0;
	}
	

	/**
	 * Set the flags in this Storage-Object
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Tests the setted flags against CPU-Flags
	 */
	public boolean tryFlags()
	{
		return Memory.instance().hasFlag(flags);
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * @return true, if either source is a register or memory-byte is pointed to
	 */
	public boolean isByte()
	{
		// Width follows whichever operand is a register: the source for RegisterRegister,
		// PointerRegister and AdressRegister, and the destination for RegisterConstant,
		// RegisterAdress and RegisterPointer. A RegisterConstant into register 12 therefore counts
		// as a word.
		switch(storeType)
		{
		case RegisterRegister:
		case PointerRegister:
		case AdressRegister:
			return source < 10;
		case RegisterConstant:
		case RegisterAdress:
		case RegisterPointer:
			return destination < 10;			
		case PointerConstant:
			return true;	// Cant be sure if word or byte
			
		}
		return true;		// Ugly: cant be sure
	}
	
	/**
	 * @return true, if either source is a register or memory-word is pointed to
	 */
	public boolean isWord()
	{
		return !isByte();
	}
	
	/**
	 * Three types read a register, RegisterConstant and PointerConstant return the decoded
	 * constant, and RegisterAdress and RegisterPointer read memory at isByte's width.
	 */
	public int get()
	{
		Memory mem = Memory.instance();
		switch( storeType )
        {
            case RegisterRegister:
                return mem.getReg( source );
            case AdressRegister:
                return mem.getReg( source );
            case PointerRegister:
                return mem.getReg( source );
            case RegisterConstant:
                return source;
            case PointerConstant:
                return source;

            case RegisterAdress:  // Register Holding Byte or Word ?
                
                if( isByte() )
                {
                    return mem.getByte( source );
                }
                return mem.getWord( source );
            case RegisterPointer:
                // The source register holds the address to read.
                int pointer = mem.getReg( source );
                if( source == Memory.regIX )
                {
                    // Only IX applies the decoded offset.
                    pointer += offset;
                }
                if( isByte() )
                {
                    return mem.getByte( pointer );
                }
                return mem.getWord( pointer );
        }
        return 0;
    }
	
	/**
	 * Get -thisvalue as cell by using modulo operator - minus sign is interpreted as
	 * UNARY minus as found in 8051 or i86
	 * @return -get()[mod] depending on isByte()
	 */
	public int getMinus()
	{
		return minus(get());
	}
	
	/**
	 * Calculate -e [modulo], depending on isByte()
	 * @param e integer number to invert by minus-sign and mod
	 * @return -e[mod]
	 */
	public int minus(int e)
	{
		// Returns twice the modulus minus e: for a byte, e = 5 gives 507, which is −5 modulo 256,
		// and e = 0 gives 512.
		if(isByte())
		{
			return 256*2 - e;
		}
		else
		{
			return 65536*2 - e;
		}
	}
	
	/**
	 * Decrements value e by one, as specified by minus rules
	 * @param value integer number to decrement
	 * @return (value-1) using modulo arithmetic
	 */
	public int dec(int value)
	{
		// Positive values drop by one; 0 becomes minus(1), which is 511 for a byte (255 modulo
		// 256), and −3 becomes minus(4) = 508 (−4 modulo 256).
		if(value > 0)
		{
			return value-1;
		}
		else
		{
			return minus(-(value-1));
		}
	}
	
	public void set( int val )
    {
        Memory mem = Memory.instance();

        int value = val;
        // Correct value if negative
        while( value < 0 )
        {
            // Adds the modulus until non-negative, so −1 becomes 255 for a byte and 65535 for a
            // word; values above the range pass on unchanged.
            if( isByte() )
            {
                value = value + 256;
            }
            else
            {
                value = value + 65536;
            }
        }

        int pointer = 0;

        switch( storeType )
        {
            case RegisterRegister:
            case RegisterConstant:
            case RegisterAdress:
            case RegisterPointer:
                // Every Register* type writes the destination register, whatever the source was.
                mem.setReg( destination, value );
                break;
            case AdressRegister:
                // Write width follows the source register, because the destination here is an
                // address.
                if( source < 10 )
                {
                    mem.setByte( destination, value );
                }
                else
                {
                    mem.setWord( destination, value );
                }
                break;
            case PointerRegister:

                // The destination register holds the address; IX adds its displacement.
                pointer = mem.getReg( destination );
                if( destination == Memory.regIX )
                {
                    pointer += offset;
                }

                if( source < 10 )
                {
                    mem.setByte( pointer, value );
                }
                else
                {
                    mem.setWord( pointer, value );
                }
                break;
            case PointerConstant:
              
                // Always a single byte, matching isByte for this type.
                if( destination == Memory.regIX ) // Offset set?
                {
                    mem.setByte( mem.getReg( destination ) + offset, value );
                }
                else
                {
                    mem.setByte( mem.getReg( destination ), value );
                }
                break;
        }
    }

    /**
     * C is computed from val before any wrapping, so it is set when val lies outside 0..255 for a
     * byte or 0..65535 for a word; 256 or −1 set it for a byte, while 255 clears it.
     */
    public void checkAndSetFlags( int val )
    {
        Memory mem = Memory.instance();

        // Checks, if overflow/underflow
        if( isByte() )
        {
            mem.setCFlag( val < 0 || val > 255 );
        }
        else
        {
            mem.setCFlag( val < 0 || val > 65535 );
        }

        // Correct value if negative

        int value = val;
        // Wrapped as in set; P then records whether the lowest bit is 0, so 4 sets P and 5 clears
        // it.
        while( value < 0 )
        {
            if( isByte() )
            {
                value = value + 256;
            }
            else
            {
                value = value + 65536;
            }
        }

        // Set Parity
        mem.setPFlag( ( value & 1 ) == 0 );

        // Set Zero
        switch( storeType )
        {
            case RegisterRegister:
            case RegisterConstant:
            case RegisterAdress:
            case RegisterPointer:
                // Z is tested at the operand's width, so a byte result of 256 counts as zero after
                // the 0xff mask.
                if( destination < 10 )
                {
                    mem.setZFlag( ( value & 0xff ) == 0 );
                }
                else
                {
                    mem.setZFlag( ( value & 0xffff ) == 0 );
                }
                break;
            case AdressRegister:

                if( source < 10 )
                {
                    mem.setZFlag( ( value & 0xff ) == 0 );
                }
                else
                {
                    mem.setZFlag( ( value & 0xffff ) == 0 );
                }
                break;
            case PointerRegister:

                if( source < 10 )
                {
                    mem.setZFlag( ( value & 0xff ) == 0 );
                }
                else
                {
                    mem.setZFlag( ( value & 0xffff ) == 0 );
                }
                break;
            case PointerConstant:

                // For this type Z is left unchanged and the C computed above is replaced by value
                // > 0xffff.
                mem.setCFlag( value > 0xffff );
                break;
        }
    }
    
    /**
     * Register* types return the destination register. For memory destinations the width follows
     * the source register, as in set.
     */
    public int getDestinationValue()
    {
    	// used for compare, must not alter memory !
        Memory mem = Memory.instance();
        switch( storeType )
        {
            case RegisterRegister:
            case RegisterConstant:
            case RegisterAdress:
            case RegisterPointer:
                return mem.getReg( destination );
            case AdressRegister:

                if( source < 10 )
                {
                    return mem.getByte( destination );
                }
                return mem.getWord( destination );
            case PointerRegister:

                if( destination == Memory.regIX )
                {
                    // IX with an offset reads one byte at the offset address.
                    return mem.getByte( mem.getReg( destination ) + offset );
                }
                if( source < 10 )
                {
                    return mem.getByte( mem.getReg( destination ) );
                }
                return mem.getWord( mem.getReg( destination ) );
            case PointerConstant:

                if( destination == Memory.regIX )
                {
                    return mem.getByte( mem.getReg( destination ) + offset );
                }
                // Like set(), this type always holds a single byte.
                return mem.getByte( mem.getReg( destination ) );
        }
        return 0;
    }
	
	public int getStoreType() {
		return storeType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public int getDestination() {
		return destination;
	}

	public void setDestination(int destination) {
		this.destination = destination;
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}
	
	@Override
	public String toString()
	{
		// Two hex digits for storeType and flags, four for destination and source.
		return "storetype=" + Assembler.int2hex(storeType, 2)
				+ " dest=" + Assembler.int2hex(destination, 4)
				+ " src="  + Assembler.int2hex(source, 4)
				+ " flags=" + Assembler.int2hex(flags, 2);
	}
}
