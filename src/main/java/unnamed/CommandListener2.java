package unnamed;

/**
 * Receives the soft-key commands of the panels it is set on.
 */
public interface CommandListener2 {
	void onCommand(BasePanel panel, Command2 command);
}
