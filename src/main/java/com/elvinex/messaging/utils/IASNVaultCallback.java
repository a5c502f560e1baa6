package com.elvinex.messaging.utils;

import com.elvinex.jpkiplus.pkidevice.KeyProviderCallback;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The IASNVaultCallBack class is designed for use when you need to choose
 * a certificate to use with a vault or keystore provider. The criteria
 * used to determine whether to use a certificate is set by invoking the
 * setIASN() method.
  The following code calls the setIASN() method to set IASN criteria, choose 
  a certficate, and return it.
  <code>
      <nl></nl>
<nl></nl>      Vault vault = yourVaultHere;
<nl></nl>      
<nl></nl>      IASNVaultCallback myCallback = new IASNVaultCallback();
<nl></nl>      
<nl></nl>      myCallback.setIASN(new IssuerAndSerialNumber(yourBAICertificateHere));
<nl></nl>      vault.getMySignatureCertificates(myCallback);
  </code>
*/
public class IASNVaultCallback extends com.elvinex.jpkiplus.vaults.DefaultVaultCallback {
	/**
	 * Must be set through setIASN before chooseCertificate runs, because matches() calls equals on
	 * it.
	 */
	public IssuerAndSerialNumber iasn = null;

	   //
	   //Choose first certificate with matches specifed the Issuer And SerialNumber
	   //
    public X509Certificate chooseCertificate(Vector allMatchingCertificates)
    {

	// Returns the first match in vector order. Null entries and pairs without a certificate are
	// skipped, and null is returned when nothing matches or the vector is empty.
	for (int i = 0; i < allMatchingCertificates.size(); i++) {
	    KeyProviderCallback.CertKeyPair ck = (KeyProviderCallback.CertKeyPair)allMatchingCertificates.elementAt(i);

	    if (ck != null && ck.cert != null) {
		  if (matches(ck))
	            return ck.cert;
	    }
	}

	return null;
    }

    private boolean matches(KeyProviderCallback.CertKeyPair ck)
    {
    	// Every certificate that reaches this point must be a JCRYPTO_X509Certificate, or the cast
    	// throws ClassCastException.
    	JCRYPTO_X509Certificate cert = (JCRYPTO_X509Certificate) ck.cert;

	return iasn.equals(cert.getIssuerAndSerialNumber());
    }


    public void setIASN(IssuerAndSerialNumber iasnIn)
    {	iasn = iasnIn;
    }
}
