public class StrokeState {
	public int mode;
	
	public int pos;
	public int len;
	public int phase;
	
	/**
	 * Fixed at six; the constructor and reset both loop over exactly six.
	 */
	public TickTask[] channels = new TickTask[6];
	
	public StrokeState() {
		for(int i = 0; i < 6; i++)
			channels[i] = new TickTask();
		// Runs after the channels exist, because reset touches each of them.
		reset();
	}
	
	//clears the values and resets all channels
	public void reset() {
		phase = 0;
		len = 0;
		mode = 0;
		for(int i = 0; i < 6; i++)
			channels[i].resetState();
	}
}
