package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Any;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.policy.GenericExtensionsRule;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.messaging.cms.CMSEncryptedContentInfo;
import com.elvinex.messaging.cms.CMSEntityIdentifier;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSKeyTransRecipientInfo;
import com.elvinex.messaging.cms.CMSOriginatorInfo;
import com.elvinex.messaging.cms.CMSRecipientInfo;
import com.elvinex.messaging.cms.CMSRecipientInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Holds the fields of a CMS EnvelopedData and builds or parses its encoding. cachedASN1 keeps the
 * last built or parsed sequence; setters that change encoded content clear it so toASN1Object
 * rebuilds.
 */
public class CMSEnvelopedData
implements CMSContent
{
	/**
	 *
	 * RFC 2630 Section 6.1
	 * 
	 * <pre>
	 * EnvelopedData ::= SEQUENCE {
	 *      version CMSVersion,
	 *      originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
	 *      recipientInfos RecipientInfos,
	 *      encryptedContentInfo EncryptedContentInfo,
	 *      unprotectedAttrs [1] IMPLICIT Attributes
	 *                              {{UnprotectedAttributes}} OPTIONAL }
	 * <pre>
	 */   

	/**
	 * An a value of CMSVersion (which is integer).
	 */
	private int                   version;

	/**
	 * Cert(s) and key(s) associated with E-R of EnvelopedData.
	 */
	private CMSOriginatorInfo     originatorInfo = null;

	/**
	 * Encapsulated session key.
	 */
	private CMSRecipientInfos     recipientInfos = null;

	/**
	 * Cipher text.
	 */
	private CMSEncryptedContentInfo  encryptedContentInfo = null;

	/**
	 * Unsecured attributes, such as countersignature, sender nonce, etc.
	 */
	private Attributes            unprotectedAttributes = null;

	// Cached encoding
	private ASN1Sequence          cachedASN1 = null;
	
	// Key usage
	KeyUsage keyUsage = null;
	//Default Constructor
	public CMSEnvelopedData()
	{
		keyUsage = new KeyUsage();
		keyUsage.setField(2,true);
	}

	public CMSEnvelopedData(Vault vault)
	{
		// Delegating first gives this instance the default constructor's key usage before the
		// vault is stored.
		this();
		this.vault = vault;
	}  
	

	/**
	 * Copies through the source's getters, so originatorInfo, recipientInfos and
	 * encryptedContentInfo are clones, but unprotectedAttributes is the same instance. The vault,
	 * content factories and cached encoding are not copied. Reading the source's content info also
	 * swaps the source's held instance for a clone, or creates an empty one there if it had none.
	 */
	public CMSEnvelopedData(CMSEnvelopedData source)
	{
		keyUsage = new KeyUsage();
		keyUsage.setField(2,true);
		if (source != null){
			version               = source.getVersion();
			originatorInfo        = source.getOriginatorInfo();
			recipientInfos        = source.getRecipientInfos();
			encryptedContentInfo  = source.getEncryptedContentInfo();
			unprotectedAttributes = source.getUnprotectedAttributes();
		}
	}
	// Private Data and methods
	private Vector contentFactories = null;
	private Vault vault = null;

	public CMSEnvelopedData(ASN1Object asn)
	throws ASN1Exception
	{
		keyUsage = new KeyUsage();
		keyUsage.setField(2,true);
		fromASN1Object(asn);
	} 

	public CMSEnvelopedData(InputStream encoding,
			DesecureParams desecureParameters,
			ASNExtContext asnExtCtx)
	throws ASN1Exception,CoderException
	{
		keyUsage = new KeyUsage();
		keyUsage.setField(2,true);
		fromASN1Stream(encoding, desecureParameters, asnExtCtx);
	}

	/**
	 * Enveloped data has no digest algorithms, so the argument is ignored.
	 */
	public void addDigestAlgorithms(Vector algorithms)
	throws CMSException
	{
		return;
	}

	/**
	 * Appends a single recipient sub-object to this CMSEnvelopedData object.
	 * @param recipientInfo the recipient info to be attached
	 */

	public void addRecipientInfo(CMSRecipientInfo recipientInfo)
	{
		// A null recipient leaves both the list and the cached encoding untouched.
		if (recipientInfo == null)
		{
			return;  // NO-OP
		}

		invalidateEncoding();

		if (recipientInfos == null)
		{
			recipientInfos = new CMSRecipientInfos();
		}

		// Unlike setRecipientInfos, this path never raises the version; call updateVersion after
		// adding.
		recipientInfos.addRecipientInfo(recipientInfo);
	}

	public Object clone()
	{
		return(new CMSEnvelopedData(this));
	}

	/**
	 * Encrypts the stored content under a new session key and wraps that key for each certificate
	 * in recipCerts, whose elements must be JCRYPTO_X509Certificate. Requires content bytes, at
	 * least one certificate and a vault. Every failure, including a null recipCerts, is rethrown
	 * as a CMSException.
	 */
	public void closeEnvelope(Vector recipCerts)
	throws CMSException
	{
		try {
			// Ensure we have all necessary components for bulk encryption
			if(!this.hasContentBytes()) 
				throw new CMSException("CMSEnvelopedData::closeEnvelope()The content contains no bytes. closeEnvelope() is a stored mode method. To envelope streamed data, stream it, e.g. using toASN1Stream()");
			if (recipCerts.size() == 0) 
				throw new CMSException("CMSEnvelopedData::closeEnvelope()No recipCerts supplied. Cannot envelope bytes without recipient certificates.");
			if (this.vault == null)
				throw new CMSException("CMSEnvelopedData::closeEnvelope()No vault has been supplied.");

			AlgorithmIdentifier encAlgId =
				getEncryptedContentInfo().getContentEncryptionAlgorithm();
			ASN1ObjectIdentifier encAlg;
			// Key length in bits, used when neither policy nor parameters give another value.
			int sessionKeyLength=128;

			JCRYPTO_X509Certificate signCert = null;

			// If no content encryption algorithm has been specified already then 
			// retrieve defaults from policy
			if(encAlgId == null) {
				encAlg = new ASN1ObjectIdentifier();

				// Search the policy for a suitable enveloping algorithm
				int numRules, numExt;
				GenericExtensionsRule genExtRule = null;
				PKIPolicy policy = this.vault.getPolicy();
				numRules = policy.getPolicyExtensions().numGenericExtensionsRules();
				// Every matching extension in every rule overwrites the length, so the last match
				// in policy order wins; the first integer of its set is the length in bits.
				for (int i=0; i<numRules; i++) {
					genExtRule = policy.getPolicyExtensions().getGenericExtensionsRule(i);
					numExt = genExtRule.numGenericExtensions();
					for (int j=0; j<numExt; j++) {
						String ruleOID =
							genExtRule.getGenericExtension(j).
							getCustomPolicyExtensionOID();
						// Select algorithm based on policy OID, if valid
						if (ruleOID.equals("1.2.840.113549.3.2") ||
								ruleOID.equals("1.2.840.113549.3.3")){
							// Is there a key length specified?
							sessionKeyLength =
								genExtRule.
								getGenericExtension(j).
								getIntegerSet().
								getIntegerSpecification(0);
						}
					} // End for j
				} // End for i
			}
			// Allows content encryption algorithm to be set by developer
			else {
				encAlg = encAlgId.getAlgorithm();
				// Parameter has not yet been specified so we want the policy/
				// default length if required
				if(encAlg.toString().equals("1.2.840.113549.3.2") || 
				   encAlg.toString().equals("1.2.840.113549.3.3")    ){
					
					// Null parameters get the default length written back as an integer into the
					// algorithm identifier.
					if (encAlgId.getParameters() instanceof ASN1Null) {
						sessionKeyLength = 58;
						sessionKeyLength = 128;
						encAlgId.setParameters(new ASN1Integer(sessionKeyLength));
					}
					else {
						// Work out key length from the encAlgID parameters
						ASN1Sequence params = 
							(ASN1Sequence)encAlgId.getParameters();
						ASN1Integer keyLength = null;
						try {
							// Component 1 is used when it is an integer; otherwise the cast fails
							// and component 0 is read instead.
							keyLength = (ASN1Integer)params.getComponent(1);
						}
						catch(ClassCastException e) {
							keyLength = (ASN1Integer)params.getComponent(0);
						}
						int tmpval = keyLength.getIntValue();
						
							// Maps the parameter value to a key length in bits: 160 gives 40, 120
							// gives 64, 58 gives 128. Any other value keeps the default of 128.
							if (tmpval == 160) { sessionKeyLength = 40; }
							if (tmpval == 120) { sessionKeyLength = 64; }
							if (tmpval == 58) { sessionKeyLength = 128; }
						
					} // End else
				}// End if encAlgID
			}// End else has ContentEncryptionAlgorithm been set
			
			// Generate a session key
			SecretKey sessionKey = null;
				// The vault takes the length in bytes: 128 bits gives 16, 40 bits gives 5.
				sessionKey = this.vault.generateSessionKey(sessionKeyLength/8,encAlg);

			//create the algorithm identifier
			AlgorithmIdentifier algId =
				new AlgorithmIdentifier(encAlg, new ASN1Integer(sessionKeyLength));

			//clone the encryptedContentInfo
			CMSEncryptedContentInfo newEncCI =
				(CMSEncryptedContentInfo)this.encryptedContentInfo.clone();

			//secure the encrypted content info content
			newEncCI.setSessionKey(sessionKey,
					sessionKeyLength);

			//set the algorithm identifier
			newEncCI.setContentEncryptionAlgorithm(algId);

			//encrypt the encryptedContentInfo content
			newEncCI.encrypt();

			// Load the signing cert from vault and add to originatorinfo
			CMSOriginatorInfo originatorInfo = this.getOriginatorInfo();
			// Only an originatorInfo that is already present is replaced; the new one holds just
			// the vault's digital-signature certificate, and earlier certificates are dropped.
			// setOriginatorInfo later raises the version to 2.
			if(originatorInfo != null) {
				KeyUsage keyUsage = new KeyUsage();
				//Digital Signature is appropriate for this operation
				keyUsage.setField(0, true);
				signCert = 
					(JCRYPTO_X509Certificate)
					this.vault.getCertificate(keyUsage);
				CertificateChain certChain = new CertificateChain();
				certChain.addCertificate(signCert);
				CMSOriginatorInfo tmpOrigInfo = new CMSOriginatorInfo();
				tmpOrigInfo.setCertificates(certChain);
				originatorInfo =
					new CMSOriginatorInfo(tmpOrigInfo);
			}

			// Create recipient infos
			CMSRecipientInfos recipInfos = new CMSRecipientInfos();
			CMSKeyTransRecipientInfo recipientInfo;
			// Every recipient wraps the same session key, so any one of them can later unwrap it.
			for (int i=0; i<recipCerts.size(); i++) {
				//create the recipient info;
				recipientInfo = new CMSKeyTransRecipientInfo(new CMSKeyTransRecipientInfo());

				//set the key encryption algorithm when we wrap
				recipientInfo.wrapKey((JCRYPTO_X509Certificate)recipCerts.elementAt(i),
						sessionKey);

				//add to the collection
				recipInfos.addRecipientInfo(recipientInfo);
			}

			// Now that everything has been done, modify the envelopedData
			this.setOriginatorInfo(originatorInfo);
			// Fields are replaced only here, after encryption and every key wrap have succeeded,
			// so an exception earlier leaves the envelope as it was.
			this.setEncryptedContentInfo(newEncCI);
			this.setRecipientInfos(recipInfos);
		}
		catch(Exception e) {
			// CMSExceptions raised above are caught here too, so their message ends up nested in
			// this one.
			throw new CMSException(
					"CMSEnvelopedData.closeEnvelope()," + 
			e);
		}
		return;
	}




	/**
	 * Accepts the EnvelopedData sequence or an octet string holding its BER encoding; null returns
	 * without changing anything. Components are read in schema order: version, optional [0]
	 * originatorInfo, recipientInfos, encryptedContentInfo, optional [1] attributes.
	 */
	public void fromASN1Object(ASN1Object asn)
			throws ASN1Exception
	{
		ASN1Sequence envelopedData = null;
		
		//finish here if null passed in
		if (asn == null)
		{
			return;
		}

		//convert the content
		if (asn instanceof ASN1OctetString)
		{
			try
			{
				envelopedData = (ASN1Sequence)
				BERCoder.decode(((ASN1OctetString)asn).getValue());
			}
			catch (CoderException ce)
			{
				throw new ASN1Exception(
						"CMSEnvelopedData.fromASN1Object()," +
						"Invalid ASN1Object");
			}
		}
		else
		{
			// Any other type makes this cast throw ClassCastException rather than ASN1Exception.
			envelopedData = (ASN1Sequence)asn;
		}

		if (envelopedData == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object()," +
					"Invalid ASN1Object");
		}

		//process
		int               cursor = 0;
		ASN1Object      asnComponent = null;


		//get the version
		asnComponent = envelopedData.getComponent(cursor++);
		if (asnComponent == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object() - " +
			"Version expected.");
		}
		version = ((ASN1Integer)asnComponent).getIntValue();
		//get Originator Info
		asnComponent = envelopedData.getComponent(cursor++);
		if (asnComponent == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object() - " +
					"Either OriginatorInfo or RecipientInfo expected.");
		}
		// Any implicitly tagged component in this position is taken as originatorInfo; otherwise
		// the same component is read as recipientInfos.
		if (asnComponent.taggedContext() == ASNExtContext.TAG_IMPLICIT)
		{
			originatorInfo = new CMSOriginatorInfo(asnComponent);
			asnComponent = envelopedData.getComponent(cursor++);
		}
		//get Recipient Info
		if (asnComponent == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object() - " +
					"RecipientInfo expected.");
		}	
		recipientInfos = new CMSRecipientInfos();
		recipientInfos.fromASN1Object(asnComponent);
		//Get enrypted content info
		asnComponent = envelopedData.getComponent(cursor++);
		if (asnComponent == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object() - " +
					"EncryptedContentInto expected.");
		}	
		// Content factories must be set before parsing to reach the content info.
		encryptedContentInfo = new CMSEncryptedContentInfo(
				asnComponent, contentFactories);

		// get unprotectedAttributes
		try
		{
			if (cursor < envelopedData.getNumberOfComponents()) {
				asnComponent = envelopedData.getComponent(cursor++);				
				// A trailing component without implicit tagging is skipped.
				if (asnComponent.taggedContext() == ASNExtContext.TAG_IMPLICIT) {
					ASN1Object implicit = DERCoder.decodeImplicit(asnComponent,ASN1.SET);
					unprotectedAttributes = new Attributes(implicit); 
				}
			} 
		}
		catch (CoderException ce)
		{
			throw new ASN1Exception(ce);
		}
		// Keeping the parsed sequence makes toASN1Object return it unchanged until a setter clears
		// it.
		cachedASN1 = envelopedData;
	}

	public void fromASN1Stream(InputStream input,
			DesecureParams dParams)
	throws ASN1Exception,CoderException
	{
		// The later tag peeks read ahead, so a stream without mark support is buffered. The
		// three-argument overload does no wrapping and expects such a stream.
		if (!input.markSupported())
		{
			input = new BufferedInputStream(input);
		}
		fromASN1Stream(input, dParams, new ASNExtContext(ASN1.SEQUENCE));
	}

	public void fromASN1Stream(InputStream input,
			DesecureParams dParams,
			ASNExtContext xContext)
	throws ASN1Exception,CoderException
	{		
		//process
		ASN1IOUObject   envelopedData = null;
		ASN1IOUObject   asnComponent = null;
		
		// When wrapped in an octet string, the wrapper is read first and the inner sequence after
		// it with a plain SEQUENCE context.
		if (xContext.innerTag().equals(ASN1.OCTET_STRING))
		{
			envelopedData = CMSUtils.readTaggedIOUObject(input,xContext);
			//update outer tag with inner sequence
			xContext = new ASNExtContext(ASN1.SEQUENCE);
			
		}

		envelopedData = CMSUtils.readTaggedIOUObject(input,xContext);

		//get the version
		asnComponent = envelopedData.getNextComponent();

		if (asnComponent == null)
		{
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Object() - " +
			"Version expected.");
		}
		version = ((ASN1Integer)(asnComponent.getValue())).getIntValue();

		//get Originator Info
		if (CMSUtils.derCoder_isContextSpecific(input) &&
				CMSUtils.derCoder_peekAtTaggedValue(input) == 0)
		{
			// Only a context-specific [0] tag at this point is originatorInfo.
			originatorInfo = new CMSOriginatorInfo();
			originatorInfo.fromASN1Stream(input,
					dParams,
					new ASNExtContext(ASNExtContext.TAG_IMPLICIT,
							0,
							ASN1.SEQUENCE));
		}

		//get Recipient Info
		recipientInfos = new CMSRecipientInfos();
		recipientInfos.fromASN1Stream(input,dParams);

		CMSKeyTransRecipientInfo recipientInfo =  null;
		try {
			// The vault is preferred over the S/MIME key store. The matching recipient info is
			// cast to CMSKeyTransRecipientInfo, so only key-transport recipients are handled.
			if (dParams.retrieveVault() != null)
			{
				recipientInfo = (CMSKeyTransRecipientInfo)recipientInfos.getRecipientInfoByVault(dParams.retrieveVault());
			}
			else{
				if (dParams.getSmimeKeyStore() != null)
				{
					recipientInfo = (CMSKeyTransRecipientInfo)recipientInfos.getRecipientInfoBySMIMEKeyStore(dParams.getSmimeKeyStore());
				}
				else{
					throw new CMSException("Both Vault and SMIMEKeyStore is null, not supplied keystores to retreive recipientInfos");
				}
			}
		} catch (CMSException e) {
			throw new ASN1Exception("CMSEnvelopedData.fromASN1Stream() - ",e);
		}

		if (recipientInfo == null)
		{
			// i am not a recipient so don't know the contents I can't think
			// of a reason to worry.
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Stream() - " +
			"This message was not encrypted for you.");
		}
		byte[] encryptedKeyBytes = recipientInfo.getEncryptedKeyBytes();
		if (encryptedKeyBytes == null)
		{
			// i am not a recipient so don't know the contents I can't think
			// of a reason to worry.
			throw new ASN1Exception(
					"CMSEnvelopedData.fromASN1Stream() - " +
			"This message was not encrypted to you.");
		}
		// The key material must be attached before the encrypted content is read, because that
		// content follows in the same stream.
		encryptedContentInfo = new CMSEncryptedContentInfo();
		try
		{
			encryptedContentInfo.setEncryptedKeyBytes(encryptedKeyBytes,
					((CMSEntityIdentifier)recipientInfo.getRecipientIdentifier()).getIssuerAndSerialNumber());
			encryptedContentInfo.setKeyOID(recipientInfo.getKeyEncryptionAlgorithm());
		} catch (CMSException e)
		{
			throw new ASN1Exception(e);
		}
		//Get enrypted content info
		encryptedContentInfo.setContentFactories(contentFactories);

		encryptedContentInfo.fromASN1Stream(input, dParams);

		// get unprotectedAttributes
		if (CMSUtils.derCoder_isContextSpecific(input) &&
				CMSUtils.derCoder_peekAtTaggedValue(input) == 1)
		{
			// Attributes are present only when a [1] tag follows the encrypted content.
			asnComponent = envelopedData.getNextImplicitComponent(ASN1.SET);
			unprotectedAttributes = new Attributes(asnComponent.getValue());
		}

	}




	public byte[] getContentBytes()
	throws CoderException,ASN1Exception, CMSException
	{
		byte[] content = null;

		if (encryptedContentInfo != null)
		{
			content = (encryptedContentInfo).getContentBytes();
		}
		return content;
	}

	public java.io.InputStream getContentInputStream()
	throws CMSException
	{
		InputStream content = null;

		if (encryptedContentInfo != null)
		{
			content = encryptedContentInfo.getContentInputStream();
		}
		return content;
	}

	public com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier getContentType()
	{
		return OIDs.envelopedData;
	}


	public Vector getDigestAlgorithms()
	throws CMSException
	{
		return null;
	}

	public CMSContent getEncapsulatedContent()
	{
		CMSContent content = null;

		if (encryptedContentInfo != null &&
				(encryptedContentInfo.retrieveContent()) != null)
		{
			content = (CMSContent) (encryptedContentInfo.retrieveContent().clone());
		}
		return content;
	}

	/**
	 * Never returns null: an empty content info is created and kept if none is held. The returned
	 * clone becomes the held instance, so changes made through it reach this object but do not
	 * clear cachedASN1, and references returned by earlier calls are detached.
	 */
	public CMSEncryptedContentInfo getEncryptedContentInfo()
	{
		if (encryptedContentInfo == null)
		{
			encryptedContentInfo = new CMSEncryptedContentInfo();
		}
		// replace the held instance with a clone of itself
		if (encryptedContentInfo != null)
		{
			encryptedContentInfo =
				(CMSEncryptedContentInfo)encryptedContentInfo.clone();
		}

		return encryptedContentInfo;
	}

	public CMSOriginatorInfo getOriginatorInfo()
	{
		CMSOriginatorInfo modifiable = null;
		if (originatorInfo != null)
		{
			modifiable = (CMSOriginatorInfo)originatorInfo.clone();
		}
		return modifiable;
	}

	public CMSRecipientInfos getRecipientInfos()
	{
		CMSRecipientInfos modifiable = null;
		if (recipientInfos != null)
		{
			modifiable = (CMSRecipientInfos)recipientInfos.clone();
		}
		return modifiable;
	}

	public Attributes getUnprotectedAttributes()
	{
		return unprotectedAttributes;
	}

	public Vault getVault()
	{
		return this.vault;
	}

	public int getVersion()
	{
		return version;
	}

	/**
	 * Gives true if we have raw content bytes, false if nothing.
	 */

	public boolean hasContentBytes()
	{
		boolean val = false;

		if (encryptedContentInfo != null) {
			CMSContent content = encryptedContentInfo.getContent();
			if (content != null)
			{
				val = content.hasContentBytes();
			}
		}
		return val;
	}

	/**
	 * Gives true if we have a content input stream for the data, false if 
	 * nothing.
	 */
	public boolean hasContentInputStream()
	{
		boolean val = false;

		if (encryptedContentInfo != null) {
			CMSContent content = encryptedContentInfo.getContent();
			if (content != null)
			{
				val = content.hasContentInputStream();
			}
		}
		return val;
	}  

	public boolean hasEncapsulatedContent()
	{
		return (encryptedContentInfo != null &&
				(encryptedContentInfo.retrieveContent()) != null);
	}

	public String info()
	{
		String result = new String("EnvelopedData");
		if (encryptedContentInfo != null)
		{
			result += new String("[");
			result += encryptedContentInfo.info();
			result += new String("]");
		}	
		return result;
	}

	//	---- Methods for open vaults -----------------------------

	public byte[] openEnvelope()
	throws CMSException
	{
		// Finds this vault's recipient info, unwraps the session key and decrypts the held content
		// info in place, returning the plaintext bytes. Because getEncryptedContentInfo returns
		// the held instance, the decrypted state stays in this object.
		try 
		{
			if (vault == null) 
				throw new CMSException("CMSEnvelopedData::openEnvelope()The vault has not been set");
			CMSRecipientInfos recipInfos = this.getRecipientInfos();
			if (recipInfos == null)
				throw new CMSException("CMSEnvelopedData::openEnvelope()There are no recipientInfos in this envelopedData");

			CMSKeyTransRecipientInfo recipInfo =
				CMSKeyTransRecipientInfo.fromCMSRecipientInfo(
						recipInfos.getRecipientInfoByVault(vault));
			if (recipInfo == null)
				throw new CMSException("CMSEncryptedData::openEnvelope(),Could not find a recipient info to match the identity of the vault supplied");
			CMSEncryptedContentInfo encCI = this.getEncryptedContentInfo();
			if (encCI == null)
				throw new CMSException("CMSEncryptedData::openEnvelope(),There is no encryptedContentInfo in this envelopedData");

			AlgorithmIdentifier encKeyAlg =
				encCI.getContentEncryptionAlgorithm();
			SecretKey sessionKey = 
				recipInfo.unwrapKey(vault, encKeyAlg);

			if (sessionKey == null)
				throw new CMSException("CMSEncryptedData::openEnvelope(),Could not unwrap the session key");

			// Determine session key length

			ASN1ObjectIdentifier encAlg;
			int sessionKeyLength=128;

			// If there is AlgID, extract parameters and execute 
			if(encKeyAlg != null) {
				encAlg = encKeyAlg.getAlgorithm();
				// Parameter has not yet been specified so we want the policy/
				// default length if required
				if(encAlg.toString().equals("1.2.840.113549.3.2") || 
						encAlg.toString().equals("1.2.840.113549.3.3")  ) {
					if (encKeyAlg.getParameters() instanceof ASN1Null) {
						sessionKeyLength = 58;
						sessionKeyLength = 128;
						encKeyAlg.setParameters(new ASN1Integer(sessionKeyLength));
					}
					else {
						// Work out key length from the encAlgID parameters
						ASN1Object o = encKeyAlg.getParameters();
						ASN1Object params;
						// An ASN1Any wrapper is unwrapped before its components are read.
						if (o instanceof ASN1Any) {
							params = ((ASN1Any)o).getValue();
						}
						else {
							params = (ASN1Sequence)o; }

							// the key length component position differs between parameter layouts
							ASN1Integer keyLength = null;
							try {
								keyLength = (ASN1Integer)params.getComponent(1);
							}
							catch(ClassCastException e) {
								keyLength = (ASN1Integer)params.getComponent(0);
							}
							int tmpval = keyLength.getIntValue();

							// Unlike closeEnvelope, a value other than 160, 120 or 58 is taken
							// directly as the length in bits, so 256 stays 256.
							if (tmpval == 160) { sessionKeyLength = 40; }
							else if (tmpval == 120) { sessionKeyLength = 64; }
							else if (tmpval == 58) { sessionKeyLength = 128; }
							else { sessionKeyLength = tmpval; }
					}// End else
				}// End if encKeyAlg
			}// End else has ContentEncryptionAlgorithm been set

			encCI.setSessionKey(sessionKey,sessionKeyLength);

			try {
				encCI.decrypt();
			}
			catch(Exception e) {
				throw new CMSException(
						"CMSEncryptedData::openEnvelope()" + e + 
				",Could not decrypt the encrypted content.");
			}
			return(encCI.getContentBytes());
		}
		catch(Exception e) {
			// As in closeEnvelope, exceptions thrown above are nested into this message.
			throw new CMSException("CMSEncryptedData::openEnvelope()"
					+ e);
		}
		
	}


	//----------------------------------------------------------

	private void invalidateEncoding()
	{
		cachedASN1 = null;
	}

	public Vector retrieveContentDigestResults()
	{
		return null;
	}

	/**
	 * Requires encryptedContentInfo to be set.
	 */
	public CMSContent retrieveEncapsulatedContent()
	{
		return encryptedContentInfo.retrieveContent();
	}


	public MessagingContent retrieveInternalMessage()
	{
		MessagingContent thisMessage = null;
		if (encryptedContentInfo != null)
		{
			MessagingContent mc =
				encryptedContentInfo.retrieveContent();
			if (mc != null)
			{
				thisMessage = mc.retrieveInternalMessage();
			}
		}
		return thisMessage;
	}



	/**
	 * Returns the held instance, unlike getRecipientInfos; changes made through it do not clear
	 * the cached encoding.
	 */
	public CMSRecipientInfos retrieveRecipientInfos()
	{
		return recipientInfos;
	}

	public void setContentBytes(byte[] payload)
	throws CoderException,ASN1Exception,CMSException
	{
			invalidateEncoding();
			// With no content info yet, the payload is wrapped as CMSData in a new one.
			if (encryptedContentInfo == null)
			{
				CMSData setContent = new CMSData(payload);
				encryptedContentInfo = new CMSEncryptedContentInfo(setContent);
			}
			else
			{
				encryptedContentInfo.setContentBytes(payload);
			}
	}

	public void setContentFactories(Vector newValue)
	throws CMSException
	{
		// Only a clone is kept, so later changes to the caller's vector have no effect; null
		// throws. Factories apply to parses made after this call.
		contentFactories = (Vector) newValue.clone();
	}  

	public void setContentInputStream(InputStream payload)
	throws CMSException
	{
			invalidateEncoding();
			if (encryptedContentInfo == null)
			{
				CMSData setContent = new CMSData(payload);
				encryptedContentInfo = new CMSEncryptedContentInfo(setContent);
			}
			else
			{
				encryptedContentInfo.setContentInputStream(payload);
			}
	}

	public void setEncapsulatedContent(CMSContent internalMessage)
	{
		invalidateEncoding();
		if (internalMessage != null)
		{
			encryptedContentInfo =
				new CMSEncryptedContentInfo(((CMSContent)internalMessage.clone()));
		}
		else
		{
			encryptedContentInfo = null;
		}
	}

	public void setEncryptedContentInfo(CMSEncryptedContentInfo newValue)
	{
		invalidateEncoding();
			if (newValue != null)
			{
				encryptedContentInfo = (CMSEncryptedContentInfo)newValue.clone();
			}
			else
			{
				encryptedContentInfo = null;
			}
	}
	
	public void setInternalMessage(MessagingContent message)
	throws CMSException
	{
		throw new CMSException(
			"CMSEnvelopedData.setInternalMessage() - "+
			"does not support internal messages.");
	}

	/**
	 * A non-null value raises the version to 2; clearing it does not lower the version.
	 */
	public void setOriginatorInfo(CMSOriginatorInfo newValue)
	{
		invalidateEncoding();
		if (newValue != null)
		{
			originatorInfo = (CMSOriginatorInfo)newValue.clone();
			setVersion(2);
		}
		else
		{
			originatorInfo = null;
		}
	}

	public void setRecipientInfos(CMSRecipientInfos newValue)
	{
			invalidateEncoding();

			if (newValue != null)
			{
				recipientInfos = (CMSRecipientInfos)newValue.clone();
				// The version only goes up here; updateVersion is the way back to 0.
				if (!recipientInfos.isV2Compatible())
				{
					setVersion(2);
				}
			}
			else
			{
				recipientInfos = null;
			}
	}

	public void setUnprotectedAttributes(Attributes newValue)
	{
		invalidateEncoding();
		if (newValue != null)
		{
			unprotectedAttributes = (Attributes)newValue.clone();
			setVersion(2);
		}
		else
		{
			unprotectedAttributes = null;
		}
	}

	/**
	 * The vault is not encoded, so the cached encoding stays valid.
	 */
	public void setVault(Vault vault) {
		this.vault = vault;
		return;
	}

	public void  setVersion(int newValue)
	{
		version = newValue;
	}

	//	 ------ methods used by all ASN.1 objects --------------

	public ASN1Object toASN1Object()
	throws ASN1Exception
	{
		// The cached sequence is returned as is, whether built here or kept from parsing.
		// sequenceCounter tracks the index of each added component so the implicit [0] and [1]
		// tags land on originatorInfo and the attributes.
		if (cachedASN1 == null)
		{
			ASN1Sequence envelopedData = null;

			//process
			int sequenceCounter = 0;

			envelopedData = new ASN1Sequence();
			//Add Version
			envelopedData.addComponent(new ASN1Integer(version));
			sequenceCounter++;

			//Add originatorInfo
			if (originatorInfo != null)
			{
				envelopedData.addComponent(originatorInfo);
				envelopedData.setComponentImplicit(sequenceCounter, 0);
				envelopedData.setComponentOptional(sequenceCounter++,true);
			}
			//Add recipientInfos
			envelopedData.addComponent(recipientInfos);
			sequenceCounter++;

			// Add content encryption details
			envelopedData.addComponent(encryptedContentInfo);
			sequenceCounter++;

			if (unprotectedAttributes != null)
			{
				envelopedData.addComponent(unprotectedAttributes);
				envelopedData.setComponentImplicit(sequenceCounter,1);
				envelopedData.setComponentOptional(sequenceCounter, true);


			}
			cachedASN1 = envelopedData;
		}
		return cachedASN1;
	}


	public void toASN1Stream(OutputStream output)
	throws ASN1Exception,CoderException
	{
		toASN1Stream(output, new ASNExtContext(ASN1.SEQUENCE));	
	}
	
	/**
	 * Writes directly to output, so the call order below is the encoding order. When the context's
	 * inner tag is not SEQUENCE, the envelope is nested in a SEQUENCE under that outer tag, and
	 * the inner one must be ended before the outer.
	 */
	public void toASN1Stream(OutputStream output, ASNExtContext xContext)
			throws ASN1Exception, CoderException {
		ASN1IOUObject iouObject = CMSUtils.writeTaggedIOUObject(output,
				xContext);
		ASN1IOUObject outerObject = iouObject;

		if (!xContext.innerTag().equals(ASN1.SEQUENCE)) {
			// now write in a sequence

			iouObject = CMSUtils.writeTaggedIOUObject(output,
					new ASNExtContext(ASN1.SEQUENCE));

		}

		iouObject.addComponent(new ASN1Integer(version));

		if (originatorInfo != null) {
			originatorInfo.toASN1Stream(output, new ASNExtContext(ASNExtContext.TAG_IMPLICIT, // context
					// specific
					0, // implicit tag type
					ASN1.SEQUENCE));
		}

		// recipientInfos and encryptedContentInfo must be set before streaming.
		recipientInfos.toASN1Stream(output, new ASNExtContext(ASN1.SET));

		encryptedContentInfo.toASN1Stream(output);

		// put the unprotected attributes in if some
		if (unprotectedAttributes != null) {
			ASN1Object unpA = unprotectedAttributes.toASN1Object();
			unpA.setImplicit(1);
			unpA.setOptional(true);
			iouObject.addComponent(unpA);
		}

		iouObject.endIOU();
		if (outerObject != iouObject)
			outerObject.endIOU();
	}

	/**
	 * Invoke this method to increase backward compatibility with end entities 
	 * that understand version 0 of this data type. This method will update the
	 * version number if possible. This method should be invoked after all 
	 * data has been set. No checking if there already is data that makes it
	 * necessary to use version 2 is performed. It is up to the caller to
	 * check this if necessary.
	 * @return The version number after performing this function, just like 
	 *         {@code getVersion(void)}. 
	 *
	 */
	public int updateVersion() {
		// recipientInfos must be non-null here. No originatorInfo, no attributes and V2-compatible
		// recipients give 0; failing any of these gives 2.
		if ( originatorInfo == null
		  && unprotectedAttributes == null 
		  && recipientInfos.isV2Compatible()) {
			setVersion(0);
		}
		else {
			setVersion(2);
		}
		return version;
	}
}
