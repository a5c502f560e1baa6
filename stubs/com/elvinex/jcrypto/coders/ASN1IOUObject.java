// Stand-in for J/CRYPTO's ASN1IOUObject: reads or writes one constructed BER element piece by
// piece on a stream, without holding its whole content.
//
// Reading (made with an InputStream): the constructor reads the element's identifier and length.
// getNextComponent() reads the identifier and length of the next inner element at the stream's
// current position and returns an IOU for it (null at the end: end-of-contents, or all of a
// definite length used); its content is then the caller's to read: with getValue() (the whole
// element, decoded), getNextComponent() (its inner elements), hasData()/getData() (the octets of
// an OCTET STRING, primitive or constructed, chunk by chunk), or by handing the stream (reset to
// before the header) to other code. endIOU() finishes the element: for an indefinite length it
// skips what is left and reads the end-of-contents; a definite length needs nothing more. IOUs made
// with a constructor on a stream are stacked per stream: endIOU() on one first ends those made
// after it on that stream and still open (so a reader need not end its nested elements).
//
// Writing (made with an OutputStream): the constructor writes the identifier (constructed) and
// an indefinite length; addComponent() writes a whole element (BER, stream-backed octet strings
// chunked); endIOU() writes the end-of-contents, after ending IOUs opened later on the same stream;
// ending the outermost element on a stream flushes it.
package com.elvinex.jcrypto.coders;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Parser;
import com.elvinex.jcrypto.asn1.ASNTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public class ASN1IOUObject
{
	private static final int CHUNK = 8192;
	private static final Map STACKS = new WeakHashMap();

	protected InputStream in;
	protected OutputStream out;

	// reading
	protected StreamReader.Header header;
	/** Universal type of the content when the element is an implicit [n]. */
	protected ASNTag implicitType;
	/** For an explicit [n]: the inner element. */
	protected ASN1IOUObject inner;
	/** Definite content octets not yet accounted for, -1 when unknown. */
	protected long remaining = -1;
	protected boolean ended = false;
	private ASN1Object value;
	private ASN1IOUObject segment;
	private long dataLeft = -1;

	// writing
	protected int openLevels = 0;

	/** Starts reading the element at the stream's current position. */
	public ASN1IOUObject(InputStream in) throws CoderException
	{
		this.in = in;
		try {
			header = StreamReader.readHeader(in);
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject - could not read the element header: " + e.getMessage(), e);
		}
		if (header == null)
			throw new CoderException("ASN1IOUObject - no element in the stream");
		remaining = header.length;
		push(in, this);
	}

	/** An inner element whose header has been read. */
	protected ASN1IOUObject(InputStream in, StreamReader.Header header)
	{
		this.in = in;
		this.header = header;
		this.remaining = header.length;
	}

	/** Starts writing a constructed element of the given type with indefinite length. */
	public ASN1IOUObject(OutputStream out, ASNTag type) throws CoderException
	{
		this.out = out;
		if (type == null)
			type = ASN1.SEQUENCE;
		writeOpen(type.getTagClass(), type.getNumber());
		push(out, this);
	}

	/** For subclasses that write their own opening. */
	protected ASN1IOUObject(OutputStream out)
	{
		this.out = out;
	}

	protected void writeOpen(int tagClass, int number) throws CoderException
	{
		try {
			ASN1Object.writeIdentifier(out, tagClass, true, number);
			out.write(0x80);
			openLevels++;
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject - could not write: " + e.getMessage(), e);
		}
	}

	protected static void push(Object stream, ASN1IOUObject iou)
	{
		synchronized (STACKS) {
			Vector v = (Vector) STACKS.get(stream);
			if (v == null) {
				v = new Vector();
				STACKS.put(stream, v);
			}
			v.addElement(iou);
		}
	}

	/** Removes this IOU and those opened after it from its stream's stack; returns the latter, last opened first. */
	private Vector popAbove()
	{
		Vector above = new Vector();
		synchronized (STACKS) {
			Vector v = (Vector) STACKS.get(out != null ? (Object) out : (Object) in);
			if (v == null)
				return above;
			int i = v.indexOf(this);
			if (i < 0)
				return above;
			for (int j = v.size() - 1; j > i; j--)
				above.addElement(v.elementAt(j));
			v.setSize(i);
		}
		return above;
	}

	/** Whether no IOU is left open on the stream. */
	private static boolean isOutermost(Object stream)
	{
		synchronized (STACKS) {
			Vector v = (Vector) STACKS.get(stream);
			return v == null || v.isEmpty();
		}
	}

	// ---- reading ----

	/** The identifier of the element (for an explicit [n], the outer one). */
	public ASNTag getTag()
	{
		if (header == null)
			return null;
		return new ASNTag(header.tagClass, header.number);
	}

	public int taggedValue()
	{
		return header == null ? 0 : header.number;
	}

	public ASN1IOUObject getNextComponent() throws CoderException
	{
		if (inner != null)
			return inner.getNextComponent();
		if (in == null || ended || value != null || !header.constructed)
			return null;
		if (header.length >= 0 && remaining == 0) {
			ended = true;
			return null;
		}
		try {
			int first = in.read();
			if (first < 0) {
				ended = true;
				return null;
			}
			if (first == 0) {
				if (in.read() != 0)
					throw new CoderException("ASN1IOUObject - bad end-of-contents");
				ended = true;
				return null;
			}
			StreamReader.Header h = StreamReader.readHeader(in, first);
			if (remaining > 0) {
				if (h.length < 0)
					remaining = -1;
				else {
					remaining -= h.bytes.length + h.length;
					if (remaining < 0)
						remaining = -1;
				}
			}
			return new ASN1IOUObject(in, h);
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject.getNextComponent() - " + e.getMessage(), e);
		}
	}

	/** The next component, whose content is read as the given universal type by getValue(). */
	public ASN1IOUObject getNextImplicitComponent(ASNTag type) throws CoderException
	{
		ASN1IOUObject c = getNextComponent();
		if (c != null)
			c.implicitType = type;
		return c;
	}

	/** Reads the rest of the element and decodes it. */
	public ASN1Object getValue() throws CoderException
	{
		if (inner != null)
			return inner.getValue();
		if (value != null)
			return value;
		if (in == null || ended)
			throw new CoderException("ASN1IOUObject.getValue() - the element has been read already");
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			StreamReader.copyContent(in, header, content);
			ended = true;
			byte[] c = content.toByteArray();
			if (implicitType != null && header.tagClass == ASNTag.CONTEXT) {
				value = ASN1Parser.build(implicitType.getTagClass(), header.constructed, implicitType.getNumber(), c, 0, c.length);
				value.setImplicit(header.number);
			}
			else
				value = ASN1Parser.build(header.tagClass, header.constructed, header.number, c, 0, c.length);
			return value;
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject.getValue() - " + e.getMessage(), e);
		}
		catch (ASN1Exception e) {
			throw new CoderException("ASN1IOUObject.getValue() - " + e.getMessage(), e);
		}
	}

	/** Whether octets of the (OCTET STRING) content are left to read with getData(). */
	public boolean hasData() throws CoderException
	{
		if (inner != null)
			return inner.hasData();
		if (in == null || ended)
			return false;
		if (!header.constructed) {
			if (dataLeft < 0)
				dataLeft = header.length;
			if (dataLeft > 0)
				return true;
			ended = true;
			return false;
		}
		while (true) {
			if (segment != null) {
				if (segment.hasData())
					return true;
				segment = null;
			}
			ASN1IOUObject next = getNextComponent();
			if (next == null) {
				ended = true;
				return false;
			}
			segment = next;
		}
	}

	/** The next chunk of the content's octets (empty when none are left). */
	public byte[] getData() throws CoderException
	{
		if (inner != null)
			return inner.getData();
		if (!hasData())
			return new byte[0];
		if (segment != null)
			return segment.getData();
		try {
			int n = (int) Math.min(dataLeft, CHUNK);
			ByteArrayOutputStream b = new ByteArrayOutputStream(n);
			StreamReader.copyBytes(in, n, b);
			dataLeft -= n;
			return b.toByteArray();
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject.getData() - " + e.getMessage(), e);
		}
	}

	/** Finishes reading the element (see the class comment). */
	protected void finishRead() throws IOException
	{
		if (inner != null)
			inner.finishRead();
		if (ended)
			return;
		ended = true;
		if (segment != null)
			segment.finishRead();
		if (!header.constructed) {
			StreamReader.copyBytes(in, dataLeft < 0 ? header.length : dataLeft, null);
			dataLeft = 0;
			return;
		}
		if (header.length >= 0)
			return;
		while (true) {
			int first = in.read();
			if (first < 0)
				return;
			if (first == 0) {
				in.read();
				return;
			}
			StreamReader.Header h = StreamReader.readHeader(in, first);
			StreamReader.copyContent(in, h, null);
		}
	}

	// ---- writing ----

	public void addComponent(ASN1Object component) throws CoderException
	{
		if (out == null)
			throw new CoderException("ASN1IOUObject.addComponent() - not writing");
		if (component == null)
			return;
		try {
			component.encode(out, false);
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject.addComponent() - " + e.getMessage(), e);
		}
	}

	public void addComponent(ASN1Interface component) throws CoderException
	{
		if (component == null)
			return;
		try {
			addComponent(component.toASN1Object());
		}
		catch (ASN1Exception e) {
			throw new CoderException("ASN1IOUObject.addComponent() - " + e.getMessage(), e);
		}
	}

	protected void finishWrite() throws IOException
	{
		for (; openLevels > 0; openLevels--) {
			out.write(0);
			out.write(0);
		}
	}

	/** Ends the element: writes or reads its end (see the class comment). */
	public void endIOU() throws CoderException
	{
		try {
			Vector above = popAbove();
			for (int i = 0; i < above.size(); i++) {
				ASN1IOUObject o = (ASN1IOUObject) above.elementAt(i);
				if (out != null)
					o.finishWrite();
				else
					o.finishRead();
			}
			if (out != null) {
				finishWrite();
				if (isOutermost(out))
					out.flush();
			}
			else
				finishRead();
		}
		catch (IOException e) {
			throw new CoderException("ASN1IOUObject.endIOU() - " + e.getMessage(), e);
		}
	}
}
