/*
 * Downloads every clip of a stored project, can re-encode them with a bundled ffmpeg binary, and
 * joins them into one video file and one audio file before opening FilterActivity. init loads the
 * project and asks ParseController for its clip list. download() then walks mClipList through the
 * shared index field, caching each missing clip, and once all clips are on disk it starts
 * MergeTask. MergeTask trims clips that run past their stored length, appends all video tracks and
 * all audio tracks, and checks that the merged file can be played. If a merge fails after output
 * has started, or the merged file cannot be opened, ConvertTask re-encodes the clips one by one,
 * and the last conversion starts MergeTask again. index, progress, isConvert and tryConvert are
 * shared by all these steps, so each step resets or reads them in the order set out below.
 */
package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.opengl.Renderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadMergeActivity extends Activity {


    /**
     * Weak reference to this activity, used by task callbacks and dialogs; get() returns null once
     * the activity has been collected, which MergeTask's failure path checks before showing a
     * dialog.
     */
    WeakReference<Context> mContext;
    /**
     * Clips of mProject in list order, filled by the ParseController callback; onDestroy clears
     * and nulls it, and background steps read a null list as a signal to stop.
     */
    ArrayList<Clip> mClipList;
    Project mProject;

    ImageView mBlurPreview;


    /**
     * Position in mClipList shared by download, ConvertTask and MergeTask's failure path; each
     * phase resets it to 0 before it starts walking the list.
     */
    int index =0;
    /**
     * Cumulative percentage shown in progressText; during download each clip adds 100 /
     * mClipList.size() in integer division, so with 3 clips the steps are 33, 66 and 99.
     */
    int progress =0;

    TextView progressText;

    /**
     * Set to the current time whenever a conversion pass begins.
     */
    long startTime = 0;

    NotificationManager notifyManager;
    NotificationCompat.Builder mBuilder;

    ImageView titleView;

    /**
     * True when started with the fromFilter extra; then a successful merge only sets RESULT_OK,
     * instead of posting a notification or opening FilterActivity.
     */
    boolean fromFilter = false;

    /**
     * Set by the first ConvertTask; afterwards a failed merge is reported to the user instead of
     * starting another conversion, and a successful merge skips the playback check and posts a
     * ready notification.
     */
    boolean isConvert = false;

    /**
     * Set by MergeTask once a video track exists and writing begins; only a failure after that
     * point can start a conversion pass.
     */
    boolean tryConvert = false;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_download);
      // Configures the ad library before the ad button set up in init can show a video.
      AdColony.configure(this, "version:"+ MainActivity.versionName+ ",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2");

      Intent intent = getIntent();
      // Without an intent there is no project id to load, so the user is sent back to
      // MainActivity.
      if( intent == null)
        {
            Intent gotoMainIntent = new Intent(getApplicationContext(), MainActivity.class);
            gotoMainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            gotoMainIntent.putExtra("isStart", false);
            startActivity(gotoMainIntent);
            finish();
            return;
        }

      // Created before init because the clip-list callback and the download callbacks call
      // mContext.get().
      mContext = new WeakReference<Context>(this);
      init(intent);
  }

    @Override
    protected void onResume() {
        super.onResume();
        // progressText is only assigned in init's success branch, so it is looked up here when
        // still null.
        if( progressText == null)
            progressText = (TextView) findViewById(R.id.percent_text);

        AdColony.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AdColony.pause();
    }

    @Override
    protected void onDestroy() {

        // Dropping these references is seen by pending work: the ffmpeg reader thread stops on a
        // null mClipList, and ConvertTask.onPostExecute treats a null list as an error.
        mProject = null;
        if( mBlurPreview != null)
        {
            mBlurPreview.setImageBitmap(null);
            mBlurPreview = null;
        }
        notifyManager = null;
        mBuilder = null;
        titleView = null;
        progressText = null;


        if( mClipList != null)
        {
            mClipList.clear();
            mClipList = null;
        }
        super.onDestroy();
    }

    protected void init(Intent intent)
  {
      // A missing extra gives 0; whenever no project is found for the id, the activity finishes
      // without starting any download.
      long projectId = intent.getLongExtra("project", 0);

      fromFilter = intent.getBooleanExtra("fromFilter", false);

      // Coming from the filter screen hides the waiting hint.
      if( fromFilter )
      {
          View view = findViewById(R.id.wait_comment);
          view.setVisibility(View.GONE);

      }

      ProjectManager pm;
      pm = new ProjectManager(this);
      // The manager is opened only for this lookup and closed right after.
      pm.open();
      mProject = pm.getProjectById(projectId);
      pm.close();

      if( mProject == null)
      {
          finish();
      }


      else
      {

          View button = findViewById(R.id.ad_btn);
          button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  AdColonyVideoAd ad = new AdColonyVideoAd("YOUR_ADCOLONY_ZONE_ID_2");
                  ad.show();
              }
          });

          // The random preview id assumes that the 14 drawables starting at camera_blurpreview0
          // have consecutive resource ids.
          mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
          // pick one of 14 consecutive preview drawables at random
          int previewId = (int)(Math.random() * 14) + R.drawable.camera_blurpreview0;
          mBlurPreview.setImageResource(previewId);


          titleView = (ImageView) this.findViewById(R.id.title);
          progressText = (TextView) findViewById(R.id.percent_text);



          // Downloading starts only from this callback, with index still at 0, so nothing touches
          // mClipList before it is set.
          ParseController.getClipList(this, mProject, new ParseController.ClipListListener() {
              @Override
              public void onClipList(ArrayList<Clip> clipList) {


                  mClipList = clipList;
                  download();
              }
          }, true);

          // The close button stays hidden for the whole download and merge.
          findViewById(R.id.close_btn).setVisibility(View.GONE);

          return;

      }








  }


    /**
     * Handles one clip per call and recurses: directly for a clip already on disk, or from
     * onFinished after a download, so index advances exactly once per clip. Example with 4 clips
     * where the first two exist: two direct recursions add 25 each, then the third clip is fetched
     * with onProgress showing 50 + pro / 4.
     */
    protected void download()
    {

        // All clips are present: reset the shared counters so the merge phase reports from 0%.
        if( index >= mClipList.size())
        {

            index =0;
            progress =0;
            if( progressText != null)
                progressText.setText("0%");

            titleView.setImageResource(R.drawable.merging);



            MergeTask task = new MergeTask();

            // Runs on the thread-pool executor rather than AsyncTask's default serial one.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);



            return;
        }

        // Post-increment: index already points at the next clip when the callbacks below run.
        Clip clip = mClipList.get(index++);
        // A clip whose file already exists counts as downloaded without calling cacheFile.
        if( !TextUtils.isEmpty(clip.fileName))
        {
            if( new File(clip.fileName).exists())
            {
                progress += 100 / mClipList.size();
                if( progressText != null)
                    progressText.setText(progress + "%");

                download();
                return;

            }
        }

        clip.cacheFile(mContext.get(), new Clip.CacheCallback() {
            @Override
            public void onProgress(int pro) {


                // pro is scaled to this clip's share: pro 50 with 4 clips adds 50 / 4 = 12 to the
                // progress reached so far.
                if( progressText != null)
                    progressText.setText((progress + pro / mClipList.size()) + "%");


            }

            @Override
            public void onFinished() {

                progress += 100 / mClipList.size();
                if( progressText != null)
                    progressText.setText(progress + "%");

                // Recursing continues the walk only after the cache has finished.
                download();

            }

            @Override
            public void onError(String err) {

                // Any download error aborts the whole project: confirming or cancelling the dialog
                // both return to MainActivity and finish this activity.
                new AlertDialog.Builder(mContext.get())
                        .setMessage(err)
                        .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent gotoMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                gotoMainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                gotoMainIntent.putExtra("isStart", false);
                                startActivity(gotoMainIntent);
                                finish();

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Intent gotoMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        gotoMainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        gotoMainIntent.putExtra("isStart", false);
                        startActivity(gotoMainIntent);
                        finish();

                    }
                }).create().show();


            }
        });

    }




    /**
     * Re-encodes the clip at the shared index with the bundled ffmpeg; onPostExecute then starts
     * the next ConvertTask, or MergeTask after the last clip, so conversions run one after
     * another.
     */
    protected class ConvertTask extends AsyncTask<Integer, Integer, String>
    {
        long startTimeForDisplay = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Marks that a conversion pass has happened, which changes how MergeTask later reports
            // failure and success.
            isConvert = true;

            startTimeForDisplay = 0;

            // The notification reopens this activity when tapped, and its progress bar is updated
            // by onProgressUpdate and onPostExecute.
            notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(mContext.get());
            mBuilder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("Collavo")
                    .setContentText("Merging..");

            Intent resultIntent = new Intent(getApplicationContext(), DownloadMergeActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);

            // Shows a thumbnail of the clip about to be converted; guarded because index is read
            // from a list that may be empty.
            if( mClipList.size() != 0)
            {
            Clip clip = mClipList.get(index);

                mBlurPreview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(clip.fileName, MediaStore.Video.Thumbnails.MINI_KIND));
            }

        }

        @Override
        protected String doInBackground(Integer... params)
        {
            try
            {

                // A null result means success or nothing to do; any other string is shown in the
                // error dialog and stops the chain.
                if( mClipList.size() == 0 )
                {
                    return "No Clip";
                }

                Clip clip = mClipList.get(index);

                if( clip.fileName == null )
                {
                    return "File is empty";
                }

                // Clips already converted, with names ending _con.dat or _con.mp4, are skipped, so
                // a later pass does not convert them again.
                if( clip.fileName.endsWith("_con.dat") ||clip.fileName.endsWith("_con.mp4"))
                {
                    return null;
                }

                File clipFile = new File(clip.fileName);

                if( !clipFile.exists() )
                {
                    return  "File is not existing";
                }

                 // Output name example: clip_1.mp4 becomes clip_1.dat and then clip_1_con.dat; a
                 // name already ending in .dat goes straight to the _con form.
                 String name = clip.fileName.replace(".mp4", ".dat");


                File outFile = new File( name.replace(".dat", "_con.dat") );

                // The ffmpeg binary is expected under bin/ and its shared libraries under lib/
                // inside this app directory.
                String abspath =getDir("ffmpeg", Context.MODE_WORLD_READABLE).getAbsolutePath();



                String filter ="";

                StringBuilder command = new StringBuilder(abspath);

                command.append("/bin/ffmpeg").append(" ");

                command.append("-hide_banner").append(" ");

                command.append("-i").append(" ");
                // Only the bare file name is passed because the process runs in the clip's own
                // directory, set below.
                command.append(clipFile.getName());


                command.append(filter);

                command.append(" -r 30").append(" ");
                command.append("-f mp4").append(" ");
                // Encodes video as baseline H.264 at level 3.1 via libopenh264 at 4 Mbit/s and
                // audio as mono 44.1 kHz AAC at 128 kbit/s, with -y overwriting any earlier
                // output.
                command.append("-codec:a aac").append(" ");

                command.append("-ar 44100").append(" ");
                command.append("-ac 1").append(" ");
                command.append("-strict -2").append(" ");
                command.append("-b:a 128k").append(" ");
                command.append("-b:v 4M").append(" ");
               command.append("-codec:v libopenh264").append(" ");
               command.append("-refs 3").append(" ");

                command.append("-aspect 16:9").append(" ");

                command.append("-profile:v baseline").append(" ");

                command.append("-level 3.1").append(" ");

                command.append("-y").append(" ");


                command.append(outFile.getName());

                // Splitting on single spaces turns the command into arguments, so no path or
                // option value here may contain a space.
                String[] cmdString = (command.toString()).split(" ");


                ProcessBuilder processBuilder = new ProcessBuilder(Arrays.asList(cmdString));
                Map<String, String> environment = processBuilder.environment();

                String path = environment.get("LD_LIBRARY_PATH");
                if (TextUtils.isEmpty(path)) {
                    path = "";
                } else {
                    path = ":" + path;
                }
                // Puts the bundled lib directory ahead of any existing search path; an empty
                // existing value leaves no trailing colon.
                environment.put("LD_LIBRARY_PATH", abspath+File.separator+"lib/" + path);
                processBuilder.directory(clipFile.getParentFile());
                // ffmpeg writes its status lines to standard error, so merging it into stdout lets
                // one reader see the frame counts.
                processBuilder.redirectErrorStream(true);

                final Process process = processBuilder.start();

                // clip.size is read as the clip length in seconds, the same way MergeTask compares
                // it with track durations.
                final int clipSize= clip.size;

                // reads ffmpeg output and turns the reported frame number into progress
                Thread t1 = new Thread() {


                    @Override
                    public void run () {
                        super.run();

                        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024 * 32);
                        String input;

                        // The lookbehind matches the digits after frame=, including padding
                        // spaces, which trim() removes.
                        Pattern timePattern = Pattern.compile(
                                "(?<=frame=)[ ]*[\\d]+");

                        try {
                            // Reading stops at end of output or once the activity is finishing;
                            // reading also drains the output so ffmpeg can keep writing.
                            while ((input = br.readLine()) != null && (!isFinishing())) {

                                Matcher m = timePattern.matcher(input);
                                while (m.find()) {

                                    String match = m.group();

                                    int frame = Integer.parseInt(match.trim());

                                    if( mClipList == null)
                                    {
                                        break;
                                    }

                                    // Worked example: 4 clips give 25% each; a 10-second clip at
                                    // frame 150 is 150 / 300 = 0.5 of its share, so 12 is added to
                                    // progress.
                                    float percentPerClip = 100.0f / mClipList.size();

                                    // output is forced to 30 fps
                                    float fprogress = (float) frame / (clipSize*30);

                                    // Capped so a clip running longer than clip.size never spills
                                    // into the next clip's share.
                                    if( fprogress > 1)
                                        fprogress = 1;

                                    int cprogress = (int) (fprogress * percentPerClip);

                                    // progress still holds the total reached before this clip, so
                                    // the published value is that total plus this clip's part.
                                    publishProgress(progress + cprogress);

                                }

                                Log.e("FFMPEG", input);

                            }

                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                };

                t1.start();

                // fileName is switched to the output path before the exit code is known; on
                // success the clip is stored with this new path.
                clip.fileName = outFile.getAbsolutePath();


                // Blocks this background thread until ffmpeg exits; a non-zero exit code is
                // returned as the error text failed.
                int exitValue = process.waitFor();
                process.destroy();

                if (exitValue != 0) {

                    return "failed";
                }

                // Persists the new file name so a later run sees the clip as converted and skips
                // it.
                ClipManager cm = new ClipManager(mContext.get());
                cm.open();
                cm.addClip(clip);
                cm.close();

                return null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return  e.getMessage();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Any error text, or a list cleared by onDestroy, stops the chain; the dialog is only
            // shown while the activity is not finishing.
            if( result != null || mClipList == null)
            {
                if( !isFinishing())
                {
                    new AlertDialog.Builder(mContext.get())
                            .setMessage("Download error. Please retry" + " : " + result)
                            .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent gotoMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    gotoMainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    gotoMainIntent.putExtra("isStart", false);
                                   startActivity(gotoMainIntent);
                                    finish();

                                }
                            }).create().show();
                    return;
                }

                return;
            }

            // Advance and recompute progress from the clip count: after 2 of 4 clips, (2 / 4) *
            // 100 = 50.
            index++;


            progress = (int) (((float)index / mClipList.size()) *  100);
            if( progressText != null)
                progressText.setText( progress + "%");

            mBuilder.setProgress(100, progress, false);
            notifyManager.notify(1, mBuilder.build());

            // After the last conversion MergeTask starts on AsyncTask's default serial executor;
            // otherwise the next clip is converted.
            if (index >= mClipList.size() )
            {

                MergeTask task = new MergeTask();
                task.execute((Void) null);

            }
            else
            {
                ConvertTask task = new ConvertTask();

                task.execute(index);

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The label shows the live value from the reader thread, while the notification bar
            // shows progress, the total before this clip.
            if( progressText != null)
                progressText.setText(values[0] + "%" );

            mBuilder.setProgress(100, progress, false);
            notifyManager.notify(1, mBuilder.build());
        }
    }


    /**
     * Builds the merged output with mp4parser on a background thread, then in onPostExecute opens
     * the editor, reports failure or starts a conversion pass.
     */
    protected class MergeTask extends AsyncTask<Void, Integer, Boolean>
    {

        /**
         * Trims every track of source to clip.size plus 0.02 seconds by cropping samples, changing
         * and returning the same Movie. diffTime is audio length minus video length; when
         * positive, audio is also cut at the start by that much. Example: clip.size 10, audio 10.6
         * s and video 10.1 s give an audio window of 0.5 to 10.52 s and a video window ending at
         * 10.02 s.
         */
        private Movie reduceSize(Clip clip, Movie source, double diffTime) throws IOException {


            Movie movie = source;

            // The original track list is kept locally; the movie is emptied so only the cropped
            // versions are added back.
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());




            double targetAudio = clip.size+ 0.02;

            double baseTime = 0;

            if( diffTime > 0)
                baseTime = diffTime;

            double startTime1 = baseTime;  // time in seconds
            double endTime1 = targetAudio;
            double audioEndTime = endTime1 + startTime1;

            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                double lastTime = 0;
                long startSample1 = 0;
                long endSample1 = -1;
                double endTime = endTime1;

                // Video keeps sample 0 onward; audio starts at sample 1 by default and ends at the
                // shifted audioEndTime.
                if( track.getHandler().equals("soun"))
                {
                    startSample1 = 1;
                    endTime = audioEndTime;
                }

                long[] sampleDurations = track.getSampleDurations();

                for (int j = 0; j < track.getSampleDurations().length; j++) {
                    long delta = sampleDurations[j];


                    // Records the last audio sample starting at or before the start offset; the
                    // check on lastTime skips sample 0, whose start time is 0.
                    if (track.getHandler().equals("soun") && currentTime > lastTime && currentTime <= startTime1) {
                        // current sample is still before the new starttime
                        startSample1 = currentSample;
                    }



                    if (currentTime > lastTime && currentTime <= endTime) {

                        // current sample is still before the new endtime
                        endSample1 = currentSample;
                    }



                    // currentTime is the start time of the next sample in seconds, summed from
                    // sample durations over the track timescale.
                    lastTime = currentTime;
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }

                // CroppedTrack keeps samples from startSample1 up to but not including endSample1,
                // so the last sample starting within the window is left out.
                movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample1, endSample1)));


            }


            return movie;



        }


        /**
         * Cancellation is checked once per clip; any failure loading or rewriting a clip ends the
         * merge with false, so when the loop completes every slot of inMovies is filled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {


                Movie[] inMovies = new Movie[mClipList.size()];
                int p = 0;
                for( Clip clip : mClipList)
                {

                    String path = clip.fileName;

                    try {

                        if ( isCancelled())
                        {
                            return false;
                        }


                        Movie movie = MovieCreator.build(path);

                        // Durations are each track's duration over its timescale; with several
                        // tracks of one kind, the last one read wins.
                        double vduration = 0;
                        double aduration = 0;

                        for (Track t : movie.getTracks()) {

                            if (t.getHandler().equals("vide")) {

                               vduration = ((double) t.getDuration()) / ((double) t.getTrackMetaData().getTimescale());

                            } else if (t.getHandler().equals("soun")) {


                                aduration = ((double) t.getDuration()) / ((double) t.getTrackMetaData().getTimescale());



                            }
                        }

                        // A 0.02 s tolerance: a clip stored as 10 s is only rewritten when a track
                        // runs past 10.02 s.
                        if( vduration > (clip.size+ 0.02) || aduration > (clip.size+ 0.02))
                        {

                            movie = reduceSize(clip, movie, aduration-vduration);

                            Container out = new DefaultMp4Builder().build(movie);
                            String prevName = clip.fileName;

                            // Names go from x.mp4 to x.dat to x_short.dat; a converted x_con.dat
                            // becomes x_con_short.dat.
                            clip.fileName = clip.fileName.replace(".mp4", ".dat");
                            clip.fileName = clip.fileName.replace(".dat", "_short.dat");
                           FileOutputStream fos = new FileOutputStream(clip.fileName);
                            FileChannel fc = fos.getChannel();
                            out.writeContainer(fc);
                            fc.close();
                            fos.close();

                            // The clip record is updated before the old file is deleted, so the
                            // stored path points at the file just written.
                            ClipManager cm = new ClipManager(mContext.get());
                            cm.open();
                            cm.addClip(clip);
                            cm.close();


                            new File(prevName).delete();


                            // Reloaded from disk so the merge reads the trimmed file rather than
                            // the in-memory cropped tracks.
                            movie = MovieCreator.build(clip.fileName);



                        }



                        inMovies[p++] = movie;



                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Loading clips fills the first 90%: with 3 clips the steps are 30, 60 and 90.
                    publishProgress((int)(((double) p/(double) mClipList.size()) * 90));


                }


                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();

                // Tracks are grouped by handler type in clip order; tracks of other handler types
                // are left out.
                for (Movie m : inMovies) {



                    for (Track t : m.getTracks()) {
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }




                }

                Movie result = new Movie();

                Movie music = new Movie();

                if (videoTracks.size() > 0) {
                    // All video tracks are joined into one track, in clip order.
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                // Without any video there is nothing to write; returning here, before tryConvert
                // is set, makes the failure be reported instead of converted.
                if (result.getTracks() == null || (result.getTracks().size() == 0)) {
                    return false;
                }

                tryConvert = true;

                Container out = new DefaultMp4Builder().build(result);


                // Video and audio go to two separate files in the project directory, _merged.mp4
                // and _audio.m4a; the audio file is only written when some clip has audio.
                File outputFile = MediaUtil.getOutputMediaFile(MediaUtil.getProjectDir(mProject._id), "_merged.mp4");
                FileOutputStream fos = new FileOutputStream(outputFile);
                out.writeContainer(fos.getChannel());

                fos.close();



                if ((audioTracks.size() > 0) ) {
                    music.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));

                    out = new DefaultMp4Builder().build(music);




                    outputFile = MediaUtil.getOutputMediaFile(MediaUtil.getProjectDir(mProject._id),"_audio.m4a");

                    if (outputFile == null) {
                        return false;
                    }

                    fos = new FileOutputStream(outputFile);

                    out.writeContainer(fos.getChannel());
                }






                // Closes the audio stream when one was opened; otherwise it closes the video
                // stream a second time, which FileOutputStream allows.
                fos.close();
                publishProgress(100);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            return true;


        }

        /**
         * On failure this shows a dialog or starts a conversion pass and returns; only a
         * successful merge reaches the final finish().
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if( ! result)
            {

                // tryConvert is false only when the failure came before any output was built, so
                // the clips are reported as missing. A merge that fails again after a conversion
                // pass is reported the same way, so failures cannot start conversions for ever.
                if( tryConvert == false || isConvert)
                {

                        if( mContext.get() == null || ((Activity)mContext.get()).isFinishing())
                        {
                            return;
                        }
                        new AlertDialog.Builder(mContext.get())
                                .setMessage("Clip is not existing")
                                .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent gotoMainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                        gotoMainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        gotoMainIntent.putExtra("isStart", false);
                                        startActivity(gotoMainIntent);
                                        finish();

                                    }
                                }).create().show();

                }

                else
                {

                    // Restarts at the first clip with counters cleared; ConvertTask reads index,
                    // so it must be 0 before the task starts.
                    startTime = new Date().getTime();

                    index =0;
                    progress =0;
                    if( progressText != null)
                        progressText.setText("0%");

                    titleView.setImageResource(R.drawable.merging);




                    ConvertTask task = new ConvertTask();

                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);

                    return;
                }
                return;
            }

            if( !fromFilter)
            {
                // After a conversion, completion is also announced in the notification, whose tap
                // now opens FilterActivity for this project; the playback check below is skipped.
                if( isConvert)
                {

                    mBuilder.setSmallIcon(R.drawable.notification_icon)
                            .setProgress(0, 0, false)
                            .setContentTitle("Collavo")
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setContentText("Your project is ready to edit!");

                    Intent resultIntent = new Intent(getApplicationContext(), FilterActivity.class);
                    resultIntent.putExtra("project", mProject._id);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(contentIntent);

                    notifyManager.notify(1, mBuilder.build());




                }

                else
                {

                    // check that the merged file is playable; otherwise convert the clips first
                    MediaExtractor extractor = new MediaExtractor();
                    MediaPlayer player = new MediaPlayer();



                    try {
                        player.setDataSource(MediaUtil.getOutputMediaFile(MediaUtil.getProjectDir(mProject._id), "_merged.mp4").getAbsolutePath());
                        player.prepare();

                        extractor.setDataSource(MediaUtil.getOutputMediaFile(MediaUtil.getProjectDir(mProject._id), "_merged.mp4").getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        player.release();
                        extractor.release();

                        // A merged file that cannot be opened or prepared starts the same
                        // conversion pass as a merge that fails after writing began.
                        startTime = new Date().getTime();

                        index =0;
                        progress =0;
                        if( progressText != null)
                            progressText.setText("0%");

                        titleView.setImageResource(R.drawable.merging);




                        ConvertTask task = new ConvertTask();

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);

                        return;




                    } catch (IllegalStateException e) {
                        // An IllegalStateException is only logged; the track check below still
                        // runs.
                        e.printStackTrace();
                    }

                    // A negative index from Renderer.selectTrack means the file is treated as
                    // unusable, which also leads to a conversion pass.
                    int trackIndex = Renderer.selectTrack(extractor);
                    if( trackIndex < 0)
                    {
                        player.release();
                        extractor.release();




                        startTime = new Date().getTime();

                        index =0;
                        progress =0;
                        if( progressText != null)
                            progressText.setText("0%");

                        titleView.setImageResource(R.drawable.merging);




                        ConvertTask task = new ConvertTask();

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);

                        return;



                    }

                    // The player and the extractor are released on each path out of this check.
                    extractor.selectTrack(trackIndex);
                    player.release();
                    extractor.release();

                }

                // Status E is stored locally before FilterActivity opens for this project.
                mProject.status ="E";
                mProject.updateLocal(mContext.get());
                Intent gotoFilterIntent = new Intent(getApplicationContext(), FilterActivity.class);
                gotoFilterIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gotoFilterIntent.putExtra("project", mProject._id);
                startActivity(gotoFilterIntent);

            }
            else
            {
                // Started from the filter screen: only the result is reported back, with no
                // notification or new activity.
                setResult(Activity.RESULT_OK);
            }



            finish();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the merge progress: 0 to 90 while loading clips, and 100 once the output files
            // are written.
            if( progressText != null)
                progressText.setText(values[0] + "%" );
        }
    }

}
