/*
 * Holds app-wide state as the GlobalContextLib singleton that CustomApplication registers at
 * startup and get() casts back. The constructor turns logging and task error debug info on only
 * outside production mode and reads passive mode from the version name. CommonDb, SharedPrefDb and
 * PlaceBtnsCache are created on first request under the object's lock, and TicketsDb instances are
 * cached per bus file name. The AWS API layer reads the service URL, session and login info
 * through this object, each delegating to CommonDb.
 */
package com.bellenor.tt.amsbus.client.android.common;

import android.content.Context;

import com.bellenor.liban.base.CustomCollections;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.api.AwsBase;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.db.SharedPrefDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

public class GlobalContext extends GlobalContextLib implements AwsBase.IAwsContext
{
	public static final int NOTIF_ID_LOGGED_IN = 700;
    
    public static final int RQC_STOP_CHOOSER_ACTIVITY = 1000;
    public static final int RQC_STOP_CHOOSER_ACTIVITY_FINAL_STOP_FOR_CASH = 1001;
    
    final private static String TAG = "GlobalContext";
    
    
    final private CustomCollections.CacheWeakRef<String, TicketsDb> ticketsDb = new CustomCollections.CacheWeakRef<String, TicketsDb>(); 
    
	private SharedPrefDb sharedPrefDb;
	private PlaceBtnsCache placeBtnsCache;
	private final boolean appIsInPassiveMode;
	
	private CommonDb commonDb;
    
    
    
    protected GlobalContext(Context androidContext)
    {
    	super(androidContext);
		boolean isDebug = !getAppIsInProductionMode();
		
		// Nastaveni logovani
		LogUtils.setLoggingEnabled(isDebug);		
		
    	TaskErrors.TaskErrorDebugInfo.setup(isDebug, isDebug);

		// Pasivni rezim je oznacen priponou "-P" ve verzi aplikace
		final String appVersionName = AppUtils.getAppVersionName();
		// Only a match after the first character counts: "1.4-P" gives index 3 and passive mode,
		// while a name starting with "-P" gives 0 and does not.
		appIsInPassiveMode = appVersionName.indexOf("-P") > 0;
    }
    

    
    static void init(GlobalContext context)
    {
    	GlobalContextLib.init(context);
    }
    
    public static GlobalContext get()
    {
    	return (GlobalContext)GlobalContextLib.get();
    }
    
    public boolean getAppIsInPassiveMode()
    {
    	return appIsInPassiveMode;
    }
    
    /**
     * Synchronized so concurrent first calls create only one CommonDb; later calls return the same
     * instance.
     */
    public synchronized CommonDb getCommonDb()
    {
    	if (commonDb == null)
    	{
    		LogUtils.d(TAG, "Before creating CommonDb");
    		commonDb = new CommonDb(this);
    		LogUtils.d(TAG, "After creating CommonDb");
    	}
		
		return commonDb;
    }
    
    public synchronized SharedPrefDb getSharedPrefDb()
    {
		if (sharedPrefDb == null)
		{
			LogUtils.d(TAG, "Before creating SharedPrefDb");
			sharedPrefDb = new SharedPrefDb(this);
			LogUtils.d(TAG, "After creating SharedPrefDb");
		}
		return sharedPrefDb;
    }
    
    public synchronized PlaceBtnsCache getPlaceBtnsCache()
    {
		if (placeBtnsCache == null)
		{
			LogUtils.d(TAG, "Before creating PlaceBtnsCache");
			placeBtnsCache = new PlaceBtnsCache(this);
			LogUtils.d(TAG, "After creating PlaceBtnsCache");
		}
		
		return placeBtnsCache;
    }
    
    /**
     * Returns the cached TicketsDb for the bus's file name, or opens one and caches it; the lock
     * keeps two callers from opening the same file twice.
     */
    public synchronized TicketsDb createOrGetTicketsDb(AwsBusInfo.AwsBusId busId)
	{
		final String dbName = busId.getFileName();
		TicketsDb result = ticketsDb.get(dbName);
		if (result == null)
		{
			result = new TicketsDb(this.getAndroidContext(), dbName);
			ticketsDb.put(dbName, result);
		}
		return result;
	}
    
    @Override
    public String getWsUrl()
    {
    	// The flag is read on every call, so switching it affects the next request.
    	// The system properties "amsbus.ws.url.test" / "amsbus.ws.url.live" override the base URLs.
    	if(getCommonDb().getUseTestWs())
    		return System.getProperty("amsbus.ws.url.test", "http://ws-test.example:8508/A4Res.Planky/json");
    	else
    		return System.getProperty("amsbus.ws.url.live", "https://ws.example:8508/A4Res.Planky/json");
    }
	
	@Override
	public String getSessionId()
	{
		// Reading this may create CommonDb on first use via getCommonDb.
		return getCommonDb().getSessionId();
	}
	
	@Override
	public void logExceptionToCrashlytics(Exception e)
	{
	}

	@Override
	public void requestGoogleBackupIfNeeded(String version)
    {	
    }



	@Override
	public AwsBase.AwsLoginInfo tryGetLoginInfo()
	{
		return getCommonDb().getLoginInfo();
	}
	

	@Override
	public void setLoginResult(AwsBase.AwsLoginInfo loginInfo, String sessionId)
	{
		// Stores login info and session together, so getSessionId and tryGetLoginInfo then read
		// the new values from CommonDb.
		getCommonDb().setLoginResult(loginInfo, sessionId);
	}
}
