/*
 * Closes an Oracle connection or result set, catching exceptions from close and printing the
 * outcome to standard output.
 */
package common;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;

public class DBUtil {
  /**
   * A close that throws is retried once in finally, and the confirmation prints only if the
   * argument was null or a close succeeded. Setting the parameter to null never touches the
   * caller's reference.
   */
  public static void killConnection(OracleConnection conn) {
    try{
      if (conn!=null) conn.close();
      conn=null;
    }catch(Exception e){
      System.out.println("killConnection Error 1\u00c2\u00b0:"+e.toString());
    }finally{
      try{
        if (conn!=null) conn.close();
        conn=null;
      }catch(Exception e){
        System.out.println("killConnection Error 2\u00c2\u00b0:"+e.toString());
      }  
    }
  
    if (conn==null) System.out.println("Conexion cerrada...");
  }

  /**
   * Same two-attempt close and confirmation rule, applied to a result set.
   */
  public static void killResultSet(OracleResultSet rs) {
    try{
      if (rs!=null) rs.close();
      rs=null;
    }catch(Exception e){
      System.out.println("killResultSet Error 1\u00c2\u00b0:"+e.toString());
    }finally{
      try{
        if (rs!=null) rs.close();
        rs=null;
       }catch(Exception e){
         System.out.println("killResultSet Error 2\u00c2\u00b0:"+e.toString());
       }
     }
    if (rs==null) System.out.println("ResultSet cerrado...");
  }
}
