package alvivel;

/**
 * Repaint task shared by a panel. done stays false from queueing until run starts, so callers
 * queue it only when it is done.
 */
public class UpdateRequest implements Runnable 
	{
		// Volatile, so isDone() on an observer's thread sees what run() sets on the event thread.
		private volatile boolean done;
		private AlvivelPanel panel;
		
		public UpdateRequest(AlvivelPanel panel) 
		{
			super();
			done=true;
			this.panel = panel;
		}

		public boolean isDone() {
			return done;
		}

		public synchronized void setDone(boolean done) {
			this.done = done;
		}

		@Override
		public synchronized void run() {
			// Set before the update, so a change that arrives while it copies queues one more run.
			done = true;
			panel.update();		
		}

	}
