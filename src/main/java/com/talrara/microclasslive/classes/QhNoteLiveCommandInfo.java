/*
 * Holds one command split into header and body, and keeps the header's first byte as KEY. ToBytes
 * joins the two back into a single array, header first.
 */
package com.talrara.microclasslive.classes;

public class QhNoteLiveCommandInfo {

    private byte KEY;
    private byte[] FHeader;
    private byte[] Body;

    public QhNoteLiveCommandInfo(byte[] header, byte[] body) {
        // An empty header array throws here, because index 0 is read before any field is set.
        KEY = header[0];
        // The arrays are kept by reference, so later changes to the caller's arrays show through
        // the getters and ToBytes.
        FHeader = header;
        Body = body;
    }

    public byte[] ToBytes() {
        byte[] r = new byte[FHeader.length + Body.length];
        System.arraycopy(FHeader, 0, r, 0, FHeader.length);
        System.arraycopy(Body, 0, r, FHeader.length, Body.length);
        return r;
    }

    public byte[] getBody() {
        return Body;
    }

    public byte[] getFHeader() {
        return FHeader;
    }

    public byte getKEY() {
        return KEY;
    }
}
