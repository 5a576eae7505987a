/*
 * Holds a fixed value; the library class also has set() and notifies observers.
 */
package android.databinding;

// Stands in for the data-binding library's ObservableInt: the value a binding reads.

public class ObservableInt {
    private final int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
