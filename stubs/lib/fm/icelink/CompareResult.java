// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): comparison results for Sort.
package fm.icelink;

public enum CompareResult {
    Negative, Equal, Positive
}
