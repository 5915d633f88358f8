/*
 * Shows a project's merged video through an OpenGL renderer and lets the user swipe between
 * filters and pick background music, an intro artwork, sound volumes and a watermark setting
 * before export. onCreate builds the GL surface and Renderer, init reads the project id and wires
 * every button, and onResume plays the chosen music and then starts playback. The chooser screens
 * report back through onActivityResult, which stores their picks in the activity's fields.
 * runExport, or a campaign-contact result, copies those fields into extras for ExportActivity. The
 * isVisible flag, set in onResume and cleared in onPause, keeps late asynchronous callbacks from
 * touching a screen that is no longer shown.
 */
package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.data.MusicRealm;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.opengl.Renderer;
import com.melrero.android.collavo.ui.artwork.Artwork;
import com.melrero.android.collavo.ui.artwork.ArtworkCategoryActivity;
import com.melrero.android.collavo.ui.bgm.BgmCategoryActivity;
import com.melrero.android.collavo.ui.clips.ClipsActivity;
import com.melrero.android.collavo.ui.filter.FilterAdapter;
import com.melrero.android.collavo.ui.filter.FilterCategory;
import com.melrero.android.collavo.ui.filter.FilterCategoryActivity;
import com.melrero.android.collavo.ui.filter.SoundMixFragment;
import com.parse.GetCallback;
import com.parse.ParseException;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user's current choices in plain fields. The Renderer is shared by the pager callbacks,
 * the lifecycle methods and the teardown paths, and those paths set it to null once it is
 * destroyed.
 */
public class FilterActivity extends FragmentActivity
{
	/**
	 * Playable URI of the catalog music, resolved in onResume's fetch callback or in
	 * randomSetting, and passed to the voice recorder.
	 */
	String bgmUrl;
	Renderer mRenderer;
	/**
	 * Read from the "project" extra, with 0 when the extra is absent. Every database lookup and
	 * every screen started from here uses it.
	 */
	long projectId;
	/**
	 * Dialogs and helpers get the activity through this weak reference.
	 */
	WeakReference<Activity> mContext;
	ViewPager mViewPager;

	/**
	 * Set when the chosen catalog music title starts with "[BBQ]", cleared on each new music pick,
	 * and sent to export as "isbbq".
	 */
	boolean isBBQ = false;
	/**
	 * Only goes from false to true, after the user confirms the watermark dialog.
	 */
	boolean hideWatermark = false;

	/**
	 * Object id of music picked from the catalog. onActivityResult keeps it and mMyBgm exclusive:
	 * setting one clears the other.
	 */
	String mSelectedBgm = null;
	Music mMyBgm = null;
    /**
     * Category key passed to export. It is replaced when a category is chosen or drawn at random.
     */
    String filterCateg = "Basic";
	Artwork mSelectedArtwork = null;
	/**
	 * Volumes as fractions, where 1 is full. setVolume sets them from percentages, and they are
	 * sent to the mixer fragment and to export.
	 */
	float bgmVolume = 1f;
	float soundVolume = 1f;
	float vrVolume = 1f;

	ProgressDialog mProgressDialog = null;
	BroadcastReceiver broadcastReceiver = null;
	/**
	 * True only between onResume and onPause. Music callbacks and broadcast alerts check it before
	 * touching the UI.
	 */
	boolean isVisible = false;
	/**
	 * Opened in onCreate and closed in onDestroy; the filter category lookups read from it.
	 */
	Realm mRealm = null;
	/**
	 * Cached intro overlay. It is reset to null when a new artwork is picked, so that the next
	 * showIntroView inflates it with the new image.
	 */
	View mIntroView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Realm is opened before init, because init reads the filter categories from it.
		mRealm = RealmData.getRealm(getApplicationContext());

		setContentView(R.layout.activity_filter);

		mContext = new WeakReference<Activity>(this);

		mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		mProgressDialog.setMessage("Loading..");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
		// Requests an OpenGL ES 2 context with 8 bits per RGBA channel and no depth or stencil
		// buffer.
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		// Asks GLSurfaceView to keep the EGL context across onPause, so the renderer's GL
		// resources can survive the pauses in onPause and startPlay.
		surfaceView.setPreserveEGLContextOnPause(true);
		mRenderer = new Renderer(this);
		surfaceView.setRenderer(mRenderer);
		// Frames are drawn only when a render is requested, not continuously.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		Intent intent = getIntent();
		// Without an intent the screen closes before init. broadcastReceiver then stays null, so
		// onDestroy skips the unregister.
		if (intent == null) {
			finish();
		} else {
			init(intent);
			updateClipImage();
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String alert;
					final String projectObjectId;
					try {
						// The push payload is a JSON string in the "com.parse.Data" extra. If it
						// does not parse, the broadcast is dropped.
						JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
						alert = json.optString("alert", null);
						projectObjectId = json.optString("projectObjectId");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					// An alert is shown only if the payload has an "alert" text and the activity
					// is on screen and not finishing.
					if (alert != null && !mContext.get().isFinishing() && isVisible) {
						new AlertDialog.Builder(mContext.get())
								.setMessage(alert)
								.setPositiveButton(R.string.base_view, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Brings the existing MainActivity to the front instead of
										// stacking a new one, and passes the project object id
										// from the payload.
										Intent intent = new Intent(getApplicationContext(), MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										intent.putExtra("isStart", false);
										if (projectObjectId != null) {
											intent.putExtra("projectObjectId", projectObjectId);
										}
										startActivity(intent);
									}
								})
								.setNegativeButton(R.string.base_ok, null)
								.create().show();
					}
				}
			};
			// Only this app's own broadcasts may update the project, where the system can tell.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(broadcastReceiver, new IntentFilter("com.melrero.android.collavo.PROJECT_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(broadcastReceiver, new IntentFilter("com.melrero.android.collavo.PROJECT_UPDATE"));
		}
	}

	protected void init(Intent intent) {
		// A missing extra gives project id 0.
		projectId = intent.getLongExtra("project", 0);
		// The renderer plays the project's "_merged.mp4" from the project directory.
		mRenderer.setFilePath(MediaUtil.getProjectDir(projectId) + File.separator + "_merged.mp4");

		mViewPager = (ViewPager)findViewById(R.id.recycler_view);
		// The pager starts with the filters of the first category that the helper returns.
		FilterAdapter mAdapter = new FilterAdapter(getSupportFragmentManager(), FilterCategory.Helper.getCategories(mRealm, this)[0].getFilters());
		// The renderer gets the same drawable list as the adapter, so a page index and a filter
		// index are the same number.
		mRenderer.setFilterList(mAdapter.getFilterDrawableList());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// mRenderer is null once a close or back teardown has run, so each callback checks
				// it.
				if (null !=  mRenderer) {
					mRenderer.setFilter(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// Absolute scroll offset in pixels. For example, with a screen width of 1080, page
				// 2 and an offset of 300 pixels, x is 1080*2+300 = 2460, which lets the renderer
				// follow the swipe between two filters.
				float x = (ScreenInfo.mWidth * position) + offsetPixels;
				if (null !=  mRenderer) {
					mRenderer.changeX(x);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		View btn = findViewById(R.id.mix_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					// Hides the main controls while the mixer is open. The fragment is added with
					// the tag "sound", which is how onBackPressed finds it and removes it.
					changeButtonsVisibility(View.INVISIBLE);

					SoundMixFragment fragment = new SoundMixFragment();
					Bundle args = new Bundle();
					// The mixer starts from the current fractional volumes.
					args.putFloat("bgm", bgmVolume);
					args.putFloat("sound", soundVolume);
					args.putFloat("vr", vrVolume);
					fragment.setArguments(args);

    				FragmentManager fm = FilterActivity.this.getSupportFragmentManager();
    				FragmentTransaction ft = fm.beginTransaction();
    				ft.add(R.id.layout, fragment, "sound").commit();
				}
			}
		});

		btn = findViewById(R.id.music_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The dialog is shown first, and the database read and the start are posted, so
		        // the spinner is on screen before that work runs. onPause dismisses it once the
		        // next screen covers this one.
		        mProgressDialog.show();
		        
	            new Handler().post(new Runnable() {
	            	@Override
	            	public void run() {
	            		Intent intent = new Intent(getApplicationContext(), BgmCategoryActivity.class);
	                    ProjectManager pm = new ProjectManager(mContext.get());
	                    pm.open();
	                    Project project = pm.getProjectById(projectId);
	                    pm.close();
	            		// The music picker is given the project's music length and its id.
	            		intent.putExtra("length", project.getBgmLength());
	            		intent.putExtra("project", projectId);
	                    startActivityForResult(intent, ActivityCode.INTENT_BGM);
	            	}
	            });
			}
		});

		btn = findViewById(R.id.done_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no music chosen, the user is asked first. The button labelled with the "no"
				// string exports without music. The one labelled "yes" opens the music picker,
				// sending projectSize as the length and no project id.
				if (mSelectedBgm == null && mMyBgm == null) {
					new AlertDialog.Builder(mContext.get())
							.setMessage(R.string.filter_no_bgm)
							.setPositiveButton(R.string.base_no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									runExport();
								}
							})
							.setNegativeButton(R.string.base_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getApplicationContext(), BgmCategoryActivity.class);
									ProjectManager pm = new ProjectManager(mContext.get());
									pm.open();
									Project project = pm.getProjectById(projectId);
									pm.close();
			    					intent.putExtra("length", project.projectSize);
			    					startActivityForResult(intent, ActivityCode.INTENT_BGM);
								}
							}).create().show();
				} else {
					// With music chosen, the export is posted and skipped if the activity has
					// begun finishing in the meantime.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing())
							runExport();
						}
					});
				}
			}
		});

		btn = findViewById(R.id.clips_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        mProgressDialog.show();
		        
	            new Handler().post(new Runnable() {
	            	@Override
	            	public void run() {
	            		// Returns to the clip list, reusing an existing instance, and closes this
	            		// screen.
	            		Intent intent = new Intent(mContext.get(), ClipsActivity.class);
	    				intent.putExtra("project", projectId);
	            		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    				startActivity(intent);
	    				
	    				finish();
	            	}
	            });
			}
		});

		btn = findViewById(R.id.close_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					// Teardown order: pause the GL thread and remove the surface from the layout,
					// detach and stop the renderer, then destroy it and drop the reference, so the
					// later onPause sees a null renderer.
					GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
					if (surfaceView != null) {
						surfaceView.onPause();
						((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
					}
					if ( null != mRenderer ) {
						mRenderer.setSurfaceView(null);
						mRenderer.stopPlay();
					}
					if ( null != mRenderer ) {
						mRenderer.onDestroy();
					}
					mRenderer = null;

					// Goes back to MainActivity for this project, with isStart false.
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("isStart", false);
					intent.putExtra("project", projectId);
					startActivity(intent);

					finish();
				}
			}
		});

		btn = findViewById(R.id.voice_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					mProgressDialog.show();

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext.get(), VoiceRecordActivity.class);
							intent.putExtra("project", projectId);
							// Catalog music is passed as the resolved bgmUrl and the user's own
							// music as its URI. With no music, no "bgm" extra is sent.
							if (mSelectedBgm != null) {
								intent.putExtra("bgm", bgmUrl);
							} else if (mMyBgm != null) {
								intent.putExtra("bgm", mMyBgm.getPlayableUri());
							}
							startActivityForResult(intent, ActivityCode.INTENT_VOICE);
						}
					});
				}
			}
		});

		btn = findViewById(R.id.filter_category_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					mProgressDialog.show();

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext.get(), FilterCategoryActivity.class);
							startActivityForResult(intent, ActivityCode.INTENT_FILTER);
						}
					});
				}
			}
		});

		btn = findViewById(R.id.hide_watermark_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only until the watermark has been hidden once. After confirmation the
				// button is GONE and the flag travels to export.
				if (v.getVisibility() == View.VISIBLE && !hideWatermark) {
					new AlertDialog.Builder(FilterActivity.this)
							.setMessage(R.string.remove_watermark_message)
							.setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									findViewById(R.id.hide_watermark_btn).setVisibility(View.GONE);

									hideWatermark = true;
								}
							}).setNegativeButton(R.string.base_cancel, null).create().show();
				}
			}
		});

		btn = findViewById(R.id.intro_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility() == View.VISIBLE) {
					mProgressDialog.show();

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext.get(), ArtworkCategoryActivity.class);
							startActivityForResult(intent, ActivityCode.INTENT_ARTWORK);
						}
					});
				}
			}
		});

		btn = findViewById(R.id.goto_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the project back to recording. If the project cannot be loaded, the screen
				// just closes. Otherwise the project's status is set to "R" and saved locally
				// before RecordActivity opens.
				ProjectManager pm = new ProjectManager(mContext.get());
				pm.open();
				Project project = pm.getProjectById(projectId);
				pm.close();
				if (project == null) {
					finish();
				} else {
					project.status = "R";
					project.updateLocal(FilterActivity.this);

					Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("project", projectId);
					startActivity(intent);

					finish();
				}
			}
		});
		// The record button is disabled once the project has 32 or more clips. onActivityResult
		// applies the same limit after a clip edit.
		ProjectManager pm = new ProjectManager(mContext.get());
		pm.open();
		Project project = pm.getProjectById(projectId);
		pm.close();
		if (project.curSize >= 32) {
			findViewById(R.id.goto_btn).setEnabled(false);
		}

		btn = findViewById(R.id.menu_btn);
		// The tag stores the menu state, VISIBLE or INVISIBLE, and hideMenu and showMenu unbox it.
		// It has to be set before the hideMenu call at the end of init.
		btn.setTag(View.VISIBLE);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Integer) v.getTag() == View.VISIBLE) {
					hideMenu();
				} else {
					showMenu();
				}
 			}
		});

		btn = findViewById(R.id.random_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				randomSetting();
			}
		});

		// The tag starts as VISIBLE, so this call runs the collapse animation and the screen opens
		// with the menu folded.
		hideMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle re-entry: the pager and progress dialog are recreated if missing. runExport
		// sets the dialog to null before leaving.
		if ( null == mViewPager ) mViewPager = (ViewPager) findViewById(R.id.recycler_view);

		// The renderer is handed the activity again each time it resumes.
		mRenderer.setContext(this);

		isVisible = true;
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			mProgressDialog.setMessage("Loading..");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// Three cases. Catalog music is fetched by id and played, and playback starts once the
		// player is prepared. The user's own music is played directly. With no music, playback
		// starts at once. The spinner covers the wait in the first two cases.
		if (mSelectedBgm != null) {
			mProgressDialog.show();
			Music.getMusic(this, mSelectedBgm, new GetCallback<Music>() {
				public void done(final Music music, ParseException e) {
					// The fetch can complete after the user has left, so the result is ignored
					// unless the screen is still visible.
					if (isVisible) {
						if ( null != mRenderer && null != music ) {
							bgmUrl = music.getPlayableUri();
							TextView musicText = (TextView) findViewById(R.id.music_text);
							if (!TextUtils.isEmpty(music.getString("title"))) {
								// The BBQ flag is set from the fetched title, because
								// onActivityResult stored only the id.
								if (music.getString("title").startsWith("[BBQ]")) {
									isBBQ = true;
								}
								musicText.setText(music.getString("title"));
							}
							mRenderer.playBgm(music, new OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									// Preparation is asynchronous, so it is checked again that the
									// screen is still visible and not finishing.
									if (!isFinishing() && isVisible) {
										mProgressDialog.dismiss();
										startPlay();
									}
								}
							});
						} else if (null == music) {
							// The music could not be had: the video plays without it.
							mProgressDialog.dismiss();
							startPlay();
						}
					}
				}
			});
		} else if (mMyBgm != null) {
			mProgressDialog.show();
			// The user's music needs no fetch: its title and URI were stored when it was picked.
			TextView musicText = (TextView) findViewById(R.id.music_text);
			if (!TextUtils.isEmpty(mMyBgm.getString("title"))) {
				musicText.setText(mMyBgm.getString("title"));
			}
			mRenderer.playBgm(mMyBgm, new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (!isFinishing() && isVisible) {
						mProgressDialog.dismiss();
						startPlay();
					}
				}
			});
		} else {
			startPlay();
		}
	}

	protected void startPlay() {
		GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
		// The GL thread is resumed first. The queued runnable then runs on that thread and gives
		// the renderer its surface. onPause undoes both steps.
		surfaceView.onResume();
		surfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
				mRenderer.setSurfaceView(surfaceView);
			}
		});

		// When an intro artwork is chosen, each start of playback shows its overlay.
		if (mSelectedArtwork != null) {
			showIntroView();
		}
	}

	public void changeButtonsVisibility(int visibility) {
		// Hiding the controls also collapses the menu.
		if (visibility != View.VISIBLE) {
			hideMenu();
		}

		int[] resIds = {R.id.clips_btn, R.id.done_btn, R.id.mix_btn, R.id.music_layout, R.id.close_btn, R.id.recycler_view, R.id.voice_btn, R.id.filter_category_btn, R.id.intro_btn, R.id.menu_btn, R.id.goto_btn, R.id.random_btn};
		for (int i = 0; i < resIds.length; i++) {
			int res = resIds[i];
			View view = findViewById(res);
			// GONE views are left alone, so menu buttons that are collapsed or a hidden watermark
			// button do not reappear.
			if (view != null && view.getVisibility() != View.GONE) {
				view.setVisibility(visibility);

				if (res == R.id.intro_x_btn && visibility == View.VISIBLE && mSelectedArtwork == null) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public void showIntroView() {
		// Does nothing without a chosen artwork.
		if (mSelectedArtwork != null) {
			if (mIntroView == null) {
				mIntroView = View.inflate(this, R.layout.view_intro, null);

				try {
					// The artwork image is read from the app's assets by its path. An IOException
					// leaves the overlay without an image.
					InputStream is = getAssets().open(mSelectedArtwork.getImagePath());
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					((ImageView)mIntroView.findViewById(R.id.intro_img)).setImageBitmap(bitmap);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Added at child index 1 of the root layout, and only if it is not already attached.
			// The pager is hidden while the intro shows.
			if (mIntroView.getParent() == null) {
				((ViewGroup)findViewById(R.id.layout)).addView(mIntroView, 1);
			}
			mViewPager.setVisibility(View.INVISIBLE);

			// Alpha is reset to 1 because the previous run faded it to 0. The overlay stays opaque
			// for 2700 ms and then fades out over 300 ms, so it is gone about 3 seconds after
			// start.
			mIntroView.setAlpha(1);
		    mIntroView.animate().setStartDelay(2700).setDuration(300).alpha(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Removal is posted to the main thread and skipped if the activity is
					// finishing. The pager is shown again at the same time.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								((ViewGroup) findViewById(R.id.layout)).removeView(mIntroView);
								mViewPager.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first, so music callbacks that arrive after this point do nothing.
		isVisible = false;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// The surface may already have been removed by a teardown, so findViewById can return null
		// here.
		GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
		if (surfaceView != null) {
			surfaceView.onPause();
		}
		// Mirrors startPlay: the renderer loses its surface and stops. The next onResume starts it
		// again.
		if ( null != mRenderer ) {
			mRenderer.setSurfaceView(null);
			mRenderer.stopPlay();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (getSupportFragmentManager() != null) {
			// The first back press only closes the sound mixer fragment, if it is open.
			Fragment soundFragment = getSupportFragmentManager().findFragmentByTag("sound");
			if (soundFragment != null) {
				getSupportFragmentManager().beginTransaction().remove(soundFragment).commit();
				return;
			}
		}

		// Otherwise it tears down like the close button and goes to MainActivity. When the
		// renderer is already gone, it just goes back.
		GLSurfaceView surfaceView = (GLSurfaceView)findViewById(R.id.filter_view);
		if (surfaceView != null) {
			surfaceView.onPause();
			((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
		}
		if ( null == mRenderer ) {
			super.onBackPressed();
		} else {
			mRenderer.setSurfaceView(null);
			mRenderer.stopPlay();
			if ( null != mRenderer ) {
				mRenderer.onDestroy();
			}
			mRenderer = null;

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("isStart", false);
			intent.putExtra("project", projectId);
			startActivity(intent);

			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter releases the pager's filter pages.
		if ( null != mViewPager ) mViewPager.setAdapter(null);
		
		if ( null != broadcastReceiver ) {
			unregisterReceiver(broadcastReceiver);
		}
		broadcastReceiver = null;
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		// The Realm opened in onCreate is closed here and the reference cleared.
		if ( null != mRealm ) mRealm.close();
		mRealm = null;

		// clear memory
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
		
		super.onDestroy();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Cancelled chooser screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case ActivityCode.INTENT_BGM:
					// A new music pick resets the BBQ flag. For catalog music the flag is set
					// again from the title in onResume, which Android calls after this method when
					// returning to the screen.
					isBBQ = false;
					if (data.hasExtra("bgm")) {
						mSelectedBgm = data.getStringExtra("bgm");
						mMyBgm = null;
					} else if (data.hasExtra("my_bgm")) {
						mSelectedBgm = null;
						// The user's own music is wrapped in a Music of the MYBGM type, holding
						// its URI, its title and the project size as its length.
						mMyBgm = new Music(Music.MYBGM_TYPE, this);
						mMyBgm.put("_uri", data.getStringExtra("my_bgm"));
						mMyBgm.put("title", data.getStringExtra("bgm_title"));
						Project project = Project.getProject(this, projectId);
						mMyBgm.put("length", project.projectSize);
					}
					break;
				case ActivityCode.INTENT_CLIPS:
					Project project = Project.getProject(this, projectId);
					// A project with fewer than 4 clips goes back to recording and its status is
					// set to "R". Otherwise the 32-clip limit for the record button is applied
					// again, the thumbnail is refreshed and the clips are merged again in
					// DownloadMergeActivity.
					if (project.curSize < 4) {
						project.status = "R";
						project.updateLocal(this);

						Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
						intent.putExtra("project", projectId);
						startActivity(intent);

						finish();
					} else {
						if (project.curSize >= 32) {
							findViewById(R.id.goto_btn).setEnabled(false);
						} else {
							findViewById(R.id.goto_btn).setEnabled(true);
						}
						updateClipImage();
						Intent intent = new Intent(this, DownloadMergeActivity.class);
						intent.putExtra("project", projectId);
						intent.putExtra("fromFilter", true);
						startActivity(intent);
					}
					break;
				case ActivityCode.INTENT_VOICE:
					break;
				case ActivityCode.INTENT_FILTER:
					// The returned category key is looked up in Realm. The adapter and the
					// renderer get its filters, and both are set to page 1. A category that has
					// not been bought only produces a warning toast; the filters are still
					// applied.
					if (data.hasExtra("filter")) {
                        filterCateg = data.getStringExtra("filter");
						FilterAdapter mAdapter = (FilterAdapter) mViewPager.getAdapter();
						FilterCategory categ = mRealm.where(FilterCategory.class).equalTo("category", filterCateg).findFirst();
						TextView tv = (TextView)findViewById(R.id.category_text);
						tv.setText(categ.getTitle());
						tv.requestLayout();

						mAdapter.setFilterList(categ.getFilters());
						mRenderer.setFilterList(mAdapter.getFilterDrawableList());

						mAdapter.notifyDataSetChanged();
						mViewPager.setCurrentItem(1);
						mRenderer.setFilter(1);
						if (!PreferenceManager.getInstance(this).isPurchased(filterCateg)) {
							Toast.makeText(this, R.string.need_filter_package_purchase, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case ActivityCode.INTENT_PURCHASE:
					// After a purchase the pages are rebuilt so that they reflect what is now
					// owned.
					FilterAdapter mAdapter = (FilterAdapter) mViewPager.getAdapter();
					mAdapter.notifyDataSetChanged();
					break;
				case ActivityCode.INTENT_ARTWORK:
					if (data.hasExtra("artwork")) {
						// The class loader is set so that the Artwork parcelable can be read from
						// the result extras.
						data.setExtrasClassLoader(Artwork.class.getClassLoader());
						mSelectedArtwork = data.getParcelableExtra("artwork");
						View btn = findViewById(R.id.intro_x_btn);
						btn.setVisibility(View.VISIBLE);
						// The x button clears the chosen artwork and restores the intro button's
						// default background and image.
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getVisibility() == View.VISIBLE) {
									mSelectedArtwork = null;
									findViewById(R.id.intro_x_btn).setVisibility(View.INVISIBLE);
									ImageButton i = (ImageButton) findViewById(R.id.intro_btn);
									i.setBackgroundResource(R.drawable.title_selector);
									i.setImageBitmap(null);
								}
							}
						});

						// Cleared so that the next showIntroView inflates the overlay with the new
						// artwork.
						mIntroView = null;

						if (mSelectedArtwork != null) {
							ImageButton i = (ImageButton) findViewById(R.id.intro_btn);
							Glide.with(this).load(mSelectedArtwork.getIconPath()).centerCrop().into(i);
							i.setBackgroundResource(R.drawable.button_blank);
						}
						if (!PreferenceManager.getInstance(this).isPurchased(mSelectedArtwork.getCategory())) {
							Toast.makeText(this, R.string.need_artwork_package_purchase, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case ActivityCode.INTENT_CAMPAIGN_CONTACT:
					// Builds the same export extras as runExport. Here the filter index comes from
					// the result's "filter" extra, with 0 when absent, and any "email" and "phone"
					// extras are forwarded.
					Intent intent = new Intent(getApplicationContext(), ExportActivity.class);
					intent.putExtra("project", projectId);
					if (mSelectedBgm != null) {
						intent.putExtra("bgm", mSelectedBgm);
					}
					if (mMyBgm != null) {
						intent.putExtra("my_bgm", mMyBgm.getString("_uri"));
						intent.putExtra("bgm_title", mMyBgm.getString("title"));
					}
					if (mSelectedArtwork != null) {
						intent.setExtrasClassLoader(Artwork.class.getClassLoader());
						intent.putExtra("artwork", mSelectedArtwork);
					}
					intent.putExtra("isbbq", isBBQ);
					intent.putExtra("soundVolume", soundVolume);
					intent.putExtra("bgmVolume", bgmVolume);
					intent.putExtra("vrVolume", vrVolume);
					intent.putExtra("filter", data.getIntExtra("filter", 0));
                    intent.putExtra("filterCateg", filterCateg);
					intent.putExtra("hideWatermark", hideWatermark);
					if (data.hasExtra("email")) {
						intent.putExtra("email", data.getStringExtra("email"));
					}
					if (data.hasExtra("phone")) {
						intent.putExtra("phone", data.getStringExtra("phone"));
					}
					startActivity(intent);
					finish();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setVolume(int bgmVolume, int soundVolume, int vrVolume)
	{
		// Takes percentages and stores fractions, so 75 becomes 0.75, then passes all three to the
		// renderer.
		this.bgmVolume = (float)bgmVolume / 100.0f;
		this.soundVolume = (float)soundVolume / 100.0f;
		this.vrVolume = (float)vrVolume / 100.0f;

		mRenderer.setVolume(this.bgmVolume, this.soundVolume, this.vrVolume);
	}

	protected void runExport()
	{
		int res = R.string.filter_export_confirm;
        Project.getProject(this, projectId);

        new AlertDialog.Builder(mContext.get())
				.setMessage(res)
				.setPositiveButton(R.string.base_no, null)
				.setNegativeButton(R.string.base_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing happens if the renderer has already been torn down.
						if ( null != mRenderer ) {
							mRenderer.setSurfaceView(null);
							mRenderer.stopPlay();

                            // The selected filter is read from the renderer before leaving,
                            // because it is sent as the "filter" extra.
                            final int selectedFilter = mRenderer.getSelectedFilter();
                            String bgmEvent = mSelectedBgm;
                            if (bgmEvent == null) {
                                if (mMyBgm != null) {
                                }
                            } else {
                                bgmEvent = ((TextView) findViewById(R.id.music_text)).getText() + "_" + Project.getProject(FilterActivity.this, projectId).projectSize;
                            }

                            Project.getProject(FilterActivity.this, projectId);
                            
        		        	if ( null != mProgressDialog ) {
        		        		mProgressDialog.show();
        		        	}
        		        	
        		    		// Called from the dialog click on the UI thread. The progress dialog
        		    		// is dismissed and set to null, and onResume recreates it if the user
        		    		// comes back.
        		    		runOnUiThread ( new Runnable() {
        		    			public void run () {
        		    				if (mProgressDialog != null) {
        		    					mProgressDialog.dismiss();
        		    					mProgressDialog = null;
        		    				}
        		    				
                                    Intent intent = new Intent(getApplicationContext(), ExportActivity.class);
        		    				intent.putExtra("project", projectId);
                                    if (mSelectedBgm != null) {
                                        intent.putExtra("bgm", mSelectedBgm);
                                    }
                                    if (mMyBgm != null) {
                                    	intent.putExtra("my_bgm", mMyBgm.getString("_uri"));
                                        intent.putExtra("bgm_title", mMyBgm.getString("title"));
                                    }
                    				if (mSelectedArtwork != null) {
                    					intent.setExtrasClassLoader(Artwork.class.getClassLoader());
                    					intent.putExtra("artwork", mSelectedArtwork);
                    				}
                                    intent.putExtra("isbbq", isBBQ);
                                    intent.putExtra("soundVolume", soundVolume);
                                    intent.putExtra("bgmVolume", bgmVolume);
                                    intent.putExtra("vrVolume", vrVolume);
                                    intent.putExtra("filter", selectedFilter);
                                    intent.putExtra("filterCateg", filterCateg);
                                    intent.putExtra("hideWatermark", hideWatermark);
                                    startActivity(intent);
                                    
                                    finish();
        		    			}
        		    		});
						}
					}
				}).create().show();
	}

	/**
	 * Guarded by the tag, so repeated calls do not start the animation again.
	 */
	private void hideMenu() {
		final View menuBtn = findViewById(R.id.menu_btn);
		if ((Integer) menuBtn.getTag() != View.INVISIBLE) {
			menuBtn.setTag(View.INVISIBLE);
			int[] resList = {R.id.mix_btn, R.id.voice_btn, R.id.filter_category_btn, R.id.intro_btn, R.id.close_btn};
			for (int i = 0; i < resList.length; i++) {
				int res = resList[i];
				final View btn = findViewById(res);
				// Each of the five buttons fades out and slides onto the menu button. For example,
				// a button with left 240 beside a menu button with left 40 moves by -200. The
				// animation lasts 350 ms, accelerating, and the button becomes GONE when it ends.
				btn.animate().alpha(0).translationX(menuBtn.getLeft() - btn.getLeft()).translationY(menuBtn.getTop() - btn.getTop()).setDuration(350).setInterpolator(new AccelerateInterpolator(2)).withEndAction(new Runnable() {
					@Override
					public void run() {
						btn.setVisibility(View.GONE);
					}
				});
			}

			menuBtn.setBackgroundResource(R.drawable.menu);

			findViewById(R.id.category_text).setVisibility(View.GONE);
			findViewById(R.id.intro_x_btn).setVisibility(View.INVISIBLE);
		}
	}

	private void showMenu() {
		View menuBtn = findViewById(R.id.menu_btn);
		// Each button is made VISIBLE before it animates back to full alpha and its own position.
		if ((Integer)menuBtn.getTag() != View.VISIBLE) {
			menuBtn.setTag(View.VISIBLE);
			int[] resList = {R.id.mix_btn, R.id.voice_btn, R.id.filter_category_btn, R.id.intro_btn, R.id.close_btn};
			for (int i = 0; i < resList.length; i++) {
				int res = resList[i];
				View btn = findViewById(res);
				btn.setVisibility(View.VISIBLE);
				ViewPropertyAnimator animator = btn.animate().alpha(1).translationX(0).translationY(0);
				// Only the first button's end action shows the category label, and the intro x
				// button if an artwork is chosen, so they appear once, after that animation.
				if (i == 0) {
					animator.withEndAction(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.category_text).setVisibility(View.VISIBLE);
							if (mSelectedArtwork != null) {
								findViewById(R.id.intro_x_btn).setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}

			menuBtn.setBackgroundResource(R.drawable.menu_open);
		}
	}

	protected void updateClipImage() {
		ClipManager cm = new ClipManager(this);
		cm.open();
		// The clip list's last row supplies the thumbnail. A null cursor, an empty cursor or a
		// null file name shows nothing. The cursor and the manager are closed on every path.
		Cursor cursor = cm.getList(projectId);
    	if (cursor == null)
    	{
    		cm.close();
    	}
    	else
    	{
	    	if (cursor.moveToLast())
	    	{
	    		String clipName = cursor.getString(cursor.getColumnIndex("file_name"));
		    	if (clipName == null)
		    	{
		    		cursor.close();
		    		cm.close();
		    		return;
		    	}
		    	Glide.with(this).load(clipName).centerCrop().into((ImageView)findViewById(R.id.clips_img));
	    	}
	    	cursor.close();
	    	cm.close();
    	}
	}

    /**
     * Picks a random filter category, a random page from 1 to 6 (nextInt(6)+1) and a random local
     * music track that fits the project's music length.
     */
    private void randomSetting()
	{
		mProgressDialog.show();
		FilterCategory[] list = FilterCategory.Helper.getCategories(mRealm, this);
		Random random = new Random();
		FilterCategory selectedCategory = list[random.nextInt(list.length)];
		filterCateg = selectedCategory.getCategory();
		FilterAdapter mAdapter = (FilterAdapter) mViewPager.getAdapter();
		TextView tv = (TextView)findViewById(R.id.category_text);
		tv.setText(selectedCategory.getTitle());
		tv.requestLayout();

		mAdapter.setFilterList(selectedCategory.getFilters());
		mRenderer.setFilterList(mAdapter.getFilterDrawableList());
		mAdapter.notifyDataSetChanged();

        // Page and renderer filter are set to the same index, keeping the two in step.
        int selectedFilter = random.nextInt(6) + 1;
		mViewPager.setCurrentItem(selectedFilter);
		mRenderer.setFilter(selectedFilter);
		if (!PreferenceManager.getInstance(this).isPurchased(filterCateg)) {
			Toast.makeText(this, R.string.need_filter_package_purchase, Toast.LENGTH_LONG).show();
		}

		ProjectManager pm = new ProjectManager(mContext.get());
		pm.open();
		Project project = pm.getProjectById(projectId);
		pm.close();
		ArrayList<Music> localBgmList = MusicRealm.getList(this, mRealm, project.getBgmLength(), null);
		Music selectedBgm = localBgmList.get(random.nextInt(localBgmList.size()));
		// The random track is stored like a catalog pick: by object id, with its URI in bgmUrl and
		// the BBQ flag taken from its title.
		mSelectedBgm = selectedBgm.getObjectId();
		bgmUrl = selectedBgm.getPlayableUri();
		TextView musicText = (TextView) findViewById(R.id.music_text);
		isBBQ = false;
		if (!TextUtils.isEmpty(selectedBgm.getString("title"))) {
			if (selectedBgm.getString("title").startsWith("[BBQ]")) {
				isBBQ = true;
			}
			musicText.setText(selectedBgm.getString("title"));
		}
		// Once the new track is prepared on a visible screen, the spinner is dismissed and the
		// renderer's setRestart is called.
		mRenderer.playBgm(selectedBgm, new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (!isFinishing() && isVisible) {
					mProgressDialog.dismiss();
					mRenderer.setRestart();
				}
			}
		});
	}

	/**
	 * Closes this screen and opens a new FilterActivity for the same project, reusing an existing
	 * instance if one is in the task.
	 */
	public void restart() {
		finish();

		Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("project", projectId);
		startActivity(intent);
	}
}
