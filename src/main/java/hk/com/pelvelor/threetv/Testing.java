/*
 * Shows the category home layout on its own, printing any exception thrown while it is inflated.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.os.Bundle;

public class Testing extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        setContentView(R.layout.categoryhome);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
