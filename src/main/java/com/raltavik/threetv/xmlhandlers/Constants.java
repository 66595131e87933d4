package com.raltavik.threetv.xmlhandlers;

/**
 * Constants
 */
public class Constants {
	/**
	 * Language of English
	 */
	public static final String LANG_ENG = "en_US";

	/**
	 * Language of Chinese
	 */
	public static final String LANG_CHT = "zh_TW";

	/**
	 * Handset Model
	 */
	public static final String HANDSET_MODEL_GALAXY_TAB = "SGH-GalaxyTab";
}
