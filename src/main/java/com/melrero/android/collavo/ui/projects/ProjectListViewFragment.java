/*
 * Shows the user's projects one per page in a ViewPager, with buttons for a new project, a context
 * menu and background music. loadProjects fetches the list through ParseController and, in the
 * callback, either fills the ProjectAdapter and picks a starting page from the activity's intent
 * extras, or swaps in EmptyProjectFragment when nothing comes back. Context-menu actions all act
 * on the project at the pager's current item. Save copies its video into the device media store,
 * share opens ShareActivity, and delete asks for confirmation first. When no local file exists,
 * DownloadActivity is started and onActivityResult stores the returned file name and repeats the
 * action. Page changes pause and resume the child ProjectFragments by hand, using prevPosition as
 * shared state.
 */
package com.melrero.android.collavo.ui.projects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Toast;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.DownloadActivity;
import com.melrero.android.collavo.ui.MainActivity;
import com.melrero.android.collavo.ui.bgm.BgmCategoryActivity;
import com.melrero.android.collavo.ui.share.ShareActivity;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ProjectListViewFragment extends Fragment {
	/**
	 * Holds the list from the last non-empty ParseController result; it is null before that and
	 * again after onDestroyView.
	 */
	ArrayList<Project> mProjectList;
	/**
	 * Opened in onCreateView and closed in onDestroyView.
	 */
	Realm mRealm = null;
	/**
	 * Page index whose child fragment was last made visible; onPageSelected pauses that fragment
	 * before resuming the new one.
	 */
	int prevPosition = 0;
	ViewPager pager = null;
	ViewGroup mainLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRealm = RealmData.getRealm(getActivity());
		mainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_project_list, container, false);
		pager = (ViewPager) mainLayout.findViewById(R.id.recycler_view);
		mProjectList = null;
		View btn;
		
		btn = mainLayout.findViewById(R.id.new_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setButtonVisibility can fade this button to alpha 0, and clicks while it is
				// fully transparent are ignored.
				if (v.getAlpha() != 0f) {
					Intent intent = new Intent(getActivity(), NewProjectActivity.class);
					startActivity(intent);
				}
			}
		});
		btn = mainLayout.findViewById(R.id.menu_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getAlpha() != 0f) {
					// Registering only around showContextMenu makes the menu open from this click
					// alone, not from a long press on the button.
					registerForContextMenu(v);
					v.showContextMenu();
					unregisterForContextMenu(v);
				}
			}
		});
		
		btn = mainLayout.findViewById(R.id.bgm_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BgmCategoryActivity.class);
				intent.putExtra("length", 32);
				intent.putExtra("fromFeed", true);
				startActivity(intent);
			}
		});
		
		// Runs on every view creation, so the list is fetched again whenever the view is rebuilt.
		loadProjects();
		return mainLayout;
	}
	
	public void loadProjects() {
		((MainActivity)getActivity()).showProgress();
		// The adapter is created only once per view, so repeated calls reuse it and only replace
		// its list.
		if (pager.getAdapter() == null) {
			ProjectAdapter adapter = new ProjectAdapter(getChildFragmentManager());
			pager.setAdapter(adapter);
		}
		ParseController.getProjectList(getActivity(), new ParseController.ProjectListListener() {
			@Override
			public void onProjectList(ArrayList<Project> projectList) {
				// The result arrives asynchronously, and the fragment may already be detached by
				// then.
				if (getActivity() == null)
					return;
				((MainActivity)getActivity()).hideProgress();
				ProjectAdapter adapter = (ProjectAdapter)pager.getAdapter();
				if (adapter != null) {
					// A null or empty result replaces this whole fragment instead of showing an
					// empty pager.
					if ((projectList == null) ||(projectList.size() == 0)) {
						((MainActivity)getActivity()).switchContent(new EmptyProjectFragment());
					} else {
						mProjectList = projectList;
						adapter.setProjectList(mProjectList);
						adapter.notifyDataSetChanged();
						Intent intent = getActivity().getIntent();
						if (intent != null) {
							if (intent.hasExtra("project")) {
								// The "project" extra holds a local _id; this loop has no break,
								// so if several entries match, the last one stays selected.
								long _id = intent.getLongExtra("project", 0);
								for (int i = 0; i < mProjectList.size(); i++) {
									Project project = mProjectList.get(i);
									if (_id == project._id) {
										pager.setCurrentItem(i);
										updateCampaignInfo(i);
									}
								}
								// Removing the extra keeps a later reload from jumping back to
								// this project.
								intent.removeExtra("project");
							} else if (intent.hasExtra("projectObjectId")) {
								// The "projectObjectId" extra holds the server-side id, and the
								// first matching project is selected.
								String id = intent.getStringExtra("projectObjectId");
								for (int i = 0; i < mProjectList.size(); i++) {
									Project project = mProjectList.get(i);
									if (id.equals(project.projectId)) {
										pager.setCurrentItem(i);
										updateCampaignInfo(i);
										break;
									}
								}
								intent.removeExtra("projectObjectId");
							} else {
								// With neither extra present, page 0 is used for the campaign
								// info.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateCampaignInfo(0);
									}
								});
							}
						}
					}
				}
			}
		}, true, false);
		// Each loadProjects call sets a fresh listener that replaces the previous one.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
                if (getActivity() == null || getActivity().isFinishing() || isRemoving())
                    return;

				// The ViewPager keeps neighbouring pages alive, so visibility hints and
				// onPause/onResume are sent here explicitly rather than left to the framework.
				Fragment prevFragment = getFragmentAt(prevPosition);
				if (prevFragment != null) {
					prevFragment.setUserVisibleHint(false);
					prevFragment.onPause();
				}
				Fragment fragment = getFragmentAt(index);
				if (fragment != null) {
					fragment.setUserVisibleHint(true);
					fragment.onResume();
				}
				prevPosition = index;
				View newBtn = mainLayout.findViewById(R.id.new_btn);
				// Fades the buttons back in for the new page.
				if (newBtn != null)
					setButtonVisibility(1f, index);
				updateCampaignInfo(index);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Empty here; called after every page selection, list load and deletion, with the index of the
	 * page now shown.
	 */
	protected void updateCampaignInfo(int index) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.project_context_menu, menu);
		if (pager.getAdapter() != null) {
			Project project = ((ProjectAdapter)pager.getAdapter()).getProject(pager.getCurrentItem());
			if (project != null) {
				// Delete stays only for a director or when a local video file exists.
				if (project.isDirector == false && project.fileName == null) {
					menu.removeItem(R.id.menu_delete);
				}
				// Save and share stay only when the status is exactly "F"; for example, a project
				// with status "P" loses both entries.
				if(!project.status.equals("F")) {
					menu.removeItem(R.id.menu_save);
					menu.removeItem(R.id.menu_share_send);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any item handled here returns true; unknown items go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			copyVideo();
			break;
		case R.id.menu_share_send:
			shareTo();
			break;
		case R.id.menu_delete:
			new AlertDialog.Builder(getActivity())
				.setMessage(R.string.project_delete_msg)
				.setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() != null) {
			                ProjectAdapter adapter = (ProjectAdapter) pager.getAdapter();
			                if (adapter != null) {
			                    // The project is read before the adapter removes it, because
			                    // deleteProject shifts later entries down by one index.
			                    ParseController.deleteProject(getActivity(), adapter.getProject(pager.getCurrentItem()));
			                    adapter.deleteProject(pager.getCurrentItem());
			                    adapter.notifyDataSetChanged();
			                    if (adapter.getCount() == 0)
			                        ((MainActivity)getActivity()).switchContent(new EmptyProjectFragment());
			                    // After deletion the same index points at the following project,
			                    // or at the new last one.
			                    updateCampaignInfo(pager.getCurrentItem());
			                }
			            }
					}
				})
				.setNegativeButton(R.string.base_cancel, null)
				.create()
				.show();
			break;
            case R.id.menu_rate:
            {
                String MARKET_URL = "market://details?id=com.melrero.android.collavo";
                if (0 == 1)
                    MARKET_URL = "http://tsto.re/0000670960";
                // Opens the store listing through a plain ACTION_VIEW intent.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL));
                startActivity(myIntent);
            }
                break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	protected void shareTo() {
		ProjectAdapter adapter = (ProjectAdapter)pager.getAdapter();
		if (adapter != null) {
			Project project = adapter.getProject(pager.getCurrentItem());
			if (project != null) {
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				// ShareActivity receives the local _id, not the server projectId.
				intent.putExtra("project", project._id);
				startActivity(intent);
			}
		}
	}
	
	protected void copyVideo() {
		ProjectAdapter adapter = (ProjectAdapter)pager.getAdapter();
		if (adapter != null) {
			final Project project = adapter.getProject(pager.getCurrentItem());
			if (project != null) {
				if (project.fileName != null) {
					// The copy runs off the UI thread; doInBackground returns true on success and
					// false on a null path or any exception.
					AsyncTask<String, Void, Boolean> copyTask = new AsyncTask<String, Void, Boolean>() {
						
						@Override
						protected Boolean doInBackground(String... params) {
							if (params[0] == null)
								return false;
							File projectVideo = new File(params[0]);
							// The destination file comes from MediaUtil; the source file is left
							// untouched.
							File outputFile = MediaUtil.getOutputMediaFile(null, null);
							BufferedOutputStream bos = null;
							BufferedInputStream bis = null;
							try {
								// Both streams use 32 KB buffers, matching the read buffer below.
								bos = new BufferedOutputStream(new FileOutputStream(outputFile), 32768);
								bis = new BufferedInputStream(new FileInputStream(projectVideo), 32768);
								byte[] buffer = new byte[32768];
								while (bis.available() > 0) {
									int read = bis.read(buffer);
									if (read > 0)
										bos.write(buffer, 0, read);
								}
								bos.flush();
								bos.close();
								// Setting the streams to null after closing them keeps the catch
								// block from closing them a second time.
								bos = null;
								bis.close();
								bis = null;
								
								// Registers the copy in MediaStore with the artist (only when a
								// user name is stored), a description built from the location, the
								// creation time, the new path and the source file's size.
								ContentValues values = new ContentValues(2);
								if (PreferenceManager.getInstance(getActivity()).getName() != null)
									values.put(MediaStore.Video.Media.ARTIST, PreferenceManager.getInstance(getActivity()).getName());
								values.put(MediaStore.Video.Media.DESCRIPTION, "Collavo project at " + project.location);
								values.put(MediaStore.Video.Media.DATE_TAKEN, project.createdDate.getTime());
								values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
								values.put(MediaStore.Video.Media.SIZE, projectVideo.length());
								
								getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
								
								// Broadcast the media scanner intent to trigger it
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(outputFile);
                                mediaScanIntent.setData(contentUri);
                                getActivity().sendBroadcast(mediaScanIntent);
							} catch (Exception e) {
								// Any failure closes whichever streams are still open and reports
								// false, which leads to the failure dialog.
								if (bis != null) {
									try {
										bis.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								if (bos != null) {
									try {
										bos.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								e.printStackTrace();
								return false;
							}
							return true;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
                            // The task can finish after the fragment is gone, so the message is
                            // shown only while the activity and fragment are still usable.
                            if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
							int msg;
								if (result) {
									msg = R.string.copy_success;
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								} else {
									msg = R.string.copy_fail;
									new android.support.v7.app.AlertDialog.Builder(getActivity())
										.setMessage(msg)
										.setPositiveButton(R.string.base_ok, null)
										.create()
										.show();
								}
                            }
						}
						
					};
					// The local video path is the single parameter read by doInBackground.
					copyTask.execute(new String[]{project.fileName});
				} else {
					Intent intent = new Intent(getActivity(), DownloadActivity.class);
					intent.putExtra("project", project.projectId);
					// Without a local file, the video is downloaded first. DOWNLOAD_REQUEST_COPY brings
					// the result back to copyVideo in onActivityResult.
					startActivityForResult(intent, ActivityCode.DOWNLOAD_REQUEST_COPY);
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ProjectAdapter adapter = (ProjectAdapter)pager.getAdapter();
		if (adapter != null) {
			// After a download for saving, the file name is stored on the current project, so
			// copyVideo takes the local-file branch this time.
			if (requestCode == ActivityCode.DOWNLOAD_REQUEST_COPY && resultCode == Activity.RESULT_OK) {
				Project project = adapter.getProject(pager.getCurrentItem());
				project.fileName = data.getStringExtra("fileName");
				copyVideo();
			} else if (requestCode >= ActivityCode.DOWNLOAD_REQUEST_SHARE && resultCode == Activity.RESULT_OK) {
				Project project = adapter.getProject(pager.getCurrentItem());
				project.fileName = data.getStringExtra("fileName");
				shareTo();
			} else {
				// All other results are passed on to every child fragment, since results for their
				// requests are delivered here.
				List<Fragment> fragments = getChildFragmentManager().getFragments();
				if (fragments != null) {
					for(Fragment fragment : fragments) {
						if (fragment != null) {
							fragment.onActivityResult(requestCode, resultCode, data);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the child ProjectFragment whose index equals the position and whose parent is this
	 * fragment, or null if that page has not been created.
	 */
	protected Fragment getFragmentAt(int position) {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for(Fragment fragment : fragments) {
				if (fragment instanceof ProjectFragment) {
					if (fragment.getParentFragment() == this && ((ProjectFragment)fragment).index == position)
						return fragment;
				}
			}
		}
		return null;
	}
	
	/**
	 * Animates the new, menu and bgm buttons to targetAlpha over 500 ms; index is the page the
	 * change was made for.
	 */
	public void setButtonVisibility(final float targetAlpha, final int index) {
		if (isDetached() || getActivity() == null)
			return;
		View view = mainLayout.findViewById(R.id.new_btn);
		if (view != null) {
			ViewPropertyAnimator animator = view.animate().setDuration(500).alpha(targetAlpha);
			// On a fade-out, the end action checks whether the pager moved during the animation.
			// For example, after fading out for page 2, a swipe to page 3 makes 3 differ from 2,
			// so a fade-in for page 3 is posted.
			if (targetAlpha == 0f) {
				animator.withEndAction(new Runnable() {
					@Override
					public void run() {
						// pager is set to null in onDestroyView, and the animation can end after
						// that.
						if (pager == null) {
							return;
						}
						if (index != pager.getCurrentItem()) {
							final int inx = pager.getCurrentItem();
                            new Handler().post(new Runnable() {
                				@Override
                				public void run() {
                					setButtonVisibility(1f, inx);	
                				}
                			});
						}
					}
				});
			}
		}
		int[] res = new int[]{R.id.menu_btn, R.id.bgm_btn};
		for (int i = 0;i < res.length; i++) {
			view = mainLayout.findViewById(res[i]);
			if (view != null) {
				view.animate().setDuration(500).alpha(targetAlpha);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		if (mRealm != null) {
			mRealm.close();
			mRealm = null;
		}
		// Popping the child back stack first leaves only the pager's own fragments for the steps
		// below.
		while (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStackImmediate();
		}
		if (pager != null) {
			// The visible page's fragment is paused explicitly, mirroring the manual handling in
			// onPageSelected.
			Fragment prevFragment = getFragmentAt(pager.getCurrentItem());
			if (prevFragment != null) {
				prevFragment.setUserVisibleHint(false);
				prevFragment.onPause();
			}
			pager.removeAllViews();
			pager = null;
		}
        if (mProjectList != null) {
            // trimToSize releases the backing array as well as the entries.
            mProjectList.clear();
            mProjectList.trimToSize();
        }
        mProjectList = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		try {
            // Uses reflection to clear the private mChildFragmentManager field of Fragment after
            // detaching; if the field cannot be found or set, a RuntimeException is thrown.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
}
