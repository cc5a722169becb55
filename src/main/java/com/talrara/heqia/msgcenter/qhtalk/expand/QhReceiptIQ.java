/*
 * Defines an IQ in the heqia:iq:received namespace whose query element has no content. The
 * Provider takes the recipient from a to child element, and the parcel carries from, to and the
 * stanza id in that order on both sides.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QhReceiptIQ extends IQ implements android.os.Parcelable {

	public QhReceiptIQ() {
		super("query", "heqia:iq:received");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf)
	{
		// No children are ever written; only the start tag of the query is closed.
		buf.rightAngleBracket();
		return buf;
	}

	public static class Provider extends IQProvider<QhReceiptIQ>
	{
		public Provider() {
			super();	
		}
	
		@Override
		public QhReceiptIQ parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException {
	
			QhReceiptIQ iq = new QhReceiptIQ();			
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					// The recipient is taken from the text of a to child element; any other child
					// is skipped.
					if (parser.getName().equals("to")) {
						iq.setTo(parser.nextText());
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel: from, to, then stanza id.
		dest.writeString(getFrom());
		dest.writeString(getTo());
		dest.writeString(getStanzaId());
	}
	
	public static final Parcelable.Creator<QhReceiptIQ> CREATOR = new Parcelable.Creator<QhReceiptIQ>() {
		
		@Override
		public QhReceiptIQ createFromParcel(Parcel source) {
			QhReceiptIQ qhreceiptiq = new QhReceiptIQ();
			qhreceiptiq.setFrom(source.readString());
			qhreceiptiq.setTo(source.readString());
			qhreceiptiq.setStanzaId(source.readString());
			return qhreceiptiq;
		}

		@Override
		public QhReceiptIQ[] newArray(int size) {
			return new QhReceiptIQ[size];
		}
	};
}
