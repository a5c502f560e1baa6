/*
 * Checks that JavaMail, given an S/MIME message produced by SMIME, returns the content object the
 * S/MIME handlers make, and that writing that object back through the handler gives a message that
 * still verifies or decrypts. Each test builds a message with SMIME, parses it with read, takes
 * getContent, and passes the content to rewritten, which sets it again and serializes it. The
 * result is checked with openssl and with desecure under the recipient's vault. A clearsigned
 * message must parse as SMimeMultipartSigned, opaque signed and enveloped ones come back as
 * InputStream, and the pkcs7 handler must refuse any other object with an IOException.
 */
package com.elvinex.messaging.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.CMSKeyTransRecipientInfo;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.mail.handlers.smime_application_pkcs7;
import com.elvinex.messaging.smime.SMIME;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The S/MIME content handlers, found by JavaMail through META-INF/mailcap. */
public class MailHandlersTest {

	private static final String TEXT = "Hello from KeyTools\r\n";

	/** What a mail client clearsigns: a MIME entity, headers and body. */
	private static final String ENTITY = "Content-Type: text/plain; charset=us-ascii\r\n\r\n" + TEXT;

	/**
	 * Parses raw bytes into a MimeMessage under a session built from empty properties, so no mail
	 * server settings take part.
	 */
	private static MimeMessage read(byte[] message) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(message));
	}

	/**
	 * The message written with its content set again, so that JavaMail writes the content through its handler.
	 * The transfer encoding is kept: without one, JavaMail reads a stream to choose one, and the stream is then spent.
	 */
	private static byte[] rewritten(MimeMessage message, Object content) throws Exception {
		// Captured before setContent so the same encoding can be put back afterwards; null means
		// the parsed message had none. Only the first header value is restored.
		String[] encoding = message.getHeader("Content-Transfer-Encoding");
		// Passing the parsed content type back keeps the same MIME type, so JavaMail picks the
		// same handler to write the content.
		message.setContent(content, message.getContentType());
		if (encoding != null)
			message.setHeader("Content-Transfer-Encoding", encoding[0]);
		// saveChanges brings the headers in line with the new content before writeTo serializes
		// the message.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Opens a written message with the named party's vault and returns the recovered content as a
	 * string in the platform charset. The returned SMIMEFormat is dropped, so callers can check
	 * only the content.
	 */
	private static String desecure(byte[] message, String who) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SMIME.desecure(new ByteArrayInputStream(message), content, TestData.vault(who), null);
		return content.toString();
	}

	@Test
	public void clearsignedMessageIsAnSMimeMultipartSigned() throws Exception {
		ByteArrayOutputStream clearsigned = new ByteArrayOutputStream();
		SMIME.clearsign(TestData.in(ENTITY), clearsigned, TestData.vault("alice"), null);
		MimeMessage message = read(clearsigned.toByteArray());
		Object content = message.getContent();
		// The class name is the failure message, so a wrong handler shows which type JavaMail
		// produced instead.
		assertTrue(content.getClass().getName(), content instanceof SMimeMultipartSigned);

		byte[] written = rewritten(message, content);
		// openssl with -noverify checks the signature but not the certificate chain; both it and
		// the library itself must recover the exact entity, headers included.
		assertEquals(ENTITY, new String(TestData.openssl(written, "smime", "-verify", "-noverify")));
		assertEquals(ENTITY, desecure(written, "bob"));
	}

	@Test
	public void signedAndEnvelopedMessagesAreStreams() throws Exception {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), signed, TestData.vault("alice"), null);
		ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
		CMSEnvelopedData forBob = new CMSEnvelopedData();
		forBob.addRecipientInfo(new CMSKeyTransRecipientInfo(TestData.certificate("bob")));
		SMIME.encrypt(TestData.in(TEXT), enveloped, TestData.vault("alice"), forBob);

		// The same round trip runs on both opaque forms, and the recipient's vault is used for
		// both: it can open the envelope and also read the signed form.
		for (byte[] smime : new byte[][] { signed.toByteArray(), enveloped.toByteArray() }) {
			MimeMessage message = read(smime);
			Object content = message.getContent();
			assertTrue(content.getClass().getName(), content instanceof InputStream);
			assertEquals(TEXT, desecure(rewritten(message, content), "bob"));
		}
	}

	@Test
	public void pkcs7HandlerRefusesWhatIsNotAStream() throws Exception {
		try {
			new smime_application_pkcs7().writeTo("not a stream", "application/pkcs7-mime", new ByteArrayOutputStream());
			fail("a String written as application/pkcs7-mime");
		} catch (IOException expected) {
			// The exact message text is asserted, so any change to the handler's wording breaks
			// this test.
			assertEquals("ERR: application/pkcs7 - unknown writeTo parameter", expected.getMessage());
		}
	}
}
