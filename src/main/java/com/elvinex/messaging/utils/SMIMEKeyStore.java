/*
 * Keeps the certificates and keys used for S/MIME signing and encryption: a signing certificate, a
 * key encryption certificate plus a list of every encryption certificate added, a private key, a
 * session key and a content encryption OID that defaults to des3CBC. The setters check the
 * certificate's key usage bits before they store anything, and they pair a certificate with its
 * private key in a CertAndKey. privateKey and ck are shared by the signing and encryption setters,
 * so whichever setter runs last decides their values.
 */
package com.elvinex.messaging.utils;

import com.elvinex.jpkiplus.x509.utils.CertAndKey;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

public class SMIMEKeyStore
{
        private  boolean ready = false;
	private X509Certificate signingCertificate;
	private X509Certificate keyEncryptionCertifcate;
	private java.security.PrivateKey privateKey;
	private javax.crypto.SecretKey sessionKey;
	private boolean useKeystore = false;
        private boolean hashTableReady = false;
	private CertAndKey ck = null;
	private Hashtable hashTable = null;
	/**
	 * Grows by one certificate on each successful encryption setter call, with no check for
	 * duplicates. setVectOfCerts can replace it or set it to null.
	 */
	private Vector vectOfCerts = new Vector();
	private com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentEncrytionOID= com.elvinex.jcrypto.utils.OIDs.des3CBC;

        /**
        * Returns CertAndKey owned by the SMIMEKeyStore instance.
        */
        public CertAndKey getCk(){
                return this.ck;
        }
	public com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier getContentEncrytionOID() {
	return contentEncrytionOID;
	}
	public Hashtable getHashTable() {
            // Returns the table only after setEncryptionCerts has added at least one certificate;
            // otherwise it returns null.
            if (this.hashTableReady) {
	        return hashTable;
	    } else {
		return null;
             }
	}
	public X509Certificate getKeyEncryptionCertifcate() {
	return keyEncryptionCertifcate;
	}

	public javax.crypto.SecretKey getSessionKey() {
	return sessionKey;
	}

	public X509Certificate getSigningCertificate() {
	return signingCertificate;
	}

	public Vector getVectOfCerts() {
	return vectOfCerts;
	}
	public boolean isUseKeystore() {
	return useKeystore;
	}
	/**
        * Set the CertAndKey which is owned by the SMIMEKeyStore instance.
        */
        public void setCk(CertAndKey cAndK){
                ck = cAndK;
        }
	public void setContentEncrytionOID(com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentEncrytionOID) {
	this.contentEncrytionOID = contentEncrytionOID;
	}
    public void setDecryptionCertAndKey(com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate decryptCert, PrivateKey privKey)
    throws Exception {
    	// Passes no session key and no OID, so the OID falls back to des3CBC. It also passes true
    	// for keystore use, so useKeystore becomes true.
    	this.setEncryptionCertAndSessionKey(decryptCert, null, privKey, null,true);
	}

        public void setEncryptionCertAndSessionKey(X509Certificate cert,
                                                    SecretKey secretKey,
                                                    PrivateKey pKey,
                                                    com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentEncryptionOID,
														boolean fUseKeystore
                                                ) throws Exception{
            boolean[] keyUsage = cert.getKeyUsage();
             // Index 2 of the X.509 key usage array is keyEncipherment. Without that bit the
             // method throws before changing any field.
             if (!(keyUsage[2] )) {
                 throw new Exception("Key Usages are not supporting, add atleast KeyEncipherment");
             } else {
				// Each call replaces the key encryption certificate, so after several calls this
				// field holds the last certificate.
				keyEncryptionCertifcate = cert;
            	sessionKey = secretKey;
            	contentEncrytionOID= contentEncryptionOID;
				if (contentEncrytionOID ==null) {
					this.contentEncrytionOID = com.elvinex.jcrypto.utils.OIDs.des3CBC;
				} 

			 	if (pKey != null) {
            		privateKey = pKey;
            		// When a private key is given, ck is set here on both paths. Only the
            		// non-keystore branch below then checks the pair with match().
            		ck = new CertAndKey((com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate)keyEncryptionCertifcate,pKey);
                   }
                // If the certificate vector is null, create one
				if (vectOfCerts == null) {
					vectOfCerts = new Vector();
				}
            	vectOfCerts.addElement(cert);
                if (!fUseKeystore && pKey != null) {
                	privateKey = pKey;
                	ck = new CertAndKey((com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate)keyEncryptionCertifcate,pKey);
                	if (! ck.match()) {
                	    throw new Exception
                	             ("SMIMEKeyStore::CertAndKey is not matching each other, has encrypted by different key");
                        }
                 } else if (fUseKeystore) {
                	// In keystore mode privateKey takes pKey even when it is null, and useKeystore
                	// is set to true. This method never sets that flag back to false.
                	privateKey = pKey;
                	this.useKeystore = true;
                }
             }
        }
    
    public void setEncryptionCerts(X509Certificate[] encryptionCerts,
                                   SecretKey sessionKey, 
                                   com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier contentEncryptionOID,
								   boolean fUseKeystore) throws Exception{
    	// Each certificate is added with the same session key and OID and no private key. If one
    	// certificate throws, the loop stops, and the certificates before it stay added.
    	for (int i = 0; i < encryptionCerts.length; i++) {
    		this.setEncryptionCertAndSessionKey(encryptionCerts[i], sessionKey, null, contentEncryptionOID,fUseKeystore);
            hashTableReady = true;
    	}

    }
	public void setVectOfCerts(Vector vectOfCerts) {
	this.vectOfCerts = vectOfCerts;
	}

        public void set_SigningCertificate(X509Certificate cert,
                                           PrivateKey pKey, 
                                           boolean fUseKeystore) throws Exception{
            boolean[] keyUsage = cert.getKeyUsage();
             // Indexes 0 and 1 are digitalSignature and nonRepudiation, and both bits are
             // required.
             if (!(keyUsage[0] && keyUsage[1])) {
                 throw new Exception("Key Usages are not supporting ,add certificates with Keyusages Digitalsignature and Nonrepudiation");
             }

                signingCertificate = cert;
                privateKey = pKey;
                ck = new CertAndKey((com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate)signingCertificate,pKey);
                // The fields above are already replaced when this check fails, while useKeystore
                // is updated only after the check passes.
                if (! ck.match()) {
                    throw new Exception
                             ("SMIMEKeyStore::CertAndKey is not matching each other");
                }
                 useKeystore = fUseKeystore;
        }

}
