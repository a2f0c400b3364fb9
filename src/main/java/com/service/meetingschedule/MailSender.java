/*
 * Builds a MIME email with JavaMail and sends it through the Gmail API as the Google account whose
 * name is the sender address. The email has a sender, a recipient, an optional CC, a subject,
 * plain text and any file attachments. sendEmail assembles the message, serializes it and encodes
 * it. It then passes the encoded string to sendMessage, which builds an authorized Gmail client
 * for that account and posts the message.
 */
package com.service.meetingschedule;

import android.accounts.Account;
import android.app.Activity;

import app.drive.DriveBackupManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public abstract class MailSender {

	/**
	 * Pairs a file on disk with the file name the recipient sees, which may differ from the file's
	 * own name.
	 */
	public static class Attachment {
		public java.io.File file;
		public String name;

		Attachment(File file, String name) {
			this.file = file;
			this.name = name;
		}
	};

	private static void sendMessage(Activity activity,
			String mailAccount, String raw) throws IOException
	{
		// The sender address is used as the Android account name, with the Google account type, to
		// look up the credential.
		Account account = new Account(
			mailAccount, "com.google");

		// The credential asks only for the gmail.send scope, the client's application name is the
		// app label, and the root URL comes from DriveBackupManager.
		Gmail gmail = new Gmail.Builder(
				new NetHttpTransport(),
				GsonFactory.getDefaultInstance(),
				DriveBackupManager.buildCredential(
						activity, account, "https://www.googleapis.com/auth/gmail.send"))
			.setApplicationName(activity.getString(
				activity.getApplicationInfo().labelRes))
			.setRootUrl(DriveBackupManager.getRootUrl(activity, Gmail.DEFAULT_ROOT_URL)).build();

		Message message = new Message();
		message.setRaw(raw);
		// "me" means the authenticated account; execute() blocks on the network, and its
		// IOException reaches sendEmail's caller.
		gmail.users().messages().send("me", message).execute();
	}

	public static void sendEmail(Activity activity,
			String from, String to, String cc, String subject, String text,
			Attachment... attachments) throws IOException, MessagingException
	{
		Properties props = new Properties();
		// Empty properties suffice here because the session only builds and serializes the message
		// and never opens a transport.
		Session session = Session.getDefaultInstance(props, null);

		MimeMessage email = new MimeMessage(session);
		email.setFrom(new InternetAddress(from));
		email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
		if (cc != null && cc.length() > 0)
			email.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc));

		email.setSubject(subject);

		MimeBodyPart body = new MimeBodyPart();
		body.setText(text);

		// The text part goes first and the attachments follow in argument order; with no
		// attachments the multipart holds only the text.
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(body);

		for (Attachment attachment : attachments) {
			body = new MimeBodyPart();
			body.attachFile(attachment.file);
			body.setFileName(attachment.name);
			multipart.addBodyPart(body);
		}

		email.setContent(multipart);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		email.writeTo(os);
		// The Gmail raw field takes URL-safe Base64, so the plain alphabet is not used.
		String raw = Base64.encodeBase64URLSafeString(os.toByteArray());

		sendMessage(activity, from, raw);
	}

}
