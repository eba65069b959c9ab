/*
 * Access-request form. It registers its name, surname, email and company fields, wires the send
 * button, and passes the checked values to ApiUtil.register. RequestFormActivity calls this on a
 * background thread.
 */
package it.agi.android.agiproducer;

import android.os.Bundle;

import it.agi.android.agiproducer.utils.ApiUtil;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Access request form, sent with ApiUtil.register.
 */
public class RequestAccessActivity extends RequestFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_access);

        addField("name", R.id.request_access_name);
        addField("surname", R.id.request_access_surname);
        addField("email", R.id.request_access_email);
        addField("company", R.id.request_access_company);
        // Must follow setContentView, because the button and the fields are looked up in the
        // inflated layout.
        setSendButton(R.id.request_access_send);
    }

    @Override
    protected void send(Map<String, String> params) throws IOException, JSONException {
        ApiUtil.getInstance().register(params);
    }
}
