/*
 * Models the ESS ReceiptsFrom choice as an int mode plus a Vector of GeneralNames that only list
 * mode consults. fromASN1Object switches on the context tag: tag 0 carries an implicitly tagged
 * INTEGER that must be 0 or 1 and becomes the mode as is, while tag 1 carries a SEQUENCE whose
 * components each become a GeneralNames. toASN1Object rebuilds the same tagged forms from the
 * mode, and requestsReceiptFrom answers for one recipient from the mode and list. The list getter
 * and list setter both pass vectors through SMIMEUtils.generalNamesVector_clone instead of sharing
 * the caller's Vector.
 */
package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEUtils;

import java.util.Vector;

/*
 The ESSReceiptsFrom will always contain one of: AllOrFirstTier, or
 receiptList
 The default is AllOrFirstTier with the integer (and so value)
 having 0 meaning "receipts are requested from all recipients"
*/
/* This class implements the following ASN.1 definition :
ReceiptsFrom ::= CHOICE {
    allOrFirstTier  [0] AllOrFirstTier,
     -- formerly "allOrNone [0] AllOrNone"
    receiptList     [1] SEQUENCE OF GeneralNames }
*/

public class ESSReceiptsFrom implements ASN1Interface, Cloneable
{
  /**
   * Values 0 and 1 double as the AllOrFirstTier INTEGER written under tag [0] and read back into
   * mode, so they must stay 0 and 1; RECEIPTS_FROM_LIST (2) is internal only and is never encoded
   * as an integer.
   */
  public static final int RECEIPTS_FROM_ALL = 0;
  public static final int RECEIPTS_FROM_FIRST_TIER = 1;
  public static final int RECEIPTS_FROM_LIST = 2;

  private int mode = RECEIPTS_FROM_ALL; // The default
  /**
   * Used only while mode is RECEIPTS_FROM_LIST; switching to another mode keeps the list, but
   * getReceiptList then returns null and encoding ignores it.
   */
  private Vector receiptList = null;

  public ESSReceiptsFrom ()
  {
  }

  public ESSReceiptsFrom (ASN1Object o) throws ASN1Exception
  {
    fromASN1Object (o);
  }

  public ESSReceiptsFrom (ESSReceiptsFrom esssf)
  {
    mode = esssf.mode;
    // getReceiptList yields null unless the source is in list mode, so copying an ALL or
    // FIRST_TIER object drops any list it still holds.
    receiptList = esssf.getReceiptList();
  }

  public ESSReceiptsFrom (Vector generalNamesVector)
  {
    setReceiptsFromList (generalNamesVector);
  }


  /**
   * Does not change the mode, so names added while in ALL or FIRST_TIER mode are not used until
   * setMode(RECEIPTS_FROM_LIST) is called; setReceiptsFromList would replace them instead.
   */
  public void addReceiptRecipient (GeneralNames name)
  {
    if (receiptList == null)
      receiptList = new Vector();
    receiptList.addElement(name);
  }

  public Object clone()
  {
    return new ESSReceiptsFrom (this);
  }

  public boolean equals (Object o)
  {
    boolean e;

    if (! (o instanceof ESSReceiptsFrom))
      e = false;
    else
    {
      ESSReceiptsFrom rfPtr = (ESSReceiptsFrom) o;

      if (mode == rfPtr.mode)
      {
        e = true;
        // Only list mode compares lists, so two ALL objects holding different leftover lists are
        // still equal.
        if (mode == RECEIPTS_FROM_LIST)
        {
          // The other side's list comes back through getReceiptList, so it may be null when that
          // object has no list.
          e = SMIMEUtils.generalNamesVector_equals (rfPtr.getReceiptList(), this.receiptList);
        }
      }
      else
        e = false;
    }
    return e;
  }

  public void fromASN1Object (ASN1Object o) throws ASN1Exception
  {
    // The context tag number selects the CHOICE branch: 0 for allOrFirstTier, 1 for receiptList.
    int tag = o.taggedValue();

    switch (tag)
    {
      case 0 :
        ASN1Object dO = null;
        try
        {
          // Reads the [0] content as an INTEGER; any decoding failure is wrapped in an
          // ASN1Exception.
          dO = DERCoder.decodeImplicit (o, ASN1.INTEGER);
        }
        catch (Exception e)
        {
          throw new ASN1Exception ("ESSReceiptsFrom.fromASN1Object() - could not decode the allOrFirstTier Object", e);
        }
        mode = ((ASN1Integer) dO).getIntValue();
        // Example: [0] INTEGER 1 gives mode RECEIPTS_FROM_FIRST_TIER, while INTEGER 2 is rejected
        // even though it equals RECEIPTS_FROM_LIST, so list mode can never come from tag 0.
        if (mode != RECEIPTS_FROM_ALL && mode != RECEIPTS_FROM_FIRST_TIER)
        {
          throw new ASN1Exception (new StringBuffer ("ESSReceiptsFrom.fromASN1Object() - Unknown value for AllOrFirstTier: ").append (mode).toString());
        }
        break;

      case 1 :
        dO = null;

        try
        {
          dO = DERCoder.decodeImplicit (o, ASN1.SEQUENCE);

        }
        catch (CoderException e)
        {
          throw new ASN1Exception ("ESSReceiptsFrom.fromASN1Object() - could not decode the receiptList Object", e);
        }
        ASN1Sequence sequenceOfRecipients = (ASN1Sequence) dO;
        mode = RECEIPTS_FROM_LIST;
        // Any earlier list is replaced; an empty SEQUENCE leaves an empty, non-null list, which
        // toASN1Object encodes back as an empty [1].
        receiptList = new Vector();
        for (int i=0; i < sequenceOfRecipients.getNumberOfComponents(); i++)
        {
          // Each component is parsed by the GeneralNames constructor, and an error from it
          // propagates out of this method.
          GeneralNames gn = new GeneralNames (sequenceOfRecipients.getComponent (i));
          receiptList.addElement (gn);
        }
        break;

      default :
        throw new ASN1Exception (new StringBuffer ("ESSReceiptsFrom.fromASN1Object() - Unknown tag on ReceiptsFrom: ").append (tag).toString());
    }

  }

  public int getMode()
  {
    return mode;
  }

  //If (mode == RECEIPTS_FROM_LIST) it returns the receiptList:
  public Vector getReceiptList()
  {
    // Null is returned both when the mode is not list and when list mode has no list set.
    Vector temp = null;
    if (mode == RECEIPTS_FROM_LIST && receiptList != null)
      temp = SMIMEUtils.generalNamesVector_clone (receiptList);
    return temp;
  }


  //If (mode == RECEIPTS_FROM_ALL) it returns true:
  public boolean isReceiptsFromAll()
  {
    return mode == RECEIPTS_FROM_ALL;
  }


  //If (mode == RECEIPTS_FROM_FIRST_TIER) it returns true:
  public boolean isReceiptsFromFirstTier()
  {
    return mode == RECEIPTS_FROM_FIRST_TIER;
  }


  //If (mode == RECEIPTS_FROM_LIST) it returns true:
  public boolean isReceiptsFromList()
  {
    return mode == RECEIPTS_FROM_LIST;
  }


  /* Pass in the recipient's names, and whether he is in the first tier, and a return
     value will indicate whether receipts are requested by him */
  public boolean requestsReceiptFrom (GeneralNames recipient, boolean isInFirstTier) throws SMIMEException
  {
    boolean requested = false;
    switch (this.mode)
    {
      case RECEIPTS_FROM_ALL :
        requested = true;
        break;

      case RECEIPTS_FROM_FIRST_TIER :
        if (isInFirstTier)
          requested = true;
        break;

      case RECEIPTS_FROM_LIST :
        // In list mode a null list means nobody is asked for a receipt.
        if (receiptList != null)
        {
          for (int i=0; i<receiptList.size(); i++)
          {
            // Linear scan that stops at the first entry generalNames_equals reports as matching.
            if (SMIMEUtils.generalNames_equals (recipient, (GeneralNames) receiptList.elementAt (i)))
            {
              requested = true;
              break;
            }
          }
        }
        break;

      default :
        // Reachable only after setMode stored a value other than 0, 1 or 2.
        throw new SMIMEException ("Unknown ReceiptsFrom mode");
    }
    return requested;
  }


  /* Pass in the recipient's RFC 822 address, and whether he is in the first tier, and a return
     value will indicate whether receipts are requested by him */
  public boolean requestsReceiptFrom (String RFC822Eaddr, boolean isInFirstTier) throws SMIMEException
  {
    // Builds a GeneralNames holding only this address, so it matches only list entries that
    // generalNames_equals treats as equal to that single-name value.
    GeneralNames recipient = new GeneralNames();
    recipient.addRFC822Name (RFC822Eaddr);
    return requestsReceiptFrom (recipient, isInFirstTier);
  }


  public void setMode (int mode)
  {
    // No range check: a value outside 0..2 makes requestsReceiptFrom throw SMIMEException and
    // toASN1Object throw ASN1Exception.
    this.mode = mode;
  }


  public void setReceiptsFromAll()
  {
    mode = RECEIPTS_FROM_ALL;
  }


  public void setReceiptsFromFirstTier()
  {
    mode = RECEIPTS_FROM_FIRST_TIER;
  }


  public void setReceiptsFromList (Vector generalNamesVector)
  {
    mode = RECEIPTS_FROM_LIST;
    // A null argument still selects list mode but leaves the list null, so toASN1Object throws and
    // requestsReceiptFrom returns false.
    if (generalNamesVector != null)
    {
      receiptList = SMIMEUtils.generalNamesVector_clone (generalNamesVector);
    }
    else
      receiptList = null;
  }

  //Returns an ASN1Object with the right tag:
  public ASN1Object toASN1Object() throws ASN1Exception
  {
    ASN1Object returnO = null;

    switch (mode)
    {
      case RECEIPTS_FROM_ALL :
        // The encoded integer is the mode constant itself, then implicitly tagged [0].
        returnO = new ASN1Integer (RECEIPTS_FROM_ALL);
        returnO.setImplicit(0);
        break;

      case RECEIPTS_FROM_FIRST_TIER :
        returnO = new ASN1Integer (RECEIPTS_FROM_FIRST_TIER);
        returnO.setImplicit(0);
        break;

      case RECEIPTS_FROM_LIST :
        // Only a null list is rejected; an empty list encodes as an empty sequence.
        if (receiptList == null)
          throw new ASN1Exception ("ESSReceiptsFrom.toASN1Object() - receipt list was null");

        ASN1Sequence rfList = new ASN1Sequence();
        GeneralNames gn;

        for (int i=0; i<receiptList.size(); i++)
        {
          gn = (GeneralNames) receiptList.elementAt (i);
          rfList.addComponent (gn.toASN1Object());
        }

        returnO = rfList;
        // The sequence is retagged implicit [1], matching the tag fromASN1Object expects for
        // receiptList.
        returnO.setImplicit(1);
        break;

      default :
        throw new ASN1Exception ("ESSReceiptsFrom.toASN1Object() - Unknown receiptsFrom mode");
    }
    return returnO;
  }
}
