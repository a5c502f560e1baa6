/*
 * Models one security category as an OID type plus an arbitrary ASN.1 value, tagged [0] implicit
 * and [1] explicit. The setters, getters and copy constructor all pass values through clone()
 * instead of storing or handing out the caller's references. fromASN1Object accepts the [0] type
 * either with parsed components or as raw bytes it re-decodes, and unwraps the [1] value
 * explicitly. toASN1Object builds the sequence, then BER-encodes and decodes it so callers receive
 * a freshly decoded tree.
 */
package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1ContextSpecific;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1UTF8String;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.messaging.cms.CMSUtils;

/* This class implements the following ASN.1 definition:
SecurityCategory ::= SEQUENCE {
    type  [0] IMPLICIT OBJECT IDENTIFIER,
    value [1] ANY DEFINED BY type }
*/

public class ESSSecurityCategory implements ASN1Interface, Cloneable
{
  private ASN1ObjectIdentifier type;
  /**
   * Any ASN.1 object; it is kept with an explicit [1] tag once decoded or encoded.
   */
  private ASN1Object value;

  public ESSSecurityCategory()
  {
    type = null;
    value = null;
  }

  //Accepts a decoded ASN1Object:
  public ESSSecurityCategory (ASN1ObjectIdentifier oid, ASN1Object value)
  {
    // Both setters store the result of clone() on the argument instead of the argument itself.
    setType (oid);
    setValue (value);
  }

  public ESSSecurityCategory (ASN1Object o) throws ASN1Exception
  {
    fromASN1Object (o);
  }

  /*Constructor; pass in an OID ASN1Object and a string, stored as a UTF-8 string*/
  public ESSSecurityCategory (ASN1ObjectIdentifier oid, String labelValue)
  {
    setType (oid);
    // The label string is wrapped as a UTF8String value.
    setValue (new ASN1UTF8String (labelValue));
  }

  public ESSSecurityCategory (ESSSecurityCategory essSC)
  {
    // Takes the fields through getType and getValue, which return clone() results rather than the
    // source's own fields.
    this.type = essSC.getType();
    this.value = essSC.getValue();
  }

  public Object clone ()
  {
    return new ESSSecurityCategory (this);
  }



  public boolean equals (Object o)
  {
    boolean ret = true;
    //cast
    ESSSecurityCategory essSC = o instanceof ESSSecurityCategory ? (ESSSecurityCategory) o : null;
    if (essSC == null)
      ret = false;
    else
    {
      //check for equal types:
      if (! CMSUtils.equals (essSC.getType(), this.type))
        ret = false;

      //check for equal values:
      if (! CMSUtils.equals (essSC.getValue(), this.value))
        ret = false;
    }
    return ret;
  }


  public void fromASN1Object (ASN1Object o) throws ASN1Exception
  {
    if (o != null)
    {
      if (o.getTag().equals (ASN1.SEQUENCE))
      {
        ASN1Sequence seq = (ASN1Sequence) o;

        int seqPtr=0;
        // The first component must be the context-specific [0] holding the OID.
        ASN1Object componentO = seq.getComponent (seqPtr++);

        //component 1, type as OID
        if (componentO.getTag().equals (ASN1.CONTEXT_SPECIFIC) && componentO.taggedValue() == 0)
        {
          ASN1ContextSpecific conSpec = (ASN1ContextSpecific)componentO;
          try
          {
            ASN1Object typeOID;
            // Handles two shapes: if the [0] wrapper already holds parsed components the first one
            // is used, otherwise its BER bytes are decoded again and read as an implicit OBJECT
            // IDENTIFIER.
            if (conSpec.getNumberOfComponents() != 0)
            {
              typeOID = conSpec.getComponent (0);
            }
            else
            {
              byte[] encodedData = conSpec.getBERBytes();
              typeOID = BERCoder.decode (encodedData);
              typeOID = (ASN1ObjectIdentifier) DERCoder.decodeImplicit (typeOID, ASN1.OBJECT_IDENTIFIER);
            }

            if (! typeOID.getTag().equals (ASN1.OBJECT_IDENTIFIER))
              throw new ASN1Exception ("Unexpected ASN.1 component in " + "security category - looking for OID within Context-specific [0]");
            else
            {
              try   //  throws CoderException
              {
                // The component is run through decodeImplicit once more so the stored field is an
                // ASN1ObjectIdentifier, then retagged [0] below.
                type = (ASN1ObjectIdentifier)
                    DERCoder.decodeImplicit (typeOID, ASN1.OBJECT_IDENTIFIER);
              }
              catch (CoderException ce)
              {
                throw new ASN1Exception ("ESSSecurityCategory.fromASN1Object() - ," + ce);
              }
              type.setImplicit (0);
            }
          }   // End of outer try-catch pair
          catch (CoderException ce)
          {
            throw new ASN1Exception ("Could not decode properly, invalid data");
          }
          catch (ASN1Exception ae)
          {
            // Any ASN1Exception raised in this block, including the OID tag check above, is
            // replaced by this generic message.
            throw new ASN1Exception ("could not read content of " + "context-specific 'Type'");
          }
        }
        else
          throw new ASN1Exception ("Unexpected ASN.1 component in security category - looking for Context-specific [0]");

        //componentO =get the next component.
        componentO = seq.getComponent (seqPtr++);

        //component 2, value is an ASN1Object but look for a context-specific class:
        if (componentO.getTag().equals (ASN1.CONTEXT_SPECIFIC) && componentO.taggedValue() == 1)
        {
          ASN1ContextSpecific conSpec = (ASN1ContextSpecific)componentO;
          try
          {
            // The first component of the [1] wrapper is decoded explicitly and then marked
            // explicit [1] again so re-encoding gives the same tagging.
            value = DERCoder.decodeExplicit (conSpec.getComponent (0));
            value.setExplicit (1);
          }
          catch (CoderException ce)
          {
            throw new ASN1Exception ("could not decode properly, Invalid data");
          }
          catch (ASN1Exception ae)
          {
            throw new ASN1Exception ("could not read content of " + "context-specific 'Value'");
          }
        }
        else
          throw new ASN1Exception ("Unexpected ASN.1 component in security category - " + "looking for ANY [1]");
      }
      else
        throw new ASN1Exception ("Expecting the security category " + "to be a sequence");
    }
  }


  public ASN1ObjectIdentifier getType()
  {
    ASN1ObjectIdentifier temp = null;
    if (type != null)
      temp = (ASN1ObjectIdentifier) type.clone();
    return temp;
  }


  public ASN1Object getValue()
  {
    ASN1Object temp = null;
    if (value != null)
      temp = (ASN1Object) value.clone();
    return temp;
  }


  public void setType (ASN1ObjectIdentifier type)
  {
    if (type != null)
      this.type = (ASN1ObjectIdentifier) type.clone();
    else
      this.type = null;
  }


  /*Takes the directly encodable value; a copy of it is stored*/
  public void setValue (ASN1Object value)
  {
    if (value != null)
      this.value = (ASN1Object) value.clone();
    else
      this.value = null;
  }


  //Returns the ASN1Object in its final format (ready for DER encoding)
  public ASN1Object toASN1Object() throws ASN1Exception
  {
    ASN1Sequence dO = new ASN1Sequence();

    if (type != null)
    {
      // getType returns a clone, so setImplicit here does not touch the stored field.
      ASN1ObjectIdentifier typeO = getType();
      typeO.setImplicit (0);
      dO.addComponent (typeO);
      if (value != null)
      {
        // Unlike the type, the stored value itself is retagged, not a copy.
        value.setExplicit (1);
        dO.addComponent (value);
      }
    }
    else
      throw new ASN1Exception ("No type");

    try
    {
      // Encoding and then decoding returns a separately decoded object tree rather than the live
      // components; any failure is wrapped in an ASN1Exception.
      byte[] encodedData = BERCoder.encode (dO);
      return BERCoder.decode (encodedData);
    }
    catch (Exception e)
    {
      throw new ASN1Exception ("ESSSecurityCategory.toASN1Object()," + e.getMessage());
    }

  }


  public java.lang.String toString()
  {
    String ret = null;
    // Returns null when no type is set, even if a value is present.
    if (type != null)
    {
      ret = "Type: " + type.toString();
      if (value != null)
        ret += "; Value: " + value.toString();
    }
    return ret;
  }
}
