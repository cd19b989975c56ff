/*
 * Checks that DebugLogger's shared instance writes plain, error and milestone lines to a
 * timestamped text file under files/VideoPickerLogs. It also checks that the app's package name,
 * label and icons resolve under Robolectric.
 */
package com.pelmetix.visualtraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {
    @Test
    public void writesEachKindOfLineToItsFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DebugLogger logger = DebugLogger.getInstance(context);
        logger.log("Tag", "plain line");
        logger.logError("Tag", "failed", new IOException("disk full"));
        logger.logMilestone("halfway");

        File file = new File(logger.getLogFilePath());
        assertEquals("VideoPickerLogs", file.getParentFile().getName());
        assertEquals("files", file.getParentFile().getParentFile().getName());
        // The name is "debug_" plus an 8-digit and a 6-digit stamp joined by '_', then ".txt".
        assertTrue(file.getName().matches("debug_\\d{8}_\\d{6}\\.txt"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file opens with a rule of '=' characters.
        assertTrue(text.startsWith("========================================\n"));
        // Plain lines carry a millisecond timestamp in brackets, then "Tag: message".
        assertTrue(text.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] Tag: plain line\n.*"));
        // An error line is followed by its exception's message on a separate line with a fixed
        // prefix.
        assertTrue(text.contains("] ERROR Tag: failed\n异常: disk full\n"));
        assertTrue(text.contains("] ★★★ halfway ★★★\n"));
    }

    @Test
    public void labelAndIconsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.pelmetix.visualtraining", context.getPackageName());
        assertEquals(context.getString(R.string.app_name),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        assertEquals(R.mipmap.app_icon, context.getApplicationInfo().icon);
        // Both icons load 48 pixels wide at Robolectric's default density.
        assertEquals(48, context.getDrawable(R.mipmap.app_icon).getIntrinsicWidth());
        assertEquals(48, context.getDrawable(R.mipmap.app_icon_round).getIntrinsicWidth());
    }
}
