package com.service.meetingschedule;

import android.accounts.Account;
import android.app.Activity;

import app.drive.DriveBackupManager;

import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Builds a MIME message with optional attachments and sends it through the Gmail API as the sender
 * account.
 */
public abstract class MailSender {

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
		// The from address must be a Google account on the device; the credential is scoped to
		// gmail.send only.
		Account account = new Account(
			mailAccount, "com.google");

		g1.a_2 gmail = new g1.a_2.a_3(
				R0.a_2.a(),
				new S0.a_2(),
				DriveBackupManager.buildCredential(
						activity, account, "https://www.googleapis.com/auth/gmail.send"))
			.b(activity.getString(
				activity.getApplicationInfo().labelRes)).a();

		Message message = new Message();
		message.setRaw(raw);
		// "me" addresses the authenticated account.
		gmail.a().a().a("me", message).execute();
	}

	public static void sendEmail(Activity activity,
			String from, String to, String cc, String subject, String text,
			Attachment... attachments) throws IOException, z1.g_2
	{
		Properties props = new Properties();
		z1.k_2 session = z1.k_2.f(props, null);

		A1.k_2 email = new A1.k_2(session);
		email.t(new A1.f_2(from));
		email.j(z1.f_2.a_2.c, new A1.f_2(to));
		// Cc is added only when it is non-null and non-empty.
		if (cc != null && cc.length() > 0)
			email.j(z1.f_2.a_2.d, new A1.f_2(cc));

		email.u(subject);

		A1.j_2 body = new A1.j_2();
		body.d(text);

		z1.h_2 multipart = new A1.l_2();
		// The text is always the first part, and attachments follow in argument order.
		multipart.a(body);

		for (Attachment attachment : attachments) {
			body = new A1.j_2();
			body.k(attachment.file);
			body.u(attachment.name);
			multipart.a(body);
		}

		email.r(multipart);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole message, attachments included, is buffered in memory before encoding.
		email.y(os);
		String raw = E1.a_2.q(os.toByteArray());

		sendMessage(activity, from, raw);
	}

}
