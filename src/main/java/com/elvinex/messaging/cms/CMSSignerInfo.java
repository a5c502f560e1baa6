/*
 * Models one CMS SignerInfo. It can decode one from an ASN.1 sequence or a BER stream, or build
 * one through setters, and then sign, counter-sign, encode and verify it against a public key.
 * Setters drop the cached encoding, so toASN1Object rebuilds it on the next call; a decoded object
 * that has not been changed is returned exactly as it was read. Signing first runs
 * prepareSignedAttributes, which may replace the content digest in digestInfo with the digest of
 * the signed attributes, and then signs whatever digest digestInfo holds. Counter signers queued
 * with addTBSCounterSignature are signed only once this signer has a signature value, over a
 * digest of that value, and are written into the unsigned attributes.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1GeneralizedTime;
import com.elvinex.jcrypto.asn1.ASN1IA5String;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1String;
import com.elvinex.jcrypto.asn1.ASN1Time;
import com.elvinex.jcrypto.asn1.ASN1UTCTime;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.provider.spec.NoDigestwithX509RSASignatureSpec;
import com.elvinex.jcrypto.provider.spec.NullwithRSASignatureSpec;
import com.elvinex.jcrypto.utils.ByteArray;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;
import com.elvinex.messaging.ess.ESSReceiptRequest;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Getters return copies of the identifier, signature algorithm, signature value and attribute
 * sets. The retrieve methods return the live fields, so changes made through them do not pass
 * through clearCachedSequence.
 */
public class CMSSignerInfo extends com.elvinex.jpkiplus.pkcs7.SignerInfo
				implements com.elvinex.jcrypto.asn1.ASN1Interface, Cloneable {

	// --------------------------------------------------
	// private data
	// --------------------------------------------------

	/**
	 * Version Number of SignerInfo <br>
	 */
	private int version = 1;

	/**
	 * Contains either CMSIssuerAndSerialNumber or CMSSubjectKeyIdentifier,
	 * that uniquely identifies the certificate from the RPList which
	 * represents the public key which can be used to verify this signature. <br>
	 */
	private CMSSignerIdentifier signerIdentifier = new CMSSignerIdentifier();

	/**
	 * Combined the digestAlgorithm and a byte array which will hold the
	 * digest of the digestAlgorithm applied to either the ContentInfo or the
	 * signedAttributes if present.
	 */
	private CMSDigestInfo digestInfo = new CMSDigestInfo();

	/**
	 * Optional field of signendAttributes that gets digested if present,
	 * and is what IS SIGNED. <br>
	 */
	private Attributes signedAttributes = null;

	/**
	 * Indicates the signature algorithm used. <br>
	 */
	private com.elvinex.jcrypto.pkcs.AlgorithmIdentifier signatureAlgorithm =
									com.elvinex.jcrypto.pkcs.AlgorithmIdentifier.rsaEncryption;

	/**
	 * digest value of the signedAttributes or the ContentInfo, encrypted
	 * with the SignerInfo private key, for distribution with a SignedData.
	 */
	private byte [] signatureValue = null;

	/**
	 * A holding place of unsigned attributes, like a counterSignature or
	 * timeStamp. <br>
	 */
	private Attributes unsignedAttributes = null;

	/**
	 * A temporary holding place for SignerInfos whos digest is to be used as
	 * the source of this signers signature value.
	 */
	private CMSSignerInfos tbsCounterSignatures = null;

	/**
	 * Cached DER value of this signerInfo, as decoded or last encoded.
	 * Cleared whenever the signerInfo is modified. <br>
	 */
	private ASN1Sequence cachedSequence = null;

	/**
	 * Use this vault to sign the data on write. <br>
	 */
	private Vault vault = null;

	/**
	 * Use to sign the data on write <br>
	 */
	private PrivateKey privateKey = null;

	// Verify status info
	private int verifyStatus = VERIFY_UNTESTED;
	/**
	 * Starting verify status, and the value verify(PublicKey) resets to; if the status is still
	 * this value after the attribute comparison, the signature check runs.
	 */
	public static final int VERIFY_UNTESTED = 0;
	/**
	 * Set by verify(PublicKey) only when the signature engine accepts the signature value.
	 */
	public static final int VERIFY_SUCCESS = 1;

	// Error codes and strings for non-success
	public static final int VERIFY_DIGEST_MISMATCH = -1;
	/**
	 * Set when the messageDigest signed attribute differs from the content digest in digestInfo;
	 * the signature itself is then not checked.
	 */
	public static final int VERIFY_SIGNED_ATTR_MISMATCH = -2;
	public static final int VERIFY_NO_DIGEST = -3;
	/**
	 * Set by both verify methods when a null certificate or public key is given.
	 */
	public static final int VERIFY_NO_CERTIFICATE = -4;

	/**
	 * Readable companion of verifyStatus, updated together with it by verify and clearData.
	 */
	private String verifyStatusString = new String("Untested");

	private boolean unusedFlagA = false;
	private boolean unusedFlagB = false;

	/**
	 * Key store handed to the SMIMEKeyStore constructor, which takes the private key from it.
	 */
	private SMIMEKeyStore smimeKeyStore;

	/**
	 * True while this object is being signed as a counter signer. prepareSignedAttributes then
	 * leaves contentType alone, and toASN1Object accepts signed attributes without it. It has
	 * package access so signCounterSignatures can set it on another instance.
	 */
	boolean inCounterSignature = false;
	/**
	 * Lazily filled holder for the DSAParameterSpec class used by verify; it stays null until a
	 * DSA signature with explicit parameters is verified.
	 */
	static Class dsaParamsClass; 


	// ---------------------------------------------------
	// constructors
	// ---------------------------------------------------

	public CMSSignerInfo() {
	}

	public CMSSignerInfo(ASN1Object aDER) throws ASN1Exception {
		// Decodes at once. The given sequence also becomes the cached encoding, so toASN1Object
		// returns it until a setter runs.
		fromASN1Object(aDER);
	}

	public CMSSignerInfo(Vault aVault)
						throws com.elvinex.messaging.cms.CMSException,
								com.elvinex.jcrypto.asn1.ASN1Exception {
		// Only the vault and the digest algorithm are set here; sign(Vault, ...) later fills in
		// the signer identifier and signature algorithm from the vault's signing certificate.
		this.vault = aVault;
		// The digest algorithm comes from the vault's policy through CMSUtils.
		digestInfo.setDigestAlgorithm(CMSUtils.getPolicyDigestAlg(aVault));
	}

	public CMSSignerInfo(JCRYPTO_X509Certificate aCert) throws ASN1Exception {
		// With a null certificate the object keeps the defaults of the no-argument constructor.
		if (aCert != null) {
			IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(aCert);
			this.setSignerIdentifier(new CMSSignerIdentifier(iasn));
			// The signature algorithm is copied from the certificate's public key algorithm
			// identifier, for example rsaEncryption for an RSA key.
			this.setSignatureAlgorithm(aCert.getSubjectPublicKeyInfo().getAlgorithmIdentifier());
			// This creates signed attributes that hold only signingTime, set to now. toASN1Object
			// rejects fewer than two attributes, so prepareSignedAttributes has to add
			// messageDigest and contentType during signing before this signer can be encoded.
			this.setSigningTime();
		}
	}

	public CMSSignerInfo(CMSSignerIdentifier aSID,
						AlgorithmIdentifier aDA,
						Attributes aSignedAttributes,
						AlgorithmIdentifier aSA,
						byte[] aSigValue,
						Attributes unsignedAttributes)
			throws ASN1Exception {
		// Each setter copies its argument and clears the cached encoding.
		this.setSignerIdentifier(aSID);
		this.setDigestAlgorithm(aDA);
		this.setSignedAttributes(aSignedAttributes);
		this.setSignatureAlgorithm(aSA);
		this.setSignatureValue(aSigValue );
		this.setUnsignedAttributes(unsignedAttributes);
	}

	public CMSSignerInfo(CMSSignerInfo aSignerInfo) {
		// A null source leaves the same state as the no-argument constructor.
		if (aSignerInfo != null) {
			this.version = aSignerInfo.getVersion();
			// getSignerIdentifier, getSignedAttributes, getSignatureAlgorithm and
			// getSignatureValue return copies, so these fields are not shared with the source.
			this.signerIdentifier = aSignerInfo.getSignerIdentifier();
			this.digestInfo = new CMSDigestInfo();
			this.digestInfo.setDigestAlgorithm(aSignerInfo.getDigestAlgorithm());
			// getDigestInfo returns the raw digest bytes, not a CMSDigestInfo object.
			this.digestInfo.setDigest(aSignerInfo.getDigestInfo());
			this.signedAttributes = aSignerInfo.getSignedAttributes();
			this.signatureAlgorithm = aSignerInfo.getSignatureAlgorithm();
			this.signatureValue = aSignerInfo.getSignatureValue();
			this.unsignedAttributes = aSignerInfo.getUnsignedAttributes();
			// The vault, the private key and the pending counter-signer list are shared by
			// reference. cachedSequence is not copied, so the copy re-encodes on its first
			// toASN1Object call.
			this.vault = aSignerInfo.retrieveVault();
			this.privateKey = aSignerInfo.retrievePrivateKey();
			this.verifyStatus = aSignerInfo.getVerifyStatus();
			this.verifyStatusString = aSignerInfo.getVerifyStatusString();
			this.tbsCounterSignatures = aSignerInfo.tbsCounterSignatures;
			this.inCounterSignature = aSignerInfo.inCounterSignature;
		}
	}

	public CMSSignerInfo(SMIMEKeyStore skp) {
		smimeKeyStore = skp;
		// The private key is taken from the result of the key store's getCk(); a null key store
		// throws NullPointerException here.
		privateKey = smimeKeyStore.getCk().getPrivateKey();
	}
	
	// ---------------------------------------------------
	// methods
	// ---------------------------------------------------

	public void addCounterSignature(CMSSignerInfo aCounterSigner) throws CMSException, ASN1Exception {
		// Null is rejected. The counter signer is encoded right now through its toASN1Object, so
		// later changes to that object do not reach the stored counterSignature attribute.
		if (aCounterSigner == null)
			throw new CMSException("Cannot add a null counterSignerInfo");
		clearCachedSequence();
		if (this.unsignedAttributes == null) {
			unsignedAttributes = new Attributes();
		}
		unsignedAttributes.addAttribute(OIDs.counterSignature, aCounterSigner.toASN1Object());
	}

	public void addSignedAttribute(ASN1ObjectIdentifier aAttributeTypeOID, ASN1Object aAttributeTypeValue)
							throws ASN1Exception {
		// Lazily creates the attribute set. This method leaves cachedSequence as it is;
		// setEmailAddress and setSigningTime clear the cache before calling here.
		if (this.signedAttributes==null) {
			this.signedAttributes = new Attributes();
		}
		this.signedAttributes.addAttribute(aAttributeTypeOID, aAttributeTypeValue);
	}

	/**
	 * Queues a counter signer for signCounterSignatures and ignores null. Nothing is encoded until
	 * this signer itself is signed.
	 */
	public void addTBSCounterSignature(CMSSignerInfo aCounterSigner) {
		if (aCounterSigner != null) {
			if (this.tbsCounterSignatures == null) {
				tbsCounterSignatures = new CMSSignerInfos();
			}
			tbsCounterSignatures.addSignerInfo(aCounterSigner);
		}
	}

	public void addUnsignedAttribute(ASN1ObjectIdentifier aAttributeTypeOID, ASN1Object aAttributeTypeValue)
			throws com.elvinex.jcrypto.asn1.ASN1Exception {
		this.clearCachedSequence();
		if (this.unsignedAttributes==null){
			this.unsignedAttributes = new Attributes();
		}
		this.unsignedAttributes.addAttribute(aAttributeTypeOID, aAttributeTypeValue);
	}

	/**
	 * Loads a class by name and rethrows a missing class as NoClassDefFoundError, so callers have
	 * no checked exception to handle.
	 */
	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}		
	
	public void clearData() {
		// Resets the fields that make up the encoding to the constructor defaults. The vault,
		// private key, pending counter signers and inCounterSignature are kept, so an object
		// decoded again can still be signed with the same key.
		this.version = 1;
		this.signerIdentifier = new CMSSignerIdentifier();
		this.digestInfo = new CMSDigestInfo();
		this.signedAttributes = null;
		this.signatureAlgorithm = com.elvinex.jcrypto.pkcs.AlgorithmIdentifier.rsaEncryption;
		this.signatureValue = null;
		this.unsignedAttributes = null;
		this.cachedSequence = null;
		this.verifyStatus = VERIFY_UNTESTED;
		this.verifyStatusString = new String("Untested");
	}

	public Object clone() {
		// Cloning goes through the copy constructor, so the clone shares the vault, key and
		// pending counter signers with this object.
		return new CMSSignerInfo(this);
	}

	public byte[] digestSignedAttributes()
								throws CMSException {
		try {
			// Needs both a digest algorithm in digestInfo and non-null signedAttributes. The
			// result is the digest that signing and verification both use whenever signed
			// attributes exist.
			if (digestInfo==null) {
				throw new CMSException("CMSSignerInfo::digestSignedAttributes(),"+"No digest algorithm provided");
			}
			java.security.MessageDigest dig =
					java.security.MessageDigest.getInstance(
					OIDs.getStringFromOID(digestInfo.getDigestAlgorithm().getAlgorithm()));
			if (dig == null){
				throw new CMSException("CMSSignerInfo::digestSignedAttributes(), "+ "Could not create a digest instance");
			}
			if (signedAttributes==null) {
				throw new CMSException("CMSSignerInfo::digestSignedAttributes() , "+ "No signed attributes to digest");
			}
			// The first byte is the identifier octet. Overwriting it makes the digest independent
			// of any implicit [0] tag carried by the encoding when the set sits inside the
			// SignerInfo; the length and content octets are left as they are.
			byte[] sattrs = DERCoder.encode(signedAttributes);
			// The digest is taken over the attributes tagged as a DER SET OF
			sattrs[0] = (byte)0x31;
			dig.update(sattrs);
			return dig.digest();
		}
		catch (java.security.NoSuchAlgorithmException e) {
			throw new CMSException("CMSSignerInfo.digestSignedAttributes() - Digest algorithm not available.", e);
		}
		catch (ASN1Exception e) {
			throw new CMSException("CMSSignerInfo.digestSignedAttributes() - ASN.1 processing error.", e);
		}
		catch (com.elvinex.jcrypto.coders.CoderException e) {
			throw new CMSException("CMSSignerInfo.digestSignedAttributes() - DER encoding error.", e);
		}
	}

	/**
	 * Decodes the fields in SignerInfo order: version, signer identifier, digest algorithm,
	 * optional [0] IMPLICIT signed attributes, signature algorithm, signature OCTET STRING,
	 * optional [1] IMPLICIT unsigned attributes. lcount walks through the components, so when the
	 * signed attributes are absent every later field sits one index lower.
	 */
	public void fromASN1Object(ASN1Object aDER) throws ASN1Exception {
		// Clearing first means that fields absent from the input, such as unsigned attributes, go
		// back to defaults instead of keeping values from an earlier decode.
		this.clearData();
		ASN1Sequence lSeq = null;
		ASN1Object lObject = null;

		try {
			// The input object itself becomes the cached encoding, so toASN1Object returns it
			// unchanged until a setter clears it.
			this.cachedSequence=(ASN1Sequence)aDER;
			lSeq = this.cachedSequence;
			int lcount = 0;

			this.version = ((ASN1Integer)lSeq.getComponent(lcount++)).getIntValue();

			this.signerIdentifier = new CMSSignerIdentifier(lSeq.getComponent(lcount));
			lcount++;

			this.digestInfo.setDigestAlgorithm(
				new AlgorithmIdentifier(lSeq.getComponent(lcount++)));

			// Deal with a possible set of signedAttributes before getting to
			// sigAlg
			lObject = lSeq.getComponent(lcount++);
			// tagged context 1 is implicit, 2 is explicit
			if (lObject.taggedContext() == ASNExtContext.TAG_IMPLICIT &&
					lObject.taggedValue() == 0) {
				//Got a possible set of signedAttributes need to decode them
				ASN1Object implicitObject =
				com.elvinex.jcrypto.coders.DERCoder.
				decodeImplicit(lObject, ASN1.SET);
				// The implicit [0] tag is decoded back into a SET before the attributes are built
				// from it.
				this.signedAttributes = new Attributes(implicitObject);
				// fetch the next component to go to sigAlg
				lObject = lSeq.getComponent(lcount++);

			} else {
				// A component that is not [0] is kept as the signature algorithm, but an
				// explicitly tagged one is rejected here.
				if (lObject.taggedContext() == ASNExtContext.TAG_EXPLICIT) {
					throw new ASN1Exception("CMSSignerInfo::toASN1Object() -  " +
											"Signed attributes must be tagged " +
											"IMPLICIT, not EXPLICIT.");
				}
			}

			// lObject now holds the signature algorithm
			this.signatureAlgorithm = new AlgorithmIdentifier(lObject);

			ASN1Object v =  lSeq.getComponent(lcount++);
			// A component that is not an OCTET STRING raises ClassCastException, which the catch
			// below turns into ASN1Exception.
			this.signatureValue = ((ASN1OctetString)v).getValue();

			// Since all the compulsary components have been done
			// look for the final optional otherwise leave.
			if (lcount < lSeq.getNumberOfComponents()) {
				// Possible unsigned attributes, if there are any tagged items
				// left. Go investigate further.
				lObject = lSeq.getComponent(lcount++);
				// A trailing component that is not [1] IMPLICIT is ignored, and unsignedAttributes
				// stays null.
				if (lObject.taggedContext() == ASNExtContext.TAG_IMPLICIT &&
						lObject.taggedValue() == 1) {
					// Yes in fact they are unsigned attribs, so decode and place
					ASN1Object implicitObject =
						com.elvinex.jcrypto.coders.DERCoder.decodeImplicit(
												lObject, ASN1.SET);
					this.unsignedAttributes = new Attributes(implicitObject);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including bad casts and missing components, surfaces as ASN1Exception
			// carrying only the original message.
			throw new ASN1Exception(e.getMessage());
		}
	}

		/**
		 * Reads the stream to its end into memory, then BER-decodes the bytes and hands the result
		 * to fromASN1Object, so the call blocks until end of stream.
		 */
		public void fromASN1Stream(java.io.InputStream aIS,
										com.elvinex.messaging.utils.MessagingCallback aMCB)
																throws com.elvinex.jcrypto.asn1.ASN1Exception,
				com.elvinex.jcrypto.coders.CoderException,
				java.io.IOException {
			clearData();
			ByteArray ba = new ByteArray();
			byte[] baBuf = new byte[1024];
			int iNumRead = 0;

			while ((iNumRead = aIS.read(baBuf)) != -1) {
				// A full 1024-byte read is appended as is. A short read is copied into an array of
				// its exact size so that stale bytes from an earlier read are not appended; for
				// example, a 300-byte tail becomes a 300-byte array.
				if (iNumRead == baBuf.length) {
					ba.append(baBuf);
				} else if (iNumRead > 0) {
					byte[] realBuf = new byte[iNumRead];
					System.arraycopy(baBuf, 0, realBuf, 0, iNumRead);
					ba.append(realBuf);
				}
			}

			this.fromASN1Object(BERCoder.decode(ba.getBytes()));
		}

		private ASN1Object encodeSignatureValue() throws ASN1Exception {
			// The signature bytes are wrapped as an OCTET STRING, the form fromASN1Object reads
			// back.
			return new ASN1OctetString(signatureValue);
		}

		/**
		 * Returns the live digestInfo, not a copy, so changes to it do not clear the cached
		 * encoding.
		 */
		public CMSDigestInfo getCMSDigestInfo() {
			CMSDigestInfo lCMSDigestInfo = null;
			if (this.digestInfo != null) {
				lCMSDigestInfo = this.digestInfo;
			}
			return lCMSDigestInfo;
		}

		/**
		 * Looks up the vault's signing certificate with the same key usage bits that sign uses.
		 * Lookup exceptions are swallowed, so null means no vault, no matching certificate or a
		 * failed lookup.
		 */
		public CertificateChain getCertificatesFromVault() throws VaultException {
			CertificateChain cc = null;
			if (this.vault != null) {
				// Find signer cert: digitalSignature (0) and nonRepudiation (1) bits
				KeyUsage lSigKU = new KeyUsage();
				lSigKU.setField(0, true);
				lSigKU.setField(1, true);

				JCRYPTO_X509Certificate lSigCert=null;
				try {
					 lSigCert = (JCRYPTO_X509Certificate)vault.getCertificate(lSigKU);
				} 
				catch (PKIProviderException pkipexp) {
				}
				catch (CertificateExpiredException certexpiredexp ) {
				}
				catch (CertificateNotYetValidException cnyve) {
				}
							
				if (lSigCert != null){
					cc = new CertificateChain();
					cc.addCertificate(lSigCert);
				}

			}
			return cc;
		}

		/**
		 * Returns the live digest array. After sign(PrivateKey, ...) with signed attributes, this
		 * is the digest of those attributes, not of the content.
		 */
		public byte[] getContentDigest() {
			byte[] bContentDigest = null;
			if (this.digestInfo != null) {
				bContentDigest = this.digestInfo.getDigest();
			}
			return bContentDigest;
		}

		public CMSSignerInfos getCounterSignatures() throws ASN1Exception,
				CMSException {
			CMSSignerInfos lSignerInfos = null;
			if (this.unsignedAttributes != null) {
				// CMSUtils reads the counter signatures out of the counterSignature unsigned
				// attributes; without unsigned attributes the result is null, not an empty set.
				lSignerInfos = CMSUtils.getCounterSignatures(this.unsignedAttributes);
			}
			return lSignerInfos;
		}

		public AlgorithmIdentifier getDigestAlgorithm() {
			AlgorithmIdentifier lDigestAlgorithm = null;
			if (this.digestInfo != null) {
				lDigestAlgorithm = this.digestInfo.getDigestAlgorithm();
			}
			return lDigestAlgorithm;
		}

		/**
		 * Returns the digest bytes rather than the CMSDigestInfo; the copy constructor relies on
		 * this.
		 */
		public byte[] getDigestInfo() {
			CMSDigestInfo cmsdigestinfo = null;
			if (this.digestInfo!=null){
				cmsdigestinfo = this.digestInfo;
			}
			return cmsdigestinfo.getDigest();
		}

		public ESSReceiptRequest getESSReceiptRequest() throws CMSException {
			try {
				// A signer without a receiptRequest attribute yields null. Any failure while
				// parsing the attribute becomes a CMSException.
				if (hasESSReceiptRequest() != false) {
					ASN1Object lObj = getSignedAttributes().parseAttribute(
							ESSReceiptRequest.id_aa_receiptRequest);
					return new ESSReceiptRequest(lObj);
				}
				else {
					return null;
				}
			}
			catch(Exception e){
				throw new CMSException("CMSSignerInfo::getESSReceiptRequest,"+e);
			}
		}

		public String getEmailAddress() throws ASN1Exception {
			String lEmailAddress = null;
			if (this.signedAttributes != null) {
				// The attribute value must decode to an ASN1String; setEmailAddress stores it as
				// an IA5String.
				ASN1String lString = (ASN1String)this.signedAttributes.parseAttribute(OIDs.emailAddressOID);
	
				if (lString != null) {
					lEmailAddress = lString.getValue();
				}
			}
			return lEmailAddress;
		}

		public AlgorithmIdentifier getSignatureAlgorithm() {
			AlgorithmIdentifier cloneAlgId=null;
			// Builds a fresh AlgorithmIdentifier from the OID and parameters so callers cannot
			// change this signer. A build failure returns null instead of throwing.
			if (this.signatureAlgorithm!=null){
				try {
					cloneAlgId=new AlgorithmIdentifier(this.signatureAlgorithm.getAlgorithm(),
							this.signatureAlgorithm.getParameters());
				}
				catch (ASN1Exception e) {
					cloneAlgId = null;
				}
			}
			return cloneAlgId;
		}

		public byte[] getSignatureValue() {
			byte[] cloneSig=null;
			if (this.signatureValue!=null){
				cloneSig=new byte[this.signatureValue.length];
				System.arraycopy(this.signatureValue, 0, cloneSig, 0,
									this.signatureValue.length);
			}
			return cloneSig;
		}

		public Attributes getSignedAttributes() {
			Attributes cloneAttrs=null;
			if (this.signedAttributes != null) {
				cloneAttrs=(Attributes)(this.signedAttributes.clone());
			}
			return cloneAttrs;
		}

		public CMSSignerIdentifier getSignerIdentifier() {
			// Returns a copy, so changing the result does not affect the encoding.
			return new CMSSignerIdentifier(signerIdentifier);
		}

		public Date getSigningTime() throws ASN1Exception {
			Date lDate = null;
			if (this.signedAttributes != null) {
				// signingTime may be stored as UTCTime or GeneralizedTime (see
				// prepareSignedAttributes); both are read through ASN1Time.
				ASN1Time lASN1Time = (ASN1Time)this.signedAttributes.parseAttribute(OIDs.signingTime);
				if (lASN1Time != null) {
					lDate = lASN1Time.getTimeValue();
				}
			}
			return lDate;
		}

		public Calendar getSigningTimeCalendar()
												throws ASN1Exception {
			clearCachedSequence();
			Date lDate = getSigningTime();
			Calendar lCal = null;
			// Null when no signingTime attribute exists.
			if (lDate != null) {
				lCal = new GregorianCalendar();
				lCal.setTime(lDate);
			}
			return lCal;
		}

		public Attributes getUnsignedAttributes() {
			Attributes unsignedAttrs=null;
			if (unsignedAttributes != null) {
				unsignedAttrs=(Attributes)(unsignedAttributes.clone());
			}
			return unsignedAttrs;
		}

		public final int getVerifyStatus() {
			return verifyStatus;
		}

		public final String getVerifyStatusString() {
			return verifyStatusString;
		}

		public final int getVersion() {
			return version;
		}

		public boolean hasESSReceiptRequest() {
			try{
				// Without signed attributes, getSignedAttributes returns null, the call on it
				// throws, and the catch returns false.
				ASN1Object lObj = getSignedAttributes().parseAttribute(ESSReceiptRequest.id_aa_receiptRequest);
				if (lObj != null) {
					return true;
				}
				else{
					return false;
				}
			}
			catch(Exception e){
				return false;
			}
		}

		/**
		 * Called by the mutators so that the next toASN1Object rebuilds the sequence instead of
		 * returning a stale one.
		 */
		private void clearCachedSequence() {
			cachedSequence = null;
		}

		public final PrivateKey retrievePrivateKey() {
			return privateKey;
		       }

		/**
		 * Returns the live attribute set; prepareSignedAttributes and verify work on this same
		 * object.
		 */
		public final Attributes retrieveSignedAttributes() {
			return signedAttributes;
		       }

		public final CMSSignerInfos retrieveTBSCounterSignatures() {
			return tbsCounterSignatures;
		       }

		public final Attributes retrieveUnsignedAttributes() {
			return unsignedAttributes;
		       }
		       
		public final Vault retrieveVault() {
			return vault;
		       }

		public void setContentDigest(byte[] aContentDigest) {
			// Sets the content digest. sign signs it directly or, when signed attributes exist,
			// places it into the messageDigest attribute.
			clearCachedSequence();
			if (this.digestInfo==null){
				digestInfo = new CMSDigestInfo();
			}
			digestInfo.setDigest(aContentDigest);
		}

		public void setCounterSignatures(CMSSignerInfos aCounterSignatures)
				throws ASN1Exception, CMSException {

			// Replaces all counterSignature attributes. Existing ones are removed, then each given
			// signer is encoded and added in order; null only removes them.
			clearCachedSequence();
			if (this.unsignedAttributes == null) {
				unsignedAttributes = new Attributes();
			}
			else {
				unsignedAttributes = CMSUtils.
					removeAttribute(this.unsignedAttributes, OIDs.counterSignature);
			}
			if (aCounterSignatures != null) {
				for (int i=0;i<aCounterSignatures.numSigners();i++) {
					ASN1Object v = aCounterSignatures.getSignerInfo(i).toASN1Object();
					if (this.unsignedAttributes==null) {
						unsignedAttributes = new Attributes();
					}
					this.unsignedAttributes.addAttribute(OIDs.counterSignature, v);
      			}
      		}
		}

		/**
		 * Any exception raised while setting the algorithm is discarded.
		 */
		public void setDigestAlgorithm(AlgorithmIdentifier aDigestAlgorithm) {
			try {
				clearCachedSequence();
				if (digestInfo == null) {
					digestInfo = new CMSDigestInfo();
				}
				digestInfo.setDigestAlgorithm(aDigestAlgorithm);
			} catch (Exception e) {
			}
		}

		/**
		 * Stores a clone, so later changes to the argument do not reach this signer. Null removes
		 * the digest info, after which verify throws CMSException.
		 */
		public void setDigestInfo(CMSDigestInfo aCMSDigestInfo)
				throws ASN1Exception {
			clearCachedSequence();
			if (aCMSDigestInfo != null) {
				this.digestInfo = (CMSDigestInfo)aCMSDigestInfo.clone();
			}
			else{
				this.digestInfo = null;
			}
		}

		/**
		 * Stores the address as an IA5String signed attribute.
		 */
		public void setEmailAddress(String aEmailAddress) throws ASN1Exception {
			clearCachedSequence();
			this.addSignedAttribute(OIDs.emailAddressOID, new ASN1IA5String(aEmailAddress));
		}

		public final void setPrivateKey(PrivateKey aKey) {
			privateKey = aKey;
		}

		/**
		 * Copies the OID and parameters so the caller's object is not shared.
		 */
		public void setSignatureAlgorithm(AlgorithmIdentifier aSignatureAlgorithm)
															throws ASN1Exception {
			clearCachedSequence();
			if(aSignatureAlgorithm!=null){
				this.signatureAlgorithm = new AlgorithmIdentifier(aSignatureAlgorithm.getAlgorithm(), aSignatureAlgorithm.getParameters());
			}
			else{
				this.signatureAlgorithm = null;
			}
		}

		public void setSignatureValue(byte[] aSignatureValue) {
			clearCachedSequence();
			if (aSignatureValue!=null){
				this.signatureValue= new byte[aSignatureValue.length];
				System.arraycopy(aSignatureValue, 0, this.signatureValue, 0, aSignatureValue.length);
			}
			else{
				this.signatureValue = null;
			}
		}

		public void setSignedAttributes(Attributes aSignedAttributes){
			clearCachedSequence();
			if(aSignedAttributes!=null){
				this.signedAttributes = (Attributes)aSignedAttributes.clone();
			}
			else{
				this.signedAttributes= null;
			}
		}

		/**
		 * Sets the identifier to the issuer and serial number of the vault's signing certificate.
		 * Without a vault, or on any lookup failure, the identifier stays as it was.
		 */
		public void setSignerIdentifier() throws VaultException {
			clearCachedSequence();
			if(this.vault != null) {
				try {
					// digitalSignature (0) and nonRepudiation (1) bits
					KeyUsage lKU = new KeyUsage();
					lKU.setField(0, true);
					lKU.setField(1, true);
					JCRYPTO_X509Certificate lCert = (JCRYPTO_X509Certificate)vault.getCertificate(lKU);
					IssuerAndSerialNumber lIASN =  new IssuerAndSerialNumber(lCert);
					this.signerIdentifier = new CMSSignerIdentifier(lIASN);
				
			
				} 
				catch (PKIProviderException pkipexp) {
				}
				catch (CertificateExpiredException certexpiredexp ) {
				}
				catch (CertificateNotYetValidException cnyve) {
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Stores a copy of the given identifier.
		 */
		public void setSignerIdentifier(CMSSignerIdentifier aCMSSignerIdentifier) {
			clearCachedSequence();
			this.signerIdentifier = new CMSSignerIdentifier(aCMSSignerIdentifier);
		}
		public void setSigningTime() throws ASN1Exception {
			clearCachedSequence();
			// Uses the current time; an existing signingTime attribute is kept, as
			// setSigningTime(Date) explains.
			this.setSigningTime(new Date()); // now
		}

		public void setSigningTime(java.util.Calendar aCal) throws ASN1Exception,
				NullPointerException {
			// Null is rejected before the cache is touched.
			if (aCal == null) {
				throw new NullPointerException("Calander time cannot be null");
			}
			clearCachedSequence();
			this.setSigningTime(aCal.getTime());
		}

		/**
		 * Adds signingTime only when none exists yet, so the first value set wins: after
		 * setSigningTime(a) then setSigningTime(b), the attribute still holds a.
		 */
		public void setSigningTime(java.util.Date aDate) throws ASN1Exception {
			clearCachedSequence();
			if (this.retrieveSignedAttributes() != null) {
				if (this.signedAttributes.parseAttribute(OIDs.signingTime) == null) {
					this.addSignedAttribute(OIDs.signingTime, ASN1Time.getTime(aDate));
				}
			}
			else {
				this.addSignedAttribute(OIDs.signingTime, ASN1Time.getTime(aDate));
			}
		}

		public void setUnsignedAttributes(Attributes aUnsignedAttributes){
			clearCachedSequence();
			if (aUnsignedAttributes!=null){
				this.unsignedAttributes=(Attributes)aUnsignedAttributes.clone();
			}
			else{
				this.unsignedAttributes=null;
			}
		}

		public final void setVault(Vault aVault) {
			vault = aVault;
		}

		public final void setVerifyStatus(int aVerifyStatus) {
			verifyStatus = aVerifyStatus;
		}

		public final void setVerifyStatusString(String aVerifyStatusString) {
			verifyStatusString = aVerifyStatusString;
		}

		/**
		 * updateVersion overwrites this value based on the signer identifier.
		 */
		public void setVersion(int aVersion) {
			version = aVersion;
		}

		/**
		 * Prefers the vault over the private key when both are set. With neither, a signature
		 * value that is already present, for example from decoding, is accepted and nothing is
		 * signed; otherwise CMSException is thrown.
		 */
		public void sign(ASN1ObjectIdentifier aContentType) throws Exception {

			if (this.vault != null) {
				sign(this.vault, aContentType);
			}
			else if (this.privateKey != null) {
				sign(this.privateKey, aContentType);
			}
			else if (this.signatureValue == null) {
				throw new CMSException("No vault or private key provided");
			}
		}

		/**
		 * The content digest is saved because prepareSignedAttributes may overwrite digestInfo
		 * with the signed-attribute digest. It is put back after signing, so digestInfo again
		 * holds the content digest that matches the messageDigest attribute.
		 */
		public void sign(Vault aVault, ASN1ObjectIdentifier aContentType) throws Exception {
			JCRYPTO_X509Certificate lCert = null;

			KeyUsage ku = null;

			AlgorithmIdentifier ai = null;
			ASN1ObjectIdentifier id = null;
			String fp = new String();
			byte[] od = new byte[0];
			String sigAlg = null;

			byte[] digest = digestInfo.getDigest();

			prepareSignedAttributes(aContentType);

			id = digestInfo.getDigestAlgorithm().getAlgorithm();
			// The vault signs the digest currently in digestInfo, tagged with the digest algorithm
			// OID: the signed-attribute digest when attributes exist, otherwise the content
			// digest.
			signatureValue = aVault.signDigest(digestInfo.getDigest(),
			                                       id, null, fp, od);
			digestInfo.setDigest(digest);

			// Setup the KeyUsage with the bits that should be true on a signer
			// (digitalSignature (0) and nonRepudiation (1)), since we from the
			// vault will get the digital sign cert from the vault.

			ku = new KeyUsage();
			ku.setField(0, true);
			ku.setField(1, true);

			// Get the digital signature certificate from the vault
			lCert = (JCRYPTO_X509Certificate)(aVault.getCertificate(ku));

			if (lCert == null) {
				throw new Exception("CMSSignerInfo::sign(vault)"+
									"could not find a certificate in the vault " +
									"corresponding to a signing key");
			}

			// The signature algorithm written out follows the certificate's key type: RSA gives
			// rsaEncryption and DSA gives the dsa OID with NULL parameters. Any other type is
			// rejected, after the signature has already been made.
			sigAlg = lCert.getPublicKey().getAlgorithm();

			ai = null;

			if (sigAlg.equals("RSA")) {
				ai = AlgorithmIdentifier.rsaEncryption;
			} 
			else if (sigAlg.equals("DSA")) {
				ai = new AlgorithmIdentifier(OIDs.dsa, new ASN1Null());
			} 
			else {
				throw new CMSException("Algorithm " + sigAlg +
									" can't be used for encryption");
			}

			setSignatureAlgorithm(ai);
			signerIdentifier = new CMSSignerIdentifier(lCert.getIssuerAndSerialNumber());

			// The private key check runs only after the vault has produced the signature.
			if(aVault.primaryKeyProvider().getPrivateKeyForCert(lCert) == null) {
				throw new Exception("CMSSignerInfo::sign(vault)"+
									"There was no Private Key in the "+
									"vault corresponding to the digitalSignature certificate");
			}

			// Counter signing needs the restored digest bytes; an absent or empty digest is
			// reported as an error instead.
			if((digestInfo.getDigest() != null) &&
				(digestInfo.getDigest().length > 0)) {

				signCounterSignatures();
			} 
			else {
				throw new Exception("CMSSignerInfo::sign(vault)"+
									"The digestInfo held no digest bytes.");
			}
		}

		
		/**
		 * Signs locally with a JCA Signature engine named from sigAlgOID, which receives the
		 * already computed digest rather than the content. The content digest is not restored
		 * afterwards, so with signed attributes digestInfo ends up holding the signed-attribute
		 * digest.
		 */
		public void sign(PrivateKey aKey,
						ASN1ObjectIdentifier aContentType)
														throws Exception {
			Signature signingEngine = null;
			ASN1ObjectIdentifier sigAlgOID = null;
			ASN1ObjectIdentifier digAlgOID = null;

			// The digest algorithm of this signer is used; if none is given,
			// SHA-1 with RSA is used
			if (digestInfo != null && digestInfo.getDigestAlgorithm() != null) {
				digAlgOID = digestInfo.getDigestAlgorithm().getAlgorithm();
			}

			if (digAlgOID == null) {
				digAlgOID = new ASN1ObjectIdentifier();
			}

			// An empty OID falls back to sha_1WithRSAEncryption, which is a signature OID; hashOID
			// below reduces it to its hash OID.
			if (digAlgOID.toString().length() == 0) {
				digAlgOID = OIDs.sha_1WithRSAEncryption;
			}

			if (aKey.getAlgorithm() == null) {
				sigAlgOID = OIDs.nullWithRSASignature;
			}

			// RSA keys keep the current signatureAlgorithm. DSA keys switch it to dsa with NULL
			// parameters, and other key types are rejected.
			if (aKey.getAlgorithm().equals("RSA")) {
				sigAlgOID = OIDs.nullWithRSASignature;
			} else {
				if (aKey.getAlgorithm().equals("DSA")) {
					sigAlgOID = OIDs.nullWithDSASignature;
					setSignatureAlgorithm(new AlgorithmIdentifier(OIDs.dsa, new ASN1Null()));
				} else {
					throw new com.elvinex.jpkiplus.vaults.VaultException(
											"Vault.signDigest() - " +
											"Key type must be RSA or DSA.");
				}
			}

			//we have to check whether the OID is a digest oid already
			//or a signature oid to derive the digest oid from
			ASN1ObjectIdentifier hashOID = null;

			// digAlgOID may hold either a digest OID or a signature OID such as the default above;
			// for a signature OID, the hash OID is derived from it.
			if (OIDs.isDigestAlgorithm(digAlgOID)) {
				hashOID = digAlgOID;
			} else {
				hashOID = OIDs.hashOIDFromSignatureOID(digAlgOID);
			}

			signingEngine = Signature.getInstance(OIDs.getStringFromOID(sigAlgOID));

			// The NoDigestwithX509RSA engine is given the hash OID as a parameter, because its
			// input is a finished digest.
			if (signingEngine.getAlgorithm().equalsIgnoreCase("NoDigestwithX509RSA")){
				signingEngine.setParameter(new NoDigestwithX509RSASignatureSpec(hashOID));
			}

			signingEngine.initSign(aKey);
			// Runs after initSign but before update, because it may replace the digest that update
			// feeds to the engine.
			prepareSignedAttributes(aContentType);
			signingEngine.update(digestInfo.getDigest());

			signatureValue = signingEngine.sign();
			// Counter signatures are computed over signatureValue, so they must come after the
			// sign call above.
			signCounterSignatures();
		}

		// METHOD: This is the same as sign() but uses the given digest info,
		//         doesn't restore the content digest after signing and
		//         doesn't sign counter signatures.
		private byte[] signWithVault(Vault aVault, ASN1ObjectIdentifier aContentType,
						CMSDigestInfo aDigestInfo) throws Exception {

			JCRYPTO_X509Certificate lCert = null;

			AlgorithmIdentifier ai = null;
			ASN1ObjectIdentifier id = null;
			String fp = new String();
			byte[] od = new byte[0];
			String sigAlg = null;

			// The given digest info replaces this signer's own. signCounterSignatures passes one
			// built over the parent's signature value.
			digestInfo = aDigestInfo;

			prepareSignedAttributes(aContentType);

			id = digestInfo.getDigestAlgorithm().getAlgorithm();
			// Signs with this object's own vault field.
			signatureValue = this.vault.signDigest(digestInfo.getDigest(),
													id, null, fp, od);

			// Setup the KeyUsage with the bits that should be true
			// on a signer (digitalSignature (0) and nonRepudiation (1)),
			// since we from the vault will get the digital sign cert
			// from the vault.
			KeyUsage ku = new KeyUsage();
			ku.setField(0, true);
			ku.setField(1, true);

			// Get the digital signature certificate from the vault
			lCert = (JCRYPTO_X509Certificate)(this.vault.getCertificate(ku));
			if (lCert == null) {
				throw new Exception("CMSSignerInfo::sign(vault)"+
						"could not find a certificate in the vault " +
						"corresponding to a signing key");
			}

			sigAlg = lCert.getPublicKey().getAlgorithm();
			ai = null;
			if (sigAlg.equals("RSA")) {
				ai = AlgorithmIdentifier.rsaEncryption;
			}
			else if (sigAlg.equals("DSA")) {
				ai = new AlgorithmIdentifier(OIDs.dsa, new ASN1Null());
			}
			else {
				throw new CMSException("Algorithm " + sigAlg +
									" can't be used for encryption");
			}

			setSignatureAlgorithm(ai);
			signerIdentifier = new CMSSignerIdentifier(lCert.getIssuerAndSerialNumber());

			if(this.vault.primaryKeyProvider().getPrivateKeyForCert(lCert) == null) {
				throw new Exception("CMSSignerInfo::sign(vault)"+
						"There was no Private Key in the vault " +
						"corresponding to the digitalSignature certificate");
			}

			if((digestInfo.getDigest() != null) &&
					(digestInfo.getDigest().length > 0)) {
				// Returns the same bytes that were stored in signatureValue.
				return signatureValue;
			}
			else {
				throw new Exception("CMSSignerInfo::sign(vault)"+
						"The digestInfo held no digest bytes.");
			}
		}

		/**
		 * Each queued counter signer is signed with its private key, its vault, or both, over a
		 * digest of this signer's signature value in its own digest algorithm. The signed counter
		 * signers are then written into the counterSignature unsigned attributes. The queue is
		 * emptied afterwards, so a second call does nothing.
		 */
		private void signCounterSignatures() throws Exception {
			CMSSignerInfos signedCounterSigners = new CMSSignerInfos();

			if (tbsCounterSignatures != null) {
				for (int i = 0; i < tbsCounterSignatures.numSigners(); i++) {
					CMSSignerInfo counterSigner = tbsCounterSignatures.getSignerInfo(i);
					// Marks the counter signer so that its signed attributes get no contentType
					// and its toASN1Object accepts that.
					counterSigner.inCounterSignature = true;

					// The counter signature is made over this signer's signature value
					if (signatureValue == null) {
						throw new Exception(
							"CMSSignerInfo::signCounterSignatures, value to to " +
							"countersign is not found." +
							"User have to sign th main signerinfo before going to countersign.");
					}

					// CMSUtils computes the digest of this signatureValue with the counter
					// signer's digest algorithm. It becomes the counter signer's content digest
					// and, through prepareSignedAttributes, its messageDigest attribute.
					CMSDigestInfo cdinfo = new CMSDigestInfo(CMSUtils.digest(
															signatureValue,
															counterSigner.getDigestAlgorithm()
															));

					if (counterSigner.privateKey != null) {
						counterSigner.digestInfo = cdinfo;
						// No content type is passed, since contentType is skipped while
						// inCounterSignature is set.
						counterSigner.sign(counterSigner.privateKey, null);
					}

					if (counterSigner.vault != null) {
						// When both a key and a vault are set, the vault signature is made second
						// and overwrites the one made with the key.
						counterSigner.signWithVault(null, null, cdinfo);
					}

					// Re-encode the counter signatures collected so far into
					// the unsigned attributes.
					signedCounterSigners.addSignerInfo(counterSigner);
					// All collected counter signers are rewritten each round, so the attributes
					// always match the list; after the third signer, for example, three
					// counterSignature attributes are present.
					setCounterSignatures(signedCounterSigners);
				}
				tbsCounterSignatures = null;
			}
		}

		/**
		 * Returns the cached sequence when nothing has changed since the last decode or encode;
		 * otherwise it builds the sequence in SignerInfo order and caches it.
		 */
		public com.elvinex.jcrypto.asn1.ASN1Object toASN1Object()
						throws com.elvinex.jcrypto.asn1.ASN1Exception {

			com.elvinex.jcrypto.asn1.ASN1Sequence sequence = null;
			if (cachedSequence != null)	{
				return cachedSequence;
			}
			sequence = null;

			//place a counter to keep track automatically
			//as we need to add new attribs here etc.
			int icounter = 0;

			// icounter is the index of the next component and is used to mark the attribute sets
			// implicit. With signed attributes they sit at index 3 and unsigned ones at 6; without
			// them, unsigned ones sit at 5.
			sequence = new ASN1Sequence();
			sequence.addComponent(new ASN1Integer(version));
			icounter++;

			// Make sure a signer identifier is set
			if((this.signerIdentifier.getIssuerAndSerialNumber() == null)
						&& (this.signerIdentifier.getSubjectKeyIdentifier() == null)) {

				// An identifier holding neither issuer-and-serial nor subject key identifier
				// cannot be encoded.
				throw new com.elvinex.jcrypto.asn1.ASN1Exception(
								"CMSSignerInfo::toASN1Object()," +
								"SignerInfo does not have a SignerIdentifier");
			}

			sequence.addComponent(signerIdentifier);
			icounter++;

			sequence.addComponent(digestInfo.getDigestAlgorithm());
			icounter++;

			if (this.signedAttributes!=null){
				// A set with fewer than two attributes fails, so a set holding only signingTime
				// must first go through prepareSignedAttributes.
				if (this.signedAttributes.getNumberAttributes()<2) {
					throw new com.elvinex.jcrypto.asn1.ASN1Exception(
						"CMSSignerInfo::toASN1Object(), if the signed attributes " +
						"MUST contain at a minimum of two attributes");
				} 

				// messageDigest is always required; contentType is required only outside counter
				// signing.
				if((this.signedAttributes.parseAttribute(OIDs.contentType) == null &&
						inCounterSignature == false) ||
						this.signedAttributes.parseAttribute(OIDs.messageDigest) == null) {
					String errorStr =
						"RFC2630 states in section 5.3 that If the [signedAttributes] " +
						"field is present, it must contain, at a minimum, the " +
						"following two attributes: [content-type & message-digest]. " +
						"The signedAttributes in this signer info is missing one " +
						"or both of those attributes.";

					if(inCounterSignature) {
						errorStr = "This countersignature is missing the required messageDigest attribute.";
					}

					throw new com.elvinex.jcrypto.asn1.ASN1Exception(
											"CMSSignerInfo::toASN1Object()" + errorStr);
				}
			}

			if(signedAttributes!=null){
				sequence.addComponent(signedAttributes);
				// The set is tagged [0] IMPLICIT at its own index, which is what fromASN1Object
				// expects.
				sequence.setComponentImplicit(icounter++, 0);
			}
			sequence.addComponent(signatureAlgorithm);
			icounter++;

			sequence.addComponent(encodeSignatureValue());
			icounter++;

			if (unsignedAttributes!=null){
				sequence.addComponent(unsignedAttributes);
				// Unsigned attributes use [1] IMPLICIT, matching the check in fromASN1Object.
				sequence.setComponentImplicit(icounter++, 1);
			}
			// Kept until a setter calls clearCachedSequence.
			cachedSequence=sequence;
			return cachedSequence;
		}

		public void toASN1Stream(java.io.OutputStream aOS
															)throws ASN1Exception,
													com.elvinex.jcrypto.coders.CoderException,
													java.io.IOException {
			// The whole encoding is built in memory and written in one call; the stream is neither
			// flushed nor closed.
			byte[] berBytes = com.elvinex.jcrypto.coders.BERCoder
																.encode(this.toASN1Object());
			aOS.write(berBytes);
		}

		public String toString() {
			// Sections are appended without separators, and only the presence of a signature is
			// shown, not its bytes.
			StringBuffer sb = new StringBuffer();

			sb.append("SignerInfo Version ");
			sb.append(String.valueOf(version));

			if (signerIdentifier != null) {
				sb.append("SignerIdentifier ");
				sb.append(signerIdentifier.toString());
			}

			if (this.digestInfo!=null){
				sb.append("Digest ");
				sb.append(this.digestInfo.toString());
			}

			if (this.signedAttributes!=null){
				sb.append("Signed Attributes ");
				sb.append(CMSUtils.toString(signedAttributes));
			}
			if (this.signatureAlgorithm!=null){
				sb.append("Signature Algorithm ");
				sb.append(this.signatureAlgorithm.toString());
			}
			if (this.signatureValue!=null){
				sb.append("Signature present");
			}
			if (this.unsignedAttributes!=null){
				sb.append("Unsigned Attributes ");
				sb.append(CMSUtils.toString(unsignedAttributes));
			}
			return sb.toString();
		}

		/**
		 * Used by both sign and signWithVault.
		 */
		private void prepareSignedAttributes(ASN1ObjectIdentifier aContentType) throws ASN1Exception, CMSException {
			if (this.signedAttributes != null){
				clearCachedSequence(); // Sets cached sequence null
				if (signedAttributes.parseAttribute(OIDs.messageDigest) == null) {
					addSignedAttribute(OIDs.messageDigest, new ASN1OctetString(digestInfo.getDigest()));
				}
				// An existing messageDigest that differs from the current content digest is
				// replaced, so signing again after setContentDigest keeps the two equal.
				if (signedAttributes.parseAttribute(OIDs.messageDigest) != null && 
							digestInfo.getDigest() != null && 
							!Utils.cmpByteArrays(((ASN1OctetString)signedAttributes.parseAttribute(OIDs.messageDigest)).getValue(),
							digestInfo.getDigest())){
					signedAttributes = CMSUtils.updateSignedAttributes(signedAttributes, OIDs.messageDigest, new ASN1OctetString(digestInfo.getDigest()));
				}

				// Only do this if we aren't in the middle of countersigning
				if(inCounterSignature == false) {
					signedAttributes = CMSUtils.updateSignedAttributes(signedAttributes, OIDs.contentType, aContentType);
				}

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);

				ASN1Object signingTimeObject = null;
				// UTCTime has only two year digits, so years before 2050 use it and later years
				// use GeneralizedTime: 2049 gives UTCTime, 2050 gives GeneralizedTime.
				if (year < 2050) {
					signingTimeObject = new ASN1UTCTime(cal);
				} else {
					signingTimeObject = new ASN1GeneralizedTime(cal);
				}

				// Now has an signing time been set already: if not do it
				if (signedAttributes.parseAttribute(OIDs.signingTime) == null) {
					addSignedAttribute(OIDs.signingTime, signingTimeObject); // Sets signedAttributes not null
				}

				// Must come after every attribute change, because the digest covers the final
				// attribute set.
				digestInfo.setDigest(digestSignedAttributes());
			}
		}

		/**
		 * Sets the version from the identifier's getSetState: state 2 gives version 3 and state 1
		 * gives version 1, while state 0 throws. Any other state, or a null identifier, leaves the
		 * version as it is.
		 */
		public int updateVersion() throws CMSException {

			if (this.signerIdentifier != null) {
				if(signerIdentifier.getSetState() == 2) {

					setVersion(3);
				}
				else {
					if(signerIdentifier.getSetState() == 1) {
						setVersion(1);
					}
					else if(signerIdentifier.getSetState() == 0) {
						throw new CMSException("CMSSignerInfo::updateVersion(): Version unknown");
					}
				}
			}
			return this.version;
		}

		public boolean verify(JCRYPTO_X509Certificate aCert) throws Exception {
			boolean lStatus = false;
			if (aCert != null) {
				// The check is delegated to the certificate's public key.
				lStatus = verify(aCert.getPublicKey());
			}
			else {
				lStatus = false;
				verifyStatus = CMSSignerInfo.VERIFY_NO_CERTIFICATE;
				verifyStatusString = "Could not locate certificate to verify this signerInfo";
			}
			return lStatus;
		}

		/**
		 * Resets the status and picks a raw-digest engine by key type. With signed attributes, the
		 * messageDigest attribute must equal the content digest: on a mismatch, false is returned
		 * without a signature check; otherwise the signature is checked over the signed-attribute
		 * digest. Without signed attributes, it is checked over the content digest.
		 */
		public boolean verify(java.security.PublicKey aPublicKey)
						throws Exception {
			boolean lStatus = false;

			Signature s = null;
			verifyStatus = VERIFY_UNTESTED;
			if (digestInfo==null) {
				throw new CMSException("CMSSignerInfo.verify(PublicKey) - digest info not present");
			}
			if (signatureValue==null) {
				throw new CMSException("CMSSignerInfo.verify(PublicKey) - signature not present");
			}
			if (aPublicKey != null) {

				// Setup Signature Engine
				String sigType = null;
				AlgorithmParameterSpec lSpec = null;

				if (aPublicKey.getAlgorithm().equals("RSA")) {
					sigType = new String("NullwithRSA");
					// The digest algorithm OID is handed to the RSA engine together with the raw
					// digest.
					lSpec = new NullwithRSASignatureSpec(digestInfo.getDigestAlgorithm().getAlgorithm());

				}
				else if (aPublicKey.getAlgorithm().equals("DSA")) {
					sigType = new String("NullwithDSA");

					//Simply must get the DSA parameters from the signerinfo if present
					ASN1Object dsp = signatureAlgorithm.getParameters();
					// DSA domain parameters come from the signature algorithm's parameters when
					// present and not NULL; they are BER-encoded and read back as a
					// DSAParameterSpec.
					if (dsp != null && !dsp.getTag().equals(ASN1.NULL)) {
						byte[] bae = null;
						AlgorithmParameters aps = null;
						bae = BERCoder.encode(dsp);
						aps = AlgorithmParameters.getInstance("DSA");
						aps.init(bae);
						lSpec = aps.
								getParameterSpec((dsaParamsClass != null)
												? dsaParamsClass
												: (dsaParamsClass =
													classForName("java.security.spec.DSAParameterSpec")));
					}

				} else {
					throw new CMSException(" The public key algorithm - " +
										aPublicKey.getAlgorithm() +
										" is not recognised.");
				}
				// Check content digest
				byte[] lContentDigest = digestInfo.getDigest();
				// Check Signed Attributes
				if (signedAttributes != null) {
					// A missing messageDigest attribute throws instead of setting a status.
					ASN1OctetString lDigest = (ASN1OctetString)
							signedAttributes.parseAttribute(OIDs.messageDigest);
					if (lDigest==null) {
						throw new CMSException("Message digest signed attribute was not present");
					}
					if (!Utils.cmpByteArrays(lDigest.getValue(),
														digestInfo.getDigest())) {

						verifyStatus = VERIFY_SIGNED_ATTR_MISMATCH;
						verifyStatusString =
								new String("Digest signed attribute doe snot match content digest");
						lStatus = false;
					} else {
						// Digest of Signed Attribute is Content Digest
						lContentDigest = digestSignedAttributes();
					}
				}

				// A status that is still untested means the attribute check passed or no signed
				// attributes exist.
				if (verifyStatus == VERIFY_UNTESTED) {
					if (sigType.equals("NullwithRSA")) {
						// The RSA check uses the NoDigestwithX509RSA engine, because its input is
						// the finished digest.
						s = Signature.getInstance("NoDigestwithX509RSA");
						s.initVerify(aPublicKey);
						s.setParameter(lSpec);
						s.update(lContentDigest);
						lStatus = s.verify(signatureValue);
					} else {
						s = Signature.getInstance("NullwithDSA");
						s.initVerify(aPublicKey);
						if (lSpec != null) {
							s.setParameter(lSpec);
						}
						s.update(lContentDigest);
						lStatus = s.verify(signatureValue);
					}

					// Only the signature engine's result decides between a digest mismatch and
					// success.
					if (!lStatus) {
						verifyStatus = VERIFY_DIGEST_MISMATCH;
						verifyStatusString =
								new String("Digest does not match signature");
					} else {
						verifyStatus = VERIFY_SUCCESS;
						verifyStatusString = new String("Success");
					}
				}
			}
			else {
				lStatus = false;
				verifyStatus = VERIFY_NO_CERTIFICATE;
				verifyStatusString =
						new String("Could not find a public key for verification");
			}

			return lStatus;
		}

	} // of class
