package com.raltavik.threetv.xmlhandlers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generic XML Handler
 */
public abstract class GenericXMLHandler extends DefaultHandler implements Parcelable, Serializable {

	/** Generated Id */
	private static final long serialVersionUID = 4579087110485417937L;

	/**
	 * Item contract: public fields whose names match child tags are filled by reflection.
	 */
	public static interface GenericXMLHandlerItem extends Serializable {
		/**
		 * Return the sub parser of this extra level XML. Return null if there
		 * is no more children.
		 * 
		 */
		public GenericXMLHandler getSubParser();

		/**
		 * Set the value to the field. Override this if
		 * IsSupportedType(Class) does not contain this type of
		 * fieldName.getType().
		 * 
		 */
		public void setValue(Field fieldName, Object object, String value, Hashtable<String, String> attributes);
	}

	/**
	 * An Attributes object with no entries. getLength is 0, so a copy loop over it adds nothing,
	 * and the value lookups return null.
	 */
	static final class EmptyAttrib implements Attributes {

		@Override
		public int getIndex(String qName) {
			return 0;
		}

		@Override
		public int getIndex(String uri, String localName) {
			return 0;
		}

		@Override
		public int getLength() {
			return 0;
		}

		@Override
		public String getLocalName(int index) {
			return null;
		}

		@Override
		public String getQName(int index) {
			return null;
		}

		@Override
		public String getType(int index) {
			return null;
		}

		@Override
		public String getType(String qName) {
			return null;
		}

		@Override
		public String getType(String uri, String localName) {
			return null;
		}

		@Override
		public String getURI(int index) {
			return null;
		}

		@Override
		public String getValue(int index) {
			return null;
		}

		@Override
		public String getValue(String qName) {
			return null;
		}

		@Override
		public String getValue(String uri, String localName) {
			return null;
		}

	}

	/**
	 * Parser Stage Definition
	 */
	protected enum ParserStage {
		/** The parser stage is unknown. */
		Unknown,
		/** Document processing */
		Document,
		/** Item processing */
		Item,
		/** Item Value processing */
		ItemValue,
		/** SubParser processing */
		SubParser
	}

	/**
	 * Checks if the field is supported to update with the value. This method
	 * does not provide value settings, run reflection outsides if you want to
	 * implement this.
	 * 
	 * @param cls
	 *            The Class to be checked. Null is unsupported.
	 * @return true if the type is supported
	 */
	protected boolean IsSupportedType(Class cls) {
		// These are the types that startElement treats as plain values.
		return cls != null
				&& (cls.equals(int.class) || cls.equals(short.class) || cls.equals(float.class)
						|| cls.equals(double.class) || cls.equals(String.class) || cls.equals(boolean.class) || cls
							.equals(long.class));
	}

	/** Current Stage */
	protected ParserStage currentStage = ParserStage.Unknown;

	/** Stage a sub parser is set to when an item starts */
	protected ParserStage defaultSubParserStage = ParserStage.Document;

	/** Current Item */
	protected GenericXMLHandlerItem currentItem;

	/** Current SubParser */
	protected volatile GenericXMLHandler currentSubParser = null;

	/** Item Value buffer */
	protected volatile String itemBuffer = null;

	/** Current Field; parse state only, and a Field can't be serialized */
	protected transient volatile Field currentField = null;

	/** Current Atributes */
	final Hashtable<String, String> currentAttributes;

	/** Current Item Fields; parse state only, and a Field can't be serialized */
	final transient Hashtable<String, Field> currentItemFields;
	/**
	 * Registration of String tagName -> ArrayList. see registerItem().
	 */
	final Hashtable<String, ArrayList> itemListTable;

	/**
	 * Registration of String tagName -> Class. see registerItem().
	 */
	final Hashtable<String, Class<GenericXMLHandlerItem>> classListTable;
	/** Specifies the document tag ID */
	protected final String documentTag;

	/** Specifies that Document Tag is a part of item, subparser feature only. */
	protected final boolean documentTagAsItem;

	/**
	 * Constructor
	 * 
	 * @param documentTag
	 *            Document Tag Id
	 * @param documentTagAsItem
	 *            Specifies that Does not described in documentTag field will be
	 *            allowed, and the document tag is a part of child parser.
	 */
	protected GenericXMLHandler(String documentTag, boolean documentTagAsItem) {
		// A null documentTag is accepted only when the first item tag also opens the document.
		if (!documentTagAsItem && documentTag == null) {
			throw new NullPointerException("documentTag");
		}
		this.documentTag = documentTag;
		this.itemListTable = new Hashtable<String, ArrayList>();
		this.classListTable = new Hashtable<String, Class<GenericXMLHandlerItem>>();
		this.currentItemFields = new Hashtable<String, Field>();
		this.currentAttributes = new Hashtable<String, String>();
		this.documentTagAsItem = documentTagAsItem;
	}

	/**
	 * Default Constructor
	 * 
	 * @param documentTag
	 *            Document Tag ID
	 */
	protected GenericXMLHandler(String documentTag) {
		this(documentTag, false);
	}

	/**
	 * Default Constructor with reflection
	 * 
	 * @param documentClass
	 *            Document Class
	 */
	protected GenericXMLHandler(Class documentClass) {
		this(documentClass.getSimpleName(), false);
	}

	/**
	 * Register the object associated with a item via reflection.
	 * 
	 * @param classItem
	 *            Item class, require implementation of getSubParser() method.
	 * @param list
	 *            ArrayList to be stored as. The ArrayList must support List
	 *            compatible.
	 */
	@SuppressWarnings("unchecked")
	protected void registerItem(@SuppressWarnings("rawtypes") Class classItem, ArrayList list) {
		// The key is the simple name, so a second class with the same simple name replaces the
		// first.
		final String className = classItem.getSimpleName();
		classListTable.put(className, classItem);
		itemListTable.put(className, list);
	}

	/**
	 * Get the list by the tag name, if not exists then create one
	 * 
	 * @param itemTagName
	 *            Tag Name for the item stored.
	 * @return the list for the tag name
	 */
	protected ArrayList<GenericXMLHandlerItem> getList(String itemTagName) {
		// An unregistered tag name gets a fresh list, and later startDocument calls clear it like
		// the others.
		ArrayList<GenericXMLHandlerItem> result = itemListTable.get(itemTagName);
		if (result == null) {
			result = new ArrayList<GenericXMLHandlerItem>();
			itemListTable.put(itemTagName, result);
		}
		return result;
	}

	/**
	 * Start Parsing the data thru URL
	 * 
	 * @param httpURL
	 *            The URL location of the XML file. GET URL is allowed if
	 *            supported.
	 */
	protected final synchronized void updateByURL(String httpURL) throws Exception {
		// Synchronized because all parse state lives in instance fields, so only one parse per
		// handler can run at a time.
		URL url;
		url = new URL(httpURL);
		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		/* Report local names, as Android's parser does; the handlers match on them. */
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Apply this handler as the ContentHandler of the XML-Reader */
		xr.setContentHandler(GenericXMLHandler.this);

		/* Parse the xml-data from our URL. */
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		try {
			xr.parse(new InputSource(is));
		} finally {
			// Closed even when parsing throws.
			is.close();
		}

	}

	/**
	 * Characters
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (currentStage == ParserStage.ItemValue && itemBuffer != null) {
			// SAX may split one text node across several calls, so the chunks are appended. The
			// buffer starts as "" so the first chunk is not added to null.
			itemBuffer += String.copyValueOf(ch, start, length);
		} else if (currentStage == ParserStage.SubParser && currentItem != null && currentSubParser != null) {
			currentSubParser.characters(ch, start, length);
		}
	}

	/**
	 * End Element
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// The closing tag names a known field, so the collected text is converted to that field's
		// type.
		if (currentStage == ParserStage.ItemValue && currentItemFields.containsKey(localName)) {
			try {
				// Set the Field Value
				Field field = currentItemFields.get(localName);
				if (field.getType() == String.class) {
					field.set(currentItem, itemBuffer);
				} else if (field.getType() == int.class) {
					// Non-numeric text throws NumberFormatException, an IllegalArgumentException,
					// which is caught below; the field keeps its previous value.
					int val = Integer.parseInt(itemBuffer);
					field.setInt(currentItem, val);
				} else if (field.getType() == long.class) {
					long val = Long.parseLong(itemBuffer);
					field.setLong(currentItem, val);
				} else if (field.getType() == float.class) {
					float val = Float.parseFloat(itemBuffer);
					field.setFloat(currentItem, val);
				} else if (field.getType() == double.class) {
					double val = Double.parseDouble(itemBuffer);
					field.setDouble(currentItem, val);
				} else if (field.getType() == boolean.class) {
					boolean val = Boolean.parseBoolean(itemBuffer);
					field.setBoolean(currentItem, val);
				} else {
					// Any other type, such as a list, is left to the item's own setValue together
					// with the tag's attributes.
					currentItem.setValue(field, currentItem, itemBuffer, currentAttributes);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// Attributes are kept only for the duration of one value element.
			currentAttributes.clear();
			currentStage = ParserStage.Item;
			currentField = null;
			itemBuffer = null;
		} else if (currentStage == ParserStage.ItemValue) {
			currentStage = ParserStage.Item;
			currentField = null;
			itemBuffer = null;
		} else if (currentStage == ParserStage.Item && currentItem != null
				&& currentItem.getClass().getSimpleName().equals(localName)) {
			currentStage = ParserStage.Document;

			// The subparser is reset to Unknown so that the next item starts it afresh.
			if (currentSubParser != null) {
				currentSubParser.endDocument();
				currentSubParser.currentStage = ParserStage.Unknown;
				currentSubParser = null;
			}
			getList(localName).add(currentItem);
			currentItem = null;
		} else if (currentStage == ParserStage.SubParser && currentItem != null && currentSubParser != null) {
			// The subparser returns to Document after closing its own item, and the parent then
			// resumes reading its item's fields.
			currentSubParser.endElement(uri, localName, qName);
			if (currentSubParser.currentStage == ParserStage.Document) {
				currentStage = ParserStage.Item;
			}
		} else if (currentStage == ParserStage.Document && documentTag.equals(localName)) {
			currentStage = ParserStage.Unknown;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// Document as ITEM, presently for sub XML only.
			if (currentStage == ParserStage.Unknown && documentTagAsItem && classListTable.containsKey(localName)) {
				currentStage = ParserStage.Document;

			}

			// Start Document
			if (currentStage == ParserStage.Unknown && documentTag.equals(localName)) {
				currentStage = ParserStage.Document;

				currentItem = null;
				// Start Item
			} else if (currentStage == ParserStage.Document && classListTable.containsKey(localName)) {
				currentStage = ParserStage.Item;
				// getNewItem must return an object for every registered tag. With null, the
				// getClass call below throws, and the catch prints it.
				currentItem = getNewItem(localName, attributes);

				{
					// Only public fields are visible, keyed by field name, which is also the child
					// tag name.
					Field[] fields = currentItem.getClass().getFields();
					currentItemFields.clear();
					for (int n = 0; n < fields.length; n++) {
						Field field = fields[n];
						currentItemFields.put(field.getName(), field);
					}
				}
				itemBuffer = null;
				currentField = null;
				if (currentItem.getSubParser() != null) {

					currentSubParser = currentItem.getSubParser();
					currentSubParser.startDocument();
					// startDocument first clears the subparser's lists. Setting the stage
					// afterwards lets the subparser start an item directly on its tag.
					currentSubParser.currentStage = defaultSubParserStage;
				}
			} else if (currentStage == ParserStage.Item && currentItemFields.containsKey(localName)
					&& (IsSupportedType(currentItemFields.get(localName).getType()) || currentSubParser == null)) {
				// Start Value
				// Run to here to run by the known field
				currentStage = ParserStage.ItemValue;
				// Reached for a known child of a type the base sets, or for any known child when
				// the item has no subparser.
				currentField = currentItemFields.get(localName);
				final int attribCount = attributes.getLength();
				for (int n = 0; n < attribCount; n++) {
					currentAttributes.put(attributes.getLocalName(n), attributes.getValue(n));
				}
				itemBuffer = "";

			} else if (currentItem != null && currentSubParser != null) {
				// Runs to here if unknown field
				currentStage = ParserStage.SubParser;
				// Any other element inside an item that has a subparser is forwarded to it,
				// including the subparser's own item tags.
				currentSubParser.startElement(uri, localName, qName, attributes);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Create a new item
	 * 
	 * @param tagName
	 *            Tag name of the item
	 * @param attributes
	 *            Attributes of the item tag
	 * @return the new item, or null if the tag is not an item
	 */
	public abstract GenericXMLHandlerItem getNewItem(String tagName, Attributes attributes);

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Unless appending, every registered list is emptied at the start of each parse, so an
		// update replaces earlier results.
		if (!getAppendRecrods()) {
			for (ArrayList list : itemListTable.values()) {
				list.clear();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole handler, including its lists, is written. Transient Field data is left out.
		dest.writeSerializable(this);
	}

	/** Whether records are appended instead of cleared on update */
	private volatile boolean appendRecords = false;

	/**
	 * Set whether clear records when updating
	 * 
	 * @param append
	 *            true if append instead of clear, false if overwrite
	 */
	public final void setAppendRecords(boolean append) {
		appendRecords = append;
	}

	/**
	 * Return the value if the parser is going to append records instead of
	 * clear on next update.
	 * 
	 * @return true if records are appended
	 */
	public final boolean getAppendRecrods() {
		return appendRecords;
	}

	/**
	 * Reload the data of the handler.
	 */
	public abstract void update() throws Exception;
}
