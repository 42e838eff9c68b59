// Stand-in for the Huawei scan kit: com.huawei.hms.ml.scan.HmsScan with the nested types
// MainActivity reads. The kit decodes on the device camera; this stand-in takes the decoded
// text and its barcode type and hands content parsing on to ZXing's ResultParser.
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One scan result: the original text, its display form and the content parsed by its form. */
public class HmsScan implements Parcelable {
    // Barcode types (the scanType a result was read as).
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int EAN13_SCAN_TYPE = 128;

    // Content forms, numbered as MainActivity's switch reads them.
    public static final int ARTICLE_NUMBER_FORM = 1001;
    public static final int EMAIL_CONTENT_FORM = 1002;
    public static final int TEL_PHONE_NUMBER_FORM = 1003;
    public static final int PURE_TEXT_FORM = 1004;
    public static final int SMS_FORM = 1005;
    public static final int URL_FORM = 1006;
    public static final int WIFI_CONNECT_INFO_FORM = 1007;
    public static final int EVENT_INFO_FORM = 1008;
    public static final int CONTACT_DETAIL_FORM = 1009;
    public static final int LOCATION_COORDINATE_FORM = 1011;

    private final String originalValue;
    private final int scanType;
    private int scanTypeForm;
    private String showResult;
    public LinkUrl linkUrl;
    private EmailContent emailContent;
    private WiFiConnectionInfo wiFiConnectionInfo;
    private EventInfo eventInfo;
    private ContactDetail contactDetail;
    private LocationCoordinate locationCoordinate;

    public HmsScan(String originalValue, int scanType) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        // Unlike the kit, which classifies content with its own decoder, the form here is whatever
        // ZXing's ResultParser makes of the text. Only EAN13_SCAN_TYPE is passed to ZXing as
        // EAN_13; every other scanType is passed as QR_CODE. ZXing types that have no case below,
        // such as plain text or VIN, all land on PURE_TEXT_FORM.
        BarcodeFormat format = scanType == EAN13_SCAN_TYPE ? BarcodeFormat.EAN_13 : BarcodeFormat.QR_CODE;
        ParsedResult parsed = ResultParser.parseResult(new Result(originalValue, null, null, format));
        showResult = parsed.getDisplayResult();
        switch (parsed.getType()) {
            case PRODUCT:
            case ISBN:
                scanTypeForm = ARTICLE_NUMBER_FORM;
                break;
            case EMAIL_ADDRESS: {
                EmailAddressParsedResult mail = (EmailAddressParsedResult) parsed;
                scanTypeForm = EMAIL_CONTENT_FORM;
                emailContent = new EmailContent(first(mail.getTos()), mail.getSubject(), mail.getBody());
                break;
            }
            case TEL:
                scanTypeForm = TEL_PHONE_NUMBER_FORM;
                break;
            case SMS:
                scanTypeForm = SMS_FORM;
                break;
            case URI: {
                URIParsedResult uri = (URIParsedResult) parsed;
                scanTypeForm = URL_FORM;
                showResult = uri.getURI();
                linkUrl = new LinkUrl(uri.getURI());
                break;
            }
            case WIFI: {
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                String type = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
                int mode = type.startsWith("WEP") ? WiFiConnectionInfo.WEP_MODE_TYPE
                        : type.startsWith("WPA") || type.startsWith("SAE") ? WiFiConnectionInfo.WPA_MODE_TYPE
                        : WiFiConnectionInfo.NO_PASSWORD_MODE_TYPE;
                scanTypeForm = WIFI_CONNECT_INFO_FORM;
                wiFiConnectionInfo = new WiFiConnectionInfo(wifi.getSsid(), wifi.getPassword(), mode);
                break;
            }
            case CALENDAR: {
                CalendarParsedResult event = (CalendarParsedResult) parsed;
                EventTime begin = EventTime.parse(line(originalValue, "DTSTART"));
                EventTime close = EventTime.parse(line(originalValue, "DTEND"));
                scanTypeForm = EVENT_INFO_FORM;
                eventInfo = new EventInfo(event.getSummary(), event.getDescription(), event.getLocation(),
                        event.getOrganizer(), line(originalValue, "STATUS"), begin, close == null ? begin : close);
                break;
            }
            case ADDRESSBOOK:
                scanTypeForm = CONTACT_DETAIL_FORM;
                contactDetail = new ContactDetail((AddressBookParsedResult) parsed);
                break;
            case GEO:
                scanTypeForm = LOCATION_COORDINATE_FORM;
                locationCoordinate = new LocationCoordinate(((GeoParsedResult) parsed).getLatitude(),
                        ((GeoParsedResult) parsed).getLongitude());
                break;
            default:
                scanTypeForm = PURE_TEXT_FORM;
        }
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanTypeForm() {
        return scanTypeForm;
    }

    public String getShowResult() {
        return showResult;
    }

    public EmailContent getEmailContent() {
        return emailContent;
    }

    public WiFiConnectionInfo getWiFiConnectionInfo() {
        return wiFiConnectionInfo;
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public ContactDetail getContactDetail() {
        return contactDetail;
    }

    public LocationCoordinate getLocationCoordinate() {
        return locationCoordinate;
    }

    private static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    /** The value of a vEvent line such as "DTSTART;TZID=x:20240315T100000", or null. */
    private static String line(String raw, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + "(?:;[^:\\r\\n]*)?:([^\\r\\n]*)").matcher(raw);
        return m.find() ? m.group(1).trim() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeInt(scanType);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readInt());
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };

    public static class LinkUrl {
        public final String linkvalue;

        LinkUrl(String linkvalue) {
            this.linkvalue = linkvalue == null ? "" : linkvalue;
        }

        public String getLinkValue() {
            return linkvalue;
        }
    }

    public static class EmailContent {
        public final String addressInfo;
        public final String subjectInfo;
        public final String bodyInfo;

        EmailContent(String addressInfo, String subjectInfo, String bodyInfo) {
            this.addressInfo = addressInfo;
            this.subjectInfo = subjectInfo;
            this.bodyInfo = bodyInfo;
        }

        public String getAddressInfo() {
            return addressInfo;
        }

        public String getSubjectInfo() {
            return subjectInfo;
        }

        public String getBodyInfo() {
            return bodyInfo;
        }
    }

    public static class WiFiConnectionInfo {
        public static final int NO_PASSWORD_MODE_TYPE = 0;
        public static final int WEP_MODE_TYPE = 1;
        public static final int WPA_MODE_TYPE = 2;

        private final String ssidNumber;
        private final String password;
        private final int cipherMode;

        WiFiConnectionInfo(String ssidNumber, String password, int cipherMode) {
            this.ssidNumber = ssidNumber;
            this.password = password;
            this.cipherMode = cipherMode;
        }

        public String getSsidNumber() {
            return ssidNumber;
        }

        public String getPassword() {
            return password;
        }

        public int getCipherMode() {
            return cipherMode;
        }
    }

    /** A date and time as written in the code: month 1-12; hours/minutes/seconds -1 when absent. */
    public static class EventTime {
        public int year;
        public int month;
        public int day;
        public int hours;
        public int minutes;
        public int seconds;
        public boolean isUTCTime;
        public String originalValue;

        /** Parses "yyyyMMdd[THHmmss][Z]"; null when the value is missing or too short. */
        static EventTime parse(String value) {
            if (value == null || value.length() < 8) {
                return null;
            }
            EventTime time = new EventTime();
            time.originalValue = value;
            time.year = Integer.parseInt(value.substring(0, 4));
            time.month = Integer.parseInt(value.substring(4, 6));
            time.day = Integer.parseInt(value.substring(6, 8));
            boolean hasTime = value.length() >= 15 && value.charAt(8) == 'T';
            time.hours = hasTime ? Integer.parseInt(value.substring(9, 11)) : -1;
            time.minutes = hasTime ? Integer.parseInt(value.substring(11, 13)) : -1;
            time.seconds = hasTime ? Integer.parseInt(value.substring(13, 15)) : -1;
            time.isUTCTime = value.endsWith("Z");
            return time;
        }
    }

    public static class EventInfo {
        private final String theme;
        private final String abstractInfo;
        private final String placeInfo;
        private final String sponsor;
        private final String condition;
        private final EventTime beginTime;
        private final EventTime closeTime;

        EventInfo(String theme, String abstractInfo, String placeInfo, String sponsor, String condition,
                  EventTime beginTime, EventTime closeTime) {
            this.theme = theme;
            this.abstractInfo = abstractInfo;
            this.placeInfo = placeInfo;
            this.sponsor = sponsor;
            this.condition = condition;
            this.beginTime = beginTime;
            this.closeTime = closeTime;
        }

        public String getTheme() {
            return theme;
        }

        public String getAbstractInfo() {
            return abstractInfo;
        }

        public String getPlaceInfo() {
            return placeInfo;
        }

        public String getSponsor() {
            return sponsor;
        }

        public String getCondition() {
            return condition;
        }

        public EventTime getBeginTime() {
            return beginTime;
        }

        public EventTime getCloseTime() {
            return closeTime;
        }
    }

    public static class PeopleName {
        private final String fullName;

        PeopleName(String fullName) {
            this.fullName = fullName;
        }

        public String getFullName() {
            return fullName;
        }
    }

    public static class AddressInfo {
        public final String[] addressDetails;

        AddressInfo(String[] addressDetails) {
            this.addressDetails = addressDetails;
        }
    }

    /** useType is numbered as the landing page reads it: 0 other, 1 office, 2 home, 3 fax, 4 mobile. */
    public static class TelPhoneNumber {
        public final int useType;
        public final String telPhoneNumber;

        TelPhoneNumber(int useType, String telPhoneNumber) {
            this.useType = useType;
            this.telPhoneNumber = telPhoneNumber;
        }
    }

    /** A business card; its lists are empty, never null, when the card has none. */
    public static class ContactDetail {
        private final PeopleName peopleName;
        private final String company;
        private final String title;
        public final AddressInfo[] addressesInfos;
        public final EmailContent[] eMailContents;
        public final TelPhoneNumber[] telPhoneNumbers;
        public final String[] contactLinks;

        ContactDetail(AddressBookParsedResult card) {
            String[] names = card.getNames();
            peopleName = names != null && names.length > 0 ? new PeopleName(names[0]) : null;
            company = card.getOrg();
            title = card.getTitle();
            contactLinks = orEmpty(card.getURLs());
            String[] addresses = orEmpty(card.getAddresses());
            addressesInfos = new AddressInfo[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                addressesInfos[i] = new AddressInfo(addresses[i].split("\n"));
            }
            String[] mails = orEmpty(card.getEmails());
            eMailContents = new EmailContent[mails.length];
            for (int i = 0; i < mails.length; i++) {
                eMailContents[i] = new EmailContent(mails[i], null, null);
            }
            String[] numbers = orEmpty(card.getPhoneNumbers());
            String[] types = card.getPhoneTypes();
            telPhoneNumbers = new TelPhoneNumber[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                String type = types != null && i < types.length && types[i] != null ? types[i].toUpperCase() : "";
                int useType = type.contains("FAX") ? 3 : type.contains("CELL") || type.contains("MOBILE") ? 4
                        : type.contains("WORK") ? 1 : type.contains("HOME") ? 2 : 0;
                telPhoneNumbers[i] = new TelPhoneNumber(useType, numbers[i]);
            }
        }

        public PeopleName getPeopleName() {
            return peopleName;
        }

        public String getCompany() {
            return company;
        }

        public String getTitle() {
            return title;
        }

        public List<AddressInfo> getAddressesInfos() {
            return Arrays.asList(addressesInfos);
        }

        public List<EmailContent> getEmailContents() {
            return Arrays.asList(eMailContents);
        }

        public List<TelPhoneNumber> getTelPhoneNumbers() {
            return Arrays.asList(telPhoneNumbers);
        }

        public String[] getContactLinks() {
            return contactLinks;
        }
    }

    public static class LocationCoordinate {
        private final double latitude;
        private final double longitude;

        LocationCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
