/*
 * Carries an ICE link call action, such as an offer, a cancel or a signalling step, as a set IQ in
 * the jabber:iq:icelink namespace, and as a Parcelable for passing between Android components. The
 * action enum travels by its constant name in both the XML and the parcel, and it is restored with
 * valueOf. The Provider parses incoming XML and getIQChildElementBuilder writes outgoing XML.
 * writeToParcel and CREATOR must agree on field order.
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

public class QhIceLinkIQ extends IQ implements Parcelable {

    /**
     * 行为
     */
    private IceLinkActionType action;

    /**
     * 原因
     **/
    private String reason;

    /**
     * Sent in the oa element as true or false and parcelled as the same two strings.
     */
    private boolean isOfferAnwser;

    /**
     * json数据
     */
    private String jsonData;

    /**
     * Reads the from address, action name, reason, offer flag and JSON in the order writeToParcel
     * writes them. The to address is not part of the parcel, so restored instances carry none.
     */
    public static final Creator<QhIceLinkIQ> CREATOR = new Creator<QhIceLinkIQ>() {
        @Override
        public QhIceLinkIQ createFromParcel(Parcel in) {
            QhIceLinkIQ qhLocationIQ = new QhIceLinkIQ();
            qhLocationIQ.setFrom(in.readString());
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            qhLocationIQ.setAction(IceLinkActionType.valueOf(in.readString()));
            qhLocationIQ.setReason(in.readString());
            // The flag is parcelled as a string, so anything but exactly true reads back as false.
            qhLocationIQ.setIsOfferAnwser(in.readString().equals("true")?true:false);
            qhLocationIQ.setJsonData(in.readString());
            return qhLocationIQ;
        }

        @Override
        public QhIceLinkIQ[] newArray(int size) {
            return new QhIceLinkIQ[size];
        }
    };

    public QhIceLinkIQ() {
        super("query", "jabber:iq:icelink");
        setType(IQ.Type.set);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public IceLinkActionType getAction() {
        return action;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Writes the constant name, so AudioOffer gives <a>AudioOffer</a>. The action must be set
        // first, because calling toString on null throws.
        xml.append("<a>" + action.toString() + "</a>");
        xml.append("<r>" + StringUtils.escapeForXML(reason) + "</r>");
        xml.append("<oa>" + isOfferAnwser + "</oa>");
        xml.append("<json>" + StringUtils.escapeForXML(jsonData) + "</json>");
        return xml;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getReason() {
        return reason;
    }

    public boolean isOfferAnwser() {
        return isOfferAnwser;
    }

    public void setAction(IceLinkActionType action) {
        this.action = action;
    }

    public void setIsOfferAnwser(boolean isOfferAnwser) {
        this.isOfferAnwser = isOfferAnwser;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFrom());
        // Like the XML builder, this needs a non-null action.
        dest.writeString(getAction().toString());
        dest.writeString(getReason());
        dest.writeString(isOfferAnwser == true ? "true" : "false");
        dest.writeString(getJsonData());
    }

    public static class Provider extends IQProvider<QhIceLinkIQ> {

        @Override
        public QhIceLinkIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            QhIceLinkIQ iq = new QhIceLinkIQ();

            boolean done = false;
            // Reads child events until the closing query tag, ignoring tags other than a, r, oa
            // and json.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("a")) {
                        // The element text must match a constant name exactly, case included, or
                        // valueOf throws and the parse fails.
                        iq.setAction(IceLinkActionType.valueOf(parser.nextText()));
                    } else if (parser.getName().equals("r")) {
                        iq.setReason(parser.nextText());
                    } else if (parser.getName().equals("oa")) {
                        // Boolean.valueOf treats only the text true, in any case, as true.
                        iq.setIsOfferAnwser(Boolean.valueOf(parser.nextText()));
                    } else if (parser.getName().equals("json")) {
                        iq.setJsonData(parser.nextText());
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
