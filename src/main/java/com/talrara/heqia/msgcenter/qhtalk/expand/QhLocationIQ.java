/*
 * Carries a latitude and longitude pair as strings in a query element under the jabber:iq:location
 * namespace, and as a Parcelable. getIQChildElementBuilder writes lat and lon children, and the
 * Provider reads them back by the same names. The parcel holds the sender address followed by both
 * coordinates, in the order CREATOR expects.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QhLocationIQ extends IQ implements Parcelable {

    /**
     * Coordinates are kept as text exactly as given or received; nothing here parses them or
     * checks their range.
     */
    private String Lat;
    private String Lon;

    /**
     * Reads the from address, then latitude, then longitude, matching writeToParcel; the to
     * address is not restored.
     */
    public static final Creator<QhLocationIQ> CREATOR = new Creator<QhLocationIQ>() {
        @Override
        public QhLocationIQ createFromParcel(Parcel in) {
            QhLocationIQ qhLocationIQ = new QhLocationIQ();
            qhLocationIQ.setFrom(in.readString());
            qhLocationIQ.setLat(in.readString());
            qhLocationIQ.setLon(in.readString());
            return qhLocationIQ;
        }

        @Override
        public QhLocationIQ[] newArray(int size) {
            return new QhLocationIQ[size];
        }
    };

    /**
     * Unlike the docshare and icelink queries, this constructor sets no IQ type, so the type stays
     * at the IQ default until a caller sets one.
     */
    public QhLocationIQ() {
        super("query", "jabber:iq:location");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        // Both values are escaped for XML; for example, a latitude of 31.23 gives
        // <lat>31.23</lat>.
        xml.append("<lat>" + StringUtils.escapeForXML(Lat) + "</lat>");
        xml.append("<lon>" + StringUtils.escapeForXML(Lon) + "</lon>");
        return xml;
    }

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public void setLat(String lat) {
        Lat = lat;
    }

    public void setLon(String lon) {
        Lon = lon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFrom());
        dest.writeString(getLat());
        dest.writeString(getLon());
    }

    public static class Provider extends IQProvider<QhLocationIQ> {

        @Override
        public QhLocationIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            QhLocationIQ iq = new QhLocationIQ();

            boolean done = false;
            // Reads until the closing query tag. Tags other than lat and lon are skipped, and a
            // missing one leaves its field null.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("lat")) {
                        iq.setLat(parser.nextText());
                    } else if (parser.getName().equals("lon")) {
                        iq.setLon(parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("query")) {
                        done = true;
                    }
                }
            }

            return iq;
        }
    }

}
