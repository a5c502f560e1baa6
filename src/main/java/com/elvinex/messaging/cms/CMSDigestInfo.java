/*
 * Holds a digest algorithm, defaulting to SHA-1, a digest value and a pair of streams for a CMS
 * digest step. Digest bytes and algorithm identifiers are copied on the way in and out, while the
 * streams are shared by reference, and clone builds a new object through the copy constructor.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;

import java.io.InputStream;
import java.io.OutputStream;

/**
This class contains the digest information for CMS operations.
*/ 
public class CMSDigestInfo { 
 	
 	//Default digest algorithm.
 	private AlgorithmIdentifier digestAlgorithm = AlgorithmIdentifier.sha1;
	private byte[] digest = null;
 	private InputStream inputStream = null;  
 	private OutputStream outputStream = null;

	public CMSDigestInfo(){}

	public CMSDigestInfo(CMSDigestInfo other)
	{ 
		if(other != null)
		{ 
			// Any exception while copying is swallowed, keeping whatever fields were already set.
			try{ 
				digestAlgorithm = other.getDigestAlgorithm(); 
				digest = other.getDigest();
				inputStream = other.getInputStream();
				outputStream = other.getOutputStream(); 
			}catch(Exception e) {  } 
		} 
	} 
	 	public Object clone(){ 
		return new CMSDigestInfo(this);
 	} 
	 	public byte[] getDigest(){
		byte[] digest = null;
		if(this.digest != null) 
		{ 
			digest = new byte[this.digest.length]; 
			System.arraycopy(this.digest, 0, digest, 0, this.digest.length);
		}  
		return digest; 
	}

	public AlgorithmIdentifier getDigestAlgorithm(){
		AlgorithmIdentifier alg = null;

		try{
			// If building the copy fails, null is returned instead of the stored algorithm.
			alg = new AlgorithmIdentifier(digestAlgorithm.getAlgorithm(), digestAlgorithm.getParameters());
		}catch(ASN1Exception e){ }
		return alg;
	}
 	public InputStream getInputStream(){
 		return inputStream;
 	}
 	public OutputStream getOutputStream(){
 		return outputStream; 
 	}

	public void setDigest(byte[] digest){
		if(digest != null) 
		{ 
			this.digest = new byte[digest.length]; 
			System.arraycopy(digest, 0, this.digest, 0, digest.length);
		} 
		else 
		{ 
			this.digest = null; 
		} 
	}
	public void setDigestAlgorithm(AlgorithmIdentifier algorithm){
		// On failure, including a null argument, the previous algorithm stays in place.
		try{ 
			digestAlgorithm = new AlgorithmIdentifier (algorithm.getAlgorithm(), algorithm.getParameters());
		}catch(Exception e){} 
	}

 	public void setInputStream(InputStream is){
 		inputStream = is; 
 	}
 	public void setOutputStream(OutputStream os){
 		this.outputStream = os; 
 	} 
}
