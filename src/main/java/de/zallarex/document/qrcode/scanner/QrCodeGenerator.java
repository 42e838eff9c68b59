package de.zallarex.document.qrcode.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.scan.ui.ContactFieldKeys;
import app.scan.ui.QrGeneratorNoDataToast;
import app.scan.ui.QrGeneratorNoDataToastCopy;
import app.scan.ui.ImageSavedToast;
import app.scan.ui.EmptyRunnable;
import app.scan.ui.MediaScanListener;
import app.scan.ui.SharingFailedToast;
import app.scan.ui.SharingFailedToastAlt;
import app.scan.ui.StoragePermissionClickListener;
import app.scan.ui.QrGeneratorImageUriErrorToast;
import app.scan.ui.NoDataEnteredToast;
import app.scan.ui.NoDataEnteredToast2;
import app.scan.ui.NoDataEnteredToast3;
import app.scan.ui.NoDataEnteredToast4;

/**
 * Activity showing a QR code built based on user input. The generated qr types are about:
 * <ul>
 * <li>Text code, text can be the content of a regular website, or a phone number or an email address</li>
 * <li>Contact code, any available contact fields will be created into a code</li>
 * <li>Location code, a map location code containing latitude and longitude data will be created based on user input</li>
 * <li>WLAN WiFi code, a wifi login code containing the network name and password will be created based on user input</li>
 * </ul>
 */
public class QrCodeGenerator extends Activity implements OnItemSelectedListener {

	// general variables
	public static Context appContext;
	/**
	 * Points to the most recently created generator. The static save, share and copy helpers run
	 * their UI work through it.
	 */
	public static QrCodeGenerator instance;

	// Views common to all QR types
	public EditText inputText;
	public ImageView qrImage;

	// view special for the QR_TYPES
	//		TEXT_TYPE, EMAIL_TYPE, PHONE_TYPE
	public TextView urlLabel;
	public TextView mailLabel;
	public TextView phoneLabel;

	//		CONTACT_TYPE
	public EditText nameInput;
	public EditText addressInput;
	public EditText phoneInput;
	public EditText mailInput;
	public EditText websiteInput;
	public EditText memoInput;

	//		LOCATION_TYPE
	public EditText latitudeInput;
	public EditText longitudeInput;

	//		WIFI_TYPE
	public EditText ssidInput;
	public EditText passwordInput;

	// LinearLayouts holding the input views of each qr type
	public LinearLayout textSingleLayout;
	public LinearLayout contactsLayout;
	public LinearLayout locationLayout;
	public LinearLayout wifiLayout;

	// Layout surrounding the whole page, used for keyboard dismiss on touch
	public RelativeLayout parentLayout;

	// Spinner for the wi-fi network type
	public Spinner networkTypeSpinner;
	// Spinner for the QR code type
	public Spinner typeSpinner;
	// further variables regarding the qr code type
	public String qrType;
	public String qrText;
	public Bundle qrData;

	// Button to export the qr into a file.
	public Button exportButton;

	public Bitmap qrBitmap;
	/**
	 * Stays at Integer.MIN_VALUE until the first generate click computes the real size.
	 */
	public int qrSize = Integer.MIN_VALUE;
	public String qrContent = null;
	public BarcodeFormat barcodeFormat = null;

	// the path and date parameters to describe the image file on the device
	public File saveDirectory = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOCUMENTS);

	public String timeStamp;
	public String fileName;
	public boolean hasContent = false;
	//for WLAN connections the network encryption type is needed additionally
	public String wifiEncryption;

	//constants for each qr code type
	public static final String TEXT_TYPE = "TEXT_TYPE";
	public static final String EMAIL_TYPE = "EMAIL_TYPE";
	public static final String PHONE_TYPE = "PHONE_TYPE";
	public static final String CONTACT_TYPE = "CONTACT_TYPE";
	public static final String LOCATION_TYPE = "LOCATION_TYPE";
	public static final String WIFI_TYPE = "WIFI_TYPE";

	// constants for the wi-fi type of network authentication
	public static final String AUTHENTICATION_TYPE_WEP = "WEP";
	public static final String AUTHENTICATION_TYPE_WPA = "WPA";
	public static final String AUTHENTICATION_TYPE_NO_PASSWORD = "nopass";


	/**
	 * Wires up all views, spinners and menus once. It also sets the static appContext and instance
	 * that the static helpers below rely on.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the view of the generator
		setContentView(R.layout.activity_qrcode_generator);

		// to access the context also from non-activity classes
		appContext = this;
		instance = this;

		// get the views for the different qr types

		// 		these views hold different information according to the chosen qr type
		// 		therefore they might be invisible in some cases
		urlLabel = findViewById(R.id.textViewUrl);
		mailLabel = findViewById(R.id.textMail);
		phoneLabel = findViewById(R.id.textPhone);
		textSingleLayout = findViewById(R.id.ll_textviewSingle);
		contactsLayout = findViewById(R.id.ll_contacts);
		locationLayout = findViewById(R.id.ll_location);
		wifiLayout = findViewById(R.id.ll_wifinetwork);
		parentLayout = findViewById(R.id.parent);
		// Returning false leaves the touch unconsumed, so child views still receive it.
		parentLayout.setOnTouchListener((v, event) -> {		// touch on layout will hide keyboard
			runOnUiThread(() -> {
				try {
					hideKeyboard(instance, parentLayout);
				} catch (WindowManager.BadTokenException e) {
					// we're changing activity and losing our context, no problem here
				}
			});
			return false;
		});

		inputText = findViewById(R.id.qrInput);
		nameInput = findViewById(R.id.etName);
		addressInput = findViewById(R.id.etAdress);
		phoneInput = findViewById(R.id.etPhone);
		mailInput = findViewById(R.id.etMail);
		websiteInput = findViewById(R.id.etWebsite);
		memoInput = findViewById(R.id.etMemo);
		latitudeInput = findViewById(R.id.etLatitude);
		longitudeInput = findViewById(R.id.etLongitude);
		ssidInput = findViewById(R.id.etSsid);
		passwordInput = findViewById(R.id.etPassword);
		qrImage = findViewById(R.id.ivQrCode);

		// get the AdapterView object
		typeSpinner = findViewById(R.id.spinnerQrChoice);

		// get the strings from the string-array resource
		ArrayAdapter<CharSequence> typeSpinnerAdapter = ArrayAdapter.createFromResource(appContext,
				R.array.qrCodeGeneratorChoices, android.R.layout.simple_spinner_item);

		typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// add behaviour when item is selected
		typeSpinner.setOnItemSelectedListener(this);

		// assign adapter to the view
		typeSpinner.setAdapter(typeSpinnerAdapter);

		networkTypeSpinner = findViewById(R.id.spinnerNetworkType);

		// get the strings from the string-array resource
		ArrayAdapter<CharSequence> networkTypeAdapter = ArrayAdapter.createFromResource(appContext,
				R.array.qrCodeGeneratorWiFiNetworkType, android.R.layout.simple_spinner_item);

		networkTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// add behaviour when item is selected
		networkTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
				// Positions follow the order of the qrCodeGeneratorWiFiNetworkType string array.
				// Any other position leaves wifiEncryption unchanged.
				switch (i) {
					case 0:	// WEP
						wifiEncryption = AUTHENTICATION_TYPE_WEP;
						break;
					case 1: // WPA
						wifiEncryption = AUTHENTICATION_TYPE_WPA;
						break;
					case 2: // no password
						wifiEncryption = AUTHENTICATION_TYPE_NO_PASSWORD;
						break;
				}
			}
			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
			}
		});

		// assign adapter to the view
		networkTypeSpinner.setAdapter(networkTypeAdapter);

		//  set listener for dialog to be opened on qr image LongClick
		//	available choices are Copy, Save, Share
		qrImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {

				// create popup menu and inflate menu
				PopupMenu popup = new PopupMenu(appContext, qrImage);
				popup.inflate(R.menu.popup_menu_save_qrcode);

				// add listener for menu item selection
				popup.setOnMenuItemClickListener(menuItem -> {

					// Menu item selected
					switch (menuItem.getItemId()) {

						case R.id.copyQr:
							copyQrToClipboard();
							break;
						case R.id.downloadQr: // Save QR as image file
							saveQrToFile(QrCodeGenerator.this);
							break;
						case R.id.shareQr:
							shareQrFile(QrCodeGenerator.this, fileName);
							break;
					}
					return false;
				});
				// show as popup menu
				popup.show();
				return false;
			}
		});

		// Populate QR content from input depending on type, call the QR encoder, and display output
		Button qrButton = findViewById(R.id.btnGenerateQr);
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				// 	regarding the selected type of qr, different input EditTexts are used
				//	and the input is assigned to instance fields which are used below
				//	to create the qr code
				switch (qrType) {
					case PHONE_TYPE:
						qrText = inputText.getText().toString();
						qrData = null;
						break;
					case EMAIL_TYPE:
						qrText = inputText.getText().toString();
						qrData = null;
						break;
					case TEXT_TYPE:
						qrText = inputText.getText().toString();
						qrData = null;
						Log.d("readPicture", qrText);
						break;
					case CONTACT_TYPE:
						// create a bundle to store the input from contacts
						qrData = new Bundle();
						qrData.putString("name", nameInput.getText().toString());
						qrData.putString("postal", addressInput.getText().toString());
						qrData.putString("phone", phoneInput.getText().toString());
						qrData.putString("email", mailInput.getText().toString());
						qrData.putString("URL_KEY", websiteInput.getText().toString());
						qrData.putString("NOTE_KEY", memoInput.getText().toString());
						break;
					case LOCATION_TYPE:
						//create a bundle to store the location input
						qrData = new Bundle();
						// the coordinates are only taken if they consist of an optional "-" sign,
						// digits, a "." and further digits

						// RegEx pattern for the qr location
						final Pattern p = Pattern.compile("-?\\d+(\\.\\d+)");
						final Matcher m1 = p.matcher(latitudeInput.getText().toString());
						final Matcher m2 = p.matcher(longitudeInput.getText().toString());
						while (m1.find()) {
							if (m1.groupCount() != 0) {
								final String latString = m1.group();
								Log.d("readPicture", "LAT float: " + m1.group());
								qrData.putFloat("LAT", Float.parseFloat(latString));
							}
						}
						while (m2.find()) {
							if (m2.groupCount() != 0) {
								final String lonString = m2.group();
								Log.d("readPicture", "LONG float: " + m2.group());
								qrData.putFloat("LONG", Float.parseFloat(lonString));
							}
						}
						break;

					case WIFI_TYPE:
						final StringBuilder stringBuilder = new StringBuilder();
						// create the wifi login content from encryption type, network name and password

						stringBuilder.append("T:").append(wifiEncryption).append(";");
						stringBuilder.append("S:").append(escapeMecardValue(ssidInput.getText().toString())).append(";");
						stringBuilder.append("P:").append(escapeMecardValue(passwordInput.getText().toString())).append(";;");

						qrText = stringBuilder.toString();
						qrData = null;
						break;
				}
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				Point size = new Point();
				int width;
				int height;
				display.getSize(size);
				// get the screen width and height
				width = size.x;
				height = size.y;
				//set the qr size to 3/4 of the smallest of both dimensions
				//landscape versus portrait orientation
				qrSize = ((width >= height) ? height : width) * 3 / 4;

				String barcodeContents = qrText;
				Bundle bundle = qrData;
				String type = qrType;
				final BarcodeFormat fixFormat = BarcodeFormat.QR_CODE;

				barcodeFormat = null;
				qrContent = null;
				try {
					barcodeFormat = BarcodeFormat.valueOf("QR_CODE");
				} catch (final IllegalArgumentException iae) {
				}
				// valueOf("QR_CODE") returns the same constant as fixFormat, so the content is
				// built by the type-specific branches under the else.
				if (barcodeFormat != null && barcodeFormat != fixFormat) {
					if (barcodeContents != null && barcodeContents.length() > 0) {
						qrContent = barcodeContents;
					}
				} else {
					barcodeFormat = fixFormat;

					if (type.equals(TEXT_TYPE)) {
						if (barcodeContents != null && barcodeContents.length() > 0) {
							qrContent = barcodeContents;
						} else {
							runOnUiThread(new NoDataEnteredToast(QrCodeGenerator.this));
						}
					} else if (type.equals(EMAIL_TYPE)) {
						barcodeContents = trimToNull(barcodeContents);
						if (barcodeContents != null) {
							qrContent = "mailto:" + barcodeContents;
						} else {
							runOnUiThread(new NoDataEnteredToast2(QrCodeGenerator.this));
						}
					} else if (type.equals(PHONE_TYPE)) {
						barcodeContents = trimToNull(barcodeContents);
						if (barcodeContents != null) {
							qrContent = "tel:" + barcodeContents;
							PhoneNumberUtils.formatNumber(barcodeContents);
						} else {
							runOnUiThread(new NoDataEnteredToast3(QrCodeGenerator.this));
						}
					} else if (type.equals(CONTACT_TYPE)) {
						if (bundle != null) {
							final StringBuilder newContents = new StringBuilder(100);
							final StringBuilder newDisplayContents = new StringBuilder(100);
							newContents.append("MECARD:");

							String name = trimToNull(bundle.getString("name"));
							if (name != null) {
								newContents.append("N:").append(escapeMecardValue(name)).append(';');
								newDisplayContents.append(name);
							}
							String address = trimToNull(bundle.getString("postal"));
							if (address != null) {
								newContents.append("ADR:").append(escapeMecardValue(address)).append(';');
								newDisplayContents.append('\n').append(address);
							}

							// The set drops numbers that are equal after trimming, so one number
							// stored under two keys appears once. HashSet iteration order is not
							// fixed, so TEL entries may not follow the order of phoneKeys.
							final Set<String> uniquePhones = new HashSet<String>
									(ContactFieldKeys.phoneKeys.length);
							for (int x = 0; x < ContactFieldKeys.phoneKeys.length; x++) {
								final String phone = trimToNull(bundle.getString(ContactFieldKeys
										.phoneKeys[x]));
								if (phone != null) {
									uniquePhones.add(phone);
								}
							}
							for (final String phone : uniquePhones) {
								newContents.append("TEL:").append(escapeMecardValue(phone)).append(';');
								newDisplayContents.append('\n')
										.append(PhoneNumberUtils.formatNumber(phone));
							}
							final Set<String> uniqueEmails = new HashSet<String>
									(ContactFieldKeys.emailKeys.length);
							for (int x = 0; x < ContactFieldKeys.emailKeys.length; x++) {
								final String email = trimToNull(bundle.getString(ContactFieldKeys
										.emailKeys[x]));
								if (email != null) {
									uniqueEmails.add(email);
								}
							}
							for (final String email : uniqueEmails) {
								newContents.append("EMAIL:").append(escapeMecardValue(email)).append(';');
								newDisplayContents.append('\n').append(email);
							}
							String url = trimToNull(bundle.getString("URL_KEY"));
							if (url != null) {
								// the url is not escaped
								newContents.append("URL:").append(url).append(';');
								newDisplayContents.append('\n').append(url);
							}
							String note = trimToNull(bundle.getString("NOTE_KEY"));
							if (note != null) {
								newContents.append("NOTE:").append(escapeMecardValue(note)).append(';');
								newDisplayContents.append('\n').append(note);
							}
							// An empty display text means no field survived trimToNull. In that
							// case no code is produced. A name alone gives "MECARD:N:Ann;;", with
							// the extra ';' closing the record.
							if (newDisplayContents.length() <= 0) {
								qrContent = null;
							} else {
								newContents.append(';');
								qrContent = newContents.toString();
							}

						} else {
							runOnUiThread(new NoDataEnteredToast4(QrCodeGenerator.this));
						}

					} else if (type.equals(LOCATION_TYPE)) {
						if (bundle != null) {
							// Float.MAX_VALUE marks a missing key. Both coordinates must be
							// present, for example "geo:48.1,11.5". If either is missing, no
							// content is set in this branch.
							final float latitude = bundle.getFloat("LAT", Float.MAX_VALUE);
							final float longitude = bundle.getFloat("LONG", Float.MAX_VALUE);
							if (latitude != Float.MAX_VALUE && longitude != Float.MAX_VALUE) {
								qrContent = "geo:" + latitude + ',' + longitude;
							}
						} else {
							runOnUiThread(new QrGeneratorNoDataToast(QrCodeGenerator.this));
						}
					} else if (type.equals(WIFI_TYPE)) {
						barcodeContents = trimToNull(barcodeContents);
						if (barcodeContents != null) {
							qrContent = "WIFI:" + barcodeContents;
						} else {
							runOnUiThread(new QrGeneratorNoDataToastCopy(QrCodeGenerator.this));
						}
					} // no other types are currently supported for qr creation, therefore no else
				}
				// This gates createQrBitmap, so it must be computed after every branch above has
				// had its chance to set qrContent.
				hasContent = qrContent != null && qrContent.length() > 0;

				//create qr code as image
				try {
					// Generate the file name based on the date and time

					final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					timeStamp = timeStampFormat.format(new Date());

					// store file name
					fileName = "QR_Scanner_qrcode_" + timeStamp + ".jpg";

					// create qr code bitmap from the content
					qrBitmap = createQrBitmap();

					// set view for qr code
					qrImage.setImageBitmap(qrBitmap);

					// export button only with a code to export
					exportButton.setVisibility(qrBitmap != null ? View.VISIBLE : View.INVISIBLE);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								hideKeyboard(instance, qrImage);
							} catch (final WindowManager.BadTokenException e) {
								// we're changing activity and losing our context, no problem here
							}
						}
					});

				} catch (final WriterException e) {
					Log.d("readPicture", "WriterException when creating bitmap: " + e);
					e.printStackTrace();
				}
			}
		});
		// The generate click handler makes this button visible. It is assigned here in onCreate,
		// before any click can run that handler.
		exportButton = findViewById(R.id.btnExportQr);
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//  open the same popup menu as on qr image LongClick
				//	available choices are Copy, Save, Share
						Log.d("readPicture", "Long click on qr code imageview");
						// create popup menu and inflate menu
						PopupMenu popup = new PopupMenu(appContext, qrImage);
						popup.inflate(R.menu.popup_menu_save_qrcode);

						// add listener for menu item selection
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(final MenuItem menuItem) {

								// Menu item selected
								switch (menuItem.getItemId()) {

									case R.id.copyQr:
										//copy the bitmap to the clipboard
										copyQrToClipboard();
										break;
									case R.id.downloadQr: // Save QR as image file
										saveQrToFile(QrCodeGenerator.this);
										break;
									case R.id.shareQr:
										shareQrFile(QrCodeGenerator.this, fileName);
										break;
								}
								return false;
							}
						});
						// show as popup menu
						popup.show();

			}
		});
	}

	/**
	 * Each type change clears the old bitmap, so a code from another type is never shown with new
	 * inputs.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// clear the old image bitmap
		qrImage.setImageBitmap(null);
		qrBitmap = null;

		// !!! the mapping of the view position to each qr code type is directly
		// !!! depending on the string array "qrCodeGeneratorChoices" from strings.xml
		switch (position) {
			case 0: // Text Type QR code
				inputText.setText("https://", TextView.BufferType.EDITABLE);
				// show views with layout parameters specific to each qr type
				qrType = TEXT_TYPE;
				textSingleLayout.setVisibility(View.VISIBLE);
				contactsLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				mailLabel.setVisibility(View.GONE);
				urlLabel.setVisibility(View.VISIBLE);
				phoneLabel.setVisibility(View.GONE);
				break;
			case 1: // Email Type QR code
				qrType = EMAIL_TYPE;
				// clean input text field
				inputText.setText("", TextView.BufferType.EDITABLE);
				// show views with layout parameters specific to each qr type
				textSingleLayout.setVisibility(View.VISIBLE);
				contactsLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				mailLabel.setVisibility(View.VISIBLE);
				urlLabel.setVisibility(View.GONE);
				phoneLabel.setVisibility(View.GONE);
				break;
			case 2: // Phone Type QR code
				qrType = PHONE_TYPE;
				// clean input text field
				inputText.setText("", TextView.BufferType.EDITABLE);
				// show views with layout parameters specific to each qr type
				textSingleLayout.setVisibility(View.VISIBLE);
				contactsLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				mailLabel.setVisibility(View.GONE);
				urlLabel.setVisibility(View.GONE);
				phoneLabel.setVisibility(View.VISIBLE);
				break;
			case 3:	// Contact QR code
				qrType = CONTACT_TYPE;
				// show views with layout parameters specific to each qr type
				textSingleLayout.setVisibility(View.GONE);
				contactsLayout.setVisibility(View.VISIBLE);
				locationLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				break;
			case 4: // Location QR code
				qrType = LOCATION_TYPE;
				// show views with layout parameters specific to each qr type
				textSingleLayout.setVisibility(View.GONE);
				contactsLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.VISIBLE);
				wifiLayout.setVisibility(View.GONE);
				break;
			case 5: // WLAN WiFi QR code
				qrType = WIFI_TYPE;
				// show views with layout parameters specific to each qr type
				textSingleLayout.setVisibility(View.GONE);
				contactsLayout.setVisibility(View.GONE);
				locationLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		// Keeps qrType non-null. A switch on a null String throws NullPointerException when the
		// generate button is clicked.
		qrType = TEXT_TYPE;
	}


	/**
	 * Returns null when the last generate click produced no content. setImageBitmap(null) then
	 * clears the image. Needs qrContent, barcodeFormat and qrSize, all set by the generate click
	 * just before this is called.
	 */
	public Bitmap createQrBitmap() throws WriterException {
		if (!hasContent) return null;
		String contentsToEncode = qrContent;

		String encoding = null;
		// Characters up to 0xFF need no charset hint, so "café" (é is 0xE9) is encoded with no
		// hints at all. A single character above 0xFF, such as the euro sign (0x20AC), switches
		// the whole content to a UTF-8 character set hint.
		for (int i = 0; i < contentsToEncode.length(); i++) {
			if (contentsToEncode.charAt(i) > 0xFF) {
				encoding = "UTF-8";
				break;
			}
		}
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix result = writer.encode(qrContent, barcodeFormat, qrSize, qrSize, hints);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int i = 0; i < height; i++) {
			// Pixels are stored row by row with no padding, so the module at column j, row i sits
			// at i * width + j. For width 810, j = 5 and i = 2 lands at index 1625.
			int offset = i * width;
			for (int j = 0; j < width; j++) {
				// Set modules become opaque black and unset ones opaque white, so the ARGB_8888
				// bitmap has no transparent pixels.
				pixels[offset + j] = result.get(j, i) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.setPixels(pixels, 0, width, 0, 0, width, height);
		return b;
	}


	/**
	 * Returns null for null or whitespace-only input, and the trimmed text otherwise. For example,
	 * "  x " becomes "x". Callers treat null as "field not entered".
	 */
	public static String trimToNull(final String content) {
		if (content == null) return null;
		String trimmed = content.trim();
		return trimmed.length() == 0 ? null : trimmed;
	}

	/**
	 * Escapes the input string so that any colon ':' or semicolon ';' is escaped with a
	 * preceding backslash
	 *
	 * @param input - string to be escaped according to MECARD rules
	 * @return escaped input string
	 */
	public static String escapeMecardValue(final String input) {
		// Null input, or input without ':' or ';', is returned as is. Otherwise only those two
		// characters get a backslash, so "a;b:c" becomes "a\;b\:c".
		if (input == null || (input.indexOf(':') < 0 && input.indexOf(';') < 0)) {
			return input;
		}
		final int length = input.length();
		final StringBuilder output = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			final char c = input.charAt(i);
			if (c == ':' || c == ';') {
				output.append('\\');
			}
			output.append(c);
		}
		return output.toString();
	}


	/**
	 * Writes the current QR bitmap as a JPEG into saveDirectory under fileName. It then reports
	 * the result with a toast and registers the file with the media scanner. Uses the static
	 * instance for the UI thread and the scan call. Without a code on screen it only says so.
	 */
	public static void saveQrToFile(QrCodeGenerator generator) {
		if (generator.qrBitmap == null) {
			instance.runOnUiThread(new QrGeneratorNoDataToast(generator));
			return;
		}

		if (!generator.saveDirectory.exists()) {
			generator.saveDirectory.mkdirs();
		}

		// output stream to write the bitmap to
	   ByteArrayOutputStream ostream = new ByteArrayOutputStream();
	   // The full-size bitmap is compressed into memory at JPEG quality 100 first. These bytes are
	   // what is finally written below, and qrBitmap must be non-null here.
	   generator.qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);

		final File qrFile = new File(generator.saveDirectory, generator.fileName);

		//	reduce size of bitmap before writing to file
		// function to determine the best value for the scale

		try {

			final int sample_size = 6;
			final BitmapFactory.Options option = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
			option.inJustDecodeBounds = true;
			option.inSampleSize = sample_size;
			// create input stream from generated file
			final FileInputStream fis = new FileInputStream(qrFile);
			final Bitmap original = BitmapFactory.decodeStream(fis, null, option);
			fis.close();
			int IMAGE_MAX_SIZE = 75;
			int scale = 1;
			// Doubles the scale while one more halving still leaves both sides at least 75 px. For
			// an 810 px image: 405 gives 2, 202 gives 4, 101 gives 8, then 50 stops, so the scale
			// is 8.
			while (option.outWidth / scale / 2 >= IMAGE_MAX_SIZE && option.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
				scale *= 2;
			}

			final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inSampleSize = scale;
			final FileInputStream fis2 = new FileInputStream(qrFile);
			final Bitmap b = BitmapFactory.decodeStream(fis2, null, scaledOptions);
			fis2.close();

			qrFile.createNewFile();
			final FileOutputStream fos = new FileOutputStream(qrFile);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

		} catch (final Exception ex) {
		}

		// if file already exists it will be overwritten
		if (qrFile.exists()) {
			// FileOutputStream below creates the file again, so deleting here makes the write
			// start from an empty file.
			qrFile.delete();
		} else {
			// create empty file
			try {
				qrFile.createNewFile();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// write content from bitmap to file
		try (final FileOutputStream fos = new FileOutputStream(qrFile)) {
			fos.write(ostream.toByteArray());
			fos.flush();
			fos.close();
			ostream.flush();
			ostream.close();
			// user info about qr file creation success
			instance.runOnUiThread(new ImageSavedToast(generator));
		} catch (final Exception e) {
			instance.runOnUiThread(new EmptyRunnable(generator));
			e.printStackTrace();
		}

		// call mediascanner to see the qr code file in the gallery
		MediaScannerConnection.scanFile(instance, new String[]{qrFile.toString()}, null,
				new MediaScanListener(generator));

		// delete the image file left by the scanner, if any
		if (ScanActivity.lastImagePath != null) {
			final File lastImage = new File(ScanActivity.lastImagePath);
			lastImage.delete();
		}
	}


	/**
	 * Shares the file from saveDirectory through the FileProvider authority, writing it first when
	 * Save has not, so the code on screen is handed on. That authority must match the provider
	 * declared for this app. Only names containing ".jpg" or ".pdf" start a chooser; any other
	 * name starts nothing. Without a code on screen it only says so.
	 */
	public static void shareQrFile(QrCodeGenerator generator, final String fileName) {
		if (generator.qrBitmap == null) {
			instance.runOnUiThread(new QrGeneratorNoDataToast(generator));
			return;
		}
		File shareFile = new File(generator.saveDirectory, fileName);
		if (!shareFile.exists()) {
			saveQrToFile(generator);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(instance,
				"de.zallarex.document.qrcode.scanner.fileprovider", shareFile));
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Lets the receiving app read the content URI without holding storage permission itself.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (fileName.contains(".jpg")) {
			File imageFile =
					new File(generator.saveDirectory, fileName);
			shareIntent.setDataAndType(
					FileProvider.getUriForFile(
							instance,
							"de.zallarex.document.qrcode.scanner.fileprovider",
							imageFile),
					"image/*");

			String shareMediaNameString = generator.getString(R.string.btn_share_image);

			Intent chooserIntent = Intent.createChooser(shareIntent,
					shareMediaNameString);
			try {
				// A request code of -1 means no result is delivered back to this activity.
				generator.startActivityForResult(chooserIntent, -1);
			}
			catch (android.content.ActivityNotFoundException ex) {
				instance.runOnUiThread(new SharingFailedToast(generator));
			}

		} else if (fileName.contains(".pdf")) {
			final File pdfFile =
					new File(generator.saveDirectory, fileName);
			shareIntent.setDataAndType(
					FileProvider.getUriForFile(
							instance,
							"de.zallarex.document.qrcode.scanner.fileprovider",
							pdfFile),
					"application/pdf");

			final String shareMediaNameString = generator.getString(R.string.btn_share_pdf);
			final Intent chooserIntent = Intent.createChooser(shareIntent,
					shareMediaNameString);

			try {
				generator.startActivityForResult(chooserIntent, -1);
			}
			catch (android.content.ActivityNotFoundException ex) {
				instance.runOnUiThread(new SharingFailedToastAlt(generator));
			}
		}
	}


	/**
	 * Handles the storage request with code 300, the same code the retry button below uses. If
	 * either permission is granted, the copy that triggered the request is repeated.
	 */
	@Override
	public void onRequestPermissionsResult(final int permissionRequestCode,
										   final String[] permissions,
										   final int[] grantResults) {

		if (permissionRequestCode == 300) { // storage permission request

			// check again whether one of the storage permissions is granted now
			if (ContextCompat.checkSelfPermission(appContext,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(appContext,
						Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				// Permission not granted by runtime dialog -
				// check whether to ask for runtime permission again
				final boolean shouldShowRationale;
				// API 33 and above uses READ_MEDIA_IMAGES; older versions use
				// WRITE_EXTERNAL_STORAGE.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
					shouldShowRationale =  ActivityCompat.shouldShowRequestPermissionRationale(QrCodeGenerator.this, Manifest.permission.READ_MEDIA_IMAGES);
				} else {
					shouldShowRationale =  ActivityCompat.shouldShowRequestPermissionRationale(QrCodeGenerator.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (!shouldShowRationale) {
					// Permission can not be requested anymore
					// offer to open the app settings to enable the permission
					final String permissionDeniedPermanentlyMsg = getResources().
							getString(R.string.permission_storage_denied_permanently_qrgenerator_msg);
					final DialogInterface.OnClickListener permissionDeniedPermanentListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Build intent that displays the App Info screen.
							final Intent appInfoIntent = new Intent();
							appInfoIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							final Uri uri = Uri.fromParts("package", getPackageName(), null);
							appInfoIntent.setData(uri);
							startActivity(appInfoIntent);
						}
					};
					// displays Dialog with the possible settings
					new AlertDialog.Builder(appContext).
							setMessage(permissionDeniedPermanentlyMsg).
							setPositiveButton(getResources().
									getString(R.string.permission_denied_permanently_settings_btn),
									permissionDeniedPermanentListener).
							setNegativeButton("Cancel", null).
							create().
							show();
				} else {
					// display notification about required permissions again
					// and include retry button
					if (shouldShowRationale) {

						// display the rationale message before the permission request
						final String permission;
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
							permission = Manifest.permission.READ_MEDIA_IMAGES;
						} else {
							permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
						}
						final String[] permissionArray = new String[]{permission};
						final String rationaleWriteExternalStorageMsg = getResources().
								getString(R.string.permission_storage_denied_qrgenerator_msg);
						final DialogInterface.OnClickListener retryButtonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// display again default permission dialog > onRequestPermissionsResult
								ActivityCompat.requestPermissions(instance, permissionArray, 300);
							}
						};
						new AlertDialog.Builder(appContext).
								setMessage(rationaleWriteExternalStorageMsg).
								setPositiveButton(getResources().getString(R.string.permission_denied_try_again_btn), retryButtonListener).
								setNegativeButton("Cancel", null).
								create().
								show();
					}
				}
			} else {
				// permission now granted, copy the qr code and inform the user
				this.copyQrToClipboard();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
							}
							catch (WindowManager.BadTokenException e) {
								// we're changing activity and losing our context, no problem here
							}
						}
					});
				}
			}
		}


	/**
	 * Copies the QR image by inserting it into the media store and putting that image's URI on the
	 * clipboard. It asks for storage permission first unless either of the two permissions is
	 * already granted.
	 */
	public final void copyQrToClipboard() {

		// the bitmap is inserted into the media store to get a uri for the clipboard
		String imageUrl;
		// The permission dialog is shown only when both permissions are denied; either one is
		// enough to continue.
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(appContext,
						Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
			final String permissionSettingsStorageRequestMsg = getResources().getString(R.string.permission_storage_request_qrgenerator_msg);
			final DialogInterface.OnClickListener storagePermissionAcceptDialogListener = new StoragePermissionClickListener(this);
			new AlertDialog.Builder(appContext).
					setMessage(permissionSettingsStorageRequestMsg).
					setPositiveButton("OK", storagePermissionAcceptDialogListener).
					setNegativeButton("Cancel", null).
					create().
					show();
			return;
		} else {
			// Each copy inserts a new image named from the current milliseconds plus "_temp".
			imageUrl =
					MediaStore.Images.Media.insertImage(instance.getContentResolver(),
							qrBitmap, new Date().getTime() + "_temp", null);
		}


		Uri uri = null;
		// A parse failure leaves uri null, which leads to the "not available" toast below.
		try {
			uri = Uri.parse(imageUrl);
		} catch (final Exception ex) {
			instance.runOnUiThread(new QrGeneratorImageUriErrorToast(QrCodeGenerator.this));
		}
		// uri for read permissions
		if (uri != null) {
			// convert uri to a clip
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = null;
			clip = ClipData.newUri(instance.getContentResolver(),
					"QR Scanner", uri);

			cm.setPrimaryClip(clip);
			// From API 33 the system shows its own notice for clipboard copies, so this toast is
			// limited to API 32 and below.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.wifi_password_copied), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.wifi_password_not_available_for_copy), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * hides the soft keyboard
	 */
	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Does nothing when no view is taking text input.
		if (imm.isAcceptingText()) {
			try {
				// getCurrentFocus can be null, and that NullPointerException falls through to the
				// given view's token.
				imm.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
			} catch (WindowManager.BadTokenException | NullPointerException e) {
				// no usable focused view, use the given view instead
				try {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} catch (WindowManager.BadTokenException | NullPointerException ignored) {
					// userinterface access to services/layout is now invalid, no use in trying to interact further
				}
			}
		}
	}
}
