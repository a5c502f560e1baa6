package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSDigestedContentFactory;
import com.elvinex.messaging.cms.content.CMSEncryptedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
This is the primary class to use for the Cryptographic Message Syntax.  
*/
public class CMS {

	/**
	Parse a CMS message, decrypting or verifying it using the given vault.
	@param inputStream Input stream for the CMS message.
	@param outputStream Output stream for the decoded content.
	@param vault The vault used to desecure the message.
	@param contentFactories A vector of ASN1ContentFactory objects responsible for parsing this message.
	@exception CMSException Exception in processing the message.
	*/
	public static CMSContentInfo desecure (
		java.io.InputStream inputStream, 
		java.io.OutputStream outputStream, 
		Vault vault, 
		java.util.Vector contentFactories) 
	throws CMSException {
		CMSContentInfo cmsContentInfo = null;
		DesecureParams desecureParams = null;
		InputStream mInputStream = null;

		try{ 
			// CMSContentInfo marks and resets the stream while reading the ContentInfo header, so
			// a stream without mark support is wrapped in a BufferedInputStream here.
			if (inputStream.markSupported() == true) 
				mInputStream = inputStream; 
			else
				mInputStream = new BufferedInputStream(inputStream); 

			desecureParams = new DesecureParams(); 
			desecureParams.setContentOutputStream(outputStream); 
			desecureParams.setVault(vault); 

			// The caller's Vector is cloned before the built-in factories are appended, so the
			// caller's list is never modified and repeated calls do not keep growing it. A null
			// list yields just the built-ins.
			if(contentFactories==null){ 
				contentFactories = new Vector();
			}else{
				contentFactories = (Vector)contentFactories.clone();
			}

			// Factories are tried in order and the first one that returns content wins, so
			// caller-supplied factories take precedence over these built-ins.
			// ESSReceiptContentFactory is not appended here, unlike the default list in
			// CMSContentInfo.setContentFactories().
			contentFactories.addElement(new CMSDataContentFactory());
			contentFactories.addElement(new CMSSignedContentFactory());
			contentFactories.addElement(new CMSEnvelopedContentFactory());
			contentFactories.addElement(new CMSDigestedContentFactory());
			contentFactories.addElement(new CMSEncryptedContentFactory());

			// No digest algorithms are passed in; the whole message is parsed inside this
			// constructor, before the method returns.
			cmsContentInfo = new CMSContentInfo (
				mInputStream, 
				desecureParams, 
				contentFactories, 
				null);

		}catch(Exception e){ 
			// Every failure, including unchecked exceptions, reaches the caller as a CMSException.
			throw new CMSException(e); 
		} 
		return cmsContentInfo; 
	}


	/**
	Parse a CMS message, decrypting or verifying it using the given key store.
	@param inputStream Input stream for the CMS message.
	@param outputStream Output stream for the decoded content.
	@param smimeKeyStore The SMIME keystore used for parsing the message.
	@param contentFactories A <code>ASN1ContentFactory</code> <code>Vector</code> used for parsing the message
	@exception CMSException Exception in processing the message.*/
	public static CMSContentInfo desecure (
			InputStream inputStream, 
			OutputStream outputStream, 
			SMIMEKeyStore smimeKeyStore, 
			java.util.Vector contentFactories) 
		throws CMSException {
			CMSContentInfo cmsContentInfo = null;
			DesecureParams desecureParams = null;
			InputStream mInputStream = null;

			try { 
				if (inputStream.markSupported() == true){
					mInputStream = inputStream; 
				}else{
					mInputStream = new BufferedInputStream(inputStream); 
				} 

				desecureParams = new DesecureParams(); 
				desecureParams.setContentOutputStream(outputStream); 
				desecureParams.setSmimeKeyStore(smimeKeyStore); 
				// The session key is copied into the params only when a keystore is given; with
				// null, setSmimeKeyStore(null) is still called and no session key is set.
				if (smimeKeyStore != null)
					desecureParams.setSessionKey(smimeKeyStore.getSessionKey()); // for encrypted data

				if(contentFactories==null){
					contentFactories = new Vector(); 
				}else{
					contentFactories = (Vector)contentFactories.clone();
				}

				contentFactories.addElement(new CMSDataContentFactory());
				contentFactories.addElement(new CMSSignedContentFactory());
				contentFactories.addElement(new CMSEnvelopedContentFactory());
				contentFactories.addElement(new CMSDigestedContentFactory());
				contentFactories.addElement(new CMSEncryptedContentFactory()); 

				cmsContentInfo = new CMSContentInfo (
					mInputStream, 
					desecureParams, 
					contentFactories, 
					null); 

			}catch(Exception e){
				throw new CMSException(e); 
			}

			return cmsContentInfo; 
	}


	/**
	Encrypt or envelope data.
	@param inputStream Input stream for data to be enveloped.
	@param outputStream Output stream for the encoded message.
	@param vault The vault used for the operation.
	@param cmsEnvelopedData The capsulated enveloped data.
	@return CMSContentInfo CMSContentInfo
	@exception CMSException Exception in processing the message.*/
	public static CMSContentInfo encrypt (
			InputStream inputStream, 
			OutputStream outputStream, 
			Vault vault, 
	        CMSEnvelopedData cmsEnvelopedData) 
	    throws CMSException{ 
			CMSContentInfo ci; 

			// The message is fully prepared before anything is written; only the write step below
			// is inside the try block.
			ci = CMSUtils.prepareEncapsulatedEnvelopedData(
				inputStream, 
				vault,
				cmsEnvelopedData); 

			try{
				// The returned info is the same object that was written, so callers can inspect it
				// without parsing the output again.
				ci.toASN1Stream(outputStream); 
			}catch(Exception e){ 
				throw new CMSException(e); 
			}
			return ci; 
	} 


	/**
	Encrypt or envelope data.
	@param inputStream Input stream for data to be enveloped.
	@param outputStream Output stream for the encoded message.
	@param vault The vault used for the operation.
	@param cmsEnvelopedDataList A <code>java.util.Vector</code> used for the operation.
	@return CMSContentInfo CMSContentInfo
	@exception CMSException Exception in processing the message.*/ 
	public static CMSContentInfo encrypt (
				InputStream inputStream, 
				OutputStream outputStream, 
				Vault vault,
		        Vector cmsEnvelopedDataList)
		    throws CMSException {
			
				CMSContentInfo ci = CMSUtils.prepareEncapsulatedEnvelopedData(
						inputStream, 
						vault, 
						cmsEnvelopedDataList); 

				try{
					ci.toASN1Stream(outputStream); 
				}catch(CoderException e){
					throw new CMSException(e); 
				}catch(ASN1Exception e){ 
					throw new CMSException(e); 
				}

				return ci;
	}


	/**
	Encrypt or envelope data using <code>SMIMEKeyStore</code> security.
	@param inputStream Input stream for data to be enveloped.
	@param outputStream Output stream for the encoded message.
	@param smimeKeyStore The keystore used for the operation.
	@exception CMSException Exception in processing the message.
	*/ 
	public static CMSContentInfo encrypt (
			InputStream inputStream, 
			OutputStream outputStream, 
			SMIMEKeyStore smimeKeyStore)
		throws CMSException { 
			CMSContentInfo ci = CMSUtils.prepareEncapsulatedEnvelopedData(
					inputStream, 
					smimeKeyStore);

			try{
				ci.toASN1Stream(outputStream); 
			}catch(CoderException e){
				throw new CMSException(e);
			}catch(ASN1Exception e){ 
				throw new CMSException(e);
			}

			return ci;
	} 


	/**
	Retrieve the encapsulate enveloped data from a <code>CMSContentInfo</code> object.
	@param content Input the <code>CMSContentInfo</code> object.
	@return the enveloped data.
	*/ 
	public static CMSEnvelopedData getEnvelopedData (CMSContentInfo content){
		CMSEnvelopedData envelopedData = null;
		// Null when the content is not enveloped data. getContent() swaps the stored content for a
		// clone and returns that clone.
		if (CMSEnvelopedContentFactory.isEnvelopedData(content)){
			envelopedData = (CMSEnvelopedData)content.getContent();
		}
		return envelopedData; 
	}

	/**
	Retrieve the encapsulated signed data from a <code>CMSContentInfo</code> object.
	@param content Input the <code>CMSContentInfo</code> object.
	*/ 
	public static CMSSignedData getSignedData (CMSContentInfo content) {
		CMSSignedData signedData = null;

		// Null when the content is not signed data.
		if (CMSSignedContentFactory.isSignedData(content) == true){
			signedData = (CMSSignedData)content.getContent();
		}
		return signedData;
	}


	/**
	Sign data using <code>Vault</code> security
	@param inputStream Input stream for data
	@param outputStream Output stream for the encoded message.
	@param vault The vault that has the certificate and key for signing
	@param crl The crl used for the operation
	@return the signing information.
	@exception CMSException Exception in processing the message.
	*/ 
	public static CMSContentInfo sign (
			InputStream inputStream,
			OutputStream outputStream, 
			Vault vault,
			CRLs crl) 
		throws CMSException {
      		CMSContentInfo ci = null;


      		ci = CMSUtils.prepareEncapsulatedSignedData(
				inputStream, 
				vault, 
				crl); 

			try{
				ci.toASN1Stream(outputStream); 
			}catch(CoderException e){
				throw new CMSException(e); 
			}catch(ASN1Exception e){
				throw new CMSException(e); 
			}

			return ci; 
	} 


	/**
	Sign data using the CMS signed data provided.
	@param inputStream Input stream for data.
	@param outputStream Output stream for the encoded message.
	@param signedData The authentication data used for signing.
	@return the signing information.
	@exception CMSException Exception in processing the message.
	*/ 
	public static CMSContentInfo sign (
			InputStream inputStream, 
			OutputStream outputStream,
			CMSSignedData signedData) 
		throws CMSException { 
			CMSContentInfo ci = null;

			ci = CMSUtils.prepareEncapsulatedSignedData(
					inputStream, 
					signedData);

			try{
				ci.toASN1Stream(outputStream);
			}catch(Exception e){
				throw new CMSException(e); 
			}

			return ci;
	}


	/**
	Sign data using <code>SMIMEKeyStore</code> security
	@param inputStream Input stream for data.
	@param outputStream Output stream for the encoded message.
	@param smimeKeyStore The keystore used for the operation
	@param crls The crl used for the operation
	@return the signing information.
	@exception CMSException Exception in processing the message.
	*/ 
	public static CMSContentInfo sign (
			InputStream inputStream, 
			OutputStream outputStream, 
			SMIMEKeyStore smimeKeyStore,
			CRLs crls) 
		throws CMSException { 
			CMSContentInfo ci = null; 

			ci = CMSUtils.prepareEncapsulatedSignedData(
					inputStream, 
					smimeKeyStore, 
					crls);
			
			try{
				ci.toASN1Stream(outputStream); 
			}catch(CoderException e){
				throw new CMSException(e);
			}catch(ASN1Exception e){ 
				throw new CMSException(e); 
			}
			
			return ci;
	} 

};
