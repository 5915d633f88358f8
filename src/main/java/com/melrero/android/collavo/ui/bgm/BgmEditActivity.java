/*
 * Lets the user pick a fixed-length stretch of an audio file, preview it, and save it as a new
 * file returned to the caller. onCreate resolves the content Uri to a path and builds the screen.
 * loadFromFile then starts two threads: one prepares a MediaPlayer and the other decodes a
 * CheapSoundFile, which posts finishOpeningSoundFile to the main thread through mHandler.
 * mStartPos, mOffset, mSelectorLength and mMaxPos are in the waveform's own position units, which
 * become screen pixels when multiplied by barWidth. Touch callbacks and the arrow buttons change
 * those positions, and updateDisplay redraws the selection, moves the overlay buttons and stops
 * playback at the selection end; saveRingtone writes the chosen frames on a worker thread.
 */
package com.melrero.android.collavo.ui.bgm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.soundfile.CheapSoundFile;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.media.SeekTest;
import com.melrero.android.collavo.media.SongMetadataReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class BgmEditActivity extends Activity implements WaveformView.WaveformListener{
	private boolean mIsPlaying=false;
	/**
	 * Milliseconds of the file that come before the player's position 0; nonzero only when the
	 * player holds a byte subset starting at the play point, so updateDisplay adds it to
	 * getCurrentPosition.
	 */
	private int mPlayStartOffset=0;
	WaveformView mWaveformView = null;
	MediaPlayer audioPlayer = null;
	/**
	 * Selection width in position units, set from length once the sound file is open; zero until
	 * then.
	 */
	int mSelectorLength = 0;
	ProgressDialog mProgressDialog;
	/**
	 * Time of the last progress-bar update, so the bar changes at most once per 100 ms.
	 */
	private long mLoadingLastUpdateTime;
	/**
	 * Cleared when the user cancels the loading dialog; the progress listener returns it so
	 * decoding can stop, and the loader thread then finishes the activity.
	 */
	private boolean mLoadingKeepGoing;
	private CheapSoundFile mSoundFile;
	/**
	 * 秒単位で長さを指定
	 */
	int length = 32;
	String mExtension;
	/**
	 * Screen density passed to recomputeHeights when a sound file is attached.
	 */
	private float mDensity;
	String mTitle;
	/**
	 * When set, the screen only previews: the done button is hidden and never gets a save
	 * listener.
	 */
	boolean fromFeed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Selection length in seconds; 32 when the caller gives none.
		length = intent.getIntExtra("length", 32);
		fromFeed = intent.getBooleanExtra("fromFeed", false);
		loadGui();
		// The path must be set before loadFromFile reads it, and mHandler must exist before the
		// loader threads post to it.
		mFilename = getPath(intent.getData());
		mHandler = new Handler();
		loadFromFile();
	}
	
	@Override
	protected void onDestroy() {
		if(audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * @param fn = filename;
	 * @return 拡張子
	 */
	private String getExtensionFromFilename(String fn) {
		// The result includes the dot; a name without one has none.
		if (fn.lastIndexOf('.') < 0)
			return "";
		// Only the last dot counts: "/music/a.b.mp3" gives ".mp3".
		return fn.substring(fn.lastIndexOf('.'),
                fn.length());
	}
	
	/**
	 * Uriから実際のファイルpathを取得
	 */
	public String getPath(Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri,
				proj, null, null, null);
		// loadInBackground runs the query synchronously on the calling thread, here the main
		// thread during onCreate.
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		// Only the first row's path is used.
		cursor.moveToFirst();
		String url = cursor.getString(column_index);
		cursor.close();
		return url;
	}
	
	Button leftButton;
	Button rightButton;
	Button playButton;
	Button hotButton2;
	Button hotButton3;
	private void loadGui() {
		setContentView(R.layout.activity_bgm_edit);
		ImageView mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
		// Adds a random 0 to 13 to the first background drawable id.
		mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int)(Math.random()*14));
		leftButton = (Button)findViewById(R.id.left_btn);
		rightButton = (Button)findViewById(R.id.right_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePause();
				// Fakes a one-unit drag of the selection: with mTouchStart 0 and x equal to
				// -barWidth, waveformTouchMove computes delta 1 and sets mStartPos to the saved
				// start minus 1, within its usual limits.
				selectorTouch = true;
				mFlingVelocity = 0;
				mTouchInitialStartPos = mStartPos;
				mTouchInitialOffset = mOffset;
				mTouchStart = 0;
				waveformTouchMove(-mWaveformView.barWidth);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePause();
				selectorTouch = true;
				mFlingVelocity = 0;
				mTouchInitialStartPos = mStartPos;
				mTouchInitialOffset = mOffset;
				mTouchStart = 0;
				// Mirror of the left button: x equal to barWidth gives delta -1, moving the
				// selection one unit right unless it would pass mMaxPos or the screen edge.
				waveformTouchMove(mWaveformView.barWidth);
				
			}
		});
		playButton = (Button)findViewById(R.id.play_btn);
		hotButton2 = (Button)findViewById(R.id.hotque_2_btn);
		hotButton3 = (Button)findViewById(R.id.hotque_3_btn);
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// handlePause clears mIsPlaying first, so onPlay starts playback here instead of
				// toggling it off.
				handlePause();
				onPlay(mStartPos);
				
			}
		});
		hotButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePause();
				// Multiplying before dividing keeps the fraction in integer math: a 300-unit
				// selection starts this cue at mStartPos+100, and hotButton3 at +200.
				onPlay(mStartPos+mSelectorLength*1/3); 
			}
		});
		hotButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePause();
				onPlay(mStartPos+mSelectorLength*2/3);
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		mWaveformView = (WaveformView)findViewById(R.id.waveform_view);
		mWaveformView.setListener(this);
		mWaveformView.projectSize = length;
		// Applies only when a sound file is already held but not yet attached; in onCreate this
		// runs before loading starts, so finishOpeningSoundFile fills the view later.
		if (mSoundFile != null && !mWaveformView.hasSoundFile()) {
			mWaveformView.setSoundFile(mSoundFile);
			mWaveformView.recomputeHeights(mDensity);
			mMaxPos = mWaveformView.maxPos();
		}
		updateDisplay();
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePause();
				finish();
			}
		});
		if(fromFeed) {
			findViewById(R.id.done_btn).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveRingtone();
			}
		});
	}
	
	
	
	
	
	private void loadFromFile() {
		mFile = new File(mFilename);
		mExtension = getExtensionFromFilename(mFilename);
		SongMetadataReader metadataReader = new SongMetadataReader(
                this, mFilename);
		// The shown title becomes "title - artist" when an artist is known, and is also returned
		// with the saved file.
		mTitle = metadataReader.mTitle;
		String artist = metadataReader.mArtist;
		if (artist != null && artist.length() > 0) {
			mTitle = mTitle + " - " + artist;
		}
		((TextView)findViewById(R.id.music_text)).setText(mTitle);
		
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoadingKeepGoing = true;
	    mProgressDialog = new ProgressDialog(BgmEditActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgressDialog.setTitle("Loading..");
	    mProgressDialog.setCancelable(true);
	    // Cancelling does not stop the threads directly; the listener below reports the flag to
	    // the decoder.
	    mProgressDialog.setOnCancelListener
	    (new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mLoadingKeepGoing = false;
				}
	    }
	    );
	    mProgressDialog.show();
	    final CheapSoundFile.ProgressListener listener =
	    	new CheapSoundFile.ProgressListener(){
	    	@Override
			public boolean reportProgress(double fractionComplete) {
				long now = System.currentTimeMillis();
				// The return value tells CheapSoundFile whether to continue, so a cancel stops
				// decoding.
				if (now - mLoadingLastUpdateTime > 100) {
					mProgressDialog.setProgress((int)(mProgressDialog.getMax() * fractionComplete));
					mLoadingLastUpdateTime = now;
				}
				return mLoadingKeepGoing;
			}
		};
		
		// Stays false until the seek test finishes; until then onPlay plays the whole file with a
		// seek.
		mCanSeekAccurately =false;
		
		Thread preparePlayerThread = new Thread(){
			@Override
			public void run() {
				// The seek test, given this activity's private preferences, decides whether onPlay
				// may feed the player a byte range.
				mCanSeekAccurately = SeekTest.CanSeekAccurately(getPreferences(Context.MODE_PRIVATE));
				try {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(mFile.getAbsolutePath());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					// Closed while preparing: onDestroy found no player to release.
					if (isFinishing()) {
						player.release();
						return;
					}
					// Assigned only after prepare succeeds, so onPlay and handlePause see either
					// null or a prepared player.
					audioPlayer = player;
				} catch (IOException e) {
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							handleFatalError("Read Error");
						}
					};
					// Dialogs are built on the main thread, so the error is posted through
					// mHandler.
					mHandler.post(runnable);
				}
			}
		};
		preparePlayerThread.start();
		
		Thread loadSoundFileThread = new Thread(){
			@Override
			public void run() {
				try {
					mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(),listener);
					 // create returns null for a file type it can't read; the message names the
					 // last dot-separated part of the lowercased name, e.g. "Song.MP4" gives "Bad
					 // extension : mp4", and a name with no dot gives "No extension!".
					 if (mSoundFile == null) {
					        mProgressDialog.dismiss();
					        String name = mFile.getName().toLowerCase(Locale.ENGLISH);
					        String[] components = name.split("\\.");
					        String err;
					        if (components.length < 2) {
					            err = "No extension!";
					        } else {
					            err = "Bad extension : " + components[components.length - 1];
					        }
					        
					        final String finalErr = err;
					        Runnable runnable = new Runnable() {

								public void run() {
									handleFatalError(finalErr);
								}
							};
							mHandler.post(runnable);
							return;
					    }
				}catch(Exception e) {
					mProgressDialog.dismiss();
					e.printStackTrace();
					Runnable runnable = new Runnable() {

						public void run() {
							handleFatalError("ReadError");
						}
					};
					mHandler.post(runnable);
					return;
				}
				mProgressDialog.dismiss();
				// After a cancel the activity closes; otherwise setup continues on the main
				// thread, which owns the views.
				if(mLoadingKeepGoing) {
					Runnable runnable = new Runnable() {

						public void run() {
							finishOpeningSoundFile();
						}
					};
					mHandler.post(runnable);
				}else {
					finish();
				}
			}
		};
		loadSoundFileThread.start();
	}
	
	private void finishOpeningSoundFile() {
		mWaveformView.setSoundFile(mSoundFile);
		mWaveformView.recomputeHeights(mDensity);
		
		// The configured seconds are converted once; every later move of the selection keeps this
		// width.
		mSelectorLength = mWaveformView.secondsToPixels(length);
		mMaxPos = mWaveformView.maxPos();
		mTouchDragging = false;
		
		mOffset = 0;
		mFlingVelocity = 0;
		// Both the view and the selection start at the file start, and the selection begins
		// playing at once.
		resetPositions();
		updateDisplay();
		onPlay(mStartPos);
	}
	
	/**
	 * Runs on each refresh: advances the playhead and stops at mPlayEndMsec, applies one step of
	 * fling scrolling, then pushes the selection to the view and lays out the overlay buttons. It
	 * shares its lock with handlePause and onPlay, which call it while holding it.
	 */
	private synchronized void updateDisplay() {
		if(mIsPlaying) {
			// A player holding a byte subset counts from the subset start, so mPlayStartOffset
			// adds back the milliseconds before it.
			int now = audioPlayer.getCurrentPosition() + mPlayStartOffset;
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			if(now >= mPlayEndMsec) {
				handlePause();
			}
		}
		// 慣性スクロール
		if(!mTouchDragging) {
			
			if(mFlingVelocity != 0) {
				float f = mFlingVelocity;
				// Each refresh moves by velocity/30 and decays the velocity by 80 toward zero: 250
				// moves 8, then 170 moves 5, then 90 moves 3, then 10 moves 0 and stops.
				int offsetDelta = mFlingVelocity / 30;
				if(mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				}else if(mFlingVelocity < -80) {
					mFlingVelocity += 80;
				}else {
					mFlingVelocity = 0;
				}
				
				mOffset += offsetDelta;
				// The selection moves with the view so it keeps its place on screen.
				mStartPos += offsetDelta;
				
				// The fling stops when the view's middle would pass the file end or when the view
				// reaches the start.
				if(mOffset+mWidth/2 > mMaxPos) {
					mOffset = mMaxPos - mWidth/2;
					mFlingVelocity = 0;
				}
				if(mOffset < 0) {
					mOffset = 0;
					mFlingVelocity = 0;
				}
			}
		}
		
		mWaveformView.setParameters(mStartPos, mStartPos+mSelectorLength, mOffset);
		// Selection start relative to the left edge of the view, in position units.
		int startpos = mStartPos - mOffset;
		AbsoluteLayout.LayoutParams params1 = (AbsoluteLayout.LayoutParams)leftButton.getLayoutParams();
		// The left button's half width centers both arrow buttons horizontally on the two
		// selection edges and vertically on the waveform.
		int leftSide = params1.width/2;
		params1.x = startpos*mWaveformView.barWidth - leftSide;
		params1.y = mWaveformView.getMeasuredHeight()/2 - leftSide;
		leftButton.setLayoutParams(params1);
		AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams)rightButton.getLayoutParams();
		params2.x = (mSelectorLength+startpos)*mWaveformView.barWidth - leftSide;
		params2.y = mWaveformView.getMeasuredHeight()/2 - leftSide;
		rightButton.setLayoutParams(params2);
		
		// The lower row sits 36 pixels above the waveform's bottom: play at the selection start,
		// hotButton2 centered on its middle, hotButton3 right-aligned to its end.
		int lowerSide = mWaveformView.getMeasuredHeight()-32-4;
		AbsoluteLayout.LayoutParams params3 = (AbsoluteLayout.LayoutParams)playButton.getLayoutParams();
		params3.x = startpos*mWaveformView.barWidth;
		params3.y = lowerSide;
		playButton.setLayoutParams(params3);
		
		AbsoluteLayout.LayoutParams params4 = (AbsoluteLayout.LayoutParams)hotButton2.getLayoutParams();
		params4.x = (mSelectorLength/2+startpos)*mWaveformView.barWidth - params4.width/2;
		params4.y = lowerSide;
		hotButton2.setLayoutParams(params4);
		
		AbsoluteLayout.LayoutParams params5 = (AbsoluteLayout.LayoutParams)hotButton3.getLayoutParams();
		params5.x = (mSelectorLength+startpos)*mWaveformView.barWidth - params5.width;
		params5.y = lowerSide;
		hotButton3.setLayoutParams(params5);
		mWaveformView.invalidate();
	}
	
	/**
	 * Puts both the view and the selection at time zero.
	 */
	private void resetPositions() {
		mOffset = mWaveformView.secondsToPixels(0);
		mStartPos = mWaveformView.secondsToPixels(0);
	}
	
	/**
	 * Clamps to 0..mMaxPos; with mMaxPos 900, -5 gives 0 and 950 gives 900.
	 */
	private int trap(int pos) {
		if(pos < 0)
			return 0;
		if(pos > mMaxPos)
			return mMaxPos;
		return pos;
	}
	
	private synchronized void handlePause() {
		if(audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.pause();
		}
		mIsPlaying = false;
		// -1 hides the playhead.
		mWaveformView.setPlayback(-1);
		updateDisplay();
	}
	
	private int mPlayEndMsec;
	/**
	 * Acts as a toggle: when already playing it only pauses. Otherwise it plays from
	 * startPosition, raised to at least mStartPos, until the selection end, and does nothing while
	 * the player is not prepared.
	 */
	private synchronized void onPlay(int startPosition) {
		if(startPosition < 0)
			startPosition = 0;
		if(startPosition < mStartPos) {
			startPosition = mStartPos;
		}
		if(mIsPlaying) {
			handlePause();
		}else if(audioPlayer != null) {

			try {
				int mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
				// The end is the selection start plus length seconds, capped at the file end: with
				// the selection at 5000 ms and length 32, playback stops at 37000 ms. A hot cue
				// keeps this end, so it plays a shorter span.
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos) + length*1000;
				if(mPlayEndMsec > mWaveformView.pixelsToMillisecs(mMaxPos)) {
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
				}
				mPlayStartOffset = 0;
				int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec*0.001);
				int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec*0.001);
				// Byte offsets of the nearest seekable frames; if either is negative, the whole
				// file is played with a seek instead.
				int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
				int endByte = mSoundFile.getSeekableFrameOffset(endFrame);
				if(mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
					try {
						// The player gets only the bytes from startByte to endByte, so its time 0
						// is mPlayStartMsec, which is recorded for updateDisplay.
						audioPlayer.reset();
						audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						FileInputStream subsetInputStream = new FileInputStream(mFile.getAbsolutePath());
						audioPlayer.setDataSource(
								subsetInputStream.getFD(), startByte, endByte-startByte);
						subsetInputStream.close();
						audioPlayer.prepare();
						mPlayStartOffset = mPlayStartMsec;
					}catch(Exception e) {
						System.out.println("Exception trying to play file subset");
				        // If the subset can't be set up, the player falls back to the whole file
				        // with no offset.
				        audioPlayer.reset();
				        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				        audioPlayer.setDataSource(mFile.getAbsolutePath());
				        audioPlayer.prepare();
				        mPlayStartOffset = 0;
					}
				}
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public synchronized void onCompletion(MediaPlayer mediaPlayer) {
						handlePause();
						
					}
				});
				mIsPlaying = true;
				
				// A subset already starts at the right place; otherwise the player seeks to the
				// start time.
				if(mPlayStartOffset == 0)
					audioPlayer.seekTo(mPlayStartMsec);
				audioPlayer.start();
				updateDisplay(); 
				
			}catch (Exception e) {
				e.printStackTrace();
				handleFatalError("Play error");
			}
		}
	}
	
	/**
	 * Only shows the message with an OK button; the activity stays open.
	 */
	private void handleFatalError(final CharSequence errorString) {
	    new AlertDialog.Builder(this)
	    .setMessage(errorString)
	    .setPositiveButton(R.string.base_ok, null)
	    .create()
	    .show();
	}
	private Handler mHandler;
	String mDstFilename;

	String mFilename;

	File mFile;

	private boolean mCanSeekAccurately;

	/**
	 * Last position of the waveform, in the same units as mStartPos.
	 */
	private int mMaxPos;

	private boolean mTouchDragging;

	/**
	 * Screen x where the current drag began; the arrow buttons set it to 0 to fake a drag.
	 */
	private float mTouchStart;

	private int mTouchInitialOffset;

	/**
	 * Waveform view width in pixels, recorded on each draw callback and used to limit fling
	 * scrolling.
	 */
	private int mWidth;

	private int mFlingVelocity;

	/**
	 * Selection start in position units.
	 */
	private int mStartPos;

	/**
	 * Position shown at the left edge of the view.
	 */
	private int mOffset;

	private int mTouchInitialStartPos;

	/**
	 * True when a drag moves the selection instead of scrolling the view.
	 */
	boolean selectorTouch = false;

	@Override
	public void waveformTouchStart(float x) {
		mWaveformView.setAlpha(1f);
		handlePause();
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		mTouchInitialStartPos = mStartPos;
		// A touch between the selection's two screen edges drags the selection; anywhere else
		// scrolls the waveform.
		if(mTouchStart > (mStartPos-mOffset)*mWaveformView.barWidth &&
				mTouchStart < (mStartPos-mOffset+mSelectorLength)*mWaveformView.barWidth) {
			selectorTouch = true;
		}else {
			selectorTouch = false;
		}
		mFlingVelocity = 0;
	}

	@Override
	public void waveformTouchMove(float x) {
		// Distance dragged in position units, positive when the finger moves left: with barWidth
		// 3, dragging from x 300 to 330 gives -10.
		float delta = (mTouchStart - x) / mWaveformView.barWidth;
		// A scroll does nothing if the whole selection would reach or pass mMaxPos; a moved
		// selection checks its own end below. The display is still refreshed.
		if( selectorTouch || (int)(mTouchInitialStartPos+mSelectorLength+delta) < mMaxPos) {
			if(!selectorTouch) {
				// The view offset grows as the finger moves left. mStartPos moves with it only
				// while the unclamped offset stays above 0, so at the left edge the selection
				// keeps its place.
				mOffset = trap((int)(mTouchInitialOffset + delta));
				if((mTouchInitialOffset+delta) > 0) {
					mStartPos = trap((int)(mTouchInitialStartPos + delta));
				}
			}else {
				int prevPos = mStartPos;
				// The selection follows the finger, so the -10 drag moves it 10 units right; it
				// may not start left of the visible edge, and a move whose end would pass mMaxPos
				// is undone by restoring prevPos.
				mStartPos = trap((int)(mTouchInitialStartPos - delta));
				if (mStartPos < mOffset) {
					mStartPos = mOffset;
				}
				if (mStartPos + mSelectorLength > mMaxPos) {
					mStartPos = prevPos;
				}
				// 選択範囲の右端が画面幅を超えないようにする
				if(((mStartPos-mOffset+mSelectorLength)*mWaveformView.barWidth) > ScreenInfo.mWidth) {
					mStartPos = prevPos;
				}
			}
		}
		updateDisplay();
	}

	@Override
	public void waveformTouchEnd() {
		// The waveform is drawn at half opacity when untouched and full opacity during a touch.
		mWaveformView.setAlpha(0.5f);
		mWaveformView.invalidate();
		mTouchDragging = false;
	}

	@Override
	public void waveformDraw() {
		// Refreshes only while audio plays or a fling remains, so the playhead and fling advance
		// with each draw; other calls only record the width.
		mWidth = mWaveformView.getMeasuredWidth();
		if(audioPlayer != null && audioPlayer.isPlaying()) {
			updateDisplay();
		}else if(mFlingVelocity != 0) {
			updateDisplay();
		}
	}
	
	private String makeRingtoneFilename(String extension) {
		String parentdir = MediaUtil.getBgmDir().getAbsolutePath();
		File parentDirFile = new File(parentdir);
		// If the directory can't be made, the file goes to the root of external storage.
		parentDirFile.mkdirs();
		
		if(!parentDirFile.isDirectory()) {
			parentdir = Environment.getExternalStorageDirectory().getPath();
		}
		
		// The name is fixed, so each save replaces the last: an extension of ".mp3" gives
		// "<dir>/_cropped.mp3".
		String filename = "_cropped";
		String path = parentdir + "/" + filename + extension;
		return path;
	}
	
	private void saveRingtone() {
		final int duration;
		final String outPath = makeRingtoneFilename(mExtension);
		mDstFilename = outPath;
		double startTime = mWaveformView.pixelsToSeconds(mStartPos);
		// Three extra seconds are saved past the selection: starting at 10.0 s with length 32,
		// frames up to 45.0 s are written and duration rounds to 35.
		double endTime = startTime + length + 3.0;
		final int startFrame = mWaveformView.secondsToFrames(startTime);
		final int endFrame = mWaveformView.secondsToFrames(endTime);
		duration = (int)(endTime - startTime + 0.5);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.progress_dialog_saving);
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so the user waits until the write thread finishes or fails.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		Thread writeRingtoneThread = new Thread(){
			public void run() {
				File outFile = new File(outPath);
				try {
					mSoundFile.WriteFile(outFile, startFrame, endFrame-startFrame);
					CheapSoundFile.ProgressListener listener =
						new CheapSoundFile.ProgressListener() {
							public boolean reportProgress(double frac) {
								return true;
							}
					};
					// Reopens the written file with a listener that never stops, so an unreadable
					// result is caught below like a write error.
					CheapSoundFile.create(outPath, listener);
				}catch(Exception e) {
					mProgressDialog.dismiss();
					CharSequence errorMessage;
					// A full disk is recognized only by this exact exception message; any other
					// failure shows the generic write error.
					if ("No space left on device".equals(e.getMessage())) {
						errorMessage = getResources().getText(R.string.no_space_error);
					}else {
						errorMessage = getResources().getText(R.string.write_error);
					}
					final CharSequence finalErrorMessage = errorMessage;
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							handleFatalError(finalErrorMessage);
						}
					};
					mHandler.post(runnable);
					return;
				}
				mProgressDialog.dismiss();
				
				Runnable runnable = new Runnable() {
					public void run() {
						afterSavingRingtone(outPath, outFile, duration);
					}
				};
				mHandler.post(runnable);
			}
		};
		writeRingtoneThread.start();
	}
	
	private void afterSavingRingtone(String outPath, File outFile, int duration) {
		// A file of 512 bytes or less is deleted and reported as too small instead of being
		// returned.
		if(outFile.length() <= 512) {
			outFile.delete();
			new AlertDialog.Builder(this)
			.setMessage(R.string.too_small_error)
			.setPositiveButton(R.string.base_ok, null)
			.setCancelable(false)
			.show();
			return;
		}
		Intent data = new Intent();
		// The caller receives the saved path and the title built in loadFromFile.
		data.putExtra("my_bgm", outPath);
		data.putExtra("bgm_title", mTitle);
		setResult(RESULT_OK,data);
		finish();
	}
}
