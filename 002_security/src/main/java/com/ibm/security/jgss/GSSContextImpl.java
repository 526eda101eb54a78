/*
 * Forwards every GSSContext call to one mechanism's context element. The initiator constructor
 * picks the mechanism (the manager's getKrb5Mech OID when none is given), converts the peer name
 * and credential to that mechanism's elements and asks the manager for the element at once. The
 * acceptor constructor leaves the element null until the first acceptSecContext, which reads the
 * mechanism OID from the token header to create it, and a channel binding set before then is held
 * and applied at that point. Calls that need an element throw NO_CONTEXT while it is null; state
 * queries answer false or 0 instead.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context that hands each call on to the context element of its mechanism. An
 * initiator's element is made at once; an acceptor's is made from the mechanism named in the
 * first token it receives (RFC 2743, 3.1).
 */
public class GSSContextImpl implements GSSContext {

	private final GSSManagerImpl manager;
	private final GSSCredential myCred;
	private GSSContextSpi element;
	/**
	 * Holds a binding given before an acceptor's element exists; acceptorElement passes it on once
	 * the mechanism is known.
	 */
	private ChannelBinding channelBinding;

	GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {
		this.manager = manager;
		this.myCred = myCred;
		if (mech == null) {
			mech = GSSManagerImpl.getKrb5Mech();
		}
		GSSNameSpi peerElement = ((GSSNameImpl) peer.canonicalize(mech)).getMechName(mech);
		// A null credential passes a null element; a credential without this mechanism fails here
		// with NO_CRED from getElement.
		GSSCredentialSpi credElement = (myCred == null) ? null : ((GSSCredentialImpl) myCred).getElement(mech);
		element = manager.createMechContext(peerElement, credElement, lifetime, mech);
	}

	GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
		this.manager = manager;
		this.myCred = myCred;
	}

	/**
	 * A context that export made: the mechanism's OID (DER), then the mechanism's token.
	 */
	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
		this.manager = manager;
		this.myCred = null;
		ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
		// Reading the OID advances the stream past the DER OID, so readAllBytes returns exactly
		// the mechanism token that export appended.
		Oid mech = new Oid(in);
		element = manager.createMechContext(in.readAllBytes(), mech);
	}

	/**
	 * For calls that cannot answer without an element; the state queries test the field directly,
	 * so they return false or 0 instead of throwing.
	 */
	private GSSContextSpi element() throws GSSException {
		if (element == null) {
			throw new GSSException(GSSException.NO_CONTEXT);
		}
		return element;
	}

	/**
	 * Makes the acceptor's element for the mechanism that the initial context token names,
	 * and returns the token whole again.
	 */
	private InputStream acceptorElement(InputStream in) throws GSSException {
		try {
			// Every byte read is copied into head, so the token can be handed to the element again
			// from its first byte.
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			if (readByte(in, head) != 0x60) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			}
			// A length byte of 0x80 or more is 0x80 plus the count of length octets that follow,
			// and the loop skips them: 0x82 runs for i = 0x80 and 0x81, two octets, while a short
			// length such as 0x2A runs zero times.
			int length = readByte(in, head);
			for (int i = 0x80; i < length; i++) {
				readByte(in, head); // the octets of a long-form length
			}
			// The OID follows: its tag byte, one length byte, then that many content bytes, all
			// kept in head.
			int oidStart = head.size();
			readByte(in, head);
			int oidLength = readByte(in, head);
			for (int i = 0; i < oidLength; i++) {
				readByte(in, head);
			}
			byte[] bytes = head.toByteArray();
			// The slice from oidStart to the end is the whole DER OID, tag and length included.
			Oid mech = new Oid(Arrays.copyOfRange(bytes, oidStart, bytes.length));
			GSSCredentialSpi cred = (myCred == null) ? null : ((GSSCredentialImpl) myCred).getElement(mech);
			element = manager.createMechContext(cred, mech, this);
			// Applied before the element sees the token, so a binding set early still takes part.
			if (channelBinding != null) {
				element.setChannelBinding(channelBinding);
			}
			// The consumed header bytes are put back in front of the rest of the stream.
			return new SequenceInputStream(new ByteArrayInputStream(bytes), in);
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	private static int readByte(InputStream in, ByteArrayOutputStream head) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		head.write(b);
		return b;
	}

	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
		return element().initSecContext(inputBuf, offset, len);
	}

	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		return element().initSecContext(inStream, outStream);
	}

	public byte[] acceptSecContext(byte[] inTok, int offset, int len) throws GSSException {
		// Only a view over the array is parsed, so the array, offset and length go to the element
		// unchanged and the returned stream is not needed.
		if (element == null) {
			acceptorElement(new ByteArrayInputStream(inTok, offset, len));
		}
		return element.acceptSecContext(inTok, offset, len);
	}

	public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
		// A stream cannot be rewound, so it is replaced by the one that replays the header.
		if (element == null) {
			inStream = acceptorElement(inStream);
		}
		element.acceptSecContext(inStream, outStream);
	}

	public boolean isEstablished() {
		return element != null && element.isEstablished();
	}

	public void dispose() throws GSSException {
		if (element != null) {
			element.dispose();
		}
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
		return element().getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return element().wrap(inBuf, offset, len, msgProp);
	}

	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		element().wrap(inStream, outStream, msgProp);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
		return element().unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		element().unwrap(inStream, outStream, msgProp);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
		return element().getMIC(inMsg, offset, len, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
		element().getMIC(inStream, outStream, msgProp);
	}

	public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
			MessageProp msgProp) throws GSSException {
		element().verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
		element().verifyMIC(tokStream, msgStream, msgProp);
	}

	public byte[] export() throws GSSException {
		// The export form is the DER mechanism OID followed by the element's token, which the
		// byte-array constructor splits again; e.g. an 11-byte OID and a 100-byte token give 111
		// bytes, with the token starting at index 11.
		byte[] mech = element().getMech().getDER();
		byte[] token = element.export();
		byte[] exported = Arrays.copyOf(mech, mech.length + token.length);
		System.arraycopy(token, 0, exported, mech.length, token.length);
		return exported;
	}

	public void requestMutualAuth(boolean state) throws GSSException {
		element().requestMutualAuth(state);
	}

	public void requestReplayDet(boolean state) throws GSSException {
		element().requestReplayDet(state);
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		element().requestSequenceDet(state);
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		element().requestCredDeleg(state);
	}

	public void requestAnonymity(boolean state) throws GSSException {
		element().requestAnonymity(state);
	}

	public void requestConf(boolean state) throws GSSException {
		element().requestConf(state);
	}

	public void requestInteg(boolean state) throws GSSException {
		element().requestInteg(state);
	}

	public void requestLifetime(int lifetime) throws GSSException {
		element().requestLifetime(lifetime);
	}

	/**
	 * Before an acceptor's element exists the binding is only stored, and a second call in that
	 * state replaces it.
	 */
	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		if (element == null) {
			channelBinding = cb;
		} else {
			element.setChannelBinding(cb);
		}
	}

	public boolean getCredDelegState() {
		return element != null && element.getCredDelegState();
	}

	public boolean getMutualAuthState() {
		return element != null && element.getMutualAuthState();
	}

	public boolean getReplayDetState() {
		return element != null && element.getReplayDetState();
	}

	public boolean getSequenceDetState() {
		return element != null && element.getSequenceDetState();
	}

	public boolean getAnonymityState() {
		return element != null && element.getAnonymityState();
	}

	public boolean isTransferable() throws GSSException {
		return element().isTransferable();
	}

	public boolean isProtReady() {
		return element != null && element.isProtReady();
	}

	public boolean getConfState() {
		return element != null && element.getConfState();
	}

	public boolean getIntegState() {
		return element != null && element.getIntegState();
	}

	public int getLifetime() {
		return (element == null) ? 0 : element.getLifetime();
	}

	public GSSName getSrcName() throws GSSException {
		return element().getSrcName();
	}

	public GSSName getTargName() throws GSSException {
		return element().getTargName();
	}

	public Oid getMech() throws GSSException {
		return element().getMech();
	}

	public GSSCredential getDelegCred() throws GSSException {
		return element().getDelegCred();
	}

	/**
	 * Answers false while an acceptor has no element, where getMech and the name getters throw
	 * NO_CONTEXT.
	 */
	public boolean isInitiator() throws GSSException {
		return element != null && element.isInitiator();
	}
}
