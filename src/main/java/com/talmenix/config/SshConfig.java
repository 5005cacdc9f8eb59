package com.talmenix.config;

import java.io.File;

/**
 * SSH settings read by SshCon: the key file, its passphrase and the known_hosts file. Each comes
 * from a JVM system property and falls back to the user's own files.
 */
public class SshConfig {

    private static final String SSH_DIR = System.getProperty("user.home") + File.separator + ".ssh";

    /**
     * @return the private key file: property ssh.keyFile, else ~/.ssh/id_rsa
     */
    public static String getKeyFile() {
        return System.getProperty("ssh.keyFile", SSH_DIR + File.separator + "id_rsa");
    }

    /**
     * @return the key file's passphrase: property ssh.keyPass, else empty
     */
    public static String getKeyPass() {
        return System.getProperty("ssh.keyPass", "");
    }

    /**
     * @return the known_hosts file: property ssh.knownHosts, else ~/.ssh/known_hosts
     */
    public static String getKnownHosts() {
        return System.getProperty("ssh.knownHosts", SSH_DIR + File.separator + "known_hosts");
    }
}
