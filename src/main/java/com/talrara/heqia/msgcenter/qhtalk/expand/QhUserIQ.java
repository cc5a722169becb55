/*
 * Carries a user's nickname, head and sign as a custom IQ whose child element is query in
 * namespace jabber:iq:qhuser. When sending, getIQChildElementBuilder writes one child element for
 * each field that is set. When receiving, the nested Provider walks the XML and fills the same
 * fields through the setters. A field whose element is absent stays null in both directions, so a
 * parsed IQ serialises back to the same children.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QhUserIQ extends IQ {

    /**
     * All three fields start as null, which means the element is left out when serialising; an
     * empty string is still written as an element.
     */
    private String NickName = null;
    private String Head = null;
    private String Sign = null;

    public QhUserIQ() {
        super("query", "jabber:iq:qhuser");
    }

    public String getHead() {
        return Head;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag so the children below are nested inside it; with every
        // field null the result is an empty query element.
        xml.rightAngleBracket();
        // 昵称
        if (NickName != null) {
            xml.element("nickname", NickName);
        }
        // 头像
        if (Head != null) {
            xml.element("head", Head);
        }
        // 签名
        if (Sign != null) {
            xml.element("sign", Sign);
        }
        return xml;
    }

    public String getNickName() {
        return NickName;
    }

    public String getSign() {
        return Sign;
    }

    public void setHead(String head) {
        this.Head = head;
    }

    public void setNickName(String nickName) {
        this.NickName = nickName;
    }

    public void setSign(String sign) {
        this.Sign = sign;
    }

    public static class Provider extends IQProvider<QhUserIQ> {

        @Override
        public QhUserIQ parse(XmlPullParser parser, int initialDepth)
                throws IOException, XmlPullParserException {

            QhUserIQ iq = new QhUserIQ();
            // 标志解析否结束
            boolean done = false;

            // Reads events until an end tag named query. The nickname, head and sign elements give
            // their text through nextText. Any other start tag is passed over, and so is its text,
            // because only these three names are matched and only the query end tag stops the
            // loop.
            while (done == false) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("nickname")) {
                        iq.setNickName(parser.nextText());
                    } else if (parser.getName().equals("head")) {
                        iq.setHead(parser.nextText());
                    } else if (parser.getName().equals("sign")) {
                        iq.setSign(parser.nextText());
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
