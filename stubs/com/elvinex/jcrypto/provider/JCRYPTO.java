// Stand-in for J/CRYPTO's JCA provider "JCRYPTO": registers the raw-hash signatures
// "NoDigestwithX509RSA" (alias "NullwithRSA") and "NullwithDSA", and the cipher name "DES3"
// (as DESede), all done by the JDK's own providers. Register it with
// Security.addProvider(new JCRYPTO()) (or JCRYPTO.install()).
package com.elvinex.jcrypto.provider;

import java.security.Provider;
import java.security.Security;

public class JCRYPTO extends Provider
{
	public static final String NAME = "JCRYPTO";

	public JCRYPTO()
	{
		super(NAME, 1.0, "J/CRYPTO stand-in provider (raw-hash RSA and DSA signatures, DES3 name)");
		put("Signature.NoDigestwithX509RSA", NoDigestwithX509RSASignature.class.getName());
		put("Alg.Alias.Signature.NullwithRSA", "NoDigestwithX509RSA");
		put("Signature.NullwithDSA", NullwithDSASignature.class.getName());
		put("Cipher.DES3", DES3Cipher.class.getName());
	}

	/** Adds the provider (once) to the JCA's list; gives it. */
	public static synchronized Provider install()
	{
		Provider p = Security.getProvider(NAME);
		if (p == null) {
			p = new JCRYPTO();
			Security.addProvider(p);
		}
		return p;
	}
}
