/*
 * Starts LinkEngine through Start.build against the link folder and checks what it leaves there
 * and shows. At start it creates My Desktop, writes a units line for each media folder that
 * exists, writes the revision and takes the device type from local. After that, its background
 * follows the local and remote values written to the folder.
 */
package com.samsung.mobilecontrol.mcfm;

import static com.samsung.mobilecontrol.mcfm.LinkFolder.*;
import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkEngineTest {

	@Before
	public void setUp(){
		reset();
	}

	@Test
	public void startRegistersFoldersSendsRevisionAndPollsOnce() throws Exception {
		String strExt = Environment.getExternalStorageDirectory().toString();
		new File(strExt, "DCIM").mkdir();
		new File(strExt, "Music").mkdir();
		write("local", 2);
		LinkEngine act = Start.build(LinkEngine.class).setup().get();

		assertTrue(new File(strExt, "My Desktop").isDirectory());
		assertEquals("1 " + strExt + "/My Desktop\n5 " + strExt + "/DCIM\n3 " + strExt + "/Music\n", read("units"));
		// Unlike WebUIActivityTest, nothing follows the code after the space here.
		assertEquals("0003 ", read("revision"));
		assertEquals(2, act.m_nLocalDevType);
	}

	@Test
	public void backgroundFollowsLocalAndRemoteState() throws Exception {
		LinkEngine act = Start.build(LinkEngine.class).setup().get();
		assertEquals("background disconnectall", Start.screen(act));
		write("local", 1);
		// Three idle seconds let the activity's polling pick up the new value before the screen is
		// read.
		idle(3000);
		assertEquals("background connectandroidonly", Start.screen(act));
		write("remote", 1);
		idle(3000);
		assertEquals("background connect", Start.screen(act));
		write("local", 0);
		idle(3000);
		assertEquals("background disconnectall", Start.screen(act));
	}
}
