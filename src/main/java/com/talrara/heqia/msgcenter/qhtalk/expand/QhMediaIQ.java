/*
 * Carries one chat item (text, image, file, voice, location or share) as a custom IQ in the
 * jabber:iq:media namespace, and moves it between XML, Gson and Android parcels. Outgoing,
 * getIQChildElementBuilder writes only the child elements that belong to the current mediatype, or
 * a single receipt acknowledgement when requestReceipts is set. Incoming, the nested Provider
 * reads the identity and type attributes of the query element, then copies every known child
 * element into the matching field whatever the mediatype. writeToParcel and CREATOR must keep the
 * same field order, since a parcel holds values by position only.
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

/**
 * Instances are built in three ways: by the Provider from XML, by CREATOR from a parcel, or by a
 * caller through the setters. A plain new instance has every field null, including the send type,
 * until something sets them.
 */
public class QhMediaIQ extends IQ implements android.os.Parcelable { // 混合消息
	
	@Expose // 混合消息类型
	private String mediatype;
	
	@Expose // 文本消息主体
	private String message;

	@Expose // 文件和语音消息的链接
	private String link;

	@Expose // 文件名称或分享列表标题
	private String name;

	@Expose // 文件大小
	private String size;

	@Expose // 文件后缀名
	private String extension;

	@Expose // 时间
	private String time;

	@Expose // 会话编号
	private String session;

	@Expose // 位置纬度
	private String lat;

	@Expose // 位置经度
	private String lon;

	@Expose // 分享列表编号
	private String id;

	@Expose // 分享列表图标
	private String icon;

	@Expose // 分享列表内容标题
	private String title;

	@Expose // 分享列表内容
	private String content;

	@Expose // 分享列表内容图片
	private String image;

	@Expose // 分享列表内容参数
	private String args;
	
	@Expose// 发送的类型 Group Normal
	private SendType type;
	
	@Expose
	private String identity;
	
	/**
	 * get the sending type,one to one or group
	 * @return
	 */
	public SendType getSendType() {
		return type;
	}

	/**
	 * sending type
	 * @param type
	 */
	public void setSendType(SendType type) {
		this.type = type;
	}

	/**
	 * Whether the receipts are requested.
	 */
	private boolean requestReceipts;

	public QhMediaIQ() {
		// The IQ is written as a query element in the jabber:iq:media namespace, and the
		// Provider's loop ends at the end tag named query.
		super("query", "jabber:iq:media");
	}

	public String getMediatype() {
		return mediatype;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getExtension() {
		return extension;
	}

	public String getTime() {
		return time;
	}

	public String getSession() {
		return session;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getArgs() {
		return args;
	}

	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	/**
	 * @return the identity
	 */
	public String getIdentity() {
		return identity;
	}

	/**
	 * @param identity the identity to set
	 */
	public void setIdentity(String identity) {
		this.identity = identity;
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

	/**
	 * null and "" are returned unchanged. Anything else is HTML-escaped so that field text cannot
	 * break the XML built by hand below. For example, a<b becomes a&lt;b.
	 */
	private static String encode(String value) {
		return TextUtils.isEmpty(value) ? value : TextUtils.htmlEncode(value);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder buf) {
		// Closes the query start tag so that the elements below become its content.
		buf.rightAngleBracket();

		// When receipts are requested, none of the media fields are written; the body is only an
		// acknowledgement carrying this stanza's id, for example <received
		// xmlns='urn:xmpp:receipts' id='abc'/>.
		if (requestReceipts) {
			String id = getStanzaId();

			buf.append("<received xmlns='urn:xmpp:receipts' id='" + encode(id) + "'/>");
		} else {
			// From here on, mediatype must be non-null, because it is compared with equals. A
			// value outside the six names below produces only the mediatype and time elements.
			buf.append("<mediatype>" + encode(mediatype) + "</mediatype>");
			buf.append("<time>" + encode(time) + "</time>");
			// Image and File write the same four elements: link, name, size and extension. A null
			// field is appended as the text null, since encode passes null through unchanged.
			if (mediatype.equals("Image") || mediatype.equals("File")) {
				buf.append("<link>" + encode(link) + "</link>");
				buf.append("<name>" + encode(name) + "</name>");
				buf.append("<size>" + encode(size) + "</size>");
				buf.append("<extension>" + encode(extension) + "</extension>");
			} else if (mediatype.equals("Voice")) {
				buf.append("<link>" + encode(link) + "</link>");
				buf.append("<size>" + encode(size) + "</size>");
			} else if (mediatype.equals("Text")) {
				buf.append("<msg>" + encode(message) + "</msg>");
			} else if (mediatype.equals("Location")) {
				buf.append("<msg>" + encode(message) + "</msg>");
				buf.append("<lat>" + encode(lat) + "</lat>");
				buf.append("<lon>" + encode(lon) + "</lon>");
			} else if (mediatype.equals("Share")) {
				buf.append("<name>" + encode(name) + "</name>");
				// This id is the share-list id field; the local id above exists only inside the
				// receipt branch.
				buf.append("<id>" + encode(id) + "</id>");
				buf.append("<icon>" + encode(icon) + "</icon>");
				buf.append("<title>" + encode(title) + "</title>");
				buf.append("<content>" + encode(content) + "</content>");
				buf.append("<image>" + encode(image) + "</image>");
				buf.append("<args>" + encode(args) + "</args>");
			}
		}
		return buf;
	}

	public static class Provider extends IQProvider<QhMediaIQ> {
		public Provider() {
			super();	
		}
	
		@Override
		public QhMediaIQ parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException {
	
			QhMediaIQ iq = new QhMediaIQ();
			
			// Attributes are read before the loop, while the parser still sits on the query start
			// tag it was handed. A missing identity leaves the field null.
			String _identity = parser.getAttributeValue("", "identity");
			if(_identity!=null)
			{
				iq.setIdentity(_identity);
			}
			
			String _type = parser.getAttributeValue("", "type");
			// Any value other than exactly GroupChat, including a missing attribute, becomes
			// Normal.
			if(_type!=null && _type.equals("GroupChat"))
			{
				iq.setSendType(SendType.GroupChat);
			}
			else
			{
				iq.setSendType(SendType.Normal);
			}
			
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {

					// Each nextText call returns the element's text and moves past its end tag, so
					// only the query end tag below can stop the loop. Fields are stored whatever
					// the mediatype says, and a repeated element overwrites the earlier value.
					if (parser.getName().equals("mediatype")) {
						iq.setMediatype(parser.nextText());
					} else if (parser.getName().equals("msg")) {
						iq.setMessage(parser.nextText());
					} else if (parser.getName().equals("link")) {
						iq.setLink(parser.nextText());
					} else if (parser.getName().equals("name")) {
						iq.setName(parser.nextText());
					} else if (parser.getName().equals("size")) {
						iq.setSize(parser.nextText());
					} else if (parser.getName().equals("extension")) {
						iq.setExtension(parser.nextText());
					} else if (parser.getName().equals("time")) {
						iq.setTime(parser.nextText());
					} else if (parser.getName().equals("lat")) {
						iq.setLat(parser.nextText());
					} else if (parser.getName().equals("lon")) {
						iq.setLon(parser.nextText());
					} else if (parser.getName().equals("id")) {
						iq.setId(parser.nextText());
					} else if (parser.getName().equals("icon")) {
						iq.setIcon(parser.nextText());
					} else if (parser.getName().equals("title")) {
						iq.setTitle(parser.nextText());
					} else if (parser.getName().equals("content")) {
						iq.setContent(parser.nextText());
					} else if (parser.getName().equals("image")) {
						iq.setImage(parser.nextText());
					} else if (parser.getName().equals("args")) {
						iq.setArgs(parser.nextText());
					} else if (parser.getName().equals("request")
							&& parser.getNamespace().equals(
									"urn:xmpp:receipts")) {
						// A request element in the receipts namespace only sets this flag; its
						// content is not read.
						iq.setRequestReceipts(true);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
	
					// End tags of elements that are not recognised are passed over; only the query
					// end tag finishes the IQ.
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
		// The write order must match createFromParcel read for read: to, from, 16 field strings,
		// the send type as an int, then identity. requestReceipts and the stanza id are not
		// written, so they come back as false and unset.
		dest.writeString(getTo());
		dest.writeString(getFrom());
		dest.writeString(mediatype);
		dest.writeString(message);
		dest.writeString(link);
		dest.writeString(name);
		dest.writeString(size);
		dest.writeString(extension);
		dest.writeString(time);
		dest.writeString(session);
		dest.writeString(lat);
		dest.writeString(lon);
		dest.writeString(id);
		dest.writeString(icon);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(image);
		dest.writeString(args);
		// GroupChat is stored as 1. Normal and a null type are both stored as 0, so a null type is
		// restored as Normal.
		dest.writeInt(type==SendType.GroupChat?1:0);
		dest.writeString(identity);
	}
	
	public static final Parcelable.Creator<QhMediaIQ> CREATOR = new Parcelable.Creator<QhMediaIQ>() {
		
		@Override
		public QhMediaIQ createFromParcel(Parcel source) {
			QhMediaIQ mediaiq = new QhMediaIQ();
			mediaiq.setTo(source.readString());
			mediaiq.setFrom(source.readString());
			mediaiq.setMediatype(source.readString());
			mediaiq.setMessage(source.readString());
			mediaiq.setLink(source.readString());
			mediaiq.setName(source.readString());
			mediaiq.setSize(source.readString());
			mediaiq.setExtension(source.readString());
			mediaiq.setTime(source.readString());
			mediaiq.setSession(source.readString());
			mediaiq.setLat(source.readString());
			mediaiq.setLon(source.readString());
			mediaiq.setId(source.readString());
			mediaiq.setIcon(source.readString());
			mediaiq.setTitle(source.readString());
			mediaiq.setContent(source.readString());
			mediaiq.setImage(source.readString());
			mediaiq.setArgs(source.readString());
			int type = source.readInt();
			// Any value other than 1 restores Normal, which matches the 0 written for Normal and
			// for null.
			mediaiq.setSendType(type == 1?SendType.GroupChat:SendType.Normal);
			mediaiq.setIdentity(source.readString());
			return mediaiq;
		}
		
		@Override
		public QhMediaIQ[] newArray(int size) {
			return new QhMediaIQ[size];
		}
	};
}
