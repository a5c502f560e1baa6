/*
 * Signs content with CMS.sign in its vault, SignedData-template and SMIMEKeyStore forms, then
 * reads it back with CMS.desecure and CMS.getSignedData. The openssl command checks each message
 * too: it verifies the signature without a chain check, and substrings of its -cmsout -print dump
 * are matched, so those assertions depend on openssl's print layout and indentation. The desecure
 * and status helpers share the reading steps: decode with alice's vault, compare the content as
 * ISO-8859-1, then require exactly one signer and return its verify status. Other tests cover a
 * tampered message, signer infos parsed from a stream, a DSA key made with keytool, signed data
 * without signers, and a detached signature checked against a given digest.
 */
package com.elvinex.messaging.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.Test;

/** CMS.sign (three forms) and CMS.desecure / CMS.getSignedData, checked against openssl cms. */
public class CMSSignTest {

	private static final String TEXT = "Signed by KeyTools\r\n";

	/** What openssl gives back when it verifies the signature alone (no certificate path check). */
	private static String opensslVerify(byte[] der) throws Exception {
		// -noverify skips only the check against trusted certificates; the signature itself must
		// still verify, and openssl's output is the content.
		return new String(TestData.openssl(der, "cms", "-verify", "-inform", "DER", "-noverify"));
	}

	/** openssl's printout of the message's structure. */
	private static String print(byte[] der) throws Exception {
		return new String(TestData.openssl(der, "cms", "-cmsout", "-print", "-inform", "DER"));
	}

	/**
	 * Each part is a plain substring check, and the whole printout goes into the failure message
	 * so a change in openssl's layout can be seen.
	 */
	private static void assertPrinted(String printed, String... parts) {
		for (String part : parts)
			assertTrue(part + " in\n" + printed, printed.contains(part));
	}

	/** Desecures with alice's vault; checks the content that comes out and returns the signed data. */
	private static CMSSignedData desecure(byte[] der, String expected) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		CMSContentInfo ci = CMS.desecure(new ByteArrayInputStream(der), content, TestData.vault("alice"), null);
		// ISO-8859-1 maps every byte to one char, so any content compares byte for byte, including
		// the altered byte in the tamper test.
		assertEquals(expected, content.toString("ISO-8859-1"));
		CMSSignedData signedData = CMS.getSignedData(ci);
		assertNotNull(signedData);
		return signedData;
	}

	private static int status(CMSSignedData signedData) {
		CMSSignerInfos signers = signedData.getSignerInfos();
		// Fails unless there is exactly one signer, then returns signer 0's status, so
		// multi-signer messages cannot use this helper.
		assertEquals(1, signers.numSigners());
		return signers.getSignerInfo(0).getVerifyStatus();
	}

	@Test
	public void signWithVaultAndCRLs() throws Exception {
		// One of alice's CRLs is given to sign, which must embed it; the CRL count read back
		// checks this.
		CRLs crls = new CRLs();
		crls.addCRL(new JCRYPTO_X509CRL(TestData.bytes("alice.crl")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, TestData.vault("alice"), crls);
		byte[] der = out.toByteArray();
		assertEquals(TEXT, opensslVerify(der));
		// The printout shows that sign added contentType, messageDigest, signingTime and S/MIME
		// capabilities itself and chose SHA-1. "lastUpdate" comes from the embedded CRL's
		// printout.
		assertPrinted(print(der), "digestAlgorithm: \n          algorithm: sha1 ", "contentType", "messageDigest",
				"signingTime", "S/MIME Capabilities", "subject: O=Example, CN=alice", "lastUpdate");
		CMSSignedData signedData = desecure(der, TEXT);
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, status(signedData));
		assertEquals(1, signedData.getCRLs().numCRLs());
	}

	/** MD5 with RSA signatures. */
	static final String MD5_POLICY = "<PKIPolicy name=\"md5\"><SecurityServiceUsageRules><GenericSecurityServiceUsageRule>"
			+ "<IntegrityServiceUsageRule><SignatureAlgorithm keyType=\"RSA\">1.2.840.113549.1.1.4</SignatureAlgorithm>"
			+ "</IntegrityServiceUsageRule></GenericSecurityServiceUsageRule></SecurityServiceUsageRules></PKIPolicy>";

	@Test
	public void vaultPolicyGivesTheDigest() throws Exception {
		// The policy names MD5 with RSA, and the printed digest must be md5, which shows the
		// vault's policy sets the digest algorithm.
		Vault vault = new Vault(TestData.file("alice.p12").getPath(), TestData.PASSWORD, new PKIPolicy(MD5_POLICY));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, vault, null);
		assertEquals(TEXT, opensslVerify(out.toByteArray()));
		assertPrinted(print(out.toByteArray()), "digestAlgorithm: \n          algorithm: md5 ");
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, status(desecure(out.toByteArray(), TEXT)));
	}

	@Test
	public void signWithSignedDataAndCallersAttribute() throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// The caller's attribute under an arbitrary OID must survive among the signed attributes,
		// next to the ones sign adds itself.
		signer.addSignedAttribute(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1", "note"),
				new ASN1UTF8String("from the caller"));
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(signer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, signedData);
		byte[] der = out.toByteArray();
		assertEquals(TEXT, opensslVerify(der));
		assertPrinted(print(der), "1.3.6.1.4.1.99999.1", "UTF8STRING:from the caller", "contentType", "messageDigest",
				"subject: O=Example, CN=alice");
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, status(desecure(der, TEXT)));
	}

	@Test
	public void signWithSMIMEKeyStore() throws Exception {
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.set_SigningCertificate(TestData.certificate("alice"), TestData.privateKey("alice"), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, keyStore, null);
		assertEquals(TEXT, opensslVerify(out.toByteArray()));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The same key store that signed is given to desecure here in place of a vault.
		CMSContentInfo ci = CMS.desecure(new ByteArrayInputStream(out.toByteArray()), content, keyStore, null);
		assertEquals(TEXT, content.toString("ISO-8859-1"));
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, status(CMS.getSignedData(ci)));
	}

	@Test
	public void desecureOpensslSigned() throws Exception {
		String content = new String(TestData.bytes("content.txt"), "ISO-8859-1");
		assertEquals(CMSSignerInfo.VERIFY_SUCCESS, status(desecure(TestData.bytes("openssl-signed.der"), content)));
	}

	@Test
	public void alteredContentFails() throws Exception {
		byte[] der = TestData.bytes("openssl-signed.der");
		// Searching an ISO-8859-1 string makes char indexes equal byte offsets, so the first byte
		// of "Hello from openssl" in the DER becomes 'J'. desecure still returns the altered text
		// and reports a status other than success rather than throwing.
		der[new String(der, "ISO-8859-1").indexOf("Hello from openssl")] = 'J';
		assertNotEquals(CMSSignerInfo.VERIFY_SUCCESS, status(desecure(der, "Jello from openssl\r\n")));
	}

	@Test
	public void signWithTheVaultGiven() throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo();
		// There is no vault at construction, so the content digest is computed here with the
		// signer's own digest algorithm and set before sign. sign then works from that digest with
		// OIDs.data as the content type.
		signer.setContentDigest(CMSUtils.digest(TEXT.getBytes(), signer.getDigestAlgorithm()).getDigest());
		signer.sign(TestData.vault("alice"), OIDs.data);
		assertTrue(signer.verify(TestData.certificate("alice")));
	}

	@Test
	public void signerInfosFromStream() throws Exception {
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("alice")));
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("bob")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, signedData);
		// The SignerInfos SET is encoded after a round trip through desecure and then parsed from
		// a stream. Parsing must keep both signers and re-encode to the same bytes.
		byte[] set = DERCoder.encode(CMS.getSignedData(CMS.desecure(new ByteArrayInputStream(out.toByteArray()),
				new ByteArrayOutputStream(), TestData.vault("alice"), null)).getSignerInfos().toASN1Object());
		CMSSignerInfos read = new CMSSignerInfos(new ByteArrayInputStream(set), null);
		assertEquals(2, read.numSigners());
		assertArrayEquals(set, DERCoder.encode(read.toASN1Object()));
	}

	@Test
	public void signWithDSAKey() throws Exception {
		File p12 = File.createTempFile("dsa", ".p12");
		// createTempFile leaves an empty file behind. It is deleted so keytool writes a new store
		// at that path instead of finding an empty file there.
		p12.delete();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			// keytool must exit with 0, and inheritIO shows its output in the test log. The store
			// password given here must match TestData.PASSWORD for the load to succeed.
			assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "dsa", "-keyalg", "DSA", "-keysize", "2048",
					"-dname", "CN=dsa", "-ext", "KeyUsage=digitalSignature,nonRepudiation", "-storetype", "PKCS12",
					"-keystore", p12.getPath(), "-storepass", "password").inheritIO().start().waitFor());
			try (InputStream in = new FileInputStream(p12)) {
				ks.load(in, TestData.PASSWORD);
			}
		}
		finally {
			// The file is removed whether keytool or the load fails or not; the keys are already
			// held in ks.
			p12.delete();
		}
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.set_SigningCertificate(new JCRYPTO_X509Certificate((X509Certificate) ks.getCertificate("dsa")),
				(PrivateKey) ks.getKey("dsa", TestData.PASSWORD), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, keyStore, null);
		assertEquals(TEXT, opensslVerify(out.toByteArray()));
		// openssl names a DSA signature algorithm dsaEncryption in its printout.
		assertPrinted(print(out.toByteArray()), "signatureAlgorithm: \n          algorithm: dsaEncryption ");
	}

	/**
	 * Signed data without signers: certs-only written whole as an ASN.1 object and inside the [0] OCTET STRING
	 * wrapper of an encapsulated content; with content, not taken for certs-only.
	 */
	@Test
	public void signedDataWithoutSigners() throws Exception {
		CMSSignedData certsOnly = new CMSSignedData();
		certsOnly.addCertificate(TestData.certificate("alice"));
		certsOnly.setEncapsulatedContent(new CMSData());
		// No signer, one certificate and empty CMSData as content. The DER is read by openssl's
		// pkcs7 command, which must list alice's certificate.
		byte[] der = DERCoder.encode(new CMSContentInfo(certsOnly).toASN1Object());
		String certs = new String(TestData.openssl(der, "pkcs7", "-inform", "DER", "-print_certs", "-noout"));
		assertTrue(certs, certs.contains("CN = alice"));

		certsOnly = new CMSSignedData();
		certsOnly.addCertificate(TestData.certificate("alice"));
		certsOnly.setEncapsulatedContent(new CMSData());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Streaming uses the same [0] OCTET STRING wrapper context as the enveloped test.
		// BER-decoding the whole output succeeds only if every indefinite length has its end
		// marker.
		certsOnly.toASN1Stream(out, new ASNExtContext(2, 0, ASN1.OCTET_STRING));
		BERCoder.decode(out.toByteArray());  // every element ended

		CMSSignedData withContent = new CMSSignedData();
		withContent.addCertificate(TestData.certificate("alice"));
		withContent.setEncapsulatedContent(new CMSData(TEXT.getBytes()));
		out = new ByteArrayOutputStream();
		new CMSContentInfo(withContent).toASN1Stream(out);
		// With content present, the written stream must contain TEXT in the clear, which would not
		// happen if the object were treated as certs-only.
		assertTrue(print(out.toByteArray()), out.toString("ISO-8859-1").contains(TEXT));
	}

	/** A detached signature over content of a type other than data verifies with the content's digest given. */
	@Test
	public void detachedSignatureOverOtherContentType() throws Exception {
		// Without -nodetach the signature is detached, and the content type is an arbitrary OID.
		// The message therefore holds no content, and the library has to be given the digest.
		byte[] der = TestData.openssl(TEXT.getBytes(), "cms", "-sign", "-md", "sha1", "-binary", "-signer", "alice.crt",
			"-inkey", "alice.key", "-econtent_type", "1.3.6.1.4.1.99999.1.1", "-outform", "DER");
		DesecureParams params = new DesecureParams();
		Vector digests = new Vector();
		// The SHA-1 digest of the same bytes takes the place of the missing content; it must use
		// the same algorithm as -md sha1 to match the signer.
		digests.addElement(CMSUtils.digest(TEXT.getBytes(), AlgorithmIdentifier.sha1));
		params.setDigestResults(digests);
		Vector factories = new Vector();
		// Only the signed-data factory is listed, because no inner content has to be decoded.
		factories.addElement(new CMSSignedContentFactory());
		CMSSignedData read = CMS.getSignedData(new CMSContentInfo(new ByteArrayInputStream(der), params, factories, null));
		assertTrue(read.verify());
	}
}
