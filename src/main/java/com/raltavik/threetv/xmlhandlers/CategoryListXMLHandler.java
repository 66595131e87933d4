/*
 * Fetches the category feed over HTTP and fills channelsList with one channels record per
 * <channels> element inside <ROOT>. The base SAX handler creates the channels item, then passes
 * its nested tags to that item's sub parser. That sub parser builds channel objects from their id
 * attribute and sets their public fields by reflection from same-named child tags.
 */
package com.raltavik.threetv.xmlhandlers;

import com.raltavik.threetv.controls.SettingsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * CategoryList handler, load lists of channel information.
 */
public class CategoryListXMLHandler extends GenericXMLHandler {
	/** Generated Id */
	private static final long serialVersionUID = 6896295218096327069L;

	public static final String NULL = "null";

	@Override
	public GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes) {
		if (channels.class.getSimpleName().equals(tagName)) {
			return new channels();
		}
		return null;
	}

	public static class channels implements GenericXMLHandlerItem {
		/**
		 * Generated Id
		 */
		private static final long serialVersionUID = 8899359027276258838L;

		public static class channel implements GenericXMLHandlerItem {
			/**
			 * Generated Id
			 */
			private static final long serialVersionUID = -7767616412988724864L;

			/** Channel Id, taken from the "id" attribute */
			public final int id;

			/**
			 * Constructor
			 * 
			 * @param id
			 *            Channel Id, taken from the "id" attribute.
			 */
			public channel(int id) {
				this.id = id;
			}

			/** Sequence Number */
			public int seq;

			/** Category */
			public String category;

			/** Channel Name */
			public String name;

			/** Image URL */
			public String image;

			/** Display Icon URL */
			public String icon;

			/** Is Subscribed */
			public String issubscribed;

			/** Subscription Price */
			public String cost;

			/** Has EPG */
			public String hasepg;

			/** Channel Description */
			public String description;

			/** Term and Condition */
			public String tnc;

			/** Roller Text */
			public String rollertext;

			/** Trailer */
			public String trailer;

			/** Subscription Page */
			public String subscriptionpage;

			/** Coming Soon */
			public String iscomingsoon;

			/**
			 * Equality and hash use only id; for id 5 the hash is 31 * 1 + 5 = 36.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + id;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				channel other = (channel) obj;
				if (id != other.id) {
					return false;
				}
				return true;
			}

			@Override
			public GenericXMLHandler getSubParser() {

				// A null sub parser makes channel a leaf whose child tags set its fields directly,
				// with seq parsed as an int.
				return null;
			}

			@Override
			public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
			}
		}

		/** SubParser for 'channel' tag */
		private GenericXMLHandler channelSubParser = new GenericXMLHandler("channels", true) {

			/**
			 * Generated ID
			 */
			private static final long serialVersionUID = -7170158985485721287L;

			// Registered here, not when this parser is built, because this anonymous parser is
			// created before the channel field below is initialized; super.startDocument then
			// clears that list unless append mode is on.
			@Override
			public void startDocument() throws SAXException {
				registerItem(channel.class, channel);
				super.startDocument();
			}

			@Override
			public GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes) {
				if (channel.class.getSimpleName().equals(tagName)) {
					// A missing or non-numeric id makes parseInt throw NumberFormatException,
					// which the base startElement catches and prints.
					return new channel(Integer.parseInt(attributes.getValue("id")));
				}
				return null;
			}

			@Override
			public void update() throws Exception {
			}
		};

		@Override
		public GenericXMLHandler getSubParser() {
			// A non-null sub parser makes the base handler route channel tags, whose list field is
			// not a simple type, to this parser.
			return channelSubParser;
		}

		/** Channel List */
		public ArrayList<channel> channel = new ArrayList<channel>();

		@Override
		public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
		}
	}

	/** Channel List */
	public final ArrayList<channels> channelsList = new ArrayList<channels>();

	@Override
	public void update() throws Exception {
		// Language, model and screen size fill the placeholders in that order; the parse empties
		// channelsList first unless append mode is on.
		super.updateByURL(String.format(Feeds.CATEGORY_LIST, SettingsProvider.LANGUANGE, SettingsProvider.MODEL,
				SettingsProvider.SCREENSIZE));
	}

	/**
	 * Update CategoryList
	 * 
	 * @param catId
	 *            Category Id
	 * @throws Exception
	 */
	public void update(int catId) throws Exception {
		// catId fills the numeric placeholder to request one category.
		super.updateByURL(String.format(Feeds.CATEGORY_BY_ID, SettingsProvider.LANGUANGE, catId,
				SettingsProvider.MODEL, SettingsProvider.SCREENSIZE));
	}

	/**
	 * Constructor.
	 */
	public CategoryListXMLHandler() {
		super("ROOT");
		// Without this binding, <channels> tags would be ignored and nothing would reach
		// channelsList.
		registerItem(channels.class, channelsList);
	}
}
