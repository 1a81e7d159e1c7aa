/*
 * Help and information screen. Five buttons each open a fixed web address with an ACTION_VIEW
 * intent, so the system picks an app to handle it. `onStart` fills the app name and version, the
 * contact text, and a release date. The date comes from a fixed epoch-millisecond value, formatted
 * for the device's time zone and locale.
 */
package se.fenronia.vp.ViewPoint;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public class HelpWindow extends AppCompatActivity {

    TextView appVersionTv;
    TextView appReleaseTv;
    TextView helpContactTextView;
    ImageButton websiteButton;
    ImageButton instagramButton;
    ImageButton linkedinButton;
    ImageButton youtubeButton;
    ImageButton upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Set the content view
        setContentView(R.layout.activity_help_window_new);
        // Unlike the project screen, this one keeps the action bar and puts the app name in its
        // title.
        getSupportActionBar().setTitle(getResources().getText(R.string.app_name));

        appVersionTv = findViewById(R.id.info_app_version_tv);
        helpContactTextView = findViewById(R.id.help_window_contact);
        appReleaseTv = findViewById(R.id.info_app_release_tv);
        websiteButton = findViewById(R.id.info_www_imgbtn);
        websiteButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gpr-vendor.example/"))));
        instagramButton = findViewById(R.id.info_instagram_imgbtn);
        instagramButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/gprvendor/"))));
        linkedinButton = findViewById(R.id.info_linkedin_imgbtn);
        linkedinButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/gprvendor"))));
        youtubeButton = findViewById(R.id.info_youtube_imgbtn);
        youtubeButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"))));
        upgradeButton = findViewById(R.id.info_upgrade_imgbtn);
        upgradeButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gpr-vendor.example/resources/#software"))));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set in `onStart` rather than `onCreate`, so the texts are refreshed each time the screen
        // becomes visible again.
        appVersionTv.setText(getResources().getText(R.string.app_name) + " 1.4.21");
        helpContactTextView.setText(R.string.help_window_contact);

        // Setting app release date TextView with correct formatting with respect to the current location
        long timeStamp = Long.parseLong("1793873194695");
        // The zone and locale are read on every start, so a change in device settings shows on the
        // next visit. The same instant can fall on a different calendar day in another time zone.
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeStamp), zoneId);
        Locale locale = Locale.getDefault();
        // FULL style gives the locale's longest date form, usually with weekday and month name, in
        // that locale's order; it carries no time of day.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale);
        CharSequence dateTimeString = dateTime.format(dateTimeFormatter);
        // The formatted date is written directly; the `dateTimeString` value computed above is not
        // used here.
        appReleaseTv.setText(dateTime.format(dateTimeFormatter));
    }

}
