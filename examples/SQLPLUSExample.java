/*
 * Drives SQLPLUSUtil from the command line. It reads the SQL*Plus version of HOME and starts the
 * instance SID here. It then opens the PDBs, points and registers the local listener, grants a
 * privilege, creates and drops a directory in PDB1, and shuts the instance down. With a third
 * argument it repeats the version, start, stop, grant and directory jobs on that node, and a
 * listener prints the remote output instead of a returned result.
 */
import oracle.cluster.cmdtools.SQLPLUSUtil;
import oracle.cluster.database.StopOptions;
import oracle.cluster.remote.RemoteUserInfo;
import oracle.ops.mgmt.command.CommandResult;

/**
 * Runs each job of SQLPLUSUtil once on "localnode", then, given a node, the remote jobs there:
 * logged in as this process's user, and starting and stopping as USER (default oracle).
 * Usage: SQLPLUSExample HOME SID [NODE [USER]]
 */
public class SQLPLUSExample {
    public static void main(String[] args) throws Exception {
        // With fewer than two arguments, the run ends with ArrayIndexOutOfBoundsException.
        String home = args[0];
        String sid = args[1];
        SQLPLUSUtil sqlplus = new SQLPLUSUtil(home);
        System.out.println("version string: " + sqlplus.getSQLPLUSVersionStr());
        System.out.println("version: " + sqlplus.getSQLPLUSVersion());
        print("start", sqlplus.startDatabase(sid));
        print("open PDBs", sqlplus.openPDBs(sid));
        print("update local listener",
              sqlplus.updateLocalListener(sid, "(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))"));
        print("register local listener", sqlplus.registerLocalListener(sid));
        // These three calls return nothing to print. As the tests show, they throw
        // CmdToolUtilException when sqlplus exits non-zero; "localnode" is the node name
        // CmdToolUtil runs on this machine.
        sqlplus.grantPermission("localnode", sid, "PDB1", "SCOTT", "create session");
        sqlplus.createDir("localnode", sid, "PDB1", "DATA_DIR", "/tmp/data");
        sqlplus.dropDir("localnode", sid, "PDB1", "DATA_DIR");
        System.out.println("grant, create dir and drop dir done (-Dtrace=true shows their statements)");
        print("stop", sqlplus.stopDatabase(sid, StopOptions.IMMEDIATE));
        if (args.length < 3)
            return;

        String node = args[2];
        String user = (args.length > 3) ? args[3] : "oracle";
        // This process's user is the default ssh login, used by the jobs that take no user, such
        // as grant and the directory jobs. CmdToolUtil passes only remote output lines to the
        // lambda, which tags each with the node.
        SQLPLUSUtil remote = new SQLPLUSUtil(home, new RemoteUserInfo(System.getProperty("user.name")),
                                             line -> System.out.println("  " + node + ": " + line));
        System.out.println("version on " + node + ":");
        System.out.println("  " + remote.getSQLPLUSVersionStr(node));
        System.out.println("start on " + node + " as " + user + ":");
        // As the tests show, a failing remote start or stop does not throw; its lines still reach
        // the listener.
        remote.startDatabase(sid, node, user);
        System.out.println("stop on " + node + " as " + user + ":");
        remote.stopDatabase(sid, StopOptions.IMMEDIATE, node, user);
        System.out.println("grant on " + node + ":");
        remote.grantPermission(node, sid, "PDB1", "SCOTT", "create session");
        System.out.println("create dir on " + node + ":");
        remote.createDir(node, sid, "PDB1", "DATA_DIR", "/tmp/data");
        System.out.println("drop dir on " + node + ":");
        remote.dropDir(node, sid, "PDB1", "DATA_DIR");
    }

    private static void print(String job, CommandResult result) {
        System.out.println(job + (result.getBooleanResult() ? " succeeded:" : " failed:"));
        for (String line : result.getResultString())
            System.out.println("  " + line);
    }
}
