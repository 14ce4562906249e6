/*
 * Activity that loads the native link library, registers storage folders with it, and then drives
 * it from five self-rescheduling handler loops. The loops poll device state and transfer counts,
 * set the background image from the connection state, sync the clipboard both ways, hold a
 * screen-dim wake lock while counts change, and show error codes from the library as toasts. They
 * share plain fields: poolingSdk writes the device types and counts that UpdateUIDevStateInfo,
 * UpdateUITRxInfo and verifywakelock read. Every native call here is gated on m_nLibStatus being
 * 1, media mount events are forwarded to the library, and onDestroy stops all loops.
 */
package com.samsung.mobilecontrol.mcfm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galmetec.linkengine.ClipMonitor;
import com.galmetec.linkengine.DllJavaClass;

import java.io.File;
import java.lang.reflect.Field;

public class LinkEngine extends Activity   {
	
	public static int EVENT_MOUNT = 0x01;
	public static int EVENT_UMMOUNT = 0x02;
	

	/**
	 * Copy of theDll's load status, taken in onCreate; 1 means the library is loaded.
	 */
	private int m_nLibStatus = 0x00;
	private String m_strErr;
	
	public String	m_strLocalInfo;
	public String	m_strRemoteInfo;

	/**
	 * Each loop has its own handler, all created without a Looper argument on the activity's
	 * thread, so the runnables run on the UI thread and never overlap.
	 */
	private Handler hUI = new Handler();
	private Handler hSdk = new Handler();
	private Handler hClip= new Handler();
	private Handler hWakeLock = new Handler();
	private Handler hNDKInfo = new Handler();
	
	/**
	 * -1 until the first poll. The _Prev copies are updated by UpdateUITRxInfo and the _wakelock
	 * copies by verifywakelock, each holding the value seen at its own last check.
	 */
	public int		m_nTxCount = -1;
	public int		m_nRxCount = -1;
	
	public int		m_nTxCount_Prev = -1;
	public int		m_nRxCount_Prev = -1;
	
	public int		m_nTxCount_wakelock = -1;
	public int		m_nRxCount_wakelock = -1;
	
	public int		m_nState = 0;
	
	public int		m_nLocalDevType;
	public int		m_nRemoteDevType;
	public int		m_nLocalDevType_prev;
	public int		m_nRemoteDevType_prev;
	public int		m_nNDKErrMsg = -1;
	
	LinearLayout m_Layout;

	private PowerManager.WakeLock wl = null;

	/**
	 * True when the background image must be redrawn on the next UpdateUIDevStateInfo call.
	 */
	private	boolean	m_fNeedUpdateUI = true;
	DllJavaClass theDll = new DllJavaClass("aLEK","0003",""); 


	/**
	 * Reads public fields by name through reflection; getField finds only public fields and throws
	 * NoSuchFieldException for any other name.
	 */
	public class myReflection
	{
		public Object getValue(Class<?> objclass,String FieldName) throws Throwable {
			// Instantiates the class before reading, so this overload needs an accessible
			// no-argument constructor.
			Object obj = objclass.newInstance();
			Field field = objclass.getField(FieldName);
				// If modifier is static, null. 
			return field.get(obj);
		}
		
		public Object getValue(Object obj,String FieldName) throws Throwable {
			Class<?> objclass = null;
			if (obj instanceof Class) 
				objclass = (Class <?>)obj ;
			else
				objclass = obj.getClass(); 
			Field field = objclass.getField(FieldName);
				// If modifier is static, null. 
			return field.get(obj);
		}
		
		/**
		 * Values come back in the order of the names, so result index i matches FieldName[i].
		 */
		public Object[] getValue(Class<?> objclass,String[] FieldName) throws Throwable {
			Object obj = objclass.newInstance();
				Object[] objRet = new Object[FieldName.length];
				for (int i=0;i<FieldName.length;i++){
					Field field = objclass.getField(FieldName[i]);
					// If modifier is static, null. 
					objRet[i] = field.get(obj); 
				}
				
				return objRet;
		}

		public Object[] getValue(Object obj,String[] FieldName) throws Throwable {
			Class<?> objclass = null;
			if (obj instanceof Class) 
				objclass = (Class <?>)obj ;
			else
				objclass = obj.getClass(); 
			Object[] objRet = new Object[FieldName.length];
				
				for (int i=0;i<FieldName.length;i++){
					Field field = objclass.getField(FieldName[i]);
					// If modifier is static, null. 
					objRet[i] = field.get(obj); 
				}
				
				return objRet;
		}
		
	}
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        m_Layout =(LinearLayout) findViewById(R.id.LinearLayout1);
        
        m_fNeedUpdateUI = true;
   
    	theDll.LoadLib(); 
    	
    	m_nLibStatus = theDll.getLoadLibraryStatus(); 
    	
    	if(m_nLibStatus!=1){
    		m_strErr = theDll.getLoadLibraryMsg();
    	}
    	else{
    		// Folders are registered before the revision is sent, and one poll runs at once so the
    		// first UI update below sees the polled device types.
    		mingInitEnv();        //use this method to init the env (create dir) 
    		theDll.setRevisionAndStartThread();
    		poolingSdk();
    	}

    	UpdateUIDevStateInfo();
        // Clipboard polling starts whether or not the library loaded; only the sync in
        // checkclipboard is gated.
        cm.setActivity(this);

        
       
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wl == null) {
            // Created once and acquired only with a timeout in verifywakelock, so it releases
            // itself.
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "OTi");
        }
        
        m_mountReceiver = new MediaUnMounMountedReceiver();
        m_mountEventFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        m_mountEventFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI as data, and a filter without a data scheme would not
        // match them.
        m_mountEventFilter.addDataScheme("file");
        super.registerReceiver(m_mountReceiver, m_mountEventFilter, null, null);
        
        // Removing before posting avoids duplicate loops. First delays are 500 ms for UI, polling
        // and error codes, 1000 ms for the clipboard and 5000 ms for the wake lock.
        hUI.removeCallbacks(updateUI);
        hUI.postDelayed(updateUI, 500);

        hSdk.removeCallbacks(checkSdk);
        hSdk.postDelayed(checkSdk, 500);

        hClip.removeCallbacks(checkClipboard);
        hClip.postDelayed(checkClipboard, 1000);

        hWakeLock.removeCallbacks(checkWakeLock);
        hWakeLock.postDelayed(checkWakeLock, 5000);
        
        hNDKInfo.postDelayed(GetNDKInfo, 500);
    }
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Unregistering and removing every callback keeps the loops from running against a
		// destroyed activity.
		super.unregisterReceiver(m_mountReceiver);
		hUI.removeCallbacks(updateUI);
		hSdk.removeCallbacks(checkSdk);
		hClip.removeCallbacks(checkClipboard);
		hWakeLock.removeCallbacks(checkWakeLock);
		hNDKInfo.removeCallbacks(GetNDKInfo);
		cm.stopMonitor();
	}
    
	

	private MediaUnMounMountedReceiver m_mountReceiver;
	private IntentFilter m_mountEventFilter;
	
	class MediaUnMounMountedReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d(".JNI_JAVA_DEBUG",   "MediaMountedReceiver MediaMounted Get1 " + intent.getAction());
			Log.d(".JNI_JAVA_DEBUG",   "MediaMountedReceiver MediaMounted Get2 " + intent.getDataString());

	        String mount_root = intent.getDataString().replace("file://","");

	        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
	        {
	        	if(m_nLibStatus==1){
	        		theDll.doNotifyJavaEvent(EVENT_MOUNT, mount_root);
	        	}
	        }
	        else
	        {
	        	if(m_nLibStatus==1){
	        		theDll.doNotifyJavaEvent(EVENT_UMMOUNT, mount_root);
	        	}
	           
	        }
			Log.d(".JNI_JAVA_DEBUG",  "MediaMountedReceiver MediaMounted " + intent.getAction() + "  "+
	                intent.getDataString() + "  "  + mount_root);
	    }
	};
	
	
	/**
	 * Nothing is stopped here; the loops keep running while paused until onDestroy.
	 */
	@Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Acquires the wake lock for 30 s when either count changed since the last check, then records
	 * both counts. E.g. Tx going from 10 to 12 returns true; unchanged counts return false.
	 */
	public boolean verifywakelock() {
		boolean fDoWakeLock = false;

		if (m_nTxCount != m_nTxCount_wakelock)
			fDoWakeLock = true;

		if (m_nRxCount != m_nRxCount_wakelock)
			fDoWakeLock = true;

		if (fDoWakeLock) {			
			wl.acquire(30000);
		}

		m_nTxCount_wakelock = m_nTxCount;
		m_nRxCount_wakelock = m_nRxCount;
		return fDoWakeLock;
	}
	
	private ClipMonitor cm = new ClipMonitor();
	
	/**
	 * Pushes a local change to the remote first, then pulls the remote text. A non-empty pull goes
	 * through SetClipBoard, which updates the monitor's cache, so it is not pushed back on the
	 * next tick.
	 */
	public void checkclipboard(){
    	if(m_nLibStatus == 1){
    		if(cm.IsClipboardChange()){
    			String strClipData = cm.getClipData();				
    			cm.clearClipChgFlag();				
    			theDll.setRemoteClipboardText(strClipData);
    		}
    		
    		String strClipboardContext = theDll.getRemoteClipboardText();
    		if(!strClipboardContext.equals("")){
    			cm.SetClipBoard(strClipboardContext);
    		}
    	}		
	}
	
	//UpdateUITRxInfo
	public void UpdateUITRxInfo() {

		if (m_nLibStatus == 1) {
			if (m_nTxCount != m_nTxCount_Prev) {
			}

			if (m_nRxCount != m_nRxCount_Prev) {
			}
			
			m_nTxCount_Prev = m_nTxCount;
			m_nRxCount_Prev = m_nRxCount;
		}
	}  
	
	public void ShowToast(String strShow,int nShowTime)
	{
		Toast.makeText(this, strShow, nShowTime).show();	
	}

	public void UpdateUIDevStateInfo(){
		// A redraw lands one tick after a change is seen: this block paints from the current types
		// if the flag is set, and the checks below set the flag for the next call. E.g. the local
		// type going from 0 to 2 sets the flag now, and the image switches a second later.
		if(m_fNeedUpdateUI){
			// set default UI
			if(m_nLocalDevType <= 0)
			{
				m_Layout.setBackgroundResource(R.drawable.disconnectall);
			}
			else
			{
				if(m_nRemoteDevType > 0 )
				{
					m_Layout.setBackgroundResource(R.drawable.connect);
				}
		        else
		        {
		    		m_Layout.setBackgroundResource(R.drawable.connectandroidonly);
		        	
		        }
			}				
			
			m_fNeedUpdateUI = false;
		}

		if(m_nLibStatus == 1){
			
			if(m_nLocalDevType != m_nLocalDevType_prev)
			{
				m_nLocalDevType_prev = m_nLocalDevType;
				m_fNeedUpdateUI = true;						
			}
		
			if(m_nRemoteDevType != m_nRemoteDevType_prev)
			{
				m_nRemoteDevType_prev = m_nRemoteDevType;
				m_fNeedUpdateUI = true;						
			}
			
			
		}
	}
	
	//poolingSdk
	public void poolingSdk() {

		if (m_nLibStatus == 1) {
			m_nLocalDevType = theDll.getLocalState();
			m_nRemoteDevType = theDll.getRemoteState();
			m_nTxCount = theDll.getTxCount();
			m_nRxCount = theDll.getRxCount();
			// Pushes the cached clipboard when Rx leaves zero. m_nRxCount_Prev still holds the
			// previous poll here because UpdateUITRxInfo runs afterwards. E.g. polls of 0 then 5
			// trigger the push, but the initial -1 does not.
			if (m_nRxCount_Prev == 0 && m_nRxCount != 0) {
				String strClipData = cm.getClipData();
				if (!strClipData.equals("")) {
					theDll.setRemoteClipboardText(strClipData);
				}
			}
			UpdateUITRxInfo();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.str_minimize));
		menu.add(0, 1, 1, getString(R.string.str_about));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//minimize
		case 0:
			// Opens the home screen, so the activity goes to the background without finishing and
			// its loops continue.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);	
			break;
		case 1:
			Toast.makeText(this, getString(R.string.Release_Note), Toast.LENGTH_LONG).show();	
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
    
    private Runnable checkWakeLock = new Runnable(){
		public void run(){
			// Checks again after 15 s when the lock was just acquired, otherwise after 2 s.
			if(verifywakelock()) hWakeLock.postDelayed(this, 15000);
			else hWakeLock.postDelayed(this, 2000);
		}
	};
    
    private Runnable checkClipboard = new Runnable(){
		public void run(){
		    	checkclipboard();
		    	hClip.postDelayed(this, 1000);
			}
		};		

	private Runnable GetNDKInfo = new Runnable(){
			public void run(){
				if(m_nLibStatus == 1){
					m_nNDKErrMsg = theDll.getNDKInfo();
				}
				// -1 means no pending error. The value is reset after the toast, so each code is
				// shown once.
				if(m_nNDKErrMsg != -1){
					// Codes 1 to 3 map to string resources; any other code is shown with its
					// number.
					switch(m_nNDKErrMsg){
						case 1:
							ShowToast(getString(R.string.str_NDK_Err_Open_Access_Fail),Toast.LENGTH_LONG);
							break;
						case 2:
							ShowToast(getString(R.string.str_NDK_Err_Open_suspend),Toast.LENGTH_LONG);
							break;
						case 3:
							ShowToast(getString(R.string.str_NDK_Err_Memory),Toast.LENGTH_LONG);
							break;
						default:
							StringBuffer strTmp = new StringBuffer("Unknow Error ").append(m_nNDKErrMsg);
							ShowToast(strTmp.toString(),Toast.LENGTH_LONG);
							
							break;
					}
					m_nNDKErrMsg = -1;
				}
				hNDKInfo.postDelayed(this, 500);
			}
	};			

	private  Runnable checkSdk = new Runnable(){
		public void run(){
			poolingSdk();
			hSdk.postDelayed(this, 1000);
		}
	};	

	private Runnable updateUI = new Runnable(){
		public void run(){
			UpdateUIDevStateInfo();		
			hUI.postDelayed(this, 1000);
		}
	};	
	
	public void mingInitEnv(){

		// Does nothing unless external storage exists and is mounted.
		if (android.os.Environment.getExternalStorageDirectory().exists()
				&& android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			final String strExtStoragePath = android.os.Environment.getExternalStorageDirectory().toString();
			
			// The three arrays are parallel: index k pairs a folder name, its code for
			// setDesktopInfoUnit, and the Environment constant that names that folder.
			String strExtDirPath[]={"Alarms","DCIM","Download","Movies","Music","Notifications","Pictures","Podcasts","Ringtones"};
			int nDiu[]={9,5,8,6,3,10,4,11,7};
			String strExtDirQueryName[]={"DIRECTORY_ALARMS","DIRECTORY_DCIM","DIRECTORY_DOWNLOADS",
					"DIRECTORY_MOVIES","DIRECTORY_MUSIC","DIRECTORY_NOTIFICATIONS",
					"DIRECTORY_PICTURES","DIRECTORY_PODCASTS","DIRECTORY_RINGTONES"};
			//MY DESKTOP
			//create the My Desktop folder in the root of external storage.
			
			String strHome = strExtStoragePath + "/My Desktop";
			
			File fileHome = new File(strHome);
			boolean fExist = false;


			try {
				// The folder is registered with code 1 if it already exists or mkdir succeeds.
				if (!fileHome.exists()) {
					if (fileHome.mkdir()) {
						fExist = true;
					}
				} else {
					fExist = true;
				}
				if (fExist) {
					theDll.setDesktopInfoUnit(1, strHome);
				}

				int SdkVersion= Integer.parseInt(Build.VERSION.SDK);
				if (SdkVersion>7){ //SDK 2.2 and above
					myReflection refl=new myReflection();
					// Takes the folder names from the public DIRECTORY_* constants of Environment
					// instead of the hard-coded names; only folders that exist are registered.
					Object[] objArr = refl.getValue(android.os.Environment.class,strExtDirQueryName);
					
					for (int k = 0; k < objArr.length; k++) {						
						strExtDirPath[k] = strExtStoragePath + "/" + objArr[k];
						fileHome = new File(strExtDirPath[k]);
						if (fileHome.exists()) {
							theDll.setDesktopInfoUnit(nDiu[k], strExtDirPath[k]);
						}
					}
				} else {
					for (int k = 0; k < strExtDirPath.length; k++) {
						strExtDirPath[k] = strExtStoragePath + "/" + strExtDirPath[k];
						fileHome = new File(strExtDirPath[k]);
						if (fileHome.exists()) {
							theDll.setDesktopInfoUnit(nDiu[k], strExtDirPath[k]);
						}
					}

				}

			} catch (Throwable f) {
				// Any failure, reflection included, ends registration early; folders already
				// registered stay registered, and onCreate goes on.
				f.printStackTrace();
			}
		}
	}   
}
