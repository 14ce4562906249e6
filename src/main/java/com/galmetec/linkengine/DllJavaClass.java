/*
 * Wraps a native library. The constructor stores its name and two revision strings, LoadLib loads
 * it and records a status, and each public method forwards to a private native method. Status 1
 * means loaded, -3 an UnsatisfiedLinkError, -2 any other exception, and -1 that LoadLib has not
 * run. Callers check the status before any native call, because a native method with no linked
 * library throws UnsatisfiedLinkError.
 */
package com.galmetec.linkengine;

public class DllJavaClass{

	private int 	nStatus = -1;
	private String	m_strErr;

	private String strLib;
	private String jstrClip;
	private String	m_strRev1;
	private String	m_strRev2;
	
	public int getLoadLibraryStatus(){
		return nStatus;
	}
	
	public String getLoadLibraryMsg(){
		return m_strErr;
	}
	
	public int getLocalState(){		
		return LocalStatus();
	}
	
	public int getRemoteState(){
		return RemoteStatus();
	}
	
	public int getTxCount(){
		return TxCount();
	}
	
	public int getRxCount(){
		return RxCount();
	}

	public String getRemoteClipboardText(){
		return GetRemoteClipboardText();
	}
	
	public int setRemoteClipboardText(String inString){
		return SetRemoteClipboardText(inString);
	}
	
	public int setDesktopInfoUnit(int nType, String strPath){
		return SetDesktopInfoUnit(nType, strPath);
	}
	
	public void setRevisionAndStartThread(){
		// Skips the native call unless the library loaded.
		if(nStatus == 1){
			SetDevRevision(m_strRev1,m_strRev2);
		}
	}
	
	public int getNDKInfo(){
		return GetNDKInfo();
	}
	
	public void doNotifyJavaEvent(int nEvent,String strPath){
		DoNotifyJavaEvent(nEvent,strPath);
	}
	
	
	
	public DllJavaClass(String libName,String strRev1,String strRev2){
		strLib = libName;
		m_strRev1 = strRev1;
		m_strRev2 = strRev2;
    }

	public void LoadLib(){
		// Set to 1 up front and overwritten only if loading throws; m_strErr stays null on
		// success.
		nStatus = 1;
		try{
			System.loadLibrary(strLib);
		}catch(UnsatisfiedLinkError e){
			nStatus = -3;
			m_strErr = e.toString();
		}catch(Exception ex) {
			nStatus = -2;
			m_strErr = ex.toString();
		}
	}
	
	
	private native int LocalStatus();
	private native int RemoteStatus();
	private native int TxCount();
	private native int RxCount();
	private native String GetRemoteClipboardText();
	private native int SetRemoteClipboardText(String inString);
	private native int SetDesktopInfoUnit(int nType,String strPath);
	private native int SetDevRevision(String mStr,String pStr);
	private native int GetNDKInfo();
	private native void DoNotifyJavaEvent(int nEvent,String strPath);
	private native boolean Stop2208();

	
}
