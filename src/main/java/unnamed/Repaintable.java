package unnamed;

/**
 * A unit of work run by a Renderer.
 */
public interface Repaintable {
	/**
	 * Runs on the Renderer thread; a thrown exception is logged, not passed on.
	 */
	void run();
}
