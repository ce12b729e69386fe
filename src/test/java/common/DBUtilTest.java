/*
 * Checks that DBUtil.killResultSet closes a region cursor so that next returns false afterwards,
 * and that killConnection leaves the connection closed.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import standin.OracleStandIn;

class DBUtilTest {
  @Test
  void killResultSetAndKillConnectionClose() throws SQLException {
    OracleConnection conn = OracleStandIn.open();
    OracleResultSet rs = (OracleResultSet) new General(conn, "NPSL").getRegionList();
    DBUtil.killResultSet(rs);
    // A closed cursor has let go of its rows.
    assertFalse(rs.next());
    DBUtil.killConnection(conn);
    // isClosed is answered by H2, since the connection proxy forwards every call except
    // prepareCall.
    assertTrue(conn.isClosed());
  }
}
