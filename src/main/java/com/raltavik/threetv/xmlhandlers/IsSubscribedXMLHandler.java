/*
 * Asks whether one channel is subscribed and parses the reply into channelsList, whose channel
 * entries carry an id and an issubscribed text. Parsing uses the same two levels as the video
 * handler: the root creates channels objects, and each one's sub-parser collects its <channel>
 * elements. checkIsSubScribed clears the list, calls update, and then reads the flag of the first
 * channel in the first channels entry.
 */
package com.raltavik.threetv.xmlhandlers;

import com.raltavik.threetv.controls.SettingsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IsSubscribedXMLHandler extends GenericXMLHandler {
	private static final long serialVersionUID = 8180988179140107766L;

	public static class channels implements GenericXMLHandlerItem {
		private static final long serialVersionUID = -625942502722201175L;

		public ArrayList<channel> channel = new ArrayList<channel>();

		// Collects the <channel> elements of this <channels> element
		private GenericXMLHandler channelSubParser = new GenericXMLHandler("channels", true) {
			private static final long serialVersionUID = -7170158985485721287L;

			@Override
			public void startDocument() throws SAXException {
				// Binding at each document start sends <channel> items into the list of the
				// channels instance that owns this sub-parser.
				registerItem(channel.class, IsSubscribedXMLHandler.channels.this.channel);
				super.startDocument();
			}

			@Override
			public GenericXMLHandlerItem getNewItem(String localName, Attributes attributes) {
				if (channel.class.getSimpleName().equals(localName)) {
					// A missing or non-numeric id attribute makes parseInt throw.
					return new channel(Integer.parseInt(attributes.getValue("id")));
				} else {
					return null;
				}
			}

			@Override
			public void update() throws Exception {
			}
		};

		@Override
		public GenericXMLHandler getSubParser() {
			return channelSubParser;
		}

		@Override
		public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
		}

		public static class channel implements GenericXMLHandlerItem {
			private static final long serialVersionUID = -7629868343187326806L;

			public String issubscribed;
			public final int id;

			public channel(int id) {
				this.id = id;
			}

			@Override
			public GenericXMLHandler getSubParser() {
				return null;
			}

			@Override
			public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
			}
		}
	}

	public final ArrayList<channels> channelsList = new ArrayList<channels>();

	private final int channelId;

	public IsSubscribedXMLHandler(int channelId) {
		super("ROOT", false);
		this.channelId = channelId;
		registerItem(channels.class, channelsList);
	}

	@Override
	public GenericXMLHandlerItem getNewItem(String localName, Attributes attributes) {
		if (channels.class.getSimpleName().equals(localName)) {
			return new channels();
		} else {
			return null;
		}
	}

	@Override
	public void update() throws Exception {
		// Only the language and the channel id go into this query, so channel 12 gives cid=12.
		super.updateByURL(String.format("http://api.tvprovider.example/mobiletv/isSubscribedChannel?lang=%s&cid=%d", SettingsProvider.LANGUANGE, channelId));
	}

	/**
	 * Returns true only when the first channel's flag upper-cases to "Y", so "y" and "Y" give true
	 * and "N" gives false. An empty reply, a channels entry with no channel, or any exception from
	 * the update or the lookup (printed) gives false.
	 */
	public boolean checkIsSubScribed() {
		boolean result = false;
		// Clearing first keeps a repeated call from reading a first entry left over from an
		// earlier response.
		channelsList.clear();
		try {
			update();

			if (channelsList.size() > 0) {
				if (channelsList.get(0).channel.size() > 0) {
					result = "Y".equals(channelsList.get(0).channel.get(0).issubscribed.toUpperCase());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
