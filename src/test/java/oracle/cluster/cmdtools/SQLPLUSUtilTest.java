/*
 * Drives SQLPLUSUtil against stubs/dbhome and against temporary homes whose bin/sqlplus is a small
 * shell script. It checks each job both here and on node1: local results are asserted through
 * their output lines, and remote ones through the lines the listener collects in received. The
 * first output line echoes the connect string with ORACLE_SID and ORACLE_HOME, and the lines after
 * it are the statements sent. A remote run's first received line names node1 and the login user.
 */
package oracle.cluster.cmdtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.database.StopOptions;
import oracle.cluster.remote.RemoteUserInfo;
import oracle.ops.mgmt.command.CommandResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLPLUSUtilTest {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final String HOME = "stubs/dbhome";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** lines that the remote listener received */
    List<String> received = new ArrayList<String>();

    /** SQLPLUSUtil on a home reached on nodes as user grid, its listener collecting into received */
    SQLPLUSUtil remote(String home) throws Exception {
        // received::add serves as the RemoteListener, so every remote output line lands in
        // received.
        return new SQLPLUSUtil(home, new RemoteUserInfo("grid"), received::add);
    }

    /** asserts that the listener received a login on node1 as user, then the statements */
    void assertReceived(String user, String... statements) {
        List<String> expected = new ArrayList<String>();
        expected.add("ssh stand-in: on node1 as " + user);
        expected.add("sqlplus / as sysdba ORACLE_SID=ORCL ORACLE_HOME=" + HOME);
        expected.addAll(Arrays.asList(statements));
        // Order matters: the login line, then the connect line, then the statements.
        assertEquals(expected, received);
        // Clearing lets the next job in the same test be checked on its own lines.
        received.clear();
    }

    /** a home, its path holding a space, whose bin/sqlplus is the given shell script */
    String fakeHome(String script) throws Exception {
        // The space in "db home" exercises the quoting of the tool path in CmdToolUtil.
        File bin = new File(tmp.getRoot(), "db home/bin");
        bin.mkdirs();
        File sqlplus = new File(bin, "sqlplus");
        // The shebang makes /bin/sh run the script when the built line calls it.
        Files.write(sqlplus.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
        sqlplus.setExecutable(true);
        // Returns the parent of bin, the home path holding the space.
        return bin.getParent();
    }

    static void assertStatements(CommandResult result, String... statements) {
        String[] lines = result.getResultString();
        assertTrue(result.getBooleanResult());
        // Lines[0] is the connect line and the rest must be exactly the statements.
        assertEquals("sqlplus / as sysdba ORACLE_SID=ORCL ORACLE_HOME=" + HOME, lines[0]);
        assertArrayEquals(statements, Arrays.copyOfRange(lines, 1, lines.length));
    }

    @Test
    public void readsVersion() throws Exception {
        SQLPLUSUtil sqlplus = new SQLPLUSUtil(HOME);
        // The stub's version string is 19.0.0.0.0, and getEnumMember maps it to 19 because
        // "19.0.0.0.0." starts with "19.".
        assertEquals("19.0.0.0.0", sqlplus.getSQLPLUSVersionStr());
        assertEquals("19", sqlplus.getSQLPLUSVersion().toString());
    }

    @Test
    public void startsDatabase() throws Exception {
        assertStatements(new SQLPLUSUtil(HOME).startDatabase("ORCL"), "startup;");
    }

    @Test
    public void stopsDatabase() throws Exception {
        assertStatements(new SQLPLUSUtil(HOME).stopDatabase("ORCL", StopOptions.ABORT), "shutdown ABORT;");
    }

    @Test
    public void opensPDBs() throws Exception {
        assertStatements(new SQLPLUSUtil(HOME).openPDBs("ORCL"), "alter pluggable database all open;");
    }

    @Test
    public void updatesLocalListener() throws Exception {
        // The listener address is wrapped in double quotes in the statement.
        assertStatements(new SQLPLUSUtil(HOME).updateLocalListener("ORCL", "(PORT=1521)"),
                         "alter system set local_listener=\"(PORT=1521)\";");
    }

    @Test
    public void registersLocalListener() throws Exception {
        assertStatements(new SQLPLUSUtil(HOME).registerLocalListener("ORCL"), "alter system register;");
    }

    @Test
    public void rejectsBadHomesAndArguments() throws Exception {
        String empty = tmp.newFolder().getPath();
        // A home with no bin/sqlplus fails at construction, with the tool path in the message.
        assertTrue(assertThrows(CmdToolUtilException.class, () -> new SQLPLUSUtil(empty))
                   .getMessage().contains("bin" + File.separator + "sqlplus"));
        // pom.xml is a file, not a directory, so it is no valid home.
        assertThrows(CmdToolUtilException.class, () -> new SQLPLUSUtil("pom.xml"));
        assertThrows(InvalidArgsException.class, () -> new SQLPLUSUtil(HOME).startDatabase(""));
        // a home not checked when built still needs bin/sqlplus to run here
        SQLPLUSUtil unchecked = new SQLPLUSUtil(empty, false);
        // The message follows TOOL_FILE_MISSING, with {0} the home's bin/sqlplus path.
        assertTrue(assertThrows(CmdToolUtilException.class, () -> unchecked.startDatabase("ORCL"))
                   .getMessage().startsWith("File " + new File(empty, "bin/sqlplus") + " needed"));
    }

    @Test
    public void rejectsVersionOutput() throws Exception {
        // A release given as only 19.0 yields the SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL message.
        SQLPLUSUtil noVersion = new SQLPLUSUtil(fakeHome("echo 'SQL*Plus: Release 19.0 Production'"));
        assertTrue(assertThrows(CmdToolUtilException.class, noVersion::getSQLPLUSVersionStr)
                   .getMessage().startsWith("Failed to find the version"));
        // 9.2.0.1.0 is read as a version string, but no VersionEnum member leads it, so
        // getSQLPLUSVersion fails with SQLPLUS_VERSION_FAILED.
        SQLPLUSUtil unknown = new SQLPLUSUtil(fakeHome("echo 'SQL*Plus: Release 9.2.0.1.0 Production'"));
        assertEquals("9.2.0.1.0", unknown.getSQLPLUSVersionStr());
        assertTrue(assertThrows(CmdToolUtilException.class, unknown::getSQLPLUSVersion)
                   .getMessage().startsWith("Failed to get the version"));
    }

    @Test
    public void reportsFailingSqlplus() throws Exception {
        // The script prints ORA-01034 and exits 1. Both jobs throw with that output at the end of
        // the message, as COMMAND_FAILED puts the output last.
        SQLPLUSUtil failing = new SQLPLUSUtil(fakeHome("echo ORA-01034; exit 1"));
        assertTrue(assertThrows(CmdToolUtilException.class, failing::getSQLPLUSVersionStr)
                   .getMessage().endsWith("ORA-01034"));
        assertTrue(assertThrows(CmdToolUtilException.class,
                   () -> failing.grantPermission("localnode", "ORCL", "PDB1", "SCOTT", "dba"))
                   .getMessage().endsWith("ORA-01034"));
    }

    @Test
    public void readsVersionOnNode() throws Exception {
        // With no user given, the login is grid from RemoteUserInfo.
        assertEquals("19.0.0.0.0", remote(HOME).getSQLPLUSVersionStr("node1"));
        assertEquals("ssh stand-in: on node1 as grid", received.get(0));
        received.clear();
        // An explicit user, here oracle, takes precedence over grid.
        assertEquals("19", remote(HOME).getSQLPLUSVersion("node1", "oracle").toString());
        assertEquals("ssh stand-in: on node1 as oracle", received.get(0));
    }

    @Test
    public void startsDatabaseOnNode() throws Exception {
        remote(HOME).startDatabase("ORCL", "node1", "oracle");
        assertReceived("oracle", "startup;");
    }

    @Test
    public void stopsDatabaseOnNode() throws Exception {
        remote(HOME).stopDatabase("ORCL", StopOptions.TRANSACTIONAL, "node1", "oracle");
        assertReceived("oracle", "shutdown TRANSACTIONAL;");
    }

    @Test
    public void grantsPermissionOnNode() throws Exception {
        remote(HOME).grantPermission("node1", "ORCL", "PDB1", "SCOTT", "dba");
        // Grant takes no user, so it logs in as grid; it switches to the PDB container before
        // granting.
        assertReceived("grid", "alter session set container=PDB1;", "grant dba to SCOTT;");
        remote(HOME).grantPermission("node1", "ORCL", "PDB1", "SCOTT", "connect", "tiger");
        // The extra argument adds an "identified by" clause.
        assertReceived("grid", "alter session set container=PDB1;", "grant connect to SCOTT identified by tiger;");
    }

    @Test
    public void createsDirOnNode() throws Exception {
        remote(HOME).createDir("node1", "ORCL", "PDB1", "DATA_DIR", "/data/o'brien");
        // The single quote in the path is doubled inside the quoted literal: o'brien becomes
        // o''brien.
        assertReceived("grid", "alter session set container=PDB1;", "create directory DATA_DIR as '/data/o''brien';");
    }

    @Test
    public void dropsDirOnNode() throws Exception {
        remote(HOME).dropDir("node1", "ORCL", "PDB1", "DATA_DIR");
        assertReceived("grid", "alter session set container=PDB1;", "drop directory DATA_DIR;");
    }

    @Test
    public void updatesLocalListenerOnNode() throws Exception {
        remote(HOME).updateLocalListener("ORCL", "(PORT=1521)", "node1", "oracle");
        assertReceived("oracle", "alter system set local_listener=\"(PORT=1521)\";");
    }

    @Test
    public void registersLocalListenerOnNode() throws Exception {
        // Though given an address, registering still sends only "alter system register;".
        remote(HOME).registerLocalListener("ORCL", "(PORT=1521)", "node1", "oracle");
        assertReceived("oracle", "alter system register;");
    }

    @Test
    public void reportsFailingSqlplusOnNode() throws Exception {
        SQLPLUSUtil failing = remote(fakeHome("echo ORA-01034; exit 1"));
        // A failing remote grant throws, yet the failing remote start below returns normally; both
        // outputs still reach the listener.
        assertThrows(CmdToolUtilException.class,
                     () -> failing.grantPermission("node1", "ORCL", "PDB1", "SCOTT", "dba"));
        failing.startDatabase("ORCL", "node1", "oracle");
        assertEquals(Arrays.asList("ssh stand-in: on node1 as grid", "ORA-01034",
                                   "ssh stand-in: on node1 as oracle", "ORA-01034"), received);
    }
}
