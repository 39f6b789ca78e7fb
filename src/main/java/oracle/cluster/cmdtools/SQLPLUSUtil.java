/*
 * Runs the sqlplus executable from a given home directory, on the local node or on another node
 * through CmdToolUtil, to read its version and to perform database administration by feeding SQL
 * statements on standard input. Each constructor checks the home and builds one CmdToolUtil that
 * every later call reuses. Whether a RemoteUserInfo was supplied decides how much of the current
 * process environment getEnvs passes along. Every database operation follows the same path:
 * getEnvs builds the environment, ORACLE_SID is appended, sqlplus is launched with the " / as
 * sysdba" argument, and a fixed script ending in "exit" is piped in. Version queries run sqlplus
 * -V and scan the output for a five-part dotted number.
 */
package oracle.cluster.cmdtools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.common.RemoteListener;
import oracle.cluster.database.StopOptions;
import oracle.cluster.impl.util.Utils;
import oracle.cluster.remote.RemoteUserInfo;
import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.nativesystem.DeterminePlatform;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;

/**
 * Class contains functionality to execute SQLPLUS utility
 */
public class SQLPLUSUtil {
    /** Oracle home path */
    private String m_home = null;
    /** user info for remote login */
    private RemoteUserInfo m_uInfo = null;
    /** Cmdtool utility */
    private CmdToolUtil m_cmdtool;
    /** Actual SQLPLUS executable name */
    static final String SQLPLUSUTL =
        (new SystemFactory()).CreateSystem().getExeName("sqlplus");
    /** Actual SQLPLUSUTL location relative to top directory */
    private static final String EXE_LOC = "bin";
    /**
     * Dependency list handed to CmdToolUtil by the local constructor; it holds only the
     * platform-specific sqlplus executable name.
     */
    final static String [] SQLPLUSUTL_DEP = {SQLPLUSUTL};
    /** SQLPLUS version command option: SQLPLUS -V*/
    private static final String SQLPLUS_VERSION = "-V";
    /** Shutdown command in SQLPLUS */
    private static final String SHUTDOWN = "shutdown";

    /** Startup command in SQLPLUS */
    private static final String STARTUP = "startup;";
    
    /**
     * Fragments assembled into the stdin scripts below; those without a trailing semicolon are
     * completed by the caller with a value and ";", while OPEN_PDBS and REGISTER_LOCAL_LSNR are
     * complete statements on their own.
     */
    private static final String ALTER_LOCAL_LSNR = "alter system set local_listener=";
    private static final String OPEN_PDBS = "alter pluggable database all open;";
    private static final String REGISTER_LOCAL_LSNR = "alter system register;";
    private static final String SET_CONTAINER = "alter session set container=";
    private static final String GRANT = "grant ";
    private static final String TO = " to ";
    private static final String ID_BY = " identified by "; 
    private static final String CREATE_DIR = "create directory ";
    private static final String DROP_DIR = "drop directory ";
    private static final String AS = " as ";
    /**
     * Last line of every stdin script, so sqlplus ends the session after the statements instead of
     * waiting for more input.
     */
    private static final String EXIT = "exit";
    
    /** connect command */
    private static final String CONNECT_SYSDBA = " / as sysdba";

    /**
     * These are regex pieces, not literals: SPACE_DELIMITER splits on a single space, DOT matches
     * a literal period and DIGITS one or more digits; getVersionFromResult joins them into a
     * five-group version pattern.
     */
    private static final String SPACE_DELIMITER = "\\ ";
    private static final String DOT = "\\.";
    private static final String DIGITS = "[\\d]+";
    
    /**
     * Variable names written by getEnvs; LD_LIBRARY_PATH_64 is only set when the instance has no
     * RemoteUserInfo.
     */
    private static final String LD_LIBRARY_PATH_ENV = "LD_LIBRARY_PATH";
    private static final String LD_LIBRARY_PATH64_ENV = "LD_LIBRARY_PATH_64";
    private static final String ORACLE_HOME_ENV="ORACLE_HOME";

    /**
     * Constructor which takes in Oracle Home argument and initializes the paths
     *
     * @param oHome oracle home path.
     * @throws CmdToolUtilException
     */
    public SQLPLUSUtil(String oHome) throws CmdToolUtilException {
        // Defaults to local mode, so the sqlplus binary must already exist under the home's bin
        // directory or construction fails.
        this(oHome, true);
    }

    /**
     * With isLocal false the binary's existence is not checked on this machine. m_uInfo stays null
     * either way, so getEnvs treats instances from this constructor as local and copies the
     * current process environment.
     */
    public SQLPLUSUtil(String oHome, boolean isLocal) throws CmdToolUtilException {
        
        CmdToolUtil.assertDir(oHome, false);

        // Executables are looked up in <home>/bin; for example, home /opt/db gives the tool
        // location /opt/db/bin.
        String toolLoc = oHome + File.separator + EXE_LOC;
        if (isLocal) {
            String sqlplusutl = toolLoc + File.separator + SQLPLUSUTL;
            Trace.out("Checking existence of %s", sqlplusutl);
            // A missing binary is reported with the home and the relative path bin/<sqlplus name>,
            // not the full path built above.
            if (!(new File(sqlplusutl)).exists())
                throw new CmdToolUtilException(PrCtMsgID.INVALID_HOME_NO_SQLPLUS, oHome,
                                EXE_LOC + File.separator + SQLPLUSUTL);
        }

        m_home = oHome;

        // This CmdToolUtil is the only executor; every method below runs sqlplus through it.
        m_cmdtool = new CmdToolUtil(SQLPLUSUTL, toolLoc, SQLPLUSUTL_DEP);

    }

    /**
     * Constructor which takes in Oracle Home and userInfo arguments and initializes the paths
     *
     * @param oHome oracle home path.
     * @param uInfo user info for remote login
     * @throws InvalidArgsException
     */
    public SQLPLUSUtil(String oHome, RemoteUserInfo uInfo) throws InvalidArgsException, CmdToolUtilException {
        // Remote mode: the home must pass assertInput and uInfo must be non-null, but the binary
        // is not looked for here. The non-null m_uInfo later makes getEnvs return only ORACLE_HOME
        // and, on Unix, LD_LIBRARY_PATH.
        Utils.assertInput(oHome, "SQLPLUSUtil-constr2-oHome");
        Utils.assertInputNotNull(uInfo, "SQLPLUSUtil-constr2-uInfo");

        String toolLoc = oHome + File.separator + EXE_LOC;

        m_home = oHome;
        m_uInfo = uInfo;
        
        m_cmdtool = new CmdToolUtil(uInfo, SQLPLUSUTL, toolLoc);
    }
    
    /**
     * Constructor which takes in Oracle Home, userInfo and remote listener arguments
     * and initializes the paths
     *
     * @param oHome oracle home path.
     * @param uInfo user info to access this remote node
     * @param lsnr remote listener
     * @throws InvalidArgsException
     */
    public SQLPLUSUtil(String oHome, RemoteUserInfo uInfo, RemoteListener lsnr)
                                throws InvalidArgsException, CmdToolUtilException {
        // Same checks as the two-argument remote constructor, with the listener also required
        // non-null and passed on to CmdToolUtil; m_uInfo is set, so getEnvs sends the reduced
        // environment here too.
        Utils.assertInput(oHome, "SQLPLUSUtil-constr3-oHome");
        Utils.assertInputNotNull(uInfo, "SQLPLUSUtil-constr3-uInfo");
        Utils.assertInputNotNull(lsnr, "SQLPLUSUtil-constr3-lsnr");

        String toolLoc = oHome + File.separator + EXE_LOC;

        m_home = oHome;
        m_uInfo = uInfo;
        m_cmdtool = new CmdToolUtil(uInfo, SQLPLUSUTL, toolLoc, lsnr);
    }

    /**
     * Finds  SQLPLUS version on local node and returns as version object. 
     *
     * @return version of the sqlplus
     * @throws CmdToolUtilException
     */
    public Version getSQLPLUSVersion() throws CmdToolUtilException {
        // "localnode" is the node name that the private helpers compare case-insensitively to
        // choose executeLocally and the local form of each error message.
        return getSQLPLUSVersion("localnode");
    }

    /**
     * Finds  SQLPLUS version on given node and returns as version object.
     *
     * @param nodeName name of the node
     * @return version of the sqlplus
     * @throws CmdToolUtilException
     */
    public Version getSQLPLUSVersion(String nodeName) throws CmdToolUtilException {
        // A null user makes getVersionStr use the execute overload without a user for a named
        // node.
        return getSQLPLUSVersion(nodeName, null);
    }

    /**
     * Finds  SQLPLUS version on given node and returns as version object.
     *
     * @param nodeName name of the node
     * @param asUser user
     * @return Version of the sqlplus
     * @throws CmdToolUtilException
     */
    public Version getSQLPLUSVersion(String nodeName, String asUser) throws CmdToolUtilException {
        // The node name is checked before any command runs; asUser may be null.
        CmdToolUtil.assertNode(nodeName);
        return getVersion(nodeName, asUser);
    }

    /**
     * Finds SQLPLUS version on local node and returns just the version string.
     *
     * @return version of the sqlplus as string
     * @throws CmdToolUtilException
     */
    public String getSQLPLUSVersionStr() throws CmdToolUtilException {
        // Goes straight to getVersionStr, so the assertNode check done by the overloads taking a
        // node name is skipped.
        return getVersionStr("localnode");
    }

    /**
     * Finds SQLPLUS version on given node and returns just the version string.
     *
     * @param nodeName name of the node
     * @return version of the sqlplus as string
     * @throws CmdToolUtilException
     */
    public String getSQLPLUSVersionStr(String nodeName) throws CmdToolUtilException {
        return getSQLPLUSVersionStr(nodeName, null);
    }

    /**
     * Finds SQLPLUS version on given node and returns just the version string.
     *
     * @param nodeName name of the node
     * @param asUser user
     * @return version of the sqlplus as string
     * @throws CmdToolUtilException
     */
    public String getSQLPLUSVersionStr(String nodeName, String asUser) throws CmdToolUtilException {
        CmdToolUtil.assertNode(nodeName);
        // Returns the raw dotted token, such as 12.1.0.1.0, without mapping it to a Version.
        return getVersionStr(nodeName, asUser);
    }

    /**
     * Stop the given database using SQLPlus command
     *
     * @param sid database name to stop
     * @param stopOpt stop options
     * @param node node name
     * @param asUser user
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public void stopDatabase(String sid, StopOptions stopOpt, String node, String asUser) 
                                throws InvalidArgsException, CmdToolUtilException
    {
        // Node and user are required here, which routes the private helper to the execute overload
        // that runs on that node as asUser; the void return discards the CommandResult.
        Utils.assertInput(sid, "SQLPLUSUtil-stopDB-sid");
        Utils.assertInput(node, "SQLPLUSUtil-stopDB-node");
        Utils.assertInputNotNull(stopOpt, "SQLPLUSUtil-stopDB-stopOpt");
        Utils.assertInput(asUser, "SQLPLUSUtil-stopDB-asUser");
        internalStopDatabase(sid, stopOpt, node, asUser);
    }
    
    /**
     * Stop the given database using running SQLPlus command
     *
     * @param sid database name to stop
     * @param stopOpt stop options
     * @return command result parameters
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public CommandResult stopDatabase(String sid, StopOptions stopOpt) 
                                throws InvalidArgsException, CmdToolUtilException
    {
        Utils.assertInput(sid, "SQLPLUSUtil-stopDB-sid");
        Utils.assertInputNotNull(stopOpt, "SQLPLUSUtil-stopDB-stopOpt");
        // Null node and user make internalStopDatabase run on "localnode" and hand its
        // CommandResult back to the caller.
        return internalStopDatabase(sid, stopOpt, null, null); 
    }
    
    /**
     * Shared by both stopDatabase forms; a null node selects local execution, otherwise the
     * command runs on node as asUser. The script is "shutdown", a space, stopOpt.toString() and
     * ";", then "exit"; for a stopOpt rendering as immediate that gives "shutdown immediate;".
     */
    private CommandResult internalStopDatabase(String sid, StopOptions stopOpt, String node, String asUser) 
                                throws InvalidArgsException, CmdToolUtilException
    {
        // ORACLE_SID names the instance that the " / as sysdba" connection attaches to; it is
        // appended after getEnvs so it is present in both the local and the reduced remote
        // environment.
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        // Converted to an array because CmdToolUtil.execute takes the environment as String[].
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        String [] stdIn = {SHUTDOWN + ' ' + stopOpt.toString() + ';', EXIT};
        CommandResult result = null;
        // The remote call passes asUser and false as the last flag; the local branch uses the
        // four-argument overload with the literal "localnode".
        if(node != null) {
            Trace.out("stopping database %s using sqlplus on node %s ...",sid, node);
            result = m_cmdtool.execute(node, args, env, stdIn, asUser, false);
            Trace.out("stopped database %s using sqlplus on node %s",sid, node);
        } else {
            Trace.out("stopping database %s using sqlplus on local node ...",sid);
            result = m_cmdtool.execute("localnode", args, env, stdIn);
            Trace.out("stopped database %s using sqlplus on local node",sid);
        }
        return result;
    }
    
    /**
     * Start the given database using SQLPlus command
     *
     * @param sid database name
     * @param node node name
     * @param asUser user
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public void startDatabase(String sid, String node, String asUser) 
                    throws InvalidArgsException, CmdToolUtilException
    {
        Utils.assertInput(sid, "SQLPLUSUtil-startDB-sid");
        Utils.assertInput(node, "SQLPLUSUtil-startDB-node");
        Utils.assertInput(asUser, "SQLPLUSUtil-startDB-asUser");
        // Node and user are mandatory here, so the start always goes through the remote-capable
        // overload; the result is not returned.
        internalStartDatabase(sid, node, asUser);
    }
    
    /**
     * Start the given database using SQLPlus command
     *
     * @param sid database name to start
     * @return command result parameters
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public CommandResult startDatabase(String sid) throws InvalidArgsException, CmdToolUtilException
    {
        Utils.assertInput(sid, "SQLPLUSUtil-startDB-sid");
        // Null node and user select the local branch of internalStartDatabase.
        return internalStartDatabase(sid, null, null); 
    }
    
    /**
     * Same flow as internalStopDatabase with the script "startup;" then "exit". The result is
     * returned without being checked, so callers must inspect it for failure.
     */
    private CommandResult internalStartDatabase(String sid, String node, String asUser) 
                throws InvalidArgsException, CmdToolUtilException
    {
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        String [] stdIn = {STARTUP, EXIT};
        CommandResult result = null;
        if(node != null) {
            Trace.out("starting database %s using sqlplus on node %s ...",sid, node);
            result = m_cmdtool.execute(node, args, env, stdIn, asUser, false);
            Trace.out("started database %s using sqlplus on node %s",sid, node);
        } else {
            Trace.out("starting database %s using sqlplus on local node ...",sid);
            result = m_cmdtool.execute("localnode", args, env, stdIn);
            Trace.out("started database %s using sqlplus on local node",sid);
        }
        return result;
    }

    /**
     * Open PDB's using SQLPlus command
     *
     * @param sid database name
     * @return command result parameters
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public CommandResult openPDBs(String sid) throws InvalidArgsException, CmdToolUtilException
    {
        Utils.assertInput(sid, "SQLPLUSUtil-opsnPDB-sid");
        // Only a local form exists; null node and user always select the "localnode" branch.
        return internalOpenPDBs(sid, null, null); 
    }
    
    /**
     * Same environment and connection as internalStartDatabase; only the script differs, opening
     * all pluggable databases with one statement.
     */
    private CommandResult internalOpenPDBs(String sid, String node, String asUser) 
                throws InvalidArgsException, CmdToolUtilException
    {
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        String [] stdIn = {OPEN_PDBS, EXIT};
        CommandResult result = null;
        if(node != null) {
            Trace.out("starting database %s using sqlplus on node %s ...",sid, node);
            result = m_cmdtool.execute(node, args, env, stdIn, asUser, false);
            Trace.out("started database %s using sqlplus on node %s",sid, node);
        } else {
            Trace.out("starting database %s using sqlplus on local node ...",sid);
            result = m_cmdtool.execute("localnode", args, env, stdIn);
            Trace.out("started database %s using sqlplus on local node",sid);
        }
        return result;
    }

    
    /**
     * Update Local Listener using SQLPlus command
     *
     * @param sid database name
     * @param addressStr listener address
     * @return command result parameters
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public CommandResult updateLocalListener(String sid, String addressStr) throws InvalidArgsException, CmdToolUtilException
    {
        // Local form: null node and user make the helper run on "localnode".
        return internalUpdateLocalListener(sid, addressStr, null, null);
    }
    
    public CommandResult updateLocalListener(String sid, String addressStr, String node, String asUser) throws InvalidArgsException, CmdToolUtilException
    {
        // With a non-null node the statement runs there as asUser; a null node falls back to local
        // execution.
        return internalUpdateLocalListener(sid, addressStr, node, asUser);
    }
    
    /**
     * Sets the local_listener parameter of the instance named by sid, then exits. The same
     * environment and connection steps as the start and stop helpers are used.
     */
    private CommandResult internalUpdateLocalListener(String sid, String addressStr, String node, String asUser) 
                throws InvalidArgsException, CmdToolUtilException
    {
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        // addressStr is placed between double quotes and the statement closed with ";"; for
        // addressStr X this yields alter system set local_listener="X";
        String setListener = ALTER_LOCAL_LSNR + '\"' + addressStr + "\";";
        Trace.out("listener alter argument " + setListener);
        String [] stdIn = {setListener, EXIT};
        CommandResult result = null;
        if(node != null) {
            Trace.out("update local listener on database %s using sqlplus on node %s ...", sid, node);
            result = m_cmdtool.execute(node, args, env, stdIn, asUser, false);
            Trace.out("updated local listener with database %s using sqlplus on node %s", sid, node);
        } else {
            Trace.out("updating local listener with database %s using sqlplus on local node ...", sid);
            result = m_cmdtool.execute("localnode", args, env, stdIn);
            Trace.out("updated local listener with database %s using sqlplus on local node", sid);
        }
        return result;
    }
        
    /**
     * Register Local Listener using SQLPlus command
     *
     * @param sid database name
     * @return command result parameters
     * @throws InvalidArgsException
     * @throws CmdToolUtilException
     */
    public CommandResult registerLocalListener(String sid) throws InvalidArgsException, CmdToolUtilException
    {
        // Local form: null node and user select the "localnode" branch.
        return internalRegisterLocalListener(sid, null, null);
    }
    
    public CommandResult registerLocalListener(String sid, String addressStr, String node, String asUser) throws InvalidArgsException, CmdToolUtilException
    {
        // Runs the registration on node as asUser; a null node runs it locally.
        return internalRegisterLocalListener(sid, node, asUser);
    }
    
    /**
     * Issues "alter system register;" so the instance registers with its configured listeners,
     * then exits; the result is returned unchecked.
     */
    private CommandResult internalRegisterLocalListener(String sid, String node, String asUser) 
                throws InvalidArgsException, CmdToolUtilException
    {
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        String [] stdIn = {REGISTER_LOCAL_LSNR, EXIT};
        CommandResult result = null;
        if(node != null) {
            Trace.out("registering local listener with database %s using sqlplus on node %s ...", sid, node);
            result = m_cmdtool.execute(node, args, env, stdIn, asUser, false);
            Trace.out("registered local listener with database %s using sqlplus on node %s", sid, node);
        } else {
            Trace.out("register local listener with database %s using sqlplus on local node ...", sid);
            result = m_cmdtool.execute("localnode", args, env, stdIn);
            Trace.out("registered local listener with database %s using sqlplus on local node", sid);
        }
        return result;
    }
    
    /* Grant permission on PDB in CDB to schema
     * */
    public void grantPermission(String node, String sid, String pdb, String schema, String perm)
            throws InvalidArgsException, CmdToolUtilException
    {
        // All five values are required; this form issues the grant without an identified-by
        // clause.
        Utils.assertInput(node, "SQLPLUSUtil-grantPermission-node");
        Utils.assertInput(sid, "SQLPLUSUtil-grantPermission-sid");
        Utils.assertInput(pdb, "SQLPLUSUtil-grantPermission-pdb");
        Utils.assertInput(schema, "SQLPLUSUtil-grantPermission-schema");
        Utils.assertInput(perm, "SQLPLUSUtil-grantPermission-perm");
        
        doGrantPermission(node, sid, pdb, schema, perm, null);
    }
    
    /**
     * Same checks plus a required pwd, which makes the grant carry an identified-by clause.
     */
    public void grantPermission(String node, String sid, String pdb, String schema, String perm, String pwd)
            throws InvalidArgsException, CmdToolUtilException
    {
        Utils.assertInput(node, "SQLPLUSUtil-grantPermission-node");
        Utils.assertInput(sid, "SQLPLUSUtil-grantPermission-sid");
        Utils.assertInput(pdb, "SQLPLUSUtil-grantPermission-pdb");
        Utils.assertInput(schema, "SQLPLUSUtil-grantPermission-schema");
        Utils.assertInput(perm, "SQLPLUSUtil-grantPermission-perm");
        Utils.assertInput(pwd, "SQLPLUSUtil-grantPermission-pwd"); 
     
        doGrantPermission(node, sid, pdb, schema, perm, pwd);
    }
    
    /**
     * The session is first switched into pdb, because a sysdba connection starts in the root
     * container and the grant must apply inside the pluggable one. Example: pdb P1, perm "create
     * session", schema S and null pwd give "alter session set container=P1;", "grant create
     * session to S;" and "exit".
     */
    private void doGrantPermission(String node, String sid, String pdb, String schema, String perm, String pwd)
            throws InvalidArgsException, CmdToolUtilException
    {
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        String [] args = {CONNECT_SYSDBA};
        // A null pwd adds nothing; otherwise " identified by " followed by pwd is appended to the
        // grant.
        String createStr = (pwd == null) ? "" : ID_BY + pwd;
        String [] stdIn = {SET_CONTAINER + pdb + ";", GRANT+ perm + TO + schema + createStr + ";", EXIT};

        Trace.out("Granting %s to schema %s on db %s & pdb %s on node %s",perm, schema, sid, pdb, node);
        // Always uses the four-argument execute on the given node with no user; the CommandResult
        // is not examined.
        m_cmdtool.execute(node, args, env, stdIn);
        Trace.out("Permission granted");
    }

    /**
     * Creates a directory 
     */
    public void createDir(String node, String sid, String pdb, String dirName, String dir) throws InvalidArgsException, CmdToolUtilException
    {
        // Every argument is required; the script sets the container to pdb, creates directory
        // object dirName pointing at dir, and exits. Example: dirName D and dir /data/x'y give
        // "create directory D as '/data/x''y';".
        Utils.assertInput(node, "SQLPLUSUtil-createDir-node");
        Utils.assertInput(sid, "SQLPLUSUtil-createDir-sid");
        Utils.assertInput(pdb, "SQLPLUSUtil-createDir-pdb");
        Utils.assertInput(dirName, "SQLPLUSUtil-createDir-dirName");
        Utils.assertInput(dir, "SQLPLUSUtil-createDir-dir");
        
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        
        String [] args = {CONNECT_SYSDBA};
        // quotes inside the path are doubled so they stay part of the SQL string literal
        String [] stdIn = {SET_CONTAINER + pdb + ";", CREATE_DIR + dirName + AS + '\'' + dir.replace("'", "''") + "';", EXIT};

        Trace.out("Creating dir %s with path %s on db %s & pdb %s on node %s", dirName, dir, sid, pdb, node);
        // Runs on the given node without a user; the CommandResult is not examined.
        m_cmdtool.execute(node, args, env, stdIn);
        Trace.out("Directory %s created", dirName);
    }
    
    /**
     * Drops a directory 
     */
    public void dropDir(String node, String sid, String pdb, String dirName) throws InvalidArgsException, CmdToolUtilException
    {
        // Mirrors createDir without a path: the script switches to pdb, runs "drop directory
        // dirName;" and exits.
        Utils.assertInput(node, "SQLPLUSUtil-dropDir-node");
        Utils.assertInput(sid, "SQLPLUSUtil-dropDir-sid");
        Utils.assertInput(pdb, "SQLPLUSUtil-dropDir-pdb");
        Utils.assertInput(dirName, "SQLPLUSUtil-dropDir-dirName");
        
        String sidEnv = "ORACLE_SID=" + sid;

        List<String> envList = getEnvs();
        envList.add(sidEnv);
        String [] env = envList.toArray(new String[envList.size()]);

        
        String [] args = {CONNECT_SYSDBA};
        String [] stdIn = {SET_CONTAINER + pdb + ";", DROP_DIR + dirName + ";", EXIT};

        Trace.out("Dropping directory %s on db %s & pdb %s on node %s", dirName, sid, pdb, node);
        // Runs on the given node without a user; the CommandResult is not examined.
        m_cmdtool.execute(node, args, env, stdIn);
        Trace.out("Directory %s dropped", dirName);
    }
    
    //////// Private methods ////////////

    /**
     * Gets version of the sqlplus specified by the nodename argument and
     * returns the Version object for the SQLPLUS
     *
     * @param nodeName name of the node
     * @param asUser user
     * @return version version of the sqlplus
     * @throws CmdToolUtilException
     */
    private Version getVersion(String nodeName, String asUser) throws CmdToolUtilException
    {
        // Gets the dotted string first, then maps it through VersionEnum. If getEnumMember throws
        // ConfigurationException, it is rethrown as the local or the node-specific version
        // failure, depending on whether nodeName is "localnode".
        String verStr = getVersionStr(nodeName, asUser);

        try {
            Version.VersionEnum verEnum = Version.VersionEnum.getEnumMember(verStr);
            return verEnum.toVersion();
        } catch (ConfigurationException e) {
            if (nodeName.equalsIgnoreCase("localnode"))
                throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_VERSION_FAILED,
                                        m_cmdtool.getSourceLocation(), e.getMessage());
            else
                throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_VERSION_FAILED_NODE,
                        nodeName, m_cmdtool.getSourceLocation(), e.getMessage());
        }
    }

    /**
     * Gets version of the sqlplus specified by the nodename argument; returns just the version
     * string.
     *
     * @param nodeName name of the node
     * @return versionstr version of the sqlplus as a string
     * @throws CmdToolUtilException
     */
    private String getVersionStr(String nodeName) throws CmdToolUtilException {
        // A null user selects the execute overload that runs without a user for named nodes.
        return getVersionStr(nodeName, null);
    }

    /**
     * Gets version of the sqlplus specified by the nodename argument; returns just the version
     * string.
     *
     * @param nodeName name of the node
     * @param asUser user
     * @return versionstr version of the sqlplus as a string
     * @throws CmdToolUtilException
     */
    private String getVersionStr(String nodeName, String asUser) throws CmdToolUtilException {
        // -V is the only argument and no stdin is sent; the environment is the same one the
        // database operations use, minus ORACLE_SID.
        String[] args = {SQLPLUS_VERSION};
        List<String> envList = getEnvs();

        String [] envs = envList.toArray(new String[envList.size()]);
        String [] stdins = null;

        CommandResult result = null;
        // Three paths: "localnode" runs through executeLocally, a named node with no user uses
        // execute with the flags false and true, and a user selects the stdin overload with null
        // stdins.
        if (nodeName.equalsIgnoreCase("localnode"))
            result = m_cmdtool.executeLocally(args, envs);
        else if (asUser == null) {
            result = m_cmdtool.execute(nodeName, args, envs, false, true);
        } else {
            result = m_cmdtool.execute(nodeName, args, envs, stdins, asUser, false);
        }
        // On failure with output lines, those lines are concatenated without separators into the
        // exception message. A failure with null or empty output is not thrown here and falls
        // through to parsing, which then raises the parse-failure error.
        if (!result.getBooleanResult()) {
            String[] errorString = result.getResultString();
            if(errorString != null && errorString.length > 0){
                Trace.out("m_cmdtool.execute failed");
                StringBuilder sb = new StringBuilder("");
                for(int i=0; i < errorString.length; i++){
                    sb.append(errorString[i]);
                }
                if (nodeName.equalsIgnoreCase("localnode"))
                    throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_VERSION_FAILED, m_cmdtool
                            .getSourceLocation(), sb.toString());
                else
                    throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_VERSION_FAILED_NODE, nodeName,
                            m_cmdtool.getSourceLocation(), sb.toString());
            }
        }

        String [] cmdOutput = result.getResultString();
        // The joined text is built only for tracing; parsing works on the raw line array.
        String cmdOutString = oracle.ops.util.Utils.getString(cmdOutput,Constants.LINE_SEPARATOR);
        Trace.out("Command output for  is " + cmdOutString);
        return getVersionFromResult(cmdOutput, nodeName);
    }

    /* 
     * Sample Output of SQLPlus -V 
     * ------------------------------------------------------------------------------
     * SQL*Plus: Release 12.1.0.1.0 Production
     * ------------------------------------------------------------------------------
     * */
    private String getVersionFromResult(String[] cmdOutput,  String nodeName)
        throws CmdToolUtilException
    {
        // Returns the first space-separated token, taking the lines in order, that matches five
        // dot-separated digit groups. Example: "SQL*Plus: Release 12.1.0.1.0 Production" splits
        // into four tokens, and the third, 12.1.0.1.0, is returned.
        String retVal = null;

        // A null output array fails with the parse error, and no output text is added to the
        // message.
        if (cmdOutput == null) {
            if (nodeName.equalsIgnoreCase("localnode"))
                throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL,
                                               m_cmdtool.getSourceLocation());
            else
                throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL_NODE,
                                               nodeName, m_cmdtool.getSourceLocation());
        }

        for (int i = 0; i < cmdOutput.length; i++) 
        {
            Trace.out("Parsing Output line: %s", cmdOutput[i]);

            // Splitting on a single space means runs of spaces produce empty tokens, which never
            // match and are passed over; tabs are not separators, so a tab-joined token cannot
            // match.
            String[] values = (cmdOutput[i].trim()).split(SPACE_DELIMITER);
                        
            // search for XX.XX.XX.XX.XX pattern
            String versionRegex = DIGITS+DOT+DIGITS+DOT+DIGITS+DOT+DIGITS+DOT+DIGITS;

            // find pattern in array
            for (String str : values) { 
                if (str.trim().matches(versionRegex)) {
                    retVal = str.trim();
                    Trace.out("Version String retrieved is :"+retVal);
                    return retVal;
                }
            }
        }

        // No line held a match, which includes empty output; the whole output, joined by line
        // separators, goes into the error message.
        Trace.out("Could not find version in cmd output");
        String cmdOutStr = oracle.ops.util.Utils.getString(cmdOutput, Constants.LINE_SEPARATOR);
        
        if (nodeName.equalsIgnoreCase("localnode"))
            throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL,
                            m_cmdtool.getSourceLocation(), cmdOutStr);
        else
            throw new CmdToolUtilException(PrCtMsgID.SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL_NODE,
                            nodeName, m_cmdtool.getSourceLocation(), cmdOutStr);
    }
    
    
   /*
    *  Builds the environment for sqlplus: ORACLE_HOME, and on Unix LD_LIBRARY_PATH.
    *  For local execution LD_LIBRARY_PATH_64 and the rest of the current
    *  environment are added as well.
    */    
    private List<String> getEnvs() 
    {
        ArrayList<String> envList = new ArrayList<String>();
        // ORACLE_HOME is always the first entry; getSafeVal quotes it if the home contains a space
        // or semicolon.
        envList.add(ORACLE_HOME_ENV + "=" + getSafeVal(m_home));
        
        // Add LD_LIBRARY_PATH_64 and LD_LIBRARY_PATH on Unix platforms
        Trace.out("OS Name: " + DeterminePlatform.getOSName());
        // On non-Unix systems the list holds only ORACLE_HOME, for local and remote instances
        // alike.
        if( (new SystemFactory()).CreateSystem().isUnixSystem())  {
        
            // Copied into a mutable map because the map from System.getenv cannot be modified, and
            // entries are removed and replaced below.
            HashMap<String, String> envMap = new HashMap<String, String>(System.getenv());
            
            String libPath = m_home + "/lib";
            String ldLibPath = envMap.get(LD_LIBRARY_PATH_ENV);
            // The home's lib directory is prepended so the loader searches it first. Example: home
            // /opt/db with LD_LIBRARY_PATH=/usr/lib gives /opt/db/lib:/usr/lib, and with no
            // existing value just /opt/db/lib. The existing value is read from this process's
            // environment even for remote instances.
            ldLibPath = ((ldLibPath == null) ? libPath  : libPath + ":" + ldLibPath);
            String libPathEnvVar = LD_LIBRARY_PATH_ENV + "=" + getSafeVal(ldLibPath);
            Trace.out(libPathEnvVar);
            envList.add(libPathEnvVar);
            
            // Remote instances stop here: the remote command gets only ORACLE_HOME and
            // LD_LIBRARY_PATH, and nothing else from this process.
            if (m_uInfo != null) {
                return envList;
            }
            
            // Removing these two keys stops the loop below from adding second, unprefixed
            // ORACLE_HOME and LD_LIBRARY_PATH entries after the ones already in the list.
            envMap.remove(ORACLE_HOME_ENV); 
            envMap.remove(LD_LIBRARY_PATH_ENV);
            String libPath64 = envMap.get(LD_LIBRARY_PATH64_ENV);
            libPath64 = ((libPath64 == null) ? libPath  : libPath + ":" + libPath64);
            // LD_LIBRARY_PATH_64 gets the same prepending but goes back into the map rather than
            // the list, so the loop emits it along with the other variables.
            envMap.put(LD_LIBRARY_PATH64_ENV, libPath64);
            Trace.out(LD_LIBRARY_PATH64_ENV + "=" + libPath64);
        
            // HashMap iteration order is unspecified, so the order of the copied variables after
            // the first two entries can vary between runs.
            for(String envvar : envMap.keySet()){
                // Names that are not shell-style identifiers are dropped, such as one containing a
                // hyphen or starting with a digit.
                if (isValidName(envvar)) {
                    envList.add(envvar + "=" + getSafeVal(envMap.get(envvar)));
                } else {
                    Trace.out("Skipping invalidly named variable %s", envvar);
                }
            }   
        } 
        
        return envList;
    }
    
    /**
     * Accepts a letter or underscore followed by letters, digits or underscores, anchored with \A
     * and \z so that find acts as a full match: "_X1" passes, while "1X" and "A.B" fail. The
     * pattern is compiled again on every call.
     */
    private static boolean isValidName(String var) {
        Pattern pattern = Pattern.compile("\\A[a-zA-Z_][a-zA-Z0-9_]*\\z");

        return pattern.matcher(var).find();
    }
    
    /**
     * Wraps a value in double quotes when it contains a space or semicolon and otherwise returns
     * it unchanged: "/opt/my db" becomes "\"/opt/my db\"", while "/opt/db" stays as it is.
     */
    private String getSafeVal(String val) {
        if (val.contains(" ") || val.contains(";")) {
            val = "\"" + val + "\"";
        }

        return val;
    }
}
