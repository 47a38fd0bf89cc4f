public class StrokeState {
	public int radius;
	
	public int sizeIndex;
	public int invMass;
	public int invInertia;
	
	/**
	 * Fixed at six; the constructor and reset both loop over exactly six.
	 */
	public TickTask[] states = new TickTask[6];
	
	public StrokeState() {
		for(int i = 0; i < 6; i++)
			states[i] = new TickTask();
		// Runs after the states exist, because reset touches each of them.
		reset();
	}
	
	//clears the values and resets all states
	public void reset() {
		invInertia = 0;
		invMass = 0;
		radius = 0;
		for(int i = 0; i < 6; i++)
			states[i].resetState();
	}
}
