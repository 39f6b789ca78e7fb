/*
 * Builds one shell command line for a tool and runs it either here under /bin/sh or on another
 * node through ssh. Every public execute variant funnels into run, which differs only in standard
 * input, login user, whether standard error is captured and whether a non-zero exit throws. Output
 * is read line by line into a CommandResult, traced, and for remote runs also passed to the
 * RemoteListener. Dependency files are checked only before local runs.
 */
package oracle.cluster.cmdtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.RemoteListener;
import oracle.cluster.remote.RemoteUserInfo;
import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.util.Utils;
import oracle.ops.mgmt.trace.Trace;

/**
 * Runs one command line tool, here or on a cluster node
 */
public class CmdToolUtil {
    /** node name meaning this machine */
    private static final String LOCALNODE = "localnode";
    /** tool's executable name */
    private String m_exeName;
    /** directory holding the tool */
    private String m_exeLoc;
    /** files that must stand in m_exeLoc for a run here */
    private String[] m_deps;
    /** user info for remote login */
    private RemoteUserInfo m_uInfo;
    /** receives the output of remote runs */
    private RemoteListener m_lsnr;

    /**
     * @param exeName tool's executable name
     * @param exeLoc directory holding the tool
     * @param deps files that must stand in exeLoc for a run here
     */
    public CmdToolUtil(String exeName, String exeLoc, String[] deps) {
        m_exeName = exeName;
        m_exeLoc = exeLoc;
        m_deps = deps;
    }

    /**
     * @param uInfo user info for remote login
     * @param exeName tool's executable name
     * @param exeLoc directory holding the tool
     */
    public CmdToolUtil(RemoteUserInfo uInfo, String exeName, String exeLoc) {
        this(uInfo, exeName, exeLoc, null);
    }

    /**
     * @param uInfo user info for remote login
     * @param exeName tool's executable name
     * @param exeLoc directory holding the tool
     * @param lsnr receives each output line of remote runs
     */
    public CmdToolUtil(RemoteUserInfo uInfo, String exeName, String exeLoc, RemoteListener lsnr) {
        // Remote instances pass null deps, so checkDeps finds nothing to check before a local run.
        this(exeName, exeLoc, null);
        m_uInfo = uInfo;
        m_lsnr = lsnr;
    }

    /**
     * @param dir directory to check
     * @param writable whether it must be writable
     * @throws CmdToolUtilException when dir is no existing directory, or is not writable
     */
    public static void assertDir(String dir, boolean writable) throws CmdToolUtilException {
        // The null and empty checks come first, so File is never built from null.
        if (dir == null || dir.isEmpty() || !(new File(dir)).isDirectory())
            throw new CmdToolUtilException(PrCtMsgID.INVALID_DIRECTORY, dir);
        if (writable && !(new File(dir)).canWrite())
            throw new CmdToolUtilException(PrCtMsgID.DIRECTORY_NOT_WRITABLE, dir);
    }

    /**
     * @param node node name to check
     * @throws CmdToolUtilException when node is null or empty
     */
    public static void assertNode(String node) throws CmdToolUtilException {
        if (node == null || node.isEmpty())
            throw new CmdToolUtilException(PrCtMsgID.INVALID_NODE_NAME);
    }

    /**
     * @return the tool's full path
     */
    public String getSourceLocation() {
        // For example, exeLoc /h/bin and exeName sqlplus give /h/bin/sqlplus on a platform whose
        // separator is "/".
        return m_exeLoc + File.separator + m_exeName;
    }

    /**
     * Runs the tool here; a failure comes back as the result.
     *
     * @param args arguments
     * @param env NAME=value assignments
     * @return the result
     * @throws CmdToolUtilException when the tool cannot be run
     */
    public CommandResult executeLocally(String[] args, String[] env) throws CmdToolUtilException {
        // Uses no stdin, captures stderr and sets failOnError false, so a non-zero exit comes back
        // as a result whose boolean is false rather than as an exception.
        return execute(LOCALNODE, args, env, null, null, false);
    }

    /**
     * Runs the tool on a node, feeding it standard input.
     *
     * @param node node name, "localnode" for here
     * @param args arguments
     * @param env NAME=value assignments
     * @param stdIn lines for standard input
     * @return the result
     * @throws CmdToolUtilException when the tool cannot be run or exits non-zero
     */
    public CommandResult execute(String node, String[] args, String[] env, String[] stdIn)
                                throws CmdToolUtilException {
        // Sets failOnError true and uses no user override, so a non-zero exit throws with the
        // output in the message.
        return execute(node, args, env, stdIn, null, true);
    }

    /**
     * Runs the tool on a node as a user, feeding it standard input.
     *
     * @param node node name, "localnode" for here
     * @param args arguments
     * @param env NAME=value assignments
     * @param stdIn lines for standard input
     * @param asUser user to log in as on a remote node, null for the default
     * @param failOnError whether a non-zero exit throws
     * @return the result
     * @throws CmdToolUtilException when the tool cannot be run, or fails and failOnError
     */
    public CommandResult execute(String node, String[] args, String[] env, String[] stdIn,
                                 String asUser, boolean failOnError) throws CmdToolUtilException {
        return run(node, args, env, stdIn, asUser, failOnError, true);
    }

    /**
     * Runs the tool on a node without standard input.
     *
     * @param node node name, "localnode" for here
     * @param args arguments
     * @param env NAME=value assignments
     * @param failOnError whether a non-zero exit throws
     * @param withStdErr whether standard error joins the output lines
     * @return the result
     * @throws CmdToolUtilException when the tool cannot be run, or fails and failOnError
     */
    public CommandResult execute(String node, String[] args, String[] env, boolean failOnError,
                                 boolean withStdErr) throws CmdToolUtilException {
        // When withStdErr is false, standard error bypasses the result and goes to this process's
        // standard error.
        return run(node, args, env, null, null, failOnError, withStdErr);
    }

    private CommandResult run(String node, String[] args, String[] env, String[] stdIn, String asUser,
                              boolean failOnError, boolean withStdErr) throws CmdToolUtilException {
        String exe = getSourceLocation();
        StringBuilder line = new StringBuilder();
        // Assignments lead the line, so the shell applies them to the tool alone. For example, env
        // {"ORACLE_SID=ORCL"}, exe /h/bin/sqlplus and args {"-v"} give "ORACLE_SID=ORCL
        // /h/bin/sqlplus -v".
        for (String var : (env == null) ? new String[0] : env)
            line.append(var).append(' ');
        // Quoting keeps a path with a space, such as the tests' "db home", as one word. Env values
        // and args are appended as they are, so the shell splits and interprets them.
        line.append(exe.contains(" ") ? "\"" + exe + "\"" : exe);
        for (String arg : (args == null) ? new String[0] : args)
            line.append(' ').append(arg);

        // Any casing of localnode counts as local; every other name is reached through ssh.
        boolean local = LOCALNODE.equalsIgnoreCase(node);
        List<String> cmd = new ArrayList<String>();
        if (local) {
            // The dependency files are looked up with File on this machine, so they are checked
            // only for local runs.
            checkDeps();
            // sh -c gets the whole built line as one argument and parses it itself.
            cmd.add("/bin/sh");
            cmd.add("-c");
        } else {
            // The login user is, in order of precedence, asUser, then the RemoteUserInfo user,
            // then none. With none, -l is left out and ssh picks its default login.
            String user = (asUser != null) ? asUser : (m_uInfo != null) ? m_uInfo.getUser() : null;
            cmd.add("ssh");
            if (user != null) {
                cmd.add("-l");
                cmd.add(user);
            }
            cmd.add(node);
        }
        // For ssh the line is the remote command, which the login shell on the node runs.
        cmd.add(line.toString());
        Trace.out("Running %s on node %s", cmd, node);

        List<String> output = new ArrayList<String>();
        int status;
        try {
            // Merging stderr into stdout means one reader drains both streams. Otherwise stderr is
            // inherited, so it is neither captured nor left to fill an unread pipe.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(withStdErr);
            if (!withStdErr)
                pb.redirectError(Redirect.INHERIT);
            Process proc = pb.start();
            // Closing the stream, even after zero lines, gives the tool end of input; without
            // that, a tool reading stdin would never finish and readLine below would wait forever.
            // A write error, as when the tool exits early, is only traced so that its output is
            // still read.
            try (OutputStream in = proc.getOutputStream()) {
                for (String stdInLine : (stdIn == null) ? new String[0] : stdIn)
                    in.write((stdInLine + "\n").getBytes());
            } catch (IOException e) {
                Trace.out("%s did not read all its input: %s", exe, e.getMessage());
            }
            try (BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // All output is read to its end before waitFor, so the child never blocks on a
                // full pipe.
                for (String outLine; (outLine = out.readLine()) != null; ) {
                    // With no arguments, Trace prints the line as it is, so a % in the tool output
                    // is not taken as a format.
                    Trace.out(outLine);
                    output.add(outLine);
                    if (!local && m_lsnr != null)
                        m_lsnr.write(outLine);
                }
            }
            status = proc.waitFor();
        } catch (IOException | InterruptedException e) {
            // Both failure to start or talk to the process and interruption are reported as
            // COMMAND_START_FAILED. For example: "Could not run /h/bin/sqlplus on node localnode:
            // " followed by the cause's message.
            throw new CmdToolUtilException(PrCtMsgID.COMMAND_START_FAILED, exe, node, e.getMessage());
        }
        Trace.out("%s exited with status %d on node %s", exe, status, node);
        String[] lines = output.toArray(new String[output.size()]);
        // The message carries all output joined by the platform line separator. A tool that prints
        // ORA-01034 and exits 1 gives a message ending in ORA-01034.
        if (failOnError && status != 0)
            throw new CmdToolUtilException(PrCtMsgID.COMMAND_FAILED, exe, node,
                                           Utils.getString(lines, Constants.LINE_SEPARATOR));
        // The boolean is true only for exit status 0; the lines are those read, in order.
        return new CommandResult(status == 0, lines);
    }

    /**
     * Each dep is resolved inside m_exeLoc, and the first one that does not exist throws
     * TOOL_FILE_MISSING naming its full path and the tool.
     */
    private void checkDeps() throws CmdToolUtilException {
        for (String dep : (m_deps == null) ? new String[0] : m_deps) {
            if (!(new File(m_exeLoc, dep)).exists())
                throw new CmdToolUtilException(PrCtMsgID.TOOL_FILE_MISSING,
                                               m_exeLoc + File.separator + dep, m_exeName);
        }
    }
}
