package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import org.h2.api.ErrorCode;

/**
 * Stand-in for an Oracle server, for the tests and the example only: no Oracle server runs on
 * these machines. A connection is a fresh in-memory H2 database seeded from
 * stubs/oracle-standin.sql, where each Oracle schema is an H2 schema and STANDIN.PROCEDURES holds
 * each stored procedure's body. prepareCall takes the block "begin SCHEMA[.PACKAGE].PROCEDURE(?,...);
 * end;" and gives an OracleCallableStatement that runs that body with the schema current; every
 * other connection call goes to H2.
 */
public final class OracleStandIn {
  private static final String SUCCESS = "ORA-0000: normal, successful completion";
  /** Oracle's code for each H2 error that the seed's tables raise; other errors keep H2's code. */
  private static final Map<Integer, Integer> ORACLE_CODES =
      Map.of(ErrorCode.DUPLICATE_KEY_1, 1, ErrorCode.NULL_NOT_ALLOWED, 1400);

  private OracleStandIn() {
  }

  public static OracleConnection open() throws SQLException {
    Connection db = DriverManager.getConnection("jdbc:h2:mem:");
    db.createStatement().execute("RUNSCRIPT FROM 'classpath:/oracle-standin.sql'");
    return (OracleConnection) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
        new Class<?>[] {OracleConnection.class}, (proxy, m, args) -> m.getName().equals("prepareCall")
            ? prepareCall(db, (String) args[0]) : delegate(Connection.class, db, m, args));
  }

  private static Object delegate(Class<?> type, Object target, Method m, Object[] args) throws Throwable {
    try {
      return type.getMethod(m.getName(), m.getParameterTypes()).invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static OracleCallableStatement prepareCall(Connection db, String block) {
    String name = block.replaceFirst("(?is)^\\s*begin\\s+([\\w.$#]+)\\s*\\(.*$", "$1").toUpperCase();
    int dot = name.indexOf('.');
    String owner = name.substring(0, dot);
    String procedure = name.substring(dot + 1);
    Map<Integer, Object> in = new TreeMap<>();
    Map<Integer, Integer> outTypes = new TreeMap<>();
    Map<Integer, Object> out = new TreeMap<>();
    return (OracleCallableStatement) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
        new Class<?>[] {OracleCallableStatement.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "setLong":
            case "setString":
              in.put((Integer) args[0], args[1]);
              return null;
            case "registerOutParameter":
              outTypes.put((Integer) args[0], (Integer) args[1]);
              return null;
            case "executeQuery":
            case "executeUpdate":
              run(db, owner, procedure, in, outTypes, out);
              return m.getReturnType() == int.class ? 0 : null;
            case "getString":
            case "getCursor":
              return out.get(args[0]);
            case "getInt":
              return ((Number) out.get(args[0])).intValue();
            case "closeOnCompletion":
              return null;
            case "close":
              // As Oracle's driver does, closing the statement closes the cursor it handed out.
              for (Object value : out.values()) {
                if (value instanceof ResultSet) {
                  ((ResultSet) value).close();
                }
              }
              return null;
            default:
              throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  /** Runs the procedure and fills its OUT parameters; an unknown schema or procedure throws. */
  private static void run(Connection db, String owner, String procedure, Map<Integer, Object> in,
      Map<Integer, Integer> outTypes, Map<Integer, Object> out) throws SQLException {
    String body;
    try (PreparedStatement find = db.prepareStatement(
        "SELECT BODY FROM STANDIN.PROCEDURES WHERE OWNER = ? AND NAME = ?")) {
      find.setString(1, owner);
      find.setString(2, procedure);
      ResultSet rs = find.executeQuery();
      if (!rs.next()) {
        throw new SQLException("ORA-06550: line 1, column 7:\nPLS-00201: identifier '" + owner + "."
            + procedure + "' must be declared\nORA-06550: line 1, column 7:\nPL/SQL: Statement ignored",
            "65000", 6550);
      }
      body = rs.getString(1);
    }
    boolean isQuery = outTypes.containsValue(OracleTypes.CURSOR);
    Object cursor = null;
    int count = 0;
    String message = isQuery ? SUCCESS : null;
    String schema = db.getSchema();
    db.setSchema(owner);
    try (PreparedStatement ps = db.prepareStatement(body)) {
      int index = 1;
      for (Object value : in.values()) {
        ps.setObject(index++, value);
      }
      if (isQuery) {
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.populate(ps.executeQuery());
        count = rows.size();
        cursor = Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
            new Class<?>[] {OracleResultSet.class}, (proxy, m, args) -> delegate(ResultSet.class, rows, m, args));
      } else {
        ps.executeUpdate();
      }
    } catch (SQLException e) {
      // As the procedure's WHEN OTHERS handler: the error goes out as SQLERRM in its message, not thrown.
      message = String.format("ORA-%05d: %s", ORACLE_CODES.getOrDefault(e.getErrorCode(), e.getErrorCode()),
          e.getMessage());
    } finally {
      db.setSchema(schema);
    }
    for (Map.Entry<Integer, Integer> param : outTypes.entrySet()) {
      int type = param.getValue();
      out.put(param.getKey(), type == OracleTypes.CURSOR ? cursor : type == OracleTypes.CHAR ? message : count);
    }
  }
}
