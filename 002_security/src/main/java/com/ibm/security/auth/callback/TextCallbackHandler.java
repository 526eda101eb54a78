package com.ibm.security.auth.callback;

/**
 * Prompts on the console and reads the answers from standard input: the JDK's own text
 * callback handler.
 */
public class TextCallbackHandler extends com.sun.security.auth.callback.TextCallbackHandler {
}
