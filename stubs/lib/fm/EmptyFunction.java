// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): a no-argument function.
package fm;

public abstract class EmptyFunction<R> {
    public abstract R invoke();
}
