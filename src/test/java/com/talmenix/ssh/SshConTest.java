/*
 * Integration tests that drive SshCon against a real sshd on localhost, logging in as one test
 * user with key files, a passphrase and a password kept in the .testhost folder. Each test gets
 * its own empty known_hosts file through the ssh.knownHosts property, so the first login in a test
 * meets a new host key, and every property a test sets is cleared afterwards. Output is checked as
 * strings: getStdOut starts with a newline, and flushStdOut returns the buffered output and leaves
 * the buffer empty. Failed logins are asserted through an output of just a newline and
 * isAuthenticated being false, not through exceptions.
 */
package com.talmenix.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SshCon against the test host that src/test/sshd/start.sh starts on localhost port 22.
 */
public class SshConTest {

    /**
     * These files, and the passphrase, password and id_rsa.pub files read below, are resolved
     * against .testhost in the working directory, so the tests depend on running where that folder
     * exists.
     */
    private static final String USER = "sshtest";
    private static final File DIR = new File(".testhost");
    private static final String KEY = new File(DIR, "id_rsa").getPath();
    private static final String KEY_WITH_PASSPHRASE = new File(DIR, "id_rsa_pass").getPath();

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File knownHosts;

    /**
     * System properties are JVM-wide, so each test points SshConfig at its own empty file before
     * any login.
     */
    @Before
    public void useEmptyKnownHosts() throws IOException {
        knownHosts = tmp.newFile("known_hosts");
        System.setProperty("ssh.knownHosts", knownHosts.getPath());
    }

    /**
     * Properties outlive a test, so a key or passphrase set in configuredKey would otherwise reach
     * every later test.
     */
    @After
    public void clearSettings() {
        System.clearProperty("ssh.knownHosts");
        System.clearProperty("ssh.keyFile");
        System.clearProperty("ssh.keyPass");
    }

    private static String read(String name) throws IOException {
        return Files.readString(new File(DIR, name).toPath());
    }

    /** Logs in with the key file that has no passphrase and runs command. */
    private static SshCon login(String command) {
        SshCon ssh = new SshCon(USER + "@localhost");
        ssh.openConnection(command, true, KEY);
        return ssh;
    }

    @Test
    public void keyFileWithoutPassphraseRunsCommand() {
        // The arithmetic is done by the remote shell, so 42 in the output shows the command ran
        // there rather than being echoed back.
        SshCon ssh = login("echo key $((6 * 7))");
        assertEquals("\nkey 42\n", ssh.getStdOut());
        ssh.close();
    }

    @Test
    public void keyFileWithPassphrase() throws IOException {
        SshCon ssh = new SshCon(USER + "@localhost");
        // This overload takes the passphrase before the key file.
        ssh.openConnection("echo passphrase", true, read("passphrase"), KEY_WITH_PASSPHRASE);
        assertEquals("\npassphrase\n", ssh.getStdOut());
        ssh.close();

        // With a wrong passphrase openConnection still returns normally; the failure shows only as
        // a buffer holding just a newline and isAuthenticated being false.
        SshCon wrong = new SshCon(USER + "@localhost");
        wrong.openConnection("echo passphrase", true, "wrong", KEY_WITH_PASSPHRASE);
        assertEquals("\n", wrong.getStdOut());
        assertFalse(wrong.isAuthenticated());
        wrong.close();
    }

    @Test
    public void configuredKey() throws IOException {
        // The two-argument constructor with the one-argument openConnection takes the key file and
        // passphrase from SshConfig, that is from these properties.
        System.setProperty("ssh.keyFile", KEY_WITH_PASSPHRASE);
        System.setProperty("ssh.keyPass", read("passphrase"));
        SshCon ssh = new SshCon(USER, "localhost");
        ssh.openConnection("echo configured", true);
        assertEquals("\nconfigured\n", ssh.getStdOut());
        ssh.close();
    }

    @Test
    public void passwordLogin() throws IOException {
        // The three-argument constructor takes the password second and the host last;
        // openConnection with just a command then logs in with that password.
        SshCon ssh = new SshCon(USER, read("password"), "localhost");
        ssh.openConnection("echo password");
        assertEquals("\npassword\n", ssh.getStdOut());
        ssh.close();

        SshCon wrong = new SshCon(USER, "wrong", "localhost");
        wrong.openConnection("echo password");
        assertEquals("\n", wrong.getStdOut());
        assertFalse(wrong.isAuthenticated());
        wrong.close();
    }

    @Test
    public void newHostKeyIsAddedThenKnown() throws IOException {
        // The first login stores the server key as a line starting "localhost ssh-rsa"; the second
        // finds it known and leaves the file unchanged.
        login("true").close();
        String added = Files.readString(knownHosts.toPath());
        assertTrue(added, added.startsWith("localhost ssh-rsa "));

        SshCon ssh = login("echo known");
        assertEquals("\nknown\n", ssh.getStdOut());
        assertEquals(added, Files.readString(knownHosts.toPath()));
        ssh.close();
    }

    @Test
    public void otherOrUnreadableKnownHostsIsRefused() throws IOException {
        // Filing a key that is not the server's under localhost makes the server's key count as
        // changed, so the login is refused.
        Files.writeString(knownHosts.toPath(), "localhost " + read("id_rsa.pub"));
        SshCon changed = login("echo changed");
        assertEquals("\n", changed.getStdOut());
        assertFalse(changed.isAuthenticated());

        // A path inside a folder that doesn't exist: login still returns, with no command output.
        System.setProperty("ssh.knownHosts", new File(tmp.getRoot(), "none/known_hosts").getPath());
        assertEquals("\n", login("echo unreadable").getStdOut());
    }

    @Test
    public void commandsOnTheOpenConnection() {
        SshCon ssh = login("echo one");
        // Later commands on the same connection append to one buffer, so one flush returns both
        // outputs.
        ssh.execSingleCommand("echo two; echo err >&2; echo or >&2");
        assertEquals("\none\ntwo\n", ssh.flushStdOut());
        assertEquals("", ssh.getStdOut());
        // The two stderr lines are expected after a leading newline, joined with no separator.
        assertEquals("\nerror", ssh.getStdErr());
        ssh.close();
    }

    @Test
    public void acquireShellStartsLoginShell() throws InterruptedException {
        // Lists the processes that this connection's sshd started; a login shell shows as -bash.
        String children = "ps --ppid $PPID -o args=";
        // Before acquireShell the listing must not show a login shell.
        SshCon ssh = login(children);
        assertFalse(ssh.flushStdOut().contains("-bash"));
        ssh.acquireShell();
        String out = "";
        // The shell starts asynchronously, so this polls up to 50 times at 100 ms, about five
        // seconds, flushing each time so only the latest listing is checked.
        for (int i = 0; i < 50 && !out.contains("-bash"); i++) {
            Thread.sleep(100);
            ssh.execSingleCommand(children);
            out = ssh.flushStdOut();
        }
        assertTrue(out, out.contains("-bash\n"));
        ssh.close();
    }

    @Test
    public void scpSendsAndFetches() throws IOException {
        SshCon ssh = login("mktemp -d");
        // The flush also takes away the buffer's leading newline, so the cat output below compares
        // without one; trim drops the trailing newline to leave the path.
        String remote = ssh.flushStdOut().trim();
        File local = tmp.newFolder("local");
        File a = new File(local, "a.txt");
        File b = new File(local, "b.txt");
        Files.writeString(a.toPath(), "alpha\n");
        Files.writeString(b.toPath(), "beta\n");

        // The two-argument form sends here (remote folder, local file) and fetches below (remote
        // file, local folder).
        assertTrue(ssh.scpClient(remote + "/", a.getPath()));
        assertTrue(ssh.scpClient("put", remote, b.getPath()));
        ssh.execSingleCommand("cat " + remote + "/a.txt " + remote + "/b.txt");
        assertEquals("alpha\nbeta\n", ssh.flushStdOut());

        File one = tmp.newFolder("one");
        File two = tmp.newFolder("two");
        File many = tmp.newFolder("many");
        assertTrue(ssh.scpClient(remote + "/a.txt", one.getPath()));
        assertTrue(ssh.scpClient("get", remote + "/b.txt", two.getPath()));
        assertTrue(ssh.scpRecursiveClient("get", new String[] {remote + "/a.txt", remote + "/b.txt"}, many.getPath()));
        // A missing remote file makes each form return false rather than throw.
        assertFalse(ssh.scpClient(remote + "/missing", one.getPath()));
        assertFalse(ssh.scpClient("get", remote + "/missing", two.getPath()));
        assertFalse(ssh.scpRecursiveClient("get", new String[] {remote + "/missing"}, many.getPath()));
        assertEquals("alpha\n", Files.readString(new File(one, "a.txt").toPath()));
        assertEquals("beta\n", Files.readString(new File(two, "b.txt").toPath()));
        assertEquals("alpha\n", Files.readString(new File(many, "a.txt").toPath()));
        assertEquals("beta\n", Files.readString(new File(many, "b.txt").toPath()));

        ssh.execSingleCommand("rm -r " + remote);
        ssh.close();
    }
}
