/*
 * Sends one mail through MailSender with a PDF attached and checks that sender, recipient,
 * subject, body and attachment arrive as given. It does this by parsing, as a MIME message, the
 * raw bytes that GoogleApiStandIn recorded. The preference prefGoogleApiRootUrl is set to
 * google.rootUrl() before sendEmail is called, so the send reaches the object whose sentMessages
 * are read afterwards.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.drive.GoogleApiStandIn;
import app.drive.PlayServicesStandIn;

/** A mail with an attachment sent through the Gmail stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.TokenService.class)
public class MailSenderTest {
    @Test
    public void sendsTheMessageWithItsAttachmentAsAddressed() throws Exception {
        GoogleApiStandIn google = new GoogleApiStandIn();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // commit() writes the preference synchronously, so the new root URL is stored before
            // sendEmail runs below.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefGoogleApiRootUrl", google.rootUrl()).commit();
            byte[] pdf = "%PDF-1.4 assignments".getBytes(StandardCharsets.US_ASCII);
            File file = new File(activity.getCacheDir(), "export.pdf");
            Files.write(file.toPath(), pdf);
            // The empty string after the two addresses ends up as no CC header at all, as the
            // assertNull below shows. The attachment is given a display name different from the
            // file's name on disk, and the parsed part must carry the display name.
            MailSender.sendEmail(activity, "ann@example.com", "bob@example.org", "", "Assignments", "See the form.",
                    new MailSender.Attachment(file, "S-89.pdf"));

            List<byte[]> sent = google.sentMessages();
            assertEquals(1, sent.size());
            // The recorded bytes are only read back here, so a Session built from empty Properties
            // is enough to parse them.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(sent.get(0)));
            assertEquals("ann@example.com", ((InternetAddress) message.getFrom()[0]).getAddress());
            assertEquals("bob@example.org", ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress());
            assertNull(message.getRecipients(Message.RecipientType.CC));
            assertEquals("Assignments", message.getSubject());
            Multipart parts = (Multipart) message.getContent();
            // Exactly two parts are expected: the plain body first, then the attachment, whose
            // bytes must equal those written to the cache file.
            assertEquals(2, parts.getCount());
            assertEquals("See the form.", parts.getBodyPart(0).getContent());
            assertEquals("S-89.pdf", parts.getBodyPart(1).getFileName());
            assertArrayEquals(pdf, parts.getBodyPart(1).getInputStream().readAllBytes());
        } finally {
            // Stopped in finally so that a failed assertion still stops it.
            google.stop();
        }
    }
}
