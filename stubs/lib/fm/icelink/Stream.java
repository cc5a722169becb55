// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): a media stream of a conference, with its per-link events.
package fm.icelink;

import fm.SingleAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Stream {
    private final StreamType type;
    private final List<SingleAction<StreamLinkInitArgs>> onLinkInit = new CopyOnWriteArrayList<SingleAction<StreamLinkInitArgs>>();
    private final List<SingleAction<StreamLinkDownArgs>> onLinkDown = new CopyOnWriteArrayList<SingleAction<StreamLinkDownArgs>>();

    protected Stream(StreamType type) {
        this.type = type;
    }

    public StreamType getType() {
        return type;
    }

    public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value) {
        onLinkInit.add(value);
    }

    public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value) {
        onLinkInit.remove(value);
    }

    public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value) {
        onLinkDown.add(value);
    }

    public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value) {
        onLinkDown.remove(value);
    }

    void raiseLinkInit(Link link) {
        for (SingleAction<StreamLinkInitArgs> a : onLinkInit) a.invoke(new StreamLinkInitArgs(link));
    }

    void raiseLinkDown(Link link) {
        for (SingleAction<StreamLinkDownArgs> a : onLinkDown) a.invoke(new StreamLinkDownArgs(link));
    }
}
