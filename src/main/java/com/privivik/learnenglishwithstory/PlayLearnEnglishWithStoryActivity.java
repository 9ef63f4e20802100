/*
 * Plays one lesson's audio while showing its transcript and coloring the sentence being spoken,
 * and moves between lessons of a shared static list. onCreate reads the lesson from the intent and
 * splits its bracketed timestamps into parallel lists with parseLessonText. It then either plays
 * the local audio file or takes over the player that PlayService2 already holds for the same
 * title. togglePlayPause and DownloadAudioTask.onDownloadFinished drive one state machine kept in
 * playbackState, and a missing file is downloaded first. While playing, progressUpdater runs every
 * 500 ms to move the seek bar and recolor the current segment. Ads, call-state pausing, word
 * lookup and a zoom dialog sit around this flow.
 */
package com.privivik.learnenglishwithstory;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.privivik.learnenglishwithstory.dict.WordLookupController;
import com.privivik.learnenglishwithstory.dict.WordLookupListener;
import com.privivik.learnenglishwithstory.dict.WordTapListener;
import com.privivik.learnenglishwithstory.model.Lesson2;
import com.privivik.learnenglishwithstory.fragment.FragmentListLessonLearnEnglishWithStoryNho;
import com.privivik.learnenglishwithstory.network.NetworkChecker;
import com.privivik.learnenglishwithstory.dict.ExampleLinker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click listener of the play button, the seek bar listener, and the
 * callback target of the word lookup dialog and of tapped words in the transcript.
 */
public class PlayLearnEnglishWithStoryActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, WordLookupListener, WordTapListener {


    /**
     * Audio lives at lessonRootDir/lessonFolder/lessonFileName; lessonFilePath, lessonFileExists
     * and the download target all build paths with this same layout.
     */
    String lessonRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/learnenglishwithstory";
    /**
     * Size of the shared lesson list, used for the wrap-around in next and previous; it stays 0
     * when that list is null.
     */
    int lessonCount;
    ProgressDialog networkDialog;
    /**
     * One entry per bracketed tag found, holding the text up to the next tag; timestamps only
     * gains an entry when the tag parses as a time, so this list is never shorter than timestamps.
     */
    List<String> textSegments;
    CheckBox repeatCheckBox;
    int lessonIndex;
    /**
     * Last value reported by the seek bar, applied to the player only when the user lifts the
     * finger.
     */
    int seekProgress;
    /**
     * Read from the "flagback" extra with default 1; a value of 1 makes back also start
     * MainActivity.
     */
    int returnToMainFlag;
    ImageView previousButton;
    ImageView nextButton;
    SeekBar seekBar;
    int nextIndex;
    int previousIndex;
    String remoteAudioUrl = null;
    /**
     * URL that togglePlayPause downloads from: baseUrl plus the file name, replaced in onCreate by
     * the lesson's own audio URL when it has one.
     */
    String fallbackAudioUrl;
    long currentPositionMs;
    WordLookupController wordLookup;
    /**
     * Index of the segment being colored, with its character range in displayText: start
     * inclusive, end exclusive.
     */
    int currentSegmentIndex;
    int currentSegmentEnd;
    int currentSegmentStart;
    String lessonKey;

    private ProgressDialog downloadDialog;
    /**
     * Set by DownloadAudioTask on any failure and read in onDownloadFinished.
     */
    private boolean downloadFailed;
    ImageView playPauseButton;
    FixTextView contentText;
    /**
     * Non-null only while progress updates run; progressUpdater reposts itself only while this is
     * set, so nulling it ends the chain.
     */
    private Handler progressHandler;
    TextView totalTimeText;
    TextView currentTimeText;
    SpannableString highlightedText;
    MediaPlayer mediaPlayer;
    String lessonFileName;
    String lessonFilePath;
    String lessonFolder;
    /**
     * 0 means this lesson's player has not been started here, 1 playing, 2 paused; 4 is handled by
     * loading the file into the player again.
     */
    int playbackState = 0;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 112;
    boolean hasStoragePermission;
    /**
     * Overwritten in onCreate with the folder chosen by audioBaseUrl for the lesson's file name.
     */
    String baseUrl = "https://data.example/audio/";


    /**
     * Tag times in milliseconds, in the order they appear in the text; findSegmentIndex relies on
     * them rising.
     */
    List<Long> timestamps = new ArrayList<Long>();
    /**
     * Offset between the draggable view's position and the finger, so the view keeps its place
     * under the finger instead of jumping.
     */
    float dragOffsetX;
    float dragOffsetY;
    /**
     * 0 while a touch still counts as a tap, 2 once it has moved the view far enough to be a drag.
     */
    int dragState;
    /**
     * Raw screen position where the touch began, used for the 5 px tap test.
     */
    float touchStartX;
    float touchStartY;

    /**
     * The segments joined with the tags removed; every span and selection offset indexes into this
     * string.
     */
    String displayText = "";

    private boolean autoStartPending = false;
    /**
     * 0 until the first pause shows the interstitial, then 1, so only the first pause in this
     * activity instance tries to show it.
     */
    int adShownOnPause = 0;
    /**
     * Does nothing when the interstitial is absent or not yet loaded; no new ad is requested after
     * one is shown.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_play);
        // When the permission is missing it is requested; a grant comes back through
        // onRequestPermissionsResult, which calls togglePlayPause.
        hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStoragePermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }

        // The consent status is compared by its enum name: only NON_PERSONALIZED loads requests
        // with the non-personalized extras, and every other status loads plain requests.
        ConsentStatus consentStatus = ConsentInformation
                .getInstance(PlayLearnEnglishWithStoryActivity.this).getConsentStatus();
        if (consentStatus.toString().equals("NON_PERSONALIZED")) loadNonPersonalizedAds();
        else loadPersonalizedAds();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The "checked" preference holds the inverse of the repeat box: false or missing means the
        // box is checked and the player loops.
        SharedPreferences sharedPreferences = getSharedPreferences("isLoop", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        contentText = findViewById(R.id.content);
        seekBar = findViewById(R.id.seekBar1);
        playPauseButton = findViewById(R.id.start);
        previousButton = findViewById(R.id.im_back);
        nextButton = findViewById(R.id.im_next);
        currentTimeText = findViewById(R.id.time);
        totalTimeText = findViewById(R.id.timeTotal);
        repeatCheckBox = findViewById(R.id.playback);

        Intent mIntent = getIntent();
        Lesson2 baiHoc = new Lesson2();
        String content = "";
        // Extras read: the serialized lesson, "tenbaihoclon" as the folder name with spaces turned
        // into underscores (for example "Story 1" becomes "Story_1"), "pos" as the list index, and
        // "flagback".
        if (mIntent != null) {
            baiHoc = (Lesson2) mIntent.getSerializableExtra("lesson");
            lessonKey = baiHoc.getTitle();
            lessonFileName = baiHoc.getFileName();
            content = baiHoc.getContent();
            lessonFolder = mIntent.getStringExtra("tenbaihoclon").replace(" ", "_");
            lessonIndex = mIntent.getIntExtra("pos", 0);
            returnToMainFlag = mIntent.getIntExtra("flagback", 1);
           baseUrl = audioBaseUrl(lessonFileName);
            remoteAudioUrl = baiHoc.getAudioUrl();
            Log.d("urlaudio",""+remoteAudioUrl);
        }
        // Without the shared list, next and previous have nothing to index, so MainActivity is
        // started; finish() does not stop the rest of onCreate from running.
        if (FragmentListLessonLearnEnglishWithStoryNho.smallLessonList != null) {
            lessonCount = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.size();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        Log.d("tester", "FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.size() " + lessonCount);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(lessonKey);

        }
        // The play button goes through onClick, which routes it to togglePlayPause.
        playPauseButton.setOnClickListener(this);

        // The floating image can be dragged anywhere; a touch that never moves more than 5 px on
        // both axes counts as a tap and opens the word lookup.
        final ImageView draggableImageView = findViewById(R.id.draggable_view);
        draggableImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset taken once on the press, so each move places the view at finger
                        // position plus this offset.
                        dragOffsetX = view.getX() - event.getRawX();
                        dragOffsetY = view.getY() - event.getRawY();
                        dragState=0;
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + dragOffsetY);
                        view.setX(event.getRawX() + dragOffsetX);
                        // Any move marks a drag, and the check just below undoes that while the
                        // finger stays near where it started.
                        dragState=2;
                        // Check if movement is less than the threshold to consider it a click
                        Log.d("tester",""+event.getRawY()+" "+event.getRawX() +" " + Math.abs(event.getRawX() - touchStartX) + " " + Math.abs(event.getRawY() - touchStartY));
                        // A movement under 5 px on both axes keeps the gesture counted as a tap.
                        if (Math.abs(event.getRawX() - touchStartX) < 5 && Math.abs(event.getRawY() - touchStartY) < 5) {
                            dragState=0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(dragState==0){
                            Log.d("tester","Clicked");
                            // An empty word opens the lookup dialog; onLookupReady also pauses
                            // playback if the service's player is playing.
                            onLookupReady("");
                        }
                        Log.d("tester",dragState+"");
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        // For "[00:01.00]Hello [00:02.50]world" this gives timestamps [1000, 2500] and segments
        // ["Hello ", "world"], so displayText is "Hello world"; text without a valid time shows
        // the raw content instead.
        parseLessonText(content);

        StringBuilder sb = new StringBuilder();
        if (timestamps!=null && textSegments != null && timestamps.size() > 0) {
            for (String elem : textSegments) {
                sb.append(elem);
            }
            displayText = sb.toString();
            contentText.setText(displayText);
        } else {
            contentText.setText(content);
        }

        // Linking is applied again after each setText in this class, since the text is replaced
        // there.
        ExampleLinker.link(contentText, this);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playNextLesson();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playPreviousLesson();
            }
        });
        // A fresh player for this screen; it is swapped for the service's player when the same
        // lesson is already loaded there.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        seekBar.setOnSeekBarChangeListener(this);

        lessonFilePath = lessonRootDir + "/" + lessonFolder + "/" + lessonFileName;
        fallbackAudioUrl = baseUrl + lessonFileName;
        Log.d("mUrlOgg", fallbackAudioUrl);


        // The lesson's own URL wins over baseUrl plus file name unless it is null or the literal
        // string "null".
        if(remoteAudioUrl != null && !remoteAudioUrl.equals("null")){
            Log.d("urlaudio",remoteAudioUrl+"aaa");
            fallbackAudioUrl = remoteAudioUrl;
        }


        // PlayService2 is a shared singleton; if it already holds this title, its player is reused
        // so returning to the screen does not restart the audio.
        String lessonTitle = PlayService2.getInstance().getLessonTitle();
        if (lessonFileExists(lessonFolder, lessonFileName)) {
            if (!lessonKey.equals(lessonTitle)) {
                // A different lesson playing in the service is stopped, and the service shut down,
                // before this one starts.
                if (PlayService2.getInstance().getMediaPlayer() != null) {
                    if (PlayService2.getInstance().getMediaPlayer().isPlaying()) {
                        PlayService2.getInstance().getMediaPlayer().stop();
                        updateServiceState(false);
                    }
                }
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(lessonFilePath);
                    // prepare() runs synchronously, so getDuration() below already returns the
                    // file's length in ms for the seek bar maximum.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playbackState = 1;
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                    seekBar.setMax(mediaPlayer.getDuration());
                    startProgressUpdates();
                    // The service receives this player and lesson; updateServiceState(true) then
                    // starts the service and the progress updates.
                    PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, baiHoc);
                    updateServiceState(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Same lesson: adopt the service's player and mirror its playing or paused state
                // on the controls.
                playbackState = PlayService2.getInstance().getMediaPlayer().isPlaying() ? 1 : 2;
                mediaPlayer = PlayService2.getInstance().getMediaPlayer();
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                }
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                seekBar.setMax(mediaPlayer.getDuration());
                if (mediaPlayer.isPlaying()) {
                    startProgressUpdates();
                }
                // A lesson that played to its end without repeat is shown reset to the start with
                // the play icon and state 2.
                if (seekBar.getProgress() == seekBar.getMax() && !repeatCheckBox.isChecked()) {
                    seekBar.setProgress(0);
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playbackState = 2;
                }
            }
            totalTimeText.setText(formatTime(seekBar.getMax()));
        }

        // Looping is set on whichever player mediaPlayer now refers to, which may be the
        // service's.
        if (!sharedPreferences.getBoolean("checked", false)) {
            repeatCheckBox.setChecked(true);
            mediaPlayer.setLooping(true);
        } else {
            repeatCheckBox.setChecked(false);
            mediaPlayer.setLooping(false);
        }
        repeatCheckBox.setButtonDrawable(R.drawable.playback);
        repeatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatCheckBox.isChecked()) {
                    mediaPlayer.setLooping(true);
                    Toast.makeText(PlayLearnEnglishWithStoryActivity.this, "Repeat once lesson", Toast.LENGTH_SHORT).show();
                } else {
                    mediaPlayer.setLooping(false);
                    Toast.makeText(PlayLearnEnglishWithStoryActivity.this, "Repeat all lesson", Toast.LENGTH_SHORT).show();
                }
                // Stored inverted to match the reading in onCreate.
                editor.putBoolean("checked", !repeatCheckBox.isChecked());
                editor.apply();
            }
        });
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(PlayLearnEnglishWithStoryActivity.TELEPHONY_SERVICE);
        // Removed again in onDestroy with LISTEN_NONE.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private final CallStateListener callStateListener = new CallStateListener();

    /**
     * Pauses playback and the progress chain while the phone rings or a call is active; when the
     * call ends it only clears its flag and does not resume playback.
     */
    class CallStateListener extends PhoneStateListener {
        private boolean wasPlayingBeforeCall = false;
        /**
         * The first callback after registration is ignored, so the state present at registration
         * never pauses the audio.
         */
        private boolean skipFirstCallback = true; // Flag to skip the first callback

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (skipFirstCallback) {
                skipFirstCallback = false; // Skip the first callback
                return; // Exit the method early
            }

            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // wasPlayingBeforeCall is cleared here but not used to restart the player.
                case TelephonyManager.CALL_STATE_IDLE:
                    // Call ended
                    try {
                        if (wasPlayingBeforeCall) {
                            wasPlayingBeforeCall = false;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Hook off call
                    try {
                        // isPlaying can throw on a player in the wrong state; the catch blocks
                        // swallow that so a call never crashes the screen.
                        if (mediaPlayer.isPlaying()) {
                            stopProgressUpdates();
                            mediaPlayer.pause();
                            wasPlayingBeforeCall = true;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Incoming call
                    try {
                        if (mediaPlayer.isPlaying()) {
                            stopProgressUpdates();
                            mediaPlayer.pause();
                            wasPlayingBeforeCall = true;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    break;
            }
        }
    }

    /**
     * True only when the file itself exists under lessonRootDir/albumName; a folder without the
     * file gives false.
     */
    private Boolean lessonFileExists(String
                                             albumName, String fileName) {
        return new File(lessonRootDir + "/" + albumName + "/" + fileName).exists();
    }

    /**
     * The dialog cannot be cancelled, and OK finishes the activity; a failure to show it, as when
     * the window is gone, is only logged.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Problem showing error dialog.", e);
        }
    }

    /**
     * Rebuilds both lists from scratch on each call; text before the first '[' is dropped, and
     * content with no '[' leaves both lists empty.
     */
    private void parseLessonText(String content) {
        timestamps = new ArrayList<Long>();
        textSegments = new ArrayList<String>();

        while (true) {
            int pos = content.indexOf("[");
            if (pos < 0) {
                break;
            }
            // The closing bracket is searched from the start of the remaining text, so tags are
            // expected well formed, each ']' after its '['.
            int endPos = content.indexOf("]");
            String timestampText = content.substring(pos + 1, endPos);
            if(timestampText!=null && !timestampText.equals("")){
                // Tags with any lowercase letter, such as "[ti:Story]", are not parsed as times,
                // but still start a segment.
                if(!timestampText.matches(".*[a-z].*")) {
                    long timestamp = parseTimestamp(timestampText);
                    if (timestamp != -1) {
                        timestamps.add(timestamp);
                    }
                }
            }
            // The remaining text now starts just after the tag, so the next search finds the
            // following tag.
            content = content.substring(endPos + 1);

            // The segment is the text up to the next tag; the loop then finds that same tag again
            // at the start of its next pass.
            int nextPos = content.indexOf("[");
            if (nextPos >= 0) {
                String text = content.substring(0, nextPos);
                content.substring(nextPos);
                textSegments.add(text);

            } else {
                // The last tag's segment runs to the end of the content, and the loop ends.
                textSegments.add(content.substring(0));
                break;
            }

        }
    }

    /**
     * Worked example: "01:23.45" gives 1*60000 + 23*1000 + 45*10 = 83450 ms. Minutes must be the
     * first two characters and seconds characters 3 to 4. A non-numeric or missing part, as in "5",
     * yields -1, which the caller drops.
     */
    private long parseTimestamp(String text) {
        // mm:ss.xx, the last part in hundredths of a second
        long l = -1;
        try {
            // Characters 2 and 5 are skipped without being read, so any separator is accepted:
            // "01-23-45" also gives 83450.
            l = Long.parseLong(text.substring(0, 2)) * 60 * 1000 +
                    Long.parseLong(text.substring(3, 5)) * 1000 +
                    Long.parseLong(text.substring(6)) * 10;

        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
        }
        return l;
    }

    /**
     * Maps a playback position in ms to the segment index i where timestamps[i] <= positionMs <
     * timestamps[i + 1]; a position before the first timestamp gives 0. With timestamps [1000,
     * 2500, 4000], 3000 gives 1, 2500 gives 1 and 5000 gives 2.
     */
    public int findSegmentIndex(long positionMs) {
        int count = timestamps.size();
        // With no timestamps this returns 1; progressUpdater, the only caller here, checks that
        // the list is non-empty first.
        if (count <= 0) return 1;
        // Positions at or past the last timestamp return early here. That also keeps timestamps.get(i +
        // 1) below count on the loop's final pass.
        if (positionMs >= timestamps.get(count - 1)) {
            return count - 1;
        }
        // Each pass checks timestamps[i] <= positionMs < timestamps[i + 1], so the first matching
        // interval wins.
        for (int i = 0; i < count; i++) {
            if (positionMs >= timestamps.get(i)) {
                if (positionMs < timestamps.get(i + 1)) {
                    return i;
                }
            }
        }
        // Reached when the position lies before the first timestamp, so the first segment is
        // shown.
        return 0;
    }

    /**
     * Runs on the thread that created progressHandler, the main thread here, so runOnUiThread
     * below runs its block at once. Each tick moves the seek bar and colors the segment for the
     * current position; for segments ["Hello ", "world"] and index 1 the end is 11 and the start
     * 6, coloring "world".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPositionMs = mediaPlayer.getCurrentPosition();
                // The check is repeated inside the posted block, since next or previous can
                // replace the lists in between.
                if (timestamps.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timestamps.size() > 0) {
                                contentText.setFocusable(true);

                                // Each timestamp entry comes with a segment entry, so an index
                                // below timestamps.size() is also valid in textSegments.
                                currentSegmentIndex = findSegmentIndex(currentPositionMs);
                                currentSegmentEnd = getSegmentCharOffset(currentSegmentIndex);
                                // A new span string is built from the plain text on every tick, so
                                // only the current segment is red and the previous color
                                // disappears.
                                highlightedText = new SpannableString(displayText);
                                currentSegmentStart = currentSegmentEnd - textSegments.get(currentSegmentIndex).length();

                                Log.d("testermUpdateTimeTask","spannableString.length():" + highlightedText.length() + " length2:"+currentSegmentEnd +" startPos:"+currentSegmentStart);

                                // First, clear any existing span in the TextView's text by setting the full text again
                                // Then, add the new highlight span
                                if(highlightedText.length()>=currentSegmentEnd){
                                    // The red span is applied only when the end lies within
                                    // displayText; otherwise the text is left as it was.
                                    highlightedText.setSpan(new ForegroundColorSpan(Color.RED), currentSegmentStart, currentSegmentEnd, 0);
                                    contentText.setText(highlightedText);
                                    contentText.setSelection(currentSegmentStart,currentSegmentEnd);
                                    ExampleLinker.link(contentText, PlayLearnEnglishWithStoryActivity.this);
                                }
                            }
                        }
                    });

                }
                // Reposts every 500 ms while progressHandler is set; stopProgressUpdates nulls it,
                // so the chain ends after the current tick.
                if (progressHandler != null) {
                    progressHandler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Sum of the lengths of segments 0 to index inclusive, the exclusive end of that segment in
     * displayText; for ["Hello ", "world"], index 0 gives 6 and index 1 gives 11. An empty list
     * gives 0.
     */
    public int getSegmentCharOffset(int index) {
        int offset = 0;
        if (textSegments.size() > 0) {
            for (int i = 0; i <= index; i++) {
                offset += textSegments.get(i).length();
            }
        }
        return offset;
    }

    /**
     * Any running chain is removed first, so two chains never run at once; the first tick comes
     * after 500 ms.
     */
    public void startProgressUpdates() {
        stopProgressUpdates();
        progressHandler = new Handler();
        progressHandler.postDelayed(progressUpdater, 500);
    }

    /**
     * Removing the callbacks and dropping the handler both matter: the handler check in
     * progressUpdater stops a tick that is already running from reposting.
     */
    private void stopProgressUpdates() {
        if(progressHandler != null) {
            if(progressUpdater != null){
                progressHandler.removeCallbacks(progressUpdater);
            }
            progressHandler = null;
        }
    }

    /**
     * Moves to the next lesson in the shared list and wraps around: with 5 lessons, index 4 goes
     * to 0. The folder stays the same, so all lessons in the list share lessonFolder. A local file
     * plays at once; a missing one is downloaded, and onDownloadFinished starts it.
     */
    private void playNextLesson() {
        stopProgressUpdates();
        if (lessonIndex == lessonCount - 1) {
            nextIndex = 0;
        } else {
            nextIndex = lessonIndex + 1;
        }
        // Also covers a lessonIndex already past the end, sending it back to 0.
        if (nextIndex > lessonCount - 1) {
            nextIndex = 0;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // lessonIndex is updated before the load, so PlayService2.setup and the download finish
        // both see the new lesson.
        lessonIndex = nextIndex;

        try {
            lessonFileName = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getFileName();
            remoteAudioUrl = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getAudioUrl();

            // A missing audio URL, or the literal string "null", falls back to the lesson's audio
            // folder plus the file name.
            if (remoteAudioUrl == null || remoteAudioUrl.equals("null")) {
                remoteAudioUrl = audioBaseUrl(lessonFileName) + lessonFileName;
            }
        } catch (IndexOutOfBoundsException e) {
            // An index outside the list leaves this screen for MainActivity; the method keeps
            // running afterwards with the previous file name.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }

        lessonFilePath = lessonRootDir + "/" + lessonFolder + "/" + lessonFileName;
        // Missing file: the folder is created, and the audio is downloaded only when the network
        // is up; otherwise a message dialog is shown.
        if (!lessonFileExists(lessonFolder, lessonFileName)) {
            File albumFolder = new File(lessonRootDir + "/" + lessonFolder);
            if (!albumFolder.exists()) {
                albumFolder.mkdirs();
            }

            if (!isNetworkAvailable()) {
                networkDialog = new ProgressDialog(this);
                networkDialog.setMessage("Check your network connection!...");
                networkDialog.show();
            } else {

                String content = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getContent();

                parseLessonText(content);

                displayText = "";
                StringBuilder sb = new StringBuilder();
                if (textSegments.size() > 0) {
                    for (String elem : textSegments) {
                        sb.append(elem);
                    }

                    displayText = sb.toString();
                    contentText.setText(displayText);

                } else {
                    contentText.setText(content);
                }
                // State 0 with the new title in lessonKey makes onDownloadFinished take its
                // start-from-scratch branch, since the title differs from the one in PlayService2.
                playbackState = 0;
                lessonKey = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getTitle();
                new DownloadAudioTask(remoteAudioUrl, lessonFilePath, this).execute(new String[0]);

            }

        } else {
            // The existing file is loaded into the same player with reset, prepare and start.
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(lessonFilePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playbackState = 1;
                playPauseButton.setImageResource(R.drawable.btn_pause);
                seekBar.setMax(mediaPlayer.getDuration());

            } catch (IllegalStateException e) {
                return;
            } catch (IOException e) {

                e.printStackTrace();
                showErrorDialog("Error loading source.");
                return;
            }
            lessonKey = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getTitle();
            // The service gets the player together with the lesson at the new lessonIndex.
            PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
            updateServiceState(true);
            // Show total duration
            totalTimeText.setText(formatTime(seekBar.getMax()));

            // The transcript is parsed again for the new lesson before the progress chain
            // restarts, so the first tick colors the new text.
            String content = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(nextIndex).getContent();
            parseLessonText(content);
            displayText = "";
            StringBuilder sb = new StringBuilder();
            if (textSegments.size() > 0) {
                for (String elem : textSegments) {
                    sb.append(elem);
                }

                displayText = sb.toString();
                contentText.setText(displayText);
            } else {
                contentText.setText(content);
            }
            startProgressUpdates();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(lessonKey);
        }
        ExampleLinker.link(contentText,PlayLearnEnglishWithStoryActivity.this);

    }

    /**
     * Mirror of playNextLesson, going backwards and wrapping from the first lesson to the last:
     * with 5 lessons, index 0 goes to 4. An index outside the list only starts MainActivity,
     * without finishing this screen.
     */
    private void playPreviousLesson() {
        stopProgressUpdates();
        if (lessonIndex == 0) {
            previousIndex = lessonCount - 1;
        } else {
            previousIndex = lessonIndex - 1;
        }
        if (previousIndex > lessonCount - 1) {
            previousIndex = 0;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        lessonIndex = previousIndex;


        try {
            lessonFileName = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getFileName();
            remoteAudioUrl = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getAudioUrl();
            if (remoteAudioUrl == null || remoteAudioUrl.equals("null")) {
                remoteAudioUrl = audioBaseUrl(lessonFileName) + lessonFileName;
            }

        } catch (IndexOutOfBoundsException e) {
            startActivity(new Intent(this, MainActivity.class));

        }
        lessonFilePath = lessonRootDir + "/" + lessonFolder + "/" + lessonFileName;
        if (!lessonFileExists(lessonFolder, lessonFileName)) {
            File albumFolder = new File(lessonRootDir + "/" + lessonFolder);
            if (!albumFolder.exists()) {
                albumFolder.mkdirs();
            }

            if (!isNetworkAvailable()) {
                networkDialog = new ProgressDialog(this);
                networkDialog.setMessage("Check your network connection!...");
                networkDialog.show();
            } else {
                String content = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getContent();
                parseLessonText(content);
                displayText = "";
                StringBuilder sb = new StringBuilder();
                if (textSegments.size() > 0) {
                    for (String elem : textSegments) {
                        sb.append(elem);
                    }

                    displayText = sb.toString();
                    contentText.setText(displayText);
                } else {
                    contentText.setText(content);
                }
                playbackState = 0;
                lessonKey = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getTitle();
                new DownloadAudioTask(remoteAudioUrl, lessonFilePath, this).execute(new String[0]);
            }
        } else {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(lessonFilePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playbackState = 1;
                playPauseButton.setImageResource(R.drawable.btn_pause);
                seekBar.setMax(mediaPlayer.getDuration());
                startProgressUpdates();
            } catch (IllegalStateException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
                showErrorDialog("Error loading source.");
                return;
            }
            lessonKey = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getTitle();
            PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
            updateServiceState(true);
            // Show total duration
            totalTimeText.setText(formatTime(seekBar.getMax()));

            String content = FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(previousIndex).getContent();
            parseLessonText(content);
            displayText = "";
            StringBuilder sb = new StringBuilder();
            if (textSegments.size() > 0) {
                for (String elem : textSegments) {
                    sb.append(elem);
                }

                displayText = sb.toString();
                contentText.setText(displayText);
            } else {
                contentText.setText(content);
            }
            startProgressUpdates();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(lessonKey);
        }
        ExampleLinker.link(contentText,PlayLearnEnglishWithStoryActivity.this);

    }


    /**
     * Play button logic. With the file present it moves playbackState: 0 starts the file (unless
     * the service already holds this title), 1 pauses, 2 resumes, 4 loads the file again and
     * starts. Without the file it prepares the folder, then downloads when the network and storage
     * permission allow, and the result comes back through onDownloadFinished.
     */
    private void togglePlayPause() {
        if (lessonFileExists(lessonFolder, lessonFileName)) {
            // Bài đã tải xong
            if (lessonIndex >= lessonCount) {
                lessonIndex = 0;
            }

            if (playbackState == 0) {
                String lessonTitle = PlayService2.getInstance().getLessonTitle();
                // When the service already holds this title only the state is set to 1; the player
                // is not started.
                if (!lessonKey.equals(lessonTitle)) {
                    if (PlayService2.getInstance().getMediaPlayer() != null) {
                        if (PlayService2.getInstance().getMediaPlayer().isPlaying()) {
                            PlayService2.getInstance().getMediaPlayer().stop();
                            updateServiceState(false);
                        }
                    }

                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(lessonFilePath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        playbackState = 1;
                        playPauseButton.setImageResource(R.drawable.btn_pause);
                        seekBar.setMax(mediaPlayer.getDuration());
                        startProgressUpdates();
                        PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                        updateServiceState(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    playbackState = 1;
                }
            } else if (playbackState == 1) {
                // The interstitial, when loaded, appears on the first pause only.
                if(adShownOnPause == 0) {
                    showInterstitialAd();
                    adShownOnPause = 1;
                }
                mediaPlayer.pause();
                playbackState = 2;
                playPauseButton.setImageResource(R.drawable.btn_play);
                startProgressUpdates();
                // updateServiceState(false) also calls stopProgressUpdates, so the chain started
                // just above ends stopped.
                updateServiceState(false);
                // Covers the case where the service still plays a different player instance than
                // this screen's.
                if(PlayService2.getInstance().getMediaPlayer().isPlaying()){
                    PlayService2.getInstance().getMediaPlayer().pause();
                }
            } else if (playbackState == 2) {
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.btn_pause);
                playbackState = 1;
                startProgressUpdates();
                PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                updateServiceState(true);
            } else if (playbackState == 4) {
                try {
                    mediaPlayer.setDataSource(lessonFilePath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
                playbackState = 1;
                playPauseButton.setImageResource(R.drawable.btn_pause);
                seekBar.setMax(mediaPlayer.getDuration());
                startProgressUpdates();
                // Stopping and then starting the service again makes it pick up the player passed
                // to setup.
                updateServiceState(false);
                PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, lessonFilePath, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                updateServiceState(true);
            }
            // Show total duration
            totalTimeText.setText(formatTime(seekBar.getMax()));

        } else {
            // Another lesson playing in the service is stopped before the download, so two audios
            // never play together.
            if (PlayService2.getInstance().getMediaPlayer() != null) {
                if (PlayService2.getInstance().getMediaPlayer().isPlaying()) {
                    PlayService2.getInstance().getMediaPlayer().stop();
                    updateServiceState(false);
                }
            }

            File albumFolder = new File(lessonRootDir + "/" + lessonFolder);
            if (!albumFolder.exists()) {
                albumFolder.mkdirs();
            }

            // The ".nomedia" marker is the Android convention that keeps the media scanner from
            // listing files in this folder.
            File nomedia = new File(albumFolder, "/.nomedia");

            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Network is checked first, then storage permission; a granted permission calls
            // togglePlayPause again, which reaches the download.
            if (!isNetworkAvailable()) {
                networkDialog = new ProgressDialog(this);
                networkDialog.setMessage("Check your network connection!...");
                networkDialog.show();
            } else if (!hasStoragePermission) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            } else {
                Log.d("mUrlOgg_urlaudio", fallbackAudioUrl);
                new DownloadAudioTask(fallbackAudioUrl, lessonFilePath, this).execute(new String[0]);
                // State 0 makes onDownloadFinished start the new file when it arrives.
                playbackState = 0;
            }
        }
    }


    /**
     * The audio folder of a lesson: dictation lessons' audio lies under audio2/, the others' under
     * audio/. onCreate, next and previous each ask it for their own lesson.
     */
    private String audioBaseUrl(String fileName) {
        // A file name containing "ListeningPracticeThroughDictation" selects audio2/, every other
        // name audio/.
        return fileName.contains("ListeningPracticeThroughDictation") ? "https://data.example/audio2/" : "https://data.example/audio/";
    }

    /**
     * Answered by NetworkChecker for this context.
     */
    private Boolean isNetworkAvailable() {
        return NetworkChecker.getInstance().isConnected(this);
    }

    /**
     * Downloads sourceUrl into targetPath in the background, reporting percent progress, then acts
     * on the result on the main thread. Exceptions and non-200 answers set downloadFailed and remove
     * any part written, and the path is returned either way.
     */
    class DownloadAudioTask extends AsyncTask {
        String sourceUrl;
        String targetPath;
        Context context;
        /**
         * Shown as busy in onPreExecute and as complete in onDownloadFinished, whether or not the
         * download worked.
         */
        private DownloadNotifier loader;
        InputStream networkInput;
        OutputStream fileOutput;

        public DownloadAudioTask(String sourceUrl, String targetPath, Context context) {
            this.sourceUrl = sourceUrl;
            this.targetPath = targetPath;
            this.context = context;
            this.loader = new DownloadNotifier(context);
        }

        /**
         * The arguments are not used; the source and target come from the constructor.
         */
        protected String doDownload(String... urls) {
            try {
                URL url = new URL(sourceUrl);
                File file = new File(targetPath);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // The total length in bytes is the divisor of the percent published for each chunk
                // read.
                int total = urlConnection.getContentLength();
                long downloaded = 0;
                byte data[] = new byte[1024];
                // Only a 200 response writes the file; any other code is a failed download.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    networkInput = urlConnection.getInputStream();
                    BufferedInputStream bufferedInput = new BufferedInputStream(networkInput);
                    fileOutput = new FileOutputStream(file);
                    BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
                    int count = 0;
                    downloaded = 0;
                    while ((count = bufferedInput.read(data)) != -1) {
                        downloaded += count;
                        // Percent of bytes so far: with a total of 2,000,000 and 500,000 read this
                        // publishes 25.
                        publishProgress(new String[]{"" + (int) ((downloaded * 100l) / total)});
                        bufferedOutput.write(data, 0, count);
                    }
                    bufferedOutput.flush();
                    bufferedOutput.close();
                    fileOutput.close();
                    urlConnection.disconnect();
                } else {
                    downloadFailed = true;
                }
            } catch (MalformedURLException e) {
                downloadFailed = true;
                e.printStackTrace();
            } catch (IOException e) {
                downloadFailed = true;
                e.printStackTrace();
            } catch (Exception e) {
                downloadFailed = true;
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally also covers the failure paths, where the buffered streams
                    // were never closed.
                    if(fileOutput!=null) fileOutput.close();
                    if(networkInput!=null) networkInput.close();

                }catch (IOException ex){
                    // do nothing
                }
                // A failed download leaves no file behind, so the next play fetches it again.
                if (downloadFailed) new File(targetPath).delete();
            }
            return targetPath;
        }

        /**
         * Runs on the main thread after the download. The progress dialog is dismissed only while
         * GlobalFlags is enabled; a failure shows the error dialog, otherwise the downloaded path
         * goes through the same playbackState steps as togglePlayPause.
         */
        protected void onDownloadFinished(String result) {
            if (GlobalFlags.isEnabled()) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            }
            loader.showComplete();
            if (downloadFailed) {
                showErrorDialog("Error loading source.");
                return;
            }

            // Callers set state 0 before starting the task, so this branch is the usual one after
            // a download.
            if (playbackState == 0) {
                String lessonTitle = PlayService2.getInstance().getLessonTitle();
                // Only a title the service does not already hold is loaded and started here; a
                // matching title just sets state 1.
                if (!lessonKey.equals(lessonTitle)) {
                    if (PlayService2.getInstance().getMediaPlayer() != null) {
                        if (PlayService2.getInstance().getMediaPlayer().isPlaying()) {
                            PlayService2.getInstance().getMediaPlayer().stop();
                        }
                    }
                    try {
                        // A new player is created here rather than reset, so the previous instance
                        // is not reused for the new file. The previous one is released first.
                        mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(result);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.start();
                    playbackState = 1;
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                    seekBar.setMax(mediaPlayer.getDuration());
                    startProgressUpdates();
                    updateServiceState(false);
                    PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, result, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                    updateServiceState(true);
                } else {
                    playbackState = 1;
                }
            } else if (playbackState == 1) {
                // State 1 pauses; unlike togglePlayPause, the service's own player is not paused
                // here.
                mediaPlayer.pause();
                playbackState = 2;
                playPauseButton.setImageResource(R.drawable.btn_play);
                startProgressUpdates();
                updateServiceState(false);
            } else if (playbackState == 2) {
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.btn_pause);
                playbackState = 1;
                startProgressUpdates();
                PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, result, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                updateServiceState(true);
            } else if (playbackState == 4) {
                // State 4 loads lessonFilePath, not the returned path; both name the same file
                // when the task was started with lessonFilePath.
                try {
                    mediaPlayer.setDataSource(lessonFilePath);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
                playbackState = 1;
                playPauseButton.setImageResource(R.drawable.btn_pause);
                seekBar.setMax(mediaPlayer.getDuration());
                startProgressUpdates();
                updateServiceState(false);
                PlayService2.setup(PlayLearnEnglishWithStoryActivity.this, result, lessonFolder, mediaPlayer, lessonIndex, FragmentListLessonLearnEnglishWithStoryNho.smallLessonList.get(lessonIndex));
                updateServiceState(true);
            }

            totalTimeText.setText(formatTime(seekBar.getMax()));
        }

        /**
         * Progress values arrive as strings holding an integer percent; nothing is updated while
         * the activity is stopped or finishing.
         */
        protected void onDownloadProgress(String... update) {
            if (GlobalFlags.isEnabled()) {
                if (downloadDialog != null) {
                    if (!isFinishing()) {
                        downloadDialog.setProgress(Integer.parseInt(update[0]));
                    }
                }
            }
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // Callers pass an empty String array, which doDownload ignores.
            return doDownload((String[]) objects);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The horizontal 0 to 100 dialog is created only while GlobalFlags is enabled, and it
            // can be cancelled.
            if (GlobalFlags.isEnabled()) {
                downloadDialog = new ProgressDialog(PlayLearnEnglishWithStoryActivity.this, R.style.NewDialog);
                downloadDialog.setTitle("Download audio");
                downloadDialog.setMessage("Downloading, Please Wait!");
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(true);
                downloadDialog.show();
            }
            loader.showProgress();
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((String[]) values);
        }
    }

    /**
     * false stops PlayService2 and the progress chain; true restarts the chain and starts the
     * service, as a foreground service on Android O (API 26) and later.
     */
    public void updateServiceState(boolean start) {
        if (!start) {
            stopService(new Intent(this, PlayService2.class));
            stopProgressUpdates();
        } else {
            startProgressUpdates();
            Intent startService = new Intent(PlayLearnEnglishWithStoryActivity.this, PlayService2.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startService);
            }else {
                startService(startService);
            }

        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; hours appear only when above 0, minutes
     * and seconds are padded to two digits. 3,725,000 gives "1:02:05" and 65,000 gives "01:05".
     */
    public String formatTime(long time) {
        int hours = (int) (time / (1000 * 60 * 60));
        int minutes = (int) (time % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) (time % (1000 * 60 * 60) % (1000 * 60) / 1000);

        String result = (hours > 0) ? hours + ":" : "";
        String secondsText = (seconds < 10) ? "0" + seconds : "" + seconds;
        result += ((minutes < 10) ? "0" + minutes : "" + minutes) + ":" + secondsText;
        return result;
    }

    /**
     * Builds a new dialog on each call; the buttons change textSize between 5 and 50 and toggle
     * the colors of the transcript.
     */
    private void showZoomDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Zoom text");
        LayoutInflater mInflater = (LayoutInflater) PlayLearnEnglishWithStoryActivity.this.getSystemService(PlayLearnEnglishWithStoryActivity.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.custom_dialog_zoom, null);
        dialog.setContentView(v);

        Button btnZoomIn = v.findViewById(R.id.btnzoomin);
        Button btnZoomOut = v.findViewById(R.id.btnzoomout);
        Button btnChangeColor = v.findViewById(R.id.btnChangeColor);

        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PlayLearnEnglishWithStoryActivity.this, "zoom in", Toast.LENGTH_SHORT).show();
                // textSize goes up by one per press, never past 50; the zoom-out button below
                // stops at 5.
                if (textSize < 50) {
                    contentText.setTextSize(++textSize);
                }
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PlayLearnEnglishWithStoryActivity.this, "zoom out", Toast.LENGTH_SHORT).show();
                if (textSize > 5) {
                    contentText.setTextSize(--textSize);
                }
            }
        });
        btnChangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nightMode starts true, so the first press turns it false and gives grey text on
                // a dark grey background.
                nightMode = !nightMode;
                if (nightMode == true) {
                    contentText.setTextColor(Color.BLACK);
                    contentText.setBackgroundColor(Color.WHITE);
                } else {
                    contentText.setTextColor(Color.rgb(162, 168, 155));
                    contentText.setBackgroundColor(Color.rgb(43, 43, 43));
                }
            }
        });
        dialog.show();
    }

    /**
     * Kept on the activity, so the size persists across dialog openings; it starts at 16 and does
     * not read the view's current size.
     */
    float textSize = 16;
    boolean nightMode = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_copy, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the zoom item is handled here; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.itemZoom:
                showZoomDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Loads the banner with a plain request; it is hidden when loading fails and shown when an ad
     * arrives. One interstitial is also loaded for showInterstitialAd.
     */
    private void loadPersonalizedAds() {
        bannerAd = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same as loadPersonalizedAds, but both the banner and the interstitial requests carry the
     * extras from createAdExtras for AdMobAdapter.
     */
    private void loadNonPersonalizedAds(){
        bannerAd = findViewById(R.id.adView);
        Bundle extras = createAdExtras();
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras())
                .build());
    }

    /**
     * Builds the network extras bundle, with "npa" set to "1", that loadNonPersonalizedAds
     * attaches to its requests.
     */
    public Bundle createAdExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
    /**
     * The download dialog is closed first; super then finishes the activity, and a flag of 1 also
     * opens MainActivity.
     */
    @Override
    public void onBackPressed() {
        if(downloadDialog!=null && downloadDialog.isShowing()){
            downloadDialog.dismiss();
        }

        showInterstitialAd();
        super.onBackPressed();
        if (returnToMainFlag == 1) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Releases the banner, ends the progress chain and unregisters the call listener; the media
     * player is not released here.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        super.onDestroy();
        stopProgressUpdates();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // GlobalFlags is true from onStart through onStop; the download task shows, updates and
        // dismisses its dialog only while it is true.
        GlobalFlags.setEnabled(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        GlobalFlags.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalFlags.setEnabled(false);
    }

    /**
     * Only the play button uses this listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.start:
                togglePlayPause();
                break;
        }

    }

    /**
     * Fires for user drags and for progressUpdater's setProgress alike, so the time label follows
     * playback; the seek happens only when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeText.setText(formatTime(progress));
        seekProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mediaPlayer.seekTo(seekProgress);
    }

    /**
     * A new lookup controller is made on each call. A playing service player is paused through
     * togglePlayPause, which in state 1 pauses this screen's player too.
     */
    @Override
    public void onLookupReady(String word) {
        wordLookup = new WordLookupController(this, this);
        wordLookup.showWord(word);

        if(PlayService2.getInstance().getMediaPlayer()!=null){
            if(PlayService2.getInstance().getMediaPlayer().isPlaying()){
                togglePlayPause();
            }
        }
    }

    /**
     * When the lookup closes and the service's player is not playing, togglePlayPause is called to
     * resume it.
     */
    @Override
    public void onDismissed() {
        if(PlayService2.getInstance().getMediaPlayer()!=null){
            if(!PlayService2.getInstance().getMediaPlayer().isPlaying()){
                togglePlayPause();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the long toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                    // A grant leads straight into togglePlayPause, so the audio downloads or plays
                    // without a further press.
                    this.togglePlayPause();
                } else {
                    Toast.makeText(this, "The app was not allowed to write to your storage. " +
                            "Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
