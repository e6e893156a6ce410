package com.calvodex.servicedesk.servlet;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Starts the program: opens the database (an H2 file under the server home), creates the schema and
 * seed rows on a new database, and logs that the server is up.
 */
public class StartupListener implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());

	@Override
	public void contextInitialized(ServletContextEvent event) {
		String home = System.getProperty("server.home", "target/server");
		try {
			openDatabase("jdbc:h2:file:" + new File(home, "db/servicedesk").getAbsolutePath());
		} catch (SQLException e) {
			throw new IllegalStateException("The database could not be opened", e);
		}
		LOGGER.log(Level.INFO, "Server is up, home {0}", new File(home).getAbsolutePath());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	/** Opens the database at the URL; on a database with no tables, runs the schema and seed files. */
	public static JdbcConnectionPool openDatabase(String url) throws SQLException {
		JdbcConnectionPool pool = JdbcConnectionPool.create(url + ";DB_CLOSE_DELAY=-1", "sa", "");
		try (Connection con = pool.getConnection(); Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
			rs.next();
			LOGGER.log(Level.INFO, "Database opened: {0}", url);
			if (rs.getInt(1) == 0) {
				st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				st.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
				LOGGER.log(Level.INFO, "Schema and seed rows created");
			}
		}
		return pool;
	}
}
