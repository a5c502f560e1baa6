/*
 * Round-trips CMS enveloped data through both this library and the openssl command. Each test
 * builds a message with one of CMS.encrypt's three forms: an enveloped-data template, a vector of
 * recipient certificates, or an SMIMEKeyStore. It then decrypts the DER bytes with openssl and
 * with CMS.desecure, under a vault and under a key store, so an outside implementation must read
 * what this code wrote. Algorithm checks search openssl asn1parse text, so they match printed
 * labels such as ":rc2-cbc" and the RC2 parameter INTEGER in upper-case hex. RC2 key sizes can
 * come from a key handed to a key store, from a policy extension, or from a template's parameters,
 * and the tests follow each source through to the session key length and the encoded RFC 2268
 * version.
 */
package com.elvinex.messaging.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkidevice.KeyProviderCallback;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.IASNVaultCallback;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.KeyGenerator;

import org.junit.Test;

/** CMS enveloping (CMS.encrypt, three forms) and decrypting (CMS.desecure), checked against openssl cms. */
public class CMSEncryptTest {

	static final String TEXT = "Hello, enveloped world.\r\n";

	/** Content encryption with RC2-CBC, whose key size the policy's extension sets at 40 bits. */
	static final String RC2_40_POLICY = "<PKIPolicy name='rc2-40'><SecurityServiceUsageRules><GenericSecurityServiceUsageRule>"
		+ "<ConfidentialityServiceUsageRule><EncryptionAlgorithmOID>1.2.840.113549.3.2</EncryptionAlgorithmOID>"
		+ "<DecryptionAlgorithmOID>1.2.840.113549.3.2</DecryptionAlgorithmOID></ConfidentialityServiceUsageRule>"
		+ "<KeyWrappingServiceUsageRule><KeyWrappingAlgorithmOID>1.2.840.113549.1.1.1</KeyWrappingAlgorithmOID></KeyWrappingServiceUsageRule>"
		+ "<IntegrityServiceUsageRule><SignatureAlgorithm keyType='RSA'>1.2.840.113549.1.1.5</SignatureAlgorithm></IntegrityServiceUsageRule>"
		+ "</GenericSecurityServiceUsageRule></SecurityServiceUsageRules>"
		+ "<PolicyExtensions><GenericExtensionsRule><GenericExtension oid='1.2.840.113549.3.2'><IntegerSet><Integer>40</Integer></IntegerSet>"
		+ "</GenericExtension></GenericExtensionsRule></PolicyExtensions></PKIPolicy>";

	/** openssl cms -decrypt of a DER message with who's certificate and key; RC2 needs the legacy provider. */
	static String opensslDecrypt(byte[] der, String who) throws Exception {
		// The recipient is chosen by the file names who + ".crt" and who + ".key", so every name
		// passed needs both files in the test data. Both providers are listed because naming any
		// -provider stops openssl 3 from loading the default one on its own, and RC2 lives in
		// legacy while the other algorithms live in default.
		return new String(TestData.openssl(der, "cms", "-decrypt", "-inform", "DER", "-provider", "legacy", "-provider", "default",
			"-recip", who + ".crt", "-inkey", who + ".key"));
	}

	/**
	 * Decrypts with a Vault holding the recipient's private key. toString() uses the platform
	 * charset, which matches TEXT because TEXT is plain ASCII.
	 */
	static String desecure(byte[] der, Vault vault) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.desecure(new ByteArrayInputStream(der), out, vault, null);
		return out.toString();
	}

	/**
	 * The recipient's certificate and key are placed in an SMIMEKeyStore as its decryption pair,
	 * so CMS.desecure runs its key-store path instead of its vault path.
	 */
	static String desecure(byte[] der, String who) throws Exception {
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.setDecryptionCertAndKey(TestData.certificate(who), TestData.privateKey(who));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.desecure(new ByteArrayInputStream(der), out, keyStore, null);
		return out.toString();
	}

	/** The content encryption AlgorithmIdentifier of a DER message, as openssl asn1parse shows it (the lines after the last pkcs7-data OID). */
	static String contentAlgorithm(byte[] der) throws Exception {
		// In an EnvelopedData, the last ":pkcs7-data" line is the EncryptedContentInfo's content
		// type, so the text after it starts with the content encryption algorithm and its
		// parameters. If the marker is missing, lastIndexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String parsed = new String(TestData.openssl(der, "asn1parse", "-inform", "DER"));
		return parsed.substring(parsed.lastIndexOf(":pkcs7-data"));
	}

	/**
	 * One key-transport recipient is added per name, in argument order. The encrypted content info
	 * is left unset, so encrypt has to pick the content algorithm from the sender's vault.
	 */
	static CMSEnvelopedData envelopedDataFor(String... recipients) throws Exception {
		CMSEnvelopedData envelopedData = new CMSEnvelopedData();
		for (String who : recipients)
			envelopedData.addRecipientInfo(new CMSKeyTransRecipientInfo(TestData.certificate(who)));
		return envelopedData;
	}

	@Test
	public void encryptWithEnvelopedData() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// alice's vault is the sender and the template names only bob and carol. out receives the
		// DER bytes, and the returned CMSContentInfo exposes the structure that was built.
		CMSContentInfo ci = CMS.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), envelopedDataFor("bob", "carol"));
		byte[] der = out.toByteArray();

		// A count of two shows the sender is not added as a recipient when a template is given,
		// unlike the certificate-vector form below.
		assertEquals(2, CMS.getEnvelopedData(ci).getRecipientInfos().numRecipientInfos());
		// No algorithm was named in the template, so DES-EDE3-CBC here comes from alice's default
		// vault.
		assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":des-ede3-cbc"));
		// Each recipient is decrypted separately, by openssl and by both desecure paths, which
		// shows every RecipientInfo wraps the same content key.
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
		assertEquals(TEXT, opensslDecrypt(der, "carol"));
		assertEquals(TEXT, desecure(der, TestData.vault("bob")));
		assertEquals(TEXT, desecure(der, "carol"));
	}

	@Test
	public void encryptWithRecipientCertificates() throws Exception {
		Vector certs = new Vector();
		certs.addElement(TestData.certificate("bob"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), certs);
		byte[] der = out.toByteArray();

		// the sender's own encryption certificate is a recipient too
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
		assertEquals(TEXT, opensslDecrypt(der, "alice"));
		// bob is checked on both the vault and key-store paths. alice decrypts through her vault
		// even though her certificate came from the vault and not from the vector.
		assertEquals(TEXT, desecure(der, TestData.vault("bob")));
		assertEquals(TEXT, desecure(der, TestData.vault("alice")));
		assertEquals(TEXT, desecure(der, "bob"));
	}

	@Test
	public void encryptWithKeyStore() throws Exception {
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		// The signing pair is alice's. setEncryptionCerts gets the recipients, a DESede key
		// generated here, no algorithm OID and the true flag.
		keyStore.set_SigningCertificate(TestData.certificate("alice"), TestData.privateKey("alice"), false);
		keyStore.setEncryptionCerts(new X509Certificate[] {TestData.certificate("bob"), TestData.certificate("carol")},
			KeyGenerator.getInstance("DESede").generateKey(), null, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMSContentInfo ci = CMS.encrypt(TestData.in(TEXT), out, keyStore);
		byte[] der = out.toByteArray();

		// Two recipient infos, not three: in this form the signing certificate set on the key
		// store does not become a recipient.
		assertEquals(2, CMS.getEnvelopedData(ci).getRecipientInfos().numRecipientInfos());
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
		assertEquals(TEXT, opensslDecrypt(der, "carol"));
		assertEquals(TEXT, desecure(der, TestData.vault("carol")));
		assertEquals(TEXT, desecure(der, "bob"));
	}

	@Test
	public void encryptWithKeyStoreOfRecipientCertificatesOnly() throws Exception {
		// no key store flag: the recipients' certificates come without their private keys
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.set_SigningCertificate(TestData.certificate("alice"), TestData.privateKey("alice"), false);
		// Only bob is a recipient, and the last flag is false; encryption to him must still
		// succeed.
		keyStore.setEncryptionCerts(new X509Certificate[] {TestData.certificate("bob")}, KeyGenerator.getInstance("DESede").generateKey(), null, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.encrypt(TestData.in(TEXT), out, keyStore);
		assertEquals(TEXT, opensslDecrypt(out.toByteArray(), "bob"));
		// the key store still signs with the signer's key
		out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, keyStore, null);
		// -noverify skips the certificate chain check, so only the signature and the content are
		// tested. The printed content must equal TEXT exactly.
		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "cms", "-verify", "-noverify", "-inform", "DER")));
	}

	@Test
	public void iasnCallbacksChooseByTheirOwnCriteria() throws Exception {
		// Each callback is keyed to one certificate's issuer and serial number. Both get the same
		// two-element list in the same order, so the choice cannot simply be the first entry.
		IASNVaultCallback forBob = new IASNVaultCallback(), forCarol = new IASNVaultCallback();
		forBob.setIASN(TestData.certificate("bob").getIssuerAndSerialNumber());
		forCarol.setIASN(TestData.certificate("carol").getIssuerAndSerialNumber());
		Vector pairs = new Vector();
		// The pairs carry a null private key because only the choice of certificate is under test.
		pairs.addElement(new KeyProviderCallback.CertKeyPair(TestData.certificate("bob"), null));
		pairs.addElement(new KeyProviderCallback.CertKeyPair(TestData.certificate("carol"), null));
		assertEquals(TestData.certificate("bob").getIssuerAndSerialNumber(), ((JCRYPTO_X509Certificate) forBob.chooseCertificate(pairs)).getIssuerAndSerialNumber());
		assertEquals(TestData.certificate("carol").getIssuerAndSerialNumber(), ((JCRYPTO_X509Certificate) forCarol.chooseCertificate(pairs)).getIssuerAndSerialNumber());
	}

	@Test
	public void encryptWithKeyStoreAndRC2KeyNamesItsRFC2268Version() throws Exception {
		// Each row is {RC2 key bits, expected RFC 2268 version}: 128 bits encodes as 58 and 40
		// bits as 160. The expected versions are checked against the asn1parse text.
		int[][] bitsAndVersion = {{128, 58}, {40, 160}};
		for (int[] bv : bitsAndVersion) {
			KeyGenerator rc2 = KeyGenerator.getInstance("RC2");
			// Only the generated key's length differs between rows, so the version written into
			// the message has to follow from it.
			rc2.init(bv[0]);
			SMIMEKeyStore keyStore = new SMIMEKeyStore();
			keyStore.set_SigningCertificate(TestData.certificate("alice"), TestData.privateKey("alice"), false);
			keyStore.setEncryptionCerts(new X509Certificate[] {TestData.certificate("bob"), TestData.certificate("carol")},
				rc2.generateKey(), OIDs.rc2CBC, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CMS.encrypt(TestData.in(TEXT), out, keyStore);
			byte[] der = out.toByteArray();

			// %02X gives two upper-case hex digits, as asn1parse prints them: 58 becomes "3A" and
			// 160 becomes "A0". The spacing inside the format string must match asn1parse's column
			// layout, because contains() needs an exact substring.
			assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":rc2-cbc")
				&& contentAlgorithm(der).contains(String.format("INTEGER           :%02X", bv[1])));
			assertEquals(TEXT, opensslDecrypt(der, "bob"));
			assertEquals(TEXT, opensslDecrypt(der, "carol"));
			assertEquals(TEXT, desecure(der, "bob"));
		}
	}

	@Test
	public void rc2KeySizeFromPolicyOrParameters() throws Exception {
		// alice's p12 is loaded under RC2_40_POLICY, so both the RC2 choice and its 40-bit size
		// come from the policy and not from any key.
		Vault rc2Alice = new Vault(TestData.file("alice.p12").getPath(), TestData.PASSWORD, new PKIPolicy(RC2_40_POLICY));
		Vector certs = new Vector();
		certs.addElement(TestData.certificate("bob"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMSContentInfo ci = CMS.encrypt(TestData.in(TEXT), out, rc2Alice, certs);
		byte[] der = out.toByteArray();
		// 40 bits is 5 bytes, so a session key length of 5 shows the policy's size took effect. A0
		// is version 160, the RFC 2268 number for 40 bits.
		assertEquals(5, CMS.getEnvelopedData(ci).getEncryptedContentInfo().getSessionKey().getEncoded().length);
		assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":rc2-cbc") && contentAlgorithm(der).contains("INTEGER           :A0"));
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
		assertEquals(TEXT, desecure(der, TestData.vault("bob")));
		assertEquals(TEXT, desecure(der, "bob"));

		// the CMSEnvelopedData names RC2 with the RFC 2268 version of 64 bits (120), then of 128 bits (58)
		int[][] versionAndBytes = {{120, 8}, {58, 16}};
		for (int[] vb : versionAndBytes) {
			CMSEnvelopedData envelopedData = envelopedDataFor("bob");
			CMSEncryptedContentInfo eci = new CMSEncryptedContentInfo(new CMSData());
			// The rc2CBC parameters are a SEQUENCE holding only the version INTEGER. The written
			// message must carry that same version back out.
			ASN1Sequence params = new ASN1Sequence();
			params.addComponent(new ASN1Integer(vb[0]));
			eci.setContentEncryptionAlgorithm(new AlgorithmIdentifier(OIDs.rc2CBC, params));
			envelopedData.setEncryptedContentInfo(eci);
			out = new ByteArrayOutputStream();
			// The default alice vault is used here, so RC2 comes from the template and not from a
			// policy.
			ci = CMS.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), envelopedData);
			der = out.toByteArray();
			assertEquals(vb[1], CMS.getEnvelopedData(ci).getEncryptedContentInfo().getSessionKey().getEncoded().length);
			assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":rc2-cbc")
				&& contentAlgorithm(der).contains(String.format("INTEGER           :%02X", vb[0])));
			assertEquals(TEXT, opensslDecrypt(der, "bob"));
			assertEquals(TEXT, desecure(der, TestData.vault("bob")));
			assertEquals(TEXT, desecure(der, "bob"));
		}

		// naming RC2 for one message leaves the next one to the policy (DES-EDE3)
		der = encryptForBobOnly();
		assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":des-ede3-cbc"));

		// stored mode: closeEnvelope takes the RC2 key size from the policy too
		CMSEnvelopedData stored = new CMSEnvelopedData(rc2Alice);
		// Stored mode takes the content as bytes up front. closeEnvelope then builds the recipient
		// infos and encrypts, and only after that can the structure be DER-encoded through a
		// CMSContentInfo.
		stored.setContentBytes(TEXT.getBytes());
		stored.closeEnvelope(certs);
		// Again 5 bytes, the 40 bits set by the policy.
		assertEquals(5, stored.getEncryptedContentInfo().getSessionKey().getEncoded().length);
		der = DERCoder.encode(new CMSContentInfo(stored).toASN1Object());
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
	}

	@Test
	public void desecureOpensslEnveloped() throws Exception {
		// This message was made by openssl with bob as its only recipient, as the recipient count
		// below confirms.
		byte[] der = TestData.bytes("openssl-enveloped.der");
		String content = new String(TestData.bytes("content.txt"));
		assertEquals(content, desecure(der, TestData.vault("bob")));
		assertEquals(content, desecure(der, "bob"));
		// A separate desecure call keeps the returned CMSContentInfo so the recipient count can be
		// read; its output stream is thrown away.
		CMSContentInfo ci = CMS.desecure(new ByteArrayInputStream(der), new ByteArrayOutputStream(), TestData.vault("bob"), null);
		assertEquals(1, CMS.getEnvelopedData(ci).getRecipientInfos().numRecipientInfos());
	}

	@Test
	public void notARecipient() throws Exception {
		// Two messages meant for bob alone, one written by openssl and one by this library, so the
		// missing-recipient failure is checked on input from either encoder.
		byte[][] messages = {TestData.bytes("openssl-enveloped.der"), encryptForBobOnly()};
		for (byte[] der : messages) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				CMS.desecure(new ByteArrayInputStream(der), out, TestData.vault("carol"), null);
				// Reaching fail means carol got output, and the failure message shows what was
				// written.
				fail("carol desecured a message not for her: " + out);
			} catch (CMSException expected) {
				// The exception must say the message was not for her, and out must be empty, so no
				// partial plaintext is written before the throw.
				assertTrue(expected.getMessage(), expected.getMessage().contains("not encrypted for you"));
				assertEquals(0, out.size());
			}
		}
	}

	/**
	 * The template holds bob alone and no algorithm, so the sender's policy picks the content
	 * encryption.
	 */
	private static byte[] encryptForBobOnly() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), envelopedDataFor("bob"));
		return out.toByteArray();
	}

	@Test
	public void multilevelCallbackDesecuresSignedInsideEnveloped() throws Exception {
		ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
		// An openssl signed message, read as raw bytes, becomes the content enveloped for bob,
		// which gives a signed message inside an enveloped one.
		CMS.encrypt(new ByteArrayInputStream(TestData.bytes("openssl-signed.der")), enveloped, TestData.vault("alice"), envelopedDataFor("bob"));

		DesecureParams params = new DesecureParams();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		params.setContentOutputStream(out);
		params.setVault(TestData.vault("bob"));
		// The callback under test holds bob's vault as well, for the layer below the enveloped
		// one.
		params.setContentCallback(new CMSMultilevelCallback(TestData.vault("bob")));
		// One factory per content type the message holds (data, signed, enveloped); the
		// CMSContentInfo constructor uses them to decode each layer.
		Vector factories = new Vector();
		factories.addElement(new CMSDataContentFactory());
		factories.addElement(new CMSSignedContentFactory());
		factories.addElement(new CMSEnvelopedContentFactory());
		// The constructor alone drives the decoding. Its result is not kept, because the inner
		// content arrives in out.
		new CMSContentInfo(new ByteArrayInputStream(enveloped.toByteArray()), params, factories, null);
		// content.txt is the content inside the signed layer, so matching it shows both layers
		// were opened.
		assertEquals(new String(TestData.bytes("content.txt")), out.toString());
	}

	@Test
	public void encryptedContentInfoDecryptedFromASN1Object() throws Exception {
		Vault rc2Alice = new Vault(TestData.file("alice.p12").getPath(), TestData.PASSWORD, new PKIPolicy(RC2_40_POLICY));
		// The loop runs once with the default vault and once with the RC2 policy vault, so both
		// content algorithms go through the manual decode.
		for (Vault sender : new Vault[] {TestData.vault("alice"), rc2Alice}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CMS.encrypt(TestData.in(TEXT), out, sender, envelopedDataFor("bob"));
			// The ContentInfo is a SEQUENCE of content type and an explicit [0] content. Component
			// 1 is unwrapped to reach the EnvelopedData SEQUENCE.
			ASN1Object envelopedData = DERCoder.decodeExplicit(DERCoder.decode(out.toByteArray()).getComponent(1));
			// With no originatorInfo present, EnvelopedData's component 1 is the recipientInfos
			// SET, whose first entry is bob's only KeyTransRecipientInfo. Component 2 is the
			// encryptedContentInfo.
			CMSKeyTransRecipientInfo recipient = new CMSKeyTransRecipientInfo(envelopedData.getComponent(1).getComponent(0));
			CMSEncryptedContentInfo eci = new CMSEncryptedContentInfo();
			// The wrapped key is set before fromASN1Object runs, so bob's vault in params can
			// unwrap it while the encrypted content is decoded.
			eci.setEncryptedKeyBytes(recipient.getEncryptedKeyBytes(), null);
			DesecureParams params = new DesecureParams();
			params.setVault(TestData.vault("bob"));
			eci.fromASN1Object(envelopedData.getComponent(2), params);
			assertEquals(TEXT, new String(eci.retrieveContent().getContentBytes()));
		}
	}

	@Test
	public void recipientInfoEncodedAfterEachWrap() throws Exception {
		// One info object is reused for both wraps. After each wrap, the DER round trip must
		// return the newest wrapped key, not an encoding held over from the earlier wrap.
		CMSKeyTransRecipientInfo info = new CMSKeyTransRecipientInfo();
		for (String who : new String[] {"bob", "carol"}) {
			info.wrapKey(TestData.certificate(who), KeyGenerator.getInstance("DESede").generateKey());
			CMSKeyTransRecipientInfo read = new CMSKeyTransRecipientInfo(DERCoder.decode(DERCoder.encode(info.toASN1Object())));
			assertArrayEquals(info.getEncryptedKeyBytes(), read.getEncryptedKeyBytes());
		}
	}

	/** Stored mode under a policy that names RC2 and no RC2 key size: RC2 at 128 bits (RFC 2268 version 58), as openssl reads it. */
	@Test
	public void closeEnvelopeWithoutPolicyKeySize() throws Exception {
		// The greedy regex removes the whole GenericExtension element, so the policy still names
		// RC2 but gives no key size.
		String policy = RC2_40_POLICY.replaceFirst("<GenericExtension .*</GenericExtension>", "");
		CMSEnvelopedData stored = new CMSEnvelopedData(new Vault(TestData.file("alice.p12").getPath(), TestData.PASSWORD, new PKIPolicy(policy)));
		stored.setContentBytes(TEXT.getBytes());
		Vector certs = new Vector();
		certs.addElement(TestData.certificate("bob"));
		stored.closeEnvelope(certs);
		byte[] der = DERCoder.encode(new CMSContentInfo(stored).toASN1Object());
		// 3A is version 58, the RFC 2268 number for 128 bits.
		assertTrue(contentAlgorithm(der), contentAlgorithm(der).contains(":rc2-cbc") && contentAlgorithm(der).contains("INTEGER           :3A"));
		assertEquals(TEXT, opensslDecrypt(der, "bob"));
	}

	/** Enveloped data streamed in the [0] OCTET STRING wrapper of an encapsulated content ends the wrapper too. */
	@Test
	public void envelopedDataStreamedInAWrapper() throws Exception {
		CMSContentInfo ci = CMSUtils.prepareEncapsulatedEnvelopedData(TestData.in(TEXT), TestData.vault("alice"), envelopedDataFor("bob"));
		// The same wrapper context is passed to the writer and to the factory below, so both agree
		// on the enclosing [0] OCTET STRING layers.
		ASNExtContext wrapper =
			new ASNExtContext(2, 0, ASN1.OCTET_STRING);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ci.retrieveContent().toASN1Stream(out, wrapper);
		BERCoder.decode(out.toByteArray());  // every element ended

		DesecureParams params = new DesecureParams();
		params.setVault(TestData.vault("bob"));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		params.setContentOutputStream(content);
		Vector factories = new Vector();
		factories.addElement(new CMSDataContentFactory());
		// The factory is called directly with the wrapper, as an outer decoder would call it for
		// nested content. The data factory in the list writes the plaintext to params' output
		// stream.
		new CMSEnvelopedContentFactory().createASN1Content(OIDs.envelopedData, new ByteArrayInputStream(out.toByteArray()), params, wrapper,
			factories, null);
		assertEquals(TEXT, content.toString());
	}
}
