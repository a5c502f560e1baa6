// Stand-in for J/CRYPTO's AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
package com.elvinex.jcrypto.pkcs;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.utils.OIDs;

public class AlgorithmIdentifier implements ASN1Interface, Cloneable
{
	/** SHA-1, parameters absent (RFC 3370). */
	public static final AlgorithmIdentifier sha1 = new AlgorithmIdentifier(OIDs.sha1);
	/** MD5, parameters NULL (RFC 3370). */
	public static final AlgorithmIdentifier md5 = new AlgorithmIdentifier(OIDs.md5);
	/** rsaEncryption, parameters NULL. */
	public static final AlgorithmIdentifier rsaEncryption = new AlgorithmIdentifier(OIDs.rsaEncryption);

	static {
		md5.parameters = new ASN1Null();
		rsaEncryption.parameters = new ASN1Null();
	}

	private ASN1ObjectIdentifier algorithm;
	private ASN1Object parameters;

	public AlgorithmIdentifier()
	{
	}

	public AlgorithmIdentifier(ASN1ObjectIdentifier algorithm)
	{
		this.algorithm = algorithm;
	}

	public AlgorithmIdentifier(ASN1ObjectIdentifier algorithm, ASN1Object parameters)
	{
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	/** From its encoding (a SEQUENCE, or a tagged one). */
	public AlgorithmIdentifier(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public ASN1ObjectIdentifier getAlgorithm()
	{
		return algorithm;
	}

	/** The parameters, or null when absent. */
	public ASN1Object getParameters() throws ASN1Exception
	{
		return parameters;
	}

	public void setParameters(ASN1Object parameters)
	{
		this.parameters = parameters;
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		if (algorithm == null)
			throw new ASN1Exception("AlgorithmIdentifier.toASN1Object() - no algorithm");
		ASN1Sequence seq = new ASN1Sequence();
		seq.addComponent((ASN1ObjectIdentifier) algorithm.clone());
		if (parameters != null)
			seq.addComponent((ASN1Object) parameters.clone());
		return seq;
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		if (obj == null || obj.getNumberOfComponents() < 1)
			throw new ASN1Exception("AlgorithmIdentifier.fromASN1Object() - not an AlgorithmIdentifier");
		ASN1Object a = obj.getComponent(0);
		if (!(a instanceof ASN1ObjectIdentifier))
			throw new ASN1Exception("AlgorithmIdentifier.fromASN1Object() - algorithm is not an OBJECT IDENTIFIER");
		algorithm = (ASN1ObjectIdentifier) a.clone();
		parameters = obj.getNumberOfComponents() > 1 ? (ASN1Object) obj.getComponent(1).clone() : null;
	}

	public Object clone()
	{
		AlgorithmIdentifier copy = new AlgorithmIdentifier(algorithm == null ? null : (ASN1ObjectIdentifier) algorithm.clone());
		copy.parameters = parameters == null ? null : (ASN1Object) parameters.clone();
		return copy;
	}

	/** Equal when the algorithms are, and the parameters (absent and NULL counting as the same). */
	public boolean equals(Object o)
	{
		if (!(o instanceof AlgorithmIdentifier))
			return false;
		AlgorithmIdentifier other = (AlgorithmIdentifier) o;
		if (algorithm == null ? other.algorithm != null : !algorithm.equals(other.algorithm))
			return false;
		ASN1Object p = parameters instanceof ASN1Null ? null : parameters;
		ASN1Object q = other.parameters instanceof ASN1Null ? null : other.parameters;
		return p == null ? q == null : p.equals(q);
	}

	public int hashCode()
	{
		return algorithm == null ? 0 : algorithm.hashCode();
	}

	public String toString()
	{
		return (algorithm == null ? "?" : OIDs.getStringFromOID(algorithm)) + (parameters == null ? "" : " " + parameters);
	}
}
