/*
 * Stand-in for the maker's task engine: runs each scheduled task on its period in a thread pool. The
 * schedules are a data file (a JSON array of {name, task_class, delay_seconds, period_seconds,
 * user_object}) read at start; a schedule added at run time joins them. The next run of each periodic
 * schedule is kept in the Schedule and Task_Input tables.
 */
package com.adventnet.taskengine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

import com.adventnet.db.api.RelationalAPI;
import org.json.JSONObject;

public final class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final Scheduler INSTANCE = new Scheduler();

	private ScheduledExecutorService pool;
	private final Map<String, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();

	private Scheduler() {
	}

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	/** Starts the pool and the schedules of the file. */
	public synchronized void start(InputStream schedulesFile) throws IOException {
		pool = Executors.newScheduledThreadPool(4);
		JSONArray list = new JSONArray(new String(schedulesFile.readAllBytes(), StandardCharsets.UTF_8));
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			schedule(s.getString("name"), s.getString("task_class"), s.getLong("delay_seconds"), s.getLong("period_seconds"),
					s.opt("user_object"));
		}
	}

	/** Runs the task first after the delay, then every period (0: once). A schedule of the same name is replaced. */
	public synchronized void schedule(String name, String taskClass, long delaySeconds, long periodSeconds, Object userObject) {
		if (pool == null) {
			pool = Executors.newScheduledThreadPool(4);
		}
		Runnable run = () -> runTask(name, taskClass, userObject, periodSeconds);
		ScheduledFuture<?> future = periodSeconds > 0 ? pool.scheduleAtFixedRate(run, delaySeconds, periodSeconds, TimeUnit.SECONDS)
				: pool.schedule(run, delaySeconds, TimeUnit.SECONDS);
		ScheduledFuture<?> old = schedules.put(name, future);
		if (old != null) {
			old.cancel(false);
		}
		LOGGER.log(Level.INFO, "Scheduled {0}: {1} after {2}s, every {3}s", new Object[] { name, taskClass, delaySeconds, periodSeconds });
		if (periodSeconds > 0) {
			recordNextRun(name, System.currentTimeMillis() + delaySeconds * 1000);
		}
	}

	private static void runTask(String name, String taskClass, Object userObject, long periodSeconds) {
		if (periodSeconds > 0) {
			recordNextRun(name, System.currentTimeMillis() + periodSeconds * 1000);
		}
		try {
			Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
			task.executeTask(new TaskContext(userObject));
		} catch (Exception | LinkageError e) {
			LOGGER.log(Level.SEVERE, "Schedule " + name + " failed", e);
		}
	}

	/** Keeps the next run of a periodic schedule in the Schedule and Task_Input tables, where the database has them. */
	private static void recordNextRun(String name, long nextRun) {
		if (!RelationalAPI.getInstance().isOpen()) {
			return;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement schedule = con.prepareStatement("MERGE INTO \"Schedule\" (\"SCHEDULE_NAME\") KEY (\"SCHEDULE_NAME\") VALUES (?)");
				PreparedStatement clear = con.prepareStatement(
						"DELETE FROM \"Task_Input\" WHERE \"SCHEDULE_ID\" IN (SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?)");
				PreparedStatement input = con.prepareStatement("INSERT INTO \"Task_Input\" (\"SCHEDULE_ID\", \"SCHEDULE_TIME\") "
						+ "SELECT \"SCHEDULE_ID\", ? FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?")) {
			schedule.setString(1, name);
			schedule.executeUpdate();
			clear.setString(1, name);
			clear.executeUpdate();
			input.setTimestamp(1, new Timestamp(nextRun));
			input.setString(2, name);
			input.executeUpdate();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "The next run of " + name + " is not kept", e);
		}
	}

	public synchronized void stop() {
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
			schedules.clear();
		}
	}
}
