/*
 * Polls the Android clipboard on a handler and raises a change flag whenever its text differs from
 * a cached copy. A caller then checks IsClipboardChange, reads the text with getClipData and
 * resets the flag with clearClipChgFlag. setActivity must run first: it gets the clipboard
 * service, seeds the cache and starts the poll loop, which reposts itself until stopMonitor.
 * SetClipBoard writes both the clipboard and the cache, so text set through it is not reported
 * back as a change.
 */
package com.galmetec.linkengine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

public class ClipMonitor{

	private Handler		m_hMonitor = new Handler();
	public Activity		m_act = null;
	private ClipboardManager	m_clipboardManager;
	private StringBuffer	m_strClipboard;
	
	/**
	 * Static, so the change flag and both log switches are shared by every ClipMonitor instance.
	 */
	private static boolean		m_fClipboardChg = false;
	private static boolean		m_fWriteLog = false;
	private static boolean		m_fShowToastLog = false;

	public void setActivity(Activity inact){
		m_act = inact;
		initial();
		// initial() must run before the first poll, because rMonitor reads
		// m_clipboardManager and m_strClipboard.
		m_hMonitor.removeCallbacks(rMonitor);
		m_hMonitor.postDelayed(rMonitor, 1000);
		if(m_clipboardManager.hasText()){
			writeLog("Start Monitor length="+m_clipboardManager.getText().length()+" @@\r\n");
		}
		else{
			writeLog("Start Monitor no Data\r\n");
		}
		if(m_fShowToastLog) Toast.makeText(m_act, "Clipboard Monitor Start", Toast.LENGTH_LONG).show();
	}
	
	public void SetClipBoard(String inString){
		m_clipboardManager.setText(inString);
		// Updating the cache here makes the next poll find equal text, so this write never sets
		// m_fClipboardChg.
		m_strClipboard = new StringBuffer(inString);
	}
	
	public boolean IsClipboardChange(){
		StringBuffer strLog = new StringBuffer(" IsClipboardChange").append(m_fClipboardChg).append("\r\n");
		writeLog(strLog.toString());
		return m_fClipboardChg;
	}
	
	public void stopMonitor(){
		m_hMonitor.removeCallbacks(rMonitor);
	}
	
	public void setEnableLog(boolean fInIsEnable){
		m_fWriteLog = fInIsEnable;
	}
	
	public void clearClipChgFlag(){
		m_fClipboardChg = false;
	}
	
	/**
	 * Returns the cached text from the last poll or SetClipBoard, not a fresh read of the
	 * clipboard.
	 */
	public String getClipData(){
		StringBuffer strLog = new StringBuffer("length=").append(m_strClipboard.length()).append(" Java Got Data\r\n");
		writeLog(strLog.toString());
		return m_strClipboard.toString();
	}
	
	/**
	 * Runs only when logging is enabled and external storage is mounted; each call appends to
	 * Monitor.txt and closes the writer in the finally block, and any error is swallowed.
	 */
	public void writeLog(String inStr){
		if(m_fWriteLog){
			try {
				
				if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
					//(sdcard)
					m_fileSD = android.os.Environment.getExternalStorageDirectory();
					m_filew = new FileWriter(m_fileSD.getAbsolutePath()+"/Monitor.txt",true);
					try {
						m_filew.write(inStr);
					} finally {
						m_filew.close();
					}
				}				
			} catch (Exception e) {
				String strToastLog = "Write Log Error:"+e.toString();
				if(m_fShowToastLog) Toast.makeText(m_act, strToastLog, Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * First runs 1000 ms after setActivity, then every 800 ms, reposting itself even when the
	 * clipboard holds no text.
	 */
	private Runnable rMonitor = new Runnable(){
		public void run(){
			if(m_clipboardManager.hasText()){
				String strCmp = m_clipboardManager.getText().toString();
				if(!strCmp.equals(m_strClipboard.toString())){
					m_fClipboardChg = true;
					m_strClipboard = new StringBuffer(strCmp);
					StringBuffer strLog = new StringBuffer("Clipboard changed length=").append(strCmp.length()).append("\r\n");
					writeLog(strLog.toString());
					if(m_fShowToastLog) Toast.makeText(m_act, strCmp, Toast.LENGTH_SHORT).show();
				}
			}
			m_hMonitor.postDelayed(rMonitor, 800);
		}
	};
	
	private FileWriter	m_filew = null;
	private File		m_fileSD = null;

	/**
	 * Seeding the cache with the current text means whatever is on the clipboard at start is not
	 * reported as a change.
	 */
	private void initial(){
		m_clipboardManager = (ClipboardManager)m_act.getSystemService(Context.CLIPBOARD_SERVICE);
		if(m_clipboardManager.hasText()){
			m_strClipboard = new StringBuffer(m_clipboardManager.getText());
		}
		else{
			m_strClipboard = new StringBuffer("");
		}
	}
}
