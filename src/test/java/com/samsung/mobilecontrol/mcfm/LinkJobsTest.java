/*
 * Runs every link job against both activities, each opened through Start.build on a link folder
 * emptied by reset. A test writes values into the folder as the PC would, idles the main looper so
 * the activity's Handler polling sees them, then reads what came back. It checks the clipboard
 * files, the counters, toasts, the wake lock, mount events and the menu. Fixed idle lengths are
 * what make the polling observable, so shortening them can turn a pass into a false failure.
 */
package com.samsung.mobilecontrol.mcfm;

import static com.samsung.mobilecontrol.mcfm.LinkFolder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.galmetec.linkengine.ClipMonitor;
import com.galmetec.linkengine.DllJavaClass;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 10, which each activity does through its own code (job 13 for WebUIActivity). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LinkJobsTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> activities(){
		// Each test runs once per activity class, and the class name becomes its test name.
		return Arrays.asList(new Object[][]{{LinkEngine.class}, {WebUIActivity.class}});
	}

	private final Class<? extends Activity> m_cls;

	public LinkJobsTest(Class<? extends Activity> cls){
		m_cls = cls;
	}

	@Before
	public void setUp(){
		reset();
	}

	private static ClipboardManager clipboard(){
		return (ClipboardManager)RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private static String clipboardText(){
		// getPrimaryClip returns null on an empty clipboard, so call this only after a copy.
		return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static void copy(String strText){
		clipboard().setPrimaryClip(ClipData.newPlainText("", strText));
	}

	private Activity start(){
		return Start.build(m_cls).setup().get();
	}

	@Test
	public void phoneClipboardIsSentOnce() throws Exception {
		start();
		copy("from phone");
		idle(2000);
		assertEquals("from phone", read("to-pc"));
		idle(3000);
		// Three more idle seconds with tx still 1 show the text was sent once, not on every poll.
		assertEquals("1", read("tx"));
	}

	@Test
	public void pcClipboardLandsOnPhoneAndIsNotSentBack() throws Exception {
		// A link that has carried traffic already: the first Rx would send the clipboard (job 5).
		write("rx", 1);
		start();
		write("from-pc", "from pc");
		idle(2000);
		assertEquals("from pc", clipboardText());
		// rx is now 2, one past the value written before start.
		assertEquals("2", read("rx"));
		idle(3000);
		assertNull(read("to-pc"));
	}

	@Test
	public void firstTrafficSendsClipboardOnce() throws Exception {
		copy("held text");
		start();
		idle(1000);
		// No traffic yet, so nothing is sent even though the clipboard holds text.
		assertNull(read("to-pc"));
		write("rx", 1);
		idle(1000);
		assertEquals("held text", read("to-pc"));
		write("rx", 2);
		idle(3000);
		// A second rx change must not resend; tx at 1 means one send in all.
		assertEquals("1", read("tx"));
	}

	@Test
	public void firstTrafficSendsNothingFromEmptyClipboard() throws Exception {
		start();
		write("rx", 1);
		idle(3000);
		assertNull(read("to-pc"));
	}

	@Test
	public void wakeLockHeldThirtySecondsAfterTraffic() throws Exception {
		start();
		// Forty quiet seconds first, so any hold from start-up has lapsed before the traffic.
		idle(40000);
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		assertFalse(wl.isHeld());
		write("tx", 5);
		idle(3000);
		assertTrue(wl.isHeld());
		idle(28000);
		assertTrue(wl.isHeld());
		idle(3000);
		// Held at 3 s and 31 s after the tx write but released by 34 s, which brackets the
		// thirty-second hold.
		assertFalse(wl.isHeld());
		assertEquals(2, shadowOf(wl).getTimesHeld());
	}

	@Test
	public void linkErrorsShowOnceEach() throws Exception {
		Activity act = start();
		int[] nCodes = {1, 2, 3, 9};
		// Codes 1 to 3 have their own strings; any other code, here 9, shows a text with the
		// number in it.
		String[] strShown = {act.getString(R.string.str_NDK_Err_Open_Access_Fail), act.getString(R.string.str_NDK_Err_Open_suspend),
				act.getString(R.string.str_NDK_Err_Memory), "Unknow Error 9"};
		for(int i = 0; i < nCodes.length; i++){
			write("error", nCodes[i]);
			idle(2000);
			// The count rising by exactly one per code shows no error is shown twice.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(strShown[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void mountAndUnmountArePassedOn() throws Exception {
		Activity act = start();
		act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb1")));
		act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb1")));
		idle(100);
		// One line per broadcast, in the order sent, each with the path from the Uri.
		assertEquals("1 /mnt/usb1\n2 /mnt/usb1\n", read("events"));
	}

	@Test
	public void menuMinimizesAndShowsReleaseNote(){
		Activity act = start();
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertEquals(act.getString(R.string.str_minimize), menu.findItem(0).getTitle());
		assertEquals(act.getString(R.string.str_about), menu.findItem(1).getTitle());

		shadowOf(act).clickMenuItem(0);
		Intent home = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Minimizing starts the home screen but leaves the activity running.
		assertFalse(act.isFinishing());

		shadowOf(act).clickMenuItem(1);
		assertEquals(act.getString(R.string.Release_Note), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyStopsPollingLinkAndClipboard() throws Exception {
		// Destroyed straight after setup; the six idle seconds below would expose any Handler loop
		// still running.
		Start.build(m_cls).setup().destroy();
		write("error", 7);
		write("from-pc", "from pc");
		copy("after destroy");
		idle(6000);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("7", read("error"));
		assertEquals("from pc", read("from-pc"));
		// error and from-pc are left unread, no toast appears and no clipboard change is seen, so
		// both loops stopped.
		assertFalse(new ClipMonitor().IsClipboardChange());
	}

	@Test
	public void withoutLibraryScreenOpensAndLinkIsLeftAlone() throws Exception {
		write("local", 1);
		write("from-pc", "from pc");
		ActivityController<? extends Activity> controller = Start.build(m_cls);
		Field fieldDll = m_cls.getDeclaredField("theDll");
		// Swapped in before setup so onCreate already uses it; set works without setAccessible,
		// unlike m_strErr below.
		fieldDll.set(controller.get(), new DllJavaClass("aLEK-absent", "0003", ""));
		Activity act = controller.setup().get();
		idle(6000);

		assertEquals(act instanceof LinkEngine ? "background disconnectall" : "page file:///android_asset/main.html", Start.screen(act));
		Field fieldErr = m_cls.getDeclaredField("m_strErr");
		fieldErr.setAccessible(true);
		assertTrue(((String)fieldErr.get(act)).contains("aLEK-absent"));
		assertEquals("from pc", read("from-pc"));
		// Only local and from-pc remain, both written by this test, so the activity wrote nothing
		// to the link.
		assertEquals(2, DIR.list().length);
	}
}
