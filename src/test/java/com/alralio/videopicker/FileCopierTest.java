/*
 * Checks FileCopier's synchronous and asynchronous copying of a content URI into the activity's
 * cache directory, using VideoProvider to serve a local source file. The source and the provider
 * registration are set up fresh before each test. Asynchronous results arrive through the static
 * UnityPlayer.messages queue. nextMessage drains that queue while idling the main looper. The
 * tests also pin down file naming, reuse of an existing copy, and the plain-path and null cases.
 */
package com.alralio.videopicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileCopierTest {
    private Activity activity;
    private File source;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(VideoProvider.class, VideoProvider.AUTHORITY);
        // The queue is static and outlives each test, so it is emptied here so that nextMessage
        // sees only this test's messages.
        UnityPlayer.messages.clear();
        source = new File(activity.getFilesDir(), "source.mp4");
        // Each byte is its index truncated to a byte, giving a repeating 0 to 255 pattern that
        // exposes a reordered or shifted copy. Since 20000 = 78 × 256 + 32, a partial final cycle
        // is compared too.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(source.toPath(), bytes);
    }

    @Test
    public void syncCopyLandsInCacheUnderDisplayName() throws Exception {
        String path = FileCopier.copyContentUriToPrivateDirectory(activity,
                VideoProvider.serve("clip.mp4", source).toString());
        // The cached name comes from the DISPLAY_NAME that VideoProvider reports, here "clip.mp4".
        assertEquals(new File(activity.getCacheDir(), "clip.mp4").getAbsolutePath(), path);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void asyncCopySendsPathOrError() throws Exception {
        Uri uri = VideoProvider.serve("clip.mp4", source);
        FileCopier.copyContentUriToPrivateDirectoryAsync(activity, uri.toString(), "VideoManager", "OnCopied", "OnCopyFailed");
        String expected = new File(activity.getCacheDir(), "clip.mp4").getAbsolutePath();
        // UnitySendMessage records each message as "gameObject.method: message", so the success
        // callback carries the copy's absolute path.
        assertEquals("VideoManager.OnCopied: " + expected, nextMessage());

        // "gone.mp4" was never served, so VideoProvider.query returns null and openFile throws
        // FileNotFoundException. FileCopier then sends its fixed failure text to the error method.
        Uri unreadable = uri.buildUpon().path("gone.mp4").build();
        FileCopier.copyContentUriToPrivateDirectoryAsync(activity, unreadable.toString(), "VideoManager", "OnCopied", "OnCopyFailed");
        assertEquals("VideoManager.OnCopyFailed: 文件复制失败", nextMessage());
    }

    /** Idles the paused main looper until the copy thread's message arrives. */
    private String nextMessage() throws InterruptedException {
        // The loop gives up after 200 rounds of 25 ms, about 5 s. poll then returns null and the
        // caller's assertEquals fails.
        for (int i = 0; i < 200 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return UnityPlayer.messages.poll();
    }

    @Test
    public void copyRules() throws Exception {
        // A display name with folders keeps its last segment.
        String path = FileCopier.copyContentUriToPrivateDirectory(activity,
                VideoProvider.serve("movies/2024/trip.mp4", source).toString());
        // appendPath keeps the folder-qualified name as one encoded segment. The provider reports
        // it whole, and only the part after the last '/' names the cached file.
        assertEquals(new File(activity.getCacheDir(), "trip.mp4").getAbsolutePath(), path);

        // An existing copy of the provider's size is reused, not read again.
        byte[] stale = new byte[(int) source.length()];
        Files.write(new File(path).toPath(), stale);
        assertEquals(path, FileCopier.copyContentUriToPrivateDirectory(activity,
                VideoProvider.serve("trip.mp4", source).toString()));
        // The file still holds zeros, which proves the provider was not read again.
        assertArrayEquals(stale, Files.readAllBytes(new File(path).toPath()));

        // A plain path comes back when the file exists; empty input and a missing file give null.
        assertEquals(source.getAbsolutePath(), FileCopier.copyContentUriToPrivateDirectory(activity, source.getAbsolutePath()));
        assertNull(FileCopier.copyContentUriToPrivateDirectory(activity, ""));
        assertNull(FileCopier.copyContentUriToPrivateDirectory(activity, source.getAbsolutePath() + ".missing"));
    }
}
