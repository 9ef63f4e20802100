/*
 * Base class for the app's Robolectric tests. @Before resets the device before each test, and the
 * helpers drive the app as a user would, from launch to an open lesson. Background AsyncTasks are
 * counted through a replaced executor, so waitFor can tell when all of them, and the main-thread
 * work they post, have finished. Audio durations come from the files themselves, so a test's WAV
 * file decides what the player reports.
 */
package com.privivik.learnenglishwithstory;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import hosts.StubHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app runs in: the stand-in hosts running, the storage permission granted as a user
 * would, and the device's media player told each audio file's duration (from its WAV header) and,
 * as a device's player does, throwing when it is used in a state that does not allow the call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    protected Application app;
    protected StubHosts hosts;
    /** AsyncTasks handed to the executor and not yet run to their end, result posted. */
    private static AtomicInteger backgroundWork;

    @Before
    public void startDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        hosts = StubHosts.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears the player and lesson that an earlier test may have left in PlayService2's static
        // fields.
        PlayService2.setup(app, null, null, null, 0, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(source), 0));
        // With ASSERT, a call made in a state the player does not allow fails the test instead of
        // being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Each task captures this test's counter, so a task left over from an earlier test changes
        // only its old counter.
        AtomicInteger work = backgroundWork = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            work.incrementAndGet();
            // Tasks run one at a time, in order. run includes posting the result to the main
            // looper, and finally lowers the count even if the task throws.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    work.decrementAndGet();
                }
            });
        });
    }

    /** The device's player can't open this file, as one that is missing or not whole audio. */
    protected static void unplayable(File file) {
        // Preparing a player on this path then throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("Prepare failed.: " + file));
    }

    /** A file that is not there plays nothing: its duration is 0. */
    private static int durationMs(DataSource source) {
        try {
            // Reads the path held in DataSource's private field.
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            File file = new File((String) path.get(source));
            if (!file.exists()) return 0;
            try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                // The byte rate sits little-endian at offset 28 of a canonical 44-byte header,
                // hence the byte reversal. For example, 44 + 176400 bytes at 176400 bytes per
                // second gives 1000 ms; the division truncates.
                wav.seek(28);
                int byteRate = Integer.reverseBytes(wav.readInt());
                return (int) ((wav.length() - 44) * 1000 / byteRate);
            }
        } catch (ReflectiveOperationException | IOException e) {
            // A broken file fails the test at once instead of passing as silence.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the background work (the AsyncTasks) has ended, its results
     * are handled and the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with 10 ms sleeps, about five seconds plus looper time, before
        // failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first runs results already posted. A count of zero followed by an idle looper
            // means no result is still on its way.
            if (backgroundWork.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** Starts the activity that the manifest names the launcher's, with the launcher's intent. */
    protected MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest still names MainActivity as the launcher.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Taps a lesson in the list, as a user would, and opens the player it starts. */
    protected PlayLearnEnglishWithStoryActivity openLesson(MainActivity main, int position) {
        // The click goes through the fragment's listener, which starts the player. That intent is
        // read back and used to build the activity.
        shadowOf(lessonList(main)).performItemClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PlayLearnEnglishWithStoryActivity.class, intent).setup().get();
    }

    protected static ListView lessonList(MainActivity main) {
        // The fragment's ListView is the content view's first child.
        return (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Where the player keeps a lesson's audio of the bundled group. */
    protected static File lessonFile(String fileName) {
        return new File(Environment.getExternalStorageDirectory(), "learnenglishwithstory/Short_Stories/" + fileName);
    }

    /** Puts a lesson's audio on disk, as an earlier download would have. */
    protected static void onDisk(String hostPath) throws IOException {
        // Keeps only the file name, so "audio/story1.wav" lands at lessonFile("story1.wav").
        // Replacing an existing file lets a test call this twice.
        File file = lessonFile(Paths.get(hostPath).getFileName().toString());
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/hosts/data.example", hostPath), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The texts a person sees on the screen. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, since its children are reached only
        // through it.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Parents are listed before their children, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
