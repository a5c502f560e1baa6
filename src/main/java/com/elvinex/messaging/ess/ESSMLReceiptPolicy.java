package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Null;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEUtils;

import java.util.Vector;

/**
 * Implements S/MIME Enhanced Security Services Mailing List Receipt Policy
 */
public class ESSMLReceiptPolicy implements ASN1Interface, Cloneable {
    /**
     * No mailing list receipts
     */
    public static final int RECEIPTS_NONE = 0;

    /**
     * Send receipts to the list of people instead of sending receipts to the
     * mailing list itself
     */
    public static final int RECEIPTS_INSTEAD_OF = 1;

    /**
     * Send receipts to the list of people in addition to sending receiptes to
     * the mailing list itself
     */
    public static final int RECEIPTS_IN_ADDITION_TO = 2;

    /**
     * The mode starts as RECEIPTS_NONE with both lists null. Each list only counts while the mode
     * matches it. Other parts of this class treat a non-null list as an existing choice.
     */
    private int mode = RECEIPTS_NONE;
    private Vector insteadOf = null;
    private Vector inAdditionTo = null;

    /**
     * Default constructor
     */
    public ESSMLReceiptPolicy() {
    } // empty

    /**
     * Constructor from DER encoding
     */
    public ESSMLReceiptPolicy(ASN1Object object) throws ASN1Exception {
        // The tag number of the encoded choice picks the mode, so decoding fully sets this
        // object's mode.
        fromASN1Object(object);
    } // ESSMLReceiptPolicy

    /**
     * Copy constructor, so that no references are shared
     */
    public ESSMLReceiptPolicy(ESSMLReceiptPolicy e) {
        mode = e.mode;
        // The getters return null unless the mode matches their list. Only the list of the current
        // mode is carried into the copy, and the other list stays null.
        insteadOf = e.getInsteadOf();
        inAdditionTo = e.getInAdditionTo();
    } // ESSMLReceiptPolicy

    /**
     * Add one more set of names to compose the InAdditionTo list
     *
     * @param names
     */
    public void addInAdditionTo(GeneralNames names) throws SMIMEException {
        // check that we're already in 'InAdditionTo' mode, otherwise
        // switch - or throw an exception if we can't switch because
        // there is already receipt information.
        if (mode != RECEIPTS_IN_ADDITION_TO) {
            // Only an existing insteadOf list blocks the switch. With mode RECEIPTS_NONE and no
            // lists, the first add simply picks this mode. setMode and setReceiptsFromNone leave
            // the lists in place, so an earlier insteadOf list still blocks this add after such
            // calls.
            if (insteadOf != null) {
                throw new SMIMEException("ESSMLReceiptPolicy.addInAdditionTo() - Cannot add inAdditionTo information if there is already insteadOf info set.");
            }
            mode = RECEIPTS_IN_ADDITION_TO;
        }

        // The list is created on first use. Each call appends one GeneralNames entry, and
        // duplicates are kept.
        if (inAdditionTo == null) {
            inAdditionTo = new Vector();
        }
        inAdditionTo.addElement(names);
    }

    /**
     * Add one more email address to compose the InAdditionTo list
     *
     * @param email
     */
    public void addInAdditionTo(String email) throws SMIMEException {
        // One address becomes a GeneralNames holding a single RFC 822 name. Repeated calls add
        // separate entries, not names within one entry.
        GeneralNames names = new GeneralNames();
        names.addRFC822Name(email);
        addInAdditionTo(names);
    }

    /**
     * Add one more set of names to compose the InsteadOf list
     *
     * @param names
     */
    public void addInsteadOf(GeneralNames names) throws SMIMEException {
        // check that we're already in 'InsteadOf' mode, otherwise
        // switch - or throw an exception if we can't switch because
        // there is already inAdditionTo information.
        if (mode != RECEIPTS_INSTEAD_OF) {
            // This mirrors addInAdditionTo. An existing inAdditionTo list blocks the switch even
            // when the mode has since been changed.
            if (inAdditionTo != null) {
                throw new SMIMEException("ESSMLReceiptPolicy.addInAdditionTo() - Cannot add insteadOf information if there is already inAdditionTo info set.");
            }
            mode = RECEIPTS_INSTEAD_OF;
        }

        if (insteadOf == null) {
            insteadOf = new Vector();
        }
        insteadOf.addElement(names);
    } // addInsteadOf

    /**
     * Add one more email address to compose the InsteadOf list
     *
     * @param email
     */
    public void addInsteadOf(String email) throws SMIMEException {
        GeneralNames names = new GeneralNames();
        names.addRFC822Name(email);
        addInsteadOf(names);
    } // addInsteadOf

    /**
     * implements Cloneable interface.
     */
    public Object clone() {
        // Cloning goes through the copy constructor, so a clone keeps only the list of the current
        // mode.
        return new ESSMLReceiptPolicy(this);
    } // clone

    /**
     * Determine if two objects are equivalent.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ESSMLReceiptPolicy)) {
            return false;
        }
        ESSMLReceiptPolicy oo = (ESSMLReceiptPolicy) o;

        // Every check runs, and any single mismatch makes the result false.
        boolean ret = true;
        if (mode != oo.mode) {
            ret = false;
        }

        if (!SMIMEUtils.generalNamesVector_equals(oo.getInsteadOf(), insteadOf)) {
            ret = false;
        }

        if (!SMIMEUtils.generalNamesVector_equals(oo.getInAdditionTo(), inAdditionTo)) {
            ret = false;
        }


        return ret;
    } // equals

    /**
     * Set the ESSMLReceiptPolicy object data from the ASN.1 data
     */
    public void fromASN1Object(ASN1Object object) throws ASN1Exception {
        // The tag number is compared directly with the mode constants. So 0, 1 and 2 serve both as
        // modes and as the implicit tags written by toASN1Object.
        int tag = object.taggedValue();

        switch (tag) {
            case RECEIPTS_NONE:
                mode = RECEIPTS_NONE;

                // There isn't anything else to read
                break;

            case RECEIPTS_INSTEAD_OF:
                mode = RECEIPTS_INSTEAD_OF;

                // get the VectorOfAddresses instance, with the DER blob,
                // and create an actual Vector of addresses.
                ASN1Object insteadOfBlob = null;
                try {
                    // The list is implicitly tagged, so its content is read back as a SEQUENCE. A
                    // decode failure is rethrown as ASN1Exception with the cause attached.
                    insteadOfBlob = DERCoder.decodeImplicit(object, ASN1.SEQUENCE);
                } catch (CoderException e) {
                    throw (new ASN1Exception("ESSMLReceiptPolicy.fromASN1Object() - could not decode the insteadOf Object", e));
                }

                // A decoded value that is not a sequence raises ClassCastException rather than
                // ASN1Exception.
                ASN1Sequence insteadOfSeq = (ASN1Sequence) insteadOfBlob;

                // This replaces any insteadOf list, but an inAdditionTo list left from earlier use
                // is not cleared here.
                insteadOf = new Vector();
                for (int i = 0; i < insteadOfSeq.getNumberOfComponents(); i++) {
                    GeneralNames name = new GeneralNames(insteadOfSeq.getComponent(i));
                    insteadOf.addElement(name);
                }
                break;

            case RECEIPTS_IN_ADDITION_TO:
                mode = RECEIPTS_IN_ADDITION_TO;

                // get the VectorOfAddresses instance, with the DER blob,
                // and create an actual Vector of addresses.
                ASN1Object inAdditionToBlob = null;
                try {
                    inAdditionToBlob = DERCoder.decodeImplicit(object, ASN1.SEQUENCE);
                } catch (CoderException e) {
                    throw (new ASN1Exception("ESSMLReceiptPolicy.fromASN1Object() - could not decode the inAdditionTo Object", e));
                }

                ASN1Sequence inAdditionToSeq = (ASN1Sequence) inAdditionToBlob;

                // This replaces any inAdditionTo list. An insteadOf list left from earlier use is
                // not cleared here.
                inAdditionTo = new Vector();
                for (int i = 0; i < inAdditionToSeq.getNumberOfComponents(); i++) {
                    GeneralNames name = new GeneralNames(inAdditionToSeq.getComponent(i));
                    inAdditionTo.addElement(name);
                }
                break;

            default:
                // Any tag other than 0, 1 or 2 is rejected. The mode keeps its earlier value in
                // that case.
                throw (new ASN1Exception("ESSMLReceiptPolicy.fromASN1Object() - Unknown tag on mlReceiptPolicy: " + tag));
        }
    } // fromASN1Object

    /**
     * Get the vector of InAddtionTo addresses.
     * <p/>
     * @return a copy of the InAdditionTo list, or null if not in that mode
     */
    public Vector getInAdditionTo() {
        Vector ret = null;

        // The result is null when the mode differs, even if a list for this mode is still stored.
        if ((mode == RECEIPTS_IN_ADDITION_TO) && (inAdditionTo != null)) {
            // clone the vector
            ret = SMIMEUtils.generalNamesVector_clone(inAdditionTo);
        }
        return ret;
    }

    /**
     * Get the vector of InsteadOf addresses.
     * <p/>
     * @return a copy of the InsteadOf list, or null if not in that mode
     */
    public Vector getInsteadOf() {
        Vector ret = null;

        if ((mode == RECEIPTS_INSTEAD_OF) && (insteadOf != null)) {
            // clone the vector
            ret = SMIMEUtils.generalNamesVector_clone(insteadOf);
        }
        return ret;
    }

    /**
     * Get the mode for this object - One of RECEIPTS_NONE, RECEIPTS_INSTEAD_OF, RECEIPTS_IN_ADDITION_TO
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Test if set to InAdditionTo mode
     * <p/>
     * @return <code>true</code> if in InAdditionTo mode
     */
    public boolean isInAdditionTo() {
        return (mode == RECEIPTS_IN_ADDITION_TO);
    }

    /**
     * Test if set to InsteadOf mode
     * <p/>
     * @return <code>true</code> if in InsteadOf mode
     */
    public boolean isInsteadOf() {
        return (mode == RECEIPTS_INSTEAD_OF);
    }

    /**
     * Test if mode is to receive no receipts
     * <p/>
     * @return <code>true</code> if no receipts are to be received
     */
    public boolean isReceiptsFromNone() {
        return (mode == RECEIPTS_NONE);
    }

    /**
     * Set the InAdditionTo information into this object
     * <p/>
     *
     * @param to email addresses to set
     * <p/>
     */
    public void setInAdditionTo(Vector to) { // Vector of GeneralNames
        // Unlike addInAdditionTo, this never refuses. It drops any insteadOf list. A null argument
        // still sets the mode but leaves no list, and toASN1Object then throws.
        mode = RECEIPTS_IN_ADDITION_TO;
        insteadOf = null;
        if (to != null) {
            inAdditionTo = SMIMEUtils.generalNamesVector_clone(to);
        } else {
            inAdditionTo = null;
        }
    }

    /**
     * Set the InsteadOf information into this object
     * <p/>
     *
     * @param from email addresses to set
     * <p/>
     */
    public void setInsteadOf(Vector from) { // Vector of GeneralNames

        mode = RECEIPTS_INSTEAD_OF;
        // This drops any inAdditionTo list. A null argument sets the mode with no list, which
        // toASN1Object rejects.
        inAdditionTo = null;
        if (from != null) {
            insteadOf = SMIMEUtils.generalNamesVector_clone(from);
        } else {
            insteadOf = null;
        }
    }

    /**
     * Set the mode for this object - One of RECEIPTS_NONE, RECEIPTS_INSTEAD_OF, RECEIPTS_IN_ADDITION_TO
     */
    public void setMode(int m) {
        // There is no range check and the lists are untouched. A value other than 0, 1 or 2 only
        // fails later, in toASN1Object.
        mode = m;
    }

    /**
     * Set receipt mode to be receipts from no-one
     */
    public void setReceiptsFromNone() {
        // The stored lists are kept. They still block a later add of the opposite kind.
        mode = RECEIPTS_NONE;
    }

    /**
     * Return the DER encoded ASN.1 sequence of this object
     */
    public ASN1Object toASN1Object() throws ASN1Exception {
        ASN1Object ret = null;

        ASN1Sequence seq;
        int i = 0;

        switch (mode) {
            case RECEIPTS_NONE:
                // RECEIPTS_NONE is written as a NULL with implicit tag 0, matching case 0 in
                // fromASN1Object.
                ret = new ASN1Null();
                ret.setImplicit(0);
                break;

            case RECEIPTS_INSTEAD_OF:
                // A missing or empty list is refused, so an encoded list always has at least one
                // entry.
                if ((insteadOf != null) && (insteadOf.size() >= 1)) {
                    // for each address, get the DER, and add it to
                    // the seq.
                    seq = new ASN1Sequence();
                    for (i = 0; i < insteadOf.size(); i++) {
                        seq.addComponent(((GeneralNames) insteadOf.elementAt(i)).toASN1Object());
                    }
                    // Implicit tag 1 must equal RECEIPTS_INSTEAD_OF, or fromASN1Object would read
                    // the list into the wrong mode.
                    seq.setImplicit(1);
                    ret = seq;
                } else {
                    throw (new ASN1Exception("ESSMLReceiptPolicy.toASN1Object() - No receipts in insteadOf list"));
                }
                break;

            case RECEIPTS_IN_ADDITION_TO:
                if ((inAdditionTo != null) && (inAdditionTo.size() >= 1)) {
                    // for each address, get the DER, and add it to
                    // the seq.
                    seq = new ASN1Sequence();
                    for (i = 0; i < inAdditionTo.size(); i++) {
                        seq.addComponent(((GeneralNames) inAdditionTo.elementAt(i)).toASN1Object());
                    }
                    // Implicit tag 2 must equal RECEIPTS_IN_ADDITION_TO, for the same reason as
                    // tag 1.
                    seq.setImplicit(2);
                    ret = seq;
                } else {
                    throw (new ASN1Exception("ESSMLReceiptPolicy.toASN1Object() - No receipts in inAdditionTo list"));
                }
                break;

            default:
                throw (new ASN1Exception("ESSReceiptsFrom.toASN1Object() - Unknown receiptsFrom mode"));
        }
        return ret;
    }
}
