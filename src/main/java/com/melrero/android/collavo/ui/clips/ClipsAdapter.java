/*
 * Fills the clip strip. When the project is not shared, adapter position 0 is an import cell and
 * clips follow shifted by offset 1; a shared project has no import cell and offset 0. Each bind
 * also recomputes the activity's camera and filter button states from the project's seconds. The
 * touch helper reports drags as onItemMove, which saves every clip's new order locally, and swipes
 * as onItemDismiss, which asks for confirmation and then deletes through ParseController.
 * ClipsActivity supplies the list with setClipsList and then calls notifyDataSetChanged. onDestroy
 * drops the list and the activity.
 */
package com.melrero.android.collavo.ui.clips;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.ClipParse;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.GlideRoundTransform;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.FullsizeVideoView;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ClipsAdapter extends RecyclerView.Adapter<ClipsAdapter.ClipsViewHolder> implements ItemTouchHelperAdapter {
    List<Clip> clipsList;
    ClipsActivity activity;
    RecyclerView recyclerView;
    GlideRoundTransform roundTransform;
    int offset = 1; // for import button

    /**
     * Reads activity.project directly, so the activity must load its project before building the
     * adapter.
     */
    public ClipsAdapter(ClipsActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        roundTransform = new GlideRoundTransform(activity, ScreenInfo.dp2px(6.0f));
        // no "import new clip button" in share mode
        if (activity.project.isShared()) {
            offset = 0;
        }
    }

    /**
     * Positions are adapter positions, so offset is subtracted before moving. For example, a
     * move from 3 to 1 with offset 1 takes list item 2 out and puts it in at index 0.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        clipsList.add(toPosition - offset, clipsList.remove(fromPosition - offset));

        ClipManager cm = new ClipManager(activity);
        cm.open();
        // Every clip's order is rewritten to its list index, so orders stay 0..n-1 with no gaps
        // after any move. Each clip is stored through addClip, and the database is opened once per
        // move.
        for ( int i=0 ; i<clipsList.size() ; ++i ) {
            Clip clip = clipsList.get(i);
            clip.order = i;
            clip.update();
            cm.addClip(clip);
        }
        cm.close();

        // Notified with adapter positions, which still include the import cell, unlike the list
        // indexes used above.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(final RecyclerView.ViewHolder viewHolder, final ItemTouchHelper.Callback callback) {
        // Captured when the swipe happens, as a list index. For example, adapter position 3 with
        // offset 1 gives index 2, and that clip is the one deleted on OK.
        final int position = viewHolder.getAdapterPosition() - offset;

        new AlertDialog.Builder(activity)
                .setMessage(R.string.clip_delete_msg)
                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Clip clip = clipsList.get(position);
                        ParseController.deleteClip(activity, clip, new ParseController.DeleteListener() {
                            @Override
                            public void onDelete(int time) {
                                // time is the new total seconds passed back by the delete, which
                                // updates the activity's text and bar.
                                activity.updateClipsNumTime(time);
                                clipsList.remove(position);
                                notifyItemRemoved(position + offset);

                                // Rebinding position 0 reruns onBindViewHolder, which recomputes
                                // the camera and filter button states from the lowered curSize.
                                notifyItemChanged(0); // camera button
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Negative and cancel do the same thing: restore the swiped view and reset
                        // the helper so the cell slides back into the strip.
                        callback.clearView(recyclerView, viewHolder);
                        activity.resetItemTouchHelper();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        callback.clearView(recyclerView, viewHolder);
                        activity.resetItemTouchHelper();
                    }
                })
                .create()
                .show();
    }

    @Override
    public ClipsAdapter.ClipsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_clips, parent, false);
        // size the clip cell to the screen
        View clipsLayout = v.findViewById(R.id.clips_layout);
        ViewGroup.LayoutParams params = clipsLayout.getLayoutParams();
        // Every cell takes its width and height from ScreenInfo, not from the layout file.
        params.width = ScreenInfo.mClipsWidth;
        params.height = ScreenInfo.mClipsHeight;
        clipsLayout.setLayoutParams(params);
        return new ClipsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ClipsAdapter.ClipsViewHolder holder, int position) {
        // Cells are recycled, so the play button is hidden on each bind and shown again only after
        // the clip's data loads.
        holder.playBtn.setVisibility(View.INVISIBLE);

        Project project = activity.getProject();
        // The camera stays enabled while there is room left: for example projectSize 60 with
        // curSize 58 is enabled, and 60 with 60 is not. Filtering needs at least 4 seconds
        // recorded.
        activity.setCameraBtnEnabled(project.projectSize > project.curSize);
        activity.setFilterBtnEnabled(project.curSize >= 4);

        // Only position 0 of a non-shared project is the import cell.
        if (!activity.project.isShared() && position == 0) {
            holder.img.setImageResource(R.drawable.clip_import_selector);
            holder.userImg.setVisibility(View.INVISIBLE);
            holder.img.setEnabled(true);
            holder.clipsLayout.setEnabled(true);
            holder.clipsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Project project = activity.getProject();
                    // A full project shows the length-limit message and no picker opens.
                    if (project.projectSize <= project.curSize) {
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.clip_max_length)
                                .setPositiveButton(R.string.base_ok, null)
                                .create()
                                .show();
                    } else {
                        // The chooser is created lazily and shared with the activity, which
                        // receives its results.
                        if (activity.videoChooserManager == null) {
                            File cacheDir = MediaUtil.getCacheDir();
                            if (cacheDir != null) {
                                activity.videoChooserManager = new VideoChooserManager(activity, 295, cacheDir.getAbsolutePath());
                            } else {
                                activity.videoChooserManager = new VideoChooserManager(activity, 295);
                            }
                            activity.videoChooserManager.setVideoChooserListener(activity);
                        }
                        try {
                            // The dialog is shown before choose(). If choose() throws, it is
                            // dismissed here; otherwise the activity's result paths dismiss it.
                            activity.progressDialog.show();
                            activity.videoChooserManager.choose();
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.progressDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            // Converts the adapter position to a list index, for example position 2 with offset 1
            // gives list index 1.
            int i = position - offset;
            final Clip clip = clipsList.get(i);
            clip.getParseObject(holder.playBtn.getContext(), new Clip.GetParseListener() {
                @Override
                public void onParseObj(ClipParse p) {
                    // The callback can arrive after onDestroy has set activity to null, or while
                    // the activity is finishing. Either way the cell is left untouched.
                    if (activity != null && !activity.isFinishing()) {
                        holder.timeText.setText(String.format("%d s", clip.size));
                        // Thumbnail, click target and play button are set only for a clip with a
                        // non-empty fileName.
                        if (!TextUtils.isEmpty(clip.fileName)) {
                            Glide.with(activity).load(clip.fileName)
                                    .transform(new BitmapTransformation[]{roundTransform}).into(holder.img);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.clipsLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent;

                                            // A shared project plays the clip's fileName
                                            // full-size. Otherwise the local clip opens in the
                                            // trim screen. Both screens get the clip id and the
                                            // project id.
                                            if (activity.project.isShared()) {
                                                intent = new Intent(activity, FullsizeVideoView.class);
                                                intent.putExtra("url", clip.fileName);
                                            } else { // local clip
                                                intent = new Intent(activity, ClipsTrimActivity.class);
                                            }
                                            intent.putExtra("clip", clip._id);
                                            intent.putExtra("projectId", activity.project._id);
                                            activity.startActivity(intent);
                                        }
                                    });
                                    holder.playBtn.setVisibility(View.VISIBLE);
                                    // Once the clip is ready, the dimming overlay is removed, if
                                    // the cell still has one.
                                    View view = holder.clipsLayout.findViewById(R.id.dimm_view);
                                    if (view != null) {
                                        holder.clipsLayout.removeView(view);
                                    }
                                }
                            });
                        }
                    }
                }
            }, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A separate view type keeps the import cell in its own recycle pool, apart from clip
        // cells.
        if (offset == 1 && position == 0) {
            return 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // With no list yet, the count is just the import cell, or 0 for a shared project.
        return clipsList == null ? offset : clipsList.size() + offset;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter afterward.
     */
    public void setClipsList(List<Clip> list) {
        clipsList = list;
    }

    /**
     * Setting activity to null makes pending onParseObj callbacks skip their view updates.
     */
    public void onDestroy() {
        if (clipsList != null) {
            clipsList.clear();
        }
        clipsList = null;
        activity = null;
    }

    class ClipsViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final View playBtn;
        final TextView timeText;
        final ImageView img;
        final ImageView userImg;
        final RelativeLayout clipsLayout;
        public ClipsViewHolder(View itemView) {
            super(itemView);
            playBtn = itemView.findViewById(R.id.play_btn);
            timeText = (TextView) itemView.findViewById(R.id.clips_time_text);
            img = (ImageView) itemView.findViewById(R.id.clips_img);
            userImg = (ImageView) itemView.findViewById(R.id.clip_user);
            clipsLayout = (RelativeLayout) itemView.findViewById(R.id.clips_layout);
        }

        @Override
        public void onItemSelected() {
            // Enlarges the cell to 1.2 times its size while it is dragged or swiped; onItemClear
            // puts it back to normal size.
            clipsLayout.animate().scaleX(1.2f).scaleY(1.2f);
        }

        @Override
        public void onItemClear() {
            clipsLayout.animate().scaleX(1.0f).scaleY(1.0f);
        }
    }
}
