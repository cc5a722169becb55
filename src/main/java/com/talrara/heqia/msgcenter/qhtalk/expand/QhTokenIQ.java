/*
 * Defines a token IQ in the jabber:iq:token namespace whose only payload is a token string. It is
 * written as an empty query, and the Provider reads the text of a token child into the value that
 * GetValue returns.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * iq:jabber:iq:token
 */
public class QhTokenIQ extends IQ
{
	/**
	 * Null until a token element is parsed or SetValue is called. If several token elements
	 * arrive, the last one is kept.
	 */
	private String FValue = null;
	
	public QhTokenIQ() {
		super("query", "jabber:iq:token");
	}

	public String GetValue() {
		return FValue;
	}

	public void SetValue(String value) {
		FValue = value;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		// The token value is never written out, so an outgoing IQ of this type has an empty query.
		buf.rightAngleBracket();
		return buf;
	}
	
	public static class Provider extends IQProvider<QhTokenIQ>
	{
		public Provider() {
			super();	
		}

		public QhTokenIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			QhTokenIQ iq = new QhTokenIQ();			
			boolean done = false;
			while (!done) {				
				int eventType = parser.next();								
				 if (eventType == XmlPullParser.START_TAG) {
					 if (parser.getName().equals("token")) 											
						 iq.SetValue(parser.nextText());
					}		
				else if (eventType == XmlPullParser.END_TAG)
				{
					// Only the query end tag ends the loop, because nextText has already consumed
					// the token's own end tag.
					if (parser.getName().equals("query")) 
						done = true;
				}					
			}						
			return iq;
		}	
	}
}
