/*
 * Fetches a channel listing and parses it into channelsList, where each channel carries an id, a
 * seq and text fields such as name, icon and trailer. As in the other handlers, the root creates a
 * channels object for each <channels> element, and that object's sub-parser fills its own list
 * with <channel> entries. Channel entries compare equal by id alone.
 */
package com.raltavik.threetv.xmlhandlers;

import com.raltavik.threetv.controls.SettingsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class My3tvXMLHandler extends GenericXMLHandler {
	private static final long serialVersionUID = 6896295218096327069L;

	public static class channels implements GenericXMLHandlerItem {
		private static final long serialVersionUID = 8899359027276258838L;

		public ArrayList<channel> channel = new ArrayList<channel>();

		// Collects the <channel> elements of this <channels> element
		private GenericXMLHandler channelSubParser = new GenericXMLHandler("channels", true) {
			private static final long serialVersionUID = -7170158985485721287L;

			@Override
			public void startDocument() throws SAXException {
				registerItem(channel.class, My3tvXMLHandler.channels.this.channel);
				super.startDocument();
			}

			@Override
			public GenericXMLHandlerItem getNewItem(String localName, Attributes attributes) {
				if (channel.class.getSimpleName().equals(localName)) {
					// Both id and seq must be integer attributes, because either one missing or
					// non-numeric makes parseInt throw.
					return new channel(Integer.parseInt(attributes.getValue("id")), Integer.parseInt(attributes.getValue("seq")));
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
			private static final long serialVersionUID = -7767616412988724864L;

			public String hasepg, icon, name, rollerText, tnc, trailer, warning;
			public final int id, seq;

			public channel(int id, int seq) {
				this.id = id;
				this.seq = seq;
			}

			@Override
			public int hashCode() {
				return id + 31;
			}

			/**
			 * Two entries with the same id but a different seq or name are equal, so contains,
			 * indexOf or remove on a list match by id.
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				channel other = (channel) obj;
				if (id != other.id)
					return false;
				return true;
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

	/**
	 * The four-letter text "null", not a null reference.
	 */
	public static final String NULL = "null";

	public final ArrayList<channels> channelsList = new ArrayList<channels>();

	public My3tvXMLHandler() {
		super("ROOT", false);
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
		// The query carries only the language and the handset, with no channel id.
		super.updateByURL(String.format("http://api.tvprovider.example/mobiletv/getMy3tv?lang=%s&handset=%s&version=1.0", SettingsProvider.LANGUANGE,
				SettingsProvider.MODEL));

	}
}
