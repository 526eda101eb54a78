/*
 * Authenticates a user against Kerberos as a JAAS LoginModule. login parses and cross-checks the
 * options, possibly prompting through the callback handler for cache or keytab locations, and
 * attemptLogin then picks a source by loginMode: auto mode derives service keys from a keytab or
 * password and then reads or requests a TGT, interactive mode reads a ticket cache or sends a
 * password-based AS request, and keytab mode loads a keytab. commit hands the module to
 * SubjectCommitAction under doPrivileged, while abort and logout destroy and remove what was
 * gathered. Option keys, accepted values and trace texts come from the static messages table by
 * index.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/** 
 * <p>This <code>LoginModule</code> authenticates users using
 * Kerberos protocols.</p>
 *
 *	<p>A user name and password are prompted
 * for, and verified by contacting the KDC. Credentials may also be taken
 * from a ticket cache. <p>
 *
 * This <code>LoginModule</code> also supports <code>KeyTab</code> and
 * <code>TicketCache</code> specification through its options. 
 *
 */
public class Krb5LoginModule implements LoginModule {

    /**
     * Called by the login framework before login. It drops anything left from an earlier use of
     * this instance, records the subject, handler and maps, and reads three switches. The options
     * map must not be null, since it is queried directly. A null sharedState argument does not
     * replace the field.
     */
    public void initialize
                (Subject subject,
                CallbackHandler callbackHandler,
                Map sharedState,
                Map options) {
        // resetState runs before the new maps are stored, so the shared-state entries it removes
        // are those in the map from the previous initialize, not in the new one.
        resetState();
        this.subject = subject;
        this.callbackHandler = callbackHandler;
	if (sharedState != null) {
            this.sharedState = sharedState;
	}
        this.options = options;
        // Each switch is true only when its option value equals messages[0] ignoring case; a
        // missing option yields null, which equalsIgnoreCase treats as no match, so the switch
        // stays false. These three accept only messages[0], whereas the yes/no options in
        // applyOptions also accept messages[48].
        this.refreshConfig = messages[0].equalsIgnoreCase((String) options.get(messages[1]));
        this.renewTgt = messages[0].equalsIgnoreCase((String) options.get(messages[2]));
	this.storeKey = messages[0].equalsIgnoreCase((String) options.get(messages[3]));
    }

    /**
     * Authenticate the subject.
     *
     * @exception LoginException if login fails
     */
    public boolean login() throws LoginException {

        // The system property messages[63] fills username only while it is still null. Because
        // initialize cleared the name and applyOptions fills the messages[68] option only into a
        // null username, the property takes precedence over that option.
        String user = System.getProperty(messages[63]);
	if ((user != null) && (username == null)) {
	    username = user;
	}
        // applyOptions must run before attemptLogin: it sets loginMode, kdcOptions, the cache and
        // keytab sources, the ticket flags and fallbackEnabled, all of which the attempt reads,
        // and it may already call the callback handler to ask for cache or keytab locations.
        applyOptions(options);
        if (refreshConfig) {
            try {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[58]);
                // Config.refresh reloads the Kerberos configuration before any request is built,
                // so configuration changes made since the last load apply to this login; its
                // KrbException is reduced to its message.
                Config.refresh();
            } catch (KrbException e) {
                throw new LoginException(e.getMessage());
            }
        }
        // simple state save and retrieve of username/password
        // to avoid having to prompt if both aren't used
        if (useFirstPass || storePassword) {

            // first pass use of these should be the same 
            // so only process if they haven't been 
            // initialized locally
            
            if (username == null || "".equals(username.trim())) {

                // retrieve username from the shared state

                this.username = (String) sharedState.get(usernameKey);

		// A blank shared name leaves principalName as it was. A non-blank one is parsed, and a
		// RealmException from the parse is ignored, so principalName may remain unset and
		// promptCredentials later builds it from username.
		if ((this.username == null) || "".equals(this.username.trim())) {
                } else {
                    try {
                        this.principalName = new PrincipalName(username);
                    } catch (RealmException e) {
                    }

                }

            }			

            // The shared password may be a char[] or a String; any other type is only traced and
            // passwordAvailable stays false. passwordAvailable records that the password came from
            // another module, which is what lets a failed first attempt be retried with a prompt.
            Object key = sharedState.get(passwordKey);

	    if (key != null) {
			
                // accept the password as char array or as String

                if (key instanceof char[]) {
		    // Cloning keeps clearPassword's zero-fill on this module's copy from wiping the array
		    // still held in the shared map.
		    this.password = ((char[])key).clone();
		    this.passwordAvailable = true;
                } else if (key instanceof String) {
                    this.password = ((String)key).toCharArray();
                    this.passwordAvailable = true;
		} else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[61]);
		}

	    } else {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[67]);
            }
        }
        
        // On a LoginException while a shared-state password was used under storePassword, the
        // exception is swallowed and loginSucceeded set false so the retry below can prompt; every
        // other failure zeroes the password and propagates.
        try {
            
            // attempt login
            
            loginSucceeded = attemptLogin();
            
        } catch (LoginException e) {
            
            // keep the state if a stored password may have failed

            if (storePassword && passwordAvailable) {
                
                // maybe LoginException is from a bad first pass
                // attempt now to prompt
                
                loginSucceeded = false;
                
            } else {

                clearPassword();

                throw e;                
            }
            
        } catch (Exception e) {
            
            clearPassword();
            // Exceptions that are not LoginExceptions are wrapped into one carrying only their
            // toString text.
            throw new LoginException(e.toString());            
        }        
        
        // Trace: storePassword on and a wrong shared password. The first attemptLogin throws,
        // loginSucceeded becomes false, clearPassword nulls the field, and because
        // promptCredentials asks whenever password is null, the second attempt prompts for a fresh
        // password. An exception on this retry is propagated.
        if ((loginSucceeded == false) && storePassword && passwordAvailable) {
        
            // a stored password did not work - clear it and try again

            clearPassword();
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[66]);
            }
            
            try {
                
                // attempt login
                
                loginSucceeded = attemptLogin();
            
            } catch (LoginException e) {
                
                loginSucceeded = false;

                clearPassword();
                throw e;
            }           
        }        
        
        // Returning false instead of throwing tells the LoginContext to ignore this module; this
        // is the path when no credential source produced anything.
        if (loginSucceeded == false) {

            clearPassword();
            return false;
            
        } else {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[60]);
            }
        }
        
        // Storage happens only after a successful login. Existing entries are never overwritten,
        // so the first module to store a name or password wins. Any exception while storing is
        // traced and does not fail the login.
        if (storePassword == true) {
            try {
                
                // simple immutable storage of name and password
                // for subsequent authentication mechanisms

                if (username != null) {
                    if (sharedState.containsKey(usernameKey)) {
                    } else {
                        sharedState.put(usernameKey, username); 
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[59]+username+messages[65]);
                    }
                }

                if (password != null) {
                    if (sharedState.containsKey(passwordKey)) {
                    } else {
                        // Stored as a clone because clearPassword below zero-fills this module's
                        // array.
                        sharedState.put(passwordKey, password.clone());
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[62]);
                    }
                }
            } catch (Exception e) {

                // if something goes wrong here, it is only traced

                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[64]+e);
                }
            }
        }
        
        // The password is wiped before login returns on success as well, so it never survives into
        // commit.
        clearPassword();
        
        return loginSucceeded;
        
    }
    
    /**
     * Clear the password.
     */
    private void clearPassword() {
        
        // clear password
        
        if (password == null) {
                // A null password was never set or has already been wiped, so repeated calls do
                // nothing.
                return;
        }

        try { 
            // Zero-filling overwrites the characters inside the array before the reference is
            // dropped, so any other holder of this same array also sees zeros.
            Arrays.fill(password, (char)0);
            password = null;
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[47]);
        }
    }
    
    /**
     * Attempt a login.
     */
    private boolean attemptLogin() 
        throws LoginException {
        
        // cred is the credential the Subject will carry. In auto mode tmpTGT only holds the client
        // name and the service keys derived from the keytab or password, built locally rather than
        // received from the KDC.
        Credentials cred = null;
        Credentials tmpTGT = null;
        
        switch (loginMode) {
            case AUTO_MODE:
                
                // test retrieval of keys from the keytab, or from
                // the password as fallback
                
                tmpTGT = acquireFromKeytab(AUTO_MODE, fallbackEnabled);

                // acquireFromKeytab returns null at once when fallbackEnabled is true, so in auto
                // mode a configured keytab is the only key source, and keys come from the password
                // only when no keytab was configured.
                if ((tmpTGT == null) && fallbackEnabled) {
                    
                    tmpTGT = acquireFromPassword();
                    
                }

                // Having no keys from either source ends auto mode with a plain false, not an
                // exception.
                if (tmpTGT == null) {

                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                    
                        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                                (fallbackEnabled?messages[22]:
                                    messages[28])+
                                messages[24]);
                    
                    loginSucceeded = false;
                    return false;                    
                }
                
                // With keys in hand, auto mode still needs a TGT, read first from a ticket cache
                // when one is configured.
                cred = acquireFromCache();

                // A TGT is requested from the KDC only when no cache source is configured at all;
                // if a cache was configured but yielded nothing, cred stays null and the check
                // below returns false. Example: useCcache true with an empty default cache and no
                // native credentials gives false, not an AS request.
                if ((ccacheName == null) && !useCcache && (cred == null)) {
                    cred = requestTgtForRealm(tmpTGT);
                }

                // take the service keys from the test credentials

                if (cred != null) {
                    try {                        
                        // The keys derived earlier are attached to the ticket so the service-key
                        // loop below can read them back from cred.
                        cred.setServiceKeys(tmpTGT.getServiceKeys());
                    } catch (Exception e) {
                        I18NException.throwLoginException(
                            messages[26], new String[] {e.toString()});
                    }
                }
                break;
                
            case INTERACTIVE_MODE:
                
                // Interactive mode tries the cache first; a password AS request follows only when
                // fallbackEnabled, which here means no cache source was configured, so a
                // configured but empty cache never leads to a password prompt.
                cred = acquireFromCache(); 

                if (fallbackEnabled && cred == null) {
                    cred = requestTgtWithPassword();
                }

                break;
            case KEYTAB_MODE:
                
                // In keytab mode acquireFromKeytab only checks that the keytab holds keys for the
                // principal and returns null even on success, leaving the javax KeyTab in the
                // keyTab field as the credential; password-derived keys are used only when no
                // keytab was configured.
                cred = acquireFromKeytab(KEYTAB_MODE, fallbackEnabled);

                if (fallbackEnabled && cred == null) {
                    cred = acquireFromPassword();                    
                }
                
                break;
                        
            default:            
                // Reached only if loginMode holds a value other than the three mode constants;
                // applyOptions never assigns one.
                I18NException.throwLoginException(messages[29],
                    new Integer[]{new Integer(loginMode)});
        }
        
        // A missing credential fails the attempt in auto and interactive mode; keytab mode is
        // exempt because its success path leaves cred null and relies on keyTab instead.
        if ((cred == null) && (loginMode != KEYTAB_MODE)) {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                          messages[23]);
            
            return false; 
        }

        try {

	    // A KerberosTicket is built only in interactive and auto mode, from the encoded ticket,
	    // its session key, flags, times and addresses; keytab mode produces no ticket. Client and
	    // server names are carried across as strings.
	    if ((loginMode == INTERACTIVE_MODE) || (loginMode == AUTO_MODE)) {
	    		kerberosPrincipal = new KerberosPrincipal(cred.getClient().toString());
			ticket = new KerberosTicket(cred.getEncoded(), kerberosPrincipal,
				new KerberosPrincipal(cred.getServer().toString()),
				cred.getSessionKey().getBytes(), cred.getSessionKey().getEType(),
				cred.getFlags(), cred.getAuthTime(),
				cred.getStartTime(), cred.getEndTime(), cred.getRenewTill(),
				cred.getClientAddresses());
            }
 
            // && binds tighter than ||, so this reads (keyTab null and keytab mode) or auto mode.
            // Auto mode always builds KerberosKeys, keytab mode builds them only when keyTab is
            // null as on the password fallback, and interactive mode never does.
            if ( (keyTab == null) && (loginMode == KEYTAB_MODE) || (loginMode == AUTO_MODE) ) {
            	EncryptionKey[] keys = cred.getServiceKeys();
                // cred must hold service keys here: auto mode attached them above, and the
                // password fallback in keytab mode created them directly.
                if (keys == null)
                    I18NException.throwFailedLoginException(messages[25]);

                serviceKeys = new KerberosKey[keys.length];

                for (int i = 0; i < keys.length; i++) {
                    // A key without a version number is wrapped with version 0.
                    Integer keyVer = keys[i].getKeyVersionNumber();
                    serviceKeys[i] = new KerberosKey(kerberosPrincipal,
                        keys[i].getBytes(),
                        keys[i].getEType(),
                        keyVer != null ? keyVer.intValue() : 0);
                }
            }

	    // simple storage of principal
                
	    if (storeKey == true) {
	        // With storeKey, the principal, keys and ticket are published for later modules;
	        // resetState removes these entries again when this instance is reset.
	        sharedState.put(principalKey, kerberosPrincipal); 

		if (serviceKeys != null)
		    sharedState.put(serviceKeysKey, serviceKeys); 

		if (ticket != null)
		    sharedState.put(ticketKey, ticket); 

		if (kerberosPrincipal != null)
	            sharedState.put(principalKey, kerberosPrincipal); 
	    }

        } catch (Exception e) {
            // Any failure while building the ticket or keys, or while publishing them, becomes a
            // FailedLoginException carrying the cause's text.
            I18NException.throwFailedLoginException(
                    messages[27], new String[] {e.toString()});
        }

        if (storePassword == true) {
            // With storePassword, username becomes the authenticated principal's full name, so
            // login stores that form in the shared state rather than the name as typed.
            username = kerberosPrincipal.getName();
        }

        return true;        
    }

    /**
     * Asks the handler for a keytab choice through a DefaultKeytabTextInputCallback in slot 0 of
     * the reused callbacks array. A missing handler is an error, but a handler failure or a null
     * answer both return messages[53], which leaves useKeytab false in processKeytabOptions.
     */
    private String promptKeytabName() 
        throws LoginException, FailedLoginException
    {       
        if (callbackHandler == null) {
            throw new LoginException(messages[108]);
        }
        
        String keytabName = messages[53];
        TextInputCallback kc = null;
        
        try {
            
            String prompt = PropertyResource.getGeneralInstance().getString(messages[156]);
            
            kc = new DefaultKeytabTextInputCallback(prompt);
            
            // The callbacks array is created lazily with one slot and kept in a field; resetState
            // clears it, and each prompt helper overwrites slot 0, so one callback is handled per
            // call.
            if ((callbacks == null) || (callbacks.length == 0)) {
                callbacks = new Callback[1];
            }
            
            callbacks[0] = kc;
            
            callbackHandler.handle(callbacks);
            
            keytabName = kc.getText();
            
            if (keytabName != null) {
                return keytabName;
            } else {
                return messages[53];
            }
            
        } catch (Exception e) {
            
            // Handler failures are swallowed so a prompt problem falls back to the default answer
            // instead of failing option processing.
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
            }
        }
        
        return messages[53];
    }

    /**
     * Asks for a keytab file location with the same callback type. Unlike promptKeytabName it
     * returns null when the handler gives no text or fails, which processKeytabOptions treats as
     * no keytab file.
     */
    private String promptKeytabFile() 
        throws LoginException, FailedLoginException
    {
        
        if (callbackHandler == null) {
            throw new LoginException(messages[108]);
        }
        
        String keytabFile = null;
        TextInputCallback kc = null;
        
        try {
            
            String prompt = PropertyResource.getGeneralInstance().getString(messages[109]);
            
            kc = new DefaultKeytabTextInputCallback(prompt);
            
            if ((callbacks == null) || (callbacks.length == 0)) {
                callbacks = new Callback[1];
            }
            
            callbacks[0] = kc;
            
            callbackHandler.handle(callbacks);
            
            // The text is returned as typed; a blank answer is treated like none by
            // processKeytabOptions.
            keytabFile = kc.getText();
            
        } catch (Exception e) {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
            }
        }
        
        return keytabFile;
    }

    /**
     * Asks whether to use a ticket cache through a DefaultCcacheTextInputCallback; a null answer
     * or a handler failure returns messages[53], which leaves useCcache false in
     * processCcacheOptions.
     */
    private String promptCcacheName() 
        throws LoginException, FailedLoginException
    {
        
        if (callbackHandler == null) {
            throw new LoginException(messages[108]);
        }
        
        String ccacheName = messages[53];
        TextInputCallback kc = null;
        
        try {
            
            String prompt = PropertyResource.getGeneralInstance().getString(messages[117]);
            
            kc = new DefaultCcacheTextInputCallback(prompt);
            
            if ((callbacks == null) || (callbacks.length == 0)) {
                callbacks = new Callback[1];
            }
            
            callbacks[0] = kc;
            
            callbackHandler.handle(callbacks);
            
            ccacheName = kc.getText();
            
            if (ccacheName != null) {
                return ccacheName;
            } else {
                return messages[53];
            }
            
        } catch (Exception e) {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
            }
        }
        
        return messages[53];
    }

    /**
     * Asks for a ticket cache location through a CcacheFileTextInputCallback; it returns null when
     * nothing is entered or the handler fails, and processCcacheOptions then leaves ccacheName
     * null.
     */
    private String promptCcacheFile()
        throws LoginException, FailedLoginException
    {
        
        if (callbackHandler == null) {
            throw new LoginException(messages[108]);
        }
        
        String ccacheFile = null;
        TextInputCallback kc = null;
        
        try {
            
            String prompt = PropertyResource.getGeneralInstance().getString(messages[107]);
            
            kc = new CcacheFileTextInputCallback(prompt);
            
            if ((callbacks == null) || (callbacks.length == 0)) {
                callbacks = new Callback[1];
            }
            
            callbacks[0] = kc;
            
            callbackHandler.handle(callbacks);
            
            ccacheFile = kc.getText();
            
        } catch (Exception e) {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
            }
        }
        
        return ccacheFile;
    }

    /**
     * This method is called if the LoginContext's overall authentication
     * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules succeeded).
     */
    public boolean commit() throws LoginException {
        
        // A failed login leaves nothing to commit; state is reset and false tells the LoginContext
        // this module took no part.
        if (loginSucceeded == false) {
            resetState();
            return false;
            
        } else {

            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[157]+kerberosPrincipal);
            
            try {
                // The Subject is changed inside doPrivileged by SubjectCommitAction, which
                // receives this module as its only argument.
                AccessController.doPrivileged(new SubjectCommitAction(this));                
            } catch (PrivilegedActionException e) {
                // A PrivilegedActionException is unwrapped so the message shows the action's own
                // exception.
                throw new LoginException(e.getException().toString());
            } catch (Exception e) {                
                throw new LoginException(e.toString());
            }
            
        }
        
        // commitSucceeded decides whether abort must undo the commit through logout.
        commitSucceeded = true;
        
        return true;
    }
    
    /** 
     * This method is called if the LoginContext's overall authentication
     * failed.
     */
    public boolean abort() throws LoginException {
        
        // After a successful commit the Subject already holds credentials, so abort removes them
        // through logout; otherwise only local state is reset. abort returns true in both cases.
        if (commitSucceeded) {            
            logout();
            
        } else {
            resetState();
        }

        return true;
    }
    
    /**
     * Logout a user.
     */
    public boolean logout() throws LoginException {
        
        // On a read-only Subject the module's own ticket and keys are still destroyed first; the
        // exception follows only when commit had succeeded.
        if (subject.isReadOnly()) {
            clearCredentials();
            // what commit put into the subject cannot be taken out again
            if (commitSucceeded) {
                throw new LoginException("Subject is read-only");
            }
        }
        
        // the JDK's principal set refuses null, which it is when no login succeeded
        if (kerberosPrincipal != null) {
            subject.getPrincipals().remove(kerberosPrincipal);
        }
        
        // Every KerberosTicket, KerberosKey and KeyTab among the private credentials is removed,
        // matched by type rather than by identity, so such credentials added by other modules go
        // too. The iterator's own remove is used because removing from the set during iteration
        // would break the iteration.
        Iterator iterator = subject.getPrivateCredentials().iterator();
        
        while (iterator.hasNext()) {
            
            Object obj = iterator.next();
            
            if ((obj instanceof KerberosTicket) ||
            (obj instanceof KerberosKey) ||
            (obj instanceof KeyTab)) {
                
                                if (obj instanceof KerberosKey) {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[161]+obj+
                        messages[159]);

                } else 
                                if (obj instanceof KerberosTicket) {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[158]);

                } else {

                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[160]);

                }
                
                iterator.remove();
            }
        }
        
        // After the Subject is cleaned, the module's ticket and keys are destroyed and the
        // per-login fields reset; both success flags are cleared so a later abort does not run
        // logout again.
        clearCredentials();
        
        resetState();
        
        loginSucceeded = false;
        commitSucceeded = false;
        
        return true;
    }
        
    /**
     * Parses the option map into fields in a fixed order: unknown keys are rejected first, the
     * mode is settled before the cache and keytab options because whether those prompt depends on
     * it, and validateOptions and the fallback decision run last because they read every source
     * field. Each yes/no option accepts messages[0] or messages[48] as true and messages[53] or
     * messages[49] as false, ignoring case; any other text is an error. For the ticket flags and
     * the prompt switches, a false value leaves the field as it was.
     */
    private void applyOptions(Map options)
        throws LoginException {

        validateOptionKeys(options);

        // The debug option replaces the Debug instance, with all categories on or tracing off;
        // without the option the instance from construction or an earlier login stays.
        String debugProp = (String)options.get(messages[95]);
        
        if (debugProp != null) {
            
            if (debugProp.equalsIgnoreCase(messages[0]) ||
            debugProp.equalsIgnoreCase(messages[48])) {
                
                BitSet switches = new BitSet();
                switches.set(Debug.OPTS_ALL);            
                debug = new Debug(switches);
                
            } else if (debugProp.equalsIgnoreCase(messages[53]) ||
                debugProp.equalsIgnoreCase(messages[49])) {

                BitSet switches = new BitSet();
                switches.set(Debug.OPTS_OFF);            
                debug = new Debug(switches);

            } else {
                
                I18NException.throwLoginException(
                    messages[99],
                    new String[]{debugProp});                
            }            
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                    messages[75]+debugProp);
        }
        
        // retrieve username if supplied
        
        String name = (String)options.get(messages[68]);        
        // Precedence for the user name is the system property, then this option, then, when
        // enabled, the shared state read later in login; each fills username only while it is
        // still unset.
        if ((name != null) && (username == null)) {
            username = name;

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[70]+username);            
        }
        
        // messages[84] selects keytab mode, messages[77] interactive mode and messages[103] or
        // messages[94] auto mode; without the option the mode stays interactive, the default set
        // by resetState.
        String modeProp = (String)options.get(messages[73]);
        
        if (modeProp != null) {
            
            if (modeProp.equalsIgnoreCase(messages[84])) {
                
                loginMode = KEYTAB_MODE; 
                
            } else if (modeProp.equalsIgnoreCase(messages[77])) {
                
                loginMode = INTERACTIVE_MODE;
                
            } else if (modeProp.equalsIgnoreCase(messages[103]) ||
                modeProp.equalsIgnoreCase(messages[94])) {
                
                loginMode = AUTO_MODE;
                
            } else {
                
                I18NException.throwLoginException(
                    messages[100],
                    new String[]{modeProp});                
            }            
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[96]+getModeName(loginMode));            
        } else {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                    messages[96]+
                    getModeName(loginMode)+ messages[89]);
        }
        
        // Cache options are processed before keytab options; both may prompt, each only in the
        // modes that use that source.
        processCcacheOptions(options);
        
        processKeytabOptions(options);
        
        // A fresh KDCOptions is made on each login, and the flags below set bits in it by index:
        // bit 1 with forwardable, bit 3 with proxiable and bit 8 with renewable. These options go
        // into the AS requests built later.
        kdcOptions = new KDCOptions();
        
        // process forwardable flag if true
        
        String forwardableProp = (String)options.get(messages[104]);
        
        if (forwardableProp != null) {
            
            if (forwardableProp.equalsIgnoreCase(messages[0]) ||
            forwardableProp.equalsIgnoreCase(messages[48])) {
                
                forwardable = true;
                
                kdcOptions.set(1, true);
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[80]+forwardable);
                
            } else if (forwardableProp.equalsIgnoreCase(messages[53]) ||
                forwardableProp.equalsIgnoreCase(messages[49])) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))   
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                        messages[97]);
                
                // ignore
                
            } else {

                I18NException.throwLoginException(
                    messages[82],
                    new String[]{forwardableProp});                
            }                            
        } else {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[80]+
                    forwardable+ messages[89]);
        }
        
        // process renewable flag if true
        
        String renewableProp = (String)options.get(messages[88]);
        
        if (renewableProp != null) {
            
            if (renewableProp.equalsIgnoreCase(messages[0]) ||
            renewableProp.equalsIgnoreCase(messages[48])) {
                
                renewable = true;
                
                kdcOptions.set(8, true);

                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[98]+renewable);                        
                
            } else if (renewableProp.equalsIgnoreCase(messages[53]) ||
                renewableProp.equalsIgnoreCase(messages[49])) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))   
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                        messages[72]);
                
                // in this case, ignore

            } else {

                I18NException.throwLoginException(
                    messages[82],
                    new String[]{renewableProp});                
            }                
            
        } else {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[98]+
                    renewable+ messages[89]);
        }
        
        // process proxiable flag if true
        
        String proxiableProp = (String)options.get(messages[86]);
        
        if (proxiableProp != null) {
            
            if (proxiableProp.equalsIgnoreCase(messages[0]) ||
            proxiableProp.equalsIgnoreCase(messages[48])) {
                
                proxiable = true;
                
                kdcOptions.set(3, true);
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[69]+proxiable);
                
            } else if (proxiableProp.equalsIgnoreCase(messages[53]) ||
                proxiableProp.equalsIgnoreCase(messages[49])) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))   
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                        messages[76]);
                
                // in this case, ignore
                
            } else {

                I18NException.throwLoginException(
                    messages[93],
                    new String[]{proxiableProp});                
            }          
            
        } else {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[69]+
                    proxiable+ messages[89]);
        }

        // process storePassword flag if true
        
        String storePasswordProp = (String)options.get(messages[102]);
        
        // storePassword makes login both read the name and password from the shared state and
        // write them back after a successful login.
        if (storePasswordProp != null) {
            if (storePasswordProp.equalsIgnoreCase(messages[0]) ||
            storePasswordProp.equalsIgnoreCase(messages[48])) {
                
                storePassword = true;

                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[81]+storePassword);
                
            } else if (storePasswordProp.equalsIgnoreCase(messages[53]) ||
                storePasswordProp.equalsIgnoreCase(messages[49])) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))   
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[101]);
                
                // in this case, ignore
                
            } else {

                I18NException.throwLoginException(
                    messages[90],
                    new String[]{storePasswordProp});                
            }                         
            
        } else {
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[81]+
                storePassword+ messages[89]);            
        }
     
        // process useFirstPass flag if true
        
        String useFirstPassProp = (String)options.get(messages[91]);
        
        // useFirstPass only enables reading the name and password from the shared state;
        // validateOptions rejects it together with any cache or keytab source.
        if (useFirstPassProp != null) {
            
            if (useFirstPassProp.equalsIgnoreCase(messages[0]) ||
            useFirstPassProp.equalsIgnoreCase(messages[48])) {
                
                useFirstPass = true;

                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[87]+useFirstPass);
                
            } else if (useFirstPassProp.equalsIgnoreCase(messages[53]) ||
                useFirstPassProp.equalsIgnoreCase(messages[49])) {
                
                debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                    messages[79]);
                
                // in this case, ignore
                
            } else {
                
                I18NException.throwLoginException(
                    messages[83],
                    new String[] {useFirstPassProp});                
            }
            
        } else {
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[87]+
                useFirstPass+ messages[89]);
        }

        // process showInfoPrompt flag if true
        
        String showInfoPromptProp = (String)options.get(messages[74]);


        // showInfoPrompt makes promptCredentials show an informational message before asking for
        // the name and password.
        if (showInfoPromptProp != null) {
            
            if (showInfoPromptProp.equalsIgnoreCase(messages[0]) ||
            showInfoPromptProp.equalsIgnoreCase(messages[48])) {
                
                showInfoPrompt = true;
                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[92]+showInfoPrompt);
                
            } else if (showInfoPromptProp.equalsIgnoreCase(messages[53]) ||
                showInfoPromptProp.equalsIgnoreCase(messages[49])) {
                
                debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                    messages[71]);
                
                // in this case, ignore
                
            } else {
                
                I18NException.throwLoginException(
                    messages[78],
                    new String[] {showInfoPromptProp});                
            }
            
        } else {
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[92]+
                showInfoPrompt+ messages[89]);
        }

        // now validate processed options for inconsistencies

        validateOptions();


        // determine whether fallback to password mode should
        // be active
        
        fallbackEnabled = isCredentialsMissing();     
        
        // The fallback flag traced here is true when the mode has no configured cache or keytab
        // source, which allows password prompting. Example: auto mode with a keytab file named
        // gives false, so keys come only from that keytab.
        debug.out(Debug.OPTS_CAT_CREDENTIAL,
            messages[85]+
            (fallbackEnabled?messages[48]:messages[49]));
    }
    
    /**
     * Supply ccache options.
     *
     * If the mode requires it, prompt for ccache information
     */
    private void processCcacheOptions(Map options)
        throws LoginException {

        // process options for ccache retrieval        
        
        String ccacheProp = (String)options.get(messages[151]);
        // Two options are read: messages[151], a yes/no for using the default ticket cache, and
        // messages[153], a cache location. In interactive and auto mode a missing value is asked
        // for through the handler; in keytab mode it is not.
        String token = messages[53];
        
        // forcing a prompt here for ccache credentials for mode
        
        if ((ccacheProp == null) || "".equals(ccacheProp.trim())) {
            
            if ((loginMode == INTERACTIVE_MODE) || (loginMode == AUTO_MODE)) {
                
                token = messages[53];
                
                try {                    
                    token = promptCcacheName();
                } catch (Throwable t) {
                    // Any failure, including the LoginException for a missing handler, yields the
                    // negative token, so a login without a handler continues with useCcache false.
                    token = messages[53];
                }
                
                if (token != null) {
                    ccacheProp = token;
                }
            }
        }
        
        if ((ccacheProp != null) &&
        !"".equals(ccacheProp.trim())) {
            
            if (ccacheProp.equalsIgnoreCase(messages[0]) ||
            ccacheProp.equalsIgnoreCase(messages[48])) {
                
                useCcache = true;
                
            } else if (ccacheProp.equalsIgnoreCase(messages[53]) ||
                ccacheProp.equalsIgnoreCase(messages[49])) {
                
                useCcache = false;
                
            } else {                
                // An answer other than the accepted yes/no texts, whether it came from the options
                // or from the prompt, is an error.
                I18NException.throwLoginException(
                    messages[150],
                    new String[]{ccacheProp});
            }        
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[152]+useCcache);           
            
        } else {
            
            // A blank or missing value turns the default cache off.
            useCcache = false;

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[155]);   
        }
        
        // The location option is read from the map afresh; it is prompted for only when the
        // default cache was not chosen, since validateOptions rejects the two together.
        ccacheProp = (String)options.get(messages[153]);

        // forcing a prompt here for the ccache file for mode
        
        if (!useCcache && ((ccacheProp == null) || "".equals(ccacheProp.trim()))) {
            
            if ((loginMode == INTERACTIVE_MODE) || (loginMode == AUTO_MODE)) {

                token = null;

		try {                    
                    // A failed or empty prompt leaves ccacheProp null and the cache location
                    // unset.
                    token = promptCcacheFile();
                } catch (Throwable t) {
                }
                
                if (token != null) {
                    ccacheProp = token;
                }
            }
        }
        
        if ((ccacheProp != null) &&
        !"".equals(ccacheProp.trim())) {

            // ccacheName is later opened as a URL by validateOptions, so it must include a URL
            // scheme.
            ccacheName = ccacheProp;

        } else {           
            ccacheName = null;
        }

        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[154]+ccacheName);        
    }
    
    /**
     * Supply keytab options.
     *
     * If the mode requires it, prompt for keytab information
     */
    private void processKeytabOptions(Map options)
        throws LoginException {

        // process options for keytab retrieval        
        
        String keytabProp = (String)options.get(messages[54]);
        // Mirrors the cache option handling for keytabs: messages[54] is a yes/no for the default
        // keytab and messages[51] a keytab file, and prompting applies in keytab and auto mode.
        String token = messages[53];
        
        // forcing a prompt here for keytab credentials for mode
        
        if ((keytabProp == null) || "".equals(keytabProp.trim())) {
            
            if ((loginMode == KEYTAB_MODE) || (loginMode == AUTO_MODE)) {
                
                token = messages[53];
                
                try {                    
                    token = promptKeytabName();
                } catch (Throwable t) {
                    token = messages[53];
                }
                
                if (token != null) {
                    keytabProp = token;
                }
            }
        }
        
        if ((keytabProp != null) &&
        !"".equals(keytabProp.trim())) {
            
            if (keytabProp.equalsIgnoreCase(messages[0]) ||
            keytabProp.equalsIgnoreCase(messages[48])) {
                
                useKeytab = true;
                
            } else if (keytabProp.equalsIgnoreCase(messages[53]) ||
                keytabProp.equalsIgnoreCase(messages[49])) {
                
                useKeytab = false;
                
            } else {                
                I18NException.throwLoginException(
                    messages[55],
                    new String[]{keytabProp});
            }
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[56]+useKeytab);

        } else {           
            useKeytab = false;

            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))   
                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[50]);                
        }
        
        keytabProp = (String)options.get(messages[51]);

        if (keytabProp != null) {
            
            // Only a configured file name is passed through KeyTab.normalize; a name entered at
            // the prompt is used as typed.
            keytabProp = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(keytabProp);
            
        }
        
        // forcing a prompt here for the keytab file for mode
        
        if (!useKeytab && ((keytabProp == null) || "".equals(keytabProp.trim()))) {
            
            if ((loginMode == KEYTAB_MODE) || (loginMode == AUTO_MODE)) {
                
                try {                    
                    // A null from the prompt leaves keytabName null below.
                    keytabProp = promptKeytabFile();
                } catch (Throwable t) {
                }                
            }
        }
        
        if ((keytabProp != null) &&
        !"".equals(keytabProp.trim())) {

            // keytabName is used as a file path by acquireFromKeytab.
            keytabName = keytabProp;

        } else {           
            keytabName = null;
        }

        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))                
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[52]+keytabName);
    }
        
    /**
     * Rejects the whole option map if any key is not a String or not among allowedOptions. A
     * non-String key fails the cast and is reported with messages[163] and the exception text.
     * Keys are compared with String equality, so their case must match exactly.
     */
    private void validateOptionKeys(Map options)
        throws LoginException {

        Set keySet = options.keySet();
 
        // A null key set is accepted as no options.
        if (keySet == null) {
            return;
        }

	String key = null;

        Iterator iterator = keySet.iterator();

        while (iterator.hasNext()) {
 
            try {
            key = (String) iterator.next();
            } catch (Exception e) {
                I18NException.throwLoginException(
                    messages[163],
                    new String[]{e.toString()});
            }
 
            if (allowedOptions.containsKey(key)) {
 
                // fine - let it go
 
            } else {
 
                I18NException.throwLoginException(
                    messages[162],
                    new String[]{key});
 
            }
         }
    }
 
    /**
     * Reset any state obtained from earlier processing of origin and options
     */
    private void resetState() {
        
        // Returns the module to its pre-login state: the password is wiped, service keys and
        // ticket are destroyed and their shared-state entries removed, callbacks are dropped, the
        // cache stream is closed and the mode and source fields take their defaults. The success
        // flags are left to logout.
        clearPassword();
        
        if (serviceKeys != null) {
            
            try {
                // Destroy failures are ignored, and the array is dropped regardless.
                for (int i = 0; i < serviceKeys.length; i++) {
                    serviceKeys[i].destroy();
                    serviceKeys[i] = null;
                }
            } catch (Exception e) {
            }
            serviceKeys = null;
            
            if ((sharedState != null) && sharedState.containsKey(serviceKeysKey)) {
                sharedState.remove(serviceKeysKey);
            }
        }
        
        if (ticket != null) {
            
            try {
                ticket.destroy();
            } catch (Exception e) {
            }
            ticket = null;
            
            if ((sharedState != null) && sharedState.containsKey(ticketKey)) {
                sharedState.remove(ticketKey);
            }
        }
        
        // The principal entry is removed whether or not storeKey put it there.
        if ((sharedState != null) && sharedState.containsKey(principalKey)) {
            sharedState.remove(principalKey);
        }
        
        if (callbacks != null) {
            
            Arrays.fill(callbacks, (Callback)null);
            callbacks = null;
        }
        
        // Interactive mode and an enabled fallback are the defaults that applyOptions starts from.
        loginMode = INTERACTIVE_MODE;
        kerberosPrincipal = null;
        username = null;
        kdcOptions = null;
        ccacheName = null;
        keytabName = null;
        useKeytab = false;
        useCcache = false;
        fallbackEnabled = true;
        // Closes the stream validateOptions opened for a cache URL; a close failure is ignored.
        if (ccacheStream != null) {
            try {
                ccacheStream.close();
            } catch (IOException e) {
            }
        }
        ccacheStream = null;
    }
    
    /**
     * Determine whether all necessary credentials are missing based on the
     * mode. Used to determine whether password-based prompting and fallback
     * are available.
     */
    private boolean isCredentialsMissing()
        throws LoginException {
        
        // Despite its name, received is true when the mode's source is absent: keytab name and
        // default keytab for auto and keytab mode, cache name and default cache for interactive
        // mode. Example: interactive mode with useCcache true gives false, so fallbackEnabled is
        // false and no password is requested.
        boolean received = false;
        
        switch (loginMode) {
            
            case AUTO_MODE:                
                received = ((keytabName == null) && !useKeytab); 
                break;
                
            case INTERACTIVE_MODE:                
                received = (ccacheName == null) && !useCcache;                
                break;
                
            case KEYTAB_MODE:                
                received = (keytabName == null) && !useKeytab;                
                break;
                
            default:
                // An unknown mode is reported with its number.
                I18NException.throwLoginException(messages[29],
                    new Integer[]{new Integer(loginMode)});
        }
        
        return received;
    }
    
    /**
     * Validate options after processing.
     */
    private void validateOptions()
        throws LoginException {
        
        // Checks the parsed options against each other before any credential is read. Outside auto
        // mode a cache source and a keytab source exclude each other; interactive mode takes no
        // keytab and keytab mode no cache.
        if ((loginMode != AUTO_MODE) &&
        (((ccacheName != null) || useCcache) &&
        ((keytabName != null) || useKeytab))) {
            
            I18NException.throwLoginException(messages[123]);
        }
        
        if (loginMode == INTERACTIVE_MODE) {
            
            if ((keytabName != null) || useKeytab) {
                
                I18NException.throwLoginException(messages[124]);                
            }
            
        } else if (loginMode == KEYTAB_MODE) {
            
            if ((ccacheName != null) || useCcache) {
                
                I18NException.throwLoginException(messages[120]);
            }
        }
        
        if ((ccacheName != null) && (useCcache)) {                        

            // a ccache name and the default ccache exclude each other

            I18NException.throwLoginException(messages[118]);
        }
        
        // real check for ccache
        
        if ((ccacheName == null) && renewTgt && !useCcache) {
            
            // renewTgt is used only when reading from a cache, so it is rejected when neither the
            // default cache nor a cache name is configured.
            I18NException.throwLoginException(messages[119]);
        }
        
        // A keytab file and the default keytab exclude each other, like the cache pair above.
        if ((keytabName != null) && (useKeytab)) {
            
            I18NException.throwLoginException(messages[122]);
        }

        // The ticket flags only shape tickets requested here, so they are rejected with a cache
        // source, whose ticket is read as stored, and in keytab mode, which sends no request.
        if (forwardable || proxiable || renewable) {
            
            if ((ccacheName != null) || useCcache) {
	        
	        I18NException.throwLoginException(messages[126]);
	    }
            
            if (loginMode == KEYTAB_MODE) {
                
                I18NException.throwLoginException(messages[125],
                    new String[]{getModeDescription(loginMode)});
            }
        }
        
        // useFirstPass takes the name and password from the shared state and is rejected together
        // with any cache or keytab source.
        if (useFirstPass &&
        ((ccacheName != null) ||
        (keytabName != null) ||
        useCcache ||
        useKeytab)) {
            
            I18NException.throwLoginException(messages[128]);
        }
        
        // real check for ccache stream - only if present
        
        if (ccacheName != null) {
            
            // The cache URL is opened only after all combination checks, so a rejected
            // configuration never opens it; the stream stays in ccacheStream for acquireFromCache
            // and is closed by resetState. A malformed URL, such as a bare file path without a
            // scheme, and an unreadable one are reported with different messages.
            try {
                
                ccacheStream = new URL(ccacheName).openStream();
            
            } catch (MalformedURLException e) {
                
                I18NException.throwLoginException(messages[127],
                    new String[]{ccacheName, e.toString()});
            
            } catch (IOException e) {
                
                I18NException.throwLoginException(messages[121],
                    new String[]{ccacheName, e.toString()});
            }
        }
        
    }
    
    /**
     * Request an identity Ticket-Granting-Ticket from KDC.
     * Can Prompt user for password if needed.
     */
    private Credentials requestTgtWithPassword()
        throws LoginException, FailedLoginException {        
        
        // Used by interactive mode when no cache is configured: prompts for the name and password,
        // then sends an AS request for the service principal formed from messages[9] and the
        // client's realm, with the KDC options from applyOptions.
        Credentials identityTGT = null;
        
        promptCredentials();
        
        PrincipalName sName = null;
        
        try {
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[6] + principalName);
            
            String realm = principalName.getRealmString();
            
            // The target name is built from the realm, so a principal without one fails before any
            // request.
            if (realm == null) {
                throw new LoginException(messages[10] + principalName);
            }
            
            sName = new PrincipalName(messages[9] + realm);
            
            // A missing or empty password fails without contacting the KDC.
            if (password == null || password.length == 0) {
                
                I18NException.throwFailedLoginException(messages[5]);
                
            }
                
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[4] + principalName);
                
            KrbAsReqBuilder reqBuilder = 
                new KrbAsReqBuilder(principalName, password);
                
            reqBuilder.setOptions(kdcOptions);
                
            reqBuilder.setTarget(sName);
                
            // action sends the request and getCreds returns the resulting TGT.
            identityTGT = reqBuilder.action().getCreds();
                
            reqBuilder.destroy();
                
            
        } catch (KrbException e) {
            
            // Both handlers convert failures, including KDC errors, into a FailedLoginException
            // with messages[7]; the stack trace is printed only when credential tracing is on.
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                e.printStackTrace();
            
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
            
        } catch (Exception e) {
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                e.printStackTrace();
            
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
        }
        
        debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[8]);
        
        return identityTGT;        
    }
    
    /**
     * Requests Realm TGT for cross realm service access ...
     *
     * used for Auto mode only since the identity TGT is not
     * retrieved through the password interface
     */
    private Credentials requestTgtForRealm(Credentials identityTGT)
        throws LoginException, FailedLoginException {
        
        // Used by auto mode when no cache is configured: sends an AS request as principalName for
        // the service principal messages[9] plus the realm of identityTGT's client, authenticating
        // with the password when one is held and otherwise with the keyTab field.
        PrincipalName sName = null;        
        PrincipalName pName = null;
        Credentials realmTGT = null;
        KrbException ke = null;
        
        try {
            
            pName = identityTGT.getClient();
            
            String realm = pName.getRealmString();
            
            if (realm == null) {
                I18NException.throwFailedLoginException(messages[106],
                    new String[]{pName.toString()});                
            }
            
            // The realm is also set explicitly on the target name.
            sName = new PrincipalName(messages[9] + realm);

            sName.setRealm(realm);
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[6] + pName);
            
            EncryptionKey[] serviceKeys = identityTGT.getServiceKeys();
            
            // identityTGT must carry service keys, which auto mode's keytab or password step put
            // there; having none is a FailedLoginException.
            if ((serviceKeys == null) || (serviceKeys.length == 0)) {                
                
                I18NException.throwFailedLoginException(messages[105]);
            }
            
            // collect the distinct etypes of the service keys
            
            Vector etypes = new Vector(serviceKeys.length);
            
            for (int i = 0; i < serviceKeys.length; i++) {
                
                Integer etype = new Integer(serviceKeys[i].getEType());
                
                if (etypes.indexOf(etype) == -1) {
                    etypes.add(etype);
                }
            }

            Integer etypesInt[] = (Integer[]) etypes.toArray(new Integer[0]);
            
            int etypesInt2[] = new int[etypesInt.length];
            
            for (int ii = 0; ii < etypesInt2.length; ii++) {
                etypesInt2[ii] = etypesInt[ii].intValue();
            }
            
            KrbAsReqBuilder asBuilder = null;

	if (null != this.password) {
           asBuilder = 
                new KrbAsReqBuilder(principalName, this.password);
        } else {
           asBuilder = 
                new KrbAsReqBuilder(principalName, this.keyTab);
        }
            
            asBuilder.setOptions(kdcOptions);
            
            asBuilder.setTarget(sName);
            
            realmTGT = asBuilder.action().getCreds();
            
            asBuilder.destroy();
            
            if (realmTGT == null) {
                
                if (ke != null) {
                    throw ke;
                }
                
                I18NException.throwFailedLoginException(messages[7]);
            }
            
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[8]);

            return realmTGT;

        } catch (FailedLoginException le) {
            
            // rethrow as is
            
            throw le;
            
        } catch (KrbException e) {
            
            // KrbException and other failures are wrapped with messages[7]; a FailedLoginException
            // is rethrown unchanged by the handler above so its message is kept.
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
            
        } catch (Exception e) {
            
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
        }
        
        // Reached only if an I18NException call above returns without throwing.
        return null;
    }
    
    /**
     * Acquire an identity Ticket-Granting-Ticket from cache.
     */
    private Credentials acquireFromCache()
        throws FailedLoginException, LoginException {
        
        // Reads a TGT from the default cache or from the stream opened for ccacheName, falls back
        // to the native default credentials, and then applies expiry and renewal.
        // promptCredentials runs first to settle the name; it asks for a password only when no
        // cache source is configured.
        debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[35] + username);        

        promptCredentials();
        
        Credentials tgt = null;
        
        try {
            
            PrincipalName pName = null;
            
            // pName stays null for a blank name, and the native fallback below then accepts a TGT
            // for any client.
            if ((username != null) && !("".equals(username.trim()))) {
                pName = new PrincipalName(username);
            }
            
            if (useCcache || (ccacheName != null)) {

                if (useCcache) {
                    
                    String pathName = null;
                    
                    // The cache path is looked up as the system property messages[39] and then as
                    // the environment variable of the same name. Only a value whose first five
                    // characters match messages[36], ignoring case, is used, with messages[36]
                    // removed from its front; otherwise null is passed as the path.
                    String ccache = System.getProperty(messages[39]);
                    
                    if (ccache == null) {
                        ccache = System.getenv(messages[39]);
                    }
                    
                    if ((ccache != null) && (ccache.length() >= 5) &&
                    (ccache.substring(0, 5).equalsIgnoreCase(messages[36]))) {
                        
                        pathName = ccache.substring(messages[36].length());
                        
                        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                            messages[43]+
                            pathName+messages[32]);
                    }
                    
                    tgt = Credentials.acquireTGTFromCache
                        (pName, pathName);
                    
                } else if (ccacheName != null) {

                    // read the cache from the stream opened for the ccache URL
                    
                    try {                        
                        // The stream was opened by validateOptions; read errors are only traced
                        // and leave tgt null so the native fallback is tried.
                        tgt = Credentials.acquireTGTFromCache
                            (pName, ccacheStream);
                        
                    } catch (IOException e) {
                        
                        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                            messages[30]+
                            ccacheStream.toString());
                        
                    } catch (Exception e) {
                        
                        debug.out(Debug.OPTS_CAT_CREDENTIAL,
                            messages[30]+ccacheStream.toString());
                    }    

                }
                
                // When the configured cache yields nothing, Credentials.getDefaultNativeCreds is
                // tried, and its TGT is discarded if its client differs from the requested name.
                // Example: requested name A and a native TGT for B give null. This fallback
                // applies only when a cache source is configured.
                if (tgt == null) {
                    
                    debug.out(Debug.OPTS_CAT_CREDENTIAL,
                        messages[31]);
                    
                    tgt = Credentials.getDefaultNativeCreds();
                    
                    if (tgt != null) {
                        
                        PrincipalName tmpName = tgt.getClient();
                        
                        if ((pName != null) && !tmpName.equals(pName)) {
                            tgt = null;
                            
                            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                                messages[41]+tmpName+
                                messages[33]+
                                pName+
                                messages[38]);                                
                    }
                        
                    }                    
                }
            }

            // renew an expired credential if allowed, else drop it

            if ((tgt != null) && !isNotExpired(tgt)) {
                // renewCredentials returns null on any failure, so an expired TGT that cannot be
                // renewed ends as null just like one that is dropped.
                if (renewTgt) {
                    tgt = renewCredentials(tgt);
                } else {
                    
                    // invalidate credential if expired 
                    
                    tgt = null;    
                    
                    if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, 
                            messages[34]);
                    }
                }                
            }

            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
                if (tgt != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[40]);
                } else if (username != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[42]+username);
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[37]);
                }
            }
            
            return tgt;
            
        } catch (KrbException e) {
            
            // Cache failures other than those traced above become a FailedLoginException with
            // messages[7].
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});

        } catch (Exception e) {

            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
        }    
        
        return null;
    }
    
    /**
     * Acquire Key(s) from a keytab.
     */
    private Credentials acquireFromKeytab (int mode, boolean fallbackEnabled)
        throws LoginException {
        
        // Loads keys for username from the named keytab file or the default keytab. In auto mode
        // it returns a Credentials holding the principal and its keys; in keytab mode it only
        // checks that keys exist and returns null, leaving the javax KeyTab in keyTab. The
        // parameter fallbackEnabled shadows the field and is passed the same value.
        if (fallbackEnabled) {
            
            // no keytab is configured, the password is used instead
            
            return null;
        }

        // Without a name, the service principal of the entry that getEntry(null) returns becomes
        // username; if that yields nothing or throws, login fails with messages[147].
        if ((username == null) || ("".equals(username.trim()))) {

            // take the name from the keytab entry

            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                messages[142]+
                ((username == null)?messages[135]:messages[149])+ messages[141]+messages[134]+
                username);                

            try {
                
                com.ibm.security.krb5.internal.ktab.KeyTab ktab = null;
            
                if ((keytabName != null) && !("".equals(keytabName))) {

                    // A named keytab file takes precedence over the default keytab.
                    ktab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance(new File(keytabName));

                } else if (useKeytab) {

                    ktab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance();
                }

                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[137]+ktab);                    
                
                if (ktab != null) {
                    
                    KeyTabEntry ktabEntry = ktab.getEntry(null);
                    
                    if (ktabEntry == null) {
                        username = null;
                    }

                    // a missing entry ends in the handler below
                    PrincipalName sName = ktabEntry.getService();
                        
                    if (sName == null) {
                        username = null;
                    } else {
                        username = sName.getName();
                    }
                }

                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    messages[136]+
                    username);                    
            } catch (Exception e) {

                debug.out(Debug.OPTS_CAT_CREDENTIAL,
                    e.getClass().getName()+
                    messages[140]+
                    e.getMessage());                    
                
                username = null;
            }
            
            if (username == null) {
                
                // in this case, no name could be set from the keytab 
            
                I18NException.throwFailedLoginException(messages[147]);
            }
        }
        
        debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[148]
            +username); 
        
        EncryptionKey[] encKeys = null;
        
        // Principals built here use the plain principal name type, whatever the mode.
        int nameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
        
        try {
            
            principalName = new PrincipalName(username, nameType);
            
        } catch (RealmException e) {
            
            I18NException.throwLoginException(messages[14]);
        }

        // A kerberosPrincipal already set, as by promptCredentials, is kept, possibly with a
        // different name type.
        if (kerberosPrincipal == null) {
            kerberosPrincipal = new KerberosPrincipal(username, nameType); 
        }
        
        try {
            
            Credentials ktCred = null;
            
            // A second, javax KeyTab object is opened for the same file; the internal one above
            // serves only to find a name.
            if ((keytabName != null) && !("".equals(keytabName))) {
                
                keyTab = KeyTab.getInstance(new File(keytabName));

            } else if (useKeytab) {
                
                keyTab = KeyTab.getInstance();
            }

            if (keyTab != null) {
                
                if (mode != KEYTAB_MODE) {                                            

	            // For auto mode the keys for principalName are extracted into a Credentials. With
	            // no keys, keyTab is cleared and, when tracing is on, a message goes to standard
	            // output, yet ktCred is still built from whatever was returned.
	            encKeys = Krb5Util.keysFromJavaxKeyTab
	                (keyTab, principalName);
    
	            if ((encKeys == null) || (encKeys.length == 0)) {
	                keyTab = null;
	                
	                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
	                    System.out.println(messages[146]+principalName+
	                        messages[133]+
	                        ((keytabName == null)?messages[143]:
	                            keytabName));
	            }

	    	    ktCred = new Credentials(principalName, encKeys);

    		} else {
	            // In keytab mode only the presence of keys for kerberosPrincipal is checked;
	            // ktCred stays null and the KeyTab kept in keyTab is what getKeyTab exposes.
	            KerberosKey[] keys = keyTab.getKeys(kerberosPrincipal);

	            if ((keys == null) || (keys.length == 0)) {
		        debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[145] + username);

		        I18NException.throwFailedLoginException(messages[144], new String[] {username});
	             }
		}
            }
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                if (ktCred != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[138]);
                } else if (username != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[145] + username);
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[139]);
                }
            }
            
            return ktCred;
            
        } catch (Exception e) {

            // The stack trace is printed regardless of tracing, and the FailedLoginException from
            // the check above is also caught here and replaced by one carrying messages[7].
            e.printStackTrace();
            
            I18NException.throwFailedLoginException(messages[7], new String[] {e.toString()});
            
        }
        
        return null;
    }
    
    /**
     * Acquire an identity Ticket-Granting-Ticket by password.
     */
    private Credentials acquireFromPassword()
        throws LoginException {        

        // Derives keys locally from the password without contacting the KDC: promptCredentials
        // supplies the name and password, then one EncryptionKey is made per default encryption
        // type of the configuration entry messages[114], each with the principal's salt. Example:
        // three configured types give a three-key array in configured order; none gives a single
        // key from the two-argument constructor.
        promptCredentials();
        
        debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[115] + principalName);
        
        Credentials cred = null;
        int[] etypes = null;
        
        try {
            
            etypes = Config.getInstance().defaultEtype(messages[114]);                
            
	    if ((etypes != null) && (etypes.length != 0)) {
        	EncryptionKey[] encKeys = new EncryptionKey[etypes.length];
		for (int i = 0; i < encKeys.length; i++) {
                    encKeys[i] = new EncryptionKey
                        (String.valueOf(password), principalName.getSalt(), etypes[i]);
		}
        	cred = new Credentials(principalName, encKeys);

	    } else {
        	EncryptionKey encKey = new EncryptionKey
                    (String.valueOf(password), principalName.getSalt());
        	cred = new Credentials(principalName, encKey);
            }                
            
        } catch (Exception e) {
            // Any failure, such as a missing password or principal, becomes a LoginException with
            // messages[116].
            I18NException.throwLoginException(
                messages[116],
                new String[] {e.toString()});   
        }
        
        return cred;
    }
    
    /**
     * Renew Ticket-Granting-Ticket.
     */
    private Credentials renewCredentials(Credentials tgt) {
        
        // Returns the renewed TGT or null: a ticket that is not renewable or whose renew-till time
        // has passed is rejected, and these and any renewal error are only traced. Example: a
        // ticket renewable until an hour ago yields null.
        Credentials tgtCopy = null;
        
        try {
            if (!tgt.isRenewable()) {
                
                I18NException.throwFailedLoginException(messages[46]);
            }
            
            if (System.currentTimeMillis() > tgt.getRenewTill().getTime()) {
                
                I18NException.throwFailedLoginException(messages[46]);
            }
            
            tgtCopy = tgt.renew();
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[45]);
            
            
        } catch (Exception e) {
            
            tgtCopy = null;
            
            if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[44] + e.getMessage());
        }
        
        return tgtCopy;        
    }
    
    /**
     * Check if Ticket-Granting-Ticket expired.
     */
    private boolean isNotExpired(Credentials tgt) {
        
        // A ticket without an end time counts as valid, and one whose end time equals the current
        // millisecond is still valid.
        Date date = tgt.getEndTime();
        
        if (date != null) {            
            return (System.currentTimeMillis() <= date.getTime());
        }
        
        return true;
    }
    
    /**
     * <p> Prompt for a username and password if they are null.
     */
    private void promptCredentials()
        throws LoginException {
        
        // Asks the handler only for what is missing: the name when username is null, and the
        // password when password is null and no cache source is configured. Past the fallback
        // check it always rebuilds principalName and kerberosPrincipal from username.
        boolean promptName = username == null;
        
        boolean promptPwd = password == null;
        
        if (!fallbackEnabled) {

            // With fallback disabled, that is with a cache or keytab source configured, nothing is
            // asked and the principal fields are not rebuilt, so callers rely on what the options
            // provided.
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[11]
                );            
            
        } else {

            // A handler is needed only when something is missing; the error text shows whether the
            // name was among the missing items.
            if ((promptName || promptPwd) && (callbackHandler == null)) {
            
                throw new LoginException(
                    messages[15]+
                    (promptName?messages[18]:" ")+
                    messages[20]);
            }

            PasswordCallback pc = null;
            String token = null;
            Callback[] callList = new Callback[1];

            // The information message is optional, and a handler that cannot show it does not stop
            // the prompts.
            if (showInfoPrompt) {

                try {

	            callList[0] = new TextOutputCallback(
	                TextOutputCallback.INFORMATION, 
	                messages[21]);
		
                    callbackHandler.handle(callList);

		} catch (Exception e) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL,
		    messages[19]+
		    e);
		}
            }
            
            try {

                if (promptName) {
                    
                    String prompt = PropertyResource.getGeneralInstance().getString(messages[12]);

                    NameCallback nc = new NameCallback(prompt);
                    
                    callList[0] = nc;

                    callbackHandler.handle(callList);
                    
                    username = nc.getName();
                }

		if (username != null) {

                    // Interactive mode uses the plain principal name type; auto mode and the
                    // keytab-mode password fallback use the service-host type.
                    int nameType = KerberosPrincipal.KRB_NT_SRV_HST;

                    if  (loginMode == INTERACTIVE_MODE) {

                        nameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
                    }

                    principalName = new PrincipalName(username, nameType);
                    kerberosPrincipal = new KerberosPrincipal(username, nameType);
    		} else {
		   // A handler that returns no name fails the login.
		   I18NException.throwLoginException(messages[13]);
		}

		if (principalName == null) {
		    I18NException.throwLoginException(messages[14]);
                }
                
                if ((password != null) ||
                (ccacheName != null) ||
                useCcache) {

                    // don't prompt for the password with a cache
                    // or when a password is already set
                    
                    return;
                }

                token = null;

                String principal = principalName.toString();

                // simple work around for names that are too long

		final int MAX_LENGTH = 40;

		String i18nProp = messages[16];

		// A principal string longer than 40 characters selects the alternate prompt messages[17]
		// instead of messages[16]; a 41-character name uses messages[17], a 40-character one
		// messages[16].
		if (principal.length() > MAX_LENGTH) {
		    i18nProp  = messages[17];
		}

                token = PropertyResource.getGeneralInstance().
			getFormattedString(i18nProp,
			    new String[] {principal});

                pc = new PasswordCallback(token, false);                

                callList[0] = pc;

                callbackHandler.handle(callList);
                
                char[] tmpPassword = (pc != null)?pc.getPassword():null;

                // An empty answer leaves password null; a non-empty one is copied into a new array
                // because the finally block clears the callback's copy.
                if ((tmpPassword != null) && (tmpPassword.length > 0)) {
                    
                    password = new char[tmpPassword.length];
                    
                    System.arraycopy(tmpPassword, 0,
                        password, 0, tmpPassword.length);
                }

            } catch (LoginException le) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
                }
                // A LoginException passes through; other exceptions are wrapped with their
                // toString text.
                throw le;

            } catch (Exception e) {
                
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {                
                }
                throw new LoginException(e.toString());

            } finally {
                
                // The callback's password is cleared on every path, so only this module's copy
                // remains.
                if (pc != null) {
                    pc.clearPassword();
                }
            }
        }        
    }
    
    /**
     * Return a textual representation of operational mode for user log.
     */
    private String getModeDescription(int mode) {
        
        // Localized mode names for user-facing messages, looked up by resource key; an unknown
        // mode is formatted into messages[131] with its number.
        PropertyResource pr = PropertyResource.getGeneralInstance();
        
        switch (mode) {
            
            case AUTO_MODE:                
                return pr.getString(messages[129]);
                
            case INTERACTIVE_MODE:
                return pr.getString(messages[132]);
                
            case KEYTAB_MODE:
                return pr.getString(messages[130]);
                
            default:
                return pr.getFormattedString(messages[131],
                    new Integer[]{new Integer(mode)});
        }               
    }
    
    /**
     * Return a textual representation of operational mode for tracing.
     */
    private String getModeName(int mode) {
        
        // Untranslated mode names for trace output; an unknown mode appends its number to
        // messages[111].
        switch (mode) {
            
            case AUTO_MODE:
                return messages[110];
                
            case INTERACTIVE_MODE:
                return messages[112];
                
            case KEYTAB_MODE:
                return messages[113];
                
            default:
                return messages[111]+mode;
        }               
    }

    /**
     * Destroy the ticket and the service keys.
     */
    private void clearCredentials() throws LoginException {

        // Destroys the ticket and each service key. A failure stops the loop and raises a
        // LoginException with messages[57] before the fields below are reset, so in that case they
        // stay set.
        try {
            if (ticket != null) {
                ticket.destroy();
            }
            if (serviceKeys != null) {
                for (int i = 0; i < serviceKeys.length; i++) {
                    serviceKeys[i].destroy();
                }
            }
        } catch (Exception e) {
            throw new LoginException(messages[57]);
        }

        ticket = null;
        serviceKeys = null;
        kerberosPrincipal = null;
    }
    
    // keys used in the shared state
    
    private static final String ticketKey = decodeCharsToString(xorStringChars(""));
    /**
     * These five keys name the shared-state entries for the ticket, principal, password, service
     * keys and user name; login and attemptLogin write them, and resetState removes the ticket,
     * principal and service-key entries.
     */
    private static final String principalKey = decodeCharsToString(xorStringChars(""));
    private static final String passwordKey = decodeCharsToString(xorStringChars(""));
    private static final String serviceKeysKey = decodeCharsToString(xorStringChars(""));
    private static final String usernameKey = decodeCharsToString(xorStringChars(""));
    
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Shared with the other modules of the same login; initialize replaces it only with a non-null
     * map.
     */
    private Map<String, Object> sharedState;
    private Map options;
    /**
     * Built anew by applyOptions and passed to every AS request; null after resetState until
     * applyOptions runs.
     */
    private KDCOptions kdcOptions;
    /**
     * Filled from the system property, the name option, the shared state, the keytab or the name
     * prompt, each only while still unset; resetState sets it back to null.
     */
    private String username = null;
    /**
     * The parsed name used for key derivation and AS requests, set by promptCredentials,
     * acquireFromKeytab or the shared-state name.
     */
    private PrincipalName principalName;
    /**
     * Held only during login, which wipes it before returning; resetState wipes it too.
     */
    private char[] password = null;
    private String ccacheName;
    /**
     * Opened by validateOptions from ccacheName, read by acquireFromCache and closed by
     * resetState.
     */
    private InputStream ccacheStream;
    private String keytabName;
    /**
     * Reused by the four prompt helpers, each writing slot 0.
     */
    private Callback[] callbacks;
    /**
     * Built by attemptLogin in auto mode and on the keytab-mode password fallback; destroyed by
     * resetState and clearCredentials.
     */
    private KerberosKey[] serviceKeys;
    /**
     * The keytab kept in keytab mode, also used by requestTgtForRealm when no password is held.
     */
    private KeyTab keyTab = null;
    /**
     * Built only in interactive and auto mode.
     */
    private KerberosTicket ticket;
    private KerberosPrincipal kerberosPrincipal;
    
    /**
     * Replaced by applyOptions when the debug option is present.
     */
    private Debug debug = new Debug();
    
    private boolean loginSucceeded = false;
    private boolean commitSucceeded = false;
    /**
     * True when the mode has no cache or keytab source; decides whether password prompting and
     * password-derived keys are allowed.
     */
    private boolean fallbackEnabled = true;
    
    private boolean useCcache = false;
    private boolean useKeytab = false;
    
    // True for storing principal, keys and ticket in the shared state
    private boolean storeKey = false;
    
    // TGT flags.
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    
    /**
     * One of the three mode constants below; interactive unless the mode option says otherwise.
     */
    private int loginMode = INTERACTIVE_MODE;
    private boolean refreshConfig = false;
    /**
     * Read from an option in initialize; lets acquireFromCache renew an expired cached TGT and
     * requires a cache source.
     */
    private boolean renewTgt = false;
    
    // constants for operational mode
    
    private static final int AUTO_MODE = 0;
    /**
     * The three operational modes; applyOptions maps the mode option to one of them.
     */
    private static final int INTERACTIVE_MODE = 1;
    private static final int KEYTAB_MODE = 2;
    
    /**
     * Set by applyOptions and login; resetState does not clear them, so a true value carries into
     * a later login of the same instance.
     */
    boolean storePassword;
    boolean useFirstPass;
    boolean showInfoPrompt;
    boolean passwordAvailable;

    /**
     * Holds option keys, accepted option values, resource keys and trace texts, addressed by fixed
     * index throughout the class; the static block below fills all 164 slots, so changing an entry
     * changes every use of its index.
     */
    private static final String messages[] = new String[164];
    static {
        // Each entry is a literal passed through xorStringChars and then decodeCharsToString. This
        // block must stay before the allowedOptions block, because static initializers run in text
        // order and that block reads these entries.
        messages[0] = decodeCharsToString(xorStringChars(""));
        messages[1] = decodeCharsToString(xorStringChars(""));
        messages[2] = decodeCharsToString(xorStringChars(""));
        messages[3] = decodeCharsToString(xorStringChars(""));
        messages[4] = decodeCharsToString(xorStringChars(""));
        messages[5] = decodeCharsToString(xorStringChars(""));
        messages[6] = decodeCharsToString(xorStringChars(""));
        messages[7] = decodeCharsToString(xorStringChars(""));
        messages[8] = decodeCharsToString(xorStringChars(""));
        messages[9] = decodeCharsToString(xorStringChars(""));
        messages[10] = decodeCharsToString(xorStringChars(""));
        messages[11] = decodeCharsToString(xorStringChars(""));
        messages[12] = decodeCharsToString(xorStringChars(""));
        messages[13] = decodeCharsToString(xorStringChars(""));
        messages[14] = decodeCharsToString(xorStringChars(""));
        messages[15] = decodeCharsToString(xorStringChars(""));
        messages[16] = decodeCharsToString(xorStringChars(""));
        messages[17] = decodeCharsToString(xorStringChars(""));
        messages[18] = decodeCharsToString(xorStringChars(""));
        messages[19] = decodeCharsToString(xorStringChars(""));
        messages[20] = decodeCharsToString(xorStringChars(""));
        messages[21] = decodeCharsToString(xorStringChars(""));
        messages[22] = decodeCharsToString(xorStringChars(""));
        messages[23] = decodeCharsToString(xorStringChars(""));
        messages[24] = decodeCharsToString(xorStringChars(""));
        messages[25] = decodeCharsToString(xorStringChars(""));
        messages[26] = decodeCharsToString(xorStringChars(""));
        messages[27] = decodeCharsToString(xorStringChars(""));
        messages[28] = decodeCharsToString(xorStringChars(""));
        messages[29] = decodeCharsToString(xorStringChars(""));
        messages[30] = decodeCharsToString(xorStringChars(""));
        messages[31] = decodeCharsToString(xorStringChars(""));
        messages[32] = decodeCharsToString(xorStringChars(""));
        messages[33] = decodeCharsToString(xorStringChars(""));
        messages[34] = decodeCharsToString(xorStringChars(""));
        messages[35] = decodeCharsToString(xorStringChars(""));
        messages[36] = decodeCharsToString(xorStringChars(""));
        messages[37] = decodeCharsToString(xorStringChars(""));
        messages[38] = decodeCharsToString(xorStringChars(""));
        messages[39] = decodeCharsToString(xorStringChars(""));
        messages[40] = decodeCharsToString(xorStringChars(""));
        messages[41] = decodeCharsToString(xorStringChars(""));
        messages[42] = decodeCharsToString(xorStringChars(""));
        messages[43] = decodeCharsToString(xorStringChars(""));
        messages[44] = decodeCharsToString(xorStringChars(""));
        messages[45] = decodeCharsToString(xorStringChars(""));
        messages[46] = decodeCharsToString(xorStringChars(""));
        messages[47] = decodeCharsToString(xorStringChars(""));
        messages[48] = decodeCharsToString(xorStringChars(""));
        messages[49] = decodeCharsToString(xorStringChars(""));
        messages[50] = decodeCharsToString(xorStringChars(""));
        messages[51] = decodeCharsToString(xorStringChars(""));
        messages[52] = decodeCharsToString(xorStringChars(""));
        messages[53] = decodeCharsToString(xorStringChars(""));
        messages[54] = decodeCharsToString(xorStringChars(""));
        messages[55] = decodeCharsToString(xorStringChars(""));
        messages[56] = decodeCharsToString(xorStringChars(""));
        messages[57] = decodeCharsToString(xorStringChars(""));
        messages[58] = decodeCharsToString(xorStringChars(""));
        messages[59] = decodeCharsToString(xorStringChars(""));
        messages[60] = decodeCharsToString(xorStringChars(""));
        messages[61] = decodeCharsToString(xorStringChars(""));
        messages[62] = decodeCharsToString(xorStringChars(""));
        messages[63] = decodeCharsToString(xorStringChars(""));
        messages[64] = decodeCharsToString(xorStringChars(""));
        messages[65] = decodeCharsToString(xorStringChars(""));
        messages[66] = decodeCharsToString(xorStringChars(""));
        messages[67] = decodeCharsToString(xorStringChars(""));
        messages[68] = decodeCharsToString(xorStringChars(""));
        messages[69] = decodeCharsToString(xorStringChars(""));
        messages[70] = decodeCharsToString(xorStringChars(""));
        messages[71] = decodeCharsToString(xorStringChars(""));
        messages[72] = decodeCharsToString(xorStringChars(""));
        messages[73] = decodeCharsToString(xorStringChars(""));
        messages[74] = decodeCharsToString(xorStringChars(""));
        messages[75] = decodeCharsToString(xorStringChars(""));
        messages[76] = decodeCharsToString(xorStringChars(""));
        messages[77] = decodeCharsToString(xorStringChars(""));
        messages[78] = decodeCharsToString(xorStringChars(""));
        messages[79] = decodeCharsToString(xorStringChars(""));
        messages[80] = decodeCharsToString(xorStringChars(""));
        messages[81] = decodeCharsToString(xorStringChars(""));
        messages[82] = decodeCharsToString(xorStringChars(""));
        messages[83] = decodeCharsToString(xorStringChars(""));
        messages[84] = decodeCharsToString(xorStringChars(""));
        messages[85] = decodeCharsToString(xorStringChars(""));
        messages[86] = decodeCharsToString(xorStringChars(""));
        messages[87] = decodeCharsToString(xorStringChars(""));
        messages[88] = decodeCharsToString(xorStringChars(""));
        messages[89] = decodeCharsToString(xorStringChars(""));
        messages[90] = decodeCharsToString(xorStringChars(""));
        messages[91] = decodeCharsToString(xorStringChars(""));
        messages[92] = decodeCharsToString(xorStringChars(""));
        messages[93] = decodeCharsToString(xorStringChars(""));
        messages[94] = decodeCharsToString(xorStringChars(""));
        messages[95] = decodeCharsToString(xorStringChars(""));
        messages[96] = decodeCharsToString(xorStringChars(""));
        messages[97] = decodeCharsToString(xorStringChars(""));
        messages[98] = decodeCharsToString(xorStringChars(""));
        messages[99] = decodeCharsToString(xorStringChars(""));
        messages[100] = decodeCharsToString(xorStringChars(""));
        messages[101] = decodeCharsToString(xorStringChars(""));
        messages[102] = decodeCharsToString(xorStringChars(""));
        messages[103] = decodeCharsToString(xorStringChars(""));
        messages[104] = decodeCharsToString(xorStringChars(""));
        messages[105] = decodeCharsToString(xorStringChars(""));
        messages[106] = decodeCharsToString(xorStringChars(""));
        messages[107] = decodeCharsToString(xorStringChars(""));
        messages[108] = decodeCharsToString(xorStringChars(""));
        messages[109] = decodeCharsToString(xorStringChars(""));
        messages[110] = decodeCharsToString(xorStringChars(""));
        messages[111] = decodeCharsToString(xorStringChars(""));
        messages[112] = decodeCharsToString(xorStringChars(""));
        messages[113] = decodeCharsToString(xorStringChars(""));
        messages[114] = decodeCharsToString(xorStringChars(""));
        messages[115] = decodeCharsToString(xorStringChars(""));
        messages[116] = decodeCharsToString(xorStringChars(""));
        messages[117] = decodeCharsToString(xorStringChars(""));
        messages[118] = decodeCharsToString(xorStringChars(""));
        messages[119] = decodeCharsToString(xorStringChars(""));
        messages[120] = decodeCharsToString(xorStringChars(""));
        messages[121] = decodeCharsToString(xorStringChars(""));
        messages[122] = decodeCharsToString(xorStringChars(""));
        messages[123] = decodeCharsToString(xorStringChars(""));
        messages[124] = decodeCharsToString(xorStringChars(""));
        messages[125] = decodeCharsToString(xorStringChars(""));
        messages[126] = decodeCharsToString(xorStringChars(""));
        messages[127] = decodeCharsToString(xorStringChars(""));
        messages[128] = decodeCharsToString(xorStringChars(""));
        messages[129] = decodeCharsToString(xorStringChars(""));
        messages[130] = decodeCharsToString(xorStringChars(""));
        messages[131] = decodeCharsToString(xorStringChars(""));
        messages[132] = decodeCharsToString(xorStringChars(""));
        messages[133] = decodeCharsToString(xorStringChars(""));
        messages[134] = decodeCharsToString(xorStringChars(""));
        messages[135] = decodeCharsToString(xorStringChars(""));
        messages[136] = decodeCharsToString(xorStringChars(""));
        messages[137] = decodeCharsToString(xorStringChars(""));
        messages[138] = decodeCharsToString(xorStringChars(""));
        messages[139] = decodeCharsToString(xorStringChars(""));
        messages[140] = decodeCharsToString(xorStringChars(""));
        messages[141] = decodeCharsToString(xorStringChars(""));
        messages[142] = decodeCharsToString(xorStringChars(""));
        messages[143] = decodeCharsToString(xorStringChars(""));
        messages[144] = decodeCharsToString(xorStringChars(""));
        messages[145] = decodeCharsToString(xorStringChars(""));
        messages[146] = decodeCharsToString(xorStringChars(""));
        messages[147] = decodeCharsToString(xorStringChars(""));
        messages[148] = decodeCharsToString(xorStringChars(""));
        messages[149] = decodeCharsToString(xorStringChars(""));
        messages[150] = decodeCharsToString(xorStringChars(""));
        messages[151] = decodeCharsToString(xorStringChars(""));
        messages[152] = decodeCharsToString(xorStringChars(""));
        messages[153] = decodeCharsToString(xorStringChars(""));
        messages[154] = decodeCharsToString(xorStringChars(""));
        messages[155] = decodeCharsToString(xorStringChars(""));
        messages[156] = decodeCharsToString(xorStringChars(""));
        messages[157] = decodeCharsToString(xorStringChars(""));
        messages[158] = decodeCharsToString(xorStringChars(""));
        messages[159] = decodeCharsToString(xorStringChars(""));
        messages[160] = decodeCharsToString(xorStringChars(""));
        messages[161] = decodeCharsToString(xorStringChars(""));
        messages[162] = decodeCharsToString(xorStringChars(""));
        messages[163] = decodeCharsToString(xorStringChars(""));
    }
    
    /**
     * Used as a set of permitted option keys: only containsKey is consulted, and every value is
     * null.
     */
    private static HashMap allowedOptions = null;
    static {
        
        allowedOptions = new HashMap(20);
        
        allowedOptions.put(messages[68], null);
        allowedOptions.put(messages[73], null);
        allowedOptions.put(messages[104],null);
        // One permitted key is built here directly rather than taken from the messages table.
        allowedOptions.put(decodeCharsToString(xorStringChars("")), null);
        allowedOptions.put(messages[86], null);
        allowedOptions.put(messages[151],null);
        allowedOptions.put(messages[153],null);
        allowedOptions.put(messages[51], null);
        allowedOptions.put(messages[54], null);
        allowedOptions.put(messages[95], null);
        allowedOptions.put(messages[74],null);
        allowedOptions.put(messages[102],null);
        allowedOptions.put(messages[91], null);
        allowedOptions.put(messages[2],null);
        allowedOptions.put(messages[1],null);
        allowedOptions.put(messages[88],null);
        allowedOptions.put(messages[3],null);
        
    }

    /**
     * Static accessors give code in this package read access to a module's private fields; each
     * returns the very reference the module holds, so destroying a returned ticket or key also
     * affects the module.
     */
    static KerberosPrincipal getPrincipal(Krb5LoginModule module) { return module.kerberosPrincipal; }
    static Subject getSubject(Krb5LoginModule module) { return module.subject; }
    static Debug getDebug(Krb5LoginModule module) { return module.debug; }
    static KerberosTicket getTicket(Krb5LoginModule module) { return module.ticket; }
    static KeyTab getKeyTab(Krb5LoginModule module) { return module.keyTab; }
    static KerberosKey[] getServiceKeys(Krb5LoginModule module) { return module.serviceKeys; }

    /**
     * Changes only a single-character string, XORing that character with 0x35; a string of any
     * other length comes back as its unchanged character array.
     */
    private static char[] xorStringChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x35;
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling through the
     * five constants in the switch, and returns the interned string. iteration always equals i, so
     * position alone picks the key; example: position 7 gives 7 mod 5 = 2 and uses 121.
     */
    private static String decodeCharsToString(char[] chars) {
        int iteration = 0;
        for(int i = iteration, g = (chars).length; !(g <= i); i++) {
            switch(iteration % 5){
            case 0: chars[i] ^= 36; break;
            case 1: chars[i] ^= 93; break;
            case 2: chars[i] ^= 121; break;
            case 3: chars[i] ^= 110; break;
            default: chars[i] ^= 53; break;
            }
            iteration++;
        }
        return new String(chars).intern();
    }
}
