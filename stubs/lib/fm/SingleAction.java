// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): a one-argument callback.
package fm;

public abstract class SingleAction<T> {
    public abstract void invoke(T p);
}
