/*
 * Shows the splash layout and, for a VIEW intent, reads the host of the data URI into a local. The
 * activity ends itself whenever it is paused.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UriReceiver extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        
        	setContentView(R.layout.splashscreen);
        	
        	// A null action or data throws here and is caught below, leaving the splash layout on
        	// screen.
        	if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri=getIntent().getData();
                String name = uri.getHost();
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();        	
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Finishing on pause means leaving this screen closes it.
    	finish();
    }
}
