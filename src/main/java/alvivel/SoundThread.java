package alvivel;

import java.util.LinkedList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Single background thread that plays queued notes one after another. The queue and finished flag
 * are guarded by this object's monitor.
 */
public class SoundThread extends Thread{

	private List<Note> soundList;	
	private boolean finished;		// is true, if the current SoundList is completely played
	private Receiver rcvr = null;
	private boolean alive;
	static private SoundThread uniqueInstance = null;
	
	private SoundThread() 
	{
		soundList = new LinkedList<Note>();	
		finished = true;
		try {
			rcvr = MidiSystem.getReceiver();
		} catch (MidiUnavailableException e) {
			System.out.println("Sound: error getting the default MIDI receiver.");
		}
		// The thread starts as soon as the singleton is built.
		start();
	}

	static public SoundThread instance()
    {
      if (uniqueInstance == null)
      {
        uniqueInstance = new SoundThread();
      }
        return uniqueInstance;
    }

	synchronized public boolean isFinished() 
	{
		return finished;
	}

	/**
	 * Returns after the player thread finds the queue empty, which is after the last note's
	 * note-off has been sent.
	 */
	synchronized public void awaitSongEnd(){
		while(!isFinished())
		{
			try{
				wait();
			}catch(InterruptedException ie){}
		}
	}
	
	synchronized public void kill(){
		alive = false;					// clear alive
		notify();						// cause the thread to process the non-alive state
	}

	synchronized public void append(Note note) 
	{
		soundList.add(note);
		// Setting finished to false here keeps awaitSongEnd from returning before the newly queued
		// note is played.
		finished = false;
		notify();
	}

	synchronized public void clear() 
	{
		soundList.clear();
		finished = true;
		notify();
	}

	/**
	 * Blocks until a note is queued or the thread is killed. It returns null only when killed.
	 */
	synchronized public Note getNext() 
	{

		// Wait while list is empty an not killed
		while (alive && soundList.isEmpty()) 
		{
			// notify a listener waiting for finished
			finished = true;	// indicate, that the list is currently empty
			// This wakes awaitSongEnd callers, which wait on the same monitor.
			notify();
			
			// Wait for new input
			try {wait();} catch (InterruptedException e) {}
		}

		// SoundThread has been killed
		if (!alive) 
		{
			return null;
		} 
		 
		// Input is available, list is not empty
		return soundList.remove(0);
	}

	@Override
	public void run() 
	{
		// Permanently get new Notes and play them if enabled
		alive=true;
		while(alive)
		{
			// Get next Note
			Note note = getNext();
			if(!alive)
			{
				break;		// Killed, the receiver is closed below
			}
			
			// Play Note, if rcvr available
			if(rcvr != null)
			{
		        ShortMessage myMsg = new ShortMessage();
		        try {
					myMsg.setMessage(ShortMessage.NOTE_ON, 0, note.getNote(), note.getLoudness());
					rcvr.send(myMsg, -1);
				} catch (InvalidMidiDataException e) {
					System.out.println("Error in start Midi-Message!");
				}
		        
		        // Sleep, while Note is played
		        try {
		        	// One whole note is four beats. At 100 bpm: (60000/100)*4 = 2400 ms, and a
		        	// Note(…,2,4,…) lasts 2400*2/4 = 1200 ms. lengthUnit must not be 0.
		        	int ms = (60000/Sound.getBpm())*4;
		        	sleep(ms*note.getLength()/note.getLengthUnit());
				} catch (InterruptedException e) {
					System.out.println("sleep interrupted");
					}
		        		        
			    try {
					myMsg.setMessage(ShortMessage.NOTE_OFF, 0, note.getNote(), note.getLoudness());
					rcvr.send(myMsg, -1);
				} catch (InvalidMidiDataException e) {
					System.out.println("Error in stop Midi-Message!");
				}
			}
		}
		if(rcvr != null)
		{
			rcvr.close();
		}
	}
	
	static public void main(String[] args)
	{		
		SoundThread sound = new SoundThread();
		for(int i=0; i<4; i++)
		{
		sound.append(new Note(60,2,4,100));
		sound.append(new Note(62,1,4,90));
		sound.append(new Note(62,1,4,90));
		}
	
		System.out.println("Waiting for song end");
		sound.awaitSongEnd();
		System.out.println("kill Thread");
		sound.kill();

		System.out.println("killed...");
	}
}
