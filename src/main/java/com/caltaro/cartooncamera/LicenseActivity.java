/*
 * Shows the bundled license text from a raw resource, or an error text if the resource can't be
 * read.
 */
package com.caltaro.cartooncamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;

public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        TextView t=findViewById(R.id.txt);
        try(InputStream is =getResources().openRawResource(R.raw.license)){
            // The buffer is sized by available() and filled by a single read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            t.setText(new String(buffer));
        } catch(Exception e) {
            t.setText("Error showing licenase. Please view license at http://opencv.org/license.html");
        }
    }
}
