// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): a two-argument function.
package fm;

public abstract class DoubleFunction<T1, T2, R> {
    public abstract R invoke(T1 p1, T2 p2);
}
