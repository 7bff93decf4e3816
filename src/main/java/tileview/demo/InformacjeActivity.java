/*
 * Screen that only inflates informacje_layout when created; it keeps no state and handles no
 * input.
 */
package tileview.demo;

import android.app.Activity;
import android.os.Bundle;

public class InformacjeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacje_layout);
    }

}
