package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.prng.prng;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.pkcs11.provider.cipher.JCRYPTO_PKCS11_RSAKeyWrapper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
* This object stores the information about an encrpted key for a specific
* recipient. The encrypted key can be extracted using the recipient's private key.
*
<pre>
*  The ASN.1 structure for this class ias x
*<BR>
*     RecipientInfo ::= CHOICE {<BR>
*          KeyTransRecipientInfo,<BR>
*          [1] KEKRecipientInfo,<BR>
*          [2, 1] KeyAgreeRecipientInfo,<BR>
*          [2, 2] KEKRecipientInfo}<BR>
*<BR>
*       KeyTransRecipientInfo ::= SEQUENCE {<BR>
*           version Version,<BR>
*           recipientIdentifier RecipientIdentifier,<BR>
*           keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,<BR>
*           encryptedKey EncryptedKey }<BR>
*<BR>
*       RecipientIdentifier ::= CHOICE {<BR>
*           issuerAndSerialNumber IssuerAndSerialNumber,<BR>
*           subject [0] IMPLICIT OCTET STRING }<BR>
*</pre>
*
* A CMSKeyTransRecipientInfo instance may be created in the following way:
*
<pre>
*   1) Via a default constructor.
*   CMSKeyTransRecipientInfo rinfo = new CMSKeyTransRecipientInfo();
*   AlgorithmIdentifier cea = new AlgorithmIdentifier(OIDs.des_ede3_cbc);
*   ...[snip]...
*
*   2) Via an ASN1.Object
*   CMSKeyTransRecipientInfo rinfo = new CMSKeyTransRecipientInfo(objfromfile);
*
*   3) Via a encrypted stream
*   CMSKeyTransRecipientInfo rinfo = new CMSKeyTransRecipientInfo(bis, adps);
*
* </pre>
*/
public class CMSKeyTransRecipientInfo
    implements CMSRecipientInfo {

    private int version = 0;
    private CMSRecipientIdentifier recipientIdentifier = null;
    private AlgorithmIdentifier keyEncryptionAlgorithm = null;
    private byte[] encryptedKey = null;
    JCRYPTO_X509Certificate recipientCert = null;
    private ASN1Sequence encoded = null;

    /**
    * Creates an empty CMSKeyTransRecipientInfo object.
    *
    */
    public CMSKeyTransRecipientInfo() {}

    /**
    * Creates a CMSKeyTransRecipientInfo object from an ASN1.Object instance.
    *
    *
    *
    * @param  obj The ASN1 object
    * @return A CMSKeyTransRecipientInfo object.
    * @exception  ASN1Exception Extracting the object parts
    */
    public CMSKeyTransRecipientInfo(ASN1Object obj)
        throws ASN1Exception
    {
        fromASN1Object(obj);
    }

    /**
    * Creates a CMSKeyTransRecipientInfo object for the given recipient certificate.
    *
    */
    public CMSKeyTransRecipientInfo(JCRYPTO_X509Certificate recipientCert)
    {
        this.recipientCert = recipientCert;
    }

    /**
    * Creates a CMSKeyTransRecipientInfo object from another
    * CMSKeyTransRecipientInfo object.
    *
    *
    *
    * @param  rinfo A CMSKeyTransRecipientInfo object.
    */
    public CMSKeyTransRecipientInfo(CMSKeyTransRecipientInfo rinfo)
    {
        // The getters return copies, so this object shares no mutable key bytes, identifier or
        // algorithm with rinfo. The cached encoding is not carried over.
        version = rinfo.getVersion();
        recipientIdentifier = rinfo.getRecipientIdentifier();
        keyEncryptionAlgorithm = rinfo.getKeyEncryptionAlgorithm();
        encryptedKey = rinfo.getEncryptedKeyBytes();
        // The certificate is copied by an ASN.1 round trip; if that fails the copy has no
        // certificate.
        recipientCert = rinfo.copyCertificate();
    }

    /**
    * Creates a CMSKeyTransRecipientInfo object from a streamed and
    * the CMSEncryptParam object used to encrypt it. This should not
    * normally be called, unless you the streamingwriter
    *
    *
    *
    * @param  instrm The layer of stream
    * @param  dparams The information required to decrypt the information
    * @return A CMSKeyTransRecipientInfo object.
    * @exception  ASN1Exception Extracting the object parts
    * @exception  CoderException Extracting the object parts
    */
    public CMSKeyTransRecipientInfo(InputStream instrm,
                                    DesecureParams dparams)
        throws ASN1Exception, CoderException
    {

        fromASN1Stream(instrm, dparams);
    }

    /**
    * Creates a CMSKeyTransRecipientInfo object from a streamed and
    * the CMSEncryptParam object used to encrypt it. This should not
    * normally be called, unless you the streamingwriter
    *
    *
    *
    * @param  instrm The layer of stream
    * @param  dparams The information required to decrypt the information
    * @param  asnctx The ASN context
    * @return A CMSKeyTransRecipientInfo object.
    * @exception  ASN1Exception Extracting the object parts
    * @exception  CoderException Extracting the object parts
    */
    public CMSKeyTransRecipientInfo(InputStream instrm,
                                    DesecureParams dparams,
                                    ASNExtContext asnctx)
        throws ASN1Exception, CoderException
    {

        fromASN1Stream(instrm, dparams, asnctx);
    }

    /**
    * Clones the object with a deep copy. Note, the cloned object
    * will have the same values as the one being cloned, so further
    * updates will be required.
    *
    *
    *
    * @return A copy of the object
    */
    public Object clone()
    {
        return new CMSKeyTransRecipientInfo(this);
    }

    /**
    * Sets the instance by extracting the values from an ASN1IOUObject.
    *
    *
    *
    * @param  recipientInfoObject The IOU object to be decoded.
    * @exception  ASN1Exception Extracting the object parts
    */
    public void fromASN1IOUObject(ASN1IOUObject recipientInfoObject)
        throws ASN1Exception, CoderException
    {
        // Parse version.
        ASN1IOUObject comp;
        // Components arrive strictly in SEQUENCE order from the stream, so each read must happen
        // in this order and none may be skipped.
        comp = recipientInfoObject.getNextComponent();
        if (comp == null)
            throw new ASN1Exception("Expecting version");
        // A component of another type fails this cast with ClassCastException rather than
        // ASN1Exception.
        version = ((ASN1Integer)comp.getValue()).getIntValue();

        // Parse recipient identifier.
        comp = recipientInfoObject.getNextComponent();
        if (comp == null)
            throw new ASN1Exception("Expecting RecipientIdentifier");
        recipientIdentifier = new CMSRecipientIdentifier(comp.getValue());

        // Parse key encryption algorithm identifier.
        comp = recipientInfoObject.getNextComponent();
        if (comp == null)
            throw new ASN1Exception("Expecting KeyEncryptionAlgorithmIdentifier");
        keyEncryptionAlgorithm = new AlgorithmIdentifier(comp.getValue());

        // Parse encrypted key.
        comp = recipientInfoObject.getNextComponent();
        if (comp == null)
            throw new ASN1Exception("Expecting EncryptedKey");
        // As in fromASN1Object, a failure here leaves version, identifier and algorithm already
        // replaced.
        encryptedKey = ((ASN1OctetString)comp.getValue()).getValue();
    }

    /**
    * Sets the instance by extracting the values from a ASN1.Object.
    *
    * This presumes the object is parsing it correct and uses this
    * information to fill in this object.
    *
    * @param  obj The ASN1 object to be decoded.
    * @exception  ASN1Exception Extracting the object parts
    */
    public void fromASN1Object(ASN1Object obj)
        throws ASN1Exception
    {
        // Top level must be a SEQUENCE.
        ASN1Object comp;
        // The cast makes a non-SEQUENCE input fail with ClassCastException before any field is
        // touched; the components themselves are read through obj.
        ASN1Sequence seq = (ASN1Sequence) obj;

        // Parse version.
        ASN1Integer versionObject = (ASN1Integer) obj.getComponent(0);
        // Components are taken by fixed position 0 to 3, so the order must match
        // KeyTransRecipientInfo; a wrong type at any position fails the cast with
        // ClassCastException.
        if (versionObject == null) throw new ASN1Exception("Expecting version");
        // Fields are assigned as each part is parsed, so a failure on a later component leaves
        // earlier fields already overwritten.
        version = versionObject.getIntValue();

        // Parse recipient identifier.
        comp = obj.getComponent(1);
        if (comp == null) throw new ASN1Exception("Expecting RecipientIdentifier");
        recipientIdentifier = new CMSRecipientIdentifier(comp);

        // Parse key encryption algorithm identifier.
        ASN1Object algorithmObject = obj.getComponent(2);
        if (algorithmObject == null) throw new ASN1Exception("Expecting KeyEncryptionAlgorithmIdentifier");
        keyEncryptionAlgorithm = new AlgorithmIdentifier(algorithmObject);

        // Parse encrypted key.
        ASN1OctetString encryptedKeyObject = (ASN1OctetString) obj.getComponent(3);
        if (encryptedKeyObject == null) throw new ASN1Exception("Expecting EncryptedKey");
        encryptedKey = encryptedKeyObject.getValue();
    }

    /**
    * Decodes a recipient info from a stream. This requires the use
    * of the CMSEncryptParam object for it to be decoded.
    *
    *
    *
    * @param  inps the stream to decode
    * @param  dparams the CMSEncryptParam object that encoded it.
    * @exception  CoderException Extracting the object parts
    * @exception  ASNException Extracting the object parts
    */
    public void fromASN1Stream(InputStream inps,
                               DesecureParams dparams)
        throws ASN1Exception, CoderException
    {
        InputStream instrm = inps;

        // The streaming reader needs mark and reset; the buffered wrapper may read ahead of the
        // caller's stream.
        if(!instrm.markSupported()) {
            instrm = new BufferedInputStream(instrm);
        }

        // This creates a streaming context which is initially just a
        // wrapper for the input stream
        ASNExtContext asnctx = new ASNExtContext(ASN1.SEQUENCE);

        fromASN1Stream(instrm, dparams, asnctx);
    }

    /**
    * Decodes a recipient info from a stream. This requires the use
    * of the CMSEncryptParam object for it to be decoded.
    *
    *
    *
    * @param  inps the stream to decode
    * @param  dparams the CMSEncryptParam object that encoded it.
    * @exception  CoderException Extracting the object parts
    * @exception  ASN1Exception Extracting the object parts
    */
    public void fromASN1Stream(InputStream instrm,
                               DesecureParams dparams,
                               ASNExtContext asnctx)
        throws ASN1Exception, CoderException
    {
        // read the stream as an IOU object
        ASN1IOUObject mseq = CMSUtils.readTaggedIOUObject(instrm, asnctx);

        // fill in the component values
        fromASN1IOUObject(mseq);

        // clear up the object, which will close sub objects
        mseq.endIOU();
    }

    /**
    * This checks to see if the object belongs to the class.
    *
    *
    *
    * @param ri the object to check
    * @return the reference or null
    *
    */
    public static CMSKeyTransRecipientInfo fromCMSRecipientInfo(CMSRecipientInfo ri)
    {
        CMSKeyTransRecipientInfo rval = null;
        // instanceof is false for null, so a null or other kind of recipient info gives null.
        if(ri instanceof CMSKeyTransRecipientInfo) {
            rval = (CMSKeyTransRecipientInfo)ri;
        }
        return rval;
    }

    /**
    * Gets the encoded key value. This is public, because it needs
    * encrypting/decrypting by vault calls.
    *
    *
    *
    * @return The encoded key.
    *
    */
    public final byte[] getEncryptedKeyBytes()
    {
        // Returns null when no key is set, otherwise a fresh copy, so callers cannot change the
        // stored key.
        byte[] rval = null;
        if(encryptedKey != null) {
            rval = new byte[encryptedKey.length];
            System.arraycopy(encryptedKey, 0, rval, 0, encryptedKey.length);
        }

        return rval;
    }

    /**
    * This gets the key encryption algorithm used by this session specific
    * information.
    *
    *
    *
    * @return The algorithm identifier
    *
    */
    public final AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        AlgorithmIdentifier kea = null;
        try {
            if(this.keyEncryptionAlgorithm != null) {
                // A copy built from OID and parameters; an ASN1Exception yields null instead of
                // being thrown.
                kea = new AlgorithmIdentifier(this.keyEncryptionAlgorithm.getAlgorithm(), this.keyEncryptionAlgorithm.getParameters());
            }
        } catch(ASN1Exception ex) {
            kea = null;
        }
        return kea;
    }

    /**
    * Makes a copy of the recipient certificate.
    *
    *
    *
    * @return The copy, or null if no certificate is set or it can't be copied.
    */
    private JCRYPTO_X509Certificate copyCertificate()
    {
        JCRYPTO_X509Certificate rval = null;
        if(this.recipientCert != null) {
            try {
                rval = new JCRYPTO_X509Certificate(this.recipientCert.toASN1Object());
            } catch(ASN1Exception ex) {
                rval = null;
            }
        }

        return rval;
    }

    /**
    * Gets the RecipientIdentifer object. It may be null. Note, the object
    * is a clone, so changes are not written back.
    *
    *
    *
    *
    */
    public final CMSRecipientIdentifier getRecipientIdentifier()
    {
        CMSRecipientIdentifier rid = null;
        if(recipientIdentifier != null) {
            // Cloned and then copy-constructed, so the caller's changes never reach this object.
            rid = new CMSRecipientIdentifier((CMSRecipientIdentifier)recipientIdentifier.clone());
        }
        return rid;
    }

    /**
    * Returns the version of the CMSKeyTransRecipientInfo. This is
    * typically just 0.
    *
    *
    *
    * @return The version number
    *
    */
    public final int getVersion()
    {
        return version;
    }

    /**
    * This indicates if the object as been set to a KEK type
    *
    *
    *
    * @return true if it is a KEK
    */
    public boolean isKEKRecipientInfo() {
        return false;
    }

    /**
    * This indicates if the object has been configured as a key agreement type.
    * Not implemented yet.
    *
    *
    *
    * @return true if it is a key agreement instance
    */
    public boolean isKeyAgreeRecipientInfo() {
        return false;
    }

    /**
    * This indicates if the object is encoded as a KeyTransportRecipientinfo.
    * If not, then the CMSRecipientInfoFactory can be used to get the equivalent
    * object.
    *
    *
    *
    * @return true if it is
    */
    public boolean isKeyTransRecipientInfo() {
        return true;
    }

    /**
    * Resets the encoded value as some part of it has been changed.
    *
    *
    */
    private void resetEncoded()
    {
        encoded = null;
    }

    /**
    * Sets the encrypted key bytes. The given array is copied.
    *
    *
    * @param encodedBytes the encrypted key
    */
    public void setEncryptedKeyBytes(byte[] encodedBytes)
        throws CMSException
    {
        // Null is rejected, but an empty array is accepted and stored.
        if(encodedBytes == null) {
            throw new CMSException("CMSKeyTransRecipientInfo.setSessionKey() - Can't set null key bytes.");
        }

        // The cache must be cleared, or toASN1Object would keep returning the old key.
        resetEncoded();

        encryptedKey = new byte[encodedBytes.length];
        System.arraycopy(encodedBytes, 0, encryptedKey, 0, encodedBytes.length);
    }

    /**
    * These are cloned since they aren't reference anywhere else.
    *
    *
    * @param kea The algorithm identifier
    */
    public void setKeyEncryptionAlgorithm(AlgorithmIdentifier kea)
        throws ASN1Exception
    {
        resetEncoded();

        if(kea != null) {
            keyEncryptionAlgorithm = new AlgorithmIdentifier(kea.getAlgorithm(), kea.getParameters());
        } else {
            keyEncryptionAlgorithm = null;
        }
    }

    /**
    * This is used when getting keys, since certificate are really
    * used for key wrapping.
    *
    *
    *
    * @param cert The certificate of the reicipient
    *
    */
    public void setRecipientCert(JCRYPTO_X509Certificate cert)
        {
        // No resetEncoded here, because the certificate is not part of the encoding.
        this.recipientCert = cert;
    }

    /**
    * Sets the RecipientIdentifier. It is cloned, so that further changes to it
    * won't alter this one.
    *
    *
    *
    * @param rid the new RecipientIdentifier.
    */
    public void setRecipientIdentifier(CMSRecipientIdentifier rid)
    {
        resetEncoded();

        if(rid != null) {
            recipientIdentifier = (CMSRecipientIdentifier)rid.clone();
            // Any state other than 1 forces version 2. State 1 leaves the version as it is here,
            // and updateVersion sets it to 0 when encoding.
            if(recipientIdentifier.getSetState() != 1) {
                setVersion(2);
            }
        } else {
            recipientIdentifier = null;
        }
    }

    /**
    * This sets the version of the object. It does no checking, so make sure
    * you know what you are doing.
    *
    *
    *
    * @param version the new version number
    */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
    * Turns the object into an ASN.1 structure, ready for DER encoding. We
    * don't do any field verification here, so this is a simple conversion.
    *
    *
    *
    * @return The ASN1 equivalent.
    * @exception  ASN1Exception creating the object
    */
    public ASN1Object toASN1Object()
        throws ASN1Exception
    {
        // The version is recomputed from the identifier's set state before the cache check, so
        // recipientIdentifier must be non-null here or this throws NullPointerException.
        updateVersion();

        // The sequence is built only once and reused until a setter clears it through
        // resetEncoded.
        if(encoded == null) {
            // Component order must stay version, identifier, algorithm, key to match
            // KeyTransRecipientInfo.
            ASN1Sequence rval = new ASN1Sequence();
            rval.addComponent(new ASN1Integer(version));
            rval.addComponent(recipientIdentifier);
            rval.addComponent(keyEncryptionAlgorithm);
            rval.addComponent(new ASN1OctetString(encryptedKey));
            encoded = rval;
        }

        // The cached sequence itself is returned, not a copy.
        return encoded;
    }

    /**
    * Writes the ASnciient in DER format to the ouput stream. This is
    * simply a wrapper for the toASNObject().toDEREncoded(), but could
    * possibly be implemented directly.
    *
    *
    * @param os the ouput stream
    * @exception  ASN1Exception creating the object
    */
    public void toASN1Stream(OutputStream os)
        throws ASN1Exception, CoderException
    {
        // This creates a streaming context which is initially just a
        // wrapper for the output stream
        ASNExtContext asnctx = new ASNExtContext(ASN1.SEQUENCE);

        toASN1Stream(os, asnctx);
    }

    /**
    * Writes the ASnciient in DER format to the ouput stream. This is
    * simply a wrapper for the toASNObject().toDEREncoded(), but could
    * possibly be implemented directly.
    *
    *
    * @param os the ouput stream
    * @exception  ASN1Exception creating the object
    */
    public void toASN1Stream(OutputStream os,
                             ASNExtContext asnctx)
        throws ASN1Exception, CoderException
    {
        // Same precondition as toASN1Object: recipientIdentifier and keyEncryptionAlgorithm must
        // both be set, or this throws NullPointerException.
        updateVersion();

        // begin using the passed in stream
        ASN1IOUObject mseq = CMSUtils.writeTaggedIOUObject(os, asnctx);

        // Add the version to stream.
        mseq.addComponent(new ASN1Integer(version));

        // Add the RecipientIdentifier to stream.
        mseq.addComponent(recipientIdentifier.toASN1Object());

        // Add the KeyEncryptionAlgorithmIdentifier to stream.
        mseq.addComponent(keyEncryptionAlgorithm.toASN1Object());

        // Add the EncryptedKey to stream.
        mseq.addComponent(new ASN1OctetString(encryptedKey));

        // tidy up the object
        mseq.endIOU();
    }

    /**
    * Decodes the key wrapped session key, using the private key form
    * the given vault.
    *
    *
    *
    *
    * @param vault the vault instance, containing the private key
    * @param cea the algorithm to use to decrypt this information with
    * @return The session key
    * @exception  VaultException problem with the vault.
    */
    public SecretKey unwrapKey(Vault vault,
                               AlgorithmIdentifier cea)
        throws VaultException {

        if (vault == null)
            throw new VaultException("CMSKeyTransRecipientInfo.unwrapKey() - a null vault was supplied.");

        if (cea == null)
            throw new VaultException("CMSKeyTransRecipientInfo.unwrapKey() - a null content encryption algorithm was supplied.");

        // keyEncryptionAlgorithm must already be set, by parsing or wrapKey, or this throws
        // NullPointerException. Only the algorithm OIDs are passed; their parameters are not.
        return vault.unwrapKey(encryptedKey, keyEncryptionAlgorithm.getAlgorithm(), null, cea.getAlgorithm());
    }

    /**
    * This sets the version, depending on the type. For KeyTransInfo, the
    * version takes these values:
    *<BR>
    *   Standard:2<BR>
    *   Issuer and serial: 0
    *
    *
    *
    * @return the version number.
    *
    */
    public int updateVersion()
    {
        // recipientIdentifier must be non-null; this runs on every encode, so a version set by
        // hand is overwritten.
        if(recipientIdentifier.getSetState() != 1) {
            setVersion(2);
        } else {
            setVersion(0);
        }
        return version;
    }

    /**
    * Wraps a session specific key in the objects recipient certificate
    * or the one that is supplied.
    *
    *
    *
    * @param cert the key wrapping certificate (can be null)
    * @param sessionKey the key to wrap
    * @exception  CMSException problem with the vault.
    */
    public void wrapKey(JCRYPTO_X509Certificate cert,
                        SecretKey sessionKey)
        throws CMSException
    {
        // An explicit certificate takes precedence and is not stored; recipientCert is only the
        // fallback.
        if(cert == null) {
            if(recipientCert == null) {
                throw new CMSException("CMSKeyTransRecipientInfo.wrapKey() - recipient certificate has not been supplied.");
            } else {
                cert = recipientCert;
            }
        }

        if(sessionKey == null) {
            throw new CMSException("CMSKeyTransRecipientInfo.wrapKey() - session key has not been supplied.");
        }

        com.elvinex.jpkiplus.x509.extensions.KeyUsage keyUsageTest = new com.elvinex.jpkiplus.x509.extensions.KeyUsage();
        // key encipherment
        keyUsageTest.setField(2, true);

        com.elvinex.jpkiplus.x509.extensions.KeyUsage certKeyUsagePerm =
            new com.elvinex.jpkiplus.x509.extensions.KeyUsage(cert.getKeyUsage());

        if (certKeyUsagePerm != null) {
            // Wrapping is refused only when compareTo returns exactly -1; any other result lets it
            // proceed.
            if ( keyUsageTest.compareTo(certKeyUsagePerm) == -1) {
                throw new CMSException("CMSKeyTransRecipientInfo.unwrapKey() - The public key in this certificate is not permitted to wrap keys.");
            }
        }

        try {
            // Any failure here aborts before resetEncoded or any field changes, with the original
            // exception kept as the cause.
            cert.checkValidity();
        } catch(Exception ex) {
            throw new CMSException("CMSKeyTransRecipientInfo.wrapKey() - ", ex);
        }

        // From here on fields are modified, so a later failure, such as a non-RSA key, leaves the
        // identifier replaced and the cache cleared.
        resetEncoded();
        // Wrapping always uses the issuerAndSerialNumber form of the identifier, whatever was set
        // before.
        recipientIdentifier = new CMSRecipientIdentifier(cert.getIssuerAndSerialNumber());
        PublicKey pkey = cert.getPublicKey();
        String algorithm = pkey.getAlgorithm();

        if(algorithm.equals("RSA")) {
            // rsaEncryption is encoded with explicit NULL parameters, as PKCS#1
            // AlgorithmIdentifiers require.
            keyEncryptionAlgorithm = new AlgorithmIdentifier(OIDs.rsaEncryption, new ASN1Null());
        } else {
            throw new CMSException("CMSKeyTransRecipientInfo.wrapKey() - RSA is the only wrapping algorithm supported.");
        }

        try {

            // The match is on the exact class name, ignoring case, so a subclass of the PKCS#11
            // key takes the JCA path below.
            if (sessionKey.getClass().getName().equalsIgnoreCase("com.elvinex.pkcs11.provider.PKCS11_SecretKeySpec"))
            {
                JCRYPTO_PKCS11_RSAKeyWrapper wrappingCipher = new JCRYPTO_PKCS11_RSAKeyWrapper();
                // Keys of this provider class are wrapped by the PKCS#11 wrapper instead of going
                // through getEncoded().
                encryptedKey = wrappingCipher.wrapKey(pkey, sessionKey);
            }
            else
            {
                // A bare "RSA" transformation leaves mode and padding to the provider's default.
                Cipher wrappingCipher = Cipher.getInstance(algorithm);
                wrappingCipher.init(Cipher.ENCRYPT_MODE, pkey, prng.DefaultRandom);
                // getEncoded() may return null for a key without an encoding; the resulting
                // failure is caught and rethrown as CMSException.
                encryptedKey = wrappingCipher.doFinal(sessionKey.getEncoded());
            }
        } catch(Exception ex) {
            throw new CMSException("CMSKeyTransRecipientInfo.unwrapKey() - ", ex);
        }
    }
}
