package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;

/**
 * A security context of one mechanism. GSSContextImpl hands each call of the GSSContext
 * interface to it.
 */
public interface GSSContextSpi extends GSSContext {
}
