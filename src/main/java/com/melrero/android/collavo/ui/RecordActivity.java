/*
 * Runs the camera screen that records clips for one project. An OpenGL surface shows the camera
 * preview, and while recording each frame also goes to a shared movie encoder that writes the clip
 * file. Work passes between threads in a loop: the GL renderer builds the preview texture and asks
 * the main-thread CameraHandler to ready the camera, the camera is attached to that texture, and
 * each new frame requests a render. A button, key, timed-second button or wearable message starts
 * recording, and a one-second timer counts project seconds until a stop is requested or the
 * project is full. The renderer then stops the encoder, and afterRecord saves the clip and
 * restores the controls.
 */
package com.melrero.android.collavo.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.data.ProjectParse;
import com.melrero.android.collavo.media.CameraUtils;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.opengl.FullFrameRect;
import com.melrero.android.collavo.opengl.Texture2dProgram;
import com.melrero.android.collavo.opengl.TextureMovieEncoder;
import com.melrero.android.collavo.ui.clips.ClipsActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the SurfaceTexture frame listener, so each camera frame asks for a render, and as the
 * wearable message listener that can start or stop recording remotely.
 */
public class RecordActivity extends FragmentActivity implements SurfaceTexture.OnFrameAvailableListener, MessageApi.MessageListener {
    /**
     * Static, so an encoding session outlives a recreated activity. onCreate copies its
     * isRecording state into isRecording, and the renderer's onSurfaceCreated resumes a running
     * session instead of starting a second one.
     */
    private static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder(true);

    private GoogleApiClient mGoogleApiClient;

    /**
     * Built in onCreate on the main thread, so messages the renderer sends from the GL thread are
     * handled on the main thread.
     */
    private CameraHandler mCameraHandler;
    Camera mCamera = null;
    /**
     * Set by readyCamera from the camera's maximum focus and metering area counts. focusOnTouch
     * uses them to choose between plain autofocus and area-based focus.
     */
    boolean meteringAreaSupported = false, focusAreaSupported = true;
    File mProjectDir = null;
    Project mProject = null;
    private GLSurfaceView mGLView;
    ProjectManager projectManager;

    Button mRecordButton;

    private CameraSurfaceRenderer mRenderer;

    /**
     * isRecording is true from startRecord until the delayed runnable in afterRecord clears it.
     * shouldStop is a stop request that the timer reads. isRemoved stops onPause from saving a
     * deleted project. recordFromRecordBtn marks a manual start, the only kind the recording
     * button may stop.
     */
    boolean isRecording = false, shouldStop = false, isRemoved = false, recordFromRecordBtn = false;
    BroadcastReceiver broadcastReceiver = null;
    Handler mHandler;
    TextView mRecordTextView;
    /**
     * True between onResume and onPause. It gates dialogs, tap focus and refreshes driven by
     * broadcasts.
     */
    boolean isVisible = false;

    long activityStartTime = 0;

    ProgressDialog mProgressDialog = null, uploadProgressDialog = null;
    ProgressBar mRecordProgressBar = null;

    View mReddotView;
    /**
     * Buttons for timed clip lengths. The onCreate loop gives slot index i a length of i+1 seconds
     * and leaves slot 2 empty, so the buttons give 1, 2 and 4 seconds.
     */
    Button[] mSecButtons = new Button[4];
    /**
     * Inflated detached in onCreate. startRecord adds it to the layout and afterRecord removes it
     * once its shrink animation ends.
     */
    Button mRecordingButton;
    String clipPath;
    /**
     * Whole seconds of the clip being recorded, counted by the startRecord timer and saved as the
     * clip size.
     */
    int mCurRecordTime = 0;
    /**
     * Total bytes of every clip recorded in this activity. It only grows, and it sets the upload
     * dialog maximum in KiB.
     */
    long uploadWaitingBytes = 0;
    /**
     * mSelectedCamera is the index passed to MediaUtil.getCameraInstance; the flip button toggles
     * it between 0 and 1. mSelectedSec is -1 for no time limit, otherwise 1, 2 or 4 from the timed
     * buttons.
     */
    int mSelectedCamera = 0, mSelectedSec = -1;

    /**
     * Serialises the configuration body of readyCamera.
     */
    final Object lockObject = new Object();
    View clipBtn = null, mProgressView = null;

    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * Whether the rotate overlay is up. It flips only on a clear portrait or landscape reading, so
     * readings in between leave the overlay as it is.
     */
    boolean portraitShown = false;

    RelativeLayout mRecordLayout;

    // Shows a "rotate your phone" overlay while the device is held upright.
    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            boolean portraitMode = false, landscapeMode = false;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            // values[1] is gravity along the device y axis, about 9.8 when that axis points
            // straight up. A strong reading (below -8.5 or above 8.5) and a weak one (between -6
            // and 6) mean opposite things depending on whether the display is rotated 90/270. A
            // magnitude between 6 and 8.5 sets neither flag, which stops the overlay flickering
            // near the boundary.
            if (event.values[1] <= -8.5 || event.values[1] > 8.5) {
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    portraitMode = true;
                else landscapeMode = true;
            } else if (event.values[1] < 6 && event.values[1] > -6) {
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    landscapeMode = true;
                else portraitMode = true;
            }

            if (portraitMode) {
                // The overlay is added once per portrait episode, and not again while a view with
                // that id is still in the layout.
                if (!portraitShown) {
                    portraitShown = true;
                    View portrait = findViewById(R.id.record_portrait);
                    if (portrait == null) {
                        // A strongly negative y reading picks the rotate variant of the overlay
                        // layout; otherwise the plain portrait layout is used.
                        if (event.values[1] <= -8.5)
                            portrait = View.inflate(RecordActivity.this, R.layout.view_record_portrait_rotate, null);
                        else
                            portrait = View.inflate(RecordActivity.this, R.layout.view_record_portrait, null);

                        ((ViewGroup) findViewById(R.id.activity_record)).addView(portrait, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        // Clickable, so the overlay consumes taps and they do not reach the
                        // controls or the tap-to-focus listener on the root layout beneath it.
                        portrait.setClickable(true);

                        // Fades the overlay in over 500 ms.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(portrait, "alpha", 0.0f, 1.0f);
                        anim.setDuration(500);
                        anim.start();
                    }
                }

            } else if (landscapeMode) {
                if (portraitShown) {
                    portraitShown = false;
                    // When landscape returns, the overlay fades out over 500 ms and is removed
                    // only when the fade ends.
                    final View portrait = findViewById(R.id.record_portrait);
                    if (portrait != null) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(portrait, "alpha", 1.0f, 0.0f);

                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Both views are looked up again at the end of the animation and
                                // null-checked before removal.
                                View portrait = findViewById(R.id.record_portrait);
                                ViewGroup parent = (ViewGroup) findViewById(R.id.activity_record);

                                if (portrait != null && parent != null) {
                                    parent.removeView(portrait);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.setDuration(500);
                        anim.start();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    boolean isReadying = false;
    boolean firstRecord = false, selfRecordReady = false, reddotAnimHide = true;

    /**
     * Shows the newest clip of the project as the clip button thumbnail, or hides the button when
     * the project has no clips. When record is true, the shrink animation also plays to show a
     * newly saved clip.
     */
    protected void updateClipImage(boolean record) {
        ClipManager cm = new ClipManager(this);
        cm.open();

        // A null cursor leaves the thumbnail unchanged; the manager is still closed.
        Cursor cursor = cm.getList(mProject._id);
        if  ( cursor == null) {
            cm.close();
            return;
        }

        // The last row returned by getList supplies the thumbnail.
        if  ( cursor.moveToLast()) {
            clipBtn.setVisibility(View.VISIBLE);
            String clipName = cursor.getString(cursor.getColumnIndex("file_name"));

            if ( clipName == null) {
                cursor.close();
                cm.close();
                 return;
            }
            // Glide loads the stored clip path into the thumbnail image view.
            Glide.with(this).load(clipName).into((ImageView) findViewById(R.id.clips_img));

            if ( clipBtn == null )
                clipBtn = findViewById(R.id.clips_btn);

            // record is true only on the path from afterRecord into updateRecordedInfo(true).
            if  ( record) {
                Animation shrink = AnimationUtils.loadAnimation(this, R.anim.shrink);
                clipBtn.startAnimation(shrink);
            }
        } else {
            clipBtn.setVisibility(View.INVISIBLE);
        }
        cursor.close();
        cm.close();
    }

    /**
     * Holds the activity weakly, so queued camera messages do not keep a destroyed activity alive.
     * Once the reference is cleared by invalidateHandler or collected, each message is logged and
     * dropped.
     */
    static class CameraHandler extends Handler {
        private WeakReference<RecordActivity> mWeakActivity;

        public CameraHandler(RecordActivity activity) {
            mWeakActivity = new WeakReference<>(activity);
        }
        /**
         * Called from onDestroy, so messages delivered later find a null activity.
         */
        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d("RecordActivity", "CameraHandler [" + this + "]: what=" + what);

            RecordActivity activity = mWeakActivity.get();
            if (activity == null) {
                Log.w("RecordActivity", "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_AFTER_RECORD:
                    activity.afterRecord();
                    break;
                case MSG_READY_CAMERA:
                    activity.readyCamera();
                    break;
                default:
                    // Only the three MSG_ codes below are expected; any other code throws.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Message codes for CameraHandler, and the renderer's recording status values.
     */
    static final int MSG_SET_SURFACE_TEXTURE = 0, MSG_AFTER_RECORD = 1, MSG_READY_CAMERA = 2;
    static final int RECORDING_OFF = 0, RECORDING_ON = 1, RECORDING_RESUMED = 2;
    /**
     * Runs on the GL thread. It owns the preview texture, draws each camera frame and starts or
     * stops the encoder. The activity talks to it only through queued events, and it talks back
     * through CameraHandler and mHandler.
     */
    class CameraSurfaceRenderer implements android.opengl.GLSurfaceView.Renderer {
        private FullFrameRect mFullScreen = null;
        /**
         * Filled from the SurfaceTexture on each frame and passed to the draw call.
         */
        private final float[] mSTMatrix = new float[16];
        private int mTextureId;
        public SurfaceTexture mSurfaceTexture;
        private CameraHandler mCameraHandler;
        private TextureMovieEncoder mVideoEncoder;
        private File mOutputFile;

        /**
         * -1 until onSurfaceCreated sets OFF or RESUMED. It records what the encoder is actually
         * doing, while mRecordingEnabled records what is wanted; onDrawFrame brings the two
         * together.
         */
        private int mRecordingStatus;
        private boolean mRecordingEnabled;
        private int mIncomingWidth;
        private int mIncomingHeight;
        /**
         * Set by setCameraPreviewSize and cleared by the next frame that reaches the draw step.
         */
        private boolean mIncomingSizeUpdated;

        public CameraSurfaceRenderer(CameraHandler cameraHandler,  TextureMovieEncoder movieEncoder) {
            mCameraHandler = cameraHandler;
            mVideoEncoder = movieEncoder;

            mTextureId = -1;

            mRecordingStatus = -1;
            mRecordingEnabled = false;

            mIncomingSizeUpdated = false;
            mIncomingWidth = mIncomingHeight = -1;
        }

        public void setOutputFile(File outputFile) {
            mOutputFile = outputFile;
        }

        /**
         * Queued from onPause before the GL view pauses. Releasing both the texture and
         * mFullScreen lets the next onSurfaceChanged, which returns early while mFullScreen
         * exists, rebuild them and ask for the camera again.
         */
        public void notifyPausing() {
            if (mSurfaceTexture != null) {
                Log.d("CameraSurfaceRenderer", "renderer pausing -- releasing SurfaceTexture");
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            if (mFullScreen != null) {
                mFullScreen.release(false);
                mFullScreen = null;
            }
            // With the size reset to -1, onDrawFrame skips drawing until onResume queues the size
            // again.
            mIncomingHeight = mIncomingWidth = -1;


        }

        /**
         * Only stores the wish; the next onDrawFrame starts or stops the encoder to match it.
         */
        public void changeRecordingState(boolean isRecording) {
            Log.d("CameraSurfaceRenderer", "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
            mRecordingEnabled = isRecording;
        }

        public void setCameraPreviewSize(int width, int height) {
            Log.d("CameraSurfaceRenderer", "setCameraPreviewSize");
            mIncomingWidth = width;
            mIncomingHeight = height;
            mIncomingSizeUpdated = true;
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            Log.d("CameraSurfaceRenderer", "onSurfaceCreated");

            // The encoder is static, so a recording still running from an earlier instance is
            // marked RESUMED. The next frame then hands it the new EGL context instead of starting
            // a second recording.
            mRecordingEnabled = mVideoEncoder.isRecording();
            if (mRecordingEnabled) {
                mRecordingStatus = RECORDING_RESUMED;
            } else {
                mRecordingStatus = RECORDING_OFF;
            }

        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            // Portrait-shaped surfaces are ignored; the texture is built only for a landscape
            // surface.
            if (width < height) {
                return;
            }

            // Built once per surface lifetime; notifyPausing clears mFullScreen so a later surface
            // change builds it again.
            if ( mFullScreen != null) {
                return;
            }


            Log.d("CameraSurfaceRenderer", "onSurfaceChanged " + width + "x" + height);

            // Camera frames reach the texture through a SurfaceTexture, which needs an external
            // OES texture, hence the TEXTURE_EXT program.
            mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
            mTextureId = mFullScreen.createTextureObject();
            mSurfaceTexture = new SurfaceTexture(mTextureId);

            // readyCamera reads mSurfaceTexture, so it is asked for only after the texture exists.
            // The message runs on the main thread.
            mCameraHandler.sendMessage(mCameraHandler.obtainMessage(MSG_READY_CAMERA));
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            // There is nothing to draw before the first surface change or after notifyPausing.
            if( mSurfaceTexture == null )
                return;

            // Latches the newest camera frame into the texture. This must run on the GL thread
            // that owns the texture.
            mSurfaceTexture.updateTexImage();

            if (mRecordingEnabled) {

                switch (mRecordingStatus) {
                    case RECORDING_OFF:
                        Log.d("CameraSurfaceRenderer", "START recording");
                        // Starts a 1280x720 encode at 4,000,000 bits per second into the file set
                        // by startRecord. It shares the current EGL context so the encoder can
                        // read the same texture.
                        mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                                mOutputFile, 1280, 720, 4000000,
                                EGL14.eglGetCurrentContext()));
                        mRecordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_RESUMED:
                        Log.d("CameraSurfaceRenderer", "RESUME recording");
                        // The encoder is already running from before; it only needs the new
                        // context.
                        mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                        mRecordingStatus = RECORDING_ON;
                        break;
                    case RECORDING_ON:
                        break;
                    default:
                        throw new RuntimeException("unknown status " +
                                mRecordingStatus);
                }
            } else {
                switch (mRecordingStatus) {
                    case RECORDING_ON:
                    case RECORDING_RESUMED:

                        Log.d("CameraSurfaceRenderer", "STOP recording");
                        // stopRecording is asked for here, and the progress view is shown through
                        // mHandler because views may only be touched on the main thread.
                        mVideoEncoder.stopRecording();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressView.setVisibility(View.VISIBLE);
                            }
                        });
                        mRecordingStatus = RECORDING_OFF;
                        // A single 1 ms pause if the encoder has not finished yet. afterRecord
                        // still polls until the file is complete.
                        if (mVideoEncoder.isRecording()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Hands the rest of the work to afterRecord on the main thread.
                        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(MSG_AFTER_RECORD, null));

                        break;
                    case RECORDING_OFF:

                        break;
                    default:
                        throw new RuntimeException("unknown status " +
                                mRecordingStatus);
                }
            }

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Every latched frame goes to the encoder with the texture id set first, whatever the
            // recording state.
            mVideoEncoder.setTextureId(mTextureId);
            mVideoEncoder.frameAvailable(mSurfaceTexture);

            // Until onResume's queued setCameraPreviewSize arrives, the screen is cleared to black
            // but the camera image is not drawn.
            if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {

                Log.i("CameraSurfaceRenderer", "Drawing before incoming texture size set; skipping");
                return;
            }
            if (mIncomingSizeUpdated) {

                mIncomingSizeUpdated = false;
            }

            // The SurfaceTexture matrix maps texture coordinates for the camera frame's
            // orientation and crop.
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
            mFullScreen.drawFrame(mTextureId, mSTMatrix);
        }
    }


    /**
     * The request asks for CAMERA then RECORD_AUDIO, so both results must be present and granted
     * to go on to readyCamera. Anything else, including an empty result from an interrupted
     * request, sends the user back to MainActivity and closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ActivityCode.PERMISSION_CAMERA_REQUEST: {
                if ( grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    readyCamera();
                } else {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isStart", false);
                    startActivity(intent);
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler on the main thread. It runs the recording timer, the countdown and work posted
        // from the GL thread.
        mHandler = new Handler();

        mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        mProgressDialog.setMessage("Loading..");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        activityStartTime = System.currentTimeMillis();

        projectManager = new ProjectManager(this);
        projectManager.open();

        setContentView(R.layout.activity_record);

        // Called only for its side effect on the shared location manager, with this activity as
        // context; the result is discarded.
        MLocationManager.getInstance(this);

        mSecButtons[0] = (Button) findViewById(R.id.record_btn_1);
        mSecButtons[1] = (Button) findViewById(R.id.record_btn_2);
        // Slot 2 stays empty. The button loop skips it but still advances its counter, so the last
        // slot means 4 seconds.
        mSecButtons[2] = null;
        mSecButtons[3] = (Button) findViewById(R.id.record_btn_4);

        mRecordLayout = (RelativeLayout) findViewById(R.id.activity_record);
        mRecordButton = (Button) findViewById(R.id.record_btn);
        mRecordingButton = (Button) View.inflate(this, R.layout.bt_recording, null);

        mRecordTextView = (TextView) findViewById(R.id.record_text);

        mReddotView = findViewById(R.id.reddot);
        // Sets the 1000 ms duration and easing that the blinking red dot in startRecord reuses.
        mReddotView.animate().setDuration(1000).setInterpolator(new AccelerateDecelerateInterpolator());

        clipBtn = findViewById(R.id.clips_btn);

        mRecordProgressBar = (ProgressBar) findViewById(R.id.record_progress_bar);
        // Provisional maximum; it is replaced by the project size once the project is loaded
        // below.
        mRecordProgressBar.setMax(32);

        Intent intent = getIntent();

        mProgressView = findViewById(R.id.progress_bar);

        if (intent != null) {
            // A "length" extra creates a new project of that many seconds (32 if the value is
            // absent), with status "R" and no seconds recorded. addProject runs before
            // getProjectDir, which needs the project's _id.
            if (intent.hasExtra("length")) {
                mProgressView.setVisibility(View.GONE);
                mProject = new Project();
                mProject.projectSize = getIntent().getIntExtra("length", 32);
                mProject.curSize = 0;
                mProject.status = "R";

                projectManager.addProject(mProject);
                mProjectDir = MediaUtil.getProjectDir(mProject._id);

                updateRecordedInfo(false);
            } else {
                // Otherwise an existing project is loaded by id. If none is found the activity
                // finishes and returns early, so the code below never sees a null mProject.
                long projectId = getIntent().getLongExtra("project", 0);
                mProject = projectManager.getProjectById(projectId);
                if (mProject == null) {
                    finish();
                    return;
                }
                mProjectDir = MediaUtil.getProjectDir(mProject._id);
                // A project with a remote id is refreshed first. The progress view stays up until
                // the callback, which finishes the project at once if it is already full.
                if (mProject.projectId != null) {
                    mProject.getParseObject(this, new Project.GetParseListener() {
                        @Override
                        public void onParseObj(ProjectParse obj) {
                            updateRecordedInfo(false);
                            mProgressView.setVisibility(View.GONE);
                            if (mProject.curSize >= mProject.projectSize) {
                                finishProject();
                            }
                        }
                    }, true);
                } else {
                    // A project known only locally is marked as recording and passed back to
                    // addProject.
                    mProject.status = "R";
                    projectManager.addProject(mProject);

                    updateRecordedInfo(false);
                    mProgressView.setVisibility(View.GONE);
                }
            }
        }

        mRecordProgressBar.setMax(mProject.projectSize);


        mCameraHandler = new CameraHandler(this);

        // Picks up a recording still running in the static encoder.
        isRecording = sVideoEncoder.isRecording();


        // get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // get an instance of the gravity sensor
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);


        // i counts slot positions 1 to 4, including the empty slot, so secInt is 1, 2 and 4 for
        // the three buttons.
        int i = 1;
        for (final Button secBtn : mSecButtons) {
            if (secBtn == null) {
                i++;
            } else {
                final int secInt = i++;
                secBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored while recording, or while updateRecordedInfo has hidden the
                        // button because too few seconds remain.
                        if (isRecording || v.getVisibility() == View.INVISIBLE)
                            return;

                        // startRecord schedules a stop after this many seconds. The shot_gap
                        // background marks a timed recording, which the recording button will not
                        // stop.
                        mSelectedSec = secInt;
                        mRecordingButton.setBackgroundResource(R.drawable.shot_gap);
                        startRecord();
                    }
                });
            }
        }

        mGLView = (GLSurfaceView) findViewById(R.id.camera_preview);
        mGLView.setEGLContextClientVersion(2);
        // Asks to keep the EGL context across a pause, and requests 8-bit RGBA with no depth or
        // stencil buffer.
        mGLView.setPreserveEGLContextOnPause(true);
        mGLView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);

        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder);
        mGLView.setRenderer(mRenderer);
        // Frames are rendered only when requested; onFrameAvailable requests one for each camera
        // frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


        mRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording)
                    return;
                // A manual start, which the recording button (or a wearable stop message) can
                // later end.
                recordFromRecordBtn = true;
                mRecordingButton.setBackgroundResource(R.drawable.shot_record);
                startRecord();
            }
        });

        mRecordingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only manual recordings can be stopped here. The stop is a request that the timer
                // acts on at its next tick.
                if (!recordFromRecordBtn)
                    return;
                mRecordingButton.setBackgroundResource(R.drawable.shot_gap);
                recordFromRecordBtn = false;
                shouldStop = true;
            }
        });

        CheckBox flashButton = (CheckBox) findViewById(R.id.flash_btn);
        flashButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Alpha below 1 means the menu has hidden the flash button, so toggles are
                // ignored. Camera errors are only logged.
                if (mCamera == null || buttonView.getAlpha() < 1)
                    return;

                try {
                    Parameters params = mCamera.getParameters();
                    if (isChecked) {
                        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    } else {
                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        View button = findViewById(R.id.flip_btn);
        OnClickListener flipListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording || v.getAlpha() < 1) return;


                // Toggles between camera index 0 and 1. Unchecking the flash first fires its
                // listener, which turns the flash off on the camera still open, before
                // changeCamera swaps cameras.
                mSelectedCamera = (mSelectedCamera + 1) % 2;
                CheckBox flash = (CheckBox) findViewById(R.id.flash_btn);
                if (flash != null)
                    flash.setChecked(false);

                changeCamera();
            }
        };
        button.setOnClickListener(flipListener);
        clipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording)
                    return;

                // The spinner is shown and the switch to the clips screen is posted to a later
                // turn of the main thread, which then finishes this activity.
                mProgressDialog.show();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        final Intent intent = new Intent(RecordActivity.this, ClipsActivity.class);
                        intent.putExtra("project", mProject._id);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        finish();
                    }
                });

            }
        });

        button = findViewById(R.id.close_btn);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording || v.getAlpha() < 1)
                    return;

                onExitRequest();
            }
        });

        button = findViewById(R.id.menu_btn);

        button.setTag(View.VISIBLE);
        button.bringToFront();
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecording)
                    return;

                // The menu button's tag holds its state: VISIBLE means expanded, INVISIBLE means
                // collapsed.
                int tag = (int) v.getTag();
                if (tag == View.VISIBLE) { // hide
                    hideMenu();
                } else { // show
                    showMenu();
                }
            }
        });

        // Runs after the flip listener is set, so on a single-camera device its listener replaces
        // the flip action.
        checkFront();

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject json;
                try {
                    // The broadcast carries a JSON string in the com.parse.Data extra. Malformed
                    // JSON ends in a JSONException that is only logged.
                    json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                    String alert = json.optString("alert", null);
                    final String pid = json.optString("projectObjectId");

                    // A message with no alert is a silent progress update. It applies only to this
                    // project and only while not recording, so the running counter is not
                    // overwritten.
                    if ( alert == null) {
                        if ( pid != null && mProject.projectId != null) {
                            if ( !isRecording && pid.equals(mProject.projectId)) {
                                // A pushed size is applied at once. If the project is not yet full
                                // it is fetched again, and the screen is refreshed only if it is
                                // still idle, visible and not finishing.
                                if ( json.has("currentProjectSize"))
                                    mProject.curSize = json.optInt("currentProjectSize");

                                updateRecordedInfo(false);

                                if ( mProject.curSize >= mProject.projectSize)
                                    finishProject();
                                else
                                mProject.getParseObject(RecordActivity.this, new Project.GetParseListener() {
                                    @Override
                                    public void onParseObj(ProjectParse obj) {
                                        if ( !isRecording && isVisible && !isFinishing() ) {
                                            updateRecordedInfo(false);
                                            if ( mProject.curSize >= mProject.projectSize)
                                                finishProject();
                                        }
                                    }
                                }, true);
                            }
                        }

                    } else {
                        // An alert is shown only while the screen is visible. Accepting it opens
                        // MainActivity, passing the project id from the message.
                        if ( !isFinishing() && isVisible) {
                        new AlertDialog.Builder(RecordActivity.this)
                                .setMessage(alert)
                                .setPositiveButton(R.string.base_view, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("isStart", false);
                                        if ( pid != null)
                                            intent.putExtra("projectObjectId", pid);

                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.base_later, null)
                                .create().show();
                    }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        };
        // Only this app's own broadcasts may update the project, where the system can tell.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, new IntentFilter("com.melrero.android.collavo.PROJECT_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastReceiver, new IntentFilter("com.melrero.android.collavo.PROJECT_UPDATE"));

        // Each ACTION_DOWN on the root layout triggers tap-to-focus unless a stop is pending.
        // Returning false lets the event go on to other handlers.
        findViewById(R.id.activity_record).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !shouldStop) {
                    focusOnTouch(event);
                }
                return false;
            }
        });


        // Ends the project at once. updateRecordedInfo enables this button only from 4 recorded
        // seconds onward.
        button = findViewById(R.id.goto_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishProject();
            }
        });


        // Shows the first-run guide until it is tapped or the first recording starts.
        if (PreferenceManager.getInstance(this).isRecordFirst()) {
            showTutorial();
        }

        // The menu starts expanded and collapses after 3 seconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideMenu();
            }
        }, 3000);

        initGoogleApiClient();


    }

    /**
     * Mirrors the two on-screen buttons for a paired wearable: "/start/video" acts like the record
     * button and "/stop/video" like the recording button. Both are run on the UI thread, where the
     * views and flags are used.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        if( messageEvent.getPath().equals("/start/video") ){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isRecording)
                        return;
                    recordFromRecordBtn = true;
                    mRecordingButton.setBackgroundResource(R.drawable.shot_record);
                    startRecord();
                }
            });

        }else if( messageEvent.getPath().equals("/stop/video") ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!recordFromRecordBtn)
                        return;
                    mRecordingButton.setBackgroundResource(R.drawable.shot_gap);
                    recordFromRecordBtn = false;
                    shouldStop = true;
                }
            });
        }
    }

    /**
     * The client is built here, connected in onStart and disconnected in onStop. On connect it
     * registers this activity for wearable messages and announces the camera to connected nodes.
     * Suspension and failure are only logged.
     */
    private void initGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected( Bundle connectionHint ) {
                        Log.i("Record","onConnected: " + connectionHint);
                        Wearable.MessageApi.addListener( mGoogleApiClient, RecordActivity.this );
                        sendMessage();
                    }

                    @Override
                    public void onConnectionSuspended( int cause ) {
                        Log.i("Record","onConnectionSuspended: " + cause);
                    }
                } )
                .addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed( ConnectionResult result ) {
                        Log.i("Record","onConnectionFailed: " + result);
                    }
                } )
                .addApi( Wearable.API )
                .build();

    }

    /**
     * Sends "/start/video" with payload "1" to every connected node. It does nothing when the
     * client is absent or not connected.
     */
    void sendMessage(){

        if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ){
            Wearable.NodeApi.getConnectedNodes( mGoogleApiClient ).setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                        @Override
                        public void onResult( NodeApi.GetConnectedNodesResult getConnectedNodesResult ) {

                            for( Node node : getConnectedNodesResult.getNodes() ){

                                Wearable.MessageApi.sendMessage(
                                        mGoogleApiClient, node.getId(), "/start/video", "1".getBytes()
                                );

                            }
                            Log.i("Record","Message sent.");
                        }
                    }
            );
        }

    }

    /**
     * Exit dialog. "Save and exit" returns to MainActivity with the project id; the project is
     * saved by onPause as the activity leaves.
     */
    protected void onExitRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)

                .setPositiveButton(R.string.menu_save_n_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("isStart", false);
                        intent.putExtra("project", mProject._id);
                        startActivity(intent);

                        finish();
                    }
                });
        // Only the director may delete. After confirmation deleteProject runs and isRemoved is
        // set, so onPause skips saving. Other users get a Cancel button.
        if (mProject.isDirector) {
            builder.setNeutralButton(R.string.menu_remove_n_exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(RecordActivity.this)
                            .setMessage(R.string.project_delete_msg)
                            .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (isFinishing())
                                        return;

                                    ParseController.deleteProject(RecordActivity.this, mProject);

                                    isRemoved = true;
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("isStart", false);
                                    startActivity(intent);

                                    finish();
                                }
                            }).setNegativeButton(R.string.base_cancel, null)
                            .create().show();
                }
            });
        } else builder.setNeutralButton(R.string.base_cancel, null);

        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRecordTextView == null) {
            mRecordTextView = (TextView) findViewById(R.id.record_text);
        }

        isVisible = true;

        // The gravity listener runs only while the screen is resumed; onPause unregisters it on
        // both of its paths.
        mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        MLocationManager.getInstance(this).onResume();
        updateClipImage(false);

        mGLView.onResume();
        // The preview size is passed to the GL thread, where onDrawFrame needs it before drawing.
        // 1280x720 matches the only preview size readyCamera accepts.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(1280, 720);
            }
        });


    }

    @Override
    protected void onPause() {

        isVisible = false;
        // While recording, the camera and GL surface stay up so encoding can go on. Only the
        // sensor and location listeners stop, and the project is not saved.
        if (isRecording) {
            MLocationManager.getInstance(this).onPause();
            mSensorManager.unregisterListener(mSensorListener);
            super.onPause();
        } else {

            // Failures from cancelAutoFocus and stopPreview are ignored so that release still
            // runs.
            if (mCamera != null) {
                try {
                    mCamera.cancelAutoFocus();
                } catch (RuntimeException e) {

                }
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {

                }
                mCamera.release();
                mCamera = null;
            }

            // Queued before mGLView.onPause so the GL thread releases the texture. On resume,
            // onSurfaceChanged rebuilds it and readies the camera again.
            mGLView.queueEvent(new Runnable() {
                @Override public void run() {
                    mRenderer.notifyPausing();
                }
            });
            mGLView.onPause();

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            super.onPause();


            mSensorManager.unregisterListener(mSensorListener);


            // A deleted project is not saved. The director's copy goes through update and everyone
            // else's through updateLocal.
            if (!isRemoved) {
                if (mProject.isDirector) mProject.update(this);
                else mProject.updateLocal(this);
            }

            MLocationManager.getInstance(this).onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {

        // The handler is invalidated so camera messages delivered after destroy are dropped.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);

        if (mCameraHandler != null)
            mCameraHandler.invalidateHandler();

        projectManager.close();

        // Nulling these makes later callbacks stop early: updateRecordedInfo checks mSecButtons,
        // mRecordButton and mRecordTextView, and stopRecord checks mGLView.
        mGLView = null;
        mRecordButton = null;
        mCamera = null;
        uploadProgressDialog = null;
        mProgressDialog = null;
        mRecordTextView = null;
        mSecButtons = null;
        projectManager = null;
        broadcastReceiver = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the friend screen returns OK, the project is reloaded unless it has no local id
        // (-1).
        if (requestCode == ActivityCode.FRIEND_REQ && resultCode == RESULT_OK) {
            if (mProject._id != -1)
                mProject = projectManager.getProjectById(mProject._id);
        } else if (requestCode == ActivityCode.CLIPS_REQ) {
            mProject = projectManager.getProjectById(mProject._id);
            updateRecordedInfo(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while recording; otherwise it opens the exit dialog.
        if (isRecording)
            return;
        onExitRequest();

    }

    /**
     * Adds a 260x180 dp guide image at the right, centred vertically. Tapping it removes it and
     * records that the guide was seen; startRecord does the same.
     */
    protected void showTutorial() {

        RelativeLayout recordGroup = (RelativeLayout) findViewById(R.id.activity_record);
        final ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.es_guide);
        imageView.setId(R.id.gd_shot);
        RelativeLayout.LayoutParams shotParams = new RelativeLayout.LayoutParams(ScreenInfo.dp2px(260), ScreenInfo.dp2px(180));
        shotParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shotParams.addRule(RelativeLayout.CENTER_VERTICAL);
        
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PreferenceManager.getInstance(RecordActivity.this).setRecordFirst();
                ((RelativeLayout) findViewById(R.id.activity_record)).removeView(findViewById(R.id.gd_shot));
            }
        });
        recordGroup.addView(imageView, shotParams);


    }

    /**
     * Releases the open camera so that readyCamera opens the one at mSelectedCamera.
     */
    protected void changeCamera() {
        if (mCamera != null) {
            try {
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
            }
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        readyCamera();
    }

    /**
     * With one camera or none, the flip icon changes and tapping it only shows a notice.
     */
    protected void checkFront() {
        if (Camera.getNumberOfCameras() <= 1) {
            ImageView button = (ImageView) findViewById(R.id.flip_btn);
            button.setImageResource(R.drawable.flip_x);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(RecordActivity.this)
                            .setMessage(R.string.front_camera_720_x)
                            .setPositiveButton(R.string.base_ok, null)
                            .create().show();
                }
            });
        }
    }

    /**
     * Reached from the renderer through MSG_READY_CAMERA, from the permission result and from
     * changeCamera. It opens and configures the selected camera for 720p video, then asks
     * CameraHandler to attach the preview texture.
     */
    @SuppressLint("NewApi")
    public void readyCamera() {

        // Rejects re-entry while a configuration is under way; focusOnTouch also waits on this
        // flag.
        if (isReadying)
            return;

        // If either permission is missing, the request is asynchronous and
        // onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(RecordActivity.this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(RecordActivity.this,
                        android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(RecordActivity.this,
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                    ActivityCode.PERMISSION_CAMERA_REQUEST);
        } else {
            synchronized (lockObject) {
                isReadying = true;

                // An open camera is released and reopened, so a changed index takes effect.
                if (mCamera == null) {
                    mCamera = MediaUtil.getCameraInstance(mSelectedCamera);
                } else {

                    try {
                        mCamera.stopPreview();
                        mCamera.release();

                        mCamera = MediaUtil.getCameraInstance(mSelectedCamera);
                    } catch (Exception e1) {

                        e1.printStackTrace();
                    }
                }

                // If no camera could be opened, no preview is started.
                if (mCamera == null) {
                    isReadying = false;
                    return;
                }

                try {
                    MediaUtil.setCameraDisplayOrientation(this, mSelectedCamera, mCamera);
                    Parameters params = mCamera.getParameters();

                    meteringAreaSupported = params.getMaxNumMeteringAreas() > 0;
                    focusAreaSupported = params.getMaxNumFocusAreas() > 0;

                    // The flash button is enabled only when the supported modes include
                    // FLASH_MODE_ON; a null list disables it.
                    List<String> flashModes = params.getSupportedFlashModes();

                    View flashBtn = findViewById(R.id.flash_btn);
                    if (flashModes == null) {
                        flashBtn.setEnabled(false);
                    } else {
                        flashBtn.setEnabled(false);
                        for (String s : flashModes) {
                            if (s.equals(Parameters.FLASH_MODE_ON)) {
                                flashBtn.setEnabled(true);
                            }
                        }
                    }

                    // When the menu is collapsed the flash button stays at alpha 0, which also
                    // makes its listener ignore toggles.
                    if ((int) findViewById(R.id.menu_btn).getTag() == View.INVISIBLE) {
                        flashBtn.setAlpha(0);
                    }

                    if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        params.setRecordingHint(true);
                    }

                    try {
                        // Probes the method by reflection. If it is missing, NoSuchMethodException
                        // skips stabilisation; any exception here is ignored.
                        Parameters.class.getMethod("setVideoStabilization", boolean.class);
                        if (params.isVideoStabilizationSupported()) {
                            params.setVideoStabilization(true);
                        }
                    } catch (Exception e) {
                    }

                    List<Size> sizes = params.getSupportedPreviewSizes();
                    Size selectedSize = null;

                    // Sets up screen metrics once, before dp2px is used.
                    if (ScreenInfo.mWidth == 0)
                        ScreenInfo.create(this);

                    // Exactly 1280x720 is required, matching the renderer's preview size and the
                    // encoder's output size.
                    for (Size size : sizes) {
                        if (size.width == 1280 && size.height == 720) {
                            selectedSize = size;
                            break;
                        }
                    }

                    // Without 720p support, both OK and cancel send the user to MainActivity and
                    // finish.
                    if (selectedSize == null) {
                        new AlertDialog.Builder(this)
                                .setMessage("Your phone doesn't support 720p recording. Sorry.")
                                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("isStart", false);
                                        startActivity(intent);

                                        finish();

                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("isStart", false);
                                        startActivity(intent);

                                        finish();
                                    }
                                })
                                .create().show();

                        isReadying = false;
                        return;
                    }

                    params.setPreviewSize(selectedSize.width, selectedSize.height);

                    // Camera frame rates are in thousandths, so 30000 asks for a fixed 30 fps.
                    CameraUtils.chooseFixedPreviewFps(params, 30000);

                    // If the camera rejects the full set, fresh parameters are read and only the
                    // focus mode is changed. Preview size, frame rate, recording hint and
                    // stabilisation are then dropped, and a second failure falls through to the
                    // outer catch.
                    try {
                        mCamera.setParameters(params);
                    } catch (RuntimeException e) {
                        params = mCamera.getParameters();
                        if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                        mCamera.setParameters(params);
                    }

                    // The texture is attached by handleSetSurfaceTexture on the main thread, so it
                    // happens after this method returns. A null texture starts no preview.
                    mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                            RecordActivity.MSG_SET_SURFACE_TEXTURE, mRenderer.mSurfaceTexture));
                } catch (Exception e) {
                    e.printStackTrace();
                    isReadying = false;
                    return;
                }

                try {
                    // One autofocus pass, cancelled as soon as it completes; errors are ignored.
                    mCamera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, android.hardware.Camera camera) {
                            try {
                                mCamera.cancelAutoFocus();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }

                // isReadying is cleared on every return path once it has been set.
                isReadying = false;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter acts on key up and the volume keys on key down: each starts a recording or taps
        // the recording button. These events are consumed, so the volume keys do not change volume
        // here.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (!isRecording)
                mRecordButton.performClick();
            else mRecordingButton.performClick();
        } else if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (!isRecording)
                mRecordButton.performClick();
            else mRecordingButton.performClick();
        } else return super.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Starts a clip: after an optional front-camera countdown it hides the controls, enables
     * encoding through the renderer and starts the timer that counts project seconds.
     */
    protected void startRecord() {

        // A camera is required, and a recording already running is not started again.
        if (mCamera == null || isRecording) {
            return;
        }

        // The first recording also dismisses the guide.
        if (PreferenceManager.getInstance(this).isRecordFirst()) {
            PreferenceManager.getInstance(this).setRecordFirst();
            ((RelativeLayout) findViewById(R.id.activity_record)).removeView(findViewById(R.id.gd_shot));
        }

        // Any camera index other than 0 gets a countdown. The overlay shows 2, then 1 and 0 one
        // second apart, and a second after 0 it is removed and startRecord runs again with
        // selfRecordReady set. That call takes the else branch, which resets the flag so the next
        // such recording counts down again.
        if (mSelectedCamera != 0 && !selfRecordReady) {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_record);
            final View selfLayout = View.inflate(this, R.layout.view_record_selfcamera, null);
            layout.addView(selfLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((TextView) selfLayout.findViewById(R.id.self_text)).setText("2");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView textView = (TextView) findViewById(R.id.self_text);
                    int sec = Integer.parseInt(textView.getText().toString());

                    if (sec > 0) {
                        textView.setText("" + (sec - 1));
                        mHandler.postDelayed(this, 1000);
                    } else {
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_record);
                        layout.removeView(findViewById(R.id.record_self));
                        selfRecordReady = true;
                        startRecord();
                    }
                }
            }, 1000);


            return;

        } else selfRecordReady = false;

        // The visual changes are posted to run on a later turn of the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mRecordProgressBar.setProgress(mProject.curSize);
                // Controls that are not GONE are hidden, GONE ones stay gone, and the menu
                // collapses.
                int[] resList = {R.id.flash_btn, R.id.flip_btn, R.id.clips_btn, R.id.close_btn, R.id.menu_btn, R.id.goto_btn};
                View view;
                for (int res : resList) {
                    view = findViewById(res);
                    if (view.getVisibility() != View.GONE)
                    view.setVisibility(View.INVISIBLE);
                }
                for (Button secBtn : mSecButtons) {
                    if (secBtn != null)
                        secBtn.setVisibility(View.INVISIBLE);
                }

                hideMenu();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenInfo.dp2px(80), ScreenInfo.dp2px(80));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = 0;

                // The recording button is removed first if a previous shrink animation has not
                // detached it yet, then added at the right, centred vertically.
                if (mRecordingButton.getParent() != null)
                    mRecordLayout.removeView(mRecordingButton);
                mRecordLayout.addView(mRecordingButton, params);
                mRecordingButton.setAlpha(0);
                mRecordingButton.setScaleX(0);
                mRecordingButton.setScaleY(0);

                // The record button fades out over 300 ms while the recording button grows in over
                // 600 ms.
                mRecordButton.animate().setDuration(300).alpha(0).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingButton.animate().setDuration(600).alpha(1).scaleX(1).scaleY(1);
                    }
                });

                mReddotView.setAlpha(1);
                reddotAnimHide = true;

                // The red dot blinks between alpha 0.2 and 1. Each end action starts the next fade
                // for as long as isRecording stays true.
                mReddotView.animate().alpha(0.2f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (isRecording) {
                            float target = reddotAnimHide ? 0.2f : 1.0f;
                            reddotAnimHide = !reddotAnimHide;
                            mReddotView.animate().alpha(target).withEndAction(this);
                        }
                    }
                });
            }
        });


        mCurRecordTime = 0;
        try {
            synchronized (this) {
                shouldStop = false;
                // A new ".dat" output file in the project directory; afterRecord reads this same
                // path.
                clipPath = MediaUtil.getOutputMediaFileUri(mProjectDir, "dat").getPath();

                // Each tick adds one second to both the project and the clip, then stops if a stop
                // was requested or the project is full. For example, with 30 of 32 seconds
                // recorded, the first tick makes 31 and goes on, and the second makes 32 and
                // stops.
                final Runnable checkRecordRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Rescheduling ends once isRecording is false or the handler is gone.
                        if (isRecording && mProject != null && mHandler != null) {
                            mProject.curSize++;
                            mCurRecordTime++;
                            if (shouldStop || mProject.curSize >= mProject.projectSize) {
                                stopRecord();
                                return;
                            }

                            int sleep = 1000;
                            if (mRecordTextView != null) {
                                mRecordTextView.setText(mProject.curSize + " s");
                            }
                            if (mRecordProgressBar != null)
                                mRecordProgressBar.setProgress(mProject.curSize);
                            mHandler.postDelayed(this, sleep);
                        }
                    }
                };

                if (mProject.curSize < mProject.projectSize)
                    firstRecord = true;

                // The first tick waits 1300 ms by default; listed model prefixes use 1100 ms or
                // 1600 ms instead. Later ticks are 1000 ms apart.
                int sleep = 1300;


                if (Build.MODEL.startsWith("SM-G920") || Build.MODEL.startsWith("SM-G900")) sleep = 1100;
                else if (Build.MODEL.startsWith("SHV-E250")) sleep = 1600;

                mRenderer.setOutputFile(new File(clipPath));
                // isRecording is set before the event is queued, and the GL event reads it when it
                // runs. The next frame then starts the encoder.
                isRecording = true;
                mGLView.queueEvent(new Runnable() {
                    @Override public void run() {
                        mRenderer.changeRecordingState(isRecording);
                    }
                });

                // A timed button sets shouldStop after its seconds, and the next tick stops. For 2
                // seconds with the 1300 ms delay: the tick at 1300 ms counts 1, the flag is set at
                // 2000 ms, and the tick at 2300 ms counts 2 and stops.
                if (mSelectedSec > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording)
                                shouldStop = true;
                        }
                    }, mSelectedSec * 1000);
                }

                mHandler.postDelayed(checkRecordRunnable, sleep);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure stopRecord is called, but it acts only if a stop is pending or the
            // project is full.
            stopRecord();
        }
    }

    /**
     * Acts only when a stop was requested or the project is full. It clears the request and tells
     * the renderer to stop, and the renderer then stops the encoder and sends MSG_AFTER_RECORD.
     * isRecording stays true until afterRecord clears it.
     */
    protected void stopRecord() {
        synchronized (this) {
            if (shouldStop || mProject.curSize >= mProject.projectSize) {
                shouldStop = false;
                if ( isRecording && mGLView != null ) {
                    mGLView.queueEvent(new Runnable() {
                        @Override public void run() {
                            mRenderer.changeRecordingState(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the main thread through MSG_AFTER_RECORD. Once the clip file is complete, it saves
     * the clip 200 ms later and restores the idle controls.
     */
    public void afterRecord() {
        File target = new File(clipPath);

        // The encoder finishes the file on its own thread: look again shortly, without holding the
        // main thread, until it has.
        if (!(target.length() > 0 && !sVideoEncoder.isRecording())) {
            mCameraHandler.sendMessageDelayed(mCameraHandler.obtainMessage(MSG_AFTER_RECORD), 100);
            return;
        }

        // A project that is not shared goes back to status "R".
        if (!mProject.isShared())
            mProject.status = "R";

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mProgressView.setVisibility(View.GONE);
                isRecording = false;
                String locationStr = "";

                // A location string is recorded only when a fix exists; otherwise it stays empty.
                Location location = MLocationManager.getInstance(RecordActivity.this).getLocation();
                if (location != null)
                    locationStr = MLocationManager.getInstance(RecordActivity.this).getLocationStr();


                Clip newClip = new Clip();
                if (locationStr != null) {
                    newClip.location = locationStr;
                }
                newClip.projectId = mProject._id;
                newClip.fileName = clipPath;
                // A clip stopped before the first tick still counts as 1 second.
                if (mCurRecordTime == 0) mCurRecordTime = 1;
                newClip.size = mCurRecordTime;
                newClip.projectId = mProject._id;

                // Bytes add up across clips. The dialog maximum is in KiB; for example, 3,145,728
                // bytes gives 3072.
                uploadWaitingBytes += new File(clipPath).length();

                // Shared projects get one upload dialog, created on first need and reused. It is
                // indeterminate for the director.
                if (mProject.isShared() && uploadProgressDialog == null) {
                    uploadProgressDialog = new ProgressDialog(RecordActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                    uploadProgressDialog.setCancelable(false);
                    uploadProgressDialog.setCanceledOnTouchOutside(false);
                    uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadProgressDialog.setMessage(getString(R.string.record_uploading));
                }

                if (uploadProgressDialog != null) {
                    uploadProgressDialog.setProgress(0);
                    uploadProgressDialog.setMax((int) (uploadWaitingBytes / 1024));
                    if (mProject.isDirector)
                        uploadProgressDialog.setIndeterminate(true);
                    else uploadProgressDialog.setIndeterminate(false);
                }


                ParseController.saveClip(RecordActivity.this, mProject, newClip, new ParseController.SaveClipHandler() {
                });

                // Clearing the timed length makes the next recording unlimited unless a timed
                // button sets it again.
                mSelectedSec = -1;
                // For a shared project with a dialog, the dialog is shown and the counters are not
                // refreshed here. Otherwise the counters refresh with the shrink animation, and a
                // full project is finished.
                if (mProject.isShared() && uploadProgressDialog != null) {
                    uploadProgressDialog.setProgress(0);
                    uploadProgressDialog.show();
                } else
                    RecordActivity.this.runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              updateRecordedInfo(true);
                                                              if (mProject.curSize >= mProject.projectSize) {
                                                                  finishProject();
                                                              }
                                                          }
                                                      }
                    );

            }
        }, 200);


        // Restores the controls and stops the red dot. The recording button shrinks over 600 ms
        // and is removed when that ends, while the record button fades back in after a 700 ms
        // delay.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                int[] resList = {R.id.flash_btn, R.id.flip_btn, R.id.clips_btn, R.id.close_btn, R.id.menu_btn, R.id.goto_btn};
                View view;
                for (int res : resList) {
                    view = findViewById(res);
                    if (view.getVisibility() != View.GONE)
                    view.setVisibility(View.VISIBLE);
                }

                mReddotView.animate().cancel();
                mReddotView.setAlpha(0);

                mRecordingButton.animate().setDuration(600).alpha(0).scaleY(0).scaleX(0).withStartAction(new Runnable() {
                    @Override
                    public void run() {

                        mRecordButton.animate().setDuration(300).setStartDelay(700).alpha(1);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mRecordLayout.removeView(mRecordingButton);

                    }
                });


            }
        });

    }


    /**
     * Always runs on the UI thread. It does nothing once the activity is finishing or onDestroy
     * has nulled its views.
     */
    protected void updateRecordedInfo(final boolean record) {
        RecordActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isFinishing() || mSecButtons == null || mRecordButton == null || mRecordTextView == null)
                    return;

                updateClipImage(record);


                // While recording, the timed buttons stay hidden as startRecord left them.
                if (!isRecording) {
                    for (int i = 0; i < mSecButtons.length; i++) {
                        if (mSecButtons[i] == null) continue;
                        // Slot i needs at least i+1 seconds remaining. With a 32-second project
                        // and 30 recorded, 2 remain, so the 1 s and 2 s buttons show and the 4 s
                        // button hides.
                        if (mProject.projectSize - mProject.curSize >= i + 1) {
                            mSecButtons[i].setVisibility(View.VISIBLE);
                        } else {
                            mSecButtons[i].setVisibility(View.INVISIBLE);
                        }
                        mSecButtons[i].invalidate();
                    }
                }

                mRecordTextView.setText(mProject.curSize + " s");
                mRecordProgressBar.setProgress(mProject.curSize);

                // Finishing early is allowed only from 4 recorded seconds onward.
                if ( mProject.curSize < 4 ) {
                    findViewById(R.id.goto_btn).setEnabled(false);
                } else {
                    findViewById(R.id.goto_btn).setEnabled(true);
                }

            }
        });

    }

    /**
     * Marks the project ended ("E") and saves it locally. The director goes on to
     * DownloadMergeActivity; others see a dialog that cannot be cancelled, but only while the
     * screen is visible.
     */
    protected void finishProject() {
        if (isFinishing())
            return;

        mProject.status = "E";
        mProject.updateLocal(this);
        if (mProject.isDirector) {
            Intent intent = new Intent(getApplicationContext(), DownloadMergeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("project", mProject._id);
            startActivity(intent);

            finish();
        } else {

            if (isVisible) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.shoot_complete_title)
                        .setMessage(R.string.shoot_complete_msg)
                        .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("isStart", false);
                                intent.putExtra("project", mProject._id);
                                startActivity(intent);

                                finish();
                            }
                        }).setCancelable(false)
                        .create().show();

            }
        }
    }

    protected void focusOnTouch(MotionEvent event) {
        // Ignored while not visible, while finishing, or while readyCamera is configuring the
        // camera.
        if (!isVisible || isFinishing() || isReadying)
            return;

        if (mCamera != null) {

            try {
                // Any focus pass already running is cancelled first; errors are ignored.
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
            }

            // Without focus-area support, a plain autofocus runs and is cancelled when it
            // completes.
            if (!focusAreaSupported) {
                try {
                    mCamera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, android.hardware.Camera camera) {

                            if (camera != null) {
                                try {
                                    camera.cancelAutoFocus();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
                return;
            }

            // The focus area is the base square around the tap; metering uses a square 1.5 times
            // as large.
            Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
            Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f);

            final ImageView focusView = new ImageView(getApplicationContext());
            focusView.setImageResource(R.drawable.focus);

            // A 76 dp indicator is centred on the tap (38 dp is half its size). It fades over 400
            // ms after a 100 ms delay and is then removed if still attached.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenInfo.dp2px(76), ScreenInfo.dp2px(76));
            params.topMargin = (int) (event.getY() - ScreenInfo.dp2px(38));
            params.leftMargin = (int) (event.getX() - ScreenInfo.dp2px(38));
            ((RelativeLayout) findViewById(R.id.activity_record)).addView(focusView, params);

            focusView.animate().setDuration(400).setStartDelay(100).alpha(0).withEndAction(new Runnable() {

                @Override
                public void run() {
                    RecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_record);
                            if (layout != null) {
                                if (layout.indexOfChild(focusView) >= 0) {
                                    layout.removeView(focusView);
                                }
                            }
                        }
                    });
                }
            });


            Parameters parameters = mCamera.getParameters();

            // Switches to FOCUS_MODE_AUTO and sets the tapped area at the highest weight, 1000.
            // The metering area is set only when the camera supports it.
            parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);

            parameters.setFocusAreas(Arrays.asList(new Camera.Area(focusRect, 1000)));

            if (meteringAreaSupported) {
                parameters.setMeteringAreas(Arrays.asList(new Camera.Area(meteringRect, 1000)));
            }
            mCamera.setParameters(parameters);

            try {
                mCamera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, android.hardware.Camera camera) {
                        if (camera != null) {
                            try {
                                camera.cancelAutoFocus();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a square of 72 dp times coefficient, centred on the tap and clamped inside the preview,
     * to the camera's -1000..1000 area space. For example, with a 1920x1080 view, a 216 px square
     * and a tap at the centre, the view square 852..1068 by 432..648 scales by 2000/1920 and
     * 2000/1080, then shifts by -1000 to about -112.5..112.5 by -200..200, which rounds to (-112,
     * -200, 113, 200).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = ScreenInfo.dp2px(72);
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int left = clamp((int) x - areaSize / 2, 0, mGLView.getWidth() - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, mGLView.getHeight() - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        Matrix matrix = new Matrix();
        matrix.setScale(2000f / mGLView.getWidth(), 2000f / mGLView.getHeight());
        matrix.postTranslate(-1000f, -1000f);
        matrix.mapRect(rectF);
        Rect rect = new Rect();
        rectF.round(rect);
        return rect;
    }

    /**
     * max is tested first, so when max is below min (a view smaller than the area) the result is
     * max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mGLView != null)
            mGLView.requestRender();
    }

    /**
     * Nothing happens if the texture or the camera is null. Otherwise frame callbacks are routed
     * here and the preview starts; an IOException from setPreviewTexture is rethrown unchecked.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {

        if (st != null && mCamera != null) {
            st.setOnFrameAvailableListener(this);
            try {
                mCamera.setPreviewTexture(st);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            mCamera.startPreview();
        }
    }

    // menu ///////////////////////////////////////////

    private void hideMenu() {
        // Collapses the menu once: flash, flip and close slide to the menu button's x position and
        // fade to 0 over 350 ms. The listeners then ignore them because their alpha is below 1.
        View menuBtn = findViewById(R.id.menu_btn);
        if ((int) menuBtn.getTag() != View.INVISIBLE) {
            menuBtn.setTag(View.INVISIBLE);

            int[] resList = {R.id.flash_btn, R.id.flip_btn, R.id.close_btn};
            for (int res : resList) {
                View btn = findViewById(res);
                if ( btn.getVisibility() != View.GONE ) {
                    btn.animate()
                            .setInterpolator(new AccelerateInterpolator(2.0f))
                            .setDuration(350)
                            .translationX(menuBtn.getLeft() - btn.getLeft())
                            .alpha(0);

                }
            }
            menuBtn.setBackgroundResource(R.drawable.menu);
        }
    }

    private void showMenu() {
        // Expands the menu once, moving the visible buttons back to their places at full alpha,
        // which makes their listeners respond again.
        View menuBtn = findViewById(R.id.menu_btn);
        if ((int) menuBtn.getTag() != View.VISIBLE) {
            menuBtn.setTag(View.VISIBLE);

            int[] resList = {R.id.flash_btn, R.id.flip_btn, R.id.close_btn};
            for (int res : resList) {
                View btn = findViewById(res);
                if ( btn.getVisibility() != View.GONE )
                btn.animate()
                        .translationX(0)
                        .alpha(1);
            }
            menuBtn.setBackgroundResource(R.drawable.menu_open);
        }
    }
}
