package android.databinding;

// Stands in for the data-binding library's ObservableInt: the value a binding reads (field a).

public class ObservableInt {
    public int a;
}
