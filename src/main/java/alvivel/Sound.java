package alvivel;

public class Sound {
	/**
	 * A note lasts length/lengthUnit of a whole note. For example, 1/4 is a quarter note.
	 */
	static public int length = 1;			// 1,2,4
	static public int lengthUnit = 4;		// 4: quarter note
	static public int loudness = 100;		// 0-127
	static public int bpm = 100;			// beats per minute

	static public void play(int tone) {
		SoundThread.instance().append(new Note(tone,length,lengthUnit,loudness));
	}

	static public boolean isFinished() {
		return SoundThread.instance().isFinished();
	}

	static public void clearQueue() {
		SoundThread.instance().clear();
	}

	public static int getLength() {
		return length;
	}

	public static void setLength(int l) {
		length = l;
	}

	public static int getLengthUnit() {
		return lengthUnit;
	}

	/**
	 * Zero and negative values are ignored because SoundThread divides by lengthUnit.
	 */
	public static void setLengthUnit(int lu) {
		// Abort if new value is invalid
		if(lu <= 0)
		{
			return;
		}
		lengthUnit = lu;
	}

	public static int getLoudness() {
		return loudness;
	}

	public static void setLoudness(int ld) {
		loudness = ld;
	}

	public static int getBpm() {
		return bpm;
	}

	/**
	 * Zero and negative values are ignored because SoundThread divides by bpm.
	 */
	public static void setBpm(int bpm) {
		// Abort if new value is invalid
		if(bpm <= 0)
		{
			return;
		}
		Sound.bpm = bpm;
	}
}
