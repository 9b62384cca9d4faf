package de.pelsavia.webapp.mywebapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pelsavia.webapp.fnp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fnp";
  public static final int VERSION_CODE = 10010;
  public static final String VERSION_NAME = "2.2.0";
  public static final String PUSH_NOTIFICATION_SENDERID = "YOUR_SENDER_ID";
  public static final boolean PUSH_NOTIFICATION_SOUND = false;
  public static final boolean SECTION_NAME_ENABLED = false;
  public static final boolean SECTION_NAME_FONT_IS_ENABLED = false;
  public static final boolean ORIENTATION_PORTRAIT_ONLY = false;
  public static final boolean ORIENTATION_LANDSCAPE_ONLY = false;
  public static final boolean BOTTOM_NAVI_CUSTOM_FONT_IS_ENABLED = false;
  public static final boolean IS_CHANGING_PUBLISHER_BADGE_ENABLED = true;
  public static final boolean HAS_DIFFERENT_BADGE_PER_DEVICETYPE = false;
  public static final boolean SZM = false;
  public static final String SZM_OFFER_IDENTIFIER = "OfferIdentifier";
  public static final boolean SZM_DEBUG = true;
  public static final boolean OEWA = false;
  public static final String OEWA_APPLICATION = "ooen_Android";
  public static final String OEWA_SITE_SMARTPHONE = "a1-ooen";
  public static final String OEWA_SITE_TABLET = "a2-ooen";
}
