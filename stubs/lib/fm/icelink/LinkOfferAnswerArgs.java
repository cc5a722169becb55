// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of the event that hands a local offer or answer to the app's signalling.
package fm.icelink;

public class LinkOfferAnswerArgs extends BaseLinkArgs {
    private final OfferAnswer offerAnswer;

    LinkOfferAnswerArgs(Link link, OfferAnswer offerAnswer) {
        super(link);
        this.offerAnswer = offerAnswer;
    }

    public OfferAnswer getOfferAnswer() {
        return offerAnswer;
    }
}
