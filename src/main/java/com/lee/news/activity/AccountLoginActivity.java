/*
 * Login screen for premium sections, prefilled with the credentials saved the last time the button
 * was pressed. A click checks the entered email and password against the subscription service. On
 * success it stores the day of the year and returns RESULT_OK to the caller, passing the caller's
 * "loginExtra" back.
 */
package com.lee.news.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.R;
import com.lee.news.account.SubscriptionService;
import com.lee.util.LogUtils;

import java.util.Calendar;

/**
 * Signs the user in for premium sections; on an active subscription hands "loginExtra" back with
 * RESULT_OK.
 */
public class AccountLoginActivity extends NewsReaderSlidingActivity {

    private static final String TAG = LogUtils.makeLogTag("AccountLoginActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        // Logged once per creation as a page view of "/login".
        tracker.track(new UIViewEvent(AccountLoginActivity.class, "/login"));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText emailEditText = (EditText) findViewById(R.id.login_email);
        final EditText passwordEditText = (EditText) findViewById(R.id.login_password);
        final TextView messageTextView = (TextView) findViewById(R.id.login_message);
        // Defaults to empty text when nothing has been saved yet.
        emailEditText.setText(prefs.getString("user_email", ""));
        passwordEditText.setText(prefs.getString("user_password", ""));

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                // Checked before anything is saved, so empty fields never overwrite the stored
                // credentials.
                if (email.isEmpty() || password.isEmpty()) {
                    messageTextView.setText(R.string.login_empty);
                    return;
                }

                // Saved before the subscription check, so credentials that are rejected are still
                // prefilled next time; commit writes synchronously.
                prefs.edit().putString("user_email", email).putString("user_password", password).commit();
                boolean subscribed = SubscriptionService.isSubscribed(email, password);
                LogUtils.LOGD(TAG, "subscribed: " + subscribed);
                if (!subscribed) {
                    messageTextView.setText(R.string.login_not_subscribed);
                    return;
                }

                // NewsApplication.isUserSubscribed reads this day of year.
                prefs.edit().putInt("user_subscription", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
                // Returns the launching intent's "loginExtra" unchanged (null if it had none), so
                // the caller can pick up what it stored there.
                setResult(RESULT_OK, new Intent().putExtra("loginExtra", getIntent().getStringExtra("loginExtra")));
                finish();
            }
        });
    }
}
