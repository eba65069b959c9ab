/*
 * Support-request form. It registers name, email and message fields and passes the checked values
 * to ApiUtil.support, which RequestFormActivity runs on a background thread.
 */
package it.agi.android.agiproducer;

import android.os.Bundle;

import it.agi.android.agiproducer.utils.ApiUtil;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Support request form, sent with ApiUtil.support.
 */
public class RequestSupportActivity extends RequestFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_support);

        addField("name", R.id.request_support_name);
        addField("email", R.id.request_support_email);
        addField("message", R.id.request_support_message);
        // Must come after setContentView, because the button is looked up in the inflated layout.
        setSendButton(R.id.request_support_send);
    }

    @Override
    protected void send(Map<String, String> params) throws IOException, JSONException {
        ApiUtil.getInstance().support(params);
    }
}
