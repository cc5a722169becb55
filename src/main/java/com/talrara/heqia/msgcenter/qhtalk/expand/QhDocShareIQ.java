/*
 * Carries a document-sharing command as a Smack IQ of type set, built on a query element in the
 * jabber:iq:docshare namespace, and lets it pass between Android components as a Parcelable.
 * Outgoing packets are written by getIQChildElementBuilder as short child elements. Incoming ones
 * are rebuilt by the nested Provider from the same element names. Parcels are written by
 * writeToParcel and read by CREATOR, and the two must handle the fields in exactly the same order.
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

public class QhDocShareIQ extends IQ implements Parcelable
{

    /**
     * 行为
     */
    private String Action;

    /// <summary>
    /// 文件Id
    /// </summary>
    private int FileId;

    /// <summary>
    /// 当前页
    /// </summary>
    private int Page;

    /// <summary>
    /// 总页数
    /// </summary>
    private int PageCount;

    /**
     * Free text sent in the l element, escaped for XML; nothing in this class reads or interprets
     * it.
     */
    private String Line;

    /**
     * Text sent in the json element and kept as an opaque string; it is never parsed here.
     */
    private String VoiceJson;

    /**
     * Sent as the literal true or false in the oa element and parcelled as 1 or 0.
     */
    private boolean IsOfferAnswer;


    /**
     * Rebuilds an instance in the order writeToParcel writes: from, to, action, file id, page,
     * page count, line, JSON, then the offer flag. Adding a field means changing both sides
     * together, or every later value shifts into the wrong setter.
     */
    public static final Creator<QhDocShareIQ> CREATOR = new Creator<QhDocShareIQ>() {
        @Override
        public QhDocShareIQ createFromParcel(Parcel in) {
            QhDocShareIQ qhDocShareIQ = new QhDocShareIQ();
            qhDocShareIQ.setFrom(in.readString());
            qhDocShareIQ.setTo(in.readString());
            qhDocShareIQ.setAction(in.readString());
            qhDocShareIQ.setFileId(in.readInt());
            qhDocShareIQ.setPage(in.readInt());
            qhDocShareIQ.setPageCount(in.readInt());
            qhDocShareIQ.setLine(in.readString());
            qhDocShareIQ.setVoiceJson(in.readString());
            // The flag travels as an int, so 1 maps to true and any other value, including 0, maps
            // to false.
            qhDocShareIQ.setOfferAnswer(in.readInt()==1?true:false);
            return qhDocShareIQ;
        }

        @Override
        public QhDocShareIQ[] newArray(int size) {
            return new QhDocShareIQ[size];
        }
    };

    /**
     * Every instance starts as a set IQ on a query element in the docshare namespace, including
     * those built by the parser and by CREATOR.
     */
    public QhDocShareIQ() {
        super("query", "jabber:iq:docshare");
        setType(IQ.Type.set);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAction() {
        return Action;
    }

    public int getFileId() {
        return FileId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        // Closes the opening query tag before the child elements are appended; the IQ supplies the
        // element name and namespace.
        xml.rightAngleBracket();
        xml.append("<a>" + StringUtils.escapeForXML(Action) + "</a>");
        // Numeric fields are appended as decimal text without escaping; for example, FileId 42 and
        // Page 3 give <fid>42</fid><p>3</p>.
        xml.append("<fid>" + FileId + "</fid>");
        xml.append("<p>" + Page + "</p>");
        xml.append("<pc>" + PageCount + "</pc>");

        xml.append("<l>" + StringUtils.escapeForXML(Line) + "</l>");
        xml.append("<json>" + StringUtils.escapeForXML(VoiceJson) + "</json>");
        // String concatenation turns the boolean into true or false, which the Provider reads back
        // with Boolean.parseBoolean.
        xml.append("<oa>" + IsOfferAnswer + "</oa>");
        return xml;
    }

    public String getLine() {
        return Line;
    }

    public int getPage() {
        return Page;
    }

    public int getPageCount() {
        return PageCount;
    }

    public String getVoiceJson() {
        return VoiceJson;
    }

    public boolean isOfferAnswer() {
        return IsOfferAnswer;
    }

    public void setAction(String action) {
        Action = action;
    }

    public void setFileId(int fileId) {
        FileId = fileId;
    }

    public void setLine(String line) {
        Line = line;
    }

    public void setOfferAnswer(boolean offerAnswer) {
        IsOfferAnswer = offerAnswer;
    }

    public void setPage(int page) {
        Page = page;
    }

    public void setPageCount(int pageCount) {
        PageCount = pageCount;
    }

    public void setVoiceJson(String voiceJson) {
        VoiceJson = voiceJson;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFrom());
        dest.writeString(getTo());
        dest.writeString(getAction());
        dest.writeInt(getFileId());
        dest.writeInt(getPage());
        dest.writeInt(getPageCount());
        dest.writeString(getLine());
        dest.writeString(getVoiceJson());
        // Writes the flag as 1 or 0 to match the int that CREATOR reads.
        dest.writeInt(IsOfferAnswer?1:0);
    }

    /**
     * Turns a docshare query element back into a QhDocShareIQ, using the same tag names the
     * builder writes.
     */
    public static class Provider extends IQProvider<QhDocShareIQ> {

        @Override
        public QhDocShareIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            QhDocShareIQ iq = new QhDocShareIQ();

            boolean done = false;
            // Loops over parser events until the closing query tag. Unknown child tags are
            // skipped, and absent ones leave the field defaults: null strings, zero ints and
            // false.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("a")) {
                        iq.setAction(parser.nextText());
                    } else if (parser.getName().equals("fid")) {
                        // Integer.parseInt throws NumberFormatException on empty or non-numeric
                        // text, and that aborts the whole parse.
                        iq.setFileId(Integer.parseInt(parser.nextText()));
                    } else if (parser.getName().equals("p")) {
                        iq.setPage(Integer.parseInt(parser.nextText()));
                    } else if (parser.getName().equals("pc")) {
                        iq.setPageCount(Integer.parseInt(parser.nextText()));
                    } else if (parser.getName().equals("l")) {
                        iq.setLine(parser.nextText());
                    } else if (parser.getName().equals("json")) {
                        iq.setVoiceJson(parser.nextText());
                    } else if (parser.getName().equals("oa")) {
                        // parseBoolean returns true only for the text true, in any case; any other
                        // text becomes false.
                        iq.setOfferAnswer(Boolean.parseBoolean(parser.nextText()));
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
