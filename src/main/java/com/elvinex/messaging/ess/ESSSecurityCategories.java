/*
 * Holds an ordered Vector of ESSSecurityCategory objects, with null meaning no categories were
 * ever set. fromASN1Object requires a universal SET and builds one ESSSecurityCategory per
 * component; toASN1Object checks the 1..64 size bound and builds a SET from each element's own
 * encoding. The bound is checked only when encoding, so the add and set methods accept any count.
 */
package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Set;
import com.elvinex.jcrypto.asn1.ASNTag;

import java.util.Vector;

/* This class implements the following ASN.1 definition:
SecurityCategories ::= SET SIZE (1..ub-security-categories) OF
      SecurityCategory

ub-security-categories INTEGER ::= 64
*/
public class ESSSecurityCategories implements ASN1Interface, Cloneable
{
  /**
   * Null and empty are distinct states: equals treats them as unequal and toString returns null
   * versus an empty string.
   */
  private Vector securityCategories;
  public final static int UB_SECURITY_CATEGORIES = 64; //fixed

  public ESSSecurityCategories()
  {
    securityCategories = null;
  }

  //Accepts a decoded ASN1Object:
  public ESSSecurityCategories (ASN1Object o) throws ASN1Exception
  {
    fromASN1Object (o);
  }

  public ESSSecurityCategories (ESSSecurityCategories essSCs)
  {
    securityCategories = null;
    if (essSCs != null)
    {
      // getSecurityCategories returns a Vector.clone, a shallow copy, so the two objects share the
      // same ESSSecurityCategory elements.
      securityCategories = essSCs.getSecurityCategories();
    }
  }

  //Adds one ESSSecurityCategory to the SecurityCategories:
  public void addSecurityCategory (ESSSecurityCategory essSC)
  {
    if (securityCategories == null)
      securityCategories = new Vector();
    securityCategories.addElement (essSC);
  }


  public Object clone ()
  {
    return new ESSSecurityCategories (this);
  }

  /* Takes i: the SecurityCategory to be removed (the first SecurityCategory is
   * i=0) */
  public void deleteSecurityCategory (int i)
  {
    if (securityCategories != null)
      securityCategories.removeElementAt (i);
  }


  public boolean equals (Object o)
  {
    boolean ret = true;
    ESSSecurityCategories essSCs = (ESSSecurityCategories) o;

    if (essSCs != null)
    {
      if (essSCs.securityCategories != null && this.securityCategories != null)
      {
        // Vector.equals compares element by element in order using ESSSecurityCategory.equals, so
        // the same categories in a different order compare unequal.
        if (! securityCategories.equals (essSCs.securityCategories))
          ret = false;
      }
      else if (essSCs.securityCategories == null && this.securityCategories == null)
      {
        /*both are null*/
      }
      else
        ret = false;
    }
    else
      ret = false;
    return ret;
  }


  public void fromASN1Object (ASN1Object o) throws ASN1Exception
  {
    // A null argument leaves the field unchanged, which is null when called from the ASN1Object
    // constructor.
    if (o != null)
    {
      if (o.getTag().equals (ASN1.SET))
      {
        // Replaces any earlier content; an empty SET gives an empty vector that toASN1Object later
        // rejects.
        securityCategories = new Vector();
        ASN1Set seCs = (ASN1Set) o;
        for (int i=0; i<seCs.getNumberOfComponents(); i++)
        {
          ASN1Object sc = seCs.getComponent (i);
          ESSSecurityCategory essSC = new ESSSecurityCategory (sc);
          securityCategories.addElement (essSC);
        }
      }
      else
        throw new ASN1Exception ("Expecting the security categories to be a set");
    }
  }


  public Vector getSecurityCategories()
  {
    Vector temp = null;
    if (securityCategories != null)
    {
      temp = (Vector) securityCategories.clone();
    }
    return temp;
  }


  /* gets a specific ESS Security Category at index i */
  public ESSSecurityCategory getSecurityCategory (int i)
  {
    ESSSecurityCategory essSC = null;

    // An index at or past the size returns null rather than throwing.
    if (securityCategories != null && securityCategories.size() > i)
    {
      essSC = (ESSSecurityCategory) securityCategories.elementAt (i);
    }
    return essSC;
  }


  public static boolean hasTag (ASNTag tag)
  {
    boolean ret = false;
    if (tag != null && tag.equals (ASN1.SET))
      ret = true;
    return ret;
  }


  /* Returns the number of security categories */
  public int numSecurityCategories()
  {
    int i=0;
    if (securityCategories != null)
      i = securityCategories.size();
    return i;
  }


  public Vector retrieveSecurityCategories()
  {
    // Returns the live internal Vector, unlike getSecurityCategories, so changes to it alter this
    // object.
    return securityCategories;
  }


  /* Takes a Vector of ESSSecurityCategory types
   * The Vector MUST contain at least one ESSSecurityCategory type
   * It MUST not contain more than ub-security-categories (64)*/
  public void setSecurityCategories (Vector categories)
  {
    // Vector.clone is shallow: the vector is new but the category objects are shared with the
    // caller.
    if (categories != null)
      securityCategories = (Vector) categories.clone();
    else
      securityCategories = null;
  }


  //Returns the ASN1Object in its final format (ready for DER encoding)
  public ASN1Object toASN1Object() throws ASN1Exception
  {
    ASN1Object dO = null;

    // Example: 0 or 65 categories throw, while 1 through 64 are encoded.
    if (securityCategories == null || securityCategories.size() < 1)
      throw new ASN1Exception ("Security Categories must contain at least one security category");
    else if (securityCategories.size() > UB_SECURITY_CATEGORIES)
      throw new ASN1Exception ("Security Categories must contain at most ub-security-categories " +
                               "(64) security categories");
    dO = new ASN1Set();
    for (int i=0; i<securityCategories.size(); i++)
    {
      ((ASN1Set) dO).addComponent
          (((ESSSecurityCategory) securityCategories.elementAt(i)).toASN1Object());
    }
    return dO;
  }


  public String toString()
  {
    String ret = null;
    ESSSecurityCategory essSC;

    if (securityCategories != null)
    {
      // With an empty vector the loop never runs and an empty string is returned.
      ret = new String();
      for (int i=0; i<numSecurityCategories(); i++)
      {
        essSC = getSecurityCategory (i);
        ret = ret + "\tSecurity Category: " + essSC.toString() + "\r\n";
      }
    }
    return ret;
  }
}
