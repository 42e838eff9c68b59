// Stand-in for Google Play services vision: com.google.android.gms.vision.barcode.Barcode.
// Own code written from the app's callers; BarcodeDetector fills it from ZXing's decoding and
// content parsing. Constant values are those of the published API reference.
package com.google.android.gms.vision.barcode;

/** One recognized barcode: its raw and display value and the parsed content for its type. */
public class Barcode {
    /** setBarcodeFormats(ALL_FORMATS) looks for every supported format. */
    public static final int ALL_FORMATS = 0;

    // valueFormat: what the content is.
    public static final int CONTACT_INFO = 1;
    public static final int EMAIL = 2;
    public static final int ISBN = 3;
    public static final int PHONE = 4;
    public static final int PRODUCT = 5;
    public static final int SMS = 6;
    public static final int TEXT = 7;
    public static final int URL = 8;
    public static final int WIFI = 9;
    public static final int GEO = 10;
    public static final int CALENDAR_EVENT = 11;

    /**
     * Holds the Play services format bit, such as 256 for QR_CODE, though this class lacks those
     * named constants.
     */
    public int format;
    public int valueFormat;
    public String rawValue;
    public String displayValue;
    public ContactInfo contactInfo;
    public Email email;
    public GeoPoint geoPoint;
    public CalendarEvent calendarEvent;
    /**
     * Unlike the Play services class there are no phone, sms, url or cornerPoints fields, so
     * phone, SMS and URL codes carry only rawValue and displayValue, and no position is kept.
     */
    public WiFi wifi;

    public static class PersonName {
        public String formattedName;
    }

    public static class Phone {
        public static final int UNKNOWN = 0;
        public static final int WORK = 1;
        public static final int HOME = 2;
        public static final int FAX = 3;
        public static final int MOBILE = 4;

        public int type;
        public String number;
    }

    public static class Email {
        public static final int UNKNOWN = 0;
        public static final int WORK = 1;
        public static final int HOME = 2;

        public int type;
        public String address;
        public String subject;
        public String body;
    }

    public static class Address {
        public int type;
        public String[] addressLines;
    }

    public static class ContactInfo {
        public PersonName name;
        public String organization;
        public String title;
        public Phone[] phones;
        public Email[] emails;
        public String[] urls;
        public Address[] addresses;
    }

    public static class GeoPoint {
        public double lat;
        public double lng;
    }

    /** A date and time as written in the code: month 1-12; hours/minutes/seconds -1 when absent. */
    public static class CalendarDateTime {
        public int year;
        public int month;
        public int day;
        public int hours;
        public int minutes;
        public int seconds;
        public boolean isUtc;
        public String rawValue;
    }

    public static class CalendarEvent {
        public String summary;
        public String description;
        public String location;
        public String organizer;
        public String status;
        public CalendarDateTime start;
        public CalendarDateTime end;
    }

    public static class WiFi {
        public static final int OPEN = 1;
        public static final int WPA = 2;
        public static final int WEP = 3;

        public String ssid;
        public String password;
        public int encryptionType;
    }
}
