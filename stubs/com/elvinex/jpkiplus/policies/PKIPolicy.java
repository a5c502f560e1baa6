/*
 * Stand-in for J/PKI Plus's PKIPolicy: what a vault's user may do, read from
 * a small XML document with the JDK's DOM parser. The format (see
 * default-policy.xml beside this file, the default policy):
 *
 * <PKIPolicy name="...">
 *   <SecurityServiceUsageRules>
 *     <GenericSecurityServiceUsageRule>        (optional context="name"; none: every context)
 *       <ConfidentialityServiceUsageRule>
 *         <EncryptionAlgorithmOID>dotted OID</EncryptionAlgorithmOID>   (first: the default)
 *         <DecryptionAlgorithmOID>dotted OID</DecryptionAlgorithmOID>
 *       </ConfidentialityServiceUsageRule>
 *       <KeyWrappingServiceUsageRule>
 *         <KeyWrappingAlgorithmOID>dotted OID</KeyWrappingAlgorithmOID>
 *       </KeyWrappingServiceUsageRule>
 *       <IntegrityServiceUsageRule>
 *         <SignatureAlgorithm keyType="RSA">dotted OID</SignatureAlgorithm>
 *       </IntegrityServiceUsageRule>
 *     </GenericSecurityServiceUsageRule>
 *   </SecurityServiceUsageRules>
 *   <PolicyExtensions>                          (optional: getPolicyExtensions() is then null)
 *     <GenericExtensionsRule>
 *       <GenericExtension oid="dotted OID">
 *         <IntegerSet><Integer>128</Integer>...</IntegerSet>
 *       </GenericExtension>
 *     </GenericExtensionsRule>
 *   </PolicyExtensions>
 * </PKIPolicy>
 */
package com.elvinex.jpkiplus.policies;

import com.elvinex.jpkiplus.policy.DefaultPolicyContext;
import com.elvinex.jpkiplus.policy.GenericSecurityServiceUsageRule;
import com.elvinex.jpkiplus.policy.PolicyExtensions;
import com.elvinex.jpkiplus.policy.SecurityServiceUsageRules;
import com.elvinex.jpkiplus.policy.XMLPolicyException;
import com.elvinex.jpkiplus.policy.XMLPolicySection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PKIPolicy extends XMLPolicySection
{
	/** The classpath resource holding the default policy. */
	public static final String DEFAULT_POLICY_RESOURCE = "/com/elvinex/jpkiplus/policies/default-policy.xml";

	private SecurityServiceUsageRules securityServiceUsageRules;
	private PolicyExtensions policyExtensions;

	/** The default policy (default-policy.xml). */
	public PKIPolicy() throws XMLPolicyException
	{
		this(openDefault());
	}

	/** A policy from its XML text. */
	public PKIPolicy(String xml) throws XMLPolicyException
	{
		this(utf8(xml));
	}

	/** A policy read from a stream (closed when read). */
	public PKIPolicy(InputStream in) throws XMLPolicyException
	{
		super(parse(in));
		if (!"PKIPolicy".equals(element.getTagName()))
			throw new XMLPolicyException("policy: the document element is <" + element.getTagName() + ">, not <PKIPolicy>");
		Element rules = child(element, "SecurityServiceUsageRules");
		if (rules == null)
			throw new XMLPolicyException("policy: no <SecurityServiceUsageRules>");
		securityServiceUsageRules = new SecurityServiceUsageRules(rules);
		Element extensions = child(element, "PolicyExtensions");
		policyExtensions = extensions == null ? null : new PolicyExtensions(extensions);
	}

	public static PKIPolicy getDefaultPolicy() throws XMLPolicyException
	{
		return new PKIPolicy();
	}

	private static InputStream openDefault() throws XMLPolicyException
	{
		InputStream in = PKIPolicy.class.getResourceAsStream(DEFAULT_POLICY_RESOURCE);
		if (in == null)
			throw new XMLPolicyException("policy: the default policy " + DEFAULT_POLICY_RESOURCE + " is not on the classpath");
		return in;
	}

	private static InputStream utf8(String xml) throws XMLPolicyException
	{
		if (xml == null)
			throw new XMLPolicyException("policy: null XML text");
		try
		{
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new XMLPolicyException(e);
		}
	}

	private static Element parse(InputStream in) throws XMLPolicyException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			f.setIgnoringComments(true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document d = b.parse(in);
			return d.getDocumentElement();
		}
		catch (Exception e)
		{
			throw new XMLPolicyException("policy: cannot parse the XML: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** The policy's name attribute ("" when none). */
	public String getName()
	{
		return element.getAttribute("name");
	}

	public SecurityServiceUsageRules getSecurityServiceUsageRules()
	{
		return securityServiceUsageRules;
	}

	/** The policy extensions, or null when the policy has none. */
	public PolicyExtensions getPolicyExtensions()
	{
		return policyExtensions;
	}

	/** The signature algorithm OID (dotted) the default context's rule gives for a key type ("RSA", "DSA"), or null. */
	public String getSignatureAlgorithmOID(String keyType) throws XMLPolicyException
	{
		GenericSecurityServiceUsageRule rule = securityServiceUsageRules.getGenericSecurityServiceUsageRule(new DefaultPolicyContext());
		return rule.getIntegrityServiceUsageRule().getSignatureAlgorithmOID(keyType);
	}
}
