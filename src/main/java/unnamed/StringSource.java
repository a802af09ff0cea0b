/*
 * Anything that can give its content as a String through toText.
 */
package unnamed;

public interface StringSource {
	String toText();
}
