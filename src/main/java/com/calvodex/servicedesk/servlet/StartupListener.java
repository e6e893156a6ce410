package com.calvodex.servicedesk.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.jdbcx.JdbcConnectionPool;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.setup.task.AttachmentPathNotAvblNotifyTask;
import com.calvodex.servicedesk.utils.XLSImportUtil;

/**
 * Starts the program: opens the database (an H2 file under the server home), creates the schema and
 * seed rows on a new database, starts the task scheduler with the schedules file, has the
 * administrators mailed where the attachment path is not available, and logs that the server is up.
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
		try (InputStream schedules = StartupListener.class.getResourceAsStream("/schedules.json")) {
			Scheduler.getInstance().start(schedules);
		} catch (IOException e) {
			throw new IllegalStateException("The schedules could not be read", e);
		}
		File attachments = new File(AttachmentUtil.getInstance().getAbsolutePath(""));
		if (!attachments.isDirectory() && !attachments.mkdirs() || !attachments.canWrite()) {
			LOGGER.log(Level.WARNING, "The attachment path {0} is not available; the administrators are mailed in a minute", attachments);
			Scheduler.getInstance().schedule("AttachmentPathNotAvblNotify", AttachmentPathNotAvblNotifyTask.class.getName(), System.currentTimeMillis() + 60_000, 0, null);
		}
		writeSampleSheets();
		LOGGER.log(Level.INFO, "Server is up, home {0}", new File(home).getAbsolutePath());
	}

	/** Writes the sample sheet of the CI relationship import under the root dir, where it is not yet: its columns and two rows. */
	public static void writeSampleSheets() {
		File sample = new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir(), "cmdb/files/sample_ci_relationships.xls");
		if (!sample.exists()) {
			try {
				XLSImportUtil.getInstance().writeHeadersToXls(sample.getPath(), new java.util.ArrayList<>(java.util.List.of("CI 1", "Relationship", "CI 2")));
				XLSImportUtil.getInstance().writeRowsToXls(sample.getPath(), java.util.List.of(java.util.List.of("web01##Server", "Runs", "Payroll##IT Service"),
						java.util.List.of("Payroll##IT Service", "Depends On", "db01##Server")));
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The sample sheet of the CI relationship import could not be written", e);
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Scheduler.getInstance().stop();
	}

	/** Opens the database at the URL for the engine; on a database with no tables, runs the schema and seed files. */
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
		RelationalAPI.getInstance().setDataSource(pool);
		return pool;
	}
}
