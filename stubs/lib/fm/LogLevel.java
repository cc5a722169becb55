// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): log levels.
package fm;

public enum LogLevel {
    Debug, Info, Warn, Error, Fatal, None
}
