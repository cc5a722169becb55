/*
 * Models a push notification IQ in the jabber:iq:push namespace. The Provider fills subject,
 * title, content, params and protocol from child elements and records a receipt request;
 * getIQChildElementBuilder writes nothing but the matching acknowledgement when that flag is set.
 * The class keeps its own to field behind overridden getTo and setTo, and passes it, the stanza id
 * and the text fields through parcels in one fixed order.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QhPushIQ extends IQ implements android.os.Parcelable {
	@Expose
	private String subject; // 消息推送
	@Expose
	private String title; // 消息标题
	@Expose
	private String content; // 消息内容
	@Expose
	private String params; // 消息参数
	@Expose
	private String protocol; // 解析协议
	@Expose
	private String pushId; // 推送编号
	@Expose
	private String time; // 推送时间
	/**
	 * Backs the overridden getTo and setTo, so any call to either on this instance reads or writes
	 * this field.
	 */
	@Expose
	private String to;

	/**
	 * Whether the receipts are requested.
	 */
	private boolean requestReceipts;

	public QhPushIQ() {
		super("query", "jabber:iq:push");
	}

	public String getSubject()
	{
		return subject;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getParams() {
		return params;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPushId() {
		return pushId;
	}

	public String getTime() {
		return time;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Returns true if the receipts are requested.
	 * 
	 * @return true if the receipts are requested.
	 */
	public boolean isRequestReceipts() {
		return requestReceipts;
	}

	/**
	 * Sets whether the receipts are requested.
	 * 
	 * @param requestReceipts
	 *            The state of requestReceipts.
	 */
	public void setRequestReceipts(boolean requestReceipts) {
		this.requestReceipts = requestReceipts;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder buf) {
		buf.rightAngleBracket();

		// Without a receipt request the query element is written with no children. The stanza id
		// is passed to htmlEncode only when it is non-empty.
		if (requestReceipts) {
			String id = getStanzaId();

			buf.append("<received xmlns='urn:xmpp:receipts' id='"
					+ (TextUtils.isEmpty(id) ? id : TextUtils.htmlEncode(id)) + "'/>");
		}
		return buf;
	}

	public static class Provider extends IQProvider<QhPushIQ> {
		public Provider() {
			super();
		}

		@Override
		public QhPushIQ parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException {

			QhPushIQ iq = new QhPushIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {

					// Only these five fields and the receipt flag come from XML. pushId and time
					// are filled only through their setters or from a parcel.
					if (parser.getName().equals("subject")) {
						iq.setSubject(parser.nextText());
					} 
					else
						if (parser.getName().equals("title")) {
						iq.setTitle(parser.nextText());
					} else if (parser.getName().equals("content")) {
						iq.setContent(parser.nextText());
					} else if (parser.getName().equals("params")) {
						iq.setParams(parser.nextText());
					} else if (parser.getName().equals("protocol")) {
						iq.setProtocol(parser.nextText());
					} else if (parser.getName().equals("request")
							&& parser.getNamespace().equals("urn:xmpp:receipts")) {
						iq.setRequestReceipts(true);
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
		// The order must match createFromParcel: stanza id, protocol, subject, title, content,
		// params, pushId, time, to. requestReceipts is not carried, so it is false after
		// unparcelling.
		dest.writeString(getStanzaId());
		dest.writeString(protocol);
		dest.writeString(subject);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(params);
		dest.writeString(pushId);
		dest.writeString(time);
		dest.writeString(to);
	}

	public static final Parcelable.Creator<QhPushIQ> CREATOR = new Parcelable.Creator<QhPushIQ>() {

		@Override
		public QhPushIQ createFromParcel(Parcel source) {
			QhPushIQ pushiq = new QhPushIQ();
			pushiq.setStanzaId(source.readString());
			pushiq.setProtocol(source.readString());
			pushiq.setSubject(source.readString());
			pushiq.setTitle(source.readString());
			pushiq.setContent(source.readString());
			pushiq.setParams(source.readString());
			pushiq.setPushId(source.readString());
			pushiq.setTime(source.readString());
			// This goes through the overridden setTo, so it fills the class's own to field.
			pushiq.setTo(source.readString());
			return pushiq;
		}

		@Override
		public QhPushIQ[] newArray(int size) {
			return new QhPushIQ[size];
		}
	};

	@Override
	public String getTo() {
		return to;
	}

	@Override
	public void setTo(String to) {
		this.to = to;
	}
}
