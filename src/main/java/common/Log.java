/*
 * Records an internet log entry by calling a stored procedure in the given schema through an
 * Oracle callable statement. The caller builds a Log with an open connection and schema name,
 * calls insertInternetLog, then reads getReturnValue and getErrorMessage, or getError, which
 * returns the same text. Both results are fields overwritten on every call, so they describe only
 * the latest insert.
 */
package common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;

public class Log
{
  private Connection conn = null;
  private String LOG_SCHEMA = "";
  private String errorMsg = "";
  /**
   * Stays -1 until the first insert; afterwards 0 means success and -1 failure.
   */
  private int retValue = -1;

  public Log(Connection connection, String schema){
    conn = connection;
    LOG_SCHEMA = schema;
  }

  public String getError(){
    return errorMsg;
  }

  public String getErrorMessage(){
    return errorMsg;
  }

  public int getReturnValue(){
    return retValue;
  }

  public void insertInternetLog(long pNumCoUsr, long pNumCoSess, long pNumCoMnu, String pDesProt, String pDesHost,
    String pDesLog){

    OracleCallableStatement oracleCallableStatement = null;
    // Reset first so an earlier failure does not leak into this call's result.
    retValue = 0;
    errorMsg = "";

    try{
        String sql = "";
        // Only the exact schema "INTRANET_WAP" uses the WAP package; any other schema uses the
        // NPSL package, and the schema name is spliced into the SQL text.
        if(LOG_SCHEMA.equals("INTRANET_WAP")){
            sql = "begin " + LOG_SCHEMA + ".NP_WAP_GENERAL_PKG.SP_INSERT_INTERNET_LOG(?,?,?,?,?, ?,?); end;";
        }//end of if
        else{
            sql = "begin " + LOG_SCHEMA + ".NPSL_GENERAL_PKG.SP_INSERT_INTERNET_LOG(?,?,?,?,?, ?,?); end;";
        }//end of else
        oracleCallableStatement = (OracleCallableStatement)conn.prepareCall(sql);

        oracleCallableStatement.setLong(1, pNumCoUsr);
        oracleCallableStatement.setLong(2, pNumCoSess);
        oracleCallableStatement.setLong(3, pNumCoMnu);
        oracleCallableStatement.setString(4, pDesProt);
        oracleCallableStatement.setString(5, pDesHost);
        oracleCallableStatement.setString(6, pDesLog);

        // out parameter carries the procedure's error text, empty on success
        oracleCallableStatement.registerOutParameter(7, Types.CHAR);

        oracleCallableStatement.executeQuery();

        // A null out value becomes "" so the check below cannot throw; any non-empty text marks
        // failure, e.g. schema "S" and text "T" give "Error en S.insertInternetLog(). T".
        errorMsg = oracleCallableStatement.getString(7) == null ? ""
                : oracleCallableStatement.getString(7);
        if (!errorMsg.equals(""))
        {
          retValue = -1;
          errorMsg = "Error en " + LOG_SCHEMA + ".insertInternetLog(). " + errorMsg;
        }
      }//end of try
      catch (SQLException oraex)
      {
        errorMsg = "Error en " + LOG_SCHEMA + ".insertInternetLog()-" + " BD [" + oraex.getErrorCode() + "]\n" + oraex.getMessage();
        retValue = -1;
      }//end of catch (SQLException)
      catch (Exception e)
      {
        errorMsg = "Error en " + LOG_SCHEMA + ".insertInternetLog() " + e.getMessage();
        retValue = -1;
      }//end of catch (Exception)
      finally
      {
        try
        {
          if (oracleCallableStatement != null) oracleCallableStatement.close();
        }//end of try
        catch (SQLException oraex)
        {
          // A close failure is appended to any earlier error text and marks the call failed even
          // if the procedure succeeded.
          errorMsg = errorMsg + "Error en " + LOG_SCHEMA + ".insertInternetLog() [" + oraex.getErrorCode() + "]\n" + oraex.getMessage();
          retValue = -1;
        }//end of catch (SQLException e)
      }//end of finally
  }//end of insertInternetLog
}//end of class
