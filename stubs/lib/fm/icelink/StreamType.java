// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): media stream kinds.
package fm.icelink;

public enum StreamType {
    Audio, Video, Application
}
