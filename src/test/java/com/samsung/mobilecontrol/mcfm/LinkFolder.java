/*
 * Gives the tests plain-file access to the link directory: each value is kept as text in a file of
 * its own, and idle advances the main looper by simulated time.
 */
package com.samsung.mobilecontrol.mcfm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galmetec.linkengine.ClipMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The PC end of the link stand-in of stubs/: the folder ALEK_LINK, driven as the PC would. */
final class LinkFolder {

	/**
	 * ALEK_LINK must be set, and name an existing directory, before this class loads; a null path
	 * makes the File constructor throw.
	 */
	static final File DIR = new File(System.getenv("ALEK_LINK"));

	/** An idle link and a phone whose clipboard change, a static of ClipMonitor, is acknowledged. */
	static void reset(){
		for(File f : DIR.listFiles()) f.delete();
		new ClipMonitor().clearClipChgFlag();
	}

	static void write(String strName, Object value) throws IOException {
		Files.writeString(new File(DIR, strName).toPath(), String.valueOf(value));
	}

	static String read(String strName) throws IOException {
		File f = new File(DIR, strName);
		// A missing file reads as null, which tests use to mean nothing was sent.
		return f.exists() ? Files.readString(f.toPath()) : null;
	}

	static void idle(long nMillis){
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMillis));
	}
}
