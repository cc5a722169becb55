// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the arguments of the event that hands a local candidate to the app's signalling.
package fm.icelink;

public class LinkCandidateArgs extends BaseLinkArgs {
    private final Candidate candidate;

    LinkCandidateArgs(Link link, Candidate candidate) {
        super(link);
        this.candidate = candidate;
    }

    public Candidate getCandidate() {
        return candidate;
    }
}
