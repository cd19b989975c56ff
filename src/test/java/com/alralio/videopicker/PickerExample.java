package com.alralio.videopicker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelmetix.visualtraining.DebugLogger;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

/**
 * The example: plays the Unity game's part under Robolectric. For each file in -Dvideos (comma
 * separated) it picks the file through the chooser and copies it, with FileCopier's async call,
 * or its sync one under -Dcopy=sync; with none it backs out of the chooser. Run it with
 * {@code mvn -q test -Dtest=PickerExample -Dvideos=a.mp4,b.mkv}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {
    private static final String GAME_OBJECT = "VideoManager";

    @Test
    public void run() throws Exception {
        // The Activity in the place of Unity's own.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Robolectric.setupContentProvider(VideoProvider.class, VideoProvider.AUTHORITY);
        String videos = System.getProperty("videos", "");
        boolean sync = "sync".equals(System.getProperty("copy"));

        if (videos.isEmpty()) {
            answerChooser(activity, Activity.RESULT_CANCELED, null);
        }
        for (String name : videos.isEmpty() ? new String[0] : videos.split(",")) {
            File video = new File(name);
            // The user's pick: the file as the document provider serves it.
            answerChooser(activity, Activity.RESULT_OK,
                    new Intent().setData(VideoProvider.serve(video.getName(), video)));
            String message = nextMessage();
            if (!message.startsWith("VIDEO_SELECTED:")) {
                continue;
            }
            String uri = new String(Files.readAllBytes(new File(message.substring(15)).toPath()), "UTF-8");
            String copy;
            if (sync) {
                copy = FileCopier.copyContentUriToPrivateDirectory(activity, uri);
            } else {
                FileCopier.copyContentUriToPrivateDirectoryAsync(activity, uri, GAME_OBJECT, "OnCopied", "OnCopyFailed");
                copy = nextMessage();
            }
            System.out.println(name + " (" + video.length() + " bytes) copied to " + copy
                    + " (" + new File(copy).length() + " bytes)");
        }
        System.out.println("Debug log: " + DebugLogger.getInstance(activity).getLogFilePath());
    }

    /** Opens the picker as the game's script does and answers its chooser. */
    private static void answerChooser(Activity activity, int resultCode, Intent data) {
        new VideoPickerFragment(activity, GAME_OBJECT, "OnVideoPicked");
        shadowOf(getMainLooper()).idle();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the game object gets a message, and returns that message. */
    private static String nextMessage() throws InterruptedException {
        for (int i = 0; i < 400 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        String line = UnityPlayer.messages.poll();
        return line == null ? "" : line.substring(line.indexOf(": ") + 2);
    }
}
