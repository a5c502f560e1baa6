/*
 * Builds the less common CMS structures (digested, encrypted and user-defined content,
 * countersignatures, certificates and CRLs in signed data and in originator info), writes each to
 * DER and reads it back through CMS.desecure or the ContentInfo constructors. Where openssl can
 * parse the result, the same bytes are also fed to it through TestData.openssl, so the encoding is
 * checked against an independent reader as well as this library. The helpers write, desecure,
 * signedBy and assertCounterSignatures are shared by several tests. The other tests cover decoding
 * edge cases: streams without mark support, clones and re-encoding after a change.
 */
package com.elvinex.messaging.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.TestData;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSDefaultContent;
import com.elvinex.messaging.cms.content.CMSDigestedContentFactory;
import com.elvinex.messaging.cms.content.CMSDigestedData;
import com.elvinex.messaging.cms.content.CMSEncryptedContentFactory;
import com.elvinex.messaging.cms.content.CMSEncryptedData;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.cms.content.CMSUserData;
import com.elvinex.messaging.cms.content.CMSUserDataContentFactory;
import com.elvinex.messaging.ess.ESSReceipt;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

/**
 * The CMS content types beside signed and enveloped data (digested, encrypted, user-defined) and the
 * signed data's extras (countersignatures, certificates and CRLs, also as originator info of enveloped data),
 * written and desecured as a caller would, checked against openssl cms.
 */
public class CMSContentTypesTest {

	/**
	 * Ends in CRLF and is compared byte for byte with openssl output; its 29 bytes appear verbatim
	 * inside the DER, which the altered-content test relies on.
	 */
	static final String TEXT = "Hello, other content types.\r\n";

	static byte[] write(CMSContentInfo ci) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Goes through the streaming writer rather than DERCoder.encode(toASN1Object()), so that
		// path is what openssl sees.
		ci.toASN1Stream(out);
		return out.toByteArray();
	}

	static CMSContentInfo desecure(byte[] der, ByteArrayOutputStream out, Vector factories) throws Exception {
		// The cast selects the Vault overload; a bare null would be ambiguous, since desecure is
		// also called with an SMIMEKeyStore.
		return CMS.desecure(new ByteArrayInputStream(der), out, (Vault) null, factories);
	}

	static byte[] digestedData(AlgorithmIdentifier algorithm) throws Exception {
		CMSDigestedData digestedData = new CMSDigestedData();
		digestedData.setDigestAlgorithm(algorithm);
		digestedData.setContentBytes(TEXT.getBytes());
		return write(new CMSContentInfo(digestedData));
	}

	@Test
	public void digestedData() throws Exception {
		// Covers both digest algorithms; openssl prints the content only if the digest checks, and
		// a failed check makes TestData.openssl throw.
		for (AlgorithmIdentifier algorithm : new AlgorithmIdentifier[] {AlgorithmIdentifier.sha1, AlgorithmIdentifier.md5}) {
			byte[] der = digestedData(algorithm);
			assertEquals(TEXT, new String(TestData.openssl(der, "cms", "-digest_verify", "-inform", "DER")));

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The content is written to the stream while the returned ContentInfo is parsed by the
			// digested-data factory; verify recomputes the digest from the content bytes read
			// back.
			CMSDigestedData read = CMSDigestedContentFactory.fromContentInfo(desecure(der, content, null));
			assertEquals(TEXT, content.toString());
			assertEquals(algorithm.getAlgorithm(), read.getDigestAlgorithm().getAlgorithm());
			assertEquals(TEXT, new String(read.getContentBytes()));
			assertTrue(read.verify());
		}
	}

	@Test
	public void alteredDigestedContentIsReportedBad() throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so the DER survives the round trip and
		// TEXT can be found as plain text; changing "Hello" to "Jello" alters one byte and keeps
		// every length, so the encoding stays well formed while the digest no longer matches.
		String der = new String(digestedData(AlgorithmIdentifier.sha1), "ISO-8859-1");
		byte[] altered = der.replace(TEXT, TEXT.replace('H', 'J')).getBytes("ISO-8859-1");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			desecure(altered, content, null);
			fail("an altered content was read as good");
		}
		catch (CMSException e) {
			// The error must name the digest mismatch, and nothing may have reached the output, so
			// content is held back until the digest is checked.
			assertTrue(e.toString(), e.toString().contains("digest mismatch"));
			assertEquals(0, content.size());
		}
	}

	static byte[] encryptedData(AlgorithmIdentifier algorithm, SecretKey key) throws Exception {
		CMSEncryptedData encryptedData = new CMSEncryptedData();
		encryptedData.setContentBytes(TEXT.getBytes());
		CMSEncryptedContentInfo eci = encryptedData.getEncryptedContentInfo();
		eci.setContentEncryptionAlgorithm(algorithm);
		// Key length in bits comes from the encoded key: a DESede key encodes to 24 bytes, giving
		// 192; the RC2 key made at 128 bits encodes to 16 bytes, giving 128.
		eci.setSessionKey(key, key.getEncoded().length * 8);
		encryptedData.setEncryptedContentInfo(eci);
		return write(new CMSContentInfo(encryptedData));
	}

	static SMIMEKeyStore keyStoreWith(SecretKey key) throws Exception {
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.setEncryptionCertAndSessionKey(TestData.certificate("bob"), key, TestData.privateKey("bob"), null, false);
		return keyStore;
	}

	/**
	 * Two uppercase hex digits per byte, as openssl's -secretkey expects; a byte of -1 formats as
	 * "FF" because Formatter treats a negative Byte as unsigned.
	 */
	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02X", b));
		return s.toString();
	}

	@Test
	public void encryptedData() throws Exception {
		SecretKey des3 = KeyGenerator.getInstance("DESede").generateKey();
		KeyGenerator rc2Generator = KeyGenerator.getInstance("RC2");
		// Fixes the RC2 key at 128 bits so the effective key size written matches the key handed
		// to openssl.
		rc2Generator.init(128);
		SecretKey rc2 = rc2Generator.generateKey();
		AlgorithmIdentifier[] algorithms = {new AlgorithmIdentifier(OIDs.DES_EDE3_CBC), new AlgorithmIdentifier(OIDs.rc2CBC)};
		SecretKey[] keys = {des3, rc2};
		for (int i = 0; i < keys.length; i++) {
			byte[] der = encryptedData(algorithms[i], keys[i]);
			// In OpenSSL 3, RC2 lives in the legacy provider, and naming any provider stops the
			// default one loading implicitly, so both are listed.
			assertEquals(TEXT, new String(TestData.openssl(der, "cms", "-EncryptedData_decrypt", "-inform", "DER",
				"-provider", "legacy", "-provider", "default", "-secretkey", hex(keys[i].getEncoded()))));

			// the key in the desecure parameters
			DesecureParams params = new DesecureParams();
			// First path: the session key is given directly, and the constructor decrypts while
			// parsing, writing the plaintext to the params' stream.
			params.setSessionKey(keys[i]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			params.setContentOutputStream(out);
			Vector factories = new Vector();
			// Both factories are needed: one recognises the outer encrypted data, the other its
			// inner content of type data.
			factories.addElement(new CMSDataContentFactory());
			factories.addElement(new CMSEncryptedContentFactory());
			CMSContentInfo ci = new CMSContentInfo(new ByteArrayInputStream(der), params, factories, null);
			assertTrue(CMSEncryptedContentFactory.isEncryptedData(ci));
			assertEquals(TEXT, out.toString());

			// the key of an S/MIME key store
			out = new ByteArrayOutputStream();
			// Second path: the same key, found through the S/MIME key store instead of the params.
			CMS.desecure(new ByteArrayInputStream(der), out, keyStoreWith(keys[i]), null);
			assertEquals(TEXT, out.toString());
		}
	}

	@Test
	public void encryptedDataWithWrongKeyGivesNoContent() throws Exception {
		byte[] der = encryptedData(new AlgorithmIdentifier(OIDs.DES_EDE3_CBC), KeyGenerator.getInstance("DESede").generateKey());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A different random key decrypts to garbage; usually the padding check then throws,
			// but about one time in 256 the last byte happens to form valid padding, so no
			// exception is required.
			CMS.desecure(new ByteArrayInputStream(der), out, keyStoreWith(KeyGenerator.getInstance("DESede").generateKey()), null);
		}
		catch (CMSException e) {
			// mostly the padding is found bad
		}
		// Either way, none of the plaintext may appear in the output.
		assertFalse(out.toString().contains("other content"));
	}

	@Test
	public void userData() throws Exception {
		// A private object identifier with its name, so only a factory built for it recognises the
		// content.
		ASN1ObjectIdentifier ownType = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1", "ownType");
		ASN1Sequence value = new ASN1Sequence();
		value.addComponent(new ASN1UTF8String("own content"));
		value.addComponent(new ASN1Integer(42));
		// valueDer is the expected encoding everywhere below: user content is output as its DER,
		// not as raw text.
		byte[] valueDer = DERCoder.encode(value);
		CMSUserDataContentFactory factory = new CMSUserDataContentFactory(ownType);
		Vector factories = new Vector();
		factories.addElement(factory);

		// as a ContentInfo
		byte[] der = write(new CMSContentInfo(new CMSUserData(ownType, value)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each read gets its own copy of the vector, so both reads start from the same single
		// factory.
		CMSContentInfo ci = desecure(der, out, (Vector) factories.clone());
		assertTrue(factory.isUserData(ci));
		assertArrayEquals(valueDer, DERCoder.encode(factory.fromContentInfo(ci).getContent()));
		assertArrayEquals(valueDer, out.toByteArray());

		// as the encapsulated content of a signed data
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("alice")));
		signedData.addCertificate(TestData.certificate("alice"));
		signedData.setEncapsulatedContent(new CMSUserData(ownType, value));
		der = write(new CMSContentInfo(signedData));
		// With -noverify, openssl skips the certificate chain but still checks the signature, then
		// prints the encapsulated content, here the DER of the value.
		assertArrayEquals(valueDer, TestData.openssl(der, "cms", "-verify", "-noverify", "-inform", "DER"));

		CMSSignedData read = CMS.getSignedData(desecure(der, new ByteArrayOutputStream(), (Vector) factories.clone()));
		assertTrue(read.verify());
		// The encapsulated content is wrapped in a ContentInfo so the user-data factory can
		// recognise its type.
		CMSContentInfo encapsulated = new CMSContentInfo(read.getEncapsulatedContent());
		assertTrue(factory.isUserData(encapsulated));
		assertArrayEquals(valueDer, DERCoder.encode(factory.fromContentInfo(encapsulated).getContent()));
	}

	/**
	 * Checks each countersignature of the first signer against that signer's signature, here and with openssl;
	 * counterSigners are "who:digest" (digest as the JDK names it).
	 */
	static void assertCounterSignatures(byte[] der, String... counterSigners) throws Exception {
		CMSSignedData read = CMS.getSignedData(desecure(der, new ByteArrayOutputStream(), null));
		assertTrue(read.verify());
		// verifyCounterSignatures yields one result per countersignature, checked against the
		// certificates carried in the signed data.
		for (boolean verified : read.getSignerInfos().verifyCounterSignatures(read.getCertificates()))
			assertTrue(verified);
		CMSSignerInfo signer = read.getSignerInfos().getSignerInfo(0);
		CMSSignerInfos counterSignatures = CMSUtils.getCounterSignatures(signer.getUnsignedAttributes());
		assertEquals(counterSigners.length, counterSignatures.numSigners());
		TreeSet<String> found = new TreeSet<String>();
		for (int i = 0; i < counterSignatures.numSigners(); i++) {
			CMSSignerInfo counterSignature = counterSignatures.getSignerInfo(i);
			// A countersignature signs the signer's signature value, so its digest is recomputed
			// from that value with the countersigner's own algorithm and set before verify.
			CMSDigestInfo digest = CMSUtils.digest(signer.getSignatureValue(), counterSignature.getDigestAlgorithm());
			counterSignature.setDigestInfo(digest);
			JCRYPTO_X509Certificate cert = CMSUtils.findCertificate(counterSignature.getSignerIdentifier(), read.getCertificates());
			assertTrue(counterSignature.verify(cert));

			// Takes the lowercase common name from a subject such as "CN=bob,O=..." to give "bob",
			// which also names the .crt file in the data directory.
			String who = cert.getSubjectX500Principal().getName().replaceFirst("^CN=([a-z]+),.*", "$1");
			String digestName = OIDs.getStringFromOID(counterSignature.getDigestAlgorithm().getAlgorithm());
			File signature = File.createTempFile("countersignature", ".bin");
			try {
				Files.write(signature.toPath(), counterSignature.getSignatureValue());
				// openssl checks the raw signature against the same digest; its digest names drop
				// the hyphen, so "SHA-1" becomes "SHA1" while "MD5" stays as it is.
				TestData.openssl(digest.getDigest(), "pkeyutl", "-verify", "-certin", "-inkey", who + ".crt",
					"-pkeyopt", "digest:" + digestName.replace("-", ""), "-sigfile", signature.getAbsolutePath());
			}
			finally {
				// The temporary signature file is removed even when openssl fails.
				signature.delete();
			}
			found.add(who + ":" + digestName);
		}
		// Comparing sets checks the exact countersigners and digests regardless of their order in
		// the attribute.
		assertEquals(new TreeSet<String>(java.util.Arrays.asList(counterSigners)), found);
	}

	@Test
	public void counterSignaturesSignedOnWrite() throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// one countersigner with a vault whose policy digests with MD5, one with the private key of an S/MIME key store
		Vault md5Bob = new Vault(TestData.file("bob.p12").getPath(), TestData.PASSWORD, new PKIPolicy(CMSSignTest.MD5_POLICY));
		signer.addTBSCounterSignature(new CMSSignerInfo(md5Bob));
		SMIMEKeyStore keyStore = new SMIMEKeyStore();
		keyStore.set_SigningCertificate(TestData.certificate("carol"), TestData.privateKey("carol"), false);
		CMSSignerInfo carol = new CMSSignerInfo(keyStore);
		// The key store path takes the digest algorithm and the signer identifier (issuer and
		// serial number) set explicitly here.
		carol.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		carol.setSignerIdentifier(new CMSSignerIdentifier(TestData.certificate("carol").getIssuerAndSerialNumber()));
		signer.addTBSCounterSignature(carol);

		// To-be-signed countersignatures are completed when the signed data is written; the
		// expected list pairs each countersigner with its digest.
		assertCounterSignatures(signedBy(signer, "alice", "bob", "carol"), "bob:MD5", "carol:SHA-1");
	}

	/** The text signed by the signer, with the certificates of those named. */
	static byte[] signedBy(CMSSignerInfo signer, String... certificates) throws Exception {
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(signer);
		for (String who : certificates)
			signedData.addCertificate(TestData.certificate(who));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, signedData);
		return out.toByteArray();
	}

	@Test
	public void addedCounterSignature() throws Exception {
		// the signer signs first, so that its signature can be countersigned before the signed data is written
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// Order matters: the signer must sign over the TEXT digest before its signature value
		// exists to be countersigned.
		signer.setContentDigest(CMSUtils.digest(TEXT.getBytes(), signer.getDigestAlgorithm()).getDigest());
		signer.sign(OIDs.data);
		CMSSignerInfo counterSigner = new CMSSignerInfo(TestData.vault("bob"));
		counterSigner.setContentDigest(CMSUtils.digest(signer.getSignatureValue(), counterSigner.getDigestAlgorithm()).getDigest());
		// The countersignature is given no content type, since a countersignature's signed
		// attributes carry none.
		counterSigner.sign((ASN1ObjectIdentifier) null);
		signer.addCounterSignature(counterSigner);

		// Passes only if writing the signed data keeps the signer's earlier signature; a new one
		// would no longer match the countersignature.
		assertCounterSignatures(signedBy(signer, "alice", "bob"), "bob:SHA-1");
	}

	@Test
	public void counterSignatureBesideAnotherUnsignedAttribute() throws Exception {
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// The countersignature is added to the unsigned attributes beside this one; the check
		// still expects exactly one countersignature.
		signer.addUnsignedAttribute(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.2", "note"), new ASN1UTF8String("unsigned note"));
		signer.addTBSCounterSignature(new CMSSignerInfo(TestData.vault("bob")));
		assertCounterSignatures(signedBy(signer, "alice", "bob"), "bob:SHA-1");
	}

	@Test
	public void failedCounterSignatureLeavesLaterSignaturesWhole() throws Exception {
		// a countersigner with neither key nor identifier
		CMSSignerInfo signer = new CMSSignerInfo(TestData.vault("alice"));
		// A countersigner with neither key nor identifier, which must make signing fail.
		signer.addTBSCounterSignature(new CMSSignerInfo());
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(signer);
		try {
			CMS.sign(TestData.in(TEXT), new ByteArrayOutputStream(), signedData);
			fail("a countersignature without key was written");
		}
		catch (CMSException e) {
			// expected
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fresh signature right after the failure must still be valid for openssl.
		CMS.sign(TestData.in(TEXT), out, TestData.vault("bob"), null);
		// openssl requires the content-type signed attribute
		assertEquals(TEXT, new String(TestData.openssl(out.toByteArray(), "cms", "-verify", "-noverify", "-inform", "DER")));
	}

	/**
	 * Reads a certificate file through the JDK factory, unlike TestData.certificate, which takes
	 * it from a key store.
	 */
	static JCRYPTO_X509Certificate certificate(String file) throws Exception {
		try (InputStream in = new FileInputStream(TestData.file(file))) {
			return new JCRYPTO_X509Certificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}

	/**
	 * Hex of each DER encoding in a sorted set, so comparisons ignore order and duplicates.
	 */
	static TreeSet<String> encodings(CertificateChain certificates) throws Exception {
		TreeSet<String> set = new TreeSet<String>();
		for (int i = 0; i < certificates.getNumberOfCerts(); i++)
			set.add(hex(certificates.getCertificate(i).getEncoded()));
		return set;
	}

	static TreeSet<String> encodings(CRLs crls) throws Exception {
		TreeSet<String> set = new TreeSet<String>();
		for (int i = 0; i < crls.numCRLs(); i++)
			set.add(hex(crls.getCRL(i).getEncoded()));
		return set;
	}

	@Test
	public void certificatesAndCRLs() throws Exception {
		// made by openssl: a CA, a certificate it issued, and its CRL revoking that certificate
		CertificateChain chain = new CertificateChain();
		chain.addCertificate(certificate("ca.crt"));
		chain.addCertificate(certificate("dave.crt"));
		CRLs crls = new CRLs();
		crls.addCRL(new JCRYPTO_X509CRL(TestData.bytes("ca.crl")));

		// in signed data
		CMSSignedData signedData = new CMSSignedData();
		signedData.addSignerInfo(new CMSSignerInfo(TestData.vault("alice")));
		signedData.addCertificate(TestData.certificate("alice"));
		signedData.addCertificates(chain);
		signedData.setCRLs(crls);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMS.sign(TestData.in(TEXT), out, signedData);
		CMSSignedData signedRead = CMS.getSignedData(desecure(out.toByteArray(), new ByteArrayOutputStream(), null));
		assertTrue(signedRead.verify());
		TreeSet<String> expected = encodings(chain);
		// The signer's own certificate is carried beside the chain, so the expected set holds all
		// three certificates.
		expected.add(hex(TestData.certificate("alice").getEncoded()));
		assertEquals(expected, encodings(signedRead.getCertificates()));
		assertEquals(encodings(crls), encodings(signedRead.getCRLs()));

		// as the originator info of enveloped data
		CMSEnvelopedData envelopedData = new CMSEnvelopedData();
		envelopedData.addRecipientInfo(new CMSKeyTransRecipientInfo(TestData.certificate("bob")));
		CMSOriginatorInfo originatorInfo = new CMSOriginatorInfo();
		originatorInfo.setCertificates(chain);
		originatorInfo.setCRLs(crls);
		envelopedData.setOriginatorInfo(originatorInfo);
		out = new ByteArrayOutputStream();
		// The originator info travels in the enveloped data, which is encrypted for bob with
		// alice's vault and then read back with bob's.
		CMS.encrypt(TestData.in(TEXT), out, TestData.vault("alice"), envelopedData);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		CMSContentInfo ci = CMS.desecure(new ByteArrayInputStream(out.toByteArray()), content, TestData.vault("bob"), null);
		assertEquals(TEXT, content.toString());
		CMSOriginatorInfo originatorRead = CMS.getEnvelopedData(ci).getOriginatorInfo();
		assertEquals(encodings(chain), encodings(originatorRead.getCertificates()));
		assertEquals(encodings(crls), encodings(originatorRead.getCRLs()));
	}

	@Test
	public void contentInfosDecodedFromStreamsWithoutMark() throws Exception {
		ASN1Sequence info = new ASN1Sequence();
		info.addComponent(OIDs.data);
		info.addComponent(new ASN1OctetString(TEXT.getBytes()));
		// Tags the content (component 1) as [0] EXPLICIT, giving the ContentInfo shape of an OID
		// followed by the tagged octet string.
		info.setComponentExplicit(1, 0);
		byte[] der = DERCoder.encode(info);
		Vector factories = new Vector();
		factories.addElement(new CMSDataContentFactory());
		for (int i = 0; i < 2; i++) {
			DesecureParams params = new DesecureParams();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			params.setContentOutputStream(out);
			// a stream whose mark does nothing and whose reset throws, like a file's
			InputStream in = new PushbackInputStream(new ByteArrayInputStream(der));
			// The first pass decodes a plain ContentInfo, the second the encapsulated form, from
			// the same bytes.
			CMSContentInfo read = i == 0 ? new CMSContentInfo(in, params, new ASNExtContext(ASN1.SEQUENCE), factories, null)
				: new CMSEncapsulatedContentInfo(in, params, new ASNExtContext(ASN1.SEQUENCE), factories, null);
			assertEquals(OIDs.data, read.getContentType());
			assertEquals(TEXT, out.toString());
		}

		// an encapsulated content of a type without an empty form, and no content
		ASN1Sequence receipt = new ASN1Sequence();
		receipt.addComponent(ESSReceipt.id_ct_receipt);
		try {
			// A receipt type with no content, decoded with no factories, must be rejected rather
			// than read as empty.
			new CMSEncapsulatedContentInfo(receipt, null);
			fail("decoded a content of a type it does not know");
		}
		catch (ASN1Exception expected) {
		}
	}

	@Test
	public void encapsulatedContentInfoKeepsCallersFactories() throws Exception {
		CMSDigestedData digestedData = new CMSDigestedData();
		digestedData.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		digestedData.setContentBytes(TEXT.getBytes());
		Vector factories = new Vector();
		factories.addElement(new CMSUserDataContentFactory(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1", "ownType")));
		factories.addElement(new CMSDigestedContentFactory());
		factories.addElement(new CMSDataContentFactory());
		Vector digests = new Vector();
		digests.addElement(AlgorithmIdentifier.md5);
		CMSEncapsulatedContentInfo info = new CMSEncapsulatedContentInfo(digestedData);
		info.setContentFactories(factories);
		// The added MD5 must be kept by the clone beside the digested data's own SHA-1.
		info.addDigestAlgorithms(digests);
		byte[] der = DERCoder.encode(info.toASN1Object());
		assertEquals(factories, info.getContentFactories());

		CMSEncapsulatedContentInfo copy = (CMSEncapsulatedContentInfo) info.clone();
		assertEquals(factories, copy.getContentFactories());
		// digestAlgorithms is read directly, which works because the test is in the same package.
		assertEquals(digests, copy.digestAlgorithms);
		// The clone must re-encode to exactly the original bytes.
		assertArrayEquals(der, DERCoder.encode(copy.toASN1Object()));
	}

	@Test
	public void contentInputStreamSkipsDecodedOctets() throws Exception {
		// The DER is a two-byte header (tag 04, length 29) followed by the 29 text bytes.
		byte[] der = DERCoder.encode(new ASN1OctetString(TEXT.getBytes()));
		CMSContentInputStream in = new CMSContentInputStream(new ByteArrayInputStream(der));
		// Skip counts decoded content octets, not encoding bytes: six skips "Hello,", so the rest
		// read is " other content types.\r\n".
		assertEquals(6, in.skip(6));
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; )
			rest.write(b);
		assertEquals(TEXT.substring(6), rest.toString());
	}

	@Test
	public void originatorInfoReadAgain() throws Exception {
		CertificateChain chain = new CertificateChain();
		chain.addCertificate(certificate("ca.crt"));
		chain.addCertificate(certificate("dave.crt"));
		CRLs crls = new CRLs();
		crls.addCRL(new JCRYPTO_X509CRL(TestData.bytes("ca.crl")));
		CMSOriginatorInfo other = new CMSOriginatorInfo();
		other.setCertificates(chain);
		other.setCRLs(crls);
		byte[] der = DERCoder.encode(other.toASN1Object());

		// Loop i=0 reads the encoding as an object; loop i=1 reads it from a stream.
		for (int i = 0; i < 2; i++) {
			CMSOriginatorInfo info = new CMSOriginatorInfo();
			CertificateChain own = new CertificateChain();
			own.addCertificate(TestData.certificate("alice"));
			info.setCertificates(own);
			// The info already holds its own certificate and has been encoded once, and reading
			// the other encoding must replace both.
			info.toASN1Object();
			if (i == 0)
				info.fromASN1Object(DERCoder.decode(der));
			else
				info.fromASN1Stream(new ByteArrayInputStream(der), null);
			// The re-encoding must equal the other info's DER exactly, with nothing left from
			// before the read.
			assertArrayEquals(der, DERCoder.encode(info.toASN1Object()));
		}
	}

	/** Data and default content decoded from an octet string, or given a stream that reports nothing available, are written once. */
	@Test
	public void dataContentWrittenOnce() throws Exception {
		ASN1OctetString octetString = new ASN1OctetString(TEXT.getBytes());
		byte[] expected = DERCoder.encode(octetString);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Content built from an octet string must be written once, giving exactly the octet
		// string's DER.
		new CMSData(octetString).toASN1Stream(out);
		assertArrayEquals(expected, out.toByteArray());
		CMSDefaultContent decoded = new CMSDefaultContent(octetString);
		assertArrayEquals(expected, DERCoder.encode(decoded.toASN1Object()));
		out = new ByteArrayOutputStream();
		decoded.toASN1Stream(out);
		assertArrayEquals(expected, out.toByteArray());

		// a channel's stream: available() is 0
		for (int i = 0; i < 2; i++) {
			// A channel's stream reports available() as 0, so a writer that sized its output by
			// available() would write nothing.
			InputStream in = Channels.newInputStream(Channels.newChannel(TestData.in(TEXT)));
			out = new ByteArrayOutputStream();
			if (i == 0)
				new CMSData(in).toASN1Stream(out);
			else
				new CMSDefaultContent(in).toASN1Stream(out);
			// The streamed output may be BER, so it is decoded as BER and re-encoded as DER before
			// comparing.
			assertArrayEquals(expected, DERCoder.encode(BERCoder.decode(out.toByteArray())));
		}
	}

	/** A copy of data has its own internal message, a copy of digested data its own digest info. */
	@Test
	public void copiesKeepTheirOwnState() throws Exception {
		CMSData data = new CMSData(TEXT.getBytes());
		data.setInternalMessage(new CMSData("inner".getBytes()));
		CMSData copy = (CMSData) data.clone();
		((CMSData) copy.retrieveInternalMessage()).setContentBytes("changed".getBytes());
		assertEquals("inner", new String(((CMSData) data.retrieveInternalMessage()).getContentBytes()));

		CMSDigestedData digestedData = new CMSDigestedData();
		digestedData.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		digestedData.setContentBytes(TEXT.getBytes());
		((CMSDigestedData) digestedData.clone()).setDigestAlgorithm(AlgorithmIdentifier.md5);
		// Setting MD5 on the clone must leave the original on SHA-1.
		assertEquals(AlgorithmIdentifier.sha1.getAlgorithm(), digestedData.getDigestAlgorithm().getAlgorithm());
	}

	/** Digested data written again after its content and digest algorithm changed carries the new digest. */
	@Test
	public void digestedDataRewrittenAfterChange() throws Exception {
		CMSDigestedData digestedData = new CMSDigestedData();
		digestedData.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		digestedData.setContentBytes("first\r\n".getBytes());
		// This first encoding digests "first"; the later one must not reuse it.
		digestedData.toASN1Object();
		digestedData.setContentBytes(TEXT.getBytes());
		digestedData.setDigestAlgorithm(AlgorithmIdentifier.md5);
		byte[] der = DERCoder.encode(new CMSContentInfo(digestedData).toASN1Object());
		// openssl's check passes only if the digest was recomputed with MD5 over TEXT.
		assertEquals(TEXT, new String(TestData.openssl(der, "cms", "-digest_verify", "-inform", "DER")));
	}
}
