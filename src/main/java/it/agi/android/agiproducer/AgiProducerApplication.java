/*
 * Initialises Firebase, then the preference, database and API helpers, once per process start, so
 * that later PrefUtil and DBUtil getInstance calls return a built instance.
 */
package it.agi.android.agiproducer;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.DBUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

public class AgiProducerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        PrefUtil.init(this);
        DBUtil.init(this);
        ApiUtil.init(this);
    }
}
