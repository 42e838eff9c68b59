/*
 * Turns the extras a barcode scan put on the intent into a title and a text body, and wires copy,
 * share and open buttons. onCreate takes the title from R.array.landing_types by "Barcodetype",
 * using entry 0 for out-of-range values. It fills the body through describe, which appends one
 * line per present field through line and add. Each button is hidden when its data is missing, so
 * its listener runs only when the value exists. An in-app review flow is requested last, and
 * ReviewCompleteListener handles its result.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.DateFormat;
import java.util.Date;

import app.scan.ui.ReviewCompleteListener;
import base.BaseActivity;
import logging.AppLogger;

/**
 * Result page of a QR scan. Shows the extras the scanner put for the code's "Barcodetype",
 * copies and shares "StringForCopy_Share" and opens the intent's data where the scanner set one.
 */
public class QrScannerLandingPageActivity extends BaseActivity {
    /**
     * The most recently created result page; AppOpenManager shows no app-open ad over it.
     */
    public static QrScannerLandingPageActivity instance;
    public ReviewManager reviewManager;
    public ReviewInfo reviewInfo;
    public AppLogger logger;
    /**
     * Text for copy and share; null when the scanner sent no "StringForCopy_Share", and both
     * buttons are then hidden.
     */
    public String stringForCopyShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner_landing_page);
        // Published before the views are filled, so readers of instance see this page from the
        // start of onCreate.
        instance = this;
        logger = AppLogger.getInstance();

        Intent intent = getIntent();
        // An absent extra reads as 0 and is used both for the title index and for the describe
        // switch.
        int barcodeType = intent.getIntExtra("Barcodetype", 0);
        // Out-of-range types, for example -1 or types.length, show entry 0 instead of throwing
        // ArrayIndexOutOfBoundsException.
        String[] types = getResources().getStringArray(R.array.landing_types);
        ((TextView) findViewById(R.id.landingPageTitle)).setText(types[barcodeType >= 0 && barcodeType < types.length ? barcodeType : 0]);
        ((TextView) findViewById(R.id.landingPageContent)).setText(describe(intent, barcodeType));

        stringForCopyShare = intent.getStringExtra("StringForCopy_Share");
        Button copyButton = findViewById(R.id.landingPageCopyButton);
        Button shareButton = findViewById(R.id.landingPageShareButton);
        Button openButton = findViewById(R.id.landingPageOpenButton);
        // Copy and share both act on stringForCopyShare, so they hide together; the open button
        // depends only on the intent's data URI.
        copyButton.setVisibility(stringForCopyShare == null ? View.GONE : View.VISIBLE);
        shareButton.setVisibility(stringForCopyShare == null ? View.GONE : View.VISIBLE);
        openButton.setVisibility(intent.getData() == null ? View.GONE : View.VISIBLE);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clip label is fixed; the clip text is the scanned string, which is non-null
                // whenever this button is visible.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("QR code", stringForCopyShare));
                Toast.makeText(QrScannerLandingPageActivity.this, R.string.landing_copied, Toast.LENGTH_SHORT).show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share through a chooser, so the user picks the target app every time.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, stringForCopyShare);
                startActivity(Intent.createChooser(share, getString(R.string.landing_share_title)));
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that handles the data URI may open it; when none does, a short toast is
                // shown instead of letting ActivityNotFoundException escape.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(QrScannerLandingPageActivity.this, R.string.landing_no_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The review request is asynchronous, and onCreate returns before ReviewCompleteListener
        // receives the result.
        reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this));
    }

    /**
     * One line per field the scanner sent for the type; lists come numbered from 1.
     */
    public String describe(Intent intent, int barcodeType) {
        // add inserts separators only between lines, so the result has no leading or trailing
        // newline and is empty when nothing was sent.
        StringBuilder text = new StringBuilder();
        switch (barcodeType) {
            case Barcode.CONTACT_INFO:
                line(text, R.string.landing_name, intent.getStringExtra("Name"));
                line(text, R.string.landing_organization, intent.getStringExtra("Organization"));
                line(text, R.string.landing_title, intent.getStringExtra("Title"));
                // A missing count reads as 0 and skips its loop. With AddressCount 2, the keys
                // "Address#0" and "Address#1" are read and shown numbered 1 and 2.
                for (int i = 0; i < intent.getIntExtra("AddressCount", 0); i++) {
                    String[] lines = intent.getStringArrayExtra("Address#" + i);
                    // A missing address array shows as an empty address rather than being skipped,
                    // unlike the fields passed through line.
                    add(text, getString(R.string.landing_address, i + 1, lines == null ? "" : String.join(", ", lines)));
                }
                for (int i = 0; i < intent.getIntExtra("MailaddressCount", 0); i++) {
                    add(text, getString(R.string.landing_mail, i + 1, intent.getStringExtra("Mailaddress#" + i)));
                }
                String[] phoneTypes = getResources().getStringArray(R.array.landing_phone_types);
                for (int i = 0; i < intent.getIntExtra("PhonenumberCount", 0); i++) {
                    // An unknown or negative phone type falls back to landing_phone_types entry 0,
                    // the same guard the title uses.
                    int type = intent.getIntExtra("PhonenumberType#" + i, 0);
                    add(text, getString(R.string.landing_phone, i + 1,
                            phoneTypes[type >= 0 && type < phoneTypes.length ? type : 0], intent.getStringExtra("Phonenumber#" + i)));
                }
                for (int i = 0; i < intent.getIntExtra("URLCount", 0); i++) {
                    add(text, getString(R.string.landing_url, i + 1, intent.getStringExtra("URL#" + i)));
                }
                break;
            case Barcode.EMAIL:
                line(text, R.string.landing_mail_to, intent.getStringExtra("MailtoAddress"));
                line(text, R.string.landing_mail_subject, intent.getStringExtra("MailSubject"));
                line(text, R.string.landing_mail_body, intent.getStringExtra("MailBody"));
                break;
            // ISBN and product codes share the single product line.
            case Barcode.ISBN:
            case Barcode.PRODUCT:
                line(text, R.string.landing_product, intent.getStringExtra("ProductCode"));
                break;
            // The encryption type uses the same fallback to entry 0; SSID and password appear only
            // when non-empty.
            case Barcode.WIFI: {
                String[] encryptionTypes = getResources().getStringArray(R.array.landing_encryption_types);
                int type = intent.getIntExtra("EncryptionType", 0);
                line(text, R.string.landing_ssid, intent.getStringExtra("SSID"));
                line(text, R.string.landing_password, intent.getStringExtra("Password"));
                line(text, R.string.landing_encryption, encryptionTypes[type >= 0 && type < encryptionTypes.length ? type : 0]);
                break;
            }
            case Barcode.GEO:
                // Missing coordinates read as 0.0 and are still shown, because String.valueOf
                // gives "0.0" and line skips only null or empty values.
                line(text, R.string.landing_latitude, String.valueOf(intent.getDoubleExtra("Latitude", 0)));
                line(text, R.string.landing_longitude, String.valueOf(intent.getDoubleExtra("Longitude", 0)));
                break;
            case Barcode.CALENDAR_EVENT: {
                // Medium date with short time, formatted in the device's default locale.
                DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                line(text, R.string.landing_summary, intent.getStringExtra("Summary"));
                line(text, R.string.landing_description, intent.getStringExtra("Description"));
                line(text, R.string.landing_location, intent.getStringExtra("Location"));
                line(text, R.string.landing_organizer, intent.getStringExtra("Organization"));
                line(text, R.string.landing_status, intent.getStringExtra("Status"));
                // hasExtra guards each time, because the default of 0 would otherwise print the
                // epoch start; the values are taken as milliseconds, as Date(long) expects.
                if (intent.hasExtra("Start")) {
                    line(text, R.string.landing_start, format.format(new Date(intent.getLongExtra("Start", 0))));
                }
                if (intent.hasExtra("End")) {
                    line(text, R.string.landing_end, format.format(new Date(intent.getLongExtra("End", 0))));
                }
                break;
            }
            default: // text, URL and the types that send only the copy/share string
                // When present, the raw scanned string is the only line; otherwise the body stays
                // empty.
                if (intent.getStringExtra("StringForCopy_Share") != null) {
                    add(text, intent.getStringExtra("StringForCopy_Share"));
                }
        }
        return text.toString();
    }

    /** Adds the labelled line only when the scanner sent the value. */
    private void line(StringBuilder text, int label, String value) {
        // An empty string counts as not sent. The label resource gets the value as its single
        // format argument.
        if (value != null && !value.isEmpty()) {
            add(text, getString(label, value));
        }
    }

    private static void add(StringBuilder text, String line) {
        // A newline goes only between lines: "a" then "b" gives "a\nb".
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }
}
