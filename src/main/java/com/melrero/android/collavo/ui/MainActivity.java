package com.melrero.android.collavo.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.ui.projects.ProjectListViewFragment;

import java.io.File;

/**
 * The phone app's launcher: hosts the project feed as the "content" fragment. Screens come back
 * here with "project" or "projectObjectId" to show that project, and the share card with "insta"
 * to send the card video.
 */
public class MainActivity extends AppCompatActivity {

    /** Read by screens that report the app's version. */
    public static String versionName = "";

    View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mProgressView = findViewById(R.id.progress_view);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (savedInstanceState == null) {
            switchContent(new ProjectListViewFragment());
        }

        // The place name of clips and projects comes from here on: the first getInstance starts
        // the location itself.
        MLocationManager locationManager = MLocationManager.getInstance(this);
        locationManager.setContext(this);

        sendInsta(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The feed reads its extras from the activity's intent.
        setIntent(intent);
        switchContent(new ProjectListViewFragment());
        sendInsta(intent);
    }

    /**
     * The share card's video, when one came back, goes to the send chooser.
     */
    private void sendInsta(Intent intent) {
        if (intent == null || !intent.hasExtra("insta")) {
            return;
        }
        String path = intent.getStringExtra("insta");
        intent.removeExtra("insta");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(send, getText(R.string.menu_share_send)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MLocationManager.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        MLocationManager.getInstance(this).onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ActivityCode.PERMISSION_LOCATION_REQUEST
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MLocationManager.getInstance(this).startLocation();
        }
    }

    public void showProgress() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgressView.setVisibility(View.GONE);
    }

    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, "content")
                .commitAllowingStateLoss();
    }

    /** A new project, recorded with the camera. */
    public void startRecord() {
        Intent intent = new Intent(this, RecordActivity.class);
        intent.putExtra("length", 32);
        startActivity(intent);
    }

    /** More takes for a project. */
    public void startRecordById(long id) {
        Intent intent = new Intent(this, RecordActivity.class);
        intent.putExtra("project", id);
        startActivity(intent);
    }
}
