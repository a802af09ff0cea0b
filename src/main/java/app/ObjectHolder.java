/*
 * Mutable box for one object reference, null until setValue is called, with no synchronization.
 */
package app;

public class ObjectHolder {
    private Object value;

    public final void setValue(Object object) {
        this.value = object;
    }

    public final Object getValue() {
        return this.value;
    }
}
