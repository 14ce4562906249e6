/*
 * Checks that ClipMonitor, with logging on and an activity attached, notices a clip set through
 * the system ClipboardManager and returns its text from getClipData. The test also checks that
 * each step appends one CRLF-terminated line to Monitor.txt in external storage. The main looper
 * must be idled before the text can be read back.
 */
package com.galmetec.linkengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipMonitorTest {

	@Test
	public void enabledLogAppendsEachStepToMonitorTxt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ClipMonitor cm = new ClipMonitor();
		cm.setEnableLog(true);
		try {
			cm.setActivity(act);
			((ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "copied"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("copied", cm.getClipData());
		} finally {
			// Reset in finally, because LinkFolder notes the change flag is a static of
			// ClipMonitor; if an assertion failed, it would otherwise leak into later tests.
			cm.setEnableLog(false);
			cm.clearClipChgFlag();
		}
		String strLog = Files.readString(new File(Environment.getExternalStorageDirectory(), "Monitor.txt").toPath());
		assertEquals("Start Monitor no Data\r\nClipboard changed length=6\r\nlength=6 Java Got Data\r\n", strLog);
	}
}
