/*
 * Checks VideoPickerFragment as Unity would use it: constructing the fragment starts a chooser for
 * result, and the test answers it through Robolectric's shadow activity. Outcomes are read from
 * UnityPlayer.messages. A pick yields the path of a text file holding the picked URI. A cancel or
 * a missing Intent yields CANCELLED, and a foreign request code yields nothing. Each test also
 * checks that the fragment tagged "VideoPicker" is gone afterwards, or that the pick still arrives
 * after the activity is recreated.
 */
package com.alralio.videopicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerFragmentTest {
    /**
     * The URI is only stored as text and never opened, so no provider needs to serve it.
     */
    private static final Uri PICKED = Uri.parse("content://com.android.providers.media.documents/document/video%3A42");
    private Activity activity;
    private VideoPickerFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests keep UnityPlayer.currentActivity pointing at the activity under test, and reset it
        // whenever the activity is replaced.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    /** Constructs the fragment as the game's script does and returns the chooser it started. */
    private IntentForResult pick() {
        fragment = new VideoPickerFragment(activity, "VideoManager", "OnVideoPicked");
        // Idling lets pending main-thread work, such as the fragment transaction, run before the
        // started activity is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickSendsPathOfFileHoldingUri() throws Exception {
        IntentForResult chooser = pick();
        // 1001 is the request code the fragment answers to; a different code is sent in the cancel
        // test to check that it is ignored.
        assertEquals(1001, chooser.requestCode);
        // The started Intent is a chooser, and the GET_CONTENT request sits inside it under
        // EXTRA_INTENT.
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("video/*", get.getType());
        assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length > 1);

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        shadowOf(getMainLooper()).idle();

        String path = activity.getExternalFilesDir(null) + "/selected_video_uri.txt";
        // Exactly one message is sent, and it carries the path of the file rather than the URI
        // itself.
        assertArrayEquals(new String[] {"VideoManager.OnVideoPicked: VIDEO_SELECTED:" + path},
                UnityPlayer.messages.toArray());
        assertEquals(PICKED.toString(), new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        // The fragment removes itself once it has delivered a result.
        assertNull(activity.getFragmentManager().findFragmentByTag("VideoPicker"));
    }

    @Test
    public void recreatedActivityReopensChooserAndDeliversPick() {
        // The controller is kept so that recreate() can destroy and rebuild the activity; the
        // activity from setUp is not used here.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        pick();
        // The new activity starts its own chooser with the same request code, which shows the
        // pending pick outlives the recreation.
        activity = controller.recreate().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(getMainLooper()).idle();

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {"VideoManager.OnVideoPicked: VIDEO_SELECTED:"
                + activity.getExternalFilesDir(null) + "/selected_video_uri.txt"}, UnityPlayer.messages.toArray());
    }

    @Test
    public void cancelOrNoDataSendsCancelledAndOtherRequestCodeNothing() {
        IntentForResult chooser = pick();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {"VideoManager.OnVideoPicked: CANCELLED"}, UnityPlayer.messages.toArray());

        UnityPlayer.messages.clear();
        chooser = pick();
        // RESULT_OK without data counts as a cancel, not as a pick.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[] {"VideoManager.OnVideoPicked: CANCELLED"}, UnityPlayer.messages.toArray());

        UnityPlayer.messages.clear();
        pick();
        // onActivityResult is called directly with an unknown code, bypassing the chooser. No
        // message is sent, yet the fragment is still removed.
        fragment.onActivityResult(2002, Activity.RESULT_OK, new Intent().setData(PICKED));
        shadowOf(getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("VideoPicker"));
    }
}
