/*
 * Holds a CMS EncryptedContentInfo: a content type, a content-encryption algorithm identifier
 * carrying its IV or RC2 parameters, and the encrypted content. It encrypts and decrypts that
 * content with a symmetric session key for 3DES-CBC, AES-CBC and RC2 in CBC or ECB mode. To
 * encrypt, set the key with setSessionKey or generateSessionKey and set an algorithm, then call
 * encrypt() for in-memory bytes or toASN1Stream() to encrypt while writing. To decrypt, the key
 * comes from the caller or is unwrapped from encryptedKeyBytes through a Vault or S/MIME key
 * store, and the plaintext either replaces the content or is streamed to a MessagingCallback.
 * calculateParams sets the shared cipherName and paramSpec fields, which encrypt, toASN1Stream and
 * decryptData read, so it must run before they use the cipher.
 */
package com.elvinex.messaging.cms;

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
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.prng.prng;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.policy.GenericExtensionsRule;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;
import com.elvinex.messaging.cms.content.CMSContent;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingCallback;
import com.elvinex.messaging.utils.MessagingContent;
import com.elvinex.pkcs11.provider.cipher.JCRYPTO_PKCS11_RSAKeyWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class enables you to represent a 'Cryptographic Message Syntax EncryptedContentInfo'
 * object. This class can be used to write and read encoded data to and from an output
 * or input stream.
 *
 *<P><STRONG> </STRONG> <BR>
 *
 *<PRE>
 * EncryptedContentInfo ::= SEQUENCE  {
 *	           contentType ContentType,
 *	           contentEncryptionAlgorithm
 *	           ContentEncryptionAlgorithmIdentifier,
 *	           encryptedContent[0] IMPLICIT EncryptedContent
 *	           OPTIONAL } EncryptedContent ::= OCTET STRING }
 *</PRE>
 *
 *@see       com.elvinex.messaging.cms.CMSContentInfo
 */
public class CMSEncryptedContentInfo
    extends CMSContentInfo
{
    // A code specifying the content encryption algorithm
    private AlgorithmIdentifier contentEncryptionAlgorithm = null; 
    // An optionally cached encoding, used for efficiency,
    // to reduce unneccessary memory allocation for subsequent
    // calls to toASN1Object() etc.
    private ASN1Sequence cachedEncoding = null; 
    // The session key.
    private SecretKey sessionKey; 
    // The encrypted session key bytes
    private byte[] encryptedKeyBytes = null; 
    // An integer effective bit length specifying the strength of RC2 encryption
    private int rc2EffectiveBits = 58; 
    // The issuer's name and serial number
    private IssuerAndSerialNumber issuerAndSerial = null;
    // The cipher name used to do the encryption as a string.
    private String cipherName = null;
    // The parameters to use with the cipher
    private AlgorithmParameterSpec paramSpec = null; 
    // The content input stream seen by the last toASN1Object() call
    private InputStream contentStream = null; 
    // The key encryption algorithm identifier
    private AlgorithmIdentifier keyOid = null;
    // Receives the OID of the last generated session key
    private ASN1ObjectIdentifier sessionKeyOid = null;
    
    /**
     * Constructs an empty CMSEncryptedContentInfo.
     */
    public CMSEncryptedContentInfo() {
        // Leaves every field at its default; a session key and an algorithm must be set before
        // encrypt() or toASN1Stream() will proceed.
        super();
    }

    /**
     * Constructs a CMSEncryptedContentInfo object from an ASN1Object.
	 * @param obj
	 * @param contentFactories
	 * @throws ASN1Exception
	 */
	public CMSEncryptedContentInfo(ASN1Object obj, Vector contentFactories) throws ASN1Exception
    {
        super();
        // Factories are set first, then the sequence is parsed without decryption; the content
        // keeps its encrypted bytes until decrypt() runs with a session key.
        setContentFactories(contentFactories);
        fromASN1Object(obj);
    }

    /**
     * Constructs a CMSEncryptedContentInfo object from a prototypical object.
     *
     * @param eci CMSEncryptedContentInfo the prototypical object.
     */
    public CMSEncryptedContentInfo(CMSEncryptedContentInfo eci) 
    {
        super();
        if (eci != null) {
           // Copies content, algorithm, session key, wrapped key bytes and the RC2 setting;
           // cipherName, paramSpec, issuerAndSerial, keyOid and the cached encoding stay null in
           // the copy, and encrypt() and toASN1Stream() rebuild the cipher settings through
           // calculateParams.
           content = eci.getContent();
           contentEncryptionAlgorithm = eci.getContentEncryptionAlgorithm();
           sessionKey = eci.getSessionKey();
           encryptedKeyBytes = eci.getEncryptedKeyBytes();
           rc2EffectiveBits = eci.rc2EffectiveBits;
        }
            
    }

    /**
     * Constructs a CMSEncryptedContentInfo object from a specified MessagingContent.
     *
     * @param content CMSContent the content.
	 *
     */
    public CMSEncryptedContentInfo(CMSContent content) 
    {
        super();
        // The content is cloned, so later changes to the caller's object do not reach this one; a
        // null argument throws NullPointerException here.
        this.content =  (CMSContent)  content.clone();
    }

    /**
     *  Constructs a CMSEncryptedContentInfo by parsing and decrypting an InputStream.
     *  @param stream
     *  @param desecureParams
     *  @throws ASN1Exception
     *  @throws CoderException
     */
    public CMSEncryptedContentInfo(java.io.InputStream stream, DesecureParams desecureParams)throws ASN1Exception, CoderException{
    	super();
    	// Delegates to fromASN1Stream, which wraps a non-markable stream in a BufferedInputStream
    	// and expects an untagged SEQUENCE.
    	fromASN1Stream(stream,desecureParams);
    }
    
    /**
     * Constructs a CMSEncryptedContentInfo by parsing and decrypting an InputStream
     * using the given encoding context.
     * @param stream
     * @param desecureParams
     * @param context
     * @throws ASN1Exception
     * @throws CoderException
     */
    public CMSEncryptedContentInfo(java.io.InputStream stream,DesecureParams desecureParams,ASNExtContext context)throws ASN1Exception, CoderException{
    	super();
    	// Same as the constructor above, but the caller's context decides the outer tag of the
    	// encoding.
    	fromASN1Stream(stream,desecureParams,context);
    }
    
    /**
	 * Generates fresh cipher parameters for the given algorithm and stores them
	 * in the content encryption algorithm identifier.
	 * 
	 * @param cea the content encryption algorithm OID
     *
     * @exception CMSException
     */  
    private void calculateParams(ASN1ObjectIdentifier cea) throws CMSException
    {
        // These eight random bytes serve as the IV for 3DES and RC2; AES draws its own 16 bytes
        // below because its block size is 16 bytes.
        byte[] algParams = new byte[8];
        SecureRandom rand = prng.DefaultRandom;
		rand.nextBytes(algParams);
        

        // Each branch sets three things: the JCE transformation name, the parameter spec used to
        // init the cipher, and the parameters written into contentEncryptionAlgorithm.
        // contentEncryptionAlgorithm must be non-null before this call.
        if (cea.equals(OIDs.DES_EDE3_CBC)
            || cea.equals(OIDs.des3CBC))
        {
			paramSpec = new IvParameterSpec(algParams);
            cipherName = "DES3/CBC/PKCS5Padding";
            // 3DES parameters are encoded as a bare OCTET STRING holding the IV.
            contentEncryptionAlgorithm.setParameters(new ASN1OctetString(algParams));
        }
        else if (cea.equals(OIDs.id_aes128_CBC)
                || cea.equals(OIDs.id_aes192_CBC)
                || cea.equals(OIDs.id_aes256_CBC)) {
        	   cipherName ="AES/CBC/PKCS5Padding";
        	   byte[] ivBytes=new byte[16];
        	   rand.nextBytes(ivBytes);
        	   paramSpec = new IvParameterSpec(ivBytes);
        	   //AES; Parameters? OCTET STRING
        	   contentEncryptionAlgorithm.setParameters(new ASN1OctetString(ivBytes));
                	
        }
        else if (cea.equals(OIDs.rc2CBC)
                 || cea.equals(OIDs.rc2ECB))
        {
			// rc2EffectiveBits holds the encoded RC2 value, and this maps it back to the effective
			// key bits JCE expects: 160 gives 40, 120 gives 64, 58 gives 128, and any other value
			// is used as is. decrypt() and fromASN1Stream() use the same table, and
			// setSessionKey() applies it in reverse.
			int actualKeyLength = 0;

			if (rc2EffectiveBits == 160)
				actualKeyLength = 40;

			else if (rc2EffectiveBits == 120)
				actualKeyLength = 64;

			else if (rc2EffectiveBits == 58)
				actualKeyLength = 128;

			else
				actualKeyLength = rc2EffectiveBits;

		
            // RC2ParameterSpec takes the effective key bits first and the IV second. Both RC2
            // modes build the spec with the IV.
            paramSpec = new RC2ParameterSpec(actualKeyLength, algParams);
            
            if (cea.equals(OIDs.rc2ECB))
                cipherName = "RC2/ECB/PKCS5Padding";
            else
                cipherName = "RC2/CBC/PKCS5Padding";

			// RC2 parameters are written as SEQUENCE { INTEGER rc2EffectiveBits, OCTET STRING iv
			// }, the order that decrypt() tries first.
			ASN1Sequence rc2Params = new ASN1Sequence();
				try
				{
					rc2Params.addComponent(new ASN1Integer(rc2EffectiveBits));
				}
				catch (ASN1Exception e) 
				{
					throw new CMSException("CMSEncryptedContentInfo.calculateParams() -",e);
				}
				try
				{
					rc2Params.addComponent(new ASN1OctetString(algParams));
				}
				catch (ASN1Exception e1)
				{
					throw new CMSException("CMSEncryptedContentInfo.calculateParams() -",e1);
				}
				
			contentEncryptionAlgorithm.setParameters(rc2Params);
        }
		else
			{
				// Any other algorithm OID is rejected here, and cipherName and paramSpec keep
				// whatever values an earlier call left.
				throw new CMSException(
                "Invalid encryption algorithm. Must be either 3DES/CBC" +
                " or RC2/CBC."); 
			}
        
    }

    /**
     * Creates a clone of an encrypted content info object.
	 *
     * @return the clone object
     */
    public Object clone()
    {
        // Built through the copy constructor, so the clone carries the content, key and algorithm
        // but not the calculated cipher parameters.
        return new CMSEncryptedContentInfo(this);
    }

    /**
     * Decrypts the content bytes of the member CMSContent.
	 * If both contentBytes and contentStream are null, this method should fail 
	 * 
	 * @exception CMSException
	 */  
    public void decrypt() throws CMSException
    {
		// Builds its own cipherName and parameter spec from the encoded algorithm parameters
		// instead of the fields. That lets it run right after the one-argument fromASN1Object,
		// which never calls calculateParams.
		Cipher c = null;
		AlgorithmParameterSpec aSpec = null;
		String cipherName = null;
		
		if (sessionKey == null) {
			throw new CMSException(
            "CMEEncryptedContentInfo.encrypt() - No session key has been specified.");
        
		}
		if (contentEncryptionAlgorithm == null)
		{
            throw new CMSException(
            "CMEEncryptedContentInfo.encrypt() - No content encryption algorithm " +
            "has been specified.");
		}
        try
        {
            ASN1ObjectIdentifier cea = contentEncryptionAlgorithm.getAlgorithm();
            ASN1Object ceaParamsSave = contentEncryptionAlgorithm.getParameters();
            
            byte[] cipherIV=null;
            ASN1Object ceaParams=null;
			if(cea.equals(OIDs.DES_EDE3_CBC) || cea.equals(OIDs.des3CBC)) {
            cipherName = "DES3/CBC/PKCS5Padding";
               	
            // Parameters read from an encoding may arrive wrapped in ASN1Any, so the wrapper is
            // removed before the cast. A value of another type throws ClassCastException, which
            // the outer catch turns into CMSException.
            if (ceaParamsSave instanceof ASN1Any)
                ceaParams = ((ASN1Any)ceaParamsSave).getValue();
            else
                ceaParams = (ASN1OctetString)ceaParamsSave;
	    
            cipherIV = ((ASN1OctetString)ceaParams).getValue();		    
            aSpec = new IvParameterSpec(cipherIV);
               	
	    }
	    else	if(cea.equals(OIDs.id_aes128_CBC) ||  
	    		    cea.equals(OIDs.id_aes192_CBC)  ||
	    		    cea.equals(OIDs.id_aes256_CBC)) {
	    			
		        	  cipherName ="AES/CBC/PKCS5Padding";
		           	 if (ceaParamsSave instanceof ASN1Any)
		                 ceaParamsSave = ((ASN1Any)ceaParamsSave).getValue();
		           	 cipherIV=((ASN1OctetString)ceaParamsSave).getValue();
		           	 aSpec = new IvParameterSpec(cipherIV);
		           
	    }		   
	    else if (cea.equals(OIDs.rc2CBC) || cea.equals(OIDs.rc2ECB))
	    {
	    	 if (cea.equals(OIDs.rc2CBC))
             	 cipherName = "RC2/CBC/PKCS5Padding";
         	 else
             	 cipherName = "RC2/ECB/PKCS5Padding";
	    	 	
						 
			 ASN1Object rc2Params;
            if(ceaParamsSave instanceof ASN1Any)
                 rc2Params = ((ASN1Any)ceaParamsSave).getValue();
            else
                 rc2Params = (ASN1Sequence)ceaParamsSave;
            try {
               // The expected order is INTEGER then OCTET STRING. If component 0 is not an
               // INTEGER, the cast fails and the effective bits are taken from component 1, and
               // cipherIV is not set on that path. Either way the field rc2EffectiveBits is
               // overwritten.
               this.rc2EffectiveBits = ((ASN1Integer)((ASN1Sequence)rc2Params).getComponent(0)).getIntValue(); 
               cipherIV = ((ASN1OctetString)((ASN1Sequence)rc2Params).getComponent(1)).getValue();
            } catch(ClassCastException cce) {
               this.rc2EffectiveBits = ((ASN1Integer)((ASN1Sequence)rc2Params).getComponent(1)).getIntValue(); 
            } 

         	// Example: an encoded value of 58 read above gives a 128-bit RC2ParameterSpec.
         	int actualKeyLength = 0;

	    	      if (rc2EffectiveBits == 160) 
		      			actualKeyLength = 40;
	      		else if (rc2EffectiveBits == 120) 
		      			actualKeyLength = 64;
	      		else if (rc2EffectiveBits == 58) 
		   				actualKeyLength = 128;
	      		else
		  				actualKeyLength = rc2EffectiveBits;
	    	     
	    	      aSpec = new RC2ParameterSpec(actualKeyLength, cipherIV);
         	 
         	
	    }
	    else
	    {
	        throw new CMSException(
	        "CMEEncryptedContentInfo.decrypt() - Invalid encryption algorithm. " +
	        "Must be either 3DES/CBC or RC2/CBC.");
	    }
	    
            	// An init failure from a key and spec mismatch, like every exception in this
            	// block, is rewrapped as CMSException below.
            	c = Cipher.getInstance(cipherName);
				c.init(Cipher.DECRYPT_MODE, sessionKey, aSpec);
           
           // Decryption works only on content bytes, so a null byte array stops it here.
           if((super.content.getContentBytes() == null) || (super.content.getContentBytes().length < 0) ) 
           	throw new CMSException("CMSEncryptedContentInfo.decrypt()," +
           									"does not have ContentBytes for decryption," +
           									"(Encrypted content bytes may be null) ");
           
           byte dest[] =null;
		   // doFinal runs only on a non-empty array, so empty content bytes are left as they are.
		   if ((super.content.getContentBytes() != null) && (super.content.getContentBytes().length > 0)) {	
			 // The plaintext replaces the ciphertext in the same content object, so a second call
			 // would run the cipher over plaintext.
			 dest = c.doFinal(super.content.getContentBytes());
          	 super.content.setContentBytes(dest);
          	 
           }    
		   // Content that also carries an input stream is rejected, even though its bytes were
		   // already replaced above.
		   if (super.content.getContentInputStream() != null) 
           	throw new CMSException("CMSEncryptedContentInfo.decrypt()" +
					",CMSContent contains inputsream, but its expecting" +
					"contentbytes for decryption");    
			
        }
        catch (Exception e)
        {
            throw new CMSException(
            "CMEEncryptedContentInfo.decrypt() - ",e);
        }
    
    }

	/**
	 *
     * Retrieves a string containing information about this CMSEncryptedContentInfo
     * object.
     *
     * @return      A string containing information about this 
     *              CMSEncryptedContentInfo object.
     */
    public String info()
    {
        // Only the content's own info is included; the algorithm and keys are left out.
        String s = new String("EncryptedContentInfo[");
        
        if (content != null)
            s = s + content.info();
        s = s + new String("]");
        return s;
    }


    /**
     * Retrieves the content encryption algorithm identifier.
     *
     * @see com.elvinex.jcrypto.pkcs.AlgorithmIdentifier 
     *
     * @return an AlgorithmIdentifier object representing the content encryption algorithm.
     */
    public final AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
		// Returns a new identifier built from the stored OID and parameters rather than the field
		// itself. The result is null when no algorithm is set or when construction throws.
		AlgorithmIdentifier ret = null;

		if (contentEncryptionAlgorithm != null)
		{
			try
			{
		return new AlgorithmIdentifier(
       	 contentEncryptionAlgorithm.getAlgorithm(),
         contentEncryptionAlgorithm.getParameters());
        }
			catch (ASN1Exception ae)
			{
				ret = null;
			}
        }
        return ret;
    }

    /**
     * Retrieves the encrypted key bytes used to encrypt the content.
     *
     * @return the encrypted key bytes.
     */
    public byte[] getEncryptedKeyBytes()
    {
        // The caller gets a copy, so changes to it do not reach the stored wrapped key; the result
        // is null when none was set.
        byte[] ret = null;

        if (encryptedKeyBytes != null)
        {
            ret = new byte[encryptedKeyBytes.length];
            java.lang.System.arraycopy(
                        encryptedKeyBytes, 0,
                        ret, 0, encryptedKeyBytes.length);
        }

        return ret;
    }

	/**
     * Retrieves the key encryption Algorithm Identifier
     *
     * @return the Key Encryption Algorithm Identifier
     */
	public AlgorithmIdentifier getKeyOID() {
		// Returns the stored object itself. fromASN1Stream reads it on the S/MIME key-store path
		// to refuse DSA keys.
		return keyOid;
	}

    
	/**
     * Retrieves The session Key associated with the EnvelopedData structure
     *
     * @return the session key
     */
    public SecretKey getSessionKey()
    {
        // Returned as stored; no copy is made.
        return sessionKey;
    }

    /**
     * Generates a session key, sets the given content and encrypts it.
     * @param vault
     * @param senderContent
     * @param senderContentBytes
     * @return a clone of this object holding the encrypted content
     * @exception CMSException
     */
    public CMSEncryptedContentInfo generateEncryptedContentInfo(Vault vault,InputStream senderContent,byte[] senderContentBytes)throws CMSException{
    	// At most one of the stream and the byte array may be given, and both non-null throws. If
    	// both are null, whatever content is already set on this object gets encrypted.
    	if(senderContent != null && senderContentBytes !=  null) {
    		throw new CMSException("CMSEncryptedContentInfo::generateEncryptedContentInfo" +
    				"NULL InputStream parameter.");
    	}
    	try {
    		// generateSessionKey also stores the key and rc2EffectiveBits through setSessionKey,
    		// which encrypt() needs.
    		generateSessionKey(vault);
    		DesecureParams dParams = new DesecureParams();
    		
    		dParams.setVault(vault);
            CMSUtils.getDefaultSymmetricAlgorithm(true,vault);
    		
    		// The algorithm OID is derived from the generated key's JCA algorithm name, so the
    		// vault's key decides the cipher. The parameters start as NULL and are replaced by
    		// calculateParams during encrypt().
    		ASN1ObjectIdentifier sessionKeyCEAOid = OIDs.getOIDFromString(sessionKey.getAlgorithm());
    		contentEncryptionAlgorithm = new AlgorithmIdentifier(sessionKeyCEAOid,new ASN1Null());
    		
    		
    		if(senderContent != null)
    			setContent( new CMSData(senderContent));
    		if(senderContentBytes != null)
    			setContent( new CMSData(senderContentBytes));
    		
    		// Encrypts the content bytes in place; stream-only content makes encrypt() throw
    		// because it needs bytes.
    		encrypt();
        
    		// The returned copy shares the encrypted content state that this object now also
    		// holds.
    		return (CMSEncryptedContentInfo)clone();
    	}
    	catch(Exception e) {
    		// Every failure, including checked ones from key generation, becomes a CMSException
    		// whose message embeds the cause's toString; the cause is not attached as a chained
    		// exception.
    		throw new CMSException("CMSEncryptedContentInfo::generateEncryptedContentInfo"+e+
    				"Caught a previous exception");
    	}
    }
    
    /**
     * Generates a session key whose length is taken from the policy's RC2 CBC
     * generic extension, 128 bits by default.
     * @param vault
     * @return the generated session key
     * @throws Exception
     */
    public SecretKey generateSessionKey(Vault vault) throws Exception {
    	// Scans every generic extension of every policy rule. When several extensions match the
    	// OID string, the last one read wins. Example: a matching extension whose first integer is
    	// 256 gives a 256-bit length and a 32-byte request to the vault.
    	PKIPolicy policy = vault.getPolicy();
    	int sessionKeyLength = 128; // Default is 128 bits length.

    	int genericExtensionsRules = policy.getPolicyExtensions().numGenericExtensionsRules();

    	for(int jj = 0; jj < genericExtensionsRules; jj++){
    		GenericExtensionsRule genericExtensionsRule = policy.getPolicyExtensions().getGenericExtensionsRule(jj);

    		for(int kk = 0; kk < genericExtensionsRule.numGenericExtensions(); kk++) {

    			// The custom extension OID is compared as a plain string, and the length is the
    			// first integer of that extension's integer set.
    			if((genericExtensionsRule.getGenericExtension(kk).getCustomPolicyExtensionOID()).equals("1.2.840.113549.3.2"))
    				sessionKeyLength = genericExtensionsRule.getGenericExtension(kk).getIntegerSet().getIntegerSpecification(0);
    		}
    	}
   
    	// A new empty OID object is passed to the vault together with the length, and the same
    	// object is kept in sessionKeyOid.
    	sessionKeyOid = new ASN1ObjectIdentifier();
    	 
        // The vault takes a length in bytes, so 128 bits becomes 16. Integer division truncates a
        // length that is not a multiple of 8; for example, 60 bits gives 7 bytes.
        SecretKey skey = vault.generateSessionKey(sessionKeyLength / 8, sessionKeyOid);

		// The bit length, not the byte count, goes to setSessionKey, which turns 40, 64 and 128
		// into the stored RC2 values 160, 120 and 58.
		setSessionKey(skey, sessionKeyLength);

		return skey;   	
    	
    
    }

    
    /**
     * Initializes this object from an ASN1Object.
     */
   public void fromASN1Object(ASN1Object obj) throws ASN1Exception {
   		
   		// Parses without decrypting and without touching sessionKey. Afterwards the content holds
   		// the still-encrypted bytes, ready for decrypt().
   		if (obj == null) 
   			throw new ASN1Exception(
				"CMSEncryptedContentInfo.fromASN1Object() - Can't construct object from a null ASN1Object.");

   		// An object that is not a sequence throws ClassCastException rather than ASN1Exception.
   		ASN1Sequence seq = (ASN1Sequence)obj;

   		// With two components there is no encryptedContent, so cData below is null and CMSData
   		// receives null.
   		if(seq.getNumberOfComponents() < 2 || seq.getNumberOfComponents() > 3 ) {		    
		    		throw new ASN1Exception(
	                    "CMSEncryptedContentInfo.fromASN1Object() -" +
	                    "Wrong encoding. ASN1Object needs two or three elements");
	    }
   		

   		// ContentType
   		ASN1ObjectIdentifier contentOid = (ASN1ObjectIdentifier)seq.getComponent(0);
   		if(contentOid.equals(null))
   			throw new ASN1Exception("CMSEncryptedContentInfo::fromASN1Object()" +
   			"Contenttype never be null");

   		// The identifier keeps the encoded parameters, such as the IV or the RC2 sequence, which
   		// decrypt() later reads.
   		contentEncryptionAlgorithm = new AlgorithmIdentifier(seq.getComponent(1));
   		if(contentEncryptionAlgorithm.equals(null))
   			throw new ASN1Exception("CMSEncryptedContentInfo::fromASN1Object()" +
   			"ContentEncryptionAlgorithm never be null");

   		contentEncryptionAlgorithm.getAlgorithm();
   		ASN1Object cData = seq.getNumberOfComponents() > 2 ? seq.getComponent(2) : null;
   		
   		// Both data and encryptedData content types are accepted and both become CMSData; any
   		// other type is rejected.
   		if(contentOid.equals(OIDs.data)) {
   			content = new CMSData(cData);
   		}
   		else if(contentOid.equals(OIDs.encryptedData)) 
   			content = new CMSData(cData);
   		else
   			throw new ASN1Exception(
				"CMSEncryptedContentInfo.fromASN1Object() - Invalid content type.");
   		
   		
   }
   
   
    
	/**
    * Initializes this object from an ASN1Object and decrypts the content
    * using the given parameters.
    */
  public void fromASN1Object(ASN1Object obj,DesecureParams desecureParams) throws ASN1Exception {
  	
  		// Unlike the one-argument form, this parses, unwraps the session key through the vault in
  		// decryptData, and decrypts the content at once.
  		if (obj == null) 
  			throw new ASN1Exception(
				"CMSEncryptedContentInfo.fromASN1Object() - Can't construct object from a null ASN1Object.");
	
  		ASN1Sequence seq = (ASN1Sequence)obj;
  		

  		// ContentType
  		ASN1ObjectIdentifier contentOid = (ASN1ObjectIdentifier)seq.getComponent(0);
  		
  		contentEncryptionAlgorithm = new AlgorithmIdentifier(seq.getComponent(1));
  		ASN1ObjectIdentifier cea = contentEncryptionAlgorithm.getAlgorithm();
  		ASN1Object encodedParams = contentEncryptionAlgorithm.getParameters();
  		// calculateParams is called for its cipherName and parameter-spec choice. It also writes a
  		// fresh random IV into the identifier, which the next lines replace with the encoded
  		// parameters.
  		try {
  			// RC2's parameters are its version (effective bits) and IV, the others' their IV
  			if (encodedParams instanceof ASN1Sequence)
  				rc2EffectiveBits = ((ASN1Integer)encodedParams.getComponent(0)).getIntValue();
	    	calculateParams(cea);
	    	// decrypt with the encoded IV, not the fresh one calculateParams made
	    	contentEncryptionAlgorithm.setParameters(encodedParams);
	    	// The IV is component 1 of the RC2 sequence, or the bare OCTET STRING for 3DES and
	    	// AES.
	    	byte[] iv = ((ASN1OctetString)(encodedParams instanceof ASN1Sequence ? encodedParams.getComponent(1) : encodedParams)).getValue();
	    	// The spec is rebuilt with the encoded IV while keeping the effective key bits
	    	// calculateParams chose; decryptData reads this field.
	    	paramSpec = paramSpec instanceof RC2ParameterSpec ? new RC2ParameterSpec(((RC2ParameterSpec)paramSpec).getEffectiveKeyBits(), iv) : new IvParameterSpec(iv);
		} catch (CMSException e) {
	    	throw new ASN1Exception("CMSEncryptedContentInfo.toASN1Object()," +
	    							"failed to calculate params , "+e);
		}
  		
  		ASN1Object cData = seq.getComponent(2);
  		
  		// Only the data content type is decrypted here, so encryptedData, which the one-argument
  		// form accepts, is rejected.
  		if(contentOid.equals(OIDs.data)) {
  			content = new CMSData(cData);
  			
  				try {
  					if( !content.equals(null) && content.getContentInputStream() != null){
  						// Stream content is preferred over bytes, and decryptData replaces
  						// whichever one it reads with plaintext.
  						decryptData(content.getContentInputStream(),content,desecureParams);
  					}
  					else if( !content.equals(null)&& content.getContentBytes() != null) {
  						byte[] message = content.getContentBytes();
  						ByteArrayInputStream bArr = new ByteArrayInputStream(message);
						decryptData(bArr,content,desecureParams);
  					}  			  		
  				} catch (CoderException e) {
					throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Object()," +e);
				} catch (ASN1Exception e) {
					throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Object()," +e);
				} catch (CMSException e) {
					throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Object()," +e);
				}
  			
  		}
  		else
  			throw new ASN1Exception(
				"CMSEncryptedContentInfo.fromASN1Object() - Invalid content type.");
  		
  		
  }
    
    /**
     * Parses an InputStream and initializes this object with a CMSContentInfo object.
     *
     * @param stream InputStream the InputStream to parse.
     * @param desecureParams the decryption parameters.
     * @exception ASN1Exception
     */
  	public void fromASN1Stream(InputStream stream, DesecureParams desecureParams)throws ASN1Exception, CoderException {
	    if(!stream.markSupported()) {
		    stream = new BufferedInputStream(stream);
	    }
		// The default context expects an untagged SEQUENCE as the outer element.
		fromASN1Stream(stream, desecureParams,new ASNExtContext(ASN1.SEQUENCE));
	}
  	
  
  	/**
  	 * Parses an encrypted content info from a stream, obtains the session key
  	 * from the vault or the S/MIME key store if none is set, and streams the
  	 * decrypted content to the messaging callback.
	 *
	 *@param stream stream containing encrypted content
     *@param desecureParams decryption params
	 *@param context context of the encrypted stream
     *@exception ASN1Exception
     *@exception CoderException
     */
  	public void fromASN1Stream(InputStream stream, DesecureParams desecureParams,ASNExtContext context)throws ASN1Exception, CoderException {
		// Reads the structure element by element: the content type, the algorithm OID, and its
		// parameters. Once a session key is in hand, it reads the encrypted content and decrypts
		// it as that content is streamed to the callback.
		if (stream == null)
		throw new ASN1Exception(
		"CMSEncryptedContentInfo.fromASN1Stream() - Can't construct object from a null ImputStream.");
  	
	  	// The vault may be null, and then the S/MIME key store from desecureParams is used to
	  	// unwrap the key.
	  	Vault vault = desecureParams.retrieveVault();
  	       
	    ASN1IOUObject inStm = null;     
	    inStm = CMSUtils.readTaggedIOUObject(stream,context);
		ASN1IOUObject componentStm = inStm.getNextComponent();
		
		if(componentStm == null)
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ContentType expected");
		
		ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) componentStm.getValue();
		
		// endIOU closes each element before the next getNextComponent call on the outer sequence.
		componentStm.endIOU();
		componentStm = inStm.getNextComponent();
		
		if(componentStm == null)
			throw new ASN1Exception("CMEEncryptedContentInfo.fromASN1Stream() - ContentEncryptionAlgorithm expected");

		// Descends into the AlgorithmIdentifier to read its OID.
		componentStm = componentStm.getNextComponent();
		if(componentStm == null)
			throw new ASN1Exception("CMEEncryptedContentInfo.fromASN1Stream() - ContentEncryptionAlgorithm expected");
		
		ASN1ObjectIdentifier cea = (ASN1ObjectIdentifier)componentStm.getValue();
		// The identifier keeps NULL parameters. The real IV is used only to build aSpec and is not
		// stored back.
		contentEncryptionAlgorithm = new AlgorithmIdentifier(cea,new ASN1Null());
		componentStm.endIOU();

		componentStm = inStm.getNextComponent();

		if(componentStm == null)
			throw new ASN1Exception("CMEEncryptedContentInfo.fromASN1Stream() - ContentEncryptionAlgorithm parameters expected");

		byte[] iv = null;
		String cipherName = null;
		
		AlgorithmParameterSpec aSpec = null;
		
		// The two RC2 elements are accepted in either order: each read tries one type and, on
		// ClassCastException, takes the other. Example: INTEGER then OCTET STRING sets
		// rc2EffectiveBits on the first read and iv on the second.
		if(cea.equals(OIDs.rc2CBC) || cea.equals(OIDs.rc2ECB)) {
			
			if (cea.equals(OIDs.rc2CBC))
				cipherName = "RC2/CBC/PKCS5Padding";
			else
				cipherName = "RC2/ECB/PKCS5Padding";

			ASN1IOUObject rc2Stm = componentStm.getNextComponent();
			if (rc2Stm == null)
				throw new ASN1Exception(
					"CMEEncryptedContentInfo.fromASN1Stream() - IV expected");
			try {
			   iv = ((ASN1OctetString)rc2Stm.getValue()).getValue();
			} catch(ClassCastException cce) {
			   this.rc2EffectiveBits = ((ASN1Integer)rc2Stm.getValue()).getIntValue(); 
			} 

			rc2Stm = componentStm.getNextComponent();
			if (rc2Stm == null)
				throw new ASN1Exception(
					"CMEEncryptedContentInfo.fromASN1Stream() - RC2 Effective Bit Length expected");
			try {
			   this.rc2EffectiveBits = ((ASN1Integer)rc2Stm.getValue()).getIntValue();
			} catch(ClassCastException cce) {
			   iv = ((ASN1OctetString)rc2Stm.getValue()).getValue();
			} 

			// Same table as calculateParams: for example, an encoded 120 yields a 64-bit
			// RC2ParameterSpec.
			int actualKeyLength = 0;
		    
			if (rc2EffectiveBits == 160) 
				actualKeyLength = 40;
			else if (rc2EffectiveBits == 120) 
				actualKeyLength = 64;
			else if (rc2EffectiveBits == 58) 
				actualKeyLength = 128;
			else
				actualKeyLength = rc2EffectiveBits;
		    
				aSpec = new RC2ParameterSpec (actualKeyLength,iv);

			// Only the last RC2 element is closed here; the enclosing parameters element is closed
			// after the branch.
			rc2Stm.endIOU();
		}
		else if(cea.equals(OIDs.DES_EDE3_CBC) || cea.equals(OIDs.des3CBC)) {
			
			cipherName ="DES3/CBC/PKCS5Padding";
			// For 3DES and AES, the parameters element itself is the OCTET STRING IV.
			byte[]	params = ((ASN1OctetString)componentStm.getValue()).getValue();		    
			aSpec = new IvParameterSpec(params);
		}
		else if(cea.equals(OIDs.id_aes128_CBC) || cea.equals(OIDs.id_aes192_CBC)
    		|| cea.equals(OIDs.id_aes256_CBC)) {
			
			cipherName ="AES/CBC/PKCS5Padding";
			byte[]	params = ((ASN1OctetString)componentStm.getValue()).getValue();		    
			aSpec =new IvParameterSpec(params);
		}
		else
			throw new ASN1Exception("Expecting DES3 or RC2 in CBC mode");

		componentStm.endIOU();
		       
		// When no session key was set beforehand, the wrapped key bytes and recipient identifier
		// from setEncryptedKeyBytes are both required to recover one.
		if (sessionKey == null) {
			if (encryptedKeyBytes == null)
				throw new ASN1Exception(
					"CMSEncryptedContentInfo.fromASN1Stream() - "
						+ "a SecretKey or the relevant encrypted session key "
						+ "bytes must be specified.");

			if (issuerAndSerial == null)
				throw new ASN1Exception(
					"CMSEncryptedContentInfo.fromASN1Stream() - "
						+ "an IssuerAndSerialNumber must be provided to unwrap the session key "
						+ "for the recipient.");
	
	    		
			// A certificate with this usage is requested from the vault, and its private key
			// unwraps the session key.
			com.elvinex.jpkiplus.x509.extensions.KeyUsage keyUsage = new com.elvinex.jpkiplus.x509.extensions.KeyUsage();
			// keyEncipherment
			keyUsage.setField(2,true);
	
			try {
				X509Certificate encryptionCert = null;

		         // The vault is tried first; the S/MIME key store is used only when there is no
		         // vault.
		         if(vault != null) {
		               encryptionCert = vault.getCertificate(keyUsage);
		               sessionKey = vault.unwrapKey(encryptedKeyBytes, new ASN1ObjectIdentifier(), encryptionCert, contentEncryptionAlgorithm.getAlgorithm());
		         
		         }
		         else if(desecureParams.getSmimeKeyStore() != null) {
		        		encryptionCert = desecureParams.getSmimeKeyStore().getKeyEncryptionCertifcate();
		        		try {
		         			PrivateKey privateKey = desecureParams.getSmimeKeyStore().getCk().getPrivateKey();
		                	// Keys from the PKCS#11 provider are recognised by class name and
		                	// unwrapped through the provider's RSA key wrapper. Other keys decrypt
		                	// the wrapped bytes with a JCE Cipher named after the key's algorithm.
		                	if(privateKey.getClass().getName().equalsIgnoreCase("com.elvinex.pkcs11.provider.PKCS11_SecretKeySpec")){
	         	        		JCRYPTO_PKCS11_RSAKeyWrapper pa = new JCRYPTO_PKCS11_RSAKeyWrapper();
	         	        		sessionKey =  pa.unWrapKey(privateKey,encryptedKeyBytes,new ASN1ObjectIdentifier());
		                	}
		                	else{		                		
								Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm());
                       
								cipher.init(Cipher.DECRYPT_MODE, privateKey, prng.DefaultRandom);
		         			
								// The recovered raw bytes become a SecretKeySpec named after the
								// string form of the content algorithm OID.
								String algorithmAsString = OIDs.getStringFromOID(contentEncryptionAlgorithm.getAlgorithm());
		         				
		         				
								// keyOid must have been set through setKeyOID for this path, and
								// DSA keys are refused because they cannot decrypt.
								if(keyOid.getAlgorithm().equals(OIDs.dsa)) 
				   					throw new VaultException("SMIMEKeyStore.unwrapKey() - Cannot use DSA Keys for unwrapping.");
		         			
								byte[] des3 = cipher.doFinal(encryptedKeyBytes);
								sessionKey = new SecretKeySpec(des3,algorithmAsString); 
		                	}
						}
						catch(Exception e) {
							throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e);
						}
		         	
		         }
				
				 // If neither branch found a certificate, this raises an error. Whenever no key
				 // was recovered, the null check after this block reports the failure.
				 if(encryptionCert == null) {
					throw new ASN1Exception(
						"CMSEncryptedContentInfo.fromASN1Stream() - "
							+ "A decryption certificate could not be found for this user: "
							+ issuerAndSerial);
				 }
			} catch (VaultException e) {
				throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e) ;
			} catch (PKIProviderException e) {
				throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e) ;
			} catch (CertificateExpiredException e) {
				throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e) ;
			} catch (CertificateNotYetValidException e) {
				throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e) ;
			}
			catch(Exception e) {
					
			}
		}
		// Reached with a key that was either supplied up front or unwrapped above.
		if (sessionKey == null) { 
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - "
						+ "no valid session key specified for decryption.");
		}
		Cipher c = null;
		try {
			c = Cipher.getInstance(cipherName);
			c.init(Cipher.DECRYPT_MODE, sessionKey, aSpec);
					
			// The rest of the encoding is read as an implicitly tagged [0] OCTET STRING straight
			// from the stream. CipherInputStream decrypts it lazily as the callback reads.
			CMSContentInputStream cIS = 	new CMSContentInputStream(stream,
                                              new ASNExtContext(ASNExtContext.TAG_IMPLICIT, 0, ASN1.OCTET_STRING));
			CipherInputStream newIs = new CipherInputStream(cIS,c);
			// Only the data type creates new content; for other types the existing content is
			// kept, and null content is an error.
			if(contentType.equals(OIDs.data))
				content = new CMSData();
	    
			if (content == null) {
		    	throw new CoderException("ContentInfo.fromASN1Stream(InputStream is) - Could not parse " +
		    							 "content with unknown content-type " +
		   							 contentType.toString() + " using content factories.");
	    	}
	    	
			// The callback consumes the plaintext stream and writes to the caller's output stream,
			// and the message it returns is attached to the content.
			MessagingCallback callback = desecureParams.retrieveContentCallback();
			if (callback == null) {
			   throw new CoderException("The desecure parameters did not " +
          		"contain a messaging callback.");
			}
			//put back the internal message
	    	MessagingContent internalMessage = callback.streamContent(newIs,
                                                          desecureParams.retrieveContentOutputStream(),
                                                          this.content,
                                                          this.contentFactories);
	    	this.content.setInternalMessage(internalMessage);
		}
		catch(Exception e) {
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - "+
		    					"decrypt problem",e);
		}
    
    	// The outer sequence is closed only after the callback has consumed the encrypted content.
    	inStm.endIOU();
		
  }
  
	/**
     * Used to encrypt the content of the ContentInfo.
     *
     * @exception CMSException
     */
    public void encrypt() throws CMSException
    {
		// Encrypts the content bytes in memory. calculateParams draws a new IV and writes it into
		// the algorithm identifier, so the identifier must be encoded after this call to match the
		// ciphertext.
		Cipher	c = null;
	    AlgorithmIdentifier cea = null;
		if (sessionKey == null) 
		{
            throw new CMSException(
            "CMEEncryptedContentInfo.encrypt() - No session key has been specified.");
                
        }

		if (contentEncryptionAlgorithm == null)
		{
            throw new CMSException(
            "CMEEncryptedContentInfo.encrypt() - No content encryption algorithm " +
            "has been specified.");
		}

        try
        {
            cea = contentEncryptionAlgorithm;
			ASN1ObjectIdentifier oid = cea.getAlgorithm();
					
			byte[] cipherIV = new byte[8];
			SecureRandom rand = prng.DefaultRandom;
	
			rand.nextBytes(cipherIV);
			
			calculateParams(oid);
			
			byte dest[] = null;
			// Content with both non-empty bytes and a stream is refused, and stream-only content
			// is refused just below, because this method works only on bytes.
			if ((super.content.getContentBytes() != null) && 
					   (super.content.getContentBytes().length > 0) &&
					   (super.content.getContentInputStream() != null))
				throw new CMSException("content.getContentBytes()  !=null && content.getContentInputStream() !=null");
		   // When the bytes are null or empty and there is no stream, dest stays null, and
		   // Cipher.doFinal(null) throws IllegalArgumentException, surfacing as CMSException.
		   if ((super.content.getContentBytes() != null) && (super.content.getContentBytes().length > 0)){	
			   dest = super.content.getContentBytes();
           }
		   else if (super.content.getContentInputStream() != null) 
			   				throw new CMSException("CMSEncryptedContentInfo.encrypt(), does not have content bytes for encryption");
		 	
		   c = Cipher.getInstance(cipherName);
			c.init(Cipher.ENCRYPT_MODE,sessionKey,paramSpec);
			
			
			// PKCS5 padding adds between one byte and a full block. For example, 20 plaintext
			// bytes become 32 under AES or 24 under 3DES.
			byte[] nbuffer = c.doFinal(dest);
			if(nbuffer.length == 0 || nbuffer == null)
				  throw new CMSException("Their is no encrypted Data");
			//reset the content
			
			if ((super.content.getContentBytes() != null) && (super.content.getContentBytes().length > 0)){	
				// The ciphertext replaces the plaintext in the content; toASN1Object later writes
				// it as the [0] OCTET STRING.
				super.content.setContentBytes(nbuffer);
            }
			else if (super.content.getContentInputStream() != null) 
           				throw new CMSException("CMSEncryptedContentInfo.encrypt(), does not have content bytes for encryption.");
         
        }
        catch (Exception e)
        {
            throw new CMSException(
            "CMEEncryptedContentInfo.encrypt() - ",e);
        }
    }
    
    /**
     * Unwraps the session key from the vault and decrypts the given content in place.
     * @param locInputStream the encrypted source
     * @param mCon the holder for decrypted data
     * @param desecureParams for fetching the Vault
	 * @throws ASN1Exception
	 */
    private void decryptData(InputStream locInputStream,CMSContent mCon,DesecureParams desecureParams) throws ASN1Exception {
	    
		// Asks the vault for the key-encipherment certificate and unwraps encryptedKeyBytes,
		// replacing any session key already set. cipherName and paramSpec must already have been
		// set by calculateParams.
		KeyUsage keyUsage = new KeyUsage();
		// keyEncipherment
        	keyUsage.setField(2, true);

    	// desecureParams must carry a vault. popVaultCallback runs after the unwrap attempt,
    	// whether it succeeded or threw one of the caught exceptions.
    	Vault dVault= desecureParams.retrieveVault();

    	try {
			X509Certificate encryptionCert = dVault.getCertificate(keyUsage);
	           	
			if(encryptionCert == null) {
                throw new ASN1Exception(
					"CMSEncryptedContentInfo.fromASN1Stream() - "
						+ "A decryption certificate could not be found for this user: "
						+ issuerAndSerial);
             }           
             sessionKey =  dVault.unwrapKey(encryptedKeyBytes,new ASN1ObjectIdentifier(),encryptionCert,contentEncryptionAlgorithm.getAlgorithm());
    	}
    	catch(VaultException ve){
    		dVault.popVaultCallback();
    	 	throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",ve);
    	}
    	catch(PKIProviderException e){
    		dVault.popVaultCallback();
    		throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e);
    	}
		catch (CertificateExpiredException e) {
			dVault.popVaultCallback();
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e);
		}   	
		catch(CertificateNotYetValidException e){
	   		dVault.popVaultCallback();
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - ",e);
		}
		catch(Exception e){
		    
		}
        
		dVault.popVaultCallback();
		if (sessionKey == null) { 
			throw new ASN1Exception("CMSEncryptedContentInfo.fromASN1Stream() - "
						+ "no valid session key specified for decryption.");
        }
		Cipher	c = null;
	
		try{
			c = Cipher.getInstance(cipherName);
			c.init(Cipher.DECRYPT_MODE,sessionKey,paramSpec);
			
			// Fails only when the bytes are null or empty and the stream is null or reports
			// nothing available.
			if  (((mCon.getContentBytes() == null) || (mCon.getContentBytes().length == 0)) &&
					  ((mCon.getContentInputStream() == null) || mCon.getContentInputStream().available() <= 0))
					  					throw new CMSException("CMSEncryptedContentInfoInvalid ContentInfo:: neither _cmsData.getContentBytes() >0 nor _cmsData.getContentInputStream !=null");  		 
			
			byte dest[] = null;
			// Bytes take precedence over the stream when both are present.
			if (mCon.getContentBytes() != null) {
				dest = mCon.getContentBytes();
				dest = c.doFinal(dest);
				mCon.setContentBytes(dest);
			}
			else if(mCon.getContentInputStream() != null) {
					
				// The stream is read in one call sized by available(), and a short read counts as
				// failure. The stream must therefore report its full remaining length, as
				// ByteArrayInputStream does.
				dest = new byte[mCon.getContentInputStream().available()]; 
				
				if(dest.length == 0 || mCon.getContentInputStream().read(dest) < dest.length)
					throw new CMSException("CMSEncryptedContentInfo.decryptData()Cant able to read from stream");
			 	dest = c.doFinal(dest);
				// The stream is replaced with a ByteArrayInputStream over the decrypted bytes.
				InputStream iS = new ByteArrayInputStream(dest);
            	
				mCon.setContentInputStream(iS);
			}
				
		}
		catch(Exception e) {
			
			throw new ASN1Exception("CMSEncryptedContentInfo.decryptData(),"+e);
		}
	}
    
    /**
     * Encrypts the content and encodes this CMSEncryptedContentInfo to an output stream.
     *
     * @param os OutputStream the OutputStream to write to.
     * @exception ASN1Exception
     * @exception CoderException
     */
    public void toASN1Stream(OutputStream os) throws ASN1Exception, CoderException
    {
        // The default context writes an untagged SEQUENCE.
        toASN1Stream(os, new ASNExtContext(ASN1.SEQUENCE));
    }

	/**
     * Encrypts the content and encodes this CMSEncryptedContentInfo to an output
     * stream using the given context.
     */
    public void toASN1Stream(OutputStream os, ASNExtContext context)
		   throws ASN1Exception, CoderException
    {
        // Unlike encrypt(), this streams: plaintext from the content's stream or bytes passes
        // through a CipherInputStream into the [0] OCTET STRING, and the content's bytes are not
        // replaced.
        if (os == null)
			throw new ASN1Exception(
				"CMSEncryptedContentInfo.toASN1Stream() - Can't stream to a null OutputStream.");

		if (sessionKey == null) {
			throw new ASN1Exception(
            "CMSEncryptedContentInfo.toASN1Stream() - No session key has been specified.");
                
		}
        if (contentEncryptionAlgorithm == null)
		{
            throw new ASN1Exception(
            "CMSEncryptedContentInfo.toASN1Stream() - No content encryption algorithm " +
            "has been specified.");
		}
		
		try
        {
            ASN1ObjectIdentifier oid = contentEncryptionAlgorithm.getAlgorithm();
        	ASN1Object encryptedContent = null;
        	
        	/**
         	* Ensure that paramSpec is initialised correctly before streaming it out
        	*/
        	calculateParams(oid);
        
        	// calculateParams has just put a new random IV into contentEncryptionAlgorithm, which
        	// is written below, so the encoded IV matches the cipher initialised with paramSpec.
        	ASN1IOUObject asn1TbsObject = CMSUtils.writeTaggedIOUObject(
                                                        os,
                                                        context);
        	// The content type written is always data, whatever type the content object reports.
        	asn1TbsObject.addComponent(OIDs.data);
    	
        	asn1TbsObject.addComponent(contentEncryptionAlgorithm.toASN1Object());
        	// A content stream takes precedence over content bytes.
        	InputStream senderCIS = content.getContentInputStream();
        	if(senderCIS == null) {
        		if(content.getContentBytes() == null) {
        			throw new CMSException("The'r is no content for encryption");
               }
        		byte contentBytes[] = content.getContentBytes();
        		senderCIS = new ByteArrayInputStream(contentBytes,0,contentBytes.length);
        	}
           
        	//get the cipher instance based on the algorithm
           	Cipher c = Cipher.getInstance(cipherName);
			c.init(Cipher.ENCRYPT_MODE,sessionKey,paramSpec);
            
        	// Encryption happens as the OCTET STRING pulls data from this stream while it is
        	// written.
        	CipherInputStream contentCipherStream= new CipherInputStream(senderCIS,c);
        	//implicit tagging contextual tag,0,input stream ,Octet string,true
        	encryptedContent = new ASN1OctetString(contentCipherStream);
        	// Tagged [0] IMPLICIT and marked optional, as the encryptedContent field is declared.
        	encryptedContent.setImplicit(0);
        	encryptedContent.setOptional(true);
		
        	asn1TbsObject.addComponent(encryptedContent);
         	
        	// end details of encryptedContent
			asn1TbsObject.endIOU();
		
        }
        catch (Exception e)
        {
        	
            // Any failure, including cipher setup and stream errors, is rethrown as ASN1Exception
            // with the cause attached.
            throw new ASN1Exception(
            "CMSEncryptedContentInfo.encryptStream()",e);
        }
    }

    /**
     * Sets the content encryption algorithm.
     *
     * @see com.elvinex.jcrypto.pkcs.AlgorithmIdentifier 
     *
     * @param cea AlgorithmIdentifier the content encryption algorithm to be set.
     */
    public void setContentEncryptionAlgorithm(AlgorithmIdentifier cea) throws ASN1Exception
    {
        // The cached encoding embeds the algorithm, so it is dropped first. A new identifier
        // holding the caller's OID and parameter objects is stored, or null when cea is null.
        clearCachedEncoding();

		if (cea != null)
		{
			contentEncryptionAlgorithm = new AlgorithmIdentifier(
        	 cea.getAlgorithm(),
         	 cea.getParameters());
		}
		else
		{
			contentEncryptionAlgorithm = null;
		}

		return;		
    }

    /**
     * Sets the encrypted session key used to encrypt the content.
     *
     * @param skeyBytes the encrypted session key bytes.
     * @param issuerAndSerial the recipient's issuer and serial number.
     * @exception CMSException
     */
    public void setEncryptedKeyBytes(byte[] skeyBytes, IssuerAndSerialNumber issuerAndSerial) throws CMSException
    {
		// The key bytes are copied. issuerAndSerial may be null here, but fromASN1Stream then
		// refuses to unwrap.
		if (skeyBytes == null) {
			throw new CMSException(
            "CMSEncryptedContentInfo.setSessionKey() - Can't set null key bytes.");
                
		}

        encryptedKeyBytes = new byte[skeyBytes.length];
        java.lang.System.arraycopy(skeyBytes, 0, encryptedKeyBytes, 0, skeyBytes.length);
        this.issuerAndSerial = issuerAndSerial;
    
    }

	/**
     * Sets the key encryption Algorithm Identifier
     *
     */
	public void setKeyOID(AlgorithmIdentifier algId) {
		// Stored by reference and read on the S/MIME key-store unwrap path.
		this.keyOid = algId;
	}

    
    /**
     * Sets the symmetric key associated with this CMSEncryptedContentInfo (for contructing an
     * EnvelopedData object).
     *
     * @param skey the session key.
     * @param strength the RC2 effective bit length, if needed.
     * @exception CMSException
     */
    public void setSessionKey(SecretKey skey, int strength) throws CMSException
    {
		// strength is a key length in bits and is stored in the RC2 form that calculateParams
		// reverses: 40 becomes 160, 64 becomes 120, 128 becomes 58, and other values are kept, so
		// 256 stays 256.
		if (skey == null) {
			throw new CMSException(
            "CMSEncryptedContentInfo.setSessionKey() - Can't set a null Key."); 
                
		}

		sessionKey = skey;
		if(strength == 40)
			rc2EffectiveBits = 160;
		else if(strength == 64)
	  	 	rc2EffectiveBits = 120;
		else if(strength == 128)
			rc2EffectiveBits = 58;
		else
		  	rc2EffectiveBits = strength; 
    	// A strength of 0 passes through the else branch and is then replaced with 128, which
    	// calculateParams uses unchanged as 128 key bits.
    	if(strength ==0)
    		rc2EffectiveBits = 128;
    }
    
    /**
     * Generates the ASN1Object encoding for this CMSEncryptedContentInfo object.
     *
     * @return The ASN1Object from this object.
     * @exception ASN1Exception
     */
    public ASN1Object toASN1Object() throws ASN1Exception 
    {
        
        // The first call builds and caches the sequence, and later calls return it until
        // setContentEncryptionAlgorithm clears it. Content changes made after the first call
        // therefore do not appear.
        if (cachedEncoding == null)
        {
		    ASN1ObjectIdentifier contentType = null;
            ASN1Sequence seq = new ASN1Sequence();
		    // The content's own type is written here, unlike toASN1Stream, which always writes
		    // data.
		    contentType = content.getContentType();
		    seq.addComponent(contentType);
             
	        // The identifier is added as is, so its parameters are whatever encrypt() or parsing
	        // left there.
	        seq.addComponent(contentEncryptionAlgorithm);
	        
			contentEncryptionAlgorithm.getAlgorithm();
		 
			try {
	    	// The optional encryptedContent field is included only when the content bytes are
	    	// non-empty. Any exception while adding it is ignored.
	    	if(this.content.getContentBytes() != null && this.content.getContentBytes().length >0){
	        	ASN1Object encryptedContentBytes = new ASN1OctetString(this.content.getContentBytes());
	                		
            	encryptedContentBytes.setImplicit(0);
			 
            	encryptedContentBytes.setOptional(true);
            	seq.addComponent(encryptedContentBytes);
	         }
			}
			catch(Exception e) {
			}
	        
			try{
				if(content == null)
					throw new CMSException("CMSEncryptedContentUnfo.toASN1Object(),CMSContent is null");
				// Stream-backed content is refused because this form only encodes bytes already
				// encrypted in memory; the stream is still recorded in contentStream.
				contentStream = content.getContentInputStream();
			}
			catch(CMSException e){
				throw new ASN1Exception(e.getMessage());
			 }
	    	if(contentStream != null)     
	    	    				throw new ASN1Exception("CMSEncryptedContentInfo.toASN1Object()," +
	    	    				"content bytes  is not provided.");
			
				
            // Caching happens only after all checks pass, so a failed call leaves no partial
            // encoding behind.
            cachedEncoding = seq;
	    		}
	    
	
        return cachedEncoding;
    
	}


    /**
     * Clears off any cached encoding.
     *
     */
	private void clearCachedEncoding()
	{
		// Called by setContentEncryptionAlgorithm so the next toASN1Object rebuilds the encoding.
		cachedEncoding = null;
	}
	
}
