/*
 * Loads the programme guide for one channel and date into channelList. Each <channels> element
 * under <ROOT> becomes a channels record whose sub parser builds channel items from their id
 * attribute, and each <program> tag inside a channel becomes a program entry. Callers must use
 * query, since update always throws.
 */
package com.raltavik.threetv.xmlhandlers;

import android.util.Log;

import com.raltavik.threetv.controls.SettingsProvider;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * EPG Handler
 */
public class EPGXMLHandler extends GenericXMLHandler {
	/** Generated Id */
	private static final long serialVersionUID = -3710954004797563463L;

	@Override
	public GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes) {
		if (channels.class.getSimpleName().equals(tagName)) {
			return new channels();
		}
		return null;
	}

	public static class channels implements GenericXMLHandlerItem {
		public static class channel implements GenericXMLHandlerItem {
			/**
			 * Generated Id
			 */
			private static final long serialVersionUID = 2547311691175146537L;

			/**
			 * Channel id, taken from the "id" attribute
			 */
			public final int id;

			/**
			 * Constructor
			 * 
			 * @param id
			 *            Channel id
			 */
			public channel(int id) {
				this.id = id;
			}

			@Override
			public GenericXMLHandler getSubParser() {
				return null;
			}

			/**
			 * Program.
			 */
			public static class program implements Serializable {
				/**
				 * Sequence Id
				 */
				public final int seq;
				/**
				 * Program Name.
				 */
				public final String name;

				/**
				 * Constructor.
				 * 
				 * @param seq
				 *            Sequence Id
				 * @param name
				 *            Program Name
				 */
				public program(int seq, String name) {
					this.seq = seq;
					this.name = name;
				}

			}

			/**
			 * Program List
			 */
			public ArrayList<program> program = new ArrayList<program>();

			/**
			 * Called by the base endElement because the program field is a list, not a simple
			 * type; the seq attribute and the buffered text become one program, so <program
			 * seq="3">News</program> adds program(3, "News"). A missing seq throws
			 * NumberFormatException, which endElement catches as an IllegalArgumentException and
			 * prints, skipping that entry.
			 */
			@Override
			public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
				program.add(new program(Integer.parseInt(attributes.get("seq")), value));
			}
		}

		/** SubParser for 'channel' tag. */
		private GenericXMLHandler subParser = new GenericXMLHandler("", true) {

			@Override
			public void update() throws Exception {
			}

			@Override
			public GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes) {
				if (channel.class.getSimpleName().equals(tagName)) {
					return new channel(Integer.parseInt(attributes.getValue("id")));
				}
				return null;
			}

			// The channel list is registered here because this anonymous parser is built before
			// that field is initialized; the following super call clears the list unless append
			// mode is on.
			@Override
			public void startDocument() throws SAXException {
				registerItem(channel.class, channel);
				super.startDocument();
			}
		};

		@Override
		public GenericXMLHandler getSubParser() {
			return subParser;
		}

		public ArrayList<channel> channel = new ArrayList<channel>();

		@Override
		public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
		}
	}

	/** Program List */
	public final ArrayList<channels> channelList = new ArrayList<channels>();

	@Override
	public final void update() throws Exception {
		// Blocks the generic reload, since a guide request needs a channel and a date.
		throw new Exception("Use query() instead");
	}

	/**
	 * Query the XML in a different parameters.
	 * 
	 * @param channelId
	 *            Channel Id
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 * @param day
	 *            Day
	 * @throws Exception
	 */
	public void query(int channelId, int year, int month, int day) throws Exception {
		// Emptied here even when append mode is on, so each query holds only its own results.
		channelList.clear();
		// The date is zero-padded to yyyyMMdd, so 2012, 2, 8 gives 20120208.
		final String httpRequestURL = String.format(Feeds.EPG_LIST, SettingsProvider.LANGUANGE, channelId,
				String.format("%04d%02d%02d", year, month, day), SettingsProvider.MODEL);
		Log.d("EPGXMLHandler", httpRequestURL);
		super.updateByURL(httpRequestURL);
	}

	/**
	 * Constructor
	 */
	public EPGXMLHandler() {
		super("ROOT");
		registerItem(channels.class, channelList);
	}
}
