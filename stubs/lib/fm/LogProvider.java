// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): the sink that fm.Log writes to.
package fm;

public abstract class LogProvider {
    private final LogLevel level;

    protected LogProvider(LogLevel level) {
        this.level = level;
    }

    public LogLevel getLevel() {
        return level;
    }

    public abstract void log(LogLevel level, String message, Exception ex);
}
