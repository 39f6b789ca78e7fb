import oracle.cluster.cmdtools.SQLPLUSUtil;
import oracle.cluster.database.StopOptions;
import oracle.ops.mgmt.command.CommandResult;

/**
 * Runs each job of SQLPLUSUtil once on "localnode".
 * Usage: SQLPLUSExample HOME SID
 */
public class SQLPLUSExample {
    public static void main(String[] args) throws Exception {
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
        sqlplus.grantPermission("localnode", sid, "PDB1", "SCOTT", "create session");
        sqlplus.createDir("localnode", sid, "PDB1", "DATA_DIR", "/tmp/data");
        sqlplus.dropDir("localnode", sid, "PDB1", "DATA_DIR");
        System.out.println("grant, create dir and drop dir done (-Dtrace=true shows their statements)");
        print("stop", sqlplus.stopDatabase(sid, StopOptions.IMMEDIATE));
    }

    private static void print(String job, CommandResult result) {
        System.out.println(job + (result.getBooleanResult() ? " succeeded:" : " failed:"));
        for (String line : result.getResultString())
            System.out.println("  " + line);
    }
}
