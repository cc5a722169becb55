/*
 * Parses a text-message body into sender, receivers and text, reading three strings in the order
 * GetTextMsgData writes them. The receiver value "[all]" becomes an empty array, and any other
 * value is split on semicolons. A parse error is printed and leaves unread fields null, so the
 * getters may return null.
 */
package com.talrara.microclasslive.classes;

import g.a.a.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class QhNoteLiveTextMsg extends QhNoteLiveCommandInfo {
    private String FTextMsg = null;
    private String[] FReceivers = null;
    private String FFrom = null;

    public QhNoteLiveTextMsg(byte[] _header, byte[] _body) {
        super(_header, _body);
        ByteArrayInputStream _bs = new ByteArrayInputStream(_body);

        try {
            FFrom = StreamHelper.readString(_bs);
            String _rcvTemp = StreamHelper.readString(_bs);
            FTextMsg = StreamHelper.readString(_bs);

            if ("[all]".equals(_rcvTemp)) {
                FReceivers = new String[0];
            } else {
                // For example, "s1;s2" gives two receivers. String.split drops trailing empty
                // strings, so "s1;" gives one receiver.
                FReceivers = _rcvTemp.split(";");
            }

        } catch (Exception e) {
            // The exception is only printed, so construction still completes and the fields read
            // before the failure keep their values.
            e.printStackTrace();
        } finally {
            try {
                _bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getFrom() {
        return FFrom;
    }

    public String[] getReceivers() {
        return FReceivers;
    }

    public String getTextMsg() {
        return FTextMsg;
    }
}
