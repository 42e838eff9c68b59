/*
 * Screen that shows the app version, an address, a feedback mail link and a switch for diagnostics
 * collection. The version comes from PackageInfo, which falls back to "?" when the package lookup
 * fails. Tapping the mail text opens an email chooser whose subject carries that version. Toggling
 * the switch saves the choice in the default shared preferences and turns Firebase Analytics
 * collection on or off. The Up button returns to MainActivity.
 */
package de.zallarex.document.qrcode.scanner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import base.BaseActivity;

public class AboutActivity extends BaseActivity {

    public Context mainContext;
    public TextView versionText;
    public PackageInfo pInfo;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferenceEditor;
    public Switch diagnosticsSwitch;
    public TextView feedbackMailText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A null pInfo is checked wherever the version is built, and the text shows "?"
            // instead.
            pInfo = null;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_about);

        // The analytics calls in the switch listener use this static context from MainActivity
        // instead of this activity.
        mainContext = MainActivity.appContext;

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One editor is kept for the life of the screen and reused by every switch change.
        preferenceEditor = preferences.edit();

        versionText = findViewById(R.id.textView_about_version);
        TextView addressText = findViewById(R.id.textView_adress);
        addressText.setText(getResources().getString(R.string.adress));
        feedbackMailText = findViewById(R.id.textView_mailadress);
        feedbackMailText.setText(R.string.feedback_mail_address);
        feedbackMailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = getResources().getString(R.string.feedback_mail_address);
                // The version joins name and code with a dot, so versionName "2.1" with
                // versionCode 34 gives "2.1.34" and a subject of "SCANNED 2.1.34".
                String version = pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode;
                String subject = "SCANNED " + version;
                Intent email = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps, and the
                // recipient goes in EXTRA_EMAIL.
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                try {
                    startActivity(Intent.createChooser(email, "Send email with..."));
                } catch (ActivityNotFoundException e) {
                    // If no app can take the intent, the error is only printed and the user sees
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
        diagnosticsSwitch = findViewById(R.id.switch_diagnostics);
        // The key defaults to true, so diagnostics count as enabled until the user switches them
        // off.
        boolean diagnosticsEnabled = preferences.getBoolean("diagnosticsEnabled", true);
        diagnosticsSwitch.setChecked(diagnosticsEnabled);
        diagnosticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceEditor.putBoolean("diagnosticsEnabled", true);
                    FirebaseAnalytics.getInstance(mainContext).setAnalyticsCollectionEnabled(true);
                } else {
                    preferenceEditor.putBoolean("diagnosticsEnabled", false);
                    FirebaseAnalytics.getInstance(mainContext).setAnalyticsCollectionEnabled(false);
                }
                // commit writes synchronously on the main thread, so the saved value matches the
                // switch before the listener returns.
                preferenceEditor.commit();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP together with NEW_TASK reuses an existing MainActivity and closes the
                // activities above it, this screen included.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The version text is rebuilt on every resume from the pInfo captured in onCreate.
        String version = pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode;
        versionText.setText("Version: " + version);
    }
}
