/*
 * Runs ESS receipts, mailing-list expansion and signed ESS attributes end to end. Receipt tests
 * chain helpers: signWithRequest has alice S/MIME-sign text with a receipt request on her signer,
 * and receiptFromBob reads that as bob and signs the receipt. Validation then compares the receipt
 * with alice's own reading of the sent message, with openssl cms -verify_receipt as a second
 * check. expandedByList has carol re-sign a message as a list agent carrying an
 * mlExpansionHistory, then opens both layers as bob, so tests can see how a list's receipt policy
 * changes where receipts go. Attribute tests sign with CMS.sign, read back as bob through
 * readBack, and compare what went in with what is parsed out.
 */
package com.elvinex.messaging.ess;

import static org.junit.Assert.*;

import com.elvinex.jcrypto.asn1.ASN1GeneralizedTime;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;
import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.CMS;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.SMIMEEncryptionKeyPreference;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIME;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/**
 * ESS (RFC 2634) through SMIME/CMS and ESS as a caller uses them: alice asks for a receipt, bob sends it,
 * alice validates it (openssl cms -verify_receipt as the yardstick); a list agent's mlExpansionHistory and
 * receipt policy; the security label, content hints, signing certificate and encryption key preference
 * attributes carried through CMS.sign and read back.
 */
public class ESSTest {

	private static final String TEXT = "Please confirm\r\n";

	// ---- receipts

	/** alice signs the text; her signer carries the request. Returns the S/MIME message. */
	private static byte[] signWithRequest(ESSReceiptRequest request, String text) throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// The request is placed on the signer before the SignedData exists, so it travels among
		// alice's signed attributes.
		request.addToSignerInfo(signer);
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(signer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// SMIME.sign produces an S/MIME message rather than bare DER, which is why the openssl
		// calls on these messages pass no -inform DER.
		SMIME.sign(TestData.in(text), out, signedData);
		return out.toByteArray();
	}

	private static SMIMEFormat desecure(byte[] smime, String who) throws Exception {
		// The content output is thrown away; callers inspect the returned SMIMEFormat's signers
		// instead.
		return ESS.desecure(new ByteArrayInputStream(smime), new ByteArrayOutputStream(), TestData.vault(who), null);
	}

	/** bob reads alice's message and returns the receipt he signs for it. */
	private static byte[] receiptFromBob(byte[] sent) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SMIMEFormat received = SMIME.desecure(new ByteArrayInputStream(sent), content, TestData.vault("bob"), null);
		assertEquals(TEXT, content.toString());
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		// The receipt info is built from the request found in what bob received, and bob's vault
		// signs the receipt.
		ESS.signReceipt(ESSReceiptInfo.fromSignedReceiptRequest(received), receipt, TestData.vault("bob"), null);
		return receipt.toByteArray();
	}

	/** openssl cms -verify_receipt: throws unless openssl finds the receipt answers the sent message. */
	private static void opensslVerifiesReceipt(byte[] receipt, byte[] sent) throws Exception {
		// openssl reads the receipt and the sent message from files, so both go into temporary
		// files that are deleted even when openssl fails. No input bytes are passed, because -in
		// names the sent message's file.
		File r = File.createTempFile("receipt", ".eml");
		File s = File.createTempFile("sent", ".eml");
		try {
			Files.write(r.toPath(), receipt);
			Files.write(s.toPath(), sent);
			TestData.openssl(new byte[0], "cms", "-verify_receipt", r.getPath(), "-in", s.getPath(), "-noverify");
		}
		finally {
			r.delete();
			s.delete();
		}
	}

	private static String[] recipients(ESSReceiptInfo info) {
		Vector v = info.getRecipients();
		String[] all = new String[v.size()];
		for (int i = 0; i < all.length; i++)
			all[i] = ((GeneralNames) v.elementAt(i)).getRFC822Names()[0];
		return all;
	}

	@Test
	public void signedReceiptValidatesForTheSentMessage() throws Exception {
		// The request names alice as the only receipt recipient.
		byte[] sent = signWithRequest(new ESSReceiptRequest("alice@example.com"), TEXT);
		byte[] receipt = receiptFromBob(sent);
		opensslVerifiesReceipt(receipt, sent);

		SMIMEFormat got = desecure(receipt, "alice");
		assertEquals("signed-receipt", got.getSMIMEType());
		// The static validateReceipt compares bob's receipt with alice's own reading of the
		// message she sent.
		assertTrue(ESSReceiptInfo.validateReceipt(got, desecure(sent, "alice")));
	}

	@Test
	public void receiptForAnOpensslRequestIsAcceptedByOpenssl() throws Exception {
		// openssl writes the request itself, asking bob for a receipt to be sent to alice, so this
		// library has to parse a request it did not produce.
		byte[] sent = TestData.openssl(TEXT.getBytes(), "cms", "-sign", "-md", "sha1", "-nodetach", "-binary",
				"-signer", "alice.crt", "-inkey", "alice.key",
				"-receipt_request_from", "bob@example.com", "-receipt_request_to", "alice@example.com");
		SMIMEFormat received = desecure(sent, "bob");
		// The address is matched against the request's receipts-from list: bob is named there and
		// carol is not.
		assertTrue(ESSReceiptRequest.isReceiptRequestForMe(received, "bob@example.com"));
		assertFalse(ESSReceiptRequest.isReceiptRequestForMe(received, "carol@example.com"));
		opensslVerifiesReceipt(receiptFromBob(sent), sent);
	}

	@Test
	public void receiptDoesNotValidateForAnotherMessage() throws Exception {
		ESSReceiptRequest request = new ESSReceiptRequest("alice@example.com");
		// One receipt is checked against two different sent messages.
		SMIMEFormat receipt = desecure(receiptFromBob(signWithRequest(request, TEXT)), "alice");

		// another request: the signed content identifiers differ
		ESSReceiptInfo info = ESSReceiptInfo.fromSignedReceipt(receipt);
		// A new ESSReceiptRequest has its own signed content identifier even with the same text
		// and address, so the receipt's identifier does not match.
		assertFalse(info.validateReceipt(desecure(signWithRequest(new ESSReceiptRequest("alice@example.com"), TEXT), "alice")));
		assertEquals(ESSReceiptInfo.VALIDATE_DIFF_SIGNED_CONTENT_IDENTIFIER, info.getValidateStatus());

		// the same request on another text: the identifiers agree, the msgSigDigest does not
		info = ESSReceiptInfo.fromSignedReceipt(receipt);
		// Reusing the request object keeps its identifier, but the new text changes alice's
		// signature and so its digest.
		assertFalse(info.validateReceipt(desecure(signWithRequest(request, "Something else\r\n"), "alice")));
		assertEquals(ESSReceiptInfo.VALIDATE_DIFF_MSG_SIG_DIGEST, info.getValidateStatus());
	}

	@Test
	public void receiptRequestNamesWhoReceiptsAreAskedFromAndSentTo() throws Exception {
		ESSReceiptRequest request = new ESSReceiptRequest("alice@example.com");
		// carol is added after alice, matching the order expected below.
		request.addReceiptsTo_Recipient("carol@example.com");
		Vector from = new Vector();
		GeneralNames bob = new GeneralNames();
		bob.addRFC822Name("bob@example.com");
		from.addElement(bob);
		// An explicit receipts-from list that holds only bob.
		request.setReceiptsFrom(new ESSReceiptsFrom(from));
		SMIMEFormat received = desecure(signWithRequest(request, TEXT), "bob");
		assertTrue(ESSReceiptRequest.isReceiptRequestForMe(received, "bob@example.com"));
		assertFalse(ESSReceiptRequest.isReceiptRequestForMe(received, "carol@example.com"));
		assertArrayEquals(new String[] {"alice@example.com", "carol@example.com"},
				recipients(ESSReceiptInfo.fromSignedReceiptRequest(received)));

		// first tier: asked from those alice sent to, not from those a list sent it to
		ESSReceiptsFrom firstTier = new ESSReceiptsFrom();
		firstTier.setReceiptsFromFirstTier();
		request.setReceiptsFrom(firstTier);
		byte[] sent = signWithRequest(request, TEXT);
		assertTrue(ESSReceiptRequest.isReceiptRequestForMe(desecure(sent, "bob"), "bob@example.com"));
		// After the list agent, bob is no longer first tier, so the request is not for him. The
		// null means the MLData carries no receipt policy.
		assertFalse(ESSReceiptRequest.isReceiptRequestForMe(expandedByList(sent, null), "bob@example.com"));
	}

	@Test
	public void wrappedReceiptUnwrapsAndValidates() throws Exception {
		byte[] sent = signWithRequest(new ESSReceiptRequest("alice@example.com"), TEXT);
		SMIMEFormat received = desecure(sent, "bob");
		Vector recipients = new Vector();
		recipients.addElement(TestData.certificate("alice"));
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		// The recipients are certificates; alice, who asked for the receipt, is among them so she
		// can decrypt the wrapped receipt.
		ESS.wrapReceipt(ESSReceiptInfo.fromSignedReceiptRequest(received), wrapped, TestData.vault("bob"), null, recipients);

		// openssl: verify the outer signature, decrypt with alice's key, verify the receipt inside
		byte[] enveloped = TestData.openssl(wrapped.toByteArray(), "cms", "-verify", "-noverify");
		byte[] inner = TestData.openssl(enveloped, "cms", "-decrypt", "-recip", "alice.crt", "-inkey", "alice.key");
		opensslVerifiesReceipt(inner, sent);

		SMIMEFormat got = ESS.unwrap(new ByteArrayInputStream(wrapped.toByteArray()), new ByteArrayOutputStream(), TestData.vault("alice"), null);
		CMSSignerInfo outer = ESSContentHints.getSignerInfoFromSMIMEFormat(got);
		// The outer signer's content hints name id_ct_receipt, so the inner content type can be
		// read before the receipt itself is parsed.
		assertEquals(ESSReceipt.id_ct_receipt, ESSContentHints.fromSignerInfo(outer).getContentType());
		assertTrue(ESSReceipt.isContentOf(got));
		assertTrue(ESSReceiptInfo.validateReceipt(got, desecure(sent, "alice")));
	}

	// ---- mailing lists

	/**
	 * The list agent (carol) signs alice's message again; her signer carries mlExpansionHistory with one MLData
	 * {issuerAndSerialNumber, now, policy (left out when null)}. bob unwraps both layers.
	 */
	private static SMIMEFormat expandedByList(byte[] sent, ESSMLReceiptPolicy policy) throws Exception {
		ASN1Sequence mlData = new ASN1Sequence();
		// The MLData fields are added in the order issuerAndSerialNumber, expansion time, then the
		// optional policy. carol's certificate identifies the list agent.
		mlData.addComponent(new IssuerAndSerialNumber(TestData.certificate("carol")).toASN1Object());
		mlData.addComponent(new ASN1GeneralizedTime(new Date()));
		if (policy != null)
			mlData.addComponent(policy.toASN1Object());
		ASN1Sequence history = new ASN1Sequence();
		history.addComponent(mlData);
		CMSSignerInfo agent = new CMSSignerInfo(TestData.vault("carol"));
		// The history is a signed attribute on carol's own signer, so alice's inner signature is
		// left untouched.
		agent.addSignedAttribute(CMSUtils.id_aa_mlExpandHistory, history);
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(agent);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole S/MIME message alice sent becomes carol's content.
		SMIME.sign(new ByteArrayInputStream(sent), out, signedData);
		return ESS.unwrap(new ByteArrayInputStream(out.toByteArray()), new ByteArrayOutputStream(), TestData.vault("bob"), null);
	}

	@Test
	public void mailingListReceiptPolicyDecidesWhereReceiptsGo() throws Exception {
		byte[] sent = signWithRequest(new ESSReceiptRequest("alice@example.com"), TEXT);

		// Without a policy, receipts still go to alice alone.
		assertArrayEquals(new String[] {"alice@example.com"},
				recipients(ESSReceiptInfo.fromSignedReceiptRequest(expandedByList(sent, null))));

		ESSMLReceiptPolicy none = new ESSMLReceiptPolicy();
		none.setReceiptsFromNone();
		// With the none policy no receipt is wanted, so no receipt info is built at all.
		assertNull(ESSReceiptInfo.fromSignedReceiptRequest(expandedByList(sent, none)));

		ESSMLReceiptPolicy insteadOf = new ESSMLReceiptPolicy();
		insteadOf.addInsteadOf("carol@example.com");
		// insteadOf replaces alice with carol as the receipt recipient.
		assertArrayEquals(new String[] {"carol@example.com"},
				recipients(ESSReceiptInfo.fromSignedReceiptRequest(expandedByList(sent, insteadOf))));

		ESSMLReceiptPolicy inAdditionTo = new ESSMLReceiptPolicy();
		inAdditionTo.addInAdditionTo("carol@example.com");
		SMIMEFormat received = expandedByList(sent, inAdditionTo);
		// inAdditionTo puts carol first, followed by the original alice.
		assertArrayEquals(new String[] {"carol@example.com", "alice@example.com"},
				recipients(ESSReceiptInfo.fromSignedReceiptRequest(received)));
		// the receipt bob sends still answers alice's message
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		ESS.signReceipt(ESSReceiptInfo.fromSignedReceiptRequest(received), receipt, TestData.vault("bob"), null);
		// The receipt for the expanded message must validate against alice's original message, so
		// the list layer does not change what the receipt answers.
		assertTrue(ESSReceiptInfo.validateReceipt(desecure(receipt.toByteArray(), "alice"), desecure(sent, "alice")));
	}

	// ---- attributes

	private static CMSSignedData signedBy(CMSSignerInfo... signers) {
		CMSSignedData signedData = new CMSSignedData();
		// Signers are added in argument order, which becomes their index order in getSignerInfos.
		for (CMSSignerInfo signer : signers)
			signedData.addSignerInfo(signer);
		return signedData;
	}

	private static byte[] sign(CMSSignedData signedData) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, signedData);
		return out.toByteArray();
	}

	/** CMS.desecure (bob); checks the content and that every signer verifies; returns the signer infos read. */
	private static CMSSignerInfos readBack(byte[] der) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		CMSContentInfo ci = CMS.desecure(new ByteArrayInputStream(der), content, TestData.vault("bob"), null);
		assertEquals(TEXT, content.toString());
		CMSSignerInfos read = CMS.getSignedData(ci).getSignerInfos();
		// Every signer must verify, so a badly encoded attribute fails here before any comparison.
		for (int i = 0; i < read.numSigners(); i++)
			assertEquals(CMSSignerInfo.VERIFY_SUCCESS, read.getSignerInfo(i).getVerifyStatus());
		return read;
	}

	private static ESSSecurityLabel label(int classification) {
		// Policy OID, privacy mark and category are fixed, and only the classification varies, so
		// two labels from here differ only in that field.
		ESSSecurityLabel label = new ESSSecurityLabel(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2.1", "policy"));
		label.setSecurityClassification(classification);
		label.setPrivacyMark(new ESSPrivacyMark("company internal"));
		ESSSecurityCategories categories = new ESSSecurityCategories();
		categories.addSecurityCategory(new ESSSecurityCategory(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2.2", "project"), "apollo"));
		label.setSecurityCategories(categories);
		return label;
	}

	@Test
	public void securityLabelIsCarriedAndConsistentAcrossSigners() throws Exception {
		ESSSecurityLabel sent = label(ESSSecurityLabel.SECURITY_CLASSIFICATION_CONFIDENTIAL);
		CMSSignedData signedData = signedBy(new CMSSignerInfo(TestData.vault("alice")), new CMSSignerInfo(TestData.vault("carol")));
		// The label is applied to the signer set after both signers are in it.
		sent.addToSignerInfos(signedData.getSignerInfos());
		CMSSignerInfos read = readBack(sign(signedData));
		assertEquals(2, read.numSigners());

		ESSSecurityLabel got = ESSSecurityLabel.fromSignerInfo(read.getSignerInfo(0));
		// The whole label must be equal, and the single fields are then checked one by one.
		assertEquals(sent, got);
		assertEquals(Integer.valueOf(ESSSecurityLabel.SECURITY_CLASSIFICATION_CONFIDENTIAL), got.getSecurityClassification());
		assertEquals("company internal", got.getPrivacyMark().toString());
		ESSSecurityCategory category = got.getSecurityCategories().getSecurityCategory(0);
		assertEquals("1.3.6.1.4.1.99999.2.2", category.getType().toString());
		assertEquals("apollo", ((ASN1UTF8String) category.getValue()).toString());
		assertTrue(ESSSecurityLabel.securityLabelsAreConsistent(read));

		// carol's signer gets another classification: the labels are no longer consistent
		signedData = signedBy(new CMSSignerInfo(TestData.vault("alice")), new CMSSignerInfo(TestData.vault("carol")));
		sent.addToSignerInfos(signedData.getSignerInfos());
		CMSSignerInfos carol = signedData.getSignerInfos();
		carol.deleteSignerInfo(0);
		label(ESSSecurityLabel.SECURITY_CLASSIFICATION_SECRET).addToSignerInfos(carol);
		assertFalse(ESSSecurityLabel.securityLabelsAreConsistent(readBack(sign(signedData))));
	}

	@Test
	public void contentHintsAreCarried() throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// The hints claim a receipt content type with a description; only the attribute is under
		// test, and the signed text is still TEXT.
		ESSContentHints sent = new ESSContentHints(ESSReceipt.id_ct_receipt, "a receipt");
		sent.addToSignerInfo(signer);
		ESSContentHints got = ESSContentHints.fromSignerInfo(readBack(sign(signedBy(signer))).getSignerInfo(0));
		assertEquals(sent, got);
		assertEquals("a receipt", got.getContentDescription());
	}

	@Test
	public void signingCertificateIsCarriedAndOpensslChecksIt() throws Exception {
		JCRYPTO_X509Certificate cert = TestData.certificate("alice");
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// The SigningCertificate attribute is built from alice's certificate and added by hand
		// under its attribute OID.
		signer.addSignedAttribute(CMSUtils.id_aa_smimeSigningCertificate, new ESSSigningCertificate(cert).toASN1Object());
		byte[] der = sign(signedBy(signer));
		// -cades makes openssl match the ESSCertID (hash and issuer serial) against the signer's certificate
		TestData.openssl(der, "cms", "-verify", "-inform", "DER", "-cades", "-CAfile", "alice.crt", "-purpose", "any");

		ESSSigningCertificate got = new ESSSigningCertificate();
		// The attribute is parsed out of the signed attributes read back and loaded into an empty
		// object.
		got.fromASN1Object(readBack(der).getSignerInfo(0).retrieveSignedAttributes()
				.parseAttribute(CMSUtils.id_aa_smimeSigningCertificate));
		assertEquals(1, got.getESSCertID().size());
		// The ESSCertID hash is SHA-1 over the certificate's DER encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()),
				((ESSCertID) got.getESSCertID().elementAt(0)).getHash());
	}

	@Test
	public void encryptionKeyPreferenceIsCarried() throws Exception {
		JCRYPTO_X509Certificate cert = TestData.certificate("alice");
		// false gives the issuer-and-serial-number form, choice 0; true below gives the subject
		// key identifier form, choice 2.
		SMIMEEncryptionKeyPreference byIssuer = preferenceReadBack(new SMIMEEncryptionKeyPreference(cert, false));
		assertEquals(0, byIssuer.getEncrypKeyPrefChoice());
		assertEquals(new IssuerAndSerialNumber(cert), byIssuer.getIssuerAndSerialNumber());

		SMIMEEncryptionKeyPreference byKeyId = preferenceReadBack(new SMIMEEncryptionKeyPreference(cert, true));
		assertEquals(2, byKeyId.getEncrypKeyPrefChoice());
		assertArrayEquals(cert.getSubjectKeyIdentifier().getKeyIdentifier(), byKeyId.getSubjectKeyIdentifier().getBytes());
	}

	private static SMIMEEncryptionKeyPreference preferenceReadBack(SMIMEEncryptionKeyPreference sent) throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		signer.addSignedAttribute(CMSUtils.id_aa_smimeEncryptionKeyPreference, sent.toASN1Object());
		CMSSignerInfo read = readBack(sign(signedBy(signer))).getSignerInfo(0);
		// The attribute is parsed from the read-back signer's signed attributes into a new
		// preference object.
		return new SMIMEEncryptionKeyPreference(read.retrieveSignedAttributes().parseAttribute(CMSUtils.id_aa_smimeEncryptionKeyPreference));
	}

	// ---- receipts-from, validation without a request, tagging, equals, ESSCertID

	@Test
	public void firstTierReceiptsAreAskedFromFirstTierRecipients() throws Exception {
		ESSReceiptsFrom firstTier = new ESSReceiptsFrom();
		firstTier.setReceiptsFromFirstTier();
		// The second argument says whether the address was a first-tier recipient, and first tier
		// asks for a receipt only when it is true.
		assertTrue(firstTier.requestsReceiptFrom("bob@example.com", true));
		assertFalse(firstTier.requestsReceiptFrom("bob@example.com", false));
	}

	@Test
	public void receiptDoesNotValidateForAMessageWithoutRequest() throws Exception {
		ESSReceiptInfo info = ESSReceiptInfo.fromSignedReceipt(
				desecure(receiptFromBob(signWithRequest(new ESSReceiptRequest("alice@example.com"), TEXT)), "alice"));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		SMIME.sign(TestData.in(TEXT), plain, signedBy(new CMSSignerInfo(TestData.vault("alice"))));
		assertFalse(info.validateReceipt(desecure(plain.toByteArray(), "alice")));
		// A message signed without a request fails with the msgSigDigest status, not an identifier
		// status.
		assertEquals(ESSReceiptInfo.VALIDATE_DIFF_MSG_SIG_DIGEST, info.getValidateStatus());
	}

	/** RFC 2634's module has IMPLICIT TAGS: SecurityCategory's type is [0] OBJECT IDENTIFIER, MLReceiptPolicy's none [0] NULL. */
	@Test
	public void essTagsAreImplicit() throws Exception {
		ESSSecurityCategory category = new ESSSecurityCategory(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2.2", "project"), "apollo");
		byte[] der = DERCoder.encode(category.toASN1Object());
		// The range starts after the outer SEQUENCE's two header bytes and covers the whole type
		// field, so its first byte shows which tag replaced OBJECT IDENTIFIER's.
		assertArrayEquals(new byte[] {(byte) 0x80, 10, 0x2b, 6, 1, 4, 1, (byte) 0x86, (byte) 0x8d, 0x1f, 2, 2}, Arrays.copyOfRange(der, 2, 14));
		assertEquals(0, category.getType().taggedContext());
		ESSSecurityCategory read = new ESSSecurityCategory(DERCoder.decode(der));
		assertEquals("1.3.6.1.4.1.99999.2.2", read.getType().toString());
		assertEquals("apollo", read.getValue().toString());

		// A new policy encodes as the none choice: just a tag and a zero length.
		assertArrayEquals(new byte[] {(byte) 0x80, 0}, DERCoder.encode(new ESSMLReceiptPolicy().toASN1Object()));
	}

	@Test
	public void equalsOfUnsetOrOtherObjectsIsFalse() throws Exception {
		ESSSecurityCategory category = new ESSSecurityCategory(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2.2", "project"), "apollo");
		// equals is false against another type and both ways against an unset category, and
		// neither side's missing fields may throw.
		assertFalse(category.equals("apollo"));
		assertFalse(category.equals(new ESSSecurityCategory()));
		assertFalse(new ESSSecurityCategory().equals(category));

		ESSReceiptInfo named = new ESSReceiptInfo();
		GeneralNames bob = new GeneralNames();
		bob.addRFC822Name("bob@example.com");
		named.addRecipient(bob);
		// Two empty receipt infos are equal; adding a recipient to one breaks equality.
		assertFalse(new ESSReceiptInfo().equals(named));
		assertTrue(new ESSReceiptInfo().equals(new ESSReceiptInfo()));
	}

	@Test
	public void essCertIDKeepsItsHashAndIssuerSerial() throws Exception {
		byte[] encoded = TestData.certificate("alice").getEncoded();
		// A JDK certificate, not a JCRYPTO one, so the ESSCertID constructor for the platform type
		// is exercised.
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		ESSCertID id = new ESSCertID(jdk);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(encoded);
		assertArrayEquals(sha1, id.getHash());
		byte[] der = DERCoder.encode(id.toASN1Object());

		ESSCertID read = new ESSCertID();
		read.fromASN1Object(DERCoder.decode(der));
		assertArrayEquals(sha1, read.getHash());
		assertNotNull(read.getIssuerSerial());
		// Re-encoding after decoding, and after the copy constructor, must give identical DER, so
		// no field is lost or tagged differently.
		assertArrayEquals(der, DERCoder.encode(read.toASN1Object()));
		assertArrayEquals(der, DERCoder.encode(new ESSCertID(read).toASN1Object()));
	}
}
