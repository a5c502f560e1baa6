/*
 * Holds the tagging context for one ASN.1 field: whether it is tagged implicitly, explicitly or
 * not at all, the tag number, an inner tag, and flags for optional, ANY, CHOICE, null and
 * constructed. Setters fill in the context, and applyContextTo passes the tag mode and number on
 * to an ASN1Object. The constructors and setImplicit store a new ASNTag built from the given tag,
 * and innerTag returns another new one, so a caller never holds the stored instance.
 */
package com.elvinex.messaging.utils;

public class ASNExtContext
{
    public static final int TAG_NONE = 0;
    public static final int TAG_IMPLICIT = 1;
    public static final int TAG_EXPLICIT = 2;
    private com.elvinex.jcrypto.asn1.ASNTag tag = null;
    /**
     * Starts as TAG_NONE, so applyContextTo leaves an object untouched until a setter picks a
     * mode.
     */
    private int context = TAG_NONE;
	private boolean optional = false;
    private int value = 0;
    private boolean any = false;
    private boolean choice = false;
    private boolean nullFlag = true;
    private boolean constructed = false;
    public ASNExtContext(int taggedContext, int taggedValue, com.elvinex.jcrypto.asn1.ASNTag tag)
    {
        super();
        this.context = taggedContext;
        this.value = taggedValue;
        this.tag = new com.elvinex.jcrypto.asn1.ASNTag(tag);

    }
    public ASNExtContext(com.elvinex.jcrypto.asn1.ASNTag tag)
    {
        super();
      if(tag != null){
          this.tag = new com.elvinex.jcrypto.asn1.ASNTag(tag);
      }
    }
    public void applyContextTo(com.elvinex.jcrypto.asn1.ASN1Object obj) throws com.elvinex.jcrypto.asn1.ASN1Exception
    {
        // The implicit mode is checked first, and with TAG_NONE neither branch runs. For example,
        // after setExplicit(3) this method calls obj.setExplicit(3).
        if (isImplicit())
        {
            obj.setImplicit(this.value);
        }else{

        if (isExplicit())
        {
            obj.setExplicit(this.value);
        }
            }
    }
    public com.elvinex.jcrypto.asn1.ASNTag innerTag()
    {
		  com.elvinex.jcrypto.asn1.ASNTag tempTag = null;
		  if (tag != null)
			   tempTag = new com.elvinex.jcrypto.asn1.ASNTag(tag);
		return tempTag;
    }
    public boolean isAny()
    {
        return this.any;
    }
    public boolean isChoice()
    {
        return this.choice;
    }
    public boolean isConstructed()
    {
        return this.constructed;
    }
    public boolean isExplicit()
    {
        return this.context == TAG_EXPLICIT;
    }
    public boolean isImplicit()
    {
        return this.context == TAG_IMPLICIT;
    }
    public boolean isNull()
    {
        return this.nullFlag;
    }
    public boolean isOptional()
    {
        return this.optional;
    }
    /**
     * Clears only the mode and the number; the inner tag and the constructed flag set by
     * setExplicit keep their values.
     */
    public void removeTag()
    {
        this.context = TAG_NONE;
        this.value = 0;
    }
    public void setAny(boolean any)
    {
        this.any = any;
    }
    public void setChoice(boolean choice)
    {
        this.choice = choice;
    }
    public void setConstructed(boolean constructed)
    {
        this.constructed = constructed;
    }
    public void setExplicit(int taggedValue)
    {
        this.value = taggedValue;
        this.context = TAG_EXPLICIT;
        // An explicit tag wraps the inner encoding, so the context is marked constructed.
        // setImplicit leaves this flag as it is.
        this.constructed = true;
    }
    public void setImplicit(int taggedValue)
    {
        this.value = taggedValue;
        this.context = TAG_IMPLICIT;
    }
    public void setImplicit(int taggedValue, com.elvinex.jcrypto.asn1.ASNTag tag)
    {
        setImplicit(taggedValue);
        this.tag = new com.elvinex.jcrypto.asn1.ASNTag(tag);
    }

    public void setNull(boolean nullFlag)
    {
        this.nullFlag = nullFlag;
    }
    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }
    public int taggedContext()
    {
        return this.context;
    }
    public int taggedValue()
    {
        return this.value;
    }
}
