/*
 * Models a chat-room IQ in the jabber:iq:qhmuc namespace that holds an action, a room name, a
 * result and a list of member jids. Outgoing, getIQChildElementBuilder writes the text fields that
 * are non-empty and then an Items wrapper built from each Item's own XML. Incoming, the Provider
 * collects the same text fields and turns each item end tag into an Item holding the jid read most
 * recently.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * iq:ChatRoom
 */
public class QhMucIQ extends IQ implements android.os.Parcelable
{	
		/**
		 * Defaults to Query, so a new instance sends an action element unless setAction is given
		 * null or an empty string.
		 */
		private String Action = "Query";
		private String Name = null;
		private String Result = null;
		/**
		 * Final, kept in insertion order, and returned as is by getItems, so callers can change
		 * the list in place.
		 */
		private final List<Item> items = new LinkedList<Item>();
	
		public QhMucIQ()
		{
			super("query", "jabber:iq:qhmuc" );
		}
		
		public String getAction()
		{
			return this.Action;
		}

		public void setAction(String action)
		{
			this.Action = action;
		}
		
		public String getName()
		{
			return this.Name;
		}

		public void setName(String jidname)
		{
			this.Name = jidname;
		}
		
		public String getResult()
		{
			return this.Result;
		}

		public void setResult(String result)
		{
			this.Result = result;
		}
		
		private static String encode(String value)
		{
			return TextUtils.isEmpty(value) ? value : TextUtils.htmlEncode(value);
		}
		
		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
			buf.rightAngleBracket();

			// Each text element is written only when its field is non-null and non-empty;
			// otherwise it is left out entirely.
			if ( (Action != null) && (!Action.equals("")) ) 
				buf.append("<action>" + encode(Action) + "</action>");
			
			if ( (Name != null) && (!Name.equals("")) )
				buf.append("<name>" + encode(Name) + "</name>");
			
			if ( (Result != null) && (!Result.equals("")) )
				buf.append("<result>" + encode(Result) + "</result>");
			
			// The Items wrapper is always written, even with no items, which gives
			// <Items></Items>. Each item is appended in list order.
			XmlStringBuilder ItemsBuf =  new XmlStringBuilder();
			ItemsBuf.halfOpenElement("Items");
			ItemsBuf.rightAngleBracket();
		    for (Item item: items)
		    {
		    	ItemsBuf.append(item.toXML());
		    }
		    ItemsBuf.closeElement("Items");
		    buf.append(ItemsBuf);
		    
			return buf;
		}
		
		public static class Provider extends IQProvider<QhMucIQ> {			
			public Provider() {
				super();	
			}

			public QhMucIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				QhMucIQ iq = new QhMucIQ();			
				boolean done = false;
				// jid is not cleared after an item is built, so an item without its own jid
				// element reuses the previous one. Before any jid has been read it is the empty
				// string.
				String jid = "";
				
				while (!done) {				
					int eventType = parser.next();								
					 if (eventType == XmlPullParser.START_TAG) {
						
						 if (parser.getName().equals("action")) 											
							 iq.setAction(parser.nextText());					
						else if (parser.getName().equals("name")) 							
							 iq.setName(parser.nextText());	
						else if (parser.getName().equals("result")) 							
							 iq.setResult(parser.nextText());				
						else if (parser.getName().equals("jid")) 							
							jid = parser.nextText();				
					}										
					else if (eventType == XmlPullParser.END_TAG)					
						if (parser.getName().equals("item")) {
							// Items are built on the item end tag, by which point their jid child
							// has already been read.
							Item item = new Item();
							item.setJid(jid);
							iq.addItem(item);
						}
						else if (parser.getName().equals("query")) 										
							 done = true;
				}						
				return iq;
			}
		}
		
		public List<Item> getItems()
		{
			return items;
		}
		public void addItem(Item item) 
		{
			items.add(item);
		}
		
		public static class Item 
		{	
			private String Jid;
			
			public Item() {
				
			}
			public Item(String jid) 
			{
				Jid = jid;
			}
	
			public String getJid() 
			{
				return Jid;
			}
			
			public void setJid(String jid)
			{
				Jid = jid;
			}
	
			/**
			 * Each item carries its own namespace attribute, jabber:iq:qhmucjid, and one jid
			 * element. A null Jid is written as the text null, because encode returns null
			 * unchanged.
			 */
			public XmlStringBuilder  toXML() 
			{
				XmlStringBuilder buf = new XmlStringBuilder ();
				buf.halfOpenElement("item"); 
				buf.attribute("xmlns", "jabber:iq:qhmucjid");
				buf.rightAngleBracket();
						
				buf.append("<jid>" + encode(Jid) + "</jid>");
				
				buf.closeElement("item");
				return buf;
			}
	
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		public final static Parcelable.Creator<QhMucIQ> CREATOR = new Parcelable.Creator<QhMucIQ>()
		{

		@Override
		public QhMucIQ createFromParcel(Parcel source)
		{
			return null;
		}

			@Override
			public QhMucIQ[] newArray(int size)
			{
				return new QhMucIQ[size];
			}
		};
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}
}
