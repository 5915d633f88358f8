/*
 * Displays one project as a pager page, with its date, location, seconds recorded and the action
 * buttons its status allows. newInstance stores only the index and the project's _id, and
 * onCreateView reloads the Project from ProjectManager, binds buttons and arrows, and for status
 * "F" with a file creates a looping MediaPlayer. Playback needs both the TextureView surface and a
 * shown page: the surface callback or onResume calls setDataSource and prepareAsync, and
 * onPrepared starts only on the visible page. changeViewVisibility couples overlay fading with
 * pause or play and notifies the parent ProjectListViewFragment, while onPause, stopVideo and
 * onDestroyView stop, reset and release the player.
 */
package com.melrero.android.collavo.ui.projects;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.DownloadActivity;
import com.melrero.android.collavo.ui.DownloadMergeActivity;
import com.melrero.android.collavo.ui.MainActivity;
import com.melrero.android.collavo.ui.clips.ClipsActivity;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ProjectFragment extends Fragment {

    /**
     * Page position in the pager; it decides which arrows exist, where they scroll, and the offset
     * added to the download request code.
     */
    public int index;
    RelativeLayout mainLayout;

    /**
     * Created only for status "F" projects with a fileName and stays null otherwise; stopVideo
     * resets it and onDestroyView releases it.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Frame from the project's video, shown in the background before playback and again when the
     * page leaves view; recycled in onDestroyView.
     */
    Bitmap thumbnailBitmap = null;
    /**
     * Loaded in onCreateView from the id in the arguments; the arguments never carry the object
     * itself.
     */
    Project project;
    /**
     * Obtained in onCreateView and closed in onDestroyView, so each view lifetime opens and closes
     * one instance.
     */
    Realm mRealm;

    /**
     * Only index and _id go into the Bundle, so the fragment can be rebuilt from its arguments;
     * project must not be null here.
     */
    public static ProjectFragment newInstance(int index, Project project) {
        ProjectFragment fragment = new ProjectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putLong("projectId", project._id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRealm = RealmData.getRealm(getActivity());

        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_project, container, false);

        TextureView textureView = (TextureView) mainLayout.findViewById(R.id.surface_view);
        // The surface can become available after onResume has run, so this callback also starts
        // loading the video once the TextureView can render.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (project.fileName != null && mediaPlayer != null && surface != null) {
                    if(new File(project.fileName).exists()) {
                        // The player draws into a Surface wrapped around the new texture;
                        // prepareAsync returns at once and onPrepared decides whether to start.
                        Surface s = new Surface(surface);
                        mediaPlayer.setSurface(s);
                        try {
                            mediaPlayer.setDataSource(getActivity(), Uri.parse(project.fileName));
                            mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Playback is stopped and the player reset before its texture goes away, so a
                // later setDataSource starts from the idle state.
                stopVideo();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Without arguments the view is returned with no project data bound.
        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("index");
            long projectId = bundle.getLong("projectId");

            ProjectManager pm = new ProjectManager(getActivity());
            pm.open();
            project = pm.getProjectById(projectId);
            // The stored project count decides below whether this page is the last one and loses
            // its right arrow.
            int projCount = pm.getCount();
            pm.close();

            // Must run after project is loaded, since it branches on status and fileName.
            initMediaPlayer();

            Button gotoCamera = (Button) mainLayout.findViewById(R.id.go_camera_btn);
            Button gotoFilter = (Button) mainLayout.findViewById(R.id.go_filter_btn);
            Button gotoImport = (Button) mainLayout.findViewById(R.id.go_import_btn);

            TextView dateText = (TextView) mainLayout.findViewById(R.id.project_date);
            dateText.setText(project.getCreatedAtString());
            TextView locationText = (TextView) mainLayout.findViewById(R.id.project_location);
            locationText.setText(project.location);
            TextView joinText = (TextView) mainLayout.findViewById(R.id.join_text);
            joinText.setText("");

            // Status "F", or "E" for a non-director, gives a read-only page: the join button
            // widens to 172 dp and camera, filter and import are hidden.
            if (project.status.equals("F") ||
                    (!project.isDirector && project.status.equals("E"))) {
                View joinBtn = mainLayout.findViewById(R.id.join_btn);
                joinBtn.setBackgroundResource(R.drawable.feed_collaborator_selector);
                ViewGroup.LayoutParams params = joinBtn.getLayoutParams();
                params.width = ScreenInfo.dp2px(172.0f);
                joinBtn.setLayoutParams(params);

                if (project.status.equals("F")) {
                    joinText.setText("Download");
                    joinBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), DownloadActivity.class);
                            i.putExtra("project", project.projectId);
                            // Adding index gives each page its own request code, so the parent
                            // fragment receiving the result can tell which page asked for the
                            // download.
                            getParentFragment().startActivityForResult(i, ActivityCode.DOWNLOAD_REQUEST_SHARE + index);
                        }
                    });
                } else {
                    joinText.setText("Directing");
                    joinBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog needs a live activity; a click arriving during finishing
                            // or after detach is ignored.
                            if (getActivity() == null || getActivity().isFinishing() ||
                                    isDetached()) {
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.shoot_complete_title).setMessage(R.string.shoot_complete_msg)
                                    .setPositiveButton(R.string.base_ok, null)
                                    .create().show();
                        }
                    });
                }

                gotoCamera.setVisibility(View.GONE);
                gotoFilter.setVisibility(View.GONE);
                gotoImport.setVisibility(View.GONE);
            } else {
                gotoCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).startRecordById(project._id);
                    }
                });

                // A full project takes no more footage: with projectSize 32 and curSize 32, both
                // camera and import are disabled.
                if (project.curSize >= project.projectSize) {
                    gotoCamera.setEnabled(false);
                    gotoImport.setEnabled(false);
                }

                gotoFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any fragment tagged "content" in the activity is removed before
                        // DownloadMergeActivity opens.
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if (fm.findFragmentByTag("content") != null) {
                            fm.beginTransaction()
                                    .remove(fm.findFragmentByTag("content"))
                                    .commit();
                        }

                        Intent intent = new Intent(getActivity(), DownloadMergeActivity.class);
                        intent.putExtra("project", project._id);
                        startActivity(intent);
                    }
                });

                // Filter needs a director with curSize of at least 4; a director at curSize 3
                // still gets a disabled button.
                if (project.curSize < 4 || !project.isDirector) {
                    gotoFilter.setEnabled(false);
                }

                // Shared projects get the widened join button and no import; other projects may
                // add clips through ClipsActivity in trim mode.
                if (project.isShared()) {
                    View joinBtn = mainLayout.findViewById(R.id.join_btn);
                    joinBtn.setBackgroundResource(R.drawable.feed_collaborator_selector);
                    ViewGroup.LayoutParams params = joinBtn.getLayoutParams();
                    params.width = ScreenInfo.dp2px(172.0f);
                    joinBtn.setLayoutParams(params);

                    gotoImport.setVisibility(View.GONE);
                } else {
                    gotoImport.setVisibility(View.VISIBLE);
                    gotoImport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ClipsActivity.class);
                            intent.putExtra("trim", true);
                            intent.putExtra("project", project._id);
                            startActivity(intent);
                        }
                    });
                }
            }

            // The container is cast to the pager so the arrows can scroll to the neighbouring page
            // with animation.
            final ViewPager vp = (ViewPager) container;
            // The first page has no left arrow; removing the view also stops changeViewVisibility
            // from fading it back in, since findViewById then returns null.
            if (index == 0) {
                View leftArrow = mainLayout.findViewById(R.id.left_arrow);
                leftArrow.setVisibility(View.GONE);
                mainLayout.removeView(leftArrow);
            } else {
                View leftArrow = mainLayout.findViewById(R.id.left_arrow);
                leftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vp.setCurrentItem(index - 1, true);
                    }
                });
            }

            // The last page, judged by the stored count rather than the adapter, loses its right
            // arrow the same way.
            if (index == projCount - 1) {
                View rightArrow = mainLayout.findViewById(R.id.right_arrow);
                rightArrow.setVisibility(View.GONE);
                mainLayout.removeView(rightArrow);
            } else {
                View rightArrow = mainLayout.findViewById(R.id.right_arrow);
                rightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vp.setCurrentItem(index + 1, true);
                    }
                });
            }

            // A finished project with a video hides the time text and join controls, and a tap
            // toggles overlays and playback by passing -1.
            if (project.status.equals("F")) {
                if (!TextUtils.isEmpty(project.fileName)) {
                    mainLayout.findViewById(R.id.time_text).setVisibility(View.GONE);
                    View joinBtn = mainLayout.findViewById(R.id.join_btn);
                    joinBtn.setVisibility(View.GONE);
                    joinText.setVisibility(View.GONE);

                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeViewVisibility(-1.0f);
                        }
                    });
                }
            } else {
                // Other pages only bring the overlays back on tap, and only when the date text is
                // faded out or invisible.
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getView() == null) return;

                        if (isDetached() || getActivity() == null) return;

                        View view = getView().findViewById(R.id.project_date);
                        if (view.getAlpha() == 0 || view.getVisibility() == View.INVISIBLE) {
                            changeViewVisibility(1.0f);
                        }
                    }
                });
            }

            TextView timeText = (TextView) mainLayout.findViewById(R.id.time_text);
            // curSize is shown as seconds; a curSize of 12 reads "12 sec".
            timeText.setText(project.curSize + " sec");
        }


        return mainLayout;
    }

    /**
     * A finished project with a fileName gets one looping player, created once because of the null
     * check, plus a thumbnail from the file. Any other project with curSize above 0 fetches its
     * clip list instead, to show the first clip's thumbnail.
     */
    protected void initMediaPlayer() {
        if (project.status.equals("F")) {
            if (mediaPlayer == null && project.fileName != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setScreenOnWhilePlaying(false);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts only on the page shown. A page off screen or hidden
                        // stays prepared without playing.
                        if (!isVisible() || !getUserVisibleHint()) {
                            return;
                        }
                        mp.start();

                        if (getActivity() == null || getActivity().isFinishing() ||
                                isDetached() || mainLayout == null) {
                            return;
                        }

                        // After half a second the overlays fade out and the background image is
                        // cleared, so the video is no longer covered.
                        mainLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                changeViewVisibility(0.0f);

                                if (getActivity() == null || getActivity().isFinishing() ||
                                        isDetached()) {
                                    return;
                                }
                                ((ImageView)mainLayout.findViewById(R.id.background)).setImageBitmap(null);
                            }
                        }, 500);
                    }
                });
                // The thumbnail is read from the file synchronously while the view is being
                // created.
                thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(project.fileName, MediaStore.Images.Thumbnails.MINI_KIND);
            }
        } else if (project.curSize > 0) {
            getClipList(false);
        }
    }

    /**
     * renew is passed on to ParseController. The callback may arrive after the fragment has gone,
     * so it does nothing unless the fragment is still added.
     */
    protected void getClipList(boolean renew) {
        ParseController.getClipList(getActivity(), project, new ParseController.ClipListListener() {
            @Override
            public void onClipList(ArrayList<Clip> list) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                // For a shared project, an empty list repeats the fetch once, with renew set to true.
                if (list.size() <= 0) {
                    if (project.isShared() && !renew) {
                        getClipList(true);
                    }
                } else {
                    // Only the first clip is used: a local fileName gives a thumbnail at once,
                    // otherwise getClip is asked for it without retry.
                    Clip clip = list.get(0);
                    if (clip.fileName != null) {
                        ((ImageView) mainLayout.findViewById(R.id.background)).setImageBitmap(ThumbnailUtils.createVideoThumbnail(clip.fileName, MediaStore.Images.Thumbnails.MINI_KIND));
                    } else {
                        getClip(clip, false);
                    }
                }
            }
        }, renew);
    }

    protected void getClip(Clip clip, boolean retry) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume a finished project first puts its thumbnail back in the background.
        if (project.status.equals("F") && !TextUtils.isEmpty(project.fileName)) {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }

            ((ImageView) mainLayout.findViewById(R.id.background)).setImageBitmap(thumbnailBitmap);

        }
        // If this is the page the user sees and the texture already exists, the video is loaded
        // here, because the surface-available callback does not fire again for an existing
        // texture.
        if (getUserVisibleHint() && project.status.equals("F") && !TextUtils.isEmpty(project.fileName)) {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }
            TextureView textureView = (TextureView) getView().findViewById(R.id.surface_view);
            textureView.setVisibility(View.VISIBLE);
            if (textureView.isAvailable()) {
                if(new File(project.fileName).exists()) {
                    try {
                        // stopVideo in onPause reset the player to idle, which is what lets
                        // setDataSource be called again here.
                        mediaPlayer.setDataSource(getActivity(), Uri.parse(project.fileName));
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The texture view is hidden while paused. A page that is not the shown one also gets its
        // thumbnail and full-alpha overlays back, so it looks still when swiped into view.
        if (getView() != null) {
            TextureView textureView = (TextureView) getView().findViewById(R.id.surface_view);
            if (textureView != null) {
                textureView.setVisibility(View.INVISIBLE);
            }

            if (!getUserVisibleHint()) {
                if (mainLayout != null && thumbnailBitmap != null) {
                    ((ImageView) mainLayout.findViewById(R.id.background)).setImageBitmap(thumbnailBitmap);
                }
                changeViewVisibility(1.0f);
            }
        }
        // Stopping and resetting before super leaves the player idle for the next onResume.
        stopVideo();
        super.onPause();
    }

    /**
     * A targetAlpha of 1 or 0 sets the overlay alpha directly, and -1 toggles it from the date
     * text's current alpha.
     */
    protected void changeViewVisibility(float targetAlpha) {
        if (getView() == null || isDetached() || getActivity() == null) {
            return;
        }

        View mainLayout = getView();

        View view = mainLayout.findViewById(R.id.project_date);
        // Toggle example: date alpha 0 gives 1, and any other alpha gives 0.
        float alpha = (view.getAlpha() == 0.0f) ? 1.0f : 0.0f;
        // Asking for 1 when already at 1 returns early, so the player is not paused again and the
        // parent is not notified twice.
        if (targetAlpha == 1.0f && view.getAlpha() == 1.0f) {
            return;
        }
        if (targetAlpha != -1.0f) {
            alpha = targetAlpha;
        }
        // Shown overlays mean paused video, and hidden overlays mean playing video.
        if (alpha == 1.0f) mediaPlayer.pause();
        else mediaPlayer.start();

        int[] viewId = {R.id.project_date, R.id.project_location, R.id.member_list, R.id.left_arrow, R.id.right_arrow};
        for (int id : viewId) {
            view = mainLayout.findViewById(id);
            if (view != null) {
                // Each view is set VISIBLE before the fade so the alpha change can show; arrows
                // removed in onCreateView are skipped by the null check.
                view.setVisibility(View.VISIBLE);
                view.animate().setDuration(500).alpha(alpha);
            }
        }
        ((ProjectListViewFragment) getParentFragment()).setButtonVisibility(alpha, index);
    }

    /**
     * Does nothing without a player. Otherwise it stops only while playing and always resets,
     * which returns the player to the idle state that setDataSource needs.
     */
    public void stopVideo() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down what onCreateView set up: the Realm instance, texture listener, views, player
        // and thumbnail bitmap.
        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }

        if (getView() != null) {
            getView().setBackgroundDrawable(null);

            TextureView textureView = (TextureView) getView().findViewById(R.id.surface_view);
            if (textureView != null) {
                // Clearing the listener before removing the view keeps onSurfaceTextureDestroyed
                // from calling stopVideo during teardown.
                textureView.setSurfaceTextureListener(null);
                ((ViewGroup) getView()).removeView(textureView);
            }

            ImageView imageView = (ImageView) getView().findViewById(R.id.profile_img);
            if (imageView != null) {
                ((ViewGroup) getView()).removeView(imageView);
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Recycling frees the pixel memory now, and nulling the field afterwards stops onPause
        // from setting a recycled bitmap.
        if (thumbnailBitmap != null) {
            thumbnailBitmap.recycle();
        }
        thumbnailBitmap = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's private child fragment manager via reflection
        try {
            // A missing field becomes a RuntimeException, so detach fails on a support library
            // without mChildFragmentManager.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
