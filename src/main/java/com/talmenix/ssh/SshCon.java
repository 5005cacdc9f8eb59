package com.talmenix.ssh;

import com.talmenix.auth.AuthorizeHost;
import com.talmenix.config.SshConfig;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * SSH connection module
 */
public class SshCon {

    /**
     * Both buffers start with a single newline, so output read before any reset begins with a
     * blank line. Output accumulates across execSingleCommand calls until stdout is reset. stdErr
     * is never cleared by any method here.
     */
    private StringBuffer stdOut = new StringBuffer("\n");
    private StringBuffer stdErr = new StringBuffer("\n");
    private Logger log = Logger.getLogger(SshCon.class);
    private String user = "";
    private String pass = "";
    private String host = "";
    private Connection con = null;
    /**
     * The key file and its passphrase are read from SshConfig once, when the object is built. The
     * overloads that take a key path use the caller's file instead.
     */
    private final File key = new File(SshConfig.getKeyFile());
    private final String keyPass = SshConfig.getKeyPass();

    /**
     * SSH password authentication Constructor
     * 
     * @param user login name
     * @param pass password
     * @param host host name
     */
    public SshCon(String user, String pass, String host) {
        this.user = user;
        this.pass = pass;
        this.host = host;
    }

    /**
     * SSH public key authentication Constructor
     * 
     * @param user login name
     * @param host host name
     */
    public SshCon(String user, String host) {
        this.user = user;
        this.host = host;
    }

    /**
     * SSH connection Constructor using the complete user@host String
     * 
     * @param user_domain user@host string
     */
    public SshCon(String user_domain) {
        // Splits at the last "@", so "a@b@host" gives user "a@b" and host "host". With no "@",
        // lastIndexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        this.user = user_domain.substring(0, user_domain.lastIndexOf("@"));
        this.host = user_domain.substring(user_domain.lastIndexOf("@") + 1,
                user_domain.length());
    }

    /**
     * SSH connection basic and single method, good for simple stuff from
     * password authentication
     * 
     * @param command single command string
     */
    public void openConnection(String command) {

        // Each call replaces con with a new connection. The other methods, including close(), act
        // only on the latest one.
        con = new Connection(host);
        AuthorizeHost auth = null;

        // Getting known_hosts file and asserting it's a MUST
        try {
            auth = new AuthorizeHost(new KnownHosts(new File(SshConfig.getKnownHosts())));
        } catch (IOException ex) {
            log.fatal("IOException opening known_hosts file", ex);
        }

        // Connecting to the server
        try {
            con.connect();
        } catch (IOException ex) {
            log.fatal("Can's establish a connection to the server, check the intertubes!", ex);
        }

        // Trying to add the KEY to the known_host file
        boolean hostKeyAccepted = false;
        try {
            // The host key is checked against the known_hosts file for port 22, which is also the
            // default port of Connection(host).
            hostKeyAccepted = auth.verifyServerHostKey(host, 22, con.getConnectionInfo().serverHostKeyAlgorithm,
                    con.getConnectionInfo().serverHostKey);
        } catch (IOException ex) {
            log.fatal("IOException trying to add the key to the known_hosts file... ");
        } catch (Exception ex) {
            log.fatal("Exception WTF? let's print it", ex);
        }
        // If verification threw, hostKeyAccepted is still false. The connection is then closed and
        // no command runs.
        if (!hostKeyAccepted) {
            log.fatal("Server host key not accepted for " + host + ", closing connection");
            con.close();
            return;
        }

        // I need the auth method for auth reasons, so I must check what's in
        // there
        if (auth.getAuthMethod(con, user)) {
            try {

                // The command runs only when the password login succeeds.
                if (con.authenticateWithPassword(user, pass)) {
                    execSingleCommand(command);
                }

            } catch (IOException ex) {
                log.fatal("IOException, can't find the server or PEBKAC (Developer PEBKAC)",
                        ex);
            }
        } else {
            log.fatal("Can't recognize the authentication method, quiting....");
        }
    }

    /**
     * Authenticates with the key file and passphrase configured in SshConfig.
     */
    public void openConnection(String command, boolean useKey) {

        con = new Connection(host);
        AuthorizeHost auth = null;

        // Getting known_hosts file and asserting it's a MUST
        try {
            auth = new AuthorizeHost(new KnownHosts(new File(
                    SshConfig.getKnownHosts())));
        } catch (IOException ex) {
            log.fatal("IOException opening known_hosts file", ex);
        }

        // Connecting to the server
        try {
            con.connect();
        } catch (IOException ex) {
            log.fatal("Cant establish a connection to the server, check the intertubes!",
                    ex);
        }

        // Trying to add the KEY to the known_host file
        boolean hostKeyAccepted = false;
        try {
            hostKeyAccepted = auth.verifyServerHostKey(host, 22, con.getConnectionInfo().serverHostKeyAlgorithm,
                    con.getConnectionInfo().serverHostKey);
        } catch (IOException ex) {
            log.fatal("IOException trying to add the key to the known_hosts file... ");
        } catch (Exception ex) {
            log.fatal("Exception WTF? let's print it", ex);
        }
        if (!hostKeyAccepted) {
            log.fatal("Server host key not accepted for " + host + ", closing connection");
            con.close();
            return;
        }

        // I need the auth method for auth reasons, so I must check what's in
        // there
        if (auth.getAuthMethod(con, user)) {
            try {

                if (con.authenticateWithPublicKey(user, key, keyPass)) {
                    execSingleCommand(command);
                }

            } catch (IOException ex) {
                log.fatal("IOException, can't find the server or PEBKAC (Developer PEBKAC)",
                        ex);
            }
        } else {
            log.fatal("Can't recognize the authentication method, quiting....");
        }
    }

    /**
     * The key path and passphrase come from the caller. The local name key hides the field of the
     * same name.
     */
    public void openConnection(String command, boolean useKey, String passphrase, String key) {

        con = new Connection(host);
        File keyFile = new File(key);
        AuthorizeHost auth = null;

        // Getting known_hosts file and asserting it's a MUST
        try {
            auth = new AuthorizeHost(new KnownHosts(new File(
                    SshConfig.getKnownHosts())));
        } catch (IOException ex) {
            log.fatal("IOException opening known_hosts file", ex);
        }

        // Connecting to the server
        try {
            con.connect();
        } catch (IOException ex) {
            log.fatal("Can's establish a connection to the server, check the intertubes!",
                    ex);
        }

        // Trying to add the KEY to the known_host file
        boolean hostKeyAccepted = false;
        try {
            hostKeyAccepted = auth.verifyServerHostKey(host, 22, con.getConnectionInfo().serverHostKeyAlgorithm,
                    con.getConnectionInfo().serverHostKey);
        } catch (IOException ex) {
            log.fatal("IOException trying to add the key to the known_hosts file... ");
        } catch (Exception ex) {
            log.fatal("Exception WTF? let's print it", ex);
        }
        if (!hostKeyAccepted) {
            log.fatal("Server host key not accepted for " + host + ", closing connection");
            con.close();
            return;
        }

        // I need the auth method for auth reasons, so I must check what's in
        // there
        if (auth.getAuthMethod(con, user)) {
            try {

                if (con.authenticateWithPublicKey(user, keyFile, passphrase)) {
                    execSingleCommand(command);
                }

            } catch (IOException ex) {
                log.fatal("IOException, can't find the server or PEBKAC (Developer PEBKAC)",
                        ex);
            }
        } else {
            log.fatal("Can't recognize the authentication method, quiting....");
        }
    }

    /**
     * Uses the key file at the given path with an empty passphrase.
     */
    public void openConnection(String command, boolean useKey, String key) {

        con = new Connection(host);
        File keyFile = new File(key);
        AuthorizeHost auth = null;

        // Getting known_hosts file and asserting it's a MUST
        try {
            auth = new AuthorizeHost(new KnownHosts(new File(
                    SshConfig.getKnownHosts())));
        } catch (IOException ex) {
            log.fatal("IOException opening known_hosts file", ex);
        }

        // Connecting to the server
        try {
            con.connect();
        } catch (IOException ex) {
            log.fatal("Can's establish a connection to the server, check the intertubes!",
                    ex);
        }

        // Trying to add the KEY to the known_host file
        boolean hostKeyAccepted = false;
        try {
            hostKeyAccepted = auth.verifyServerHostKey(host, 22, con.getConnectionInfo().serverHostKeyAlgorithm,
                    con.getConnectionInfo().serverHostKey);
        } catch (IOException ex) {
            log.fatal("IOException trying to add the key to the known_hosts file... ");
        } catch (Exception ex) {
            log.fatal("Exception WTF? let's print it", ex);
        }
        if (!hostKeyAccepted) {
            log.fatal("Server host key not accepted for " + host + ", closing connection");
            con.close();
            return;
        }

        // I need the auth method for auth reasons, so I must check what's in
        // there
        if (auth.getAuthMethod(con, user)) {
            try {

                if (con.authenticateWithPublicKey(user, keyFile, "")) {
                    execSingleCommand(command);
                }

            } catch (IOException ex) {
                log.fatal("IOException, can't find the server or PEBKAC (Developer PEBKAC)",
                        ex);
            }
        } else {
            log.fatal("Can't recognize the authentication method, quiting....");
        }
    }

    /**
     * Needs con to be connected and authenticated by an openConnection call first, because con is
     * null until then.
     */
    public void acquireShell() {
        Session sess = null;

        try {
            sess = con.openSession();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(SshCon.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        try {
            sess.requestDumbPTY();
            sess.startShell();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(SshCon.class.getName()).log(Level.SEVERE, null, ex);
        }

        sess.getStdout();
        sess.getStderr();
        sess.getStdin();

    }

    /**
     * Executes the given command through a new session, collecting its
     * standard output and standard error
     * 
     * @param command shell command
     */
    public void execSingleCommand(String command) {
        // The full command text, including any arguments, goes to the debug log.
        log.debug(command);
        Session ses = null;
        try {
            ses = con.openSession();
        } catch (IOException ex) {
            log.fatal("IOE abriendo session", ex);
            return;
        }

        try {
            ses.execCommand(command);
        } catch (IOException ex) {
            log.fatal("IOE executing", ex);
        }

        // StreamGobbler drains each remote stream into a buffer on its own thread. Stdout can
        // therefore be read to the end before stderr without the remote side stalling on a full
        // stderr.
        InputStream stdout = new StreamGobbler(ses.getStdout());
        InputStream stderr = new StreamGobbler(ses.getStderr());

        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));

        // Stdout is read completely first; the loop ends when readLine returns null at end of
        // stream, or when the read fails.
        while (true) {
            String line = null;
            try {
                line = stdoutReader.readLine();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(SshCon.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (line == null) {
                break;
            }
            // Each stdout line keeps its newline.
            stdOut.append(line + "\n");
        }

        while (true) {
            String line = null;
            try {
                line = stderrReader.readLine();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(SshCon.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (line == null) {
                break;
            }
            // Stderr lines are appended with no separator, so in the result they follow each other
            // directly.
            stdErr.append(line);
        }
        ses.close();
        log.debug(stdOut.toString());
        log.debug(stdErr.toString());
    }

    public String getStdOut() {
        return stdOut.toString();
    }

    public String getStdErr() {
        return stdErr.toString();
    }

    public void resetStdOut() {
        // The new buffer is empty; 45 is only the initial capacity. Unlike the first buffer, it
        // has no leading newline.
        stdOut = new StringBuffer(45);
    }

    /**
     * Returns everything collected since the last reset and starts a fresh buffer. Stderr is left
     * as it is.
     */
    public String flushStdOut() {
        String std = this.getStdOut();
        this.resetStdOut();
        return std;
    }

    /**
     * Copies files VIA SCP: gets path1 into path2, or puts path2 into path1
     * when path1 ends with "/"
     * @param path1 remote path
     * @param path2 local path
     * @return false when the copy fails
     */
    public boolean scpClient(String path1, String path2) {
        SCPClient scp = null;
        try {
            scp = con.createSCPClient();
            // The direction depends on path1. Without a trailing "/", remote path1 is fetched into
            // local directory path2. With one, local file path2 is sent into remote directory
            // path1.
            if (!path1.endsWith("/")) {
                log.debug("SCP: from " + path1 + " to " + path2);
                scp.get(path1, path2);
            } else {
                log.debug("SCP: from " + path2 + " to " + path1);
                scp.put(path2, path1);
            }
        } catch (IOException ex) {
            log.fatal("IOE en scp Antiguo", ex);
            return false;
        }
        return true;
    }

    /**
     * @return false when the copy fails
     */
    public boolean scpClient(String method, String remote, String local) {
        SCPClient scp = null;
        try {
            scp = con.createSCPClient();
            // "get" matches in any case, and every other value means put.
            if (method.equalsIgnoreCase("get")) {
                log.debug("GET SCP: from " + remote + " to " + local);
                scp.get(remote, local);
            } else {
                log.debug("PUT SCP: from " + local + " to " + remote);
                scp.put(local, remote);
            }
        } catch (IOException ex) {
            log.fatal("IOE en SCP nuevo", ex);
            return false;
        }
        log.debug("SCP Finalizado! \n\t " + method + " - " + remote + " - " + local);
        return true;
    }

    /**
     * @return false when the copy fails
     */
    public boolean scpRecursiveClient(String method, String[] remote, String local) {
        SCPClient scp = null;
        try {
            scp = con.createSCPClient();
            // Only "get" does any transfer. Any other method value copies nothing but is still
            // logged as finished.
            if (method.equalsIgnoreCase("get")) {
                log.debug("GET SCP: from " + remote + " to " + local);
                scp.get(remote, local);
            }
        } catch (IOException ex) {
            log.fatal("IOE en SCP nuevo", ex);
            return false;
        }
        log.debug("SCP Finalizado! \n\t " + method + " - " + remote + " - " + local);
        return true;
    }

    /**
     * True only once authentication has succeeded on the current con.
     */
    public boolean isAuthenticated() {
        if (con.isAuthenticationComplete()) {
            return true;
        }
        return false;
    }

    public void close() {
        con.close();
    }
}
