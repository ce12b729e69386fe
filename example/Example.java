/*
 * Opens a connection from OracleStandIn, a new in-memory H2 database seeded from the classpath
 * script, and prints every list that General returns for schema NPSL. It then writes one log row
 * through General and one through Log for INTRANET_WAP, prints a getParser split and closes the
 * connection. Each list is printed with the error text of its own call, read from getErrorMessage
 * right after that call.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import common.DBUtil;
import common.General;
import common.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import standin.OracleStandIn;

/** Runs every job of the library once against the Oracle stand-in in stubs/. */
public class Example {
  public static void main(String[] args) throws SQLException {
    OracleConnection conn = OracleStandIn.open();
    General general = new General(conn, "NPSL");
    print("Titles", general.getTitleList(), general);
    print("Departments", general.getDepartmentList(), general);
    // getTotalReg is read right after getDepartmentList, so it gives that list's row count, which
    // is 2 in the seeded data.
    System.out.println("  total: " + general.getTotalReg());
    print("Provinces of 15", general.getProvinceList("15"), general);
    print("Districts of 15-01", general.getDistrictList("15", "01"), general);
    print("Regions", general.getRegionList(), general);
    print("Ubigeo of officer 1001", general.getUbigeo(1, 1001, 10), general);

    general.insertInternetLog(1001, 1, 5, "https", "intranet.example", "General.insertInternetLog");
    System.out.println("General log: " + general.getReturnValue() + " [" + general.getErrorMessage() + "]");
    Log log = new Log(conn, "INTRANET_WAP");
    log.insertInternetLog(1001, 2, 7, "http", "wap.example", "Log.insertInternetLog");
    System.out.println("WAP log: " + log.getReturnValue() + " [" + log.getErrorMessage() + "]");

    // Each character of the second argument is a delimiter and empty tokens are dropped, as
    // GeneralTest checks, so this prints [15, 01, 22].
    System.out.println("Split: " + Arrays.toString(General.getParser("15|01;22||", "|;")));
    DBUtil.killConnection(conn);
  }

  private static void print(String title, ResultSet rs, General general) throws SQLException {
    System.out.println(title + " [" + general.getErrorMessage() + "]");
    while (rs.next()) {
      StringBuilder row = new StringBuilder(" ");
      for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
        row.append(' ').append(rs.getString(column));
      }
      System.out.println(row);
    }
    // killResultSet takes an OracleResultSet, so the ResultSet needs this cast.
    DBUtil.killResultSet((OracleResultSet) rs);
  }
}
