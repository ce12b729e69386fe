/*
 * Tests General's list queries, log insert and getParser against a fresh seeded database for each
 * test. Each list's rows are checked together with getTotalReg and getErrorMessage, which are read
 * after the call they describe. Errors are expected to come back through the getters, not as
 * exceptions: an ORA message, a return value of -1, or a null cursor when the schema is unknown.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import standin.OracleStandIn;

class GeneralTest {
  private OracleConnection conn;
  private General general;

  @BeforeEach
  void open() throws SQLException {
    // Each open makes a new unnamed in-memory database, so log rows written in one test are not
    // seen in another.
    conn = OracleStandIn.open();
    general = new General(conn, "NPSL");
  }

  @AfterEach
  void close() throws SQLException {
    conn.close();
  }

  /** Each row's columns joined by spaces. */
  static List<String> rows(ResultSet rs) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      List<String> row = new ArrayList<>();
      for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
        row.add(rs.getString(column));
      }
      rows.add(String.join(" ", row));
    }
    return rows;
  }

  @Test
  void titleList() throws SQLException {
    assertEquals(List.of("1 SR.", "2 SRA.", "3 DR.", "4 ING."), rows(general.getTitleList()));
    assertEquals(4, general.getTotalReg());
    assertEquals("", general.getErrorMessage());
  }

  @Test
  void departmentList() throws SQLException {
    assertEquals(List.of("04 AREQUIPA", "15 LIMA"), rows(general.getDepartmentList()));
    assertEquals(2, general.getTotalReg());
    assertEquals("", general.getErrorMessage());
  }

  @Test
  void provinceList() throws SQLException {
    assertEquals(List.of("01 LIMA", "02 BARRANCA"), rows(general.getProvinceList("15")));
    assertEquals(2, general.getTotalReg());
    assertEquals("", general.getErrorMessage());
    // A department with no provinces gives an empty list and a count of zero.
    assertEquals(List.of(), rows(general.getProvinceList("99")));
    assertEquals(0, general.getTotalReg());
  }

  @Test
  void districtList() throws SQLException {
    assertEquals(List.of("01 LIMA", "22 MIRAFLORES", "31 SAN ISIDRO"), rows(general.getDistrictList("15", "01")));
    assertEquals(3, general.getTotalReg());
    assertEquals("", general.getErrorMessage());
  }

  @Test
  void regionList() throws SQLException {
    assertEquals(List.of("1 COSTA", "2 SIERRA", "3 SELVA"), rows(general.getRegionList()));
    assertEquals("", general.getErrorMessage());
  }

  @Test
  void ubigeo() throws SQLException {
    assertEquals(List.of("15 LIMA 01 LIMA 22 MIRAFLORES"), rows(general.getUbigeo(1, 1001, 10)));
    assertEquals("", general.getErrorMessage());
  }

  @Test
  void insertInternetLog() throws SQLException {
    general.insertInternetLog(1001, 7, 5, "https", "intranet", "opened menu 5");
    assertEquals(0, general.getReturnValue());
    assertEquals("", general.getErrorMessage());
    // The row is read back from NPSL.INTERNET_LOG, so the stored values are checked as well as the
    // return value of 0.
    assertEquals(List.of("1001 7 5 https intranet opened menu 5"),
        rows(conn.createStatement().executeQuery("SELECT * FROM NPSL.INTERNET_LOG")));
  }

  @Test
  void errorsComeBackThroughTheGetters() throws SQLException {
    // A null text breaks the table's NOT NULL rule; H2's error is mapped to ORA-01400 and reported
    // with -1 and the schema and method name.
    general.insertInternetLog(1001, 7, 5, "https", "intranet", null);
    assertEquals(-1, general.getReturnValue());
    assertTrue(general.getErrorMessage().startsWith("Error en NPSL.insertInternetLog(). ORA-01400: NULL not allowed"),
        general.getErrorMessage());

    // An unknown schema makes the procedure lookup fail with code 6550, so the list call gives
    // null and the insert reports that code.
    General unknown = new General(conn, "NOPE");
    assertNull(unknown.getDepartmentList());
    assertTrue(unknown.getErrorMessage().contains("PLS-00201"), unknown.getErrorMessage());
    unknown.insertInternetLog(1001, 7, 5, "https", "intranet", "x");
    assertEquals(-1, unknown.getReturnValue());
    assertTrue(unknown.getErrorMessage().startsWith("Error en NOPE.insertInternetLog()- BD [6550]\nORA-06550"),
        unknown.getErrorMessage());

    // ORA-00001 to ORA-00009 share "ORA-0000" with the success code but are failures.
    conn.createStatement().executeUpdate("UPDATE STANDIN.PROCEDURES SET BODY = 'SELECT * FROM FINAL TABLE"
        + " (INSERT INTO REGION VALUES (1, ''COSTA''))' WHERE NAME = 'NPSL_GENERAL_PKG.SP_GET_REGION_LIST'");
    // The new body inserts region 1, which already exists, so H2's duplicate-key error comes back
    // mapped to code 1.
    general.getRegionList();
    assertTrue(general.getErrorMessage().startsWith("ORA-00001: Unique index"), general.getErrorMessage());
  }

  @Test
  void getParserSplitsOnEachDelimiterAndDropsEmptyTokens() {
    // Both | and ; split, and the empty tokens are dropped; an empty input gives an empty array.
    assertArrayEquals(new String[] {"15", "01", "22"}, General.getParser("15|01;;22|", "|;"));
    assertArrayEquals(new String[0], General.getParser("", "|"));
  }
}
