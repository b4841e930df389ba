/*
 * Opens one JDBC connection to a SQL Server host in the constructor and runs query strings on it.
 * Connection failures are only logged, which leaves m_Connection null. A failed query is logged
 * and returns null, so callers must check the result.
 */
package sytavio.auxs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ralradex.tools.RxLogWriter;

public class SQLKit {
   private Connection m_Connection;
   
   public SQLKit(String host, String username, String password) {
      try {
         String driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
         String url = "jdbc:microsoft:sqlserver://" + host + ";User=" + username + ";Password=" + password;

         RxLogWriter.LOG.debug("driver: " + driver);
         // the password is masked so it does not end up in the log
         RxLogWriter.LOG.debug("url: " + "jdbc:microsoft:sqlserver://" + host + ";User=" + username + ";Password=****");

         // Loading the driver class first registers it with DriverManager, so getConnection can
         // find a driver for this URL form.
         Class.forName(driver);
         m_Connection = DriverManager.getConnection(url);
         RxLogWriter.LOG.debug("Database connection established.");
      }
      catch (ClassNotFoundException e) {
         RxLogWriter.LOG.debug(e);
      }
      catch (SQLException e) {
         RxLogWriter.LOG.debug("SQL exception: " + e.getMessage());
      }
   }

   public ResultSet executeQuery(String sql) {
      try {
         Statement stmt = m_Connection.createStatement();
         ResultSet res = stmt.executeQuery(sql);
         return res;
      }
      catch (SQLException e) {
         RxLogWriter.LOG.debug(e);
         return null;
      }
   }
}
