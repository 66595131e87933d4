/*
 * Sends a pin code to the check-pin feed and collects each <checkpin> element under <ROOT> as a
 * checkpin record. Its result and pin fields are filled by reflection from same-named child tags.
 */
package com.raltavik.threetv.xmlhandlers;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Check Password
 */
public class CheckPasswordXMLHandler extends GenericXMLHandler {
	/** Generated Id */
	private static final long serialVersionUID = -5332131332481816496L;

	/**
	 * checkpin
	 */
	public class checkpin implements GenericXMLHandlerItem {
		/**
		 * Generated Id
		 */
		private static final long serialVersionUID = -3241326386971873895L;
		/**
		 * Result
		 */
		public String result;
		/**
		 * Pin number
		 */
		public String pin;

		@Override
		public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes) {
		}

		@Override
		public GenericXMLHandler getSubParser() {
			return null;
		}
	}

	/** List */
	public final ArrayList<checkpin> checkPinResults = new ArrayList<checkpin>();

	private final String pinCode;

	@Override
	public GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes) {
		// checkpin is an inner class, so each new item is tied to this handler instance.
		if (checkpin.class.getSimpleName().equals(tagName)) {
			return new checkpin();
		}
		return null;
	}

	/**
	 * Parsing clears checkPinResults first unless append mode is on; a null pin reaches
	 * String.format as null and becomes the literal text null in the query.
	 */
	@Override
	public void update() throws Exception {
		// The pin is encoded so it cannot alter the query string
		super.updateByURL(String.format(Feeds.CHECK_PIN,
				pinCode == null ? null : URLEncoder.encode(pinCode, "UTF-8")));
	}

	/**
	 * Constructor
	 * 
	 * @param pinCode
	 *            Pin code.
	 */
	public CheckPasswordXMLHandler(String pinCode) {
		super("ROOT");
		this.pinCode = pinCode;
		registerItem(checkpin.class, checkPinResults);
	}
}
