import com.talmenix.ssh.SshCon;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example: runs one command on a host with a key file and prints its output.
 * Usage: RunCommand user@host keyFile command
 */
public class RunCommand {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);

        SshCon ssh = new SshCon(args[0]);
        ssh.openConnection(args[2], true, args[1]);
        System.out.println("stdout:" + ssh.getStdOut());
        System.out.println("stderr:" + ssh.getStdErr());
        ssh.close();
    }
}
