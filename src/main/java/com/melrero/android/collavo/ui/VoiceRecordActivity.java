/*
 * Records a voice-over for a project: the merged video plays on a surface with the project audio
 * and optional background music, while the microphone writes _voice.m4a into the project
 * directory. After that, all four tracks play back together in a loop. The record button calls
 * startRecord, which checks the microphone permission, prepares the recorder and players, and
 * after a countdown starts playback and recording together. When the video completes, stopRecord
 * and then startPlay run. stopAll is the shared teardown: it releases the recorder and all four
 * players and nulls their fields, and the countdown and progress callbacks compare their player
 * with mediaPlayer to notice this.
 */
package com.melrero.android.collavo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.media.VideoSurface;

import java.io.File;

public class VoiceRecordActivity extends Activity implements SurfaceHolder.Callback  {
	
	/**
	 * True from the moment a permitted startRecord begins, countdown included, until stopRecord.
	 * It decides whether the record button and back key start a take or ask to stop one, and it
	 * keeps the blink and progress loops alive.
	 */
	boolean mIsRecording = false;

	Button mRecordButton;
	Button mBackButton;
	View mGuideImg;
	View mStatusImg;
	ProgressBar mProgressBar;
	/**
	 * mediaPlayer shows the merged video and, while recording, its completion ends the take.
	 * audioPlayer plays _audio.m4a and bgmPlayer the chosen music. vrPlayer plays the recorded
	 * voice and is built only in playback.
	 */
	MediaPlayer mediaPlayer = null;
	MediaPlayer audioPlayer = null;
	MediaPlayer bgmPlayer = null;
	MediaPlayer vrPlayer = null;
	VideoSurface videoView;
	ProgressDialog actInd;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; startRecord does nothing while it is
	 * null.
	 */
	SurfaceHolder mHolder = null;
	MediaRecorder mRecorder = null;
	/**
	 * -1 means no project was passed in, and onCreate then closes the screen.
	 */
	long projectId = -1;
	/**
	 * Path from the "bgm" extra; when null, no music player is built.
	 */
	String mSelectedBgm = null;
	
	/**
	 * Direction of the next indicator fade: true fades it out, false fades it in.
	 */
	boolean animHide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown while the video player prepares and dismissed in its onPrepared callbacks.
		actInd = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);  
		actInd.setMessage("Loading..");  
		actInd.setCanceledOnTouchOutside(false);  
		actInd.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		
		projectId =  getIntent().getLongExtra("project", -1);
		// Without a project id there are no files to work on, so the screen closes before any
		// layout is set.
		if (projectId == -1) {
			finish();
		} else {
			mSelectedBgm = getIntent().getStringExtra("bgm");
			
			setContentView(R.layout.activity_voice_record);
			init();
		}
	}

	@Override
	protected void onDestroy() {
		// The recorder and players hold native resources, so they are released before the
		// references are dropped.
		stopAll();
		actInd = null;
		mHolder = null;
		videoView = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen releases the recorder and all players, so a take in progress is cut
		// off and ends as a stopped take does.
		if (mIsRecording)
			stopRecord();
		else
			stopAll();
	}
	
	@Override
	public void onBackPressed() {
		// During a take, back asks for confirmation instead of leaving.
		if (mIsRecording) {
			checkStop();
		} else {
			// Otherwise leaving discards the voice take, finished or partial.
			new File(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a").delete();
			super.onBackPressed();
		}
	}
	
	protected void stopAll() {
		if (mRecorder != null) {
			// Stopping finishes the voice file. A recorder that never started has nothing to stop.
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// still being prepared: release() ends it
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		// The audio-only players are released without stop(), since release() ends playback too.
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if (bgmPlayer != null) {
			bgmPlayer.release();
			bgmPlayer = null;
		}
		
		if (vrPlayer != null) {
			vrPlayer.release();
			vrPlayer = null;
		}
	}
	
	/**
	 * Confirms ending a take early. Yes stops the recorder and restores the record controls; no
	 * leaves the take running.
	 */
	protected void checkStop() {
		new AlertDialog.Builder(VoiceRecordActivity.this)
		.setMessage(R.string.delete_msg)
		.setPositiveButton(R.string.base_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopRecord();
			}
		})
		.setNegativeButton(R.string.base_no, null)
		.create().show();
	}
	
	protected void init() {
		videoView = (VideoSurface)findViewById(R.id.video_view);
		mHolder = videoView.getHolder();
		// The callback makes surfaceCreated run once the surface exists, and that may resume
		// playback of an earlier take.
		mHolder.addCallback(this);
		
		mGuideImg = findViewById(R.id.guide_img);
		mStatusImg = findViewById(R.id.status_img);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		// The recording loop adds one step per second, so a take fills the bar after projectSize
		// seconds.
		mProgressBar.setMax(Project.getProject(this, projectId).projectSize);
		mRecordButton = (Button)findViewById(R.id.record_btn);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsRecording) {
					startRecord();
				} else
				{
					checkStop();
				}
			}
		});
		mBackButton = (Button)findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the back key, this button discards the take on leaving.
				new File(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a").delete();
				finish();
			}
		});
		
		Button btn = (Button)findViewById(R.id.delete_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(VoiceRecordActivity.this)
				.setMessage(R.string.delete_msg)
				.setPositiveButton(R.string.base_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Releases the players, removes the take and returns from the playback
						// view to the record controls over the thumbnail.
						stopAll();
						findViewById(R.id.bg_img).setVisibility(View.VISIBLE);
						new File(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a").delete();
						findViewById(R.id.finish_view).setVisibility(View.GONE);
						mBackButton.setVisibility(View.VISIBLE);
						mRecordButton.setVisibility(View.VISIBLE);
						mGuideImg.setVisibility(View.VISIBLE);
					}
				})
				.setNegativeButton(R.string.base_no, null)
				.create().show();
			}
		});
		
		Button btn1 = (Button)findViewById(R.id.done_btn);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done keeps _voice.m4a in the project directory and reports success to the
				// caller.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		ImageView bgImage = ((ImageView)findViewById(R.id.bg_img));
		// A frame of the merged video stands behind the controls until playback or the countdown
		// hides it.
		bgImage.setImageBitmap(ThumbnailUtils.createVideoThumbnail(MediaUtil.getProjectDir(projectId) + File.separator + "_merged.mp4", MediaStore.Video.Thumbnails.MINI_KIND));

		new AlertDialog.Builder(this)
				.setMessage(R.string.mic_notice)
				.setPositiveButton(R.string.base_ok, null)
				.create().show();
	}
	
	protected void startPlay() {
		// Tearing everything down first lets the completion callback below call startPlay again
		// for a fresh loop.
		stopAll();
		findViewById(R.id.bg_img).setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.GONE);
		mGuideImg.setVisibility(View.GONE);
		mBackButton.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.INVISIBLE);
		findViewById(R.id.finish_view).setVisibility(View.VISIBLE);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(mHolder);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The audio players were prepared synchronously below, so they start at once, just
				// before the video, and all tracks begin together.
				if (audioPlayer != null) {
					audioPlayer.start();
				}
				if (bgmPlayer != null) {
					bgmPlayer.start();
				}
				if (vrPlayer != null) {
					vrPlayer.start();
				}

				mediaPlayer.start();
				videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
				actInd.dismiss();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each time the video ends, every player is rebuilt and the whole mix starts
				// again.
				startPlay();
			}
		});
		
		try {
			// Only the video prepares asynchronously, and its onPrepared starts the others. A
			// missing file, such as an absent _voice.m4a, throws here and closes the screen.
			vrPlayer = new MediaPlayer();
			vrPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			vrPlayer.setDataSource(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a");
			vrPlayer.prepare();
			
			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioPlayer.setDataSource(MediaUtil.getProjectDir(projectId) + File.separator + "_audio.m4a");
			audioPlayer.prepare();
		
			if (mSelectedBgm != null) {
				bgmPlayer = new MediaPlayer();
				bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				bgmPlayer.setDataSource(mSelectedBgm);
				bgmPlayer.prepare();
			}
			
			mediaPlayer.setDataSource(MediaUtil.getProjectDir(projectId) + File.separator + "_merged.mp4");
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	protected void startRecord() {
		// Releases any playback, the voice player included, before a new take is written to the
		// same file.
		stopAll();
		
		// Without a surface the video cannot be shown, so nothing starts.
		if (mHolder != null) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			// The request code must match onRequestPermissionsResult(), which calls startRecord()
			// again once the permission is granted.
			if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, ActivityCode.PERMISSION_VOICE_REQUEST);
			else {
				mIsRecording = true;
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDisplay(mHolder);
					mediaPlayer.setScreenOnWhilePlaying(true);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Countdown overlay; it is removed later by its id record_self.
							RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_voice_record);
							View v = View.inflate(VoiceRecordActivity.this, R.layout.view_record_selfcamera, null);
							layout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

							((TextView) v.findViewById(R.id.self_text)).setText("2"); // 3 sec

							// Each tick lowers the number: 2 at setup, 1 after one second, 0 after
							// two, and the third tick starts the take.
							final Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The take was stopped, or the screen left, during the countdown.
									if (mp != mediaPlayer) {
										((RelativeLayout) findViewById(R.id.activity_voice_record)).removeView(findViewById(R.id.record_self));
										return;
									}
									TextView v = (TextView) findViewById(R.id.self_text);
									int sec = Integer.parseInt(v.getText().toString());
									if (sec > 0) {
										sec--;
										v.setText("" + sec);
										mHandler.postDelayed(this, 1000);
									} else {
										mProgressBar.setVisibility(View.VISIBLE);
										mProgressBar.setProgress(0);
										findViewById(R.id.bg_img).setVisibility(View.INVISIBLE);

										RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_voice_record);
										layout.removeView(findViewById(R.id.record_self));

										mStatusImg.setVisibility(View.VISIBLE);

										if (audioPlayer != null) {
											audioPlayer.start();
										}
										if (bgmPlayer != null) {
											bgmPlayer.start();
										}

										// Video and recorder start on the same tick, right after
										// the audio players, so the voice file begins where the
										// video does.
										mediaPlayer.start();
										mRecorder.start();

										// Blinks the status image with 750 ms fades. Each fade's
										// end action queues the next one in the opposite
										// direction, and the chain stops once mIsRecording is
										// false.
										mStatusImg.animate().alpha(0).setDuration(750).withLayer().withEndAction(new Runnable() {
											@Override
											public void run() {
												if (mIsRecording) {
													ViewPropertyAnimator vpa = mStatusImg.animate();
													vpa.alpha(animHide ? 0 : 1).setDuration(750).withLayer().withEndAction(this);
													animHide = !animHide;
												}
											}
										});

										// The step runs before the check, so one more step can
										// land after the take stops.
										final Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mProgressBar.incrementProgressBy(1);
												if (mIsRecording && mp == mediaPlayer) {
													handler.postDelayed(this, 1000);
												}
											}
										}, 1000);
									}
								}
							}, 1000);

							// This runs at prepare time, before the countdown, so the video is
							// sized and the spinner is gone while the numbers show.
							videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
							actInd.dismiss();
						}
					});
					// When the video ends, the take ends: stopping the recorder finishes
					// _voice.m4a, and playback of the full mix begins.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopRecord();
							startPlay();
						}
					});
					mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int awidth, int aheight) {
							int mVideoWidth = mp.getVideoWidth();
							int mVideoHeight = mp.getVideoHeight();

							// Zero sizes are ignored, so the surface keeps its last size.
							if (mVideoWidth != 0 && mVideoHeight != 0) {
								videoView.setVideoSize(mVideoWidth, mVideoHeight);
							}
						}
					});
				} else {
					mediaPlayer.reset();
				}
				mBackButton.setVisibility(View.GONE);
				mGuideImg.setVisibility(View.INVISIBLE);
				mRecordButton.setBackgroundResource(R.drawable.vr_x);
				actInd.show();
				mediaPlayer.setDisplay(mHolder);

				// Records AAC at 96 kbps and 44.1 kHz in an MPEG-4 container, overwriting
				// _voice.m4a. It is only prepared here and starts when the countdown ends.
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder.setAudioEncodingBitRate(96000);
				mRecorder.setAudioSamplingRate(44100);
				mRecorder.setOutputFile(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a");
				try {
					mRecorder.prepare();
				} catch (Exception e) {
					Log.e("VoiceRecord", "prepare() failed");
					// If the recorder cannot be prepared, the screen closes.
					finish();
				}

				try {
					// No voice player is built here because the voice file is being written; only
					// the project audio and the music play under the take.
					audioPlayer = new MediaPlayer();
					audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					audioPlayer.setDataSource(MediaUtil.getProjectDir(projectId) + File.separator + "_audio.m4a");
					audioPlayer.prepare();

					if (mSelectedBgm != null) {
						bgmPlayer = new MediaPlayer();
						bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						bgmPlayer.setDataSource(mSelectedBgm);
						bgmPlayer.prepare();
					}

					mediaPlayer.setDataSource(MediaUtil.getProjectDir(projectId) + File.separator + "_merged.mp4");
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		}
	}
	
	protected void stopRecord() {
		// Clearing the flag first ends the blink and progress loops. stopAll then finishes the
		// voice file and releases the players.
		mIsRecording = false;
		mBackButton.setVisibility(View.VISIBLE);
		mStatusImg.setVisibility(View.INVISIBLE);
		mGuideImg.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRecordButton.setBackgroundResource(R.drawable.vr_record);
		stopAll();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
				
		// File.length() is 0 for an absent file, so only a non-empty earlier take, such as one cut
		// off by onPause, sends the screen straight to playback.
		if (new File(MediaUtil.getProjectDir(projectId) + File.separator + "_voice.m4a").length() > 0) {
			startPlay();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder keeps startRecord from starting without a surface.
		mHolder = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ActivityCode.PERMISSION_VOICE_REQUEST:
				// Only a granted microphone permission retries the recording; a denial leaves the
				// controls unchanged.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					startRecord();
				}
				break;
		}
	}
}
