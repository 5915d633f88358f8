/*
 * Hosts the overlay editor. onCreate loads the project named by the "project" extra, shows its
 * video thumbnail at 16:9, fills the date and location labels and installs the menu fragment. The
 * fragments read and write this activity's public fields directly: the project, both colors, the
 * selected font and the two labels. Those fields form the shared editing state that the share
 * button later sends to export. The activity finishes early when the intent or the project is
 * missing.
 */
package com.melrero.android.collavo.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.ui.MainActivity;

public class InstasizeActivity extends FragmentActivity
{
    public Project mProject;

    /**
     * The defaults are a white background and the first palette color as text color. changeColor
     * replaces both, and the share button sends whatever is current.
     */
    public int backColor = Color.WHITE;
    public int textColor = 0xFF0D0D0D;

    /**
     * Stays null until a font row is tapped. InstaFont.equals treats null as the Roboto Regular
     * row, and the share button sends it as the sans-serif family.
     */
    public InstaFont selectedFont = null;
    public TextView dateTextView;
    public TextView locationTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instasize);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        init(intent);
    }

    protected void init(Intent intent) {
        // A missing extra yields id 0, which goes to the lookup like any other id; a null result
        // finishes the activity just below.
        long projId = intent.getLongExtra("project", 0);

        ProjectManager pHelper = new ProjectManager(this);
        pHelper.open();
        mProject = pHelper.getProjectById(projId);
        pHelper.close();

        if (mProject == null) {
            finish();
            return;
        }

        ImageView mPreview = (ImageView)findViewById(R.id.video_view);
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mProject.fileName, MediaStore.Video.Thumbnails.MINI_KIND);
        mPreview.setImageBitmap(thumbnail);

        // 16:9 preview filling the width left beside the menu
        int previewWidth = ScreenInfo.getWidth(this) - ScreenInfo.dp2px(280.0f);
        // Example: a width of 1000 px gives 1000 / 16 * 9 = 562.5, truncated to 562, plus one is
        // 563.
        int previewHeight = (int)(previewWidth / 16. * 9.) + 1;
        // The params object is edited in place; the layout request on the surface view below
        // starts a new layout pass.
        ViewGroup.LayoutParams layoutParam = mPreview.getLayoutParams();
        layoutParam.width = previewWidth;
        layoutParam.height = previewHeight;

        View surface_view = findViewById(R.id.surface_view);
        surface_view.invalidate();
        surface_view.requestLayout();

        dateTextView = (TextView)findViewById(R.id.date_text);
        dateTextView.setText(mProject.getCreatedAtStringWithSec());
        locationTextView = (TextView)findViewById(R.id.location_text);
        // Without a location the label is hidden, though the menu's location switch can make it
        // visible again later.
        if (mProject.location != null)
            locationTextView.setText("" + mProject.getTopLocationString(this));
        else
            locationTextView.setVisibility(View.GONE);

        // replace installs the menu without a back stack entry, so once the stack is empty the
        // back key reaches handleExit.
        InstasizeMenuFragment menuFragment = new InstasizeMenuFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, menuFragment).commit();
    }

    protected void handleExit() {
        Intent intentProject = new Intent(getApplicationContext(), MainActivity.class);
        // These flags bring an existing MainActivity in the task to the front rather than stacking
        // another one.
        intentProject.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentProject.putExtra("isStart", false);
        intentProject.putExtra("project", mProject._id);
        startActivity(intentProject);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A stack entry means the font list is open; popping it returns to the menu instead of
        // leaving the editor.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }

        handleExit();
    }

    public void changeColor(int textColor, int backColor)
    {
        this.textColor = textColor;
        this.backColor = backColor;

        // The background color goes on the surface view and the text color on both labels. The
        // null checks cover calls made before init has found the labels.
        View surface_view = findViewById(R.id.surface_view);
        surface_view.setBackgroundColor(backColor);

        if (dateTextView != null)
            dateTextView.setTextColor(textColor);
        if (locationTextView != null)
            locationTextView.setTextColor(textColor);
    }
}
