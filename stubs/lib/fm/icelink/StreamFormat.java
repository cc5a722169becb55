// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): a stream's payload format.
package fm.icelink;

public class StreamFormat {
}
