/*
 * Stand-in for J/PKI Plus's XMLPolicySection: one element of a policy
 * document (read with the JDK's DOM parser). toString() gives the section's
 * XML. Subclasses read their content when made, so a bad document fails when
 * the policy is made, not when it is used.
 */
package com.elvinex.jpkiplus.policy;

import java.io.StringWriter;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLPolicySection
{
	protected final Element element;

	public XMLPolicySection(Element element)
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	/** The section's XML. */
	public String toString()
	{
		if (element == null)
			return "";
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e)
		{
			return "<" + element.getTagName() + "/>";
		}
	}

	// ---- helpers for the sections

	/** The child elements with this name (all child elements when name is null). */
	protected static Vector children(Element parent, String name)
	{
		Vector result = new Vector();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element) n).getTagName())))
				result.addElement(n);
		return result;
	}

	/** The single child element with this name, or null. */
	protected static Element child(Element parent, String name) throws XMLPolicyException
	{
		Vector v = children(parent, name);
		if (v.size() > 1)
			throw new XMLPolicyException("policy: more than one <" + name + "> in <" + parent.getTagName() + ">");
		return v.isEmpty() ? null : (Element) v.elementAt(0);
	}

	protected static String text(Element e)
	{
		return e.getTextContent().trim();
	}

	/** The dotted OIDs held by the child elements with this name. */
	protected static Vector oids(Element parent, String name) throws XMLPolicyException
	{
		Vector result = new Vector();
		Vector v = children(parent, name);
		for (int i = 0; i < v.size(); i++)
			result.addElement(checkOID(text((Element) v.elementAt(i)), name));
		return result;
	}

	protected static String checkOID(String oid, String where) throws XMLPolicyException
	{
		if (oid == null || !oid.matches("[0-2](\\.(0|[1-9][0-9]*))+"))
			throw new XMLPolicyException("policy: <" + where + "> holds no dotted OID: \"" + oid + "\"");
		return oid;
	}

	/** True when the element has no context attribute or names this context. */
	protected static boolean appliesTo(Element e, PolicyContext context)
	{
		String c = e.getAttribute("context");
		return c.length() == 0 || context == null || c.equals(context.getName());
	}
}
