// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): the DTLS certificate (none is made; no media flows).
package fm.icelink;

public class Certificate {
    public static Certificate generateCertificate() {
        return new Certificate();
    }
}
