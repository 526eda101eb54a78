/*
 * Runs as a privileged action that copies a Krb5LoginModule's login results into its subject: the
 * principal into the principal set, then the ticket, keytab and each service key into the private
 * credentials. Null values are skipped and values already present are not added again, so running
 * it twice leaves both sets unchanged.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

/**
 * The commit of a Krb5LoginModule: puts its principal into the subject, and its ticket, keys
 * and keytab into the subject's private credentials, each once.
 */
class SubjectCommitAction implements PrivilegedExceptionAction<Object> {
    private final Krb5LoginModule module;

    SubjectCommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() throws LoginException {
        Subject subject = Krb5LoginModule.getSubject(module);
        // A read-only subject's sets reject changes, so the commit fails up front with a
        // LoginException before anything has been added.
        if (subject.isReadOnly()) {
            throw new LoginException("Subject is read-only");
        }
        if (Krb5LoginModule.getPrincipal(module) != null
                && !subject.getPrincipals().contains(Krb5LoginModule.getPrincipal(module))) {
            subject.getPrincipals().add(Krb5LoginModule.getPrincipal(module));
        }
        Set<Object> credentials = subject.getPrivateCredentials();
        add(credentials, Krb5LoginModule.getTicket(module));
        add(credentials, Krb5LoginModule.getKeyTab(module));
        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            for (KerberosKey key : keys) {
                add(credentials, key);
            }
        }
        return null;
    }

    private static void add(Set<Object> credentials, Object credential) {
        if (credential != null && !credentials.contains(credential)) {
            credentials.add(credential);
        }
    }
}
