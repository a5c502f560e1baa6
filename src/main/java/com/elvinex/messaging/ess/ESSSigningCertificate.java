/*
 * Models a signing-certificate attribute as a list of ESSCertID entries plus an optional list of
 * PolicyInformation entries. fromASN1Object reads an outer SEQUENCE whose first component is the
 * certificate ID list and whose optional second component is the policy list. toASN1Object writes
 * the same shape back out. The lists are plain Vectors handed out directly by the getters, so
 * callers and copies share them.
 */
package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jpkiplus.x509.utils.PolicyInformation;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class ESSSigningCertificate implements ASN1Interface { 
	private	Vector essCertIDs=null;
	private Vector policyInformation=null;

	public ESSSigningCertificate() { }

	/**
	 * Takes the same Vector references as s, so a later setESSCertID or setPolicyInformation on
	 * either object also appears in the other.
	 */
	public ESSSigningCertificate(ESSSigningCertificate s) {
		essCertIDs=s.getESSCertID();
		policyInformation=s.getPolicyInformation();
	}

	/** 
	  * Construct a new SigningCertificate for the given certificate.
	  * @param certificate The new X509Certificate object.
	  */
	public ESSSigningCertificate(X509Certificate certificate) {
		// Only one certificate ID is stored here; policyInformation stays null, so toASN1Object
		// writes just the certificate list.
		ESSCertID essCertID=new ESSCertID(certificate);
		essCertIDs=new Vector();
		essCertIDs.addElement(essCertID);
	}

	/** 
	  * Create a duplicate of this object.
	  *
	  * @return A duplicate of this ESSSigningCertificate, sharing its
	  * certificate ID and policy information lists.
	  */
	public Object clone() {
		return new ESSSigningCertificate(this);
	}

	public void fromASN1Object(ASN1Object asn1) throws ASN1Exception {
		ASN1Sequence sc = (ASN1Sequence)asn1;
		if (sc.getNumberOfComponents() < 1)
			throw new ASN1Exception("SigningCertificate::fromASN1Object()");
		// Component 0 must be a SEQUENCE holding at least one ESSCertID encoding.
		ASN1Sequence certs = (ASN1Sequence)sc.getComponent(0);
		if (certs.getNumberOfComponents() < 1)
			throw new ASN1Exception("SigningCertificate::fromASN1Object()");
		// A new Vector replaces any IDs held before, so parsing does not merge with earlier
		// entries.
		essCertIDs=new Vector();
		for (int i=0; i<certs.getNumberOfComponents(); i++) {
			ESSCertID essCertID=new ESSCertID();
			essCertID.fromASN1Object(certs.getComponent(i));
			essCertIDs.addElement(essCertID);
		}
		// the policy information element is optional
		if(sc.getNumberOfComponents()<2) return;
		// Each component of the second SEQUENCE becomes one PolicyInformation; components after
		// the second are not read.
		policyInformation=new Vector();
		ASN1Sequence policies=(ASN1Sequence)sc.getComponent(1);
		for (int i=0;i<policies.getNumberOfComponents();i++) {
			PolicyInformation pi=new PolicyInformation(policies.getComponent(i));
			policyInformation.addElement(pi);
		}
	}

	public Vector getESSCertID() {
		return essCertIDs;
	}

	public Vector getPolicyInformation() {
		return policyInformation;
	}

	/**
	 * Appends to the list rather than replacing it; the first call creates the Vector.
	 */
	public void setESSCertID(ESSCertID essCertID) {
		if(essCertIDs==null)essCertIDs=new Vector();
		essCertIDs.addElement(essCertID);
	}

	public void setPolicyInformation(PolicyInformation policyInfo) {
		if(policyInformation==null)policyInformation=new Vector();
		policyInformation.addElement(policyInfo);
	}

	public ASN1Object toASN1Object() throws ASN1Exception {
		ASN1Sequence sc=new ASN1Sequence();
		ASN1Sequence certs=new ASN1Sequence();
		for(int i=0;i<essCertIDs.size();i++) {
			ESSCertID essCertID=(ESSCertID)essCertIDs.elementAt(i);
			certs.addComponent(essCertID.toASN1Object());
		}
		sc.addComponent(certs);
		ASN1Sequence policies=new ASN1Sequence();
		// For example, one certificate ID and null policyInformation encode as SEQUENCE { SEQUENCE
		// { certID } }; an empty but non-null list adds an empty SEQUENCE instead.
		if(policyInformation!=null) {
			for(int i=0;i<policyInformation.size();i++) {
				PolicyInformation pi=(PolicyInformation)policyInformation.elementAt(i);
				policies.addComponent(pi.toASN1Object());
			}
			sc.addComponent(policies);
		}
		return sc;
	}
}
