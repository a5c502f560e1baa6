/*
 * Static helpers for building and reading CMS structures. They cover DER tag peeking, raw-stream
 * readers for the [0] certificate set and [1] CRL set of a signed message, digest calculation over
 * byte arrays or through chained digest streams, and policy lookups on a Vault that choose digest,
 * signature and symmetric algorithms. The prepareEncapsulated* overloads assemble a CMSContentInfo
 * around signed or enveloped data, taking certificates, keys and recipients from a Vault, an
 * SMIMEKeyStore or a caller-built content object. getDigestStreams and updateDigestResults work as
 * a pair: the first wraps streams and returns CMSDigestInfo holders, and the second finalizes them
 * after all data has passed. Every method is static and keeps no state between calls.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUExplicitObject;
import com.elvinex.jcrypto.coders.ASN1IOUImplicitObject;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.ASN1Util;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.pkidevice.KeyProvider;
import com.elvinex.jpkiplus.pkidevice.PKIDevice;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.policies.PKIPolicy;
import com.elvinex.jpkiplus.policy.DefaultPolicyContext;
import com.elvinex.jpkiplus.policy.GenericExtensionsRule;
import com.elvinex.jpkiplus.policy.GenericSecurityServiceUsageRule;
import com.elvinex.jpkiplus.policy.XMLPolicyException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.jpkiplus.x509.utils.CertAndKey;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class CMSUtils
{
  /**
   * Public constants, each pairing a dotted OID string with the label passed as the second
   * constructor argument; the labels are used as written.
   */
  public static final ASN1ObjectIdentifier id_aa_mlExpandHistory = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.3","id-aa-mlExpandHistory");
  public static final ASN1ObjectIdentifier id_aa_equivalentLabels = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.9","id_aa_equivalentLabels");
  public static final ASN1ObjectIdentifier id_aa_msgSigDigest = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.5","id-aa-msgSigDigest");
  public static final ASN1ObjectIdentifier id_aa_smimeEncryptionKeyPreference = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.11","id_aa_smimeEncryptionKeyPreference");
  public static final ASN1ObjectIdentifier id_aa_smimeSigningCertificate = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12","id_aa_smimeSigningCertificate");
  public static final ASN1ObjectIdentifier id_counterSignature = new ASN1ObjectIdentifier("1.2.840.113549.1.9.6","id_counterSignature");
 /**
  * @param input the InputStream from which the DER coded integer is to be decoded
  * @return an int containing the tagged value that was in the stream
  * @throws ASN1Exception
  */
  public static int derCoder_getTaggedValue(InputStream input) throws com.elvinex.jcrypto.asn1.ASN1Exception
  {
    // Reads and consumes the identifier octets of the next element and returns only the tag
    // number, dropping the class and constructed bits, so 0xA3 and 0x83 both give 3. End of
    // stream, or a first byte with bit 0x80 clear (for example 0x30), raises ASN1Exception.
    int taggedValue=0;
    
    byte[] taggedValueBytes = new byte[1];
   
    try
    {
      int bytesRead=input.read(taggedValueBytes);
      
      if (bytesRead != 1)
        throw new com.elvinex.jcrypto.asn1.ASN1Exception("CMSUtils::getDERTaggedValue(InputStream, ByteArray) - could not read tag bytes");
      
      if ((taggedValueBytes[0] & 0x80) == 0)
        throw new com.elvinex.jcrypto.asn1.ASN1Exception("CMSUtils::getDERTaggedValue(InputStream, ByteArray) - not context specific");
     
      else
	    if ((taggedValueBytes[0] & 0x1f) ==0x1f)
        {
          // Low five bits all set mean the tag number follows in base-128 bytes, with the high bit
          // marking continuation: 0xBF 0x81 0x05 yields 1 after the first pass, then (1 << 7) + 5
          // = 133.
          taggedValue=0;
		  do
          {
            if (input.read(taggedValueBytes) != 1)
              throw new com.elvinex.jcrypto.asn1.ASN1Exception("CMSUtils::getDERTaggedValue(InputStream, ByteArray) - could not read tag bytes");
			
            taggedValue = ((taggedValue << 7) + (taggedValueBytes[0] & 0x7f));
		  }while ((taggedValueBytes[0] & 0x80) != 0);	
	    }
        else
 	     taggedValue = taggedValueBytes[0] & 0x1f;
   }
    catch (IOException e)
    {
      // Stream failures are reported as ASN1Exception so callers handle a single exception type.
      throw new com.elvinex.jcrypto.asn1.ASN1Exception(e);
    }
   return taggedValue;
}


  /**
   * 
   * @param instr the InputStream from which the DER tag is to be decoded
   * @return true if DER is context specific
   * @throws ASN1Exception
   */
  public static boolean derCoder_isContextSpecific(InputStream instr) throws com.elvinex.jcrypto.asn1.ASN1Exception
  {
    int nextTag = 0;

    // Peeking depends on mark/reset to leave the stream position unchanged, so a stream without
    // mark support is rejected rather than read.
    if (!instr.markSupported())
      throw new com.elvinex.jcrypto.asn1.ASN1Exception("CMSUtils::derCoder_isContextSpecific(InputStream in) - can't read ahead in the stream");
    else
    {
      try
      {
        instr.mark(1);
        nextTag = instr.read();
        instr.reset();
      }
      catch (IOException e)
      {
        throw new com.elvinex.jcrypto.asn1.ASN1Exception(e);
      }
    }
    // A value of -1 (end of stream) gives false; otherwise only bit 0x80 of the first identifier
    // byte is tested, so any byte with that bit set, such as 0xA0, counts as context specific.
    return (nextTag != -1 && (nextTag & 0x80) != 0);
  }


 /**
  * @param input the InputStream from which the DER value is to be peeked
  * @return an integer reflecting the integer value
  * */
 
  public static int derCoder_peekAtTaggedValue(InputStream input) throws com.elvinex.jcrypto.asn1.ASN1Exception
{
    int returnValue = 0;
	
    try
    {
      int buffer_length = 80;

      // The 80-byte mark limit must cover all tag octets that derCoder_getTaggedValue consumes; if
      // the stream has no mark support, reset throws IOException, which is rethrown as
      // ASN1Exception.
      input.mark(buffer_length);

      try
      {
        returnValue = derCoder_getTaggedValue(input);
      }
      catch (com.elvinex.jcrypto.asn1.ASN1Exception e)
      {
        // Reset happens before the rethrow as well, so a failed peek also leaves the stream where
        // it was.
        input.reset();
        throw e;
      }
      input.reset();
    }
    catch (IOException e)
    {
      throw new com.elvinex.jcrypto.asn1.ASN1Exception(e);
    }

    return returnValue;
  }
 
/**
 * 
 * @param data
 *  @return The digest information for the data
 */
  
 
  public static com.elvinex.messaging.cms.CMSDigestInfo digest(byte[] data, com.elvinex.jcrypto.pkcs.AlgorithmIdentifier alg) throws CoderException, ASN1Exception
  {
    java.security.MessageDigest messageDigest = null;

    try
    {
      // The algorithm OID is turned into a JCA name through OIDs.getStringFromOID; a name the
      // installed providers do not know ends as CoderException.
      messageDigest = java.security.MessageDigest.getInstance(com.elvinex.jcrypto.utils.OIDs.getStringFromOID(alg.getAlgorithm()));
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new CoderException(e);
    }
						   
    // The whole array goes through one update, and digest() then returns the hash and resets the
    // MessageDigest.
    messageDigest.update(data);

     CMSDigestInfo digestInfo = new CMSDigestInfo();
    
     digestInfo.setDigestAlgorithm(alg);

    digestInfo.setDigest(messageDigest.digest());
    
    return digestInfo;
  }

  
 /**
  * 
  * @param data
  * @param algorithmIdentifiers
  * @return A Vector of digests for the data
  */

 public static Vector digest(byte[] data, Vector algorithmIdentifiers) throws CoderException, ASN1Exception
  {
    // A null or empty algorithm list gives null rather than an empty Vector; otherwise the result
    // holds one CMSDigestInfo per AlgorithmIdentifier, in the same order.
    Vector result = null;

    if (algorithmIdentifiers != null)
    {
      if (algorithmIdentifiers.size() > 0)
        result = new Vector();

      for (int i = 0; i < algorithmIdentifiers.size(); ++i)
      {
        result.addElement(digest(data, (com.elvinex.jcrypto.pkcs.AlgorithmIdentifier) algorithmIdentifiers.elementAt(i)));
      }
    }
    return result;
  }
 /**
 * 
 * @param data1
 * @param data2
 * @return true if the two objects are equal
 */
 
public static boolean equals(Object data1, Object data2)
  {
	// Null-tolerant comparison: two nulls are equal, exactly one null is unequal, and otherwise
	// data1.equals(data2) decides.
	boolean returnval = true;
    if ((data1 != null && data2 == null) || (data1 == null && data2 != null))
      returnval = false;
    else
    if (data1 != null && data2 != null)
      returnval = data1.equals(data2);
  return returnval;
  }

  

/**
 * @return the matching certificate from the cert chain
 */

public static JCRYPTO_X509Certificate findCertificate(CMSSignerIdentifier signerIdentifier, CertificateChain certChain) throws CMSException
  {
    JCRYPTO_X509Certificate certificate= null;

    // getSetState chooses how the signer is identified: 0 means nothing is set, 1 means issuer and
    // serial number, 2 means subject key identifier; any other value throws.
    switch (signerIdentifier.getSetState())
    {
      case 0 :
      throw new CMSException("Signer Identifier is not set");

      case 1 :
      // With issuer-and-serial identification, a null chain gives null instead of an exception,
      // and a non-null chain gives whatever getCertificate returns.
      if (certChain != null)
        return certChain.getCertificate(signerIdentifier.getIssuerAndSerialNumber());
      else
        certificate = null;
      break;

      case 2 :
      if (certChain != null)
      {
        JCRYPTO_X509Certificate[] singleCertificate = certChain.getCertificates();

        // Linear scan comparing subject key identifiers; if no certificate matches, the same "not
        // set" message as case 0 is thrown.
        for (int i = 0; i < certChain.getNumberOfCerts(); i++)
        {
          if (singleCertificate[i].getSubjectKeyIdentifier().equals(signerIdentifier.getSubjectKeyIdentifier()))
            return singleCertificate[i];
        }
        throw new CMSException("Signer Identifier is not set");
      }
      else
        throw new CMSException("CMSUtils::findCertificate(),CertChain is null");

      default :
      throw new CMSException("Signer Identifier in unknown state");
    }
    return certificate;
  }

 /**
  * @param initialCert
  * @param vault
  * @return the CertificateChain object
  * @throws CMSException
  */
 
 public static CertificateChain getCertificateChainForCertificate(X509Certificate initialCert, Vault vault) throws CMSException
  {
    CertificateChain certificates = null;

    // Without a primary key provider the method returns null immediately, before the
    // one-certificate fallback below can apply.
    KeyProvider keyProvider = vault.primaryKeyProvider();

    if (keyProvider == null)
      return null;

    try
    {
      /* if the primary provider has no key for the certificate, try the secondary one */
     PrivateKey pkey= keyProvider.getPrivateKeyForCert(initialCert);
     // The secondary provider is consulted only when the primary has no private key for the
     // certificate; if the secondary also has none, certificates stays null and the fallback below
     // applies.
     if(pkey==null)
     {
       keyProvider = vault.secondaryKeyProvider();
       pkey=keyProvider.getPrivateKeyForCert(initialCert);
       if(pkey!= null)
       {
        
         certificates=keyProvider.getCertChainForCert(pkey, initialCert); 
       }
     }
     else
      certificates=keyProvider.getCertChainForCert(pkey, initialCert);
    }
    catch (PKIProviderException e)
    {
      throw new CMSException(e);
    }
    if (certificates == null)
    {
      // Fallback chain holding just the starting certificate; the cast requires initialCert to be
      // a JCRYPTO_X509Certificate.
      certificates = new CertificateChain();
      certificates.addCertificate((JCRYPTO_X509Certificate) initialCert);
    }
    return certificates;
  }


/**
 * @param unsignedAttributes unsigned attributes strip out all but the countersignatures
 * @return a CMSSignerInfos object
 * @throws CMSException
 */
 public static CMSSignerInfos getCounterSignatures(Attributes unsignedAttributes) throws CMSException, ASN1Exception
  {
    CMSSignerInfos returnVal = null;

    if (unsignedAttributes != null)
    {
      // Types and values are parallel enumerations advanced in step; their counts must match,
      // which is checked inside the loop and again after it.
      Enumeration types = unsignedAttributes.getAttributeTypes();

      Enumeration values = unsignedAttributes.getAttributeTypeValues();

      while (types.hasMoreElements())
      {
        if (!values.hasMoreElements())
          throw new CMSException("CMSUtils.getCounterSignatures(Attributes attributes) - unsigned attributes mismatch between types and values");

        ASN1ObjectIdentifier type = (ASN1ObjectIdentifier) types.nextElement();

        ASN1Object value = (ASN1Object) values.nextElement();

        // Only counter-signature attributes are kept, each value parsed into a CMSSignerInfo; the
        // result stays null when there are none.
        if (type.equals(com.elvinex.jcrypto.utils.OIDs.counterSignature))
        {
          if (returnVal == null)
            returnVal = new CMSSignerInfos();

          returnVal.addSignerInfo(new CMSSignerInfo(value));
        }
      }

      if (values.hasMoreElements())
        throw new CMSException("CMSUtils.getCounterSignatures(Attributes attributes) - unsigned attributes mismatch between types and values");
    }
    return returnVal;
  }

/**
 * @param encrypt true to look up an encryption algorithm, false for a decryption algorithm
 * @param vault Vault object
 * @return the first matching symmetric algorithm OID from the policy
 * @exception java.security.NoSuchAlgorithmException if the policy holds no suitable OIDs
 */

 

  public static String getDefaultSymmetricAlgorithm(boolean encrypt, Vault vault) throws java.security.NoSuchAlgorithmException
  {
    GenericSecurityServiceUsageRule SSURule = null;

    String localpolicy = null;

    try
    {
      // Rules are looked up with a DefaultPolicyContext, so no caller-specific context affects the
      // choice.
      SSURule = vault.getPolicy().getSecurityServiceUsageRules().getGenericSecurityServiceUsageRule(new DefaultPolicyContext());

      // The rule text is kept only to go into the exception message if no OID is found.
      localpolicy = SSURule.getConfidentialityServiceUsageRule().toString();

      // Decryption prefers the decryption list and falls back to the encryption list when that
      // list is empty; encryption uses only the encryption list. With decryption list [A] and
      // encryption list [B], encrypt=false gives A and encrypt=true gives B; if both lists are
      // empty, the method throws.
      if (!encrypt && (SSURule.getConfidentialityServiceUsageRule().numDecryptionAlgorithmOIDs() > 0))
        return SSURule.getConfidentialityServiceUsageRule().getDecryptionAlgorithmOID(0);
      else
      if ((encrypt) || (!encrypt && SSURule.getConfidentialityServiceUsageRule().numDecryptionAlgorithmOIDs() == 0))
      {
        if (SSURule.getConfidentialityServiceUsageRule().numEncryptionAlgorithmOIDs() > 0)
          return SSURule.getConfidentialityServiceUsageRule().getEncryptionAlgorithmOID(0);
      }
    }
    catch (XMLPolicyException e)
    {
    }

    // No symmetric encryption/decryption OIDs in Policy
    // So throw NoSuchAlgorithmException

    throw new java.security.NoSuchAlgorithmException("No Symmetric Encryption/Decryption OIDs in Policy \n{" + localpolicy + "}");
  }

  /**
   * Maps the exact, case-sensitive names "SHA1" and "MD5" to AlgorithmIdentifiers built from the
   * matching OIDs; any other name, such as "SHA-1", throws CMSException. getDigestString performs
   * the reverse mapping.
   */
  public static AlgorithmIdentifier getDigestAlgorithm(String algorithmName) throws CMSException, ASN1Exception
  {
    AlgorithmIdentifier result = null;

    if (algorithmName.equals("SHA1"))
      result = new AlgorithmIdentifier(com.elvinex.jcrypto.utils.OIDs.sha1);
    else
    if (algorithmName.equals("MD5"))
      result = new AlgorithmIdentifier(com.elvinex.jcrypto.utils.OIDs.md5);
    else
      throw new CMSException("Digest algorithm not recognised");

    return result;
  }
/**
   * 
   * @param input
   * @param output
   * @param digests
   * @throws ASN1Exception
   * @throws CoderException
   */
  
  public static Vector getDigestStreams(InputStream input, OutputStream output, Vector digests) throws com.elvinex.jcrypto.asn1.ASN1Exception, CoderException
  {
    // A null digest list gives null, while an empty list gives an empty Vector, which differs from
    // digest(byte[], Vector).
    Vector results = null;

    if (digests != null)
    {
      results = new Vector();

      // Each algorithm wraps the stream built by the previous one, so data read from or written to
      // the outermost wrapper passes through every MessageDigest.
      InputStream inputStream = input;

      OutputStream outputStream = output;

      for (int i = 0; i < digests.size(); ++i)
      {
        try
        {
          AlgorithmIdentifier digest = (AlgorithmIdentifier) digests.elementAt(i);

          if (input != null)
          {
            // Input and output get separate MessageDigest instances even for the same algorithm,
            // so their results stay independent.
            MessageDigest messageDigest = MessageDigest.getInstance(CMSUtils.getDigestString(digest.getAlgorithm()));

            inputStream = new DigestInputStream(inputStream, messageDigest);

            CMSDigestInfo inputDigest = new CMSDigestInfo();

            inputDigest.setInputStream(inputStream);

            inputDigest.setDigestAlgorithm(digest);

            // Insertion at index 0 puts the outermost wrapper first. For [sha1, md5] on input
            // only, the result is [md5 info, sha1 info], and element 0 holds
            // DigestInputStream(md5, DigestInputStream(sha1, input)), which is the stream the
            // caller must read. With both streams given, each algorithm's output holder sits
            // before its input holder.
            results.insertElementAt(inputDigest, 0);
          }

          if (output != null)
          {
            MessageDigest messageDigest = MessageDigest.getInstance(CMSUtils.getDigestString(digest.getAlgorithm()));

            outputStream = new DigestOutputStream(outputStream, messageDigest);

            CMSDigestInfo outputDigest = new CMSDigestInfo();

            outputDigest.setOutputStream(outputStream);

            outputDigest.setDigestAlgorithm(digest);

            results.insertElementAt(outputDigest, 0);
          }
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
          // An OID that getDigestString does not accept arrives as CMSException and leaves as
          // CoderException, as does an unknown JCA name; other failures, such as a list element
          // that is not an AlgorithmIdentifier, leave as ASN1Exception.
          throw new CoderException(e);
        }
        catch (CMSException e)
        {
		  throw new CoderException(e);
        }
	   catch (Exception e2)
        {
          throw new com.elvinex.jcrypto.asn1.ASN1Exception(e2);
        }
      }
    }
    return results;
  }

  
/**
 * @param algorithmIdentifier the ASN OID of the digest algorithm
  * @return the algorithm identifier in string form
 * @exception CMSException For unknown digest algorithm OID
 */
  public static String getDigestString(ASN1ObjectIdentifier algorithmIdentifier) throws CMSException
  {
    String digestName = null;

    // Only SHA-1 and MD5 OIDs are accepted, and the names returned are the same strings
    // getDigestAlgorithm takes as input.
    if (algorithmIdentifier.equals(com.elvinex.jcrypto.utils.OIDs.sha1))
      digestName = new String("SHA1");
    else
    if (algorithmIdentifier.equals(com.elvinex.jcrypto.utils.OIDs.md5))
      digestName = new String("MD5");
    else
      throw new CMSException("Digest algorithm not recognised");

    return digestName;
  }
   
/**
 * @param vault
* @return Digest Algorithm identifier
 */
 
 public static com.elvinex.jcrypto.pkcs.AlgorithmIdentifier getPolicyDigestAlg(Vault vault) throws CMSException
  {
    com.elvinex.jcrypto.pkcs.AlgorithmIdentifier digestAlg = null;

    try
    {
      // Selects the vault certificate matching key-usage bits 0 and 1, reads the signature
      // algorithm the vault reports for it, and derives the digest from that algorithm.
      KeyUsage keyUsage = new KeyUsage();

      keyUsage.setField(0, true);

      keyUsage.setField(1, true);

      ASN1ObjectIdentifier algOID = vault.getSignatureAlgorithm(vault.getCertificate(keyUsage));

      // sha1WithRSA and dsaWithSha1 both map to SHA-1, md5WithRSA maps to MD5, and any other OID
      // throws.
      if (algOID.equals(com.elvinex.jcrypto.utils.OIDs.sha_1WithRSAEncryption) || algOID.equals(com.elvinex.jcrypto.utils.OIDs.dsaWithSha1))
      {
        digestAlg = AlgorithmIdentifier.sha1;
      }
      else
      if (algOID.equals(com.elvinex.jcrypto.utils.OIDs.md5WithRSAEncryption))
      {
        digestAlg = AlgorithmIdentifier.md5;
      }
      else
        throw new CMSException("Policy has unknown digest algorithm");
    }
    catch (CMSException e)
    {
      // CMSException passes through unchanged so the policy message is kept; every other failure
      // is wrapped.
      throw e;
    }
    catch (Exception e)
    {
      throw new CMSException(e);
    }
    return digestAlg;
  }

/**
 * @param vault
 * @return the Signature ALgorithm identifier
 * @throws CMSException if policy has unknown signature algorithm
 */

 public static com.elvinex.jcrypto.pkcs.AlgorithmIdentifier getPolicySignatureAlg(Vault vault) throws CMSException
  {
    com.elvinex.jcrypto.pkcs.AlgorithmIdentifier signatureAlg = null;

    try
    {
      KeyUsage keyUsage = new KeyUsage();

      keyUsage.setField(0, true);

      keyUsage.setField(1, true);

      ASN1ObjectIdentifier algOID = vault.getSignatureAlgorithm(vault.getCertificate(keyUsage));

      // Both RSA signature variants map to plain rsaEncryption, because the digest is chosen
      // separately by getPolicyDigestAlg; DSA gets an explicit NULL parameter.
      if (algOID.equals(com.elvinex.jcrypto.utils.OIDs.sha_1WithRSAEncryption) || algOID.equals(com.elvinex.jcrypto.utils.OIDs.md5WithRSAEncryption))
      {
        signatureAlg = AlgorithmIdentifier.rsaEncryption;
      }
      else
      if (algOID.equals(com.elvinex.jcrypto.utils.OIDs.dsaWithSha1))
        signatureAlg = new AlgorithmIdentifier(com.elvinex.jcrypto.utils.OIDs.dsa, new ASN1Null());
      else
        throw new CMSException("Policy has unknown signature algorithm");
    }
    catch (CMSException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CMSException(e);
    }
    return signatureAlg;
  } // com.elvinex.jcrypto.pkcs.AlgorithmIdentifier getPolicySignatureAlg()


/**
 * @return the S/MIME capabilities sequence, or null if it could not be built
 */
 
 
public static ASN1Object getSMIMECapabilityAttributes()
  {
    ASN1Object returnObject = null;

    try
    {
      // Each capability is its own SEQUENCE holding an algorithm OID and an optional integer
      // parameter, appended to the outer sequence in a fixed order: DES_EDE3_CBC, rc2CBC/128,
      // rc2CBC/64, desCBC, rc2CBC/40, sha_1WithRSAEncryption, md5WithRSAEncryption.
      ASN1Sequence sequence = new ASN1Sequence();

      ASN1Sequence des3Capability = new ASN1Sequence();

      des3Capability.addComponent(OIDs.DES_EDE3_CBC);

      sequence.addComponent(des3Capability);

      ASN1Sequence rc2With128Capability = new ASN1Sequence();

      rc2With128Capability.addComponent(OIDs.rc2CBC);

      // The integer is the parameter of the rc2CBC entry; the three rc2CBC entries differ only in
      // this value (128, 64, 40).
      rc2With128Capability.addComponent(new ASN1Integer(128));

      sequence.addComponent(rc2With128Capability);

      ASN1Sequence rc2With64Capability = new ASN1Sequence();

      rc2With64Capability.addComponent(OIDs.rc2CBC);

      rc2With64Capability.addComponent(new ASN1Integer(64));

      sequence.addComponent(rc2With64Capability);

      ASN1Sequence desCapability = new ASN1Sequence();

      desCapability.addComponent(OIDs.desCBC);

      sequence.addComponent(desCapability);

      ASN1Sequence rc2With40Capability = new ASN1Sequence();

      rc2With40Capability.addComponent(OIDs.rc2CBC);

      rc2With40Capability.addComponent(new ASN1Integer(40));

      sequence.addComponent(rc2With40Capability);

      ASN1Sequence sha1WithRSACapability = new ASN1Sequence();

      sha1WithRSACapability.addComponent(OIDs.sha_1WithRSAEncryption);

      sequence.addComponent(sha1WithRSACapability);

      ASN1Sequence md5WithRSACapability = new ASN1Sequence();

      md5WithRSACapability.addComponent(OIDs.md5WithRSAEncryption);

      sequence.addComponent(md5WithRSACapability);

      returnObject = sequence;
    }
    catch (Exception e)
    {
      // Any failure while building the sequence gives null instead of an exception; the signing
      // paths cast the result to ASN1Sequence and attach whatever comes back.
      returnObject = null;
    }
    return returnObject;

  }


/**
     * @param inputStream the input stream from which the data to be encrypted is to be read
     * @param vault the vault that holds the data used in the encryption process
 * @param envelopedData a CMSEnvelopedData object with the appropriate fields set
 * @return A new /initialised ContentInfo object
     * @exception CMSException
     */
   
    
   public static CMSContentInfo prepareEncapsulatedEnvelopedData(InputStream inputStream, Vault vault, CMSEnvelopedData envelopedData) throws CMSException
    {
      CMSContentInfo contentInfo = null;

      // Defaults used when neither the policy nor the supplied algorithm parameters say otherwise:
      // a 128-bit key and a parameter value of 58.
      int keySize = 128;

      int r2kLength = 58;

      ASN1ObjectIdentifier sessionKeyContentEncrytionOID = null;

      try
      {
        // The enveloped data must arrive without content bytes or a stream; the caller's stream is
        // attached here, so the content comes only from inputStream.
        if (envelopedData == null)
          throw new CMSException("CMS::encrypt() - envelopedData was null");

        if (envelopedData.hasContentBytes())
          throw new CMSException("CMS::encrypt() - Do not provide content bytes in the CMSEnvelopedData");

        if (envelopedData.hasContentInputStream())
          throw new CMSException("CMS::encrypt() - Do not provide an input stream in the CMSEnvelopedData");

        envelopedData.setContentInputStream(inputStream);

        CMSEncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
    
        com.elvinex.jcrypto.pkcs.AlgorithmIdentifier sessionSymAlgID = encryptedContentInfo.getContentEncryptionAlgorithm();
        
        AlgorithmIdentifier initSessionSymAlgID = null;

        // With no content-encryption algorithm set, the policy extensions decide the key size.
        // Each extension whose OID equals either listed string overwrites keySize with the first
        // integer in its set, so the last match wins. A fresh ASN1ObjectIdentifier is passed to
        // generateSessionKey further down.
        if (sessionSymAlgID == null)
        {
          sessionKeyContentEncrytionOID = new ASN1ObjectIdentifier();

          PKIPolicy policy = vault.getPolicy();

  	      int nr_genExtRules = policy.getPolicyExtensions().numGenericExtensionsRules();
      
          for (int i = 0; i < nr_genExtRules; i++)
          {
            GenericExtensionsRule genExtRule = policy.getPolicyExtensions().getGenericExtensionsRule(i);

            for (int j = 0; j < genExtRule.numGenericExtensions(); j++)
            {
            String genExtOID = genExtRule.getGenericExtension(j).getCustomPolicyExtensionOID();
            
            if (genExtOID.equals("1.2.840.113549.3.2") || genExtOID.equals("1.2.840.113549.3.3"))
            {
               keySize = genExtRule.getGenericExtension(j).getIntegerSet().getIntegerSpecification(0);
            }
         
            } // j
          } // i
        }
        else
        {
          // With an algorithm supplied, only the two listed OIDs let its parameters change the key
          // size; any other OID keeps the 128-bit default.
          sessionKeyContentEncrytionOID = sessionSymAlgID.getAlgorithm();

          if (sessionKeyContentEncrytionOID.toString().equals("1.2.840.113549.3.2") || sessionKeyContentEncrytionOID.toString().equals("1.2.840.113549.3.3"))
          {
            // NULL parameters are replaced by the integer keySize, which is still 128 at this
            // point.
            if (sessionSymAlgID.getParameters() instanceof ASN1Null)
              sessionSymAlgID.setParameters(new ASN1Integer(keySize));
            else
            if (sessionSymAlgID.getParameters() != null)
            {
              ASN1Integer msgV10R2kLength = null;

              // Non-NULL parameters must be an ASN1Sequence; the integer is taken from the first
              // component, or from the second when the first is not an ASN1Integer.
              ASN1Sequence asn1Sequence = (ASN1Sequence) sessionSymAlgID.getParameters();
 
              try
              {
                msgV10R2kLength = (ASN1Integer) asn1Sequence.getComponent(0);
              }
              catch (ClassCastException e)
              {
               // otherwise the length is the second component
                msgV10R2kLength = (ASN1Integer) asn1Sequence.getComponent(1);
              }
              catch (Exception e)
              {
                throw new CMSException("CMSUtils.PrepareEncapsulatedEnvelopedData()", e);
              }
              r2kLength = msgV10R2kLength.getIntValue();

              // Parameter value to key size: 160 gives 40, 120 gives 64, 58 gives 128, and any
              // other value is used as the size itself, so 256 gives 256.
              if (r2kLength == 160)
                keySize = 40;
              else if (r2kLength == 120)
                keySize = 64;

              else if (r2kLength == 58)
                keySize = 128;

              else
                keySize = r2kLength;
            }
          } // if 3.2 or 3.3
        } // keyAlg not null

         
        if (vault.getPolicy().getPolicyExtensions() == null) 
                vault.getCurrentCallback().notifyWarning((PKIDevice)vault.getDeviceList().elementAt(1),51000,"No policy extensions present in policy. "); 

        // The vault receives the size in bytes: 128 bits asks for 16 bytes, and 40 bits for 5.
        SecretKey sessionKey = vault.generateSessionKey(keySize/8,sessionKeyContentEncrytionOID);
    
        // The stored content-encryption algorithm carries NULL parameters and the OID handed to
        // generateSessionKey, whatever parameters were supplied.
        initSessionSymAlgID = new AlgorithmIdentifier(sessionKeyContentEncrytionOID, new ASN1Null());

        encryptedContentInfo = envelopedData.getEncryptedContentInfo();
        
        encryptedContentInfo.setContentEncryptionAlgorithm(initSessionSymAlgID);
        
        encryptedContentInfo.setSessionKey(sessionKey, keySize);

        envelopedData.setEncryptedContentInfo(encryptedContentInfo);
        
        CMSRecipientInfos recipients = envelopedData.getRecipientInfos();

 	  
        // envelope session key using key transport
        CMSRecipientInfos recipientRecipients = new CMSRecipientInfos();
   
        // Each existing entry must be a CMSKeyTransRecipientInfo and is wrapped in place with a
        // null certificate argument, then moved to a new CMSRecipientInfos that replaces the
        // original; a cast or wrap failure ends in the outer catch as CMSException.
        for (int i = 0; i < recipients.numRecipientInfos(); i++)
        {
          CMSKeyTransRecipientInfo recipientInfo = (CMSKeyTransRecipientInfo) recipients.getRecipientInfo(i);
			
		 recipientInfo.wrapKey(null, sessionKey);
   
         recipientRecipients.addRecipientInfo(recipientInfo);
		}
        envelopedData.setRecipientInfos(recipientRecipients);

        contentInfo = new CMSContentInfo(envelopedData);
      }
      catch(Exception e)
      {
        throw new CMSException(e);
      }
      return contentInfo;
    }

 /**
 * @param inputStream
 * @param vault
 * @param recipientList
 * @throws CMSException
 */
 

public static CMSContentInfo prepareEncapsulatedEnvelopedData(InputStream inputStream, Vault vault, Vector recipientList) throws CMSException
  {
    CMSEnvelopedData envelopedData = null;  // return value

    // The null checks sit outside the try, so their messages reach the caller without the wrapping
    // prefix.
    if (vault == null)
      throw new CMSException("STATIC CMSException.encrypt() cannot be passed a null Vault.");

    if (inputStream == null)
      throw new CMSException("STATIC CMSException.encrypt() cannot be passed a null InputStream.");

    try
    {
      // A non-null recipientList belongs to the caller and is modified: the vault's own encryption
      // certificate is appended to it below.
      if (recipientList == null)
        recipientList = new Vector();
        
       CertificateChain certChain = new CertificateChain();

      // Two masks are used: bits 0 and 1 select the signing certificate, and bit 2 selects the
      // encryption certificate.
      KeyUsage keyUsage = new KeyUsage();

      keyUsage.setField(0, true);
   
      keyUsage.setField(1, true);

      KeyUsage ku = new KeyUsage();

      ku.setField(2, true);

      JCRYPTO_X509Certificate signingCert = null;

      JCRYPTO_X509Certificate encryptcert = null;
 
      // A failure to find the signing certificate or its chain is ignored; the message is then
      // built without those originator certificates.
      try
      {
		signingCert = (JCRYPTO_X509Certificate)vault.getCertificate(keyUsage); 
      
	   certChain.addCertificateChain(getCertificateChainForCertificate(signingCert, vault));
      }
      catch(Exception e)
	  {}
      
       try
	   {
         encryptcert = (JCRYPTO_X509Certificate) vault.getCertificate(ku);
       }
       catch (Exception e)
       {}

       // The encryption certificate's chain is added only when a signing certificate was found and
       // its issuer and serial number differ, so a shared certificate is not listed twice.
       if (signingCert != null && 
            !signingCert.getIssuerAndSerialNumber().equals(encryptcert.getIssuerAndSerialNumber()))
       {
         certChain.addCertificateChain(getCertificateChainForCertificate(encryptcert,vault));
       }

       // The vault's encryption certificate becomes an extra recipient, so the session key is also
       // wrapped for it.
       if (encryptcert != null)
         recipientList.addElement(encryptcert);

  	 CMSOriginatorInfo originatorInfo = null;
     
   // Originator info is attached only when at least one certificate was collected; otherwise it
   // stays null.
   if(certChain.getNumberOfCerts()!=0)
   {	
   originatorInfo = new CMSOriginatorInfo();
   originatorInfo.setCertificates(certChain);
   }
   // generate a session key
   // get policy limits 

    PKIPolicy policy = vault.getPolicy();

	// Same policy scan as the other overload: 128 bits by default, and the last matching
	// extension's first integer wins.
	int keySize = 128;

   // check policy to see if choice of content encryption algorithm is allowed

   int nr_genExtRules = policy.getPolicyExtensions().numGenericExtensionsRules();

   if (policy.getPolicyExtensions() == null) 
        vault.getCurrentCallback().notifyWarning((PKIDevice)vault.getDeviceList().elementAt(1),51000,"No policy extensions present in policy. "); 
       
   
   for (int i = 0; i < nr_genExtRules; i++)
   {
		GenericExtensionsRule genExtRule = policy.getPolicyExtensions().getGenericExtensionsRule(i);

        for (int j = 0; j < genExtRule.numGenericExtensions(); j++)
        {
           String genExtOID = genExtRule.getGenericExtension(j).getCustomPolicyExtensionOID();

           if (genExtOID.equals("1.2.840.113549.3.2") || genExtOID.equals("1.2.840.113549.3.3"))
             keySize = genExtRule.getGenericExtension(j).getIntegerSet().getIntegerSpecification(0);
		}
    } // policy entries
           
    ASN1ObjectIdentifier sessionKeyContentEncrytionOID = new ASN1ObjectIdentifier();
 
    // keySize/8 bytes are requested, for example 16 for the 128-bit default.
    SecretKey sessionKey = vault.generateSessionKey(keySize/8,sessionKeyContentEncrytionOID);
    
	   AlgorithmIdentifier initSessionSymAlgID = new AlgorithmIdentifier(sessionKeyContentEncrytionOID, new ASN1Null());

        CMSData data = new CMSData(inputStream);

        CMSEncryptedContentInfo encryptedContentInfo = new CMSEncryptedContentInfo();
        
	  encryptedContentInfo.setContent(data);
	  
        encryptedContentInfo.setSessionKey(sessionKey, keySize);

        encryptedContentInfo.setContentEncryptionAlgorithm(initSessionSymAlgID);
        
        CMSRecipientInfos recipientInfos = new CMSRecipientInfos();          

        // envelope session key using key transport
	  for (int i = 0; i < recipientList.size(); i++)
		{
           // Each recipient gets a new key-transport entry; a wrap failure is sent as a warning
           // with code 0 to the device at index 1 of the vault's device list and that recipient is
           // skipped, so the result can have fewer recipients than the list, even none.
           CMSKeyTransRecipientInfo recipientInfo = new CMSKeyTransRecipientInfo();
		  try
		  {
            recipientInfo.wrapKey((JCRYPTO_X509Certificate)recipientList.elementAt(i),sessionKey);
            
		  recipientInfos.addRecipientInfo(recipientInfo);
         }
		  catch(CMSException e)
		  {
		vault.getCurrentCallback().notifyWarning((PKIDevice)vault.getDeviceList().elementAt(1),0, e.getMessage());
		  }			
		}    
        envelopedData = new CMSEnvelopedData();
        
        envelopedData.setOriginatorInfo(originatorInfo);
      
        envelopedData.setEncryptedContentInfo(encryptedContentInfo);
        
        envelopedData.setRecipientInfos(recipientInfos);

        return new CMSContentInfo(envelopedData);
      }
      catch(Exception e)
      {
        // Every failure inside the try, including casts of list elements that are not
        // JCRYPTO_X509Certificate, comes out as CMSException with this prefix.
        throw new CMSException("STATIC CMSEnvelopedData.encrypt() - ", e);
      }
   }

  /**
   * 
   * @param inputStream
   * @param keyStore
   * @throws CMSException
   *
   */
  
  public static CMSContentInfo prepareEncapsulatedEnvelopedData(InputStream inputStream, SMIMEKeyStore keyStore) throws CMSException
  {
    CMSEnvelopedData envelopedData = null;  // return value

    if (keyStore == null)
      throw new CMSException("STATIC CMSException.encrypt() cannot be passed a null Keystore.");


    if (inputStream == null)
      throw new CMSException("STATIC CMSException.encrypt() cannot be passed a null InputStream.");

    try
    {
      CertificateChain certChain = new CertificateChain();
      
      // The signing certificate is always among the originator certificates; the key-encryption
      // certificate is added only when its issuer and serial number differ.
      JCRYPTO_X509Certificate signingCert = (JCRYPTO_X509Certificate)keyStore.getSigningCertificate();
      
      CertificateChain signingCertChain = new CertificateChain();
      
      signingCertChain.addCertificate(signingCert);
      
	  certChain.addCertificateChain(signingCertChain);	
	   
	   JCRYPTO_X509Certificate encryptcert = (JCRYPTO_X509Certificate) keyStore.getKeyEncryptionCertifcate();
   
	   CertificateChain encryptcertchain = new CertificateChain(encryptcert); 
	 
         if (!signingCert.getIssuerAndSerialNumber().equals(encryptcert.getIssuerAndSerialNumber()))
         {
           certChain.addCertificateChain(encryptcertchain);
         }
   
 
  	 CMSOriginatorInfo originatorInfo = null;
   
   // Unlike the Vault overload, originator info is always set here, since the chain holds at least
   // the signing certificate.
   originatorInfo = new CMSOriginatorInfo();
   originatorInfo.setCertificates(certChain);
   
  
    int keySize = 0 ;
	SecretKey sessionKey = null;   
    ASN1ObjectIdentifier sessionKeyContentEncrytionOID =  new ASN1ObjectIdentifier();
    // The key comes ready-made from the key store, and its size in bits is derived from the
    // encoded length: 16 bytes give 128.
    sessionKey = keyStore.getSessionKey();
    keySize = sessionKey.getEncoded().length * 8;
    // The algorithm OID also comes from the key store, with NULL parameters.
    AlgorithmIdentifier initSessionSymAlgID = new AlgorithmIdentifier(keyStore.getContentEncrytionOID(), new ASN1Null());
       CMSData data = new CMSData(inputStream);

        CMSEncryptedContentInfo encryptedContentInfo = new CMSEncryptedContentInfo();
        
	  encryptedContentInfo.setContent(data);
	  
        encryptedContentInfo.setSessionKey(sessionKey, keySize);

        encryptedContentInfo.setContentEncryptionAlgorithm(initSessionSymAlgID);
        
        CMSRecipientInfos recipientInfos = new CMSRecipientInfos();          

		Vector vectOfCerts = null;
	  if(keyStore.getHashTable()!=null)
			keyStore.getHashTable();
		
	  // Recipient certificates come only from the key store's list; with an empty list the method
	  // ends in the outer catch and throws CMSException.
	  if(keyStore.getVectOfCerts().size() > 0)
			vectOfCerts = keyStore.getVectOfCerts();		
	  else
		vectOfCerts = null;
	 
	   for (int i = 0; i < vectOfCerts.size(); i++)
		{
           // Wrap failures are dropped without any warning here, unlike the Vault overload.
           CMSKeyTransRecipientInfo recipientInfo = new CMSKeyTransRecipientInfo();
		  try
		  {
     	  recipientInfo.wrapKey((JCRYPTO_X509Certificate)vectOfCerts.elementAt(i),sessionKey);
            
		  recipientInfos.addRecipientInfo(recipientInfo);
         }
		  catch(CMSException e)
		  {
		
		  }
		
		}   
	
        envelopedData = new CMSEnvelopedData();
        
        envelopedData.setOriginatorInfo(originatorInfo);
      
        envelopedData.setEncryptedContentInfo(encryptedContentInfo);
        
        envelopedData.setRecipientInfos(recipientInfos);

        return new CMSContentInfo(envelopedData);
      }
      catch(Exception e)
      {
        throw new CMSException("STATIC CMSEnvelopedData.encrypt() - ", e);
      }
   }

 
/**
 * @param inputStream
 * @param vault
 * @param crls
 * @throws CMSException
 */
 
 public static CMSContentInfo prepareEncapsulatedSignedData(InputStream inputStream, Vault vault, CRLs crls) throws CMSException
  {
    CMSContentInfo contentInfo = null;

    // The null vault check comes before the try, so this message is not wrapped.
    if (vault == null)
      throw new CMSException("CMS::sign() - vault was null");

    try
    {
      CMSData data = new CMSData(inputStream);
      CMSSignedData signedData = null;
      // Certificates and the signer info come from the vault first; the CRLs and the encapsulated
      // content are attached afterwards.
      signedData = CMSUtils.buildSignedData(vault);
      signedData.setCRLs(crls);
      signedData.setEncapsulatedContent(data);
      contentInfo = new CMSContentInfo(signedData);
    }
    catch (com.elvinex.jcrypto.asn1.ASN1Exception e)
    {
      // Each checked failure type, and any other exception, is rethrown as CMSException wrapping
      // the cause.
      throw new CMSException(e);
    }
    catch (VaultException ve)
    {
      throw new CMSException(ve);
    }
    catch (PKIProviderException pe)
    {
      throw new CMSException(pe);
    }
    catch (CertificateExpiredException cee)
    {
      throw new CMSException(cee);
    }
    catch (CertificateNotYetValidException cnyve)
    {
      throw new CMSException(cnyve);
    }
    catch (Exception e)
    {
      throw new CMSException(e);
    }
    return contentInfo;
  }


/**
 * @param inputStream
 * @param signedData
 * @throws CMSException
 */
 
 public static CMSContentInfo prepareEncapsulatedSignedData(InputStream inputStream, CMSSignedData signedData) throws CMSException
  {
    CMSContentInfo contentInfo = null;

    try
    {
      // The signed data must arrive without content bytes or a stream; inputStream supplies the
      // content.
      if (signedData == null)
        throw new CMSException("CMS.sign() - signedData was null");

      if (signedData.hasContentBytes())
        throw new CMSException("CMS.sign() - Do not provide content bytes in the CMSSignedData");

      if (signedData.hasContentInputStream())
        throw new CMSException("CMS.sign() - Do not provide an input stream in the CMSSignedData");

      // An existing encapsulated content object is reused with the new stream; otherwise a CMSData
      // is created from it.
      if (!signedData.hasEncapsulatedContent())
        signedData.setEncapsulatedContent(new CMSData(inputStream));
      else
        signedData.retrieveEncapsulatedContent().setContentInputStream(inputStream);

      // Certificates are pulled from the signer infos' vaults only when the signed data has none
      // and signer infos exist.
      if ((signedData.numCertificates() < 1) && (signedData.retrieveSignerInfos() != null))
        signedData.addCertificates(signedData.retrieveSignerInfos().getCertificatesFromVaults());

      signedData.getSignerInfos();

      contentInfo = new CMSContentInfo(signedData);
    }
    catch(Exception e)
    {
      throw new CMSException(e);
    }
    return contentInfo;

  }


/**
 * @param inputStream
 * @param keyStore
 * @param crls
 * @return the content info, or null if it could not be built
 */
 
 	public static CMSContentInfo prepareEncapsulatedSignedData(InputStream inputStream, SMIMEKeyStore keyStore, CRLs crls)
	{
		// Every failure is printed and reported as a null return instead of an exception, so
		// callers must check for null.
		CMSSignedData cmssigneddata = null;
		
		try
		{
			CMSData cmsdata = new CMSData(inputStream);
			cmssigneddata = new CMSSignedData();
			KeyUsage keyusage = new KeyUsage();
			keyusage.setField(0, true);
			keyusage.setField(1, true);
			CertAndKey ck = keyStore.getCk();
			JCRYPTO_X509Certificate signercert = null;
			// A signer certificate is taken only when the key store's certificate-and-key pair
			// exists and match() is true; otherwise signercert stays null, the issuer-and-serial
			// lookup below fails, and the method returns null.
			if(ck != null && ck.match())
				signercert = (JCRYPTO_X509Certificate)ck.getCertificate();
			cmssigneddata.addCertificates(new CertificateChain(signercert));
			cmssigneddata.setCRLs(crls);
			CMSSignerInfo cmssignerinfo = new CMSSignerInfo(keyStore);
			// The capability list becomes a signed attribute, and the signer is identified by
			// issuer and serial number.
			ASN1Sequence attributes = (ASN1Sequence)CMSUtils.getSMIMECapabilityAttributes();
			cmssignerinfo.addSignedAttribute(com.elvinex.jcrypto.utils.OIDs.smimeCapabilities, attributes);
			CMSSignerIdentifier signerid = new CMSSignerIdentifier();
			signerid.setIssuerAndSerialNumber(signercert.getIssuerAndSerialNumber());
			cmssignerinfo.setSignerIdentifier(signerid);
			cmssigneddata.addSignerInfo(cmssignerinfo);
			cmssigneddata.setEncapsulatedContent(cmsdata);
			return new CMSContentInfo(cmssigneddata);
		}	
		catch(Exception e)
		{
                    e.printStackTrace();
			return null;
		}
		
	}

 
/**
 * @param vault
 * @return Signed Data
 * @throws Exception
 */
  
  private static CMSSignedData buildSignedData(Vault vault) throws Exception
  {
    CMSSignedData signedData = new CMSSignedData();

    
    KeyUsage keyUsage = new KeyUsage();

    keyUsage.setField(0, true);

    keyUsage.setField(1, true);

    // The signing certificate matches key-usage bits 0 and 1, and its chain comes from the vault's
    // key providers.
    JCRYPTO_X509Certificate signingCert = (JCRYPTO_X509Certificate) vault.getCertificate(keyUsage);

    CertificateChain signingCertChain =  getCertificateChainForCertificate(signingCert,vault);
    
   
    // add key unwrapping cert if different
    KeyUsage keyUsage2 = new KeyUsage();

    keyUsage2.setField(2, true);

    JCRYPTO_X509Certificate encryptcert = (JCRYPTO_X509Certificate)vault.getCertificate(keyUsage2);
    
          // The encryption certificate's chain is appended only when it differs from the signing
          // certificate by issuer and serial number.
          if (!signingCert.getIssuerAndSerialNumber().equals(encryptcert.getIssuerAndSerialNumber()))
          {
            signingCertChain.addCertificateChain(getCertificateChainForCertificate(encryptcert,vault));
          }
    
	  signedData.addCertificates(signingCertChain);	

	  CMSSignerInfo signerInfo = new CMSSignerInfo(vault);
 
    // Add signed attribute microsoft outlook express compatibility
      if (encryptcert != null)
      {
        // The encryption certificate's issuer and serial number go in as a signed attribute under
        // OIDs.msOutlookExpressEncCertID.
        signerInfo.addSignedAttribute(OIDs.msOutlookExpressEncCertID, encryptcert.getIssuerAndSerialNumber().toASN1Object());
      }
    // End of outlook
 
  // Add signed attribute S/MIME capabilities
    ASN1Object smimeCapabilities = CMSUtils.getSMIMECapabilityAttributes();

    // The capabilities sequence is attached as a signed attribute as well.
    signerInfo.addSignedAttribute(OIDs.smimeCapabilities, (ASN1Sequence)smimeCapabilities);

	signedData.addSignerInfo(signerInfo);

    return signedData;
  }

 
	/**
	 * 
	 * @param inputStream
	 * @throws CMSException
	 */
	
  public static CRLs readCRLsFromRawStream(InputStream inputStream) throws CMSException
{
    CRLs crls = null;

    try
    {
      // Peeking needs mark/reset, so a stream without it is wrapped in a BufferedInputStream,
      // which is read from then on.
      if (!inputStream.markSupported())
        inputStream =  new BufferedInputStream(inputStream);

      inputStream.mark(1);

      byte groupTag = (byte) inputStream.read();

      inputStream.reset();

      // Only a group tag with bit 0x80 set and tag number 1, such as 0xA1, is parsed; anything
      // else, such as 0xA0, leaves the stream unread and returns null.
      if ( ((groupTag & 0x80) == 0x80) && (groupTag & 0x1f) == 0x01)
      {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

       boolean eocDetected = false;

        // After the group tag the next two bytes are peeked; if the second is 0x31, both are
        // consumed and eocDetected is set, so two end-of-contents bytes are read after the last
        // CRL.
        inputStream.read(); // group tag
        inputStream.mark(2);

        inputStream.read();
        byte nextChar = (byte) inputStream.read();
        inputStream.reset();
        if (nextChar == 0x31)
        {
          inputStream.read();
          inputStream.read();
          eocDetected = true;
        }
        int groupLength = 0;
        try
        {
          // A length that getLength rejects with IllegalStateException is treated the same way, as
          // a group closed by end-of-contents bytes.
          groupLength = ASN1Util.getLength(inputStream);
    
        } catch (IllegalStateException e)
        {
          groupLength = 0;
          eocDetected = true;
        }
  	  boolean interationFlag = false;
        crls = new CRLs();
        while (interationFlag == false)
        {
          // Each pass copies one CRL into the buffer: its tag byte, then as many bytes as the
          // decoded length plus getLengthOfLength, both measured by peeking under mark/reset.
          output.write(inputStream.read()); // CRL tag

          inputStream.mark(10);

          int lengthOfLength = ASN1Util.getLengthOfLength(inputStream);

          inputStream.reset();

          inputStream.mark(10);

          groupLength = ASN1Util.getLength(inputStream);

          inputStream.reset();

          groupLength += lengthOfLength;

          for (int i = 0; i < groupLength; i++)
            output.write(inputStream.read());

          JCRYPTO_X509CRL crl = new JCRYPTO_X509CRL();

          // The buffered bytes are decoded as one CRL and the buffer is cleared for the next.
          crl.fromDER(output.toByteArray());

          crls.addCRL(crl);

          output.reset();

          inputStream.mark(1);

          byte nextTag = (byte) inputStream.read();

          nextTag = (byte) (nextTag & 0xff);

          // The loop continues while the next byte is 0x30; any other byte ends it and is left
          // unread in the stream.
          if (nextTag != 0x30)
            interationFlag = true;

          inputStream.reset();
        }
        if (eocDetected == true)
        {
          // These two bytes are consumed and discarded only in the end-of-contents case.
          inputStream.read(); // eoc 00
          inputStream.read(); // eoc 00
        }
      }
    }
    catch (Exception e)
    {
      throw new CMSException(e);
    }
    return crls;
  }

	/**
	 * 
	 * @param inputStream
	 * @throws CMSException
	 */
	
public static CertificateChain readCertificatesFromRawStream(InputStream inputStream) throws CMSException
  {
    CertificateChain certificates = null;

    try
    {
      // Unlike the CRL reader, this method does not wrap the stream, so the caller must supply one
      // that supports mark.
      inputStream.mark(1);

      byte groupTag = (byte) inputStream.read();

      inputStream.reset();

      // Only a group tag with bit 0x80 set and tag number 0, such as 0xA0, is parsed; otherwise
      // the method returns null with the stream unchanged.
      if ( ((groupTag & 0x80) == 0x80) && (groupTag & 0x1f) == 0x00)
      {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The group's own tag and length bytes are copied too, so CertificateChain.fromDER
        // receives the whole set, header included.
        output.write(inputStream.read()); // SET OF Certificates tag

        boolean eocDetected = false;

        inputStream.mark(10);
       
        int lengthOfLength = 0;

        try
        {
          // When getLengthOfLength throws IllegalStateException, the group is treated as
          // indefinite length: one length byte is copied now, and two trailing end-of-contents
          // bytes are copied after the last certificate.
          lengthOfLength = ASN1Util.getLengthOfLength(inputStream);
        }
        catch (IllegalStateException e)
        {
          lengthOfLength = 0;

          eocDetected = true;
        }

        inputStream.reset();

        if (eocDetected == true)
        {
          output.write(inputStream.read()); // length-of length
        }
        else
        {
          for (int i = 0; i < lengthOfLength; i++)
            output.write(inputStream.read());
        }

        boolean interationFlag = false;

        while (interationFlag == false)
        {
          // Each pass copies one certificate, tag plus the length octets and contents counted by
          // the two peeks, and continues while the next byte is 0x30.
          output.write(inputStream.read()); // cert tag

          inputStream.mark(10);

          lengthOfLength = ASN1Util.getLengthOfLength(inputStream);

          inputStream.reset();

          inputStream.mark(10);

          int length = ASN1Util.getLength(inputStream);

          inputStream.reset();

          length += lengthOfLength;

          for (int i = 0; i < length; i++)
          {
            output.write(inputStream.read());
          }

          inputStream.mark(1);

          byte nextTag = (byte) inputStream.read();

          nextTag = (byte) (nextTag & 0xff);
          
         if (nextTag != 0x30)
            interationFlag = true;

          inputStream.reset();
        }

        if (eocDetected == true)
        {
          output.write(inputStream.read()); // write first 00 of eoc
          output.write(inputStream.read()); // write second 00 of eoc
        }
        byte[] derCertificates = output.toByteArray();

        certificates = new CertificateChain();

        // All collected bytes are decoded in a single fromDER call.
        certificates.fromDER(derCertificates);
      }
    }
    catch (Exception e)
    {
      throw new CMSException(e);
    }
    return certificates;
  }

 
/**
 * @param inputStream
 * @param context
 * @throws CoderException
 */
  
  public static com.elvinex.jcrypto.coders.ASN1IOUObject readTaggedIOUObject(InputStream inputStream, ASNExtContext context) throws CoderException
  {
    com.elvinex.jcrypto.coders.ASN1IOUObject iouObject = null;

    // Explicit context builds an explicit wrapper, implicit context passes the inner tag, and any
    // other context reads the stream as an untagged object.
    if (context.isExplicit())
      iouObject = new ASN1IOUExplicitObject(inputStream);
    else
    if (context.isImplicit())
      iouObject = new ASN1IOUImplicitObject(inputStream, context.innerTag());
    else
      iouObject = new ASN1IOUObject(inputStream);

    return iouObject;
  }

  
  
/**
 * 
 * @param asn1Object
 * @param context
 * @return an ASN1 unencoded object
 * @throws CoderException
 */

  public static com.elvinex.jcrypto.asn1.ASN1Object readTaggedObject(com.elvinex.jcrypto.asn1.ASN1Object asn1Object, ASNExtContext context) throws CoderException
  {
    com.elvinex.jcrypto.asn1.ASN1Object returnVal = null;

    // Explicit tagging is decoded with decodeExplicit, implicit with decodeImplicit using the
    // inner tag, and otherwise the argument itself is used.
    if (context.isExplicit())
    {
      returnVal = DERCoder.decodeExplicit(asn1Object);
    }
    else
    if (context.isImplicit())
    {
      returnVal = DERCoder.decodeImplicit(asn1Object,context.innerTag());
    }
    else
    {
      returnVal = asn1Object;
    }
    // removeTag is applied to whatever is returned, which in the untagged case is the caller's own
    // object.
    returnVal.removeTag();
    return returnVal;
  }

 
/**
 * Copies every attribute whose type differs from attrOid, dropping all occurrences of that type.
 * Null input, or a result with nothing left, gives null; a set holding only counter-signatures,
 * with attrOid set to the counter-signature OID, returns null.
 */
public static Attributes removeAttribute
  (
  com.elvinex.jcrypto.pkcs.Attributes unsignedAttributes,
  ASN1ObjectIdentifier attrOid
  )
  throws CMSException, ASN1Exception
{
  com.elvinex.jcrypto.pkcs.Attributes result = null;

  if (unsignedAttributes != null)
  {
    result = new com.elvinex.jcrypto.pkcs.Attributes();

    Enumeration types = unsignedAttributes.getAttributeTypes();
    Enumeration values = unsignedAttributes.getAttributeTypeValues();

    while (types.hasMoreElements())
    {
      // Types and values are walked in step; a count mismatch in either direction throws.
      if (!values.hasMoreElements())
      {
	throw new CMSException
          ("CMSUtils.removeCounterSignatures"
           + "(Attributes unsignedAttributes) - "
           + "unsigned attributes mismatch between types and values"
          );
      }

      ASN1ObjectIdentifier type = (ASN1ObjectIdentifier) types.nextElement();
      ASN1Object value = (ASN1Object) values.nextElement();

      if (!type.equals(attrOid))
        result.addAttribute(type, value);
    }

    if (values.hasMoreElements())
    {
      throw new CMSException
        ("CMSUtils.removeCounterSignatures(Attributes unsignedAttributes)"
            + " - unsigned attributes mismatch between types and values"
        );
    }

    if (result.getNumberAttributes() <= 0)
      result = null;
  }
  return result;
}

 /**
 * 
 * @param attributes
 * @return a text-based representation of the attribute types and values
 */
 
  public static String toString(Attributes attributes)
 {
   // Writes each type and then its value on separate CRLF-terminated lines, and stops when either
   // enumeration runs out.
   String result  = new String();
   Enumeration attributeTypes =  attributes.getAttributeTypes();
   Enumeration attributeTypeValues = attributes.getAttributeTypeValues();
   while (attributeTypes.hasMoreElements() && attributeTypeValues.hasMoreElements() )
   {
	ASN1ObjectIdentifier type = (ASN1ObjectIdentifier) attributeTypes.nextElement();
	ASN1Object value= (ASN1Object)attributeTypeValues.nextElement();
	result+=type.toString()+"\r\n";
	result += value.toString()+"\r\n";

  }
	return result;
 }

 /**
  * @param digests
  * @throws CMSException
  * @throws ASN1Exception
  * @throws CoderException
  */
  
  public static void updateDigestResults(Vector digests) throws CMSException, ASN1Exception, CoderException
  {
    // Call this once, after all data has passed through the streams from getDigestStreams: each
    // digest() call finalizes and resets its MessageDigest. A holder with both an input and an
    // output stream is rejected, and the streams must be DigestInputStream or DigestOutputStream
    // or the casts fail.
    for (int i = 0; i < digests.size(); ++i)
    {
      CMSDigestInfo digestInfo = (CMSDigestInfo) digests.elementAt(i);

      if ((digestInfo.getInputStream() != null) && (digestInfo.getOutputStream() != null))
        throw new CMSException("CMSUtils::getDigestResults(Vector digests) - can't return digest of both input and output streams at the same time!");

      DigestInputStream digestInputStream = (DigestInputStream) digestInfo.getInputStream();

      if (digestInputStream != null)
        digestInfo.setDigest(digestInputStream.getMessageDigest().digest());

      DigestOutputStream digestOutputStream = (DigestOutputStream) digestInfo.getOutputStream();
    
      if (digestOutputStream != null)
      {
		    digestInfo.setDigest(digestOutputStream.getMessageDigest().digest());
      }
    }
  }
 
/**
 * 
 * @param attributes original attributes return by the same method
 * @param oidValue type as a object identifier 
 * @param asn1ObjectValue - value as a ASN1 object
 * @return a copy of the attributes with the given type replaced by the new value
 * @throws ASN1Exception
 */
 
  public static Attributes updateSignedAttributes(Attributes attributes, ASN1ObjectIdentifier oidValue, ASN1Object asn1ObjectValue) throws ASN1Exception
  {
   Attributes attributesCopy = null;
   // 1. Get rid of old attribute(s). So take a copy
   attributes.toASN1Object();
   // Types and values are advanced together, and a value is skipped whenever its type is being
   // replaced. Every occurrence of oidValue is removed and one new entry is appended at the end:
   // [A, B, A] with oidValue A becomes [B, A'].
   Enumeration types = attributes.getAttributeTypes();
   Enumeration values = attributes.getAttributeTypeValues();
 
   attributesCopy = new com.elvinex.jcrypto.pkcs.Attributes();    
   
      while (types.hasMoreElements())
      {
	     ASN1ObjectIdentifier objid = (ASN1ObjectIdentifier) types.nextElement();		 
         if(!objid.equals(oidValue))
          {
            attributesCopy.addAttribute(objid,(ASN1Object) values.nextElement());
          }
          else
          {
            values.nextElement();		 
          }
     }
     // 2. Install single new attribute
      attributesCopy.addAttribute(oidValue,asn1ObjectValue);
    return attributesCopy;
   }

/**
 * Counterpart of readTaggedIOUObject for output, but the arguments differ per case: explicit takes
 * the inner tag and the tagged value, implicit only the tagged value, and the untagged case only
 * the inner tag.
 */
public static ASN1IOUObject writeTaggedIOUObject
  (
  OutputStream output,
  ASNExtContext context
  ) throws CoderException
{
  ASN1IOUObject iouObject = null;

  if (context.isExplicit())
  {
    iouObject = new ASN1IOUExplicitObject(output,
        context.innerTag(),
        context.taggedValue()
    );
  }
  else if (context.isImplicit())
  {
    iouObject = new ASN1IOUImplicitObject(output,
        context.taggedValue()
    );
  }
  else
  {
    iouObject = new ASN1IOUObject
      (output,
       context.innerTag()
      );
  }
  return iouObject;
} // ASN1IOUObject writeTaggedIOUObject()


}
