// Stand-in for J/CRYPTO's Attributes: SET OF Attribute { type OBJECT IDENTIFIER, values SET OF ANY },
// kept in insertion order. addAttribute(type, value) adds one attribute with one value (a value
// given as an Attributes.ValueSet stands for several values); enumeration gives each attribute's
// value (its ValueSet when it has several); parseAttribute gives the first value of a type.
// Attributes decoded and not changed since encode in the order read; otherwise DER sorts them.
package com.elvinex.jcrypto.pkcs;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1SetOf;

import java.util.Enumeration;
import java.util.Vector;

public class Attributes implements ASN1Interface, Cloneable
{
	/** The values of one attribute when it has more than one. */
	public static class ValueSet extends ASN1SetOf
	{
	}

	private Vector types = new Vector();
	/** Per attribute, a Vector of its values. */
	private Vector values = new Vector();
	private boolean decoded = false;

	public Attributes()
	{
	}

	public Attributes(ASN1Object obj) throws ASN1Exception
	{
		fromASN1Object(obj);
	}

	public void addAttribute(ASN1ObjectIdentifier type, ASN1Object value)
	{
		Vector v = new Vector();
		if (value instanceof ValueSet) {
			for (int i = 0; i < value.getNumberOfComponents(); i++) {
				try {
					v.addElement(value.getComponent(i));
				}
				catch (ASN1Exception e) {
					throw new IllegalStateException(e.toString());
				}
			}
		}
		else if (value != null)
			v.addElement(value);
		types.addElement(type);
		values.addElement(v);
		decoded = false;
	}

	public void addAttribute(ASN1ObjectIdentifier type, ASN1Interface value) throws ASN1Exception
	{
		addAttribute(type, value.toASN1Object());
	}

	/** Removes every attribute of the type; gives whether there was one. */
	public boolean removeAttribute(ASN1ObjectIdentifier type)
	{
		boolean found = false;
		for (int i = types.size() - 1; i >= 0; i--) {
			if (types.elementAt(i).equals(type)) {
				types.removeElementAt(i);
				values.removeElementAt(i);
				found = true;
			}
		}
		if (found)
			decoded = false;
		return found;
	}

	/** The first value of the first attribute of the type, or null. */
	public ASN1Object parseAttribute(ASN1ObjectIdentifier type) throws ASN1Exception
	{
		for (int i = 0; i < types.size(); i++) {
			if (types.elementAt(i).equals(type)) {
				Vector v = (Vector) values.elementAt(i);
				return v.isEmpty() ? null : (ASN1Object) v.elementAt(0);
			}
		}
		return null;
	}

	public int getNumberAttributes()
	{
		return types.size();
	}

	public Enumeration getAttributeTypes()
	{
		return ((Vector) types.clone()).elements();
	}

	public Enumeration getAttributeTypeValues()
	{
		Vector r = new Vector();
		for (int i = 0; i < values.size(); i++) {
			Vector v = (Vector) values.elementAt(i);
			if (v.size() == 1)
				r.addElement(v.elementAt(0));
			else {
				ValueSet s = new ValueSet();
				for (int j = 0; j < v.size(); j++)
					s.insertComponent((ASN1Object) v.elementAt(j), j);
				r.addElement(s);
			}
		}
		return r.elements();
	}

	public ASN1Object toASN1Object() throws ASN1Exception
	{
		ASN1SetOf set = new ASN1SetOf();
		for (int i = 0; i < types.size(); i++) {
			ASN1Sequence attr = new ASN1Sequence();
			attr.addComponent((ASN1ObjectIdentifier) types.elementAt(i));
			ASN1SetOf vals = new ASN1SetOf();
			Vector v = (Vector) values.elementAt(i);
			for (int j = 0; j < v.size(); j++)
				vals.addComponent((ASN1Object) v.elementAt(j));
			vals.setKeepOrder(decoded);
			attr.addComponent(vals);
			set.addComponent(attr);
		}
		set.setKeepOrder(decoded);
		return set;
	}

	public void fromASN1Object(ASN1Object obj) throws ASN1Exception
	{
		types = new Vector();
		values = new Vector();
		if (obj == null)
			return;
		for (int i = 0; i < obj.getNumberOfComponents(); i++) {
			ASN1Object attr = obj.getComponent(i);
			if (attr.getNumberOfComponents() < 1 || !(attr.getComponent(0) instanceof ASN1ObjectIdentifier))
				throw new ASN1Exception("Attributes.fromASN1Object() - not an Attribute: " + attr);
			types.addElement(attr.getComponent(0));
			Vector v = new Vector();
			if (attr.getNumberOfComponents() > 1) {
				ASN1Object vals = attr.getComponent(1);
				for (int j = 0; j < vals.getNumberOfComponents(); j++)
					v.addElement(vals.getComponent(j));
			}
			values.addElement(v);
		}
		decoded = true;
	}

	public Object clone()
	{
		Attributes c = new Attributes();
		for (int i = 0; i < types.size(); i++) {
			c.types.addElement(((ASN1Object) types.elementAt(i)).clone());
			Vector v = (Vector) values.elementAt(i);
			Vector w = new Vector();
			for (int j = 0; j < v.size(); j++)
				w.addElement(((ASN1Object) v.elementAt(j)).clone());
			c.values.addElement(w);
		}
		c.decoded = decoded;
		return c;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("Attributes {");
		for (int i = 0; i < types.size(); i++)
			sb.append(i == 0 ? " " : ", ").append(types.elementAt(i)).append(" = ").append(values.elementAt(i));
		return sb.append(" }").toString();
	}
}
