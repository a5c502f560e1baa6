/*
 * Holds the settings used to build or read a CMS/S-MIME message: certificates, CRLs, three
 * attribute sets, recipients, signer infos and the digest, signature, content-encryption and
 * key-wrapping algorithms. The constructor fills the algorithm defaults from the vault's policy.
 * The setPreferred calls can then replace those defaults, checking RC2 key sizes against generic
 * policy extensions and encryption OIDs against the confidentiality usage rule. The two-argument
 * addSignerInfo sorts verified signers into good and bad sets. Most other members are plain
 * accessors over fields that start null.
 */
package com.elvinex.messaging.mail;

import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.policy.DefaultPolicyContext;
import com.elvinex.jpkiplus.policy.GenericExtensionsRule;
import com.elvinex.jpkiplus.policy.GenericSecurityServiceUsageRule;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.CRLs;

public class SecurityParameters {

	private CertificateChain certificates = null;
	private CRLs crls = null;
	private Attributes signedAttributes = null;
	private Attributes unsignedAttributes = null;
	private Attributes unprotectedAttributes = null;

	private AlgorithmIdentifier contentEncryptionAlgorithm = null;
	/**
	 * Holds AlgorithmIdentifier entries. addDigestAlgorithm skips duplicates, while
	 * setPreferredDigestAlgorithm replaces the whole vector with a single entry.
	 */
	private java.util.Vector digestAlgorithms = null;
	protected java.util.Vector recipients = null;
	protected Vault vault = null;
	/**
	 * Created lazily by the one-argument addSignerInfo, so getSignerInfos returns null until a
	 * signer has been added.
	 */
	protected java.util.Vector signerInfos = null;
	private AlgorithmIdentifier keyWrappingAlgorithm = null;
	private java.util.Vector signatureAlgorithms = null;
	/**
	 * Both signer sets are created lazily, so each getter returns null while no signer of that
	 * kind has been recorded.
	 */
	private CMSSignerInfos goodSigners = null;
	private CMSSignerInfos badSigners = null;

	public SecurityParameters(Vault vault) {
		// The vault is stored before initialize runs because every policy lookup there goes
		// through it.
		this.vault = vault;
		initialize();
	}

	protected void addDigestAlgorithm(AlgorithmIdentifier digestAlgorithmIdentifier) {
		// Vector.contains compares with equals, so an identifier equal to one already present is
		// not added a second time.
		if (!(digestAlgorithms.contains(digestAlgorithmIdentifier))) {
			digestAlgorithms.addElement(digestAlgorithmIdentifier);
		}
	}

	protected void addSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithmIdentifier) {
		if (!(signatureAlgorithms.contains(signatureAlgorithmIdentifier))) {
			signatureAlgorithms.addElement(signatureAlgorithmIdentifier);
		}
	}

	public void addSignerInfo(CMSSignerInfo signerInfo) {
		if (signerInfos == null) {
			signerInfos = new java.util.Vector();
		}
		signerInfos.addElement(signerInfo);
	}
	protected void addSignerInfo(CMSSignerInfo signerInfo, boolean good) {
		// Only goodSigners or badSigners is touched here; signerInfos is filled only by the public
		// overload.
		if (good) {
			if (goodSigners == null) {
				goodSigners = new CMSSignerInfos();
			}
			goodSigners.addSignerInfo(signerInfo);
		} else {
			if (badSigners == null) {
				badSigners = new CMSSignerInfos();
			}
			badSigners.addSignerInfo(signerInfo);
		}
	}
	/**
	 * Scans every generic extension of every generic extensions rule for the RC2 OID. Returns true
	 * as soon as one of its integer specifications equals keySize, and false when no such
	 * extension or value exists. For example, a list of {40, 128} accepts 128 and rejects 64.
	 */
	private boolean supportsRc2KeySize(int keySize) throws Exception {
		com.elvinex.jpkiplus.policies.PKIPolicy policy = vault.getPolicy();
		int allowedKeySize = 0;

		int numGenericExtensionsRules = policy
				.getPolicyExtensions().numGenericExtensionsRules();

		for (int i = 0; i < numGenericExtensionsRules; i++) {
			GenericExtensionsRule genericExtensionsRule = policy
					.getPolicyExtensions().getGenericExtensionsRule(i);
			for (int j = 0; j < genericExtensionsRule
					.numGenericExtensions(); j++) {
				// if this extension lists the allowed RC2 key sizes
				if (genericExtensionsRule.getGenericExtension(j)
						.getCustomPolicyExtensionOID()
						.equals("1.2.840.113549.3.2")) {
					for (int k = 0; k < genericExtensionsRule
							.getGenericExtension(j).getIntegerSet()
							.numIntegerSpecifications(); k++) {
						allowedKeySize = genericExtensionsRule
								.getGenericExtension(j).getIntegerSet()
								.getIntegerSpecification(k);
						// see if the key size meets policy
						if (allowedKeySize == keySize) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	private boolean isEncryptionAlgorithmSupported(
			ASN1ObjectIdentifier algorithmID) throws Exception {
		// Reads the rule under a default policy context. Unlike setDefaultAlgorithms, which reads
		// only index 0, this accepts a match at any position.
		GenericSecurityServiceUsageRule genericSecurityServiceUsageRule = vault.getPolicy().getSecurityServiceUsageRules().getGenericSecurityServiceUsageRule(new DefaultPolicyContext());
		int numAlgorithms = genericSecurityServiceUsageRule.getConfidentialityServiceUsageRule().numEncryptionAlgorithmOIDs();
		for(int i = 0; i < numAlgorithms; i++) {
			if (new ASN1ObjectIdentifier(genericSecurityServiceUsageRule.getConfidentialityServiceUsageRule().getEncryptionAlgorithmOID(i)).equals(algorithmID)) {
				return true;
			}
		}
		return false;
	}
	private void setDefaultAlgorithms(AlgorithmIdentifier algorithmIdentifier) throws Exception {

		// The algorithmIdentifier argument is not read; the choice comes only from the first
		// confidentiality OID and the first key-wrapping OID in the policy.
		GenericSecurityServiceUsageRule genericSecurityServiceUsageRule = vault.getPolicy().getSecurityServiceUsageRules().getGenericSecurityServiceUsageRule(new DefaultPolicyContext());
		
		String encryptionAlgOID = genericSecurityServiceUsageRule.getConfidentialityServiceUsageRule().getEncryptionAlgorithmOID(0);
		if (encryptionAlgOID.equals("1.2.840.113549.3.7")) { // DES-EDE3-CBC
			contentEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionAlgOID), new ASN1Null());
		} else {
			// If we're ever here... we're doing RC2

			boolean oidAllowed = false;
			// Takes 128 if the policy lists it, otherwise 64, otherwise falls back to 40 without
			// checking it. For example, a policy listing 64 and 40 yields 64.
			int size = supportsRc2KeySize(128) ? 128 : supportsRc2KeySize(64) ? 64 : 40;

			// Rechecking the chosen size means the unchecked 40 fallback only takes effect when
			// the policy lists it. If it does not, contentEncryptionAlgorithm keeps its old value
			// (null after construction), while the key-wrapping algorithm below is still set.
			oidAllowed = supportsRc2KeySize(size);
			int version = 58; // RC2 parameter version for 128 bit

			if (size == 40) {
				// RC2 40 bit
				version = 160;
			}
			if (size == 64) {

				// RC2 64 bit
				version = 120;
			}

			if (size == 128) {

				// RC2 128 bit
				version = 58;
			}
			// The RC2 parameters are a SEQUENCE of the version integer followed by an empty octet
			// string.
			ASN1Sequence encryptionAlgorithmParameters = new ASN1Sequence();
			encryptionAlgorithmParameters.addComponent(new ASN1Integer(version));
			encryptionAlgorithmParameters.addComponent(new ASN1OctetString());
			if (oidAllowed) {
				contentEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionAlgOID), encryptionAlgorithmParameters);
			}
		}

		//got content encryption algorithm assigned. let's assign key wrapping algo
		String keyWrappingAlgOID = genericSecurityServiceUsageRule.getKeyWrappingServiceUsageRule().getKeyWrappingAlgorithmOID(0);
		// Set on both branches above, always with NULL parameters.
		keyWrappingAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(keyWrappingAlgOID), new ASN1Null());
	}

	protected boolean isEmptyCertificatesAndCrls() {
		// Despite the name, this also requires unprotectedAttributes to be unset.
		return ((certificates == null) && (crls == null) && (unprotectedAttributes == null));
	}

	protected boolean isEmptyCertificatesAndSignedAttributes() {
		// True only when certificates, signed attributes and unprotected attributes are all unset.
		return ((certificates == null) && (signedAttributes == null && (unprotectedAttributes == null)));
	}

	public CMSSignerInfos getBadSigners() {
		return badSigners;
	}

	public CRLs getCRLs() {
		return crls;
	}

	public CertificateChain getCertificates() {
		return certificates;
	}
	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	public java.util.Vector getDigestAlgorithms() {
		return digestAlgorithms;
	}

	public CMSSignerInfos getGoodSigners() {
		return goodSigners;
	}
	public AlgorithmIdentifier getKeyWrappingAlgorithm() {
		return keyWrappingAlgorithm;
	}

	protected java.util.Vector getSignerInfos() {
		return signerInfos;
	}

	protected java.util.Vector getRecipients() {
		return recipients;
	}

	public java.util.Vector getSignatureAlgorithms() {
		return signatureAlgorithms;
	}

	protected Attributes getSignedAttributes() {
		return signedAttributes;
	}

	public Attributes getUnprotectedAttributes() {
		return unprotectedAttributes;
	}

	protected Attributes getUnsignedAttributes() {
		return unsignedAttributes;
	}

	protected Vault getVault() {
		return vault;
	}

	private void initialize() {
		try {

			// Order matters because one try covers every step. For example, if the signature
			// lookup throws, digestAlgorithms already holds its entry, signatureAlgorithms is an
			// empty vector, and both encryption algorithms stay null.
			digestAlgorithms = new java.util.Vector();
			digestAlgorithms.addElement(CMSUtils.getPolicyDigestAlg(vault));

			signatureAlgorithms = new java.util.Vector();
			signatureAlgorithms.addElement(CMSUtils.getPolicySignatureAlg(vault));

			setDefaultAlgorithms(null);

		} catch (Exception e) {
			// policy errors are ignored; defaults not yet set stay unset
		}
	}

	public void setCRLs(CRLs crls) {
		this.crls = crls;
	}
	public void setCertificates(CertificateChain certificates) {
		this.certificates = certificates;
	}

	protected void setContentEncryptionAlgorithm(AlgorithmIdentifier contentEncryptionAlgorithm) {
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}

	protected void setDigestAlgorithms(java.util.Vector digestAlgorithms) {
		this.digestAlgorithms = digestAlgorithms;
	}

	protected void setKeyWrappingAlgorithm(AlgorithmIdentifier keyWrappingAlgorithm) {
		this.keyWrappingAlgorithm = keyWrappingAlgorithm;
	}

	public boolean setPreferredContentEncryptionAlgorithm(String preferredContentEncryptionAlgorithm) throws Exception {

		ASN1Object parameters = null;
		// The name is lowercased first, so all comparisons below are case-insensitive.
		String encAlgName = preferredContentEncryptionAlgorithm.toLowerCase();
		int size = 128;
		ASN1ObjectIdentifier encAlgOID = null;
		// An optional "/size" suffix sets the key size, so "RC2/40" gives rc2 with size 40.
		// Without a suffix the size stays 128. Integer.parseInt throws on a non-numeric suffix.
		if (encAlgName.indexOf("/") != -1) {
			java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(encAlgName, "/");
			encAlgName = tokenizer.nextToken();
			size = Integer.parseInt(tokenizer.nextToken());
		}
		// Prefix matching accepts any name starting with des3 or 3des, not only the exact strings.
		if ( (encAlgName.equals("triple-des")) || (encAlgName.startsWith("des3")) || (encAlgName.startsWith("3des"))) {
			encAlgOID = new ASN1ObjectIdentifier("1.2.840.113549.3.7");
			parameters = new ASN1Null();
		} else if (encAlgName.startsWith("rc2")) {
			encAlgOID = new ASN1ObjectIdentifier("1.2.840.113549.3.2");
			// and now lets set up correct algorithm parameters
			if (supportsRc2KeySize(size) == false) {
				return false;
			}
			int version = 58;

			// Same size-to-version mapping as setDefaultAlgorithms: 40 to 160, 64 to 120, 128 to
			// 58. For example, "rc2/64" yields version 120.
			if (size == 40) {
				version = 160;
			}
			if (size == 64) {
				version = 120;
			}
			if (size == 128) {
				version = 58;
			}
			ASN1Sequence rc2Parameters = new ASN1Sequence();
			rc2Parameters.addComponent(new ASN1Integer(version));
			rc2Parameters.addComponent(new ASN1OctetString());
			parameters = rc2Parameters;
		} else {
			throw new Exception("SecurityParameters.setPreferredContentEncryptionAlgorithm() - Invalid algorithm specified. Must be \"Triple-DES\", \"DES3\", \"3DES\" or \"RC2\"");
		}
		// now lets double check... with the policy. is this ok?

		if (isEncryptionAlgorithmSupported(encAlgOID) == false) {
			return false;
		}
		// OK lets finish with this
		contentEncryptionAlgorithm = new AlgorithmIdentifier(encAlgOID, parameters);
		return true;
	}

	//i check only SHA-1 and MD5... S/MIME 
	public boolean setPreferredDigestAlgorithm(String preferredDigestAlgorithm) throws Exception {
		// No policy check is made here, unlike the encryption setter. The result replaces the
		// policy default and anything added through addDigestAlgorithm.
		AlgorithmIdentifier digestAlgorithmIdentifier = null;
		String digAlgLName = preferredDigestAlgorithm.toLowerCase();
		if ( (digAlgLName.equals("sha-1")) || (digAlgLName.equals("sha1")) || (digAlgLName.equals("sha"))) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.sha1;
		} else if (digAlgLName.equals("md5")) {
			digestAlgorithmIdentifier = AlgorithmIdentifier.md5;
		} else {
			throw new Exception("SecurityParameters.setPreferredDigestAlgorithm() - Invalid algorithm specified. Must be \"SHA-1\" or \"MD5\"");
		}

		digestAlgorithms = new java.util.Vector();
		digestAlgorithms.addElement(digestAlgorithmIdentifier);
		// all fine...
		return true;
	}

	public void setRecipients(java.util.Vector recipients) {
		this.recipients = recipients;
	}

	public void setSignedAttributes(Attributes signedAttributes) {
		this.signedAttributes = signedAttributes;
	}
	public void setUnprotectedAttributes(Attributes unprotectedAttributes) {
		this.unprotectedAttributes = unprotectedAttributes;
	}
	public void setUnsignedAttributes(Attributes unsignedAttributes) {
		this.unsignedAttributes = unsignedAttributes;
	}
}
