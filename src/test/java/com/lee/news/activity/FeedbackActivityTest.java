/*
 * Tests the feedback screen. A valid send goes over HTTPS through a proxy at the local feed
 * server, and the test then reads the row the server wrote to target/feedback.jsonl. A send
 * through a proxy port expected to fail must keep the screen open and show the error toast.
 * Invalid input must list every problem in a dialog and start no send. useProxy changes JVM-wide
 * settings, the proxy system properties and the default HTTPS socket factory, and the @After
 * method clears the properties.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lee.news.AppHost;
import com.lee.news.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Feedback: validation, then the GET to the datastore over HTTPS (the stand-in, reached as the proxy). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets a freshly built
     * activity.
     */
    private final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

    @After
    public void clearProxy() {
        // The proxy properties apply to the whole JVM, so they are cleared to stop later tests
        // from connecting through the proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Fills in the message and email and clicks submit; the feedback type spinner keeps whatever
     * the layout gives it.
     */
    private void submit(String message) {
        ((EditText) activity.findViewById(R.id.feedback_message)).setText(message);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("reader@news.example");
        activity.findViewById(R.id.submit).performClick();
    }

    /** Only HTTPS goes through the stand-in, whose datastore certificate is trusted here. */
    private static void useProxy(int port) throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory keystore instead of reading a file.
        trusted.load(null, null);
        try (InputStream pem = new FileInputStream("stubs/datastore.pem")) {
            // The resulting socket factory trusts only the certificate in stubs/datastore.pem, so
            // a server presenting any other certificate fails the handshake.
            trusted.setCertificateEntry("datastore", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Sets the default for every HttpsURLConnection opened later in this JVM, not just in this
        // test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void sendsTheFeedbackToTheDatastore() throws Exception {
        AppHost.startFeedServer();
        useProxy(AppHost.FEED_PORT);
        // The nanoTime suffix makes each run's message unique, so the row found below belongs to
        // this send. The & and = would break a query string if left unencoded, so finding the
        // message whole shows it was encoded.
        String message = "Love it & more=yes " + System.nanoTime();
        submit(message);

        // A successful send finishes the activity.
        assertTrue(AppHost.runUntil(() -> activity.isFinishing()));
        assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        Path rows = Paths.get("target/feedback.jsonl");
        List<String> lines = Files.readAllLines(rows, StandardCharsets.UTF_8);
        // The last line of the file is taken as this send's row.
        String row = lines.get(lines.size() - 1);
        assertTrue(row, row.contains(message));
        assertTrue(row, row.contains("Bug report"));
        assertTrue(row, row.contains("com.gomadison.news"));
    }

    @Test
    public void aFailedSendKeepsTheScreenOpen() throws Exception {
        // Port 1 is used as a proxy the send is expected to fail through.
        useProxy(1);
        submit("Hello");
        // Waits for any toast, then checks that it is the error text and that the screen stayed
        // open.
        assertTrue(AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.feedback_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void listsEveryProblemAndSendsNothing() throws Exception {
        ((Spinner) activity.findViewById(R.id.feedback_type))
                .setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item));
        // The spinner now has an empty adapter, so no type can be selected. Together with the
        // empty message, that gives two problems.
        submit("");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each problem takes its own line, and every line ends with a newline, including the last.
        assertEquals("A feedback type must be selected.\nThe feedback message is empty.\n", text);
        // Runs pending main-thread work so that a started send would have had time to show a
        // toast; none may appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
