package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Set;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.util.Vector;

/**
  *  This class implements support for the Enhanced Security Services security
  *  label attribute. 
  */

public class ESSSecurityLabel implements ASN1Interface, Cloneable {
	/**
	 * Attribute type under which the label is stored in, found in and removed from a signer's
	 * signed attributes.
	 */
	public final static ASN1ObjectIdentifier id_aa_securityLabel = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.2", "id-aa-securityLabel");
	/**
	 * Stored by fromASN1Object for an out-of-range integer. Being below 0, it is never written
	 * back by toASN1Object, so such a label re-encodes without a classification.
	 */
	public final static int NO_SECURITY_CLASSIFICATION=-1;
	public final static int SECURITY_CLASSIFICATION_UNMARKED=0;
	public final static int SECURITY_CLASSIFICATION_UNCLASSIFIED=1;
	public final static int SECURITY_CLASSIFICATION_RESTRICTED=2;
	public final static int SECURITY_CLASSIFICATION_CONFIDENTIAL=3;
	public final static int SECURITY_CLASSIFICATION_SECRET=4;
	public final static int SECURITY_CLASSIFICATION_TOP_SECRET=5;
	// upper bound of the classification values that are encoded
	public final static int UB_INTEGER_OPTIONS=256;

	private ESSPrivacyMark privacyMark=null;
	/**
	 * Package-private, unlike the other fields, so classes in this package can reach the
	 * categories without a clone.
	 */
	ESSSecurityCategories securityCategories=null;
	private Integer securityClassification=null;
	private ASN1ObjectIdentifier securityPolicyIdentifier=null;

	/**
	  * Construct a new ESSSecurityLabel object from its ASN.1 encoding. 
	  */
	public ESSSecurityLabel(ASN1Object secLabelObj) throws ASN1Exception {
		securityPolicyIdentifier=null;
		securityClassification = null;
		privacyMark = null;
		securityCategories = null;
		// A null encoding leaves every field null, including the policy identifier that
		// toASN1Object requires.
		fromASN1Object(secLabelObj);
	}

	/**
	  * Construct a new SecurityLabel object and assign
	  * the specified security policy identifier to it.
	  */
	public ESSSecurityLabel(ASN1ObjectIdentifier policyId) {
		securityPolicyIdentifier=null;
		securityClassification = null;
		privacyMark = null;
		securityCategories = null;
		setSecurityPolicyIdentifier(policyId);
	}

	/**
	  * Construct a new ESSSecurityLabel object which is a 
	  * clone of the one specified. 
	  *
	  * @param original The object to be cloned.   
	  */
	public ESSSecurityLabel(ESSSecurityLabel original) {
		securityPolicyIdentifier = null;
		securityClassification = null;
		privacyMark = null;
		securityCategories = null;
		// The getters return clones, so this copy shares no field objects with the original. A
		// null original gives an empty label.
		if (original != null) {
			securityPolicyIdentifier = original.getSecurityPolicyIdentifier();
			securityClassification = original.getSecurityClassification();
			privacyMark = original.getPrivacyMark();
			securityCategories = original.getSecurityCategories();
		}
	}

	/**
	  * Add a new security category.
	  *
	  * @param newCat The new ESSSecurityCategory object to be added
	  * to the set of categories in this label.
	  */
	public void addSecurityCategory(ESSSecurityCategory newCat) {
		// Created on first use, so a label without categories encodes no categories set.
		if (securityCategories == null) {
			// Then we must create the ESSSecurityCategories
			// object, with the new security category as its
			// first member
			securityCategories = new ESSSecurityCategories();
		}
  
		securityCategories.addSecurityCategory(newCat);
	}

	// helper method to add this security label as 
	// a SignedAttribute to a SignerInfo
	protected void setSecurityLabelAttribute(CMSSignerInfo signerInfo)
	throws CMSException, ASN1Exception {
		if(signerInfo!=null) {
			// Any existing label is removed and the attributes written back before the new one is
			// added, so the signer ends up with exactly one label attribute. Adding alone could
			// leave two.
			Attributes signedAtts=signerInfo.retrieveSignedAttributes();
			signedAtts=CMSUtils.removeAttribute(signedAtts, id_aa_securityLabel);
			signerInfo.setSignedAttributes(signedAtts);
			// Encodes now, so an ASN1Exception is thrown here if the policy identifier is null. A
			// null signerInfo is skipped without error.
			signerInfo.addSignedAttribute(id_aa_securityLabel, toASN1Object());
		}
	}

	/**
	  * Add the security label to a CMSSignerInfos object.  
	  * This operation replaces any security label previously present in the signerInfos.
	  *
	  * @param signerInfos The signer info list to which the security label attribute
	  * is to be added.
	  */
	public void addToSignerInfos(CMSSignerInfos signerInfos)
	throws CMSException, ASN1Exception {
		if(signerInfos!=null) {
			// Every signer gets the same label, which keeps securityLabelsAreConsistent true for
			// these signer infos.
			for(int i=0; i<signerInfos.numSigners(); i++)
				setSecurityLabelAttribute(signerInfos.getSignerInfo(i));
		}
	}

	/**
	  * Create a duplicate of this object. 
	  *
	  * @return A duplicate of this ESSSecurityLabel.
	  */
	public Object clone() {
		return new ESSSecurityLabel(this);
	}

	/**
	  * Compare this object with another to determine if they are
	  * equivalent. 
	  *
	  * @return TRUE if the objects are equivalent and
	  * FALSE in all other cases.
	  */
	public boolean equals(Object other) {
		boolean same = true;

		if (!(other instanceof ESSSecurityLabel)) {
			same = false;
		} else {
			ESSSecurityLabel otherLabel = (ESSSecurityLabel)other;

			// compare all the values in the other label
			if (!CMSUtils.equals(securityPolicyIdentifier, otherLabel.securityPolicyIdentifier)) {
				same = false;
			} else if (!CMSUtils.equals(securityClassification, otherLabel.securityClassification)) { 
				same = false;
			} else if (!CMSUtils.equals(privacyMark, otherLabel.privacyMark)) {
				same = false;
			} else if (!CMSUtils.equals(securityCategories, otherLabel.securityCategories)) {
				same = false;
			}
		}
		return same;
	}

	/**
	  * Set up this ESSSecurityLabel from an ASN1Object. This method is provided to allow
	  * parsing of an entire ESSSecurityLabel from one ASN.1 encoded ASN1Object.
	  *
	  * @param secLabelObj The ASN.1-encoded ESSSecurityLabel to be parsed.
	  *
	  * @exception ASN1Exception If the ASN1Object is not a properly-coded
	  * security label.
	  */   
	public void fromASN1Object(ASN1Object secLabelObj) throws ASN1Exception {
		// Fields absent from the encoding keep their current values; only the constructors clear
		// them first.
		int index = 0;

		if (!(secLabelObj == null)) {

			// this object should be a SET
			if (!secLabelObj.getTag().equals(ASN1.SET))
				throw new ASN1Exception("Expecting the security label to be a set");

			// get the set and ensure that it has at least one
			// element
			ASN1Set set = (ASN1Set)secLabelObj;
			int numElements = set.getNumberOfComponents();
			
			// Only the count is checked (1 to 4). Components are identified by tag, not position,
			// so a repeated tag overwrites the earlier value. A set without an object identifier
			// still parses.
			if (numElements < 1) { 
				throw new ASN1Exception("ESSSecurityLabel set must contain at least the security policy identifier");
			} else if (numElements > 4) {
				throw new ASN1Exception("The ASN1Object supplied contains too many elements to be a properly-coded SecurityLabel");
			} else {
				index=0;
				// walk through each of the elements in this set and attempt
				// to identify them
				while (numElements-- > 0) {
					ASN1Object member = set.getComponent(index++);
				
					// an object identifier is the security policy identifier
					if (member.getTag().equals(ASN1.OBJECT_IDENTIFIER)) { 
						securityPolicyIdentifier = (ASN1ObjectIdentifier)member;
					} else if (member.getTag() == ASN1.INTEGER) {
						int intVal = ((ASN1Integer)member).getIntValue();
						// if a value is supplied that is not defined by this
						// implementation then we will assume that the intended
						// meaning is 'NO_SECURITY_CLASSIFICATION'. 
						if (intVal < 0 || intVal > UB_INTEGER_OPTIONS) {
							securityClassification = new Integer(NO_SECURITY_CLASSIFICATION);
						} else {
							securityClassification = new Integer(intVal);
						}
					} else if (member.getTag().equals(ASN1.PrintableString) || 
								member.getTag().equals(ASN1.UTF8String)) {
						// A PrintableString or UTF8String is taken as the privacy mark.
						privacyMark = new ESSPrivacyMark(member);
					} else if (member.getTag() == ASN1.SET) { 
						securityCategories = new ESSSecurityCategories(member);
					} else { 
						// Any other tag, such as a BOOLEAN, rejects the whole label.
						throw new ASN1Exception("Unexpected ASN.1 component in security label - Please check the syntax of the object supplied");
					}
				}
			}
		}
	}

	/**
	  * Retrieve the SecurityLabel held as a SignedAttribute
	  * within the passed CMSSignerInfo.
	  *
	  * @param signerInfo The CMSSignerInfo whose SignedAttributes
	  * are to be interrogated to produce the ESSSecurityLabel.
	  *
	  * @return A newly constructed ESSSecurityLabel object, or
	  * null if no SecurityLabel is held in the SignedAttributes in
	  * the CMSSignerInfo passed in.
	  */
	public static ESSSecurityLabel fromSignerInfo(CMSSignerInfo signerInfo)
	throws ASN1Exception {
		ESSSecurityLabel result=null;
		Attributes attributes=signerInfo.retrieveSignedAttributes();
		if(attributes!=null) {
			// Null result means the signer carries no label attribute. A label that is present but
			// malformed throws rather than returning null.
			ASN1Object labelObj = attributes.parseAttribute(id_aa_securityLabel);
			if(labelObj != null)
				result=new ESSSecurityLabel(labelObj);
		}
		return result;
	}

	/**
	  * Retrieve the Privacy Mark from the Security Label. 
	  *
	  * @return A clone of the Privacy Mark from the Security Label, or a
	  * null value if none has been declared.
	  */
	public ESSPrivacyMark getPrivacyMark()  { 
		ESSPrivacyMark temp = null;

		if (privacyMark != null) {
			// A clone, so callers cannot change this label through the returned mark. The other
			// getters do the same.
			temp = (ESSPrivacyMark)privacyMark.clone();
		}

		return temp;	
	}

	/**
	  * Retrieve the Security Categories defined in the Security Label.
	  *
	  * @see ESSSecurityCategories
	  */
	public ESSSecurityCategories getSecurityCategories() {
		ESSSecurityCategories temp = null;

		if (securityCategories != null) {
			temp = (ESSSecurityCategories)securityCategories.clone();
		}

		return temp;
	}
	
	/**
	  * Retrieve the security classification integer from the Security
	  * Label. It may be one of the SECURITY_CLASSIFICATION_ constants or an
	  * integer value intended to have a local meaning. 
	  *
	  * @return A clone of the Security Classification defined for the
	  * label or a null value if none has been declared.
	  */
	public Integer getSecurityClassification() { 
		Integer temp = null;

		if (securityClassification != null) {
			temp = new Integer(securityClassification.intValue());
		}

		return temp;
	}

	/**
	  * Retrieve the security policy identifier from the Security Label. 
	  *
	  * @return A clone of the ASN1ObjectIdentifier value that represents
	  * the security policy used for this Security Label, or a null value 
	  * if none has been declared.
	  */
	public ASN1ObjectIdentifier getSecurityPolicyIdentifier() { 
		ASN1ObjectIdentifier temp = null;

		if (securityPolicyIdentifier != null) {
			temp = (ASN1ObjectIdentifier)securityPolicyIdentifier.clone();
		} 

		return temp;
	}

	/**
	  * Retrieve the first SignerInfo of the SignedData in the SMIMEFormat, provided
	  * that the Security Labels on all SignerInfos are consistent and the first
	  * SignerInfo carries a Security Label. Note that this method does not verify
	  * the signatures.
	  *
	  * @param smime SMIMEFormat Object. This cannot be a clear-signed message.
	  *
	  * @return The first SignerInfo, or null if the message is not signed data,
	  * the Security Labels are not consistent or no Security Label is present.
	  *
	  * @throws SMIMEException If the signer infos cannot be parsed. 
	  */
	public static CMSSignerInfo getSignerInfoFromSMIMEFormat(SMIMEFormat smime) throws SMIMEException {
		CMSSignerInfo signerInfo = null;
		if(smime!=null) {
			try {
				CMSContentInfo contentInfo = smime.getContentInfo();
				// Anything other than SignedData gives null rather than an exception.
				if (contentInfo != null && CMSSignedContentFactory.isSignedData(contentInfo)) {
					CMSSignerInfos signerInfos = ((CMSSignedData) contentInfo.getContent()).getSignerInfos();
					// Consistency is checked first, so once signer 0 has a label, every signer has
					// an equal one. Signatures are not verified.
					if (securityLabelsAreConsistent(signerInfos) && signerInfos.numSigners()>0
							&& hasSecurityLabel(signerInfos.getSignerInfo(0))) {
						signerInfo=signerInfos.getSignerInfo(0); 
					}
				}
			} catch(ASN1Exception e) {
				// Parse failures reach callers only as SMIMEException.
				throw new SMIMEException(e);
			} 
		}
		return signerInfo;
	}
	
	/**
	  * Checks if there is a Security Label present in the signed attributes of this
	  * given CMSSignerInfo.
	  *
	  * @param signerInfo The CMSSignerInfo
	  *
	  * @return true if there is a Security Label present in the signed attributes 
	  * of the CMSSignerInfo.
	  */
	public static boolean hasSecurityLabel(CMSSignerInfo signerInfo) throws ASN1Exception {
		boolean hasSecurityLabel=false;
		Attributes attributes=signerInfo.retrieveSignedAttributes();
		if(attributes!=null) {
			if(attributes.parseAttribute(id_aa_securityLabel)!=null)
				hasSecurityLabel=true;
		}
		return hasSecurityLabel;	
	}

	/** 
	  * Determine whether the set of signer infos have consistent value for
	  * security label.
	  * @deprecated Use securityLabelsAreConsistent(CMSSignerInfos).
	  */
	public static boolean securityLabelsAreConsistant(CMSSignerInfos signerInfos) throws ASN1Exception {
		boolean result=true;

		Vector signerInfoVector=signerInfos.retrieveSignerInfos();

		if(signerInfoVector!=null) {
			ESSSecurityLabel label=null;

			if(signerInfoVector.size()>0)
				label=fromSignerInfo((CMSSignerInfo)signerInfoVector.elementAt(0));

			// Starts at 0, so the first signer is compared with itself. The outcome is the same as
			// securityLabelsAreConsistent.
			for(int i=0; i<signerInfoVector.size(); i++) {
				ESSSecurityLabel newLabel= fromSignerInfo((CMSSignerInfo)signerInfoVector.elementAt(i));
				if((label!=null && !label.equals(newLabel)) || (label==null && newLabel!=null)) {
					result=false;
					break;
				}
			}
		}
		return result;
	}

	/** 
	  * Determine whether the set of signer infos have consistent values for
	  * security label. The Security Label of each signer info is compared with
	  * that of the first one. If they are all equal it returns true, else 
	  * returns false. Note that this method will return true if all the 
	  * security labels are absent.
	  */
	public static boolean securityLabelsAreConsistent(CMSSignerInfos signerInfos) 
			throws ASN1Exception { 
		boolean result = true;
	
		Vector signerInfoVector = signerInfos.retrieveSignerInfos();

		if (signerInfoVector != null) {
			ESSSecurityLabel label = null;
			
			if (signerInfoVector.size() > 0) {
				label = fromSignerInfo((CMSSignerInfo)signerInfoVector.elementAt(0));
			}

			// Index 0 is the reference label, so the scan starts at 1 and stops at the first label
			// that differs, including present versus absent.
			for (int i = 1; i < signerInfoVector.size(); i++) {
				ESSSecurityLabel newLabel = fromSignerInfo((CMSSignerInfo)signerInfoVector.elementAt(i));
				if (!CMSUtils.equals(label, newLabel)) {
					result = false;
					break;
				} 
			}
		}
		
		return result;
	}


	/**
	  * Set the Privacy Mark to be used in the Security Label. 
	  */
	public void setPrivacyMark(ESSPrivacyMark newMark) {
		if (newMark != null) {
			// Cloned so that later changes to the caller's mark do not alter this label.
			privacyMark = (ESSPrivacyMark)newMark.clone();
		} else {
			privacyMark = null;
		}
	}	

	/**
	  * Set the Security Categories to be used in the Security Label.
	  */
	public void setSecurityCategories(ESSSecurityCategories categories) {
		if (categories != null) { 
			securityCategories = (ESSSecurityCategories)categories.clone();
		} else {
			securityCategories = null;
		}
	}

	/**
	  * Set the Security Classification to be used in the Security Label. 
	  *
	  * @param clInt The integer-valued code that represents the classification, for example one of the
	  * values SECURITY_CLASSIFICATION_UNMARKED, SECURITY_CLASSIFICATION_UNCLASSIFIED, 
	  * SECURITY_CLASSIFICATION_RESTRICTED,
	  * SECURITY_CLASSIFICATION_CONFIDENTIAL, SECURITY_CLASSIFICATION_SECRET or SECURITY_CLASSIFICATION_TOP_SECRET.
	  * Values outside 0 to UB_INTEGER_OPTIONS are not encoded.
	  */
	public void setSecurityClassification(int clInt)  { 
		// No range check is done here. A value like 300 is kept and returned by the getter, but
		// toASN1Object omits it and toString prints null.
		securityClassification = new Integer(clInt);
	}	

	/**
	  * Set the Security Classification to be used in the Security Label. 
	  *
	  * @param clInteger The Integer holding the classification. This may be
	  * one of the corresponding values of SECURITY_CLASSIFICATION_UNMARKED, 
	  * SECURITY_CLASSIFICATION_UNCLASSIFIED, SECURITY_CLASSIFICATION_RESTRICTED,
	  * SECURITY_CLASSIFICATION_CONFIDENTIAL, SECURITY_CLASSIFICATION_SECRET or 
	  * SECURITY_CLASSIFICATION_TOP_SECRET, or null to clear it.
	  * Values outside 0 to UB_INTEGER_OPTIONS are not encoded.
	  */
	public void setSecurityClassification(Integer clInteger) { 
		if (clInteger != null) {
			securityClassification = new Integer(clInteger.intValue());
		} else {
			securityClassification = null;
		}
	}	

	/**
	  * Set the Security Policy Identifier to be used in the Security Label. 
	  *
	  * @param identifier An ASN1ObjectIdentifier object that will be cloned and used to
	  * identify the policy that governs the use of the other values in the
	  * SecurityLabel.
	  */
	public void setSecurityPolicyIdentifier(ASN1ObjectIdentifier identifier) {  
		if (identifier != null) {
			securityPolicyIdentifier = (ASN1ObjectIdentifier)identifier.clone();
		} else {
			securityPolicyIdentifier = null;
		}
	}

	/**
	  * Create an ASN1Object representing this ESSSecurityLabel.
	  *
	  * @return A newly constructed ASN1Object, in particular a SET
	  * object.
	  */
	public ASN1Object toASN1Object() throws ASN1Exception {
		// Components are added in this order: policy identifier, classification, privacy mark,
		// categories. Only the policy identifier is required.
		ASN1Set set = new ASN1Set();

		if (securityPolicyIdentifier == null) {
			throw new ASN1Exception("ESSSecurityLabel.toASN1Object() - No security policy identifier");
		} else {
			set.addComponent(securityPolicyIdentifier);
		}

		// The security classification is only encoded when it lies
		// between 0 and UB_INTEGER_OPTIONS.
		if (securityClassification != null) {
			// For example, NO_SECURITY_CLASSIFICATION (-1) or 257 is left out of the encoding
			// entirely.
			if (securityClassification.intValue() >= 0 && securityClassification.intValue() <= UB_INTEGER_OPTIONS) {
				set.addComponent(new ASN1Integer(securityClassification.intValue()));
			}
		}
		if (privacyMark != null) set.addComponent(privacyMark);
		if (securityCategories != null) set.addComponent(securityCategories);
		return set;
	}

	public String toString() {
		Object categories = null;
		String returnString = "Security Policy Identifier: "+getSecurityPolicyIdentifier()+"\r\n";
		Integer classVal = getSecurityClassification();
		returnString = returnString+"Security Classification: ";
		// Mirrors the encoding rule: a classification that toASN1Object would omit is shown as
		// null.
		if (classVal == null || classVal.intValue() > UB_INTEGER_OPTIONS || classVal.intValue() < 0) {
			returnString = returnString+"null";
		} else { 
			returnString = returnString+classVal.toString();
		}
		returnString = returnString+"\r\n";

		ESSPrivacyMark pm = getPrivacyMark();
		returnString = returnString+"Privacy Mark: ";
		if (pm == null) {
			returnString = returnString+"null";
		} else {
			returnString = returnString+pm.toString();
		}
		returnString = returnString+"\r\n";

		categories = getSecurityCategories();
		returnString = returnString+"Security Categories: \r\n";
		if (categories == null) {
			returnString = returnString+"null";	
		} else {
			returnString = returnString+categories.toString();
		}
		returnString = returnString+"\r\n";
		
		return returnString;
	}
}
