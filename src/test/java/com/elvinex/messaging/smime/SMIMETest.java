/*
 * Exercises the SMIME entry points end to end: opaque and clearsigned signing, enveloping,
 * desecuring, and unwrapping nested layers, plus the stream and MIME-parsing classes beneath them.
 * Messages are written into byte arrays. They are read back either by openssl through
 * TestData.openssl or by SMIME.desecure and SMIME.unwrap with a recipient's vault. The returned
 * SMIMEFormat is checked for its S/MIME type, headers, CMS structure and signer status. Small
 * helpers turn output buffers into strings or input streams, convert openssl's LF line endings to
 * CRLF, collect certificates into the Vector the API takes, and extract the single signer's verify
 * status.
 */
package com.elvinex.messaging.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSKeyTransRecipientInfo;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Base64;
import java.util.Vector;

import org.junit.Test;

public class SMIMETest {

	private static final String TEXT = "Hello from KeyTools\r\n";
	/** What is clear-signed: a MIME entity, as a mail client hands it over. */
	private static final String ENTITY = "Content-Type: text/plain\r\n\r\n" + TEXT;

	private static String s(ByteArrayOutputStream out) {
		// Uses the platform default charset; the compared text here is all ASCII.
		return new String(out.toByteArray());
	}

	private static ByteArrayInputStream in(ByteArrayOutputStream out) {
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** An openssl-made message as it arrives by mail: lines ended by CRLF (openssl writes LF). */
	private static ByteArrayInputStream mail(String name) throws Exception {
		// ISO-8859-1 maps every byte to one char and back, so binary bytes survive the regex. A
		// line already ending in CRLF is matched whole, so its CR is not doubled.
		return new ByteArrayInputStream(new String(TestData.bytes(name), "ISO-8859-1")
			.replaceAll("\r?\n", "\r\n").getBytes("ISO-8859-1"));
	}

	private static Vector certificates(String... who) throws Exception {
		Vector certs = new Vector();
		for (String w : who)
			certs.addElement(TestData.certificate(w));
		return certs;
	}

	private static int signerStatus(SMIMEFormat smf) {
		// The cast assumes the layer holds signed data, so only signed layers may be passed in.
		CMSSignedData signedData = (CMSSignedData) smf.getContentInfo().getContent();
		// Exactly one signer is required, so a message with two signers fails here before any
		// status is read.
		assertEquals(1, signedData.getSignerInfos().numSigners());
		return signedData.getSignerInfos().getSignerInfo(0).getVerifyStatus();
	}

	private static String decrypt(ByteArrayOutputStream msg, String command, String who) throws Exception {
		// openssl gets the recipient's certificate and key as file names made from the party's
		// name with .crt and .key appended.
		return new String(TestData.openssl(msg.toByteArray(), command, "-decrypt", "-recip", who + ".crt", "-inkey", who + ".key"));
	}

	// ---- signing ----

	@Test
	public void signWithVaultGivesOpaqueSignedDataThatOpensslVerifies() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.sign(TestData.in(TEXT), out, TestData.vault("alice"), null);

		assertEquals("signed-data", smf.getSMIMEType());
		// The prefix is matched byte for byte, so header order, CRLF endings and the quoted
		// smime-type value are all part of what is checked.
		assertTrue(s(out).startsWith("MIME-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=\"signed-data\";"));
		// Opaque signed data is binary, so the body must carry a base64 transfer encoding to
		// travel by mail.
		assertTrue(s(out).contains("\r\nContent-Transfer-Encoding: base64\r\n"));
		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
	}

	@Test
	public void signWithSignedDataThatOpensslVerifies() throws Exception {
		CMSSignedData signedData = new CMSSignedData();
		// Only a signer info is added here. Unlike the clearsign variant below, no certificate is
		// added, and openssl with -noverify must still verify the result.
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("alice")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), out, signedData);

		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
	}

	@Test
	public void signWithKeyStoreThatOpensslVerifies() throws Exception {
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.set_SigningCertificate(TestData.certificate("alice"), TestData.privateKey("alice"), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), out, keyStore);

		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
	}

	@Test
	public void clearsignWithVaultGivesMultipartSignedThatOpensslVerifies() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.clearsign(TestData.in(ENTITY), out, TestData.vault("alice"), null);

		assertTrue(smf.isClearsigned());
		String msg = s(out);
		// The header is folded with CRLF and a tab before micalg, and micalg must read sha1 to
		// match the default policy's digest.
		assertTrue(msg, msg.startsWith("MIME-Version: 1.0\r\nContent-Type: multipart/signed; protocol=\"application/pkcs7-signature\";\r\n\tmicalg=sha1; boundary=\""));
		String boundary = SMIMEUtils.getMIMEParameter(smf.getHeader("Content-Type"), "boundary");
		// The entity must appear unchanged between the first delimiter and the signature part; the
		// CRLF before each delimiter belongs to the delimiter, not to the content.
		assertTrue(msg.contains("\r\n--" + boundary + "\r\n" + ENTITY + "\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature;"));
		// The closing delimiter carries two trailing hyphens and ends with a final CRLF.
		assertTrue(msg.endsWith("\r\n--" + boundary + "--\r\n"));
		assertEquals(ENTITY, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
		// the signature is detached: it carries no content
		String signature = new String(TestData.openssl(TestData.openssl(out.toByteArray(), "smime", "-pk7out"), "cms", "-cmsout", "-print", "-inform", "PEM"));
		assertTrue(signature, signature.contains("eContent: <ABSENT>"));
	}

	@Test
	public void clearsignWithSignedDataThatOpensslVerifies() throws Exception {
		// with a CMSSignedData the caller gives what it carries: the signer and its certificate
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("alice")));
		signedData.addCertificate(TestData.certificate("alice"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIME.clearsign(TestData.in(ENTITY), out, signedData);

		assertEquals(ENTITY, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
	}

	// ---- enveloping ----

	@Test
	public void encryptWithEnvelopedDataOpensForEachRecipientWithOpenssl() throws Exception {
		CMSEnvelopedData envelopedData = new CMSEnvelopedData();
		// Each added recipient gets its own key-transport entry, so either private key alone opens
		// the message.
		envelopedData.addRecipientInfo(new CMSKeyTransRecipientInfo(TestData.certificate("bob")));
		envelopedData.addRecipientInfo(new CMSKeyTransRecipientInfo(TestData.certificate("carol")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), envelopedData);

		assertEquals("enveloped-data", smf.getSMIMEType());
		assertTrue(s(out).startsWith("MIME-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=\"enveloped-data\";"));
		assertEquals(TEXT, decrypt(out, "smime", "bob"));
		assertEquals(TEXT, decrypt(out, "smime", "carol"));
	}

	@Test
	public void encryptWithCertificatesOpensForEachRecipientAndTheSenderWithOpenssl() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), certificates("bob"));

		assertEquals("enveloped-data", smf.getSMIMEType());
		// this form adds the sender's certificates as CMS originatorInfo, which only `openssl cms` reads
		assertEquals(TEXT, decrypt(out, "cms", "bob"));
		// Decrypting with the sender's own key shows that this form also makes the sender a
		// recipient.
		assertEquals(TEXT, decrypt(out, "cms", "alice"));
	}

	@Test
	public void signedDataWithCertificatesAndNoSignerIsWrittenAsCertsOnly() throws Exception {
		CMSSignedData signedData = new CMSSignedData();
		signedData.addCertificate(TestData.certificate("alice"));
		signedData.addCertificate(TestData.certificate("bob"));
		// Empty data as the encapsulated content and no signer info make a certs-only structure,
		// which the writer names smime.p7c instead of smime.p7m.
		signedData.setEncapsulatedContent(new CMSData());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SMIMEFormat(new CMSContentInfo(signedData)).write(out);

		assertTrue(s(out), s(out).contains("name=\"smime.p7c\"") && s(out).contains("filename=smime.p7c"));
		// The certificates are read back from the PKCS#7 that openssl extracts and are matched by
		// their common names.
		String certs = new String(TestData.openssl(TestData.openssl(out.toByteArray(), "smime", "-pk7out"), "pkcs7", "-print_certs", "-noout"));
		assertTrue(certs, certs.contains("CN = alice") && certs.contains("CN = bob"));
	}

	@Test
	public void certsOnlyFlagLeavesTheNextSignedMessageSigned() throws Exception {
		CMSSignedData certsOnly = new CMSSignedData();
		certsOnly.addCertificate(TestData.certificate("alice"));
		// The flag is set on this CMSSignedData only. The next sign call, with a vault, must still
		// write smime.p7m and verify, so the flag must not carry over between calls.
		certsOnly.setCertsOnly();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty content is signed, since a certs-only message carries none.
		SMIME.sign(TestData.in(""), out, certsOnly);
		assertTrue(s(out), s(out).contains("filename=smime.p7c"));

		out = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), out, TestData.vault("alice"), null);
		assertTrue(s(out), s(out).contains("filename=smime.p7m"));
		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "smime", "-verify", "-noverify")));
	}

	// ---- desecuring ----

	@Test
	public void desecureReadsOurOwnMessages() throws Exception {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), signed, TestData.vault("alice"), null);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The recipient's vault is used in all three cases, so one call shape covers the signed,
		// clearsigned and enveloped formats.
		SMIMEFormat smf = SMIME.desecure(in(signed), content, TestData.vault("bob"), null);
		assertEquals(TEXT, s(content));
		assertEquals("signed-data", smf.getSMIMEType());
		assertFalse(smf.isClearsigned());
		assertEquals(SMIMEFormat.secureMimeMessageV3, smf.getContentType());
		assertTrue(smf.getHeader("Content-Type").startsWith("Content-Type: application/pkcs7-mime; smime-type=\"signed-data\";"));
		assertTrue(CMSSignedContentFactory.isSignedData(smf.getContentInfo()));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));

		ByteArrayOutputStream clearsigned = new ByteArrayOutputStream();
		SMIME.clearsign(TestData.in(ENTITY), clearsigned, TestData.vault("alice"), null);
		content = new ByteArrayOutputStream();
		smf = SMIME.desecure(in(clearsigned), content, TestData.vault("bob"), null);
		assertEquals(ENTITY, s(content));
		assertTrue(smf.isClearsigned());
		// A clearsigned message has no smime-type parameter, so the type is null even though the
		// signature verified.
		assertNull(smf.getSMIMEType());
		assertTrue(smf.getHeader("Content-Type").startsWith("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\""));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));

		ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
		SMIME.encrypt(TestData.in(TEXT), enveloped, TestData.vault("alice"), certificates("bob"));
		content = new ByteArrayOutputStream();
		smf = SMIME.desecure(in(enveloped), content, TestData.vault("bob"), null);
		assertEquals(TEXT, s(content));
		assertEquals("enveloped-data", smf.getSMIMEType());
		assertFalse(smf.isClearsigned());
		assertTrue(CMSEnvelopedContentFactory.isEnvelopedData(smf.getContentInfo()));
		// info() names each nested structure from the outside in; here the envelope shows
		// EncryptedContentInfo wrapping plain Data.
		assertEquals("SMIME[ContentInfo[EnvelopedData[EncryptedContentInfo[Data]]]]", smf.info());
	}

	@Test
	public void desecureReadsOpensslMessages() throws Exception {
		// content.txt holds the plain text expected from all three openssl messages.
		String opensslText = new String(TestData.bytes("content.txt"));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.desecure(mail("openssl-signed.eml"), content, TestData.vault("bob"), null);
		assertEquals(opensslText, s(content));
		assertEquals("signed-data", smf.getSMIMEType());
		assertFalse(smf.isClearsigned());
		assertEquals("SMIME[ContentInfo[SignedData[ContentInfo[Data]]]]", smf.info());
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));

		content = new ByteArrayOutputStream();
		smf = SMIME.desecure(mail("openssl-clearsigned.eml"), content, TestData.vault("bob"), null);
		assertEquals(opensslText, s(content));
		assertTrue(smf.isClearsigned());
		// openssl quotes the micalg value, while this library's clearsign output does not, so the
		// reader must accept both forms.
		assertTrue(smf.getHeader("Content-Type").contains("micalg=\"sha1\""));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));

		content = new ByteArrayOutputStream();
		smf = SMIME.desecure(mail("openssl-enveloped.eml"), content, TestData.vault("bob"), null);
		assertEquals(opensslText, s(content));
		assertEquals("enveloped-data", smf.getSMIMEType());
		assertTrue(CMSEnvelopedContentFactory.isEnvelopedData(smf.getContentInfo()));
	}

	@Test
	public void desecureReportsAlteredClearsignedContent() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIME.clearsign(TestData.in(ENTITY), out, TestData.vault("alice"), null);
		// The replacement keeps the length and touches only the signed entity. The signature part
		// is base64, which cannot contain the spaces in the searched text.
		byte[] altered = s(out).replace("Hello from KeyTools", "Hello from KeyT00ls").getBytes();

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SMIMEFormat smf = SMIME.desecure(new ByteArrayInputStream(altered), content, TestData.vault("bob"), null);
		// Desecuring does not throw on a bad signature: the altered content is still streamed out,
		// and the failure shows only as a negative signer status.
		assertEquals(ENTITY.replace("KeyTools", "KeyT00ls"), s(content));
		int status = signerStatus(smf);
		assertNotEquals(CMSSignerInfo.VERIFY_SUCCESS, status);
		assertTrue(status < 0);
	}

	// ---- unwrapping layer by layer ----

	@Test
	public void unwrapSignedThenEncrypted() throws Exception {
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), signed, TestData.vault("alice"), null);
		ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
		// Encrypting the whole signed message, headers included, nests one S/MIME message inside
		// the envelope.
		SMIME.encrypt(in(signed), enveloped, TestData.vault("alice"), certificates("bob"));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// unwrap follows the layers in turn. It returns the outermost layer and writes the
		// innermost content.
		SMIMEFormat outer = SMIME.unwrap(in(enveloped), content, TestData.vault("bob"), null);
		assertEquals(TEXT, s(content));
		assertEquals("enveloped-data", outer.getSMIMEType());
		SMIMEFormat inner = outer.getInnerSMIMELayer();
		assertEquals("signed-data", inner.getSMIMEType());
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(inner));
		// A null inner layer marks the end of the chain.
		assertNull(inner.getInnerSMIMELayer());
	}

	@Test
	public void unwrapEncryptedThenSigned() throws Exception {
		ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
		SMIME.encrypt(TestData.in(TEXT), enveloped, TestData.vault("alice"), certificates("bob"));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// The same nesting in reverse: the envelope is signed, so the verified layer is now the
		// outer one.
		SMIME.sign(in(enveloped), signed, TestData.vault("alice"), null);

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SMIMEFormat outer = SMIME.unwrap(in(signed), content, TestData.vault("bob"), null);
		assertEquals(TEXT, s(content));
		assertEquals("signed-data", outer.getSMIMEType());
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(outer));
		SMIMEFormat inner = outer.getInnerSMIMELayer();
		assertEquals("enveloped-data", inner.getSMIMEType());
		assertNull(inner.getInnerSMIMELayer());
	}

	// ---- MIME parts and their Base64 ----

	@Test
	public void base64StreamFlushedMidwayKeepsOneEncoding() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// "Hello" is five bytes, leaving two unencoded after the first three. A flush that padded
		// them would put "=" mid-stream, so the text decoding as one run shows the leftover bytes
		// were carried over to the next write.
		SMIMEBase64OutputStream base64 = new SMIMEBase64OutputStream(out);
		base64.write("Hello".getBytes());
		base64.flush();
		base64.write(" from KeyTools".getBytes());
		base64.close();
		assertEquals("Hello from KeyTools", new String(Base64.getMimeDecoder().decode(out.toByteArray())));
	}

	@Test
	public void clearsignedBodyBeginningWithItsBoundaryIsRead() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SMIMEFormat signed = SMIME.clearsign(TestData.in(ENTITY), out, TestData.vault("alice"), null);
		// a mail reader hands over the headers it parsed and a body without preamble, as JavaMail writes it
		String body = s(out).substring(s(out).indexOf("\r\n--") + 2);
		DesecureParams params = new DesecureParams();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		params.setContentOutputStream(content);
		params.setVault(TestData.vault("bob"));
		// Only data and signed-data content factories are supplied, and these suffice for a
		// clearsigned body.
		Vector factories = new Vector();
		factories.addElement(new CMSDataContentFactory());
		factories.addElement(new CMSSignedContentFactory());
		// Constructing the format parses the body and writes the content to the stream set in
		// params.
		SMIMEClearsignedFormat smf = new SMIMEClearsignedFormat(TestData.in(body), params, signed.getHeaders(), factories);
		assertEquals(ENTITY, s(content));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));
	}

	@Test
	public void multipartPartEndsAtItsDelimiter() throws Exception {
		String stream = "Hello\r\n--Boundary_1\r\nnext part";
		BufferedInputStream in = new BufferedInputStream(TestData.in(stream));
		SMIMEMultipartInputStream part = new SMIMEMultipartInputStream(in, "Boundary_1");
		// skip stops before the CRLF that opens the delimiter: first 5 bytes for "Hello", then 0,
		// because the CRLF belongs to the delimiter.
		assertEquals(5, part.skip(100));
		assertEquals(0, part.skip(100));
		// The underlying stream is left at the delimiter, so readBoundary can still consume it.
		assertTrue(SMIMEUtils.readBoundary(in, "Boundary_1"));

		// a clearsigned message read line by line (reads shorter than the delimiter, which begins with a line of its own)
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		SMIME.clearsign(TestData.in(ENTITY), signed, TestData.vault("alice"), null);
		Vector lines = new Vector();
		// The lookbehind split keeps each newline at the end of its line, so the joined streams
		// reproduce the message exactly.
		for (String line : s(signed).split("(?<=\n)"))
			lines.addElement(TestData.in(line));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// SequenceInputStream returns no more than the current line per read, so the delimiter
		// must be found across several reads.
		SMIMEFormat smf = SMIME.desecure(new SequenceInputStream(lines.elements()), content, TestData.vault("bob"), null);
		assertEquals(ENTITY, s(content));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, signerStatus(smf));
	}

	// ---- input that is not S/MIME ----

	@Test
	public void nonSmimeInputIsStreamedOutOrRefused() throws Exception {
		// Three inputs without an S/MIME content type: headers without Content-Type, a plain text
		// part, and bare text with no headers.
		String[] streamed = { "Subject: no content type\r\n\r\n" + TEXT, "Content-Type: text/plain\r\n\r\n" + TEXT, TEXT };
		for (String msg : streamed) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// A null result means the input was not S/MIME. It is then passed through unchanged,
			// headers included.
			assertNull(SMIME.desecure(TestData.in(msg), content, TestData.vault("bob"), null));
			assertEquals(msg, s(content));
		}
		try {
			// An S/MIME content type without a transfer encoding is refused instead of being
			// passed through.
			SMIME.desecure(TestData.in("Content-Type: application/pkcs7-mime\r\n\r\n" + TEXT), new ByteArrayOutputStream(), TestData.vault("bob"), null);
			fail("S/MIME without a transfer encoding was read");
		}
		catch (SMIMEException e) {
			// String.valueOf keeps a null message from making the assertion itself throw.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("No content-transfer-encoding"));
		}
	}

	@Test
	public void headersPastTheMaximumLengthAreRefused() throws Exception {
		DesecureParams params = new DesecureParams();
		// The X-Long line is 8 characters of name and separator plus 80 letters, 88 in all, past
		// the 64 limit.
		params.setMaximumHeaderLength(64);
		params.setContentOutputStream(new ByteArrayOutputStream());
		String msg = "Content-Type: text/plain\r\nX-Long: " + new String(new char[80]).replace('\0', 'a') + "\r\n\r\n" + TEXT;
		try {
			// The failure must come while the headers are read, so no content factories are
			// supplied.
			SMIMEFormatFactory.getSMIMEFormat(TestData.in(msg), params, new Vector());
			fail("headers past the maximum length were read");
		}
		catch (SMIMEException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("headers too long"));
		}
	}
}
