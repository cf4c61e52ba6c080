/*
 * Runs the log upload through AutoFeedbackModule against the servers started in setUp, and reads
 * what arrived from Sink.receivedLogs(). Both tests wait for the cached upload JSON in
 * SharedFileControl to become null, which marks a finished upload.
 */
package com.pelsavio.autofeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.Login.LandingPage;
import com.pelsavio.service.JobHost;
import com.pelsavio.stubs.Sink;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Send log": the app's log files, zipped and uploaded to the log repository's stand-in (Sink), as
 * Settings sends them and as LandingPage resends a cached upload on launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class AutoFeedbackModuleTest {

    @Before
    public void setUp() {
        StubServers.start();
        // Cleared so that index 0 and the size checks refer to this test's uploads only.
        Sink.receivedLogs().clear();
    }

    @Test
    public void sendLogUploadsTheLogFilesZipped() throws Exception {
        // Written through the app's Log so the line lands in the log file that gets zipped.
        Log.i("AutoFeedbackModuleTest", "a line for the log repository");
        // A non-null cache lets the wait below prove that the upload succeeded and cleared it.
        SharedFileControl.setAutoFeedbackCacheJson("{}");
        AutoFeedbackModule.getInstance().sendFeedbackWithType(AutoFeedbackModule.TYPE_MANUAL);

        // A successful upload drops any payload kept for a retry.
        assertTrue(JobHost.runUntil(() -> SharedFileControl.getAutoFeedbackCacheJson() == null, 10000));
        // The first upload is a zip whose first entry is the current log file, named as
        // FileLoggingTree names it.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Sink.receivedLogs().get(0)));
        ZipEntry entry = zip.getNextEntry();
        assertEquals(FileLoggingTree.getLogFile().getName(), entry.getName());
        String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("a line for the log repository"));
    }

    @Test
    public void automaticFeedbackWaitsForConsentAndACachedUploadGoesOutOnLaunch() throws Exception {
        // Consent is off, so this purchase feedback must send nothing; the single upload counted
        // below proves it.
        SharedFileControl.setHelpImproveTMPWP(false);
        AutoFeedbackModule.getInstance().sendFeedbackWithType(AutoFeedbackModule.TYPE_PURCHASE);

        byte[] cached = "a zip kept from a failed upload".getBytes(StandardCharsets.UTF_8);
        // The cached payload carries uid, content_name and the Base64 content. On launch,
        // LandingPage decodes the content and uploads the bytes unchanged.
        SharedFileControl.setAutoFeedbackCacheJson(new JSONObject().put("uid", "u1").put("content_name", "1")
                .put("content", Base64.getEncoder().encodeToString(cached)).toString());
        Robolectric.buildActivity(LandingPage.class).setup();

        assertTrue(JobHost.runUntil(() -> SharedFileControl.getAutoFeedbackCacheJson() == null, 10000));
        assertEquals(1, Sink.receivedLogs().size());
        assertEquals(new String(cached, StandardCharsets.UTF_8),
                new String(Sink.receivedLogs().get(0), StandardCharsets.UTF_8));
    }
}
