/*
 * Tests Log.insertInternetLog against a fresh seeded database for each test, checking the return
 * value, the error text and the row stored in the schema passed to the constructor. One case
 * succeeds in NPSL, one in INTRANET_WAP, and failures come from a null text and from an unknown
 * schema.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import standin.OracleStandIn;

class LogTest {
  private OracleConnection conn;

  @BeforeEach
  void open() throws SQLException {
    conn = OracleStandIn.open();
  }

  @AfterEach
  void close() throws SQLException {
    conn.close();
  }

  /**
   * Gives every stored log row of the schema as space-joined text, read through GeneralTest.rows.
   */
  private List<String> logRows(String schema) throws SQLException {
    return GeneralTest.rows(conn.createStatement().executeQuery("SELECT * FROM " + schema + ".INTERNET_LOG"));
  }

  @Test
  void insertInternetLogInAPlainSchema() throws SQLException {
    Log log = new Log(conn, "NPSL");
    log.insertInternetLog(1001, 7, 5, "https", "intranet", "opened menu 5");
    assertEquals(0, log.getReturnValue());
    assertEquals("", log.getErrorMessage());
    assertEquals(List.of("1001 7 5 https intranet opened menu 5"), logRows("NPSL"));
  }

  @Test
  void insertInternetLogInIntranetWap() throws SQLException {
    Log log = new Log(conn, "INTRANET_WAP");
    log.insertInternetLog(1002, 8, 6, "http", "wap", "opened menu 6");
    assertEquals(0, log.getReturnValue());
    assertEquals(List.of("1002 8 6 http wap opened menu 6"), logRows("INTRANET_WAP"));
    // NPSL's log stays empty, so the row went only to the schema passed to Log.
    assertEquals(List.of(), logRows("NPSL"));
  }

  @Test
  void errorsComeBackThroughTheGetters() {
    Log log = new Log(conn, "INTRANET_WAP");
    log.insertInternetLog(1002, 8, 6, "http", "wap", null);
    assertEquals(-1, log.getReturnValue());
    assertTrue(log.getErrorMessage().startsWith("Error en INTRANET_WAP.insertInternetLog(). ORA-01400: NULL not allowed"),
        log.getErrorMessage());

    Log unknown = new Log(conn, "NOPE");
    unknown.insertInternetLog(1002, 8, 6, "http", "wap", "x");
    assertEquals(-1, unknown.getReturnValue());
    // getError is read here instead of getErrorMessage and must hold the schema-prefixed ORA-06550
    // text from the failed procedure lookup.
    assertTrue(unknown.getError().startsWith("Error en NOPE.insertInternetLog()- BD [6550]\nORA-06550"),
        unknown.getError());
  }
}
