/*
 * Hosts a WebView UI loaded from a bundled HTML page and keeps it in step with theDll through
 * polling Runnables on four Handlers. onCreate loads the library and, only when its status is 1,
 * runs mingInitEnv, starts theDll's thread and does a first poll. It then builds the WebView,
 * registers a mount/unmount receiver and schedules the Runnables. checkSdk copies device states
 * and Tx/Rx counters into public fields that myJSFunction returns to page script, checkClipboard
 * moves text both ways between ClipMonitor and theDll, checkWakeLock holds the screen while the
 * counters move, and GetNDKInfo turns codes from theDll into toasts. Apart from reading the load
 * error message, every later call into theDll is made only when m_nLibStatus is 1.
 */
package com.samsung.mobilecontrol.mcfm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galmetec.linkengine.ClipMonitor;
import com.galmetec.linkengine.DllJavaClass;

import java.io.File;
import java.lang.reflect.Field;

public class WebUIActivity extends Activity {
	
	/**
	 * 1 means theDll loaded; any other value makes the pollers and the mount receiver skip their
	 * library calls.
	 */
	private int m_nLibStatus = 0;
	private Handler hSdk = new Handler();
	private Handler hClip = new Handler();
	private Handler hWakeLock = new Handler();
	private Handler hNDKInfo = new Handler();
	private String m_strErr;
	public String m_strRemoteInfo;
	public String m_strLocalInfo;
	public int m_nTxCount = -1;
	public int m_nRxCount = -1;
	/**
	 * Each copy tracks the counter seen at its own last check: the _Prev pair is updated by
	 * UpdateUITRxInfo and the _wakelock pair by verifywakelock.
	 */
	public int m_nTxCount_Prev = -1;
	public int m_nRxCount_Prev = -1;
	public int m_nTxCount_wakelock = -1;
	public int m_nRxCount_wakelock = -1;
	public int m_nLocalDevType, m_nRemoteDevType;
	public int m_nLocalDevType_prev,  m_nRemoteDevType_prev;
	public int m_nState = 0;
	/**
	 * -1 means no pending code; GetNDKInfo resets it to -1 after showing a toast.
	 */
	public int m_nNDKErrMsg = -1;
	private PowerManager.WakeLock wl = null;
	private boolean m_fNeedUpdateUI = true;
    /**
     * Event codes passed to theDll.doNotifyJavaEvent by the mount receiver.
     */
    public static int EVENT_MOUNT = 1;
    public static int EVENT_UMMOUNT = 2;

	DllJavaClass theDll = new DllJavaClass("aLEK" , "0003" , "3.00");
    private ClipMonitor cm = new ClipMonitor();
    private WebView webviewMain;
    private View view1= null;
	private LayoutInflater layoutinflater = null;
	private MediaUnMounMountedReceiver m_mountReceiver;
	private IntentFilter m_mountEventFilter;

	
	private Runnable checkWakeLock = new Runnable(){
        public void run(){
      		// Rechecks every 2 s while the counters are still, and waits 15 s after a check that
      		// saw them change, so the next check falls halfway through the 30-second lock just
      		// taken.
      		if (verifywakelock()){
    			hWakeLock.postDelayed(this, 15000L);
    		}
      		else{
    			hWakeLock.postDelayed(this, 2000L);
      		}
        }
    };

	/**
	 * Reposts itself each second, so it keeps running until onDestroy removes it.
	 */
	private Runnable checkClipboard = new Runnable(){
        public void run(){
        	checkclipboard();
			hClip.postDelayed(this, 1000L);
        }
    };
    
	/**
	 * Every 500 ms reads a code from theDll and maps 1, 2 and 3 to localized toasts; any other
	 * value except -1 shows the raw number. With no loaded library the code stays -1 and only the
	 * repost runs.
	 */
	private Runnable GetNDKInfo = new Runnable(){
        public void run(){
			if(m_nLibStatus == 1)
			{
				m_nNDKErrMsg = theDll.getNDKInfo();
			}
			if(m_nNDKErrMsg != -1){
			    	switch (m_nNDKErrMsg){
			    		case 1:
							ShowToast( getString(R.string.str_NDK_Err_Open_Access_Fail), Toast.LENGTH_LONG);
			    			break;
			    		case 2:
							ShowToast( getString(R.string.str_NDK_Err_Open_suspend), Toast.LENGTH_LONG);
			    			break;
			    		case 3:
							ShowToast( getString(R.string.str_NDK_Err_Memory), Toast.LENGTH_LONG);
			    			break;
			    		default:
                   	 	   StringBuffer strTmp = new StringBuffer("Unknow Error ");
                   	 	   strTmp.append(m_nNDKErrMsg);
							ShowToast( strTmp.toString(), Toast.LENGTH_LONG);
			    			break;
			    		}
			    	// Reset so the same code is not toasted again on the next tick unless theDll
			    	// reports it again.
			    	m_nNDKErrMsg = -1;
			}
			hNDKInfo.postDelayed(this, 500L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		// The status must be read after LoadLib; the rest of the activity branches on it.
		theDll.LoadLib();
		m_nLibStatus = theDll.getLoadLibraryStatus();
		if(m_nLibStatus != 1){
			m_strErr = theDll.getLoadLibraryMsg();
		}
		else{
			// poolingSdk here gives the state and counter fields values before the page or the
			// wake-lock check reads them.
			mingInitEnv();
			theDll.setRevisionAndStartThread();
			poolingSdk();
		}
	
  		cm.setActivity(this);
		// layoutinflater starts null, so on a new instance this block always runs; it builds the
		// UI, the receiver and all four pollers.
		if (layoutinflater == null)
		{
			layoutinflater = LayoutInflater.from(this);
			view1 = layoutinflater.inflate(R.layout.webui, null);
			setContentView(view1);
			webviewMain = (WebView)view1.findViewById(R.id.mybrowser);
			WebSettings mySetting = webviewMain.getSettings();
			mySetting.setJavaScriptEnabled(true);
		    mySetting.setSupportZoom(true);
			webviewMain.setWebViewClient(new InsideWebViewClient());

	        m_mountReceiver = new MediaUnMounMountedReceiver();


	        // Media mount intents carry a file: URI, so without the file scheme the filter would
	        // match nothing.
	        m_mountEventFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	        m_mountEventFilter.addAction (Intent.ACTION_MEDIA_UNMOUNTED);
	        m_mountEventFilter.addDataScheme("file");
	        super.registerReceiver (m_mountReceiver,  m_mountEventFilter , null , null );

	        // Exposes myJSFunction to page script as the global LinkEngineFunc; it is added before
	        // loadUrl so the loaded page sees it.
	        webviewMain.addJavascriptInterface(new myJSFunction(), "LinkEngineFunc"); 

			
			webviewMain.loadUrl("file:///android_asset/main.html");
			// isTablet uses pixel area, so the lock is landscape only for screens above 720×720
			// pixels.
			if (isTablet())
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			// Removing before posting keeps one queued copy of each poller; start delays are 0.5
			// s, 1 s and 5 s, and 0.5 s for GetNDKInfo.
			hSdk.removeCallbacks(checkSdk);
			hSdk.postDelayed(checkSdk , 500);
			hClip.removeCallbacks(checkClipboard);
			hClip.postDelayed(checkClipboard, 1000);
	        hWakeLock.removeCallbacks(checkWakeLock);
			hWakeLock.postDelayed(checkWakeLock, 5000);	
	        hNDKInfo.postDelayed(GetNDKInfo, 500);	
		}
		
		// Created once; verifywakelock acquires it with a timeout. SCREEN_DIM_WAKE_LOCK keeps the
		// screen on, dimmed, and ON_AFTER_RELEASE resets the user-activity timer when the lock
		// lapses.
		if(wl == null){
			wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "OTi");
		}
 
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
	    // Unregisters the receiver and removes all four pollers so no Runnable runs against the
	    // destroyed activity, then stops the ClipMonitor.
	    super.unregisterReceiver( m_mountReceiver  );
		hSdk.removeCallbacks(checkSdk);
		hClip.removeCallbacks(checkClipboard);
		hWakeLock.removeCallbacks(checkWakeLock);
		hNDKInfo.removeCallbacks(GetNDKInfo);
		cm.stopMonitor();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
     
    }

	/**
	 * Page script calls these through LinkEngineFunc; they return what the pollers last stored,
	 * not fresh reads from theDll.
	 */
	class myJSFunction
	{

		public  String GetApkVersionCode()
		{
		    // On NameNotFoundException this text is returned instead of a number, so script must
		    // accept a non-numeric string.
		    String result="Package not found.";
		    try
		    {
		        PackageInfo pkgInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
		        result = String.format("%s", pkgInfo.versionCode);
		    }
		    catch(PackageManager.NameNotFoundException e)
		    {
		    }
		    return result;  
		}

		public  String GetApkVersionName()
		{
		    String result="Package not found.";
		    try
		    {
		        PackageInfo pkgInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
		        result = String.format("%s", pkgInfo.versionName);
		    }
		    catch(PackageManager.NameNotFoundException e)
		    {
		    }
		    return result;  
		}

		public int GetLocalUsbState()
		{
			return m_nLocalDevType;
		}

		public int GetRemoteUsbState()
		{
			return m_nRemoteDevType;
		}
		
		public int GetTxCounter()
		{
			return m_nTxCount;
		}

		public int GetRxCounter()
		{
			return m_nRxCount;
		}
		
		public String GetLanguage()
		{
			// The locale string is lowercased, e.g. en_US becomes en_us.
			return getResources().getConfiguration().locale.toString().toLowerCase();
		}

		public int GetScreenSize()
		{
			Configuration config = getResources().getConfiguration();  
			// Returns the screen-size bucket: 1 small, 2 normal, 3 large, 4 xlarge, 0 undefined.
			return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;   

		}
	}


    /**
     * Takes the wake lock for 30 s when either counter moved since the previous call, then stores
     * the current counts for the next comparison; the result picks checkWakeLock's next delay.
     * E.g. Tx going from 10 to 12 gives true and a 15 s wait; no change gives false and a 2 s
     * wait.
     */
    public boolean verifywakelock()
    {
    	boolean fDoWakeLock = false;
    	
        if(m_nTxCount != m_nTxCount_wakelock){
        	fDoWakeLock = true;
        }
        if(m_nRxCount != m_nRxCount_wakelock){
        	fDoWakeLock = true;
        }
        		
    	if(fDoWakeLock){
    		wl.acquire(30000L);
    	}
        m_nTxCount_wakelock = m_nTxCount;
        m_nRxCount_wakelock = m_nRxCount;
        return fDoWakeLock;				
    }
    
    
    public void checkclipboard(){
    	/* check local clipboard,  if local clipboard is changed,
    	  * we write it into Low level layer.   
    	  */
    	if(m_nLibStatus == 1){
        	if (cm.IsClipboardChange()){
        		String strClipData = cm.getClipData();
        		// The change flag is cleared right after reading, so the same local text is sent
        		// only once.
        		cm.clearClipChgFlag();
        		theDll.setRemoteClipboardText(strClipData);
        	}
        	String strClipboardContext = theDll.getRemoteClipboardText();
        	// Only non-empty remote text is copied to the local clipboard.
        	if (!strClipboardContext.equals("")){
        		cm.SetClipBoard(strClipboardContext);
        	}
    	}
    }

    public void UpdateUITRxInfo(){
	    	if(m_nLibStatus == 1){
		    	if(m_nTxCount != m_nTxCount_Prev){
		    	}
		    	if(m_nRxCount != m_nRxCount_Prev){
		    	}
		    	// poolingSdk compares m_nRxCount_Prev with 0 on the next poll, so this must record
		    	// this poll's value.
		    	m_nTxCount_Prev = m_nTxCount;
		    	m_nRxCount_Prev = m_nRxCount;
	    	}
    	}

    public void ShowToast(String strShow, int nShowTime){
	         Toast.makeText(this, strShow, nShowTime).show();
    	}

    /**
     * Keeps navigation inside the WebView except for market: links, which go to another activity
     * via ACTION_VIEW.
     */
    private class InsideWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("market://"))
			{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
			}
			else
			{
				view.loadUrl(url);
			}

			// Returning true tells WebView the URL was handled here, including the load done by
			// view.loadUrl.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
		                            String description, String failingUrl) {
			
			// Load errors only show a short toast; the page is not retried.
			ShowToast ( "Error :" + description , Toast.LENGTH_SHORT);
				
		}		
    }


	  
    /**
     * Compares width×height with 720×720 = 518,400 pixels: 1280×800 = 1,024,000 counts as tablet,
     * 800×480 = 384,000 does not. Only the product is used, so the current orientation does not
     * change the result.
     */
    public boolean isTablet()
    {
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	int nx,ny;
    	
        nx = display.getWidth();
        ny = display.getHeight();
        int h = nx*ny;
        boolean ipad = false;
        if (h>720*720)
        {
        	ipad = true; 
        } 
        return ipad;
    }


    public void poolingSdk(){
		if(m_nLibStatus == 1)
		{
			m_nLocalDevType = theDll.getLocalState();
			m_nRemoteDevType = theDll.getRemoteState() ;
			m_nTxCount = theDll.getTxCount();
			m_nRxCount = theDll.getRxCount();
			// When the receive counter goes from 0 at the last poll to non-zero, the local
			// clipboard text is pushed to theDll once: Rx 0 then 3 triggers it, but 3 then 5 does
			// not. The initial -1 never triggers it.
			if((0 == m_nRxCount_Prev) && (0 != m_nRxCount)){
				String strClipData = cm.getClipData();
				if (!strClipData.equals("")){
					theDll.setRemoteClipboardText(strClipData);
				}
			}
			UpdateUITRxInfo();
		}  
		 	
	}
	
	/**
	 * Polls once per second after its 500 ms start delay.
	 */
	private Runnable checkSdk = new Runnable(){
        public void run(){
        	poolingSdk();
			hSdk.postDelayed(this, 1000L);
        }
    };

	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
	    //group id, item id, order, title
	    menu.add(0, 0, 0, getString(R.string.str_minimize));
	    menu.add(0, 1, 1, getString(R.string.str_about));
	    return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
	    case 0:
	    	// Item 0 shows the home screen without finishing this activity, so the pollers keep
	    	// running.
	    	Intent i = new Intent(Intent.ACTION_MAIN);
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	i.addCategory(Intent.CATEGORY_HOME);
	    	startActivity(i);
	    	break;
	    case 1:
			 // Item 1 shows the release-note string as a long toast.
			 Toast.makeText(this, getString(R.string.Release_Note), Toast.LENGTH_LONG).show();
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Needs mounted external storage. Registers My Desktop, created if missing, as unit 1, then
	 * each existing standard media folder with the nDiu number at the same index. Above SDK level
	 * 7 the folder names come by reflection from Environment's DIRECTORY_* fields; otherwise the
	 * literal names in strExtDirPath are used.
	 */
	public void mingInitEnv()
	{
		if(Environment.getExternalStorageDirectory().exists() 
		&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String strExtStoragePath = Environment.getExternalStorageDirectory().toString();
			String strExtDirPath[] = {"Alarms", "DCIM", "Download", "Movies", "Music", "Notifications", "Pictures", "Podcasts", "Ringtones"};		
			// Paired by index with strExtDirPath and strExtDirQueryName, so all three arrays must
			// keep the same length and order.
			int nDiu[] =			{9,			5,		8,			6,			3,		10,				4,			11,			7};
			String strExtDirQueryName[] = {"DIRECTORY_ALARMS", "DIRECTORY_DCIM", "DIRECTORY_DOWNLOADS", "DIRECTORY_MOVIES", "DIRECTORY_MUSIC", "DIRECTORY_NOTIFICATIONS", "DIRECTORY_PICTURES", "DIRECTORY_PODCASTS", "DIRECTORY_RINGTONES"};			
			String strHome =  strExtStoragePath+"/My Desktop";
			File   fileHome = new File(strHome);
			boolean fExist = false;
			if(!fileHome.exists())
			{
				if(fileHome.mkdir()){
					fExist = true;
				}
			}
			else {
				fExist = true;
			}
			
			if(fExist)
			{
				// Unit 1 is sent only if the folder already existed or mkdir succeeded.
				theDll.setDesktopInfoUnit(1, strHome);
			}

			try {
				int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
				if(sdkVersion > 7)
				{
					myReflection refl = new myReflection();
					
					// Environment.class selects the Class<?> overload, which instantiates
					// Environment before reading the fields. Any failure throws before the loop,
					// so no media folder is registered.
					Object obj[] = refl.getValue(Environment.class,strExtDirQueryName);
					
					for(int k =0; k <obj.length; k++ )
					{
						// E.g. DIRECTORY_DCIM yields DCIM, giving the storage path plus /DCIM.
						strExtDirPath[k] = strExtStoragePath + "/" + obj[k];
						if(( new File(strExtDirPath[k]) ).exists())
						{
							theDll.setDesktopInfoUnit(nDiu[k], strExtDirPath[k]);
						}
					}
				}
				else
				{
					for(int k =0; k <strExtDirPath.length; k++ )
					{
						strExtDirPath[k] = strExtStoragePath + "/" + strExtDirPath[k];
						if(( new File(strExtDirPath[k]) ).exists())
						{
							theDll.setDesktopInfoUnit(nDiu[k], strExtDirPath[k]);
						}
					}
				}
			} catch (Throwable e) {
				// Parse and reflection failures are only logged; My Desktop stays registered.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads public fields by name. The Class overloads need an accessible no-argument constructor
	 * to make an instance; the Object overloads read from obj itself, or from the class when obj
	 * is a Class, which works only for static fields.
	 */
	public class myReflection {
	     
	    // get a field value from a new instance of cls
	    public Object getValue(Class<?> cls,  String FieldName) throws Throwable
	    {
	        Object obj =  cls.newInstance();
	        Field field = cls.getField(FieldName);
	        return  field.get(obj);
	    }
	     
	    // get a value from obj,filed'type is Object
	    public Object getValue(Object obj,  String FieldName) throws Throwable
	    {
	        Class<?> cls;
	        if (obj instanceof Class)
	        {
	          	cls = (Class<?>)obj;
	        }
	        else 
	        {
	            cls = obj.getClass();
	        }
	             
	        Field field = cls.getField(FieldName);
	        return field.get(obj);     
	    }

	     
	    // get multiple field values from a new instance of cls
	    public Object[] getValue(Class<?> cls,  String[] FieldName) throws Throwable
	    {
	        Object obj =  cls.newInstance();
	        // Results keep the order of FieldName; a missing name throws NoSuchFieldException and
	        // no partial array is returned.
	        Object[] objRet = new Object[FieldName.length];
	        for (int i =0; i < FieldName.length; i ++)
	        {
	            Field field = cls.getField(FieldName[i]);
	            objRet[i] =  field.get(obj);
	        }
	        return objRet;
	    }

	    // get Multi Value from obj,fildTypes are Object[]
	    public Object[] getValue(Object obj,  String[] FieldName) throws Throwable
	    {
	        Class<?> cls;
	        if (obj instanceof Class)
	        {
	          	cls = (Class<?>)obj;
	        }
	        else 
	        {
	            cls = obj.getClass();
	        }
	        Object[] objRet = new Object[FieldName.length];
	        for (int i =0; i < FieldName.length; i ++)
	        {
	            Field field = cls.getField(FieldName[i]);
	            objRet[i] =  field.get(obj);
	        }
	        return objRet;
	    }
	    
	}
	
	class MediaUnMounMountedReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent){
	        Log.d(".JNI_JAVA_DEBUG", 
	              "MediaMountedReceiver MediaMounted Get1 "+intent.getAction());
	        Log.d(".JNI_JAVA_DEBUG", 
	                "MediaMountedReceiver MediaMounted Get2 "+intent.getDataString());            
	        String strDevPath = intent.getDataString().replace("file://","");
	        // Any action other than MEDIA_MOUNTED counts as unmount; the filter admits only those
	        // two actions.
	        if( intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ){
	        	if(m_nLibStatus == 1){
	        		theDll.doNotifyJavaEvent(EVENT_MOUNT, strDevPath);
	        	}
	        }
	        else{
	        	if(m_nLibStatus == 1){
	        		theDll.doNotifyJavaEvent(EVENT_UMMOUNT,strDevPath);
	        	}
	        }
	        Log.d(".JNI_JAVA_DEBUG", 
	                "MediaMountedReceiver MediaMounted "+intent.getAction()+"  "+intent.getDataString()+"  "+strDevPath);
	    }
	}
}
