package unnamed;

/**
 * A pointer sample; origin is the press that started the gesture (the press itself for a press).
 */
public final class PointerEvent {
	public final int x, y;
	public final PointerEvent origin;

	PointerEvent(int x, int y, PointerEvent origin) {
		this.x = x;
		this.y = y;
		// A null origin marks a press, which is its own origin.
		this.origin = origin == null ? this : origin;
	}
}
