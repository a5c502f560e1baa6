// Stand-in helper of J/CRYPTO's ASN.1 types: the common part of SEQUENCE, SET and SET OF.
package com.elvinex.jcrypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class ASN1Constructed extends ASN1Object
{
	protected Vector components = new Vector();

	public void addComponent(ASN1Object component) throws ASN1Exception
	{
		if (component != null)
			components.addElement(component);
		changed();
	}

	public void addComponent(ASN1Interface component) throws ASN1Exception
	{
		if (component != null)
			addComponent(component.toASN1Object());
	}

	public void insertComponent(ASN1Object component, int index)
	{
		components.insertElementAt(component, index);
		changed();
	}

	/** Called when components change. */
	protected void changed()
	{
	}

	public int getNumberOfComponents()
	{
		return components.size();
	}

	public ASN1Object getComponent(int index) throws ASN1Exception
	{
		if (index < 0 || index >= components.size())
			throw new ASN1Exception("ASN1: no component " + index + " (of " + components.size() + ")");
		return (ASN1Object) components.elementAt(index);
	}

	public void setComponentImplicit(int index, int tag) throws ASN1Exception
	{
		getComponent(index).setImplicit(tag);
	}

	public void setComponentExplicit(int index, int tag) throws ASN1Exception
	{
		getComponent(index).setExplicit(tag);
	}

	public void setComponentOptional(int index, boolean optional) throws ASN1Exception
	{
		getComponent(index).setOptional(optional);
	}

	protected boolean isConstructedType()
	{
		return true;
	}

	protected void encodeContent(OutputStream out, boolean der) throws IOException
	{
		for (int i = 0; i < components.size(); i++)
			((ASN1Object) components.elementAt(i)).encode(out, der);
	}

	public Object clone()
	{
		ASN1Constructed c = (ASN1Constructed) super.clone();
		c.components = new Vector();
		for (int i = 0; i < components.size(); i++)
			c.components.addElement(((ASN1Object) components.elementAt(i)).clone());
		return c;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(tagString()).append(getTag()).append(" {");
		for (int i = 0; i < components.size(); i++)
			sb.append(i == 0 ? " " : ", ").append(components.elementAt(i));
		return sb.append(" }").toString();
	}
}
