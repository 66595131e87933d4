package com.raltavik.threetv.xmlhandlers;

/**
 * Contains the URL strings for UI.
 */
public class Feeds {
	/**
	 * The page to get all channel list.<br/>
	 * arg1: Language <br/>
	 * arg2: Handset Model <br/>
	 * arg3: Screen Resolution
	 */
	public static final String CATEGORY_LIST = "http://mobile.tv-operator.example/mobiletv/getCategoryList?lang=%s&handset=%s&size=%s";

	/**
	 * The page to get channel list by category.<br/>
	 * arg1: Language <br/>
	 * arg2: Category Id <br/>
	 * arg3: Handset Model <br/>
	 * arg4: Screen Resolution
	 */
	public static final String CATEGORY_BY_ID = "http://mobile.tv-operator.example/mobiletv/getCategoryList?lang=%s&catId=%d&handset=%s&size=%s";

	/**
	 * The page to check the pin thourgh GET parameter "pin".
	 * 
	 * Parameter:<br/>
	 * pin: The pin code.
	 */
	public static final String CHECK_PIN = "https://mobile.tv-operator.example/mobiletv/checkpin?pin=%s";

	/**
	 * The page to get 3G network information.
	 * 
	 * Parameter:<br/>
	 * service=3TV
	 */
	public static final String CHECK_3G_URL = "http://m1.tv-operator.example/iphone_chk_msisdn?service=3TV";

	/**
	 * EPG webpage.<br/>
	 * Parameter:<br/>
	 * arg1: Language <br/>
	 * arg2: Channel Id<br/>
	 * arg3: Date, e.g. 20120208<br/>
	 * arg4: Handset Model<br/>
	 */
	public static final String EPG_LIST = "http://mobile.tv-operator.example/mobiletv/getEPG?lang=%s&cid=%d&date=%s&handset=%s&version=1.0";

	/**
	 * Get Video URL<br/>
	 * Parameter of getVideoUrl:<br/>
	 * Parameter:<br/>
	 * arg1: Language <br/>
	 * arg2: Channel Id<br/>
	 * arg3: Handset Model<br/>
	 */
	public static final String GETVIDEO_BY_CATID = "http://mobile.tv-operator.example/mobiletv/getVideoUrl?lang=%s&cid=%d&handset=%s&version=1.0";

	/**
	 * Get My 3TV<br/>
	 * Parameter:<br/>
	 * arg1: Language <br/>
	 * arg2: Handset Model<br/>
	 */
	public static final String MY3TV_LIST = "http://mobile.tv-operator.example/mobiletv/getMy3tv?lang=%s&handset=%s&version=1.0";

	/**
	 * The page to get the channel subscribed status.
	 */
	public static final String IS_SUBSCRIBED = "http://mobile.tv-operator.example/mobiletv/isSubscribedChannel?lang=%s&cid=%d";
}
