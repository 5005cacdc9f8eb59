package com.talmenix.auth;

import com.talmenix.config.SshConfig;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks a server's host key against a known_hosts database, and which authentication methods
 * the server offers.
 */
public class AuthorizeHost implements ServerHostKeyVerifier {

    private Logger log = Logger.getLogger(AuthorizeHost.class);
    private final KnownHosts database;

    /**
     * @param database the known_hosts database the host keys are checked against
     */
    public AuthorizeHost(KnownHosts database) {
        this.database = database;
    }

    /**
     * A known, equal key is accepted. The key of a host not known yet is added to the database
     * and to the known_hosts file of SshConfig, and accepted. A changed key is refused.
     *
     * @throws IOException when the key can't be added to the known_hosts file
     */
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
            byte[] serverHostKey) throws Exception {
        int result = database.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
        if (result == KnownHosts.HOSTKEY_IS_OK) {
            return true;
        }
        if (result == KnownHosts.HOSTKEY_IS_NEW) {
            String[] hostnames = {hostname};
            log.info("Adding the " + serverHostKeyAlgorithm + " key of " + hostname + " to the known_hosts file");
            database.addHostkey(hostnames, serverHostKeyAlgorithm, serverHostKey);
            KnownHosts.addHostkeyToFile(new File(SshConfig.getKnownHosts()), hostnames,
                    serverHostKeyAlgorithm, serverHostKey);
            return true;
        }
        log.fatal("The host key of " + hostname + " has changed: "
                + KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));
        return false;
    }

    /**
     * @param con a connected Connection
     * @param user login name
     * @return true when the server offers publickey or password authentication to user
     */
    public boolean getAuthMethod(Connection con, String user) {
        try {
            List<String> methods = Arrays.asList(con.getRemainingAuthMethods(user));
            log.debug("Authentication methods for " + user + ": " + methods);
            return methods.contains("publickey") || methods.contains("password");
        } catch (IOException ex) {
            log.fatal("IOException asking the server for the authentication methods", ex);
        }
        return false;
    }
}
