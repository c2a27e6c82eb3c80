/*
 * Shows a form for sending app feedback and submits it as one GET request through the shared
 * Volley queue. The submit handler checks that a type is selected and that the message is not
 * empty, collects every problem and shows them together in one dialog. When the input is valid, it
 * URL-encodes the app id, type, message and optional email into query parameters, shows a
 * cancelable progress dialog and queues the request. Success closes the screen, while an error
 * keeps it open so the user can try again.
 */
package com.lee.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lee.analytics.AggregateTracker;
import com.lee.analytics.events.UIViewEvent;
import com.lee.news.BuildConfig;
import com.lee.news.R;
import com.lee.news.sync.RequestQueueManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dialog_feedback);
		final Spinner feedbackTypeSpinner = (Spinner) findViewById(R.id.feedback_type);
		final EditText feedbackEditText = (EditText) findViewById(R.id.feedback_message);
		final EditText emailEditText = (EditText) findViewById(R.id.feedback_email);

		// Spinner choices come from the feedback_types string array; the chosen text itself is
		// sent as the feedback code.
		SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.feedback_types, android.R.layout.simple_spinner_dropdown_item);
		feedbackTypeSpinner.setAdapter(adapter);
		
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String feedbackType = "";
                String feedbackMessage = "";
                String feedbackEmail = "";

				List<String> errors = new ArrayList<>();
				if (feedbackTypeSpinner.getSelectedItem() == null) {
					errors.add("A feedback type must be selected.");
				}
				else {
					feedbackType = feedbackTypeSpinner.getSelectedItem().toString();
				}

				// An empty message is an error, but a message of only spaces passes because the
				// text is not trimmed.
				if (feedbackEditText.getText() == null ||
                        feedbackEditText.getText().toString().isEmpty()) {
					errors.add("The feedback message is empty.");
				}
				else {
					feedbackMessage = feedbackEditText.getText().toString();
				}

                // Email is optional and is sent as an empty value when left blank.
                if (emailEditText.getText() != null)
                    feedbackEmail = emailEditText.getText().toString();
				
				// Both errors can appear at once; each goes on its own line in the dialog.
				if (errors.size() > 0) {
					//display errors dialog
					StringBuilder sb = new StringBuilder();
					for (String err : errors) {
						sb.append(err).append('\n');
					}

                    new AlertDialog.Builder(FeedbackActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Please correct these errors:")
                        .setMessage(sb.toString())
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
				}
				
				else {

					StringBuilder feedbackUrl = new StringBuilder();
                    feedbackUrl.append("https://api.feedback.example/datastore/v1/updateData.json");
                    feedbackUrl.append("?tname=app_feedback&method=append");
                    // The one-argument URLEncoder.encode uses the platform default charset; every
                    // text value is encoded so spaces and ampersands stay inside their parameter,
                    // while the int version code needs no encoding.
                    feedbackUrl.append("&datafld[]=app_name&dataval[]=").append(URLEncoder.encode(BuildConfig.APPLICATION_ID));
                    feedbackUrl.append("&datafld[]=app_version&dataval[]=").append(BuildConfig.VERSION_CODE);
                    feedbackUrl.append("&datafld[]=feedback_code&dataval[]=").append(URLEncoder.encode(feedbackType));
                    feedbackUrl.append("&datafld[]=feedback_text&dataval[]=").append(URLEncoder.encode(feedbackMessage));
                    feedbackUrl.append("&datafld[]=email&dataval[]=").append(URLEncoder.encode(feedbackEmail));

					final String feedbackUrlEncoded = feedbackUrl.toString();
					// Indeterminate and cancelable: backing out hides the dialog but leaves the
					// queued request running.
					final ProgressDialog dialog = ProgressDialog.show(FeedbackActivity.this,
                            "Feedback Status", "sending feedback...", true, true);
					// Given only a URL, StringRequest issues a GET; the response body is ignored
					// and any success counts as sent.
					StringRequest reqJSON = new StringRequest(
							feedbackUrlEncoded,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									dialog.dismiss();

                                    Toast.makeText(FeedbackActivity.this, R.string.feedback_sent,
                                            Toast.LENGTH_LONG).show();

									FeedbackActivity.this.finish();
								}
                            },
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError err) {
									// The activity stays open with the user's input intact so it
									// can be sent again.
									dialog.dismiss();

                                    Toast.makeText(FeedbackActivity.this, R.string.feedback_error,
                                            Toast.LENGTH_SHORT).show();
								}
                            });

					// Add it to the RequestQueue
					RequestQueueManager.getInstance().add(reqJSON);

                }
				
			}
		});
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FeedbackActivity.this.finish();
			}
		});

        // Records a view of the feedback screen each time the activity is created.
        AggregateTracker.getInstance().track(new UIViewEvent(FeedbackActivity.class, "/feedback"));
	}

}
