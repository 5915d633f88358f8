/*
 * Lets the user browse, preview, download and pick background music for one category and track
 * length. The list joins tracks already stored locally, read through Realm, with remote tracks
 * fetched through Parse, shown under two header rows by the inner adapter. Tapping a row either
 * plays a cached track through a MediaPlayer that exists only between onResume and onPause, or
 * queries Parse by title and downloads the matching files one at a time, with progress in one
 * shared dialog, and then plays the match. downloadAll chains the same download steps over
 * uncached rows until none remain, and the Done menu item returns the checked track's object id.
 */
package com.melrero.android.collavo.ui.bgm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.data.MusicAsset;
import com.melrero.android.collavo.data.MusicRealm;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.net.ParseController;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BgmActivity extends AppCompatActivity {
	
	ListView mBgmListView;
	BgmAdapter mBgmAdapter;
	/**
	 * Remote tracks still to download; init drops any that are already cached or present in
	 * assets.
	 */
	List<Music> bgmList;
	/**
	 * Tracks shown in the downloaded section; for the "New" category it is built from cached
	 * remote tracks, otherwise it is read from Realm.
	 */
	List<Music> localBgmList;
	/**
	 * Titles of remote tracks flagged isNew, which getView labels with " - New".
	 */
	ArrayList<String> newBgmList = null;
	AsyncTask<Void, Void, Void> progressBarTask;
	/**
	 * Index of the file being saved within the current Parse result list; each query callback
	 * resets it to 0 before downloadBgm walks the list.
	 */
	int downloadInx = 0;
	MediaPlayer mediaPlayer = null;
	/**
	 * Adapter position of the row shown as playing, or -1 when nothing plays.
	 */
	int playingBgm = -1;
	AlertDialog.Builder dialogBuilder;
	/**
	 * Object id of the downloaded file whose length matches the requested one; downloadDone looks
	 * it up to start playback.
	 */
	String musicIdToPlay = null;
	boolean isDownloadAll = false;
	/**
	 * Running count and total for the "(n/total)" message during downloadAll.
	 */
	int downloadAllInx = 0;
	int downloadAllSize = 0;
	String categoryName = null;
	View lastPlayBtn = null;
	ProgressBar lastPlayProgressBar = null;
	/**
	 * Requested track length, read from the intent with 32 as the default and passed to every list
	 * query.
	 */
	int length = 32;
	boolean fromFeed = false;
	PreferenceManager preferenceManager;
	
	ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferenceManager = new PreferenceManager(this);
		
		setContentView(R.layout.activity_bgm);
		
		ImageView mBlurPreview = (ImageView)findViewById(R.id.camera_blurpreview);
		// Pick one of 14 consecutive background drawables at random
		mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int)(Math.random() * 14));
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		dialogBuilder = new AlertDialog.Builder(this);
		
		// One dialog serves the initial list load, single downloads and downloadAll; callbacks
		// treat a null or hidden dialog as a sign to stop.
		mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		mProgressDialog.setMessage("Loading..");
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		
		init(intent);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TelephonyManager mTelMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Lets phoneStateListener stop playback on calls; onDestroy unregisters it.
		mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	protected void init(Intent intent) {
		
		// The length and category extras choose which tracks MusicRealm and ParseController
		// return.
		length = intent.getIntExtra("length", 32);
		categoryName = intent.getStringExtra("category");
		fromFeed = intent.getBooleanExtra("fromFeed", false);
		
		setTitle(categoryName);

		Realm realm = RealmData.getRealm(getApplicationContext());
		// Local rows are loaded first, so the list can show them before or without the network.
		localBgmList = MusicRealm.getList(this, realm, length, categoryName);
		realm.close();
		
		mBgmListView = (ListView)findViewById(R.id.bgm_list);
		
		mBgmAdapter = new BgmAdapter();
		mBgmListView.setAdapter(mBgmAdapter);
		mBgmAdapter.notifyDataSetChanged();
		
		mBgmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The play button inside the tapped row, whose icon toggles between play and stop.
				final View v = view.findViewById(R.id.play_btn);
				Music bgm = (Music)parent.getAdapter().getItem(position);
				// Header rows have no Music, so a tap on one only clears the check.
				if (bgm == null) {
					mBgmListView.setItemChecked(position, false);
				} else {
					// Any running progress poller and the previous row's bar are stopped first, so
					// only one row tracks playback.
					if (progressBarTask != null) {
						progressBarTask.cancel(true);
						progressBarTask = null;
					}
					if (lastPlayProgressBar != null) {
						lastPlayProgressBar.setProgress(0);
						lastPlayProgressBar.setVisibility(View.GONE);
					}
					lastPlayProgressBar = null;
					
					// A second tap on the playing row stops it.
					if (playingBgm == position) {
						stopBgm();
						v.setBackgroundResource(R.drawable.bgm_play);
					} else {
						
						if (mProgressDialog == null) {
							return;
						}
						
						lastPlayProgressBar = (ProgressBar)view.findViewById(R.id.bgm_progress_bar);
						
						if (bgm.isCached()) {
							mProgressDialog.setProgress(100);
							mProgressDialog.setIndeterminate(true);
							mBgmListView.setItemChecked(position, true);
							playBgm(bgm);
						} else {
							mProgressDialog.setCancelable(true);
							mProgressDialog.setIndeterminate(false);
							mProgressDialog.setProgress(0);
							mProgressDialog.setMessage("Downloading " + bgm.getString("title") + "...");
							mProgressDialog.show();
							
							mBgmListView.setItemChecked(position, true);
							
							final int fPos = position;
							// mediaPlayer is only non-null between onResume and onPause.
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								mediaPlayer.reset();
							}
							
							ParseQuery<Music> query = new ParseQuery<Music>("Music");
							// Results may come from a cache no older than one day when the network
							// request fails.
							query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
							query.whereEqualTo("title", bgm.get("title"));
							query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
							query.findInBackground(new FindCallback<Music>() {
								@Override
								public void done(List<Music> musics, ParseException err) {
									
									// A closed dialog means the user cancelled or the screen went
									// away, so the result is dropped.
									if (mProgressDialog == null || !mProgressDialog.isShowing()) {
										return;
									}
									
									downloadInx = 0;
									if (err != null) {
										mProgressDialog.dismiss();
										dialogBuilder.setMessage(R.string.err_download_fail).setPositiveButton(R.string.base_ok, null).create().show();
									} else {
										mProgressDialog.setIndeterminate(true);
										// Each file gets 100 progress units, so two files give a
										// range of 0 to 200.
										mProgressDialog.setMax(musics.size() * 100);
										downloadBgm(fPos, musics);
									}
								}
							});
							mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// The query is cancelled from a background task rather than
									// inside the dialog callback.
									AsyncTask<Void, Void, Void> cancelTask = new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(Void... params) {
											query.cancel();
											return null;
										}
									};
									cancelTask.execute((Void)null);
								}
							});
						}
						
						// The row is marked as playing right away, even while its download is
						// still pending.
						playingBgm = position;
						v.setBackgroundResource(R.drawable.bgm_stop);
						
						if (lastPlayBtn != null) {
							lastPlayBtn.setBackgroundResource(R.drawable.bgm_play);
						}
						lastPlayBtn = v;
						mBgmListView.invalidateViews();
					}
					mBgmAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Offline, only the local rows loaded above are shown.
		if (!ParseController.isOnline(this)) {
			return;
		}
		
		mProgressDialog.setProgress(100);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
		
		ParseController.getBgmList(this, length, categoryName, new FindCallback<Music>() {
			@Override
			public void done(List<Music> list, ParseException err) {
				
				// Skips the result when the screen is closing or already destroyed.
				if (mProgressDialog == null || isFinishing()) {
					return;
				}
				
				newBgmList = new ArrayList<String>();
				
				mProgressDialog.dismiss();
				
				if (err != null) {
					dialogBuilder.setMessage(R.string.err_internet_fail).setPositiveButton(R.string.base_ok, null).create().show();
					err.printStackTrace();
				} else {
					bgmList = list;
					
					Realm realm = RealmData.getRealm(getApplicationContext());
					ArrayList<Music> delList = new ArrayList<Music>();
					
					// For "New" the downloaded section holds only the cached tracks of this
					// result, so it starts empty.
					if (categoryName.equals("New")) {
						localBgmList = new ArrayList<Music>();
					}
					
					for(Music music:bgmList) {
						if (music.getBoolean("isNew")) {
							newBgmList.add(music.getString("title"));
						}
						
						// Cached tracks are saved to Realm and moved out of the remote list;
						// tracks bundled in assets are removed from it too.
						if (music.isCached()) {
							if (categoryName.equals("New")) {
								localBgmList.add(music);
							}
							delList.add(music);
							MusicRealm.addMusic(realm, music);
						} else if (MusicAsset.containsInAsset(music.getString("title"))) {
							delList.add(music);
						}
					}
					
					if (!delList.isEmpty()) {
						bgmList.removeAll(delList);
					}
					
					if (!categoryName.equals("New")) {
						// Other categories reload local rows from Realm, which now includes the
						// tracks added above.
						localBgmList = MusicRealm.getList(BgmActivity.this, realm, length, categoryName);
					}
					realm.close();
					mBgmAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Counts a connecting Wi-Fi network as well as a connected one.
	 */
	public boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	protected void downloadAll() {
		
		// The mobile data warning is skipped on Wi-Fi or once the user has chosen not to see it
		// again.
		if (preferenceManager.isDataWarningShown() || isWifi()) {
			downloadAllStart();
		} else {
			new AlertDialog.Builder(BgmActivity.this)
					.setTitle(R.string.data_fee_warning_title)
					.setMessage(R.string.data_fee_warning_msg)
					.setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							downloadAllStart();
						}
					})
					.setNegativeButton(R.string.base_dont_show_later, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							preferenceManager.setDataWarningShown();
							downloadAllStart();
						}
					})
					.create().show();
		}
	}
	
	protected void downloadAllStart() {
		isDownloadAll = true;
		downloadAllInx = 0;
		// The total is fixed at the start; downloadAllInx counts up toward it in downloadNext.
		downloadAllSize = bgmList.size();
		// downloadAll cannot be cancelled from the dialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.show();
		
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		downloadNext();
	}
	
	/**
	 * Finds the first row that has a Music and is not cached, scanning from the top, so rows
	 * already moved into the local section by downloadDone are not picked again.
	 */
	protected void downloadNext() {
		Music rMusic = null;
		int inx = 0;
		for (int i=0; i < mBgmAdapter.getCount(); i++) {
			Music music = mBgmAdapter.getItem(i);
			if (music != null && !music.isCached()) {
				rMusic = music;
				inx = i;
				break;
			}
		}
		// With nothing left to download the chain ends: downloadAll mode is cleared and the dialog
		// closes.
		if (rMusic == null) {
			isDownloadAll = false;
			mBgmAdapter.notifyDataSetChanged();
			mProgressDialog.dismiss();
			return;
		}
		
		if (isDownloadAll) {
			// Counts up before the message, so the first track shows as "(1/total)".
			downloadAllInx++;
			mProgressDialog.setMessage("(" + downloadAllInx + "/" + downloadAllSize + ") Downloading " + rMusic.getString("title") + "...");
		} else {
			mProgressDialog.setMessage("Downloading " + rMusic.getString("title") + "...");
		}
		
		final int fInx = inx;
		final ParseQuery<Music> query = new ParseQuery<Music>("Music");
		query.whereEqualTo("title", rMusic.get("title"));
		query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.findInBackground(new FindCallback<Music>() {
			@Override
			public void done(List<Music> musics, ParseException err) {
				downloadInx = 0;
				// The screen was closed while the query ran.
				if (mProgressDialog == null)
					return;
				
				if (err != null) {
					isDownloadAll = false;
					mProgressDialog.dismiss();
					dialogBuilder.setMessage(R.string.err_download_fail).setPositiveButton(R.string.base_ok, null).create().show();
				} else {
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMax(musics.size() * 100);
					downloadBgm(fInx, musics);
				}
			}
		});
		// Replaces any earlier cancel listener, so cancelling aborts only this query.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				query.cancel();
			}
		});

	}
	
	/**
	 * Called once every file of a result list has been saved; it moves the track from the remote
	 * list into the local section and then plays it or moves on.
	 */
	protected void downloadDone(int fPos) {
		// Clears the cancel listener so a later dismiss does not cancel a finished download.
		mProgressDialog.setOnCancelListener(null);
		
		Music rMusic = mBgmAdapter.getItem(fPos);
		bgmList.remove(rMusic);
		if (categoryName.equals("New")) {
			localBgmList.add(rMusic);
		} else {
			Realm realm = RealmData.getRealm(getApplicationContext());
			localBgmList = MusicRealm.getList(BgmActivity.this, realm, length, categoryName);
			realm.close();
		}
		
		// A single download ends by playing the file chosen in downloadBgm; downloadAll instead
		// goes on with downloadNext.
		if (!isDownloadAll) {
			Music music = null;
			for (int i=0;i<localBgmList.size();i++) {
				Music lMusic = localBgmList.get(i);
				if (lMusic.getObjectId().equals(musicIdToPlay)) {
					// Local rows start at position 1 because of the header at 0, so list index 2
					// is row 3.
					playingBgm = i + 1;
					music = lMusic;
					mBgmListView.setItemChecked(playingBgm, true);
					break;
				}
			}
			mBgmAdapter.notifyDataSetChanged();
			
			if (music != null) {
				final Music fMusic = music;
				// Playback is posted so it runs after this callback returns and the list has
				// refreshed.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						playBgm(fMusic);
					}
				});
			}
			
			return;
		}
		
		mBgmAdapter.notifyDataSetChanged();
		downloadNext();
	}
	
	/**
	 * Saves musics one at a time, starting at downloadInx; each onSaved callback moves the index
	 * on and calls this again until the list is done.
	 */
	protected void downloadBgm(final int fPos, final List<Music> musics) {
		
		if (isFinishing() || mProgressDialog == null || !mProgressDialog.isShowing()) {
			return;
		}
		
		// An empty result list goes straight to downloadDone.
		if (downloadInx >= musics.size()) {
			downloadDone(fPos);
		} else {
			lastPlayProgressBar = null;

			final Music music = musics.get(downloadInx);
			
			// Only a file with the requested length is remembered for playback, and not during
			// downloadAll.
			if (music.getInt("length") == length && !isDownloadAll) {
				musicIdToPlay = music.getObjectId();
			}
			
			music.saveCache(new Music.OnSavedListener() {
				@Override
				public void onSaved(String filePath) {
					if (filePath == null) {
						// The chain stops here, so its dialog goes too.
						isDownloadAll = false;
						if (mProgressDialog != null)
							mProgressDialog.dismiss();
						new AlertDialog.Builder(BgmActivity.this)
								.setMessage("Bgm file is missing!")
								.setPositiveButton(R.string.base_ok, null)
								.create().show();
					} else {

						// The file is recorded in Realm before the dialog check, so a cancel after
						// saving still keeps it.
						Realm realm = RealmData.getRealm(getApplicationContext());
						MusicRealm.addMusic(realm, music);
						realm.close();

						if (mProgressDialog == null || !mProgressDialog.isShowing()) {
							return;
						}

						downloadInx++;
						if (downloadInx < musics.size()) {
							downloadBgm(fPos, musics);
						} else {
							downloadDone(fPos);
						}
					}
				}

				@Override
				public void onProgress(int progress) {
					
					if (mProgressDialog == null || !mProgressDialog.isShowing()) {
						return;
					}

					mProgressDialog.setIndeterminate(false);
					// Overall progress adds 100 for each finished file, so the second of three
					// files at 40 shows 140 of 300.
					mProgressDialog.setProgress(downloadInx * 100 + progress);
				}
			});
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the transfer of this file's audioFile.
					music.getParseFile("audioFile").cancel();
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new player is made on each resume because onPause releases the old one.
		mediaPlayer = new MediaPlayer();
	}
	
	@Override
	protected void onPause() {
		
		// Releasing also clears playingBgm through stopBgm.
		releaseMediaPlayer();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		getSupportActionBar().hide();
		dialogBuilder = null;
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Pending Parse and save callbacks check for a null dialog and return early once the
		// screen is gone.
		mProgressDialog = null;
		
		if (mBgmListView != null) {
			mBgmListView.setAdapter(null);
			mBgmListView.setOnItemClickListener(null);
		}
		mBgmListView = null;
		mBgmAdapter = null;
		lastPlayBtn = null;
		if (bgmList != null) {
			bgmList.clear();
			bgmList = null;
		}
		TelephonyManager mTelMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// LISTEN_NONE removes the call listener added in onCreate.
		mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Done action is only offered when the screen is not opened from the feed.
		if (!fromFeed) {
			getMenuInflater().inflate(R.menu.done, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			case R.id.action_done: {

				// Without a checked row, or with a header checked, Done does nothing here.
				if (mBgmListView.getCheckedItemPosition() < 0) {
					return super.onOptionsItemSelected(item);
				}
				
				Music music = mBgmAdapter.getItem(mBgmListView.getCheckedItemPosition());
				if (music == null) {
					return super.onOptionsItemSelected(item);
				}
				Intent data = new Intent();
				// The caller receives the chosen track's Parse object id as the "bgm" extra.
				data.putExtra("bgm", music.getObjectId());
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
			
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	protected void playBgm(Music bgm) {
		
		// With no playable uri or no player, only the dialog is closed.
		String url = bgm.getPlayableUri();
		if (url == null || mediaPlayer == null) {
			mProgressDialog.dismiss();
			return;
		}
		
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (lastPlayProgressBar != null) {
						// The bar counts 200 ms steps, so a 30000 ms track gives a maximum of 150,
						// matching the poll interval below.
						lastPlayProgressBar.setMax(mediaPlayer.getDuration() / 200);
						lastPlayProgressBar.setVisibility(View.VISIBLE);
					}
					progressBarTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							if (lastPlayProgressBar != null) {
								lastPlayProgressBar.setProgress(0);
							}
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Polls every 200 ms while the track plays and the task is not
								// cancelled, pushing each tick to the main thread.
								while (mediaPlayer != null && mediaPlayer.isPlaying() && !isCancelled()) {
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									publishProgress();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onProgressUpdate(Void... values) {
							super.onProgressUpdate(values);
							if (mediaPlayer != null && lastPlayProgressBar != null) {
								// Position in 200 ms steps, on the same scale as the maximum set
								// above.
								int mCurrentPosition = mediaPlayer.getCurrentPosition() / 200;
								lastPlayProgressBar.setProgress(mCurrentPosition);
							}
						}
					};
					
					// The dialog stays up from the tap until the track is ready to start.
					mProgressDialog.dismiss();
					
					mediaPlayer.start();
					
					progressBarTask.execute((Void)null);
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (lastPlayProgressBar != null) {
						lastPlayProgressBar.setProgress(0);
					}
					// Finishing tracks restart from the start, so previews loop.
					mp.seekTo(0);
					mp.start();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("media", what + " " + extra);
					// Returning false lets MediaPlayer go on to its completion handling.
					return false;
				}
			});
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mProgressDialog.dismiss();
		}
	}
	
	protected void stopBgm() {
		// Always resets the player, even when it is not playing, so setDataSource can be called
		// again.
		playingBgm = -1;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
		}
	}
	
	protected void releaseMediaPlayer() {
		stopBgm();
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	/**
	 * Rows are laid out as: position 0 the downloaded header, then the local tracks, then the
	 * remote header with its download button, then the remote tracks.
	 */
	class BgmAdapter extends BaseAdapter implements ListAdapter {
		
		public BgmAdapter() {
			
		}
		
		@Override
		public int getCount() {
			int bgmCount = 0;
			if (bgmList != null && bgmList.size() > 0) {
				// The remote header is counted only when there are remote tracks; 3 local and 2
				// remote give 3 + 3 + 1 = 7 rows.
				bgmCount = bgmList.size() + 1;
			}
			int localCount = 0;
			if (localBgmList != null) {
				localCount = localBgmList.size();
			}
			return bgmCount + localCount + 1;
		}
		
		@Override
		public Music getItem(int position) {
			Music music = null;
			if (position != 0) {
				// With 3 local tracks, position 2 maps to local index 1, and position 5 maps to
				// remote index 5 - 1 - 1 - 3 = 0.
				int i = position - 1;
				if (localBgmList != null && i < localBgmList.size()) {
					music = localBgmList.get(i);
				} else if (i != localBgmList.size() && bgmList != null) {
					music = bgmList.get(i - 1 - localBgmList.size());
				}
			}
			return music;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View cellView;
			
			// Types 1 and 2 are the two headers.
			if (getItemViewType(position) == 1 || getItemViewType(position) == 2) {
				cellView = getHeaderView(position, convertView, parent);
			} else {
			
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				cellView = convertView;
				if (cellView == null) {
					cellView = inflater.inflate(R.layout.view_bgm_cell, parent, false);
				}
				
				Music bgm = getItem(position);
				if (bgm == null) {
					cellView = null;
					
				} else {
					
					TextView titleText = (TextView)cellView.findViewById(R.id.title_text);
					if(newBgmList != null && newBgmList.contains(bgm.getString("title"))) {
						titleText.setText(bgm.getString("title") + " - New");
					} else {
						titleText.setText(bgm.getString("title"));
					}
					
					View playBtn = cellView.findViewById(R.id.play_btn);
					// A recycled cell may hold the stored play button; it is forgotten so another
					// row's icon is not reset through it.
					if (playBtn.equals(lastPlayBtn)) {
						lastPlayBtn = null;
					}
					// The playing row takes over lastPlayProgressBar, so the poller updates the
					// bar of the view now on screen.
					if (playingBgm == position) {
						lastPlayProgressBar = (ProgressBar)cellView.findViewById(R.id.bgm_progress_bar);
						lastPlayProgressBar.setVisibility(View.VISIBLE);
						playBtn.setBackgroundResource(R.drawable.bgm_stop);
					} else {
						cellView.findViewById(R.id.bgm_progress_bar).setVisibility(View.GONE);
						if (bgm.isCached()) {
							playBtn.setBackgroundResource(R.drawable.bgm_play);
						} else {
							// A local row whose file is not cached is treated as stale: the Realm
							// records are checked and the row is dropped.
							if (localBgmList != null && position - 1 < localBgmList.size()) {
								Realm realm = RealmData.getRealm(getApplicationContext());
								MusicRealm.validateDB(realm);
								realm.close();
								// The row goes with its file, so the next layout does not check it again.
								localBgmList.remove(bgm);
								notifyDataSetChanged();
							}
							playBtn.setBackgroundResource(R.drawable.bg_down);
						}
					}
				}
			}
			
			return cellView;
		}
		
		protected View getHeaderView(int position, View convertView, final ViewGroup parent) {
			View cellView;
			
			// A recycled header keeps the layout and button listener it was inflated with; only
			// the text is set again below.
			if (convertView != null) {
				cellView = convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (position == 0) {
					cellView = inflater.inflate(R.layout.user_header_cell, parent, false);
				} else {
					cellView = inflater.inflate(R.layout.bgm_avail_header_cell, parent, false);
					final View downloadAll = cellView.findViewById(R.id.download_btn);

					downloadAll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The button on the remote header starts downloadAll.
							downloadAll();
						}
					});
				}

				cellView.setClickable(false);

				TextView view = (TextView)cellView.findViewById(R.id.header_text);
			}
			
			TextView header = (TextView)cellView.findViewById(R.id.header_text);
			if (position == 0) {
				header.setText(R.string.bgm_downloaded);
			} else {
				header.setText(R.string.bgm_remote);
			}
			
			return cellView;
		}
		
		@Override
		public boolean isEmpty() {
			// The list counts as empty only when both sections have no tracks.
			return (localBgmList == null || localBgmList.size() == 0)
					&& (bgmList == null || bgmList.size() == 0);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Only the top header is disabled; the remote header stays tappable but maps to no
			// Music.
			return getItemViewType(position) != 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Position 0 is the downloaded header, the position just after the local rows is the
			// remote header, and all others are tracks.
			return position == 0 ? 1 : position == localBgmList.size() + 1 ? 2 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged (int state, String incomingNumber){
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: {
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					// Ringing and an active call both stop playback; returning to idle does not
					// restart it.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						stopBgm();
					}
					break;
				}
				case TelephonyManager.CALL_STATE_RINGING: {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						stopBgm();
					}
					break;
				}
				default:
					break;
			}
		}
	};
}
