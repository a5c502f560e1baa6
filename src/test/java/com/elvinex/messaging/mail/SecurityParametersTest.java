/*
 * Tests how SecurityParameters derives its digest, signature, content-encryption and key-wrapping
 * algorithms from a vault's PKI policy, and how its preferred-algorithm setters accept, refuse or
 * throw. vault builds a policy XML from space-separated lists of encryption OIDs and RC2 key sizes
 * plus one RSA signature OID, and binds it to the same PKCS#12 file each time. rc2Only is the
 * alternative policy most tests reuse. rc2Version reads the RC2 parameter version from an
 * AlgorithmIdentifier, so a key size can be checked without comparing whole encodings.
 */
package com.elvinex.messaging.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.TestData;

import org.junit.Test;

public class SecurityParametersTest {

	/** A policy: these content-encryption OIDs, RC2 key sizes, and this signature algorithm for RSA keys. */
	private static Vault vault(String encryptionOIDs, String rc2Sizes, String rsaSignature) throws Exception {
		// replaceAll wraps each whitespace-separated token in its own element, so "64 40" yields
		// two Integer entries. The key-wrapping OID is fixed. The RC2 sizes sit in a generic
		// extension whose oid is the same string as the RC2 constant, not in the confidentiality
		// rule.
		String xml = "<PKIPolicy><SecurityServiceUsageRules><GenericSecurityServiceUsageRule>"
				+ "<ConfidentialityServiceUsageRule>" + encryptionOIDs.replaceAll("(\\S+)", "<EncryptionAlgorithmOID>$1</EncryptionAlgorithmOID>")
				+ "</ConfidentialityServiceUsageRule>"
				+ "<KeyWrappingServiceUsageRule><KeyWrappingAlgorithmOID>1.2.840.113549.1.1.1</KeyWrappingAlgorithmOID></KeyWrappingServiceUsageRule>"
				+ "<IntegrityServiceUsageRule><SignatureAlgorithm keyType=\"RSA\">" + rsaSignature + "</SignatureAlgorithm></IntegrityServiceUsageRule>"
				+ "</GenericSecurityServiceUsageRule></SecurityServiceUsageRules>"
				+ "<PolicyExtensions><GenericExtensionsRule><GenericExtension oid=\"1.2.840.113549.3.2\"><IntegerSet>"
				+ rc2Sizes.replaceAll("(\\S+)", "<Integer>$1</Integer>") + "</IntegerSet></GenericExtension></GenericExtensionsRule></PolicyExtensions>"
				+ "</PKIPolicy>";
		// Only the policy varies between calls; the key material always comes from the same
		// PKCS#12 file and password.
		return new Vault(TestData.file("alice.p12").getPath(), TestData.PASSWORD, new PKIPolicy(xml));
	}

	private static final String DES3 = "1.2.840.113549.3.7", RC2 = "1.2.840.113549.3.2";

	/** RC2 only, at 64 or 40 bits; MD5 with RSA signatures. */
	private static Vault rc2Only() throws Exception {
		return vault(RC2, "64 40", "1.2.840.113549.1.1.4");
	}

	private static int rc2Version(AlgorithmIdentifier rc2) throws Exception {
		assertEquals(OIDs.rc2CBC, rc2.getAlgorithm());
		// The RC2 parameters are read as a sequence whose first component is the version integer.
		// The tests pair 160 with 40 bits, 120 with 64 bits and 58 with 128 bits.
		return (int) ((ASN1Integer) ((ASN1Sequence) rc2.getParameters()).getComponent(0)).getIntValue();
	}

	@Test
	public void algorithmsComeFromTheDefaultPolicy() throws Exception {
		// The shared test vault's own policy must yield exactly one SHA-1 digest, RSA signatures,
		// Triple-DES content encryption and RSA key wrapping.
		SecurityParameters p = new SecurityParameters(TestData.vault("alice"));
		assertEquals(1, p.getDigestAlgorithms().size());
		assertEquals(OIDs.sha1, ((AlgorithmIdentifier) p.getDigestAlgorithms().elementAt(0)).getAlgorithm());
		assertEquals(OIDs.rsaEncryption, ((AlgorithmIdentifier) p.getSignatureAlgorithms().elementAt(0)).getAlgorithm());
		assertEquals(OIDs.DES_EDE3_CBC, p.getContentEncryptionAlgorithm().getAlgorithm());
		assertEquals(OIDs.rsaEncryption, p.getKeyWrappingAlgorithm().getAlgorithm());
	}

	@Test
	public void algorithmsComeFromAnotherPolicy() throws Exception {
		SecurityParameters p = new SecurityParameters(rc2Only());
		// MD5 is expected because rc2Only names the MD5-with-RSA signature OID. The signature
		// entry itself still reads as plain rsaEncryption.
		assertEquals(OIDs.md5, ((AlgorithmIdentifier) p.getDigestAlgorithms().elementAt(0)).getAlgorithm());
		assertEquals(OIDs.rsaEncryption, ((AlgorithmIdentifier) p.getSignatureAlgorithms().elementAt(0)).getAlgorithm());
		assertEquals(120, rc2Version(p.getContentEncryptionAlgorithm())); // RC2 at 64 bits, the strongest allowed
		assertEquals(OIDs.rsaEncryption, p.getKeyWrappingAlgorithm().getAlgorithm());
	}

	@Test
	public void contentEncryptionAllowedByThePolicyIsSet() throws Exception {
		SecurityParameters p = new SecurityParameters(TestData.vault("alice"));
		// Aliases are mixed on purpose: all three Triple-DES spellings must map to DES_EDE3_CBC,
		// and each RC2 name must give its version, for example RC2/64 gives 120. A zero in
		// versions marks a Triple-DES entry, not an RC2 version.
		String[] names = { "RC2/40", "Triple-DES", "RC2/64", "DES3", "RC2/128", "3DES" };
		int[] versions = { 160, 0, 120, 0, 58, 0 };
		// Each accepted call replaces the previous choice, so the getter is checked right after
		// every set.
		for (int i = 0; i < names.length; i++) {
			assertTrue(names[i], p.setPreferredContentEncryptionAlgorithm(names[i]));
			if (versions[i] == 0)
				assertEquals(names[i], OIDs.DES_EDE3_CBC, p.getContentEncryptionAlgorithm().getAlgorithm());
			else
				assertEquals(names[i], versions[i], rc2Version(p.getContentEncryptionAlgorithm()));
		}
	}

	@Test
	public void contentEncryptionRefusedByThePolicyIsNotSet() throws Exception {
		SecurityParameters p = new SecurityParameters(rc2Only());
		// A refused setting returns false instead of throwing. The constructor's choice, RC2 at
		// version 120, must survive both refusals.
		assertFalse("algorithm not listed", p.setPreferredContentEncryptionAlgorithm("3DES"));
		assertFalse("RC2 key size not listed", p.setPreferredContentEncryptionAlgorithm("RC2/128"));
		assertEquals(120, rc2Version(p.getContentEncryptionAlgorithm()));

		// Here 128 is listed as an RC2 size, but RC2 itself is not an allowed algorithm, so the
		// size alone must not admit it.
		SecurityParameters des3Only = new SecurityParameters(vault(DES3, "128", "1.2.840.113549.1.1.5"));
		assertFalse("RC2 not listed, its size is", des3Only.setPreferredContentEncryptionAlgorithm("RC2/128"));
		assertEquals(OIDs.DES_EDE3_CBC, des3Only.getContentEncryptionAlgorithm().getAlgorithm());
	}

	@Test
	public void rc2DefaultOfNoSizeThePolicyAllowsIsNotSet() throws Exception {
		// RC2 at 56 bits only: neither 128, 64 nor 40 bits may stand in
		SecurityParameters p = new SecurityParameters(vault(RC2, "56", "1.2.840.113549.1.1.5"));
		// With 56 as the only allowed size, no content-encryption algorithm is chosen at all. Key
		// wrapping is still set.
		assertNull(p.getContentEncryptionAlgorithm());
		assertEquals(OIDs.rsaEncryption, p.getKeyWrappingAlgorithm().getAlgorithm());
	}

	@Test
	public void sha2DigestNameIsRefusedNotTakenForSha1() throws Exception {
		SecurityParameters p = new SecurityParameters(rc2Only());
		try {
			// SHA-256 must throw rather than match the SHA1 name loosely. The earlier MD5 choice
			// stays in place, and SHA1 is then accepted.
			p.setPreferredDigestAlgorithm("SHA-256");
			fail("SHA-256 accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid algorithm"));
		}
		assertEquals(OIDs.md5, ((AlgorithmIdentifier) p.getDigestAlgorithms().elementAt(0)).getAlgorithm());
		assertTrue(p.setPreferredDigestAlgorithm("SHA1"));
		assertEquals(OIDs.sha1, ((AlgorithmIdentifier) p.getDigestAlgorithms().elementAt(0)).getAlgorithm());
	}

	@Test
	public void preferredDigestIsSetWhateverThePolicySigns() throws Exception {
		// the digest setter does not consult the policy: MD5 under a SHA-1 policy, SHA-1 under an MD5 one
		SecurityParameters sha1Policy = new SecurityParameters(TestData.vault("alice"));
		assertTrue(sha1Policy.setPreferredDigestAlgorithm("MD5"));
		// The preferred digest replaces the list rather than being added to it, so the list still
		// holds one entry.
		assertEquals(1, sha1Policy.getDigestAlgorithms().size());
		assertEquals(OIDs.md5, ((AlgorithmIdentifier) sha1Policy.getDigestAlgorithms().elementAt(0)).getAlgorithm());

		SecurityParameters md5Policy = new SecurityParameters(rc2Only());
		// The hyphenated SHA-1 spelling is accepted here, just as SHA1 is in the previous test.
		assertTrue(md5Policy.setPreferredDigestAlgorithm("SHA-1"));
		assertEquals(OIDs.sha1, ((AlgorithmIdentifier) md5Policy.getDigestAlgorithms().elementAt(0)).getAlgorithm());
	}

	@Test
	public void unknownAlgorithmNamesThrow() throws Exception {
		SecurityParameters p = new SecurityParameters(TestData.vault("alice"));
		try {
			// Names the class does not know throw instead of returning false. That is how they
			// differ from known names that the policy refuses.
			p.setPreferredContentEncryptionAlgorithm("AES/128");
			fail("AES accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid algorithm"));
		}
		try {
			p.setPreferredDigestAlgorithm("RIPEMD-160");
			fail("RIPEMD-160 accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid algorithm"));
		}
		// Neither failed call may change the defaults chosen by the constructor.
		assertEquals(OIDs.DES_EDE3_CBC, p.getContentEncryptionAlgorithm().getAlgorithm());
		assertEquals(OIDs.sha1, ((AlgorithmIdentifier) p.getDigestAlgorithms().elementAt(0)).getAlgorithm());
	}
}
