// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): a mutable reference (out parameter).
package fm;

public class Holder<T> {
    private T value;

    public Holder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
