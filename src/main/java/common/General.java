/*
 * Runs stored procedures under a caller-chosen schema over one shared JDBC connection. One
 * procedure writes an internet log entry, and the rest each return a REF CURSOR of lookup rows
 * such as titles, departments, provinces, districts and regions. Each procedure call overwrites
 * the shared errorMsg field, four list calls also set totalReg, and only the log call sets
 * retValue. Callers should therefore read the getters right after the call they care about and
 * before the next one. A returned cursor keeps its statement open until the caller closes it, and
 * a static helper splits strings into tokens.
 */
package common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class General {
  /**
   * The connection belongs to the caller; no method here closes it.
   */
  private Connection conn = null;
  /**
   * Prefixed to each procedure name by string concatenation rather than bound as a parameter, so
   * it must be a plain schema name.
   */
  private String DB_SCHEMA = "";
  /**
   * Empty text means the last call succeeded. List calls first set this to null and end with empty
   * text, the procedure's message or the SQLException message.
   */
  private String errorMsg = "";
  /**
   * Set only by insertInternetLog, with 0 on success and -1 on any failure; it stays -1 until that
   * method first runs.
   */
  private int retValue = -1;
  /**
   * Row count reported by getTitleList, getDepartmentList, getProvinceList and getDistrictList;
   * getUbigeo and getRegionList leave the previous value in place.
   */
  private int totalReg = 0;
  
  public General(Connection conn, String dbSchema) {
    this.conn = conn;
    DB_SCHEMA = dbSchema;
  }

  /**
   * Sends six inputs to SP_INSERT_INTERNET_LOG and reads its error text from parameter 7. Nothing
   * is returned, so callers check getReturnValue() or getErrorMessage() afterwards.
   */
  public void insertInternetLog(long pNumCoUsr, long pNumCoSess, long pNumCoMnu
                               , String pDesProt, String pDesHost, String pDesLog){
      OracleCallableStatement cs = null;
      retValue = 0;
      errorMsg = "";
      
      try {
      cs = (OracleCallableStatement) conn.prepareCall("begin " +DB_SCHEMA+".SP_INSERT_INTERNET_LOG" + "(?,?,?,?,?, ?,?); end;");
        
        //[IN]
          cs.setLong   (1,pNumCoUsr);
          cs.setLong   (2,pNumCoSess);
          cs.setLong   (3,pNumCoMnu);
          cs.setString (4,pDesProt);
          cs.setString (5,pDesHost);
          cs.setString (6,pDesLog);
          
          //[OUT] error message, empty on success
          cs.registerOutParameter(7,Types.CHAR);
          
          cs.executeQuery();

          // A null out value counts as success, the same as empty text.
          errorMsg = cs.getString(7)!= null ? cs.getString(7):"";
          
          // Unlike the list calls, any non-empty text here is a failure, an ORA-0000 message
          // included.
          if(!errorMsg.equals("")){
              retValue = -1;
              errorMsg = "Error en " + DB_SCHEMA + ".insertInternetLog(). " + errorMsg;
          } 
      }
      catch (SQLException e) {
          errorMsg = "Error en " +DB_SCHEMA+".insertInternetLog()- BD "
                    + "["+e.getErrorCode()+ "]\n" + e.getMessage();
          retValue = -1;
      }
      catch (Exception ex) {
          errorMsg = "Error en " +DB_SCHEMA+ ".insertInternetLog() " + ex.getMessage();
          retValue = -1;
      }
      finally {
          try {
             if (cs != null) {
               cs.close();
             }
          } catch(SQLException e) {
          // Appended rather than assigned, so if the call had already failed, the close error
          // follows the earlier message.
          errorMsg = errorMsg + "Error en " +DB_SCHEMA+ ".insertInternetLog() "
                      + "[" +e.getErrorCode()+ "]\n" +e.getMessage();
          retValue = -1;
          }
      }
  }

  /**
   * Out parameters are cursor (1), row count (2) and message (3). On SQLException it returns null
   * and errorMsg holds the driver message.
   */
  public ResultSet getTitleList() {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_TITLE_LIST(?,?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      
      cs.registerOutParameter(1, OracleTypes.CURSOR);
      cs.registerOutParameter(2, Types.NUMERIC);
      cs.registerOutParameter(3, Types.CHAR);
      
      // Runs the anonymous block; the out parameters are read only after it completes.
      cs.executeUpdate();
      
      rsRegistros = cs.getCursor(1);
      errorMsg = cs.getString(3);
      totalReg = cs.getInt(2);
      // Only the success code ORA-0000 (or ORA-00000) is cleared, and a null message counts as
      // success. "ORA-00001: unique constraint ..." stays an error.
      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getTitleList" + "\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     // Closing the statement here would also close the cursor returned to the caller, so the
     // statement stays open until the caller closes that cursor.
     try{
        // Without a cursor nothing depends on the statement, so it is closed now. Otherwise
        // closeOnCompletion has the driver close it once its dependent result sets are closed.
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }
  
  /**
   * Takes three numeric inputs and returns the cursor in parameter 4 and the message in 5. There
   * is no count, so totalReg is not updated.
   */
  public ResultSet getUbigeo(long pCodTratam, long pCoFuncionario, long pCoDepen) {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_UBIGEO(?,?,?,?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      //input
      cs.setLong(1,pCodTratam);
      cs.setLong(2,pCoFuncionario);
      cs.setLong(3,pCoDepen);
      //output
      cs.registerOutParameter(4, OracleTypes.CURSOR);
      cs.registerOutParameter(5, Types.CHAR);
      
      cs.executeUpdate();
      
      rsRegistros = cs.getCursor(4);
      errorMsg = cs.getString(5);
     
      // matches() must cover the whole string and . does not cross line breaks, so "ORA-00000: ok"
      // becomes empty but the same text followed by a newline is kept.
      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getUbigeo" + "\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     try{
        // Same cursor-ownership rule as getTitleList.
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }
  
  /**
   * Here the count comes before the cursor (1 then 2), the reverse of getTitleList; the positions
   * must follow the procedure's declared order.
   */
  public ResultSet getDepartmentList() {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_DEPARTMENT_LIST(?,?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      
      cs.registerOutParameter(1, Types.INTEGER);
      cs.registerOutParameter(2, OracleTypes.CURSOR);
      cs.registerOutParameter(3, Types.CHAR);
      
      cs.executeUpdate();
      
      totalReg = cs.getInt(1);
      rsRegistros = cs.getCursor(2);
      errorMsg = cs.getString(3);
      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getDepartmentList" + "\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     try{
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }
  
  /**
   * Provinces for one department code, with the count in parameter 2, the cursor in 3 and the
   * message in 4.
   */
  public ResultSet getProvinceList(String coDepen) {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_PROVINCE_LIST(?,?,?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      
      cs.setString(1,coDepen);
      cs.registerOutParameter(2, Types.INTEGER);
      cs.registerOutParameter(3, OracleTypes.CURSOR);
      cs.registerOutParameter(4, Types.CHAR);
      
      cs.executeUpdate();
      
      totalReg = cs.getInt(2);
      rsRegistros = cs.getCursor(3);
      errorMsg = cs.getString(4);

      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getProvinceList" + "\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     try{
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }
  
  /**
   * Districts for a department and province code pair, with inputs 1–2, the count in 3, the cursor
   * in 4 and the message in 5.
   */
  public ResultSet getDistrictList(String coDepen, String coProv) {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_DISTRICT_LIST(?,?,?,?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      
      cs.setString(1,coDepen);
      cs.setString(2,coProv);
      
      cs.registerOutParameter(3, Types.INTEGER);
      cs.registerOutParameter(4, OracleTypes.CURSOR);
      cs.registerOutParameter(5, Types.CHAR);
      
      cs.executeUpdate();
      
      totalReg = cs.getInt(3);
      rsRegistros = cs.getCursor(4);
      errorMsg = cs.getString(5);
      
      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getDistrictList"+"\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     try{
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }
  
  /**
   * Only the cursor and message come back, so totalReg keeps its value from an earlier call.
   */
  public ResultSet getRegionList() {
    ResultSet rsRegistros = null;
    OracleCallableStatement cs = null;
    errorMsg = null;
    
    try {
      String sql = "BEGIN " + DB_SCHEMA + ".NPSL_GENERAL_PKG.SP_GET_REGION_LIST(?,?); END;";
      
      cs = (OracleCallableStatement) conn.prepareCall(sql);
      
      cs.registerOutParameter(1, OracleTypes.CURSOR);
      cs.registerOutParameter(2, Types.CHAR);
      
      cs.executeUpdate();
 
      rsRegistros = cs.getCursor(1);
      errorMsg = cs.getString(2);
    
      if (errorMsg == null || errorMsg.matches("ORA-00000?:.*")) errorMsg = "";
    }
    catch (SQLException e) {
      System.out.println("getRegionList" + "\nError Nro.: " +e.getErrorCode()
                          + "\nMensaje:" +e.getMessage() + "\n");
      errorMsg = e.getMessage();
    }
    finally{
     try{
        if (cs != null && rsRegistros == null)   cs.close();
        else if (cs != null)   cs.closeOnCompletion();
      }catch(Exception e){}
    }
    return rsRegistros;
  }

  /**
   * Meaningful only after insertInternetLog; the list calls never change it.
   */
  public int getReturnValue() {
    return retValue;
  }
  
  public String getErrorMessage() {
    return errorMsg;
  }
  
  /**
   * Returns the same field as getErrorMessage().
   */
  public String getError() {
    return errorMsg;
  }
  
  /**
   * Reflects the most recent call that sets it, which may not be the latest call made.
   */
  public int getTotalReg() {
    return totalReg;
  }
  
  /**
   * StringTokenizer treats every character of tokenStr as a delimiter and yields no empty tokens,
   * so getParser("a,,b;c", ",;") gives {"a","b","c"} and an empty string gives a zero-length
   * array.
   */
  public static String[] getParser(String cadena, String tokenStr){
    StringTokenizer st = new StringTokenizer(cadena, tokenStr);
    // The token count is taken before iterating, so the array size matches exactly what the loop
    // fills.
    String cadenaParser[] = new String[st.countTokens()];
    int i=0;
    while (st.hasMoreElements()){
      cadenaParser[i]=(String)st.nextElement();
      i++;
    }
    return cadenaParser;
  }
}
