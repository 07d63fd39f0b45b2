package com.obmetia.utapro;

import android.os.Handler;

public class UIHandler
{
    private Handler mHandler = new Handler();
    private int INTERVAL = 1000;
 
    private Runnable mStatusChecker;

    //Create the handler with a runnable containing the UI-specific code to be run on every interval ms
    public UIHandler(final Runnable uiCode)
    {
    	// The runnable posts itself again after each run, so the given code repeats every INTERVAL
    	// ms until stopUpdates removes it.
    	mStatusChecker = new Runnable() {
			
			@Override
			public void run() {
                //run the given code
                uiCode.run();         
                //do the thing one interval from now in this thread
                mHandler.postDelayed(this, INTERVAL);
			}
		};
    }
    
    //Create the handler with a given delay rather than using the default of one second
    public UIHandler(final Runnable uiCode, int interval)
    {
    	//call the simpler constructor
    	this(uiCode);
    	
    	//set the interval
    	INTERVAL = interval;
    }
    
    /**
     * The first run happens at once on the calling thread. Later runs go through mHandler.
     */
    public void startUpdates()
    {
    	//single start
        mStatusChecker.run();
    }
 
    public void stopUpdates()
    {
        mHandler.removeCallbacks(mStatusChecker);
    }
}
