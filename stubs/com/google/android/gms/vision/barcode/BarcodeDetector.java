// Stand-in for Google Play services vision: com.google.android.gms.vision.barcode.BarcodeDetector.
// The real detector lives in Google Play services; this one hands decoding on to ZXing core
// (MultiFormatReader) and content parsing on to ZXing's ResultParser, and fills Barcode from them.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds barcodes in a frame. Each distinct raw value keeps one tracking id for the detector's
 * life, so a code held in front of the camera is the same item frame after frame.
 */
public class BarcodeDetector extends Detector<Barcode> {
    /** ZXing formats in the bit order of the vision format constants (1 << index). */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Map<String, Integer> trackingIds = new HashMap<>();

    private BarcodeDetector(int formats) {
        // Decoding goes to ZXing with TRY_HARDER, not to the native detector Play services uses.
        // Each set bit of formats picks the ZXing format at that index, so 288 (bits 5 and 8)
        // allows only EAN_13 and QR_CODE.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // With ALL_FORMATS no POSSIBLE_FORMATS hint is set, so ZXing also tries formats outside
        // FORMATS, such as RSS-14 or MaxiCode, which the Play services detector does not offer;
        // toBarcode leaves format at 0 for those.
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> wanted = new ArrayList<>();
            for (int i = 0; i < FORMATS.length; i++) {
                if ((formats & (1 << i)) != 0) {
                    wanted.add(FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        }
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata meta = frame.getMetadata();
        LuminanceSource source;
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[meta.getWidth() * meta.getHeight()];
            bitmap.getPixels(pixels, 0, meta.getWidth(), 0, 0, meta.getWidth(), meta.getHeight());
            source = new RGBLuminanceSource(meta.getWidth(), meta.getHeight(), pixels);
        } else {
            // NV21 and the other camera formats start with the full-size luminance plane.
            ByteBuffer data = frame.getGrayscaleImageData();
            byte[] bytes = new byte[meta.getWidth() * meta.getHeight()];
            ByteBuffer copy = data.duplicate();
            copy.rewind();
            copy.get(bytes);
            source = new PlanarYUVLuminanceSource(bytes, meta.getWidth(), meta.getHeight(), 0, 0,
                    meta.getWidth(), meta.getHeight(), false);
        }
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        for (Result result : results) {
            Integer id = trackingIds.get(result.getText());
            if (id == null) {
                id = trackingIds.size();
                trackingIds.put(result.getText(), id);
            }
            barcodes.put(id, toBarcode(result));
        }
        return barcodes;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == result.getBarcodeFormat()) {
                barcode.format = 1 << i;
            }
        }
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.rawValue = result.getText();
        barcode.displayValue = parsed.getDisplayResult();
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                barcode.valueFormat = Barcode.CONTACT_INFO;
                barcode.contactInfo = toContactInfo((AddressBookParsedResult) parsed);
                break;
            case EMAIL_ADDRESS: {
                EmailAddressParsedResult mail = (EmailAddressParsedResult) parsed;
                barcode.valueFormat = Barcode.EMAIL;
                barcode.email = new Barcode.Email();
                barcode.email.address = first(mail.getTos());
                barcode.email.subject = mail.getSubject();
                barcode.email.body = mail.getBody();
                break;
            }
            case URI:
                barcode.valueFormat = Barcode.URL;
                barcode.displayValue = ((URIParsedResult) parsed).getURI();
                break;
            case GEO:
                barcode.valueFormat = Barcode.GEO;
                barcode.geoPoint = new Barcode.GeoPoint();
                barcode.geoPoint.lat = ((GeoParsedResult) parsed).getLatitude();
                barcode.geoPoint.lng = ((GeoParsedResult) parsed).getLongitude();
                break;
            case CALENDAR:
                barcode.valueFormat = Barcode.CALENDAR_EVENT;
                barcode.calendarEvent = toCalendarEvent((CalendarParsedResult) parsed, barcode.rawValue);
                break;
            case WIFI: {
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                barcode.valueFormat = Barcode.WIFI;
                barcode.wifi = new Barcode.WiFi();
                barcode.wifi.ssid = wifi.getSsid();
                barcode.wifi.password = wifi.getPassword();
                String type = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
                barcode.wifi.encryptionType = type.startsWith("WEP") ? Barcode.WiFi.WEP
                        : type.startsWith("WPA") || type.startsWith("SAE") ? Barcode.WiFi.WPA : Barcode.WiFi.OPEN;
                break;
            }
            case PRODUCT:
                barcode.valueFormat = Barcode.PRODUCT;
                break;
            case ISBN:
                barcode.valueFormat = Barcode.ISBN;
                break;
            case TEL:
                barcode.valueFormat = Barcode.PHONE;
                break;
            case SMS:
                barcode.valueFormat = Barcode.SMS;
                break;
            default:
                barcode.valueFormat = Barcode.TEXT;
        }
        return barcode;
    }

    private static Barcode.ContactInfo toContactInfo(AddressBookParsedResult card) {
        Barcode.ContactInfo info = new Barcode.ContactInfo();
        if (card.getNames() != null && card.getNames().length > 0) {
            info.name = new Barcode.PersonName();
            info.name.formattedName = card.getNames()[0];
        }
        info.organization = card.getOrg();
        info.title = card.getTitle();
        info.urls = card.getURLs();
        String[] numbers = card.getPhoneNumbers();
        if (numbers != null) {
            info.phones = new Barcode.Phone[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                info.phones[i] = new Barcode.Phone();
                info.phones[i].number = numbers[i];
                String type = typeAt(card.getPhoneTypes(), i);
                info.phones[i].type = type.contains("FAX") ? Barcode.Phone.FAX
                        : type.contains("CELL") || type.contains("MOBILE") ? Barcode.Phone.MOBILE
                        : type.contains("WORK") ? Barcode.Phone.WORK
                        : type.contains("HOME") ? Barcode.Phone.HOME : Barcode.Phone.UNKNOWN;
            }
        }
        String[] mails = card.getEmails();
        if (mails != null) {
            info.emails = new Barcode.Email[mails.length];
            for (int i = 0; i < mails.length; i++) {
                info.emails[i] = new Barcode.Email();
                info.emails[i].address = mails[i];
                info.emails[i].type = placeType(typeAt(card.getEmailTypes(), i));
            }
        }
        String[] addresses = card.getAddresses();
        if (addresses != null) {
            info.addresses = new Barcode.Address[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                info.addresses[i] = new Barcode.Address();
                info.addresses[i].addressLines = addresses[i].split("\n");
                info.addresses[i].type = placeType(typeAt(card.getAddressTypes(), i));
            }
        }
        return info;
    }

    private static Barcode.CalendarEvent toCalendarEvent(CalendarParsedResult event, String raw) {
        Barcode.CalendarEvent calendarEvent = new Barcode.CalendarEvent();
        calendarEvent.summary = event.getSummary();
        calendarEvent.description = event.getDescription();
        calendarEvent.location = event.getLocation();
        calendarEvent.organizer = event.getOrganizer();
        calendarEvent.status = field(raw, "STATUS");
        calendarEvent.start = toDateTime(field(raw, "DTSTART"));
        String end = field(raw, "DTEND");
        calendarEvent.end = end == null ? calendarEvent.start : toDateTime(end);
        return calendarEvent;
    }

    /** The value of a vEvent line such as "DTSTART;TZID=x:20240315T100000", or null. */
    private static String field(String raw, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + "(?:;[^:\\r\\n]*)?:([^\\r\\n]*)").matcher(raw);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Parses "yyyyMMdd[THHmmss][Z]" as written: month 1-12, missing time parts -1. */
    private static Barcode.CalendarDateTime toDateTime(String value) {
        if (value == null || value.length() < 8) {
            return null;
        }
        Barcode.CalendarDateTime dateTime = new Barcode.CalendarDateTime();
        dateTime.rawValue = value;
        dateTime.year = Integer.parseInt(value.substring(0, 4));
        dateTime.month = Integer.parseInt(value.substring(4, 6));
        dateTime.day = Integer.parseInt(value.substring(6, 8));
        boolean hasTime = value.length() >= 15 && value.charAt(8) == 'T';
        dateTime.hours = hasTime ? Integer.parseInt(value.substring(9, 11)) : -1;
        dateTime.minutes = hasTime ? Integer.parseInt(value.substring(11, 13)) : -1;
        dateTime.seconds = hasTime ? Integer.parseInt(value.substring(13, 15)) : -1;
        dateTime.isUtc = value.endsWith("Z");
        return dateTime;
    }

    private static String typeAt(String[] types, int i) {
        return types != null && i < types.length && types[i] != null ? types[i].toUpperCase() : "";
    }

    private static int placeType(String type) {
        return type.contains("WORK") ? Barcode.Email.WORK : type.contains("HOME") ? Barcode.Email.HOME : Barcode.Email.UNKNOWN;
    }

    private static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is unused here, while the Play services builder needs it to reach the native
         * detector; isOperational also stays true, whereas the real detector reports false until
         * its files are downloaded.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
