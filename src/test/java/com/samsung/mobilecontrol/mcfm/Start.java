/*
 * Supplies the helpers the other tests use to open an activity and describe its screen, plus a run
 * entry that drives one activity against the real clock.
 */
package com.samsung.mobilecontrol.mcfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part, done by Robolectric. Opens the activity named by -Dactivity
 * (LinkEngine or WebUIActivity) as the launcher would, with external storage mounted, runs its
 * Handler loops in step with the wall clock for -Dseconds seconds, and prints what the screen
 * shows as it changes and each toast. Surefire's default includes don't match it: the README's
 * start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static <T extends Activity> ActivityController<T> build(Class<T> cls){
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The intent's package is this class's package, and the class is the activity asked for.
		return Robolectric.buildActivity(cls, intent.setClassName(Start.class.getPackage().getName(), cls.getName()));
	}

	/**
	 * Gives page plus the last URL for the web activity; otherwise gives background plus the entry
	 * name of the drawable LinearLayout1's background came from, e.g. background connect.
	 */
	static String screen(Activity act){
		if(act instanceof WebUIActivity){
			return "page " + shadowOf((WebView)act.findViewById(R.id.mybrowser)).getLastLoadedUrl();
		}
		int nId = shadowOf(act.findViewById(R.id.LinearLayout1).getBackground()).getCreatedFromResId();
		return "background " + act.getResources().getResourceEntryName(nId);
	}

	@Test
	public void run() throws Exception {
		String strName = Start.class.getPackage().getName() + "." + System.getProperty("activity", "LinkEngine");
		Activity act = build(Class.forName(strName).asSubclass(Activity.class)).setup().get();
		// nRun is the simulated time already idled; nEnd is the run length, 30 s when -Dseconds is
		// absent.
		long nStart = System.currentTimeMillis(), nRun = 0, nEnd = 1000L * Integer.getInteger("seconds", 30);
		String strShown = "";
		int nToasts = 0;
		while(true){
			String strScreen = screen(act);
			// Screen and toast are printed only when they differ from the last ones seen.
			if(!strScreen.equals(strShown)){
				System.out.println(strShown = strScreen);
			}
			if(ShadowToast.shownToastCount() != nToasts){
				nToasts = ShadowToast.shownToastCount();
				System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			}
			// Checked after printing, so the final state is printed before the loop ends.
			if(nRun >= nEnd) break;
			Thread.sleep(100);
			long nNow = System.currentTimeMillis() - nStart;
			// Idles by the wall time elapsed since the last step, e.g. 103 ms after a 100 ms
			// sleep, keeping simulated time level with the real clock.
			LinkFolder.idle(nNow - nRun);
			nRun = nNow;
		}
	}
}
