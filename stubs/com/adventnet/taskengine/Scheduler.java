/*
 * Stand-in for the maker's task engine: runs each scheduled task on its period in a thread pool. The
 * schedules are a data file (a JSON array of {name, task_class, delay_seconds, period_seconds,
 * user_object}) read at start; a schedule added at run time joins them. A schedule can be suspended
 * and resumed; the engine tells its next runs and the runs it made (a schedule with no task only
 * records its runs). Each periodic schedule, and each one-time schedule with a delay, is kept in the
 * Schedule and Task_Input tables (task, period, user object, next run, suspended or not) and comes
 * back at start as it was kept; the file starts only the schedules whose name or task none kept holds.
 * A user object is kept as JSON (a JSONObject or Properties); the runs are kept in Schedule_Run.
 */
package com.adventnet.taskengine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

import com.adventnet.db.api.RelationalAPI;
import org.json.JSONObject;

public final class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final Scheduler INSTANCE = new Scheduler();

	/** A schedule held: its task (none: the engine only records its runs), period, next run, runs made and whether it is suspended. */
	private static final class Entry {
		String taskClass;
		Object userObject;
		long periodSeconds;
		long nextRun;
		boolean suspended;
		boolean kept;
		ScheduledFuture<?> future;
		final List<Long> runs = new CopyOnWriteArrayList<>();
	}

	private ScheduledExecutorService pool;
	private final Map<String, Entry> schedules = new ConcurrentHashMap<>();
	private static final java.util.Set<String> EXECUTING = ConcurrentHashMap.newKeySet();

	private Scheduler() {
	}

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	/** Starts the pool, the kept schedules and those of the file whose name or task no kept schedule holds. */
	public synchronized void start(InputStream schedulesFile) throws IOException {
		pool = Executors.newScheduledThreadPool(4);
		bringBack();
		JSONArray list = new JSONArray(new String(schedulesFile.readAllBytes(), StandardCharsets.UTF_8));
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			String taskClass = s.getString("task_class");
			if (!schedules.containsKey(s.getString("name")) && schedules.values().stream().noneMatch(kept -> taskClass.equals(kept.taskClass))) {
				schedule(s.getString("name"), taskClass, System.currentTimeMillis() + s.getLong("delay_seconds") * 1000, s.getLong("period_seconds"),
						s.opt("user_object"));
			}
		}
	}

	private void bringBack() {
		if (!RelationalAPI.getInstance().isOpen()) {
			return;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT s.\"SCHEDULE_NAME\", t.\"SCHEDULE_TIME\", t.\"TASK_CLASS\", t.\"PERIOD_SECONDS\", t.\"USER_OBJECT\", "
						+ "t.\"SUSPENDED\" FROM \"Schedule\" s JOIN \"Task_Input\" t ON t.\"SCHEDULE_ID\" = s.\"SCHEDULE_ID\" WHERE t.\"PERIOD_SECONDS\" IS NOT NULL")) {
			while (rs.next()) {
				String name = rs.getString(1);
				Entry entry = new Entry();
				entry.nextRun = rs.getTimestamp(2).getTime();
				entry.taskClass = rs.getString(3);
				entry.periodSeconds = rs.getLong(4);
				entry.userObject = userObject(rs.getString(5));
				entry.suspended = true;
				entry.kept = true;
				schedules.put(name, entry);
				if (!rs.getBoolean(6)) {
					resume(name);
				}
				LOGGER.log(Level.INFO, "Schedule {0} brought back: {1}, every {2}s", new Object[] { name, entry.taskClass, entry.periodSeconds });
			}
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "The kept schedules could not be read", e);
		}
	}

	private static Object userObject(String kept) {
		if (kept == null) {
			return null;
		}
		JSONObject object = new JSONObject(kept);
		if (object.has("json")) {
			return object.getJSONObject("json");
		}
		Properties properties = new Properties();
		object.getJSONObject("properties").toMap().forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
		return properties;
	}

	/**
	 * Runs the task first at the time given (ms; at once where it has passed), then every period (0:
	 * once). A schedule of the same name is replaced; given no task, it keeps the task and user object
	 * of the one it replaces.
	 */
	public synchronized void schedule(String name, String taskClass, long firstRun, long periodSeconds, Object userObject) {
		Entry entry = new Entry();
		Entry old = schedules.get(name);
		boolean keepTask = taskClass == null && old != null;
		entry.taskClass = keepTask ? old.taskClass : taskClass;
		entry.userObject = keepTask ? old.userObject : userObject;
		entry.periodSeconds = periodSeconds;
		entry.kept = periodSeconds > 0 || firstRun > System.currentTimeMillis();
		schedules.put(name, entry);
		if (old != null && old.future != null) {
			old.future.cancel(false);
		}
		LOGGER.log(Level.INFO, "Scheduled {0}: {1} at {2}, every {3}s",
				new Object[] { name, entry.taskClass, new java.util.Date(Math.max(firstRun, System.currentTimeMillis())), periodSeconds });
		start(name, entry, firstRun);
	}

	/** Gives the schedule of the first name the second, with its task and user object, stopping its runs; false where there is no such schedule. */
	public synchronized boolean rename(String from, String to) {
		Entry entry = schedules.remove(from);
		if (entry != null && entry.future != null) {
			entry.future.cancel(false);
		}
		if (entry != null) {
			schedules.put(to, entry);
		}
		return entry != null;
	}

	private void start(String name, Entry entry, long firstRun) {
		if (pool == null) {
			pool = Executors.newScheduledThreadPool(4);
		}
		long now = System.currentTimeMillis();
		entry.nextRun = Math.max(firstRun, now);
		long delayMillis = entry.nextRun - now;
		Runnable run = () -> runTask(name, entry);
		entry.future = entry.periodSeconds > 0 ? pool.scheduleAtFixedRate(run, delayMillis, entry.periodSeconds * 1000, TimeUnit.MILLISECONDS)
				: pool.schedule(run, delayMillis, TimeUnit.MILLISECONDS);
		keep(name, entry);
	}

	/** Stops the schedule's runs for good and forgets it; false where there is no such schedule. */
	public synchronized boolean remove(String name) {
		Entry entry = schedules.remove(name);
		if (entry != null && entry.future != null) {
			entry.future.cancel(false);
		}
		if (entry != null && entry.kept) {
			keep(name, null);
		}
		return entry != null;
	}

	/** Stops the schedule's runs until it is resumed; false where there is no such schedule. */
	public synchronized boolean suspend(String name) {
		Entry entry = schedules.get(name);
		if (entry == null) {
			return false;
		}
		if (entry.future != null) {
			entry.future.cancel(false);
		}
		entry.suspended = true;
		keep(name, entry);
		return true;
	}

	/** Runs a suspended schedule again from its next run to come; false where there is no such schedule. */
	public synchronized boolean resume(String name) {
		Entry entry = schedules.get(name);
		if (entry == null) {
			return false;
		}
		if (entry.suspended) {
			long next = entry.nextRun;
			while (entry.periodSeconds > 0 && next < System.currentTimeMillis()) {
				next += entry.periodSeconds * 1000;
			}
			entry.suspended = false;
			start(name, entry, next);
		}
		return true;
	}

	public boolean isSuspended(String name) {
		Entry entry = schedules.get(name);
		return entry != null && entry.suspended;
	}

	/** The times (milliseconds) of the schedule's next runs, at most the count given; none where it is suspended or done. */
	public List<Long> getNextRunTimes(String name, int count) {
		Entry entry = schedules.get(name);
		List<Long> times = new ArrayList<>();
		for (int i = 0; entry != null && !entry.suspended && i < count && (entry.periodSeconds > 0 || entry.runs.isEmpty() && i == 0); i++) {
			times.add(entry.nextRun + i * entry.periodSeconds * 1000);
		}
		return times;
	}

	/** The times (milliseconds) the schedule ran: those kept in Schedule_Run where the database is open. */
	public List<Long> getRunTimes(String name) {
		Entry entry = schedules.get(name);
		if (!RelationalAPI.getInstance().isOpen()) {
			return entry == null ? List.of() : new ArrayList<>(entry.runs);
		}
		List<Long> runs = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT r.\"RUN_TIME\" FROM \"Schedule_Run\" r "
				+ "JOIN \"Schedule\" s ON s.\"SCHEDULE_ID\" = r.\"SCHEDULE_ID\" WHERE s.\"SCHEDULE_NAME\" = ? ORDER BY r.\"RUN_TIME\"")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				runs.add(rs.getTimestamp(1).getTime());
			}
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "The runs of " + name + " could not be read", e);
		}
		return runs;
	}

	private static void runTask(String name, Entry entry) {
		EXECUTING.add(name);
		try {
			long now = System.currentTimeMillis();
			entry.runs.add(now);
			entry.nextRun += entry.periodSeconds * 1000;
			keep(name, entry);
			ran(name, now);
			if (entry.taskClass != null) {
				Task task = (Task) Class.forName(entry.taskClass).getDeclaredConstructor().newInstance();
				task.executeTask(new TaskContext(entry.userObject));
			}
		} catch (Exception | LinkageError e) {
			LOGGER.log(Level.SEVERE, "Schedule " + name + " failed", e);
		} finally {
			EXECUTING.remove(name);
		}
	}

	/**
	 * Keeps a kept schedule in the Schedule and Task_Input tables, where the database has them: its
	 * task, period, user object, next run and whether it is suspended; a schedule removed (no entry),
	 * or a one-time one that ran, keeps no Task_Input row, nor a Schedule row that the engine made
	 * (one with no type of the scheduler entity).
	 */
	private static synchronized void keep(String name, Entry entry) {
		if (entry != null && !entry.kept || !RelationalAPI.getInstance().isOpen()) {
			return;
		}
		boolean done = entry == null || entry.periodSeconds == 0 && !entry.runs.isEmpty();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement schedule = con.prepareStatement("MERGE INTO \"Schedule\" (\"SCHEDULE_NAME\") KEY (\"SCHEDULE_NAME\") VALUES (?)");
				PreparedStatement clear = con.prepareStatement(
						"DELETE FROM \"Task_Input\" WHERE \"SCHEDULE_ID\" IN (SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?)");
				PreparedStatement drop = con.prepareStatement("DELETE FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ? AND \"SCHEDULE_TYPE\" IS NULL");
				PreparedStatement input = con.prepareStatement("INSERT INTO \"Task_Input\" (\"SCHEDULE_ID\", \"SCHEDULE_TIME\", \"TASK_CLASS\", "
						+ "\"PERIOD_SECONDS\", \"USER_OBJECT\", \"SUSPENDED\") SELECT \"SCHEDULE_ID\", ?, ?, ?, ?, ? FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?")) {
			if (!done) {
				schedule.setString(1, name);
				schedule.executeUpdate();
			}
			clear.setString(1, name);
			clear.executeUpdate();
			if (done) {
				drop.setString(1, name);
				drop.executeUpdate();
			} else {
				input.setTimestamp(1, new Timestamp(entry.nextRun));
				input.setString(2, entry.taskClass);
				input.setLong(3, entry.periodSeconds);
				input.setString(4, entry.userObject instanceof Properties ? new JSONObject().put("properties", new JSONObject((Map<?, ?>) entry.userObject)).toString()
						: entry.userObject instanceof JSONObject ? new JSONObject().put("json", entry.userObject).toString() : null);
				input.setBoolean(5, entry.suspended);
				input.setString(6, name);
				input.executeUpdate();
			}
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "The schedule " + name + " is not kept", e);
		}
	}

	/** Keeps a run of the schedule in Schedule_Run, where it has a Schedule row. */
	private static void ran(String name, long time) {
		if (!RelationalAPI.getInstance().isOpen()) {
			return;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement run = con.prepareStatement(
				"INSERT INTO \"Schedule_Run\" (\"SCHEDULE_ID\", \"RUN_TIME\") SELECT \"SCHEDULE_ID\", ? FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = ?")) {
			run.setTimestamp(1, new Timestamp(time));
			run.setString(2, name);
			run.executeUpdate();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "The run of " + name + " is not kept", e);
		}
	}

	/** Runs the task once, after the delay (ms), with the properties as its user object, in the pool named. */
	public void executeAsynchronously(String taskClass, long delayMillis, Object unused1, Object unused2, int unused3, Map<?, ?> properties, String poolName) {
		Entry entry = new Entry();
		entry.taskClass = taskClass;
		entry.userObject = properties;
		String name = poolName + "-" + System.nanoTime();
		schedules.put(name, entry);
		start(name, entry, System.currentTimeMillis() + delayMillis);
	}

	/** Whether the schedule's task runs now. */
	public boolean isExecuting(String name) {
		return EXECUTING.contains(name);
	}

	/** Whether a one-time schedule whose name begins with the prefix is yet to run or runs now. */
	public boolean isPending(String prefix) {
		return schedules.entrySet().stream().anyMatch(s -> s.getKey().startsWith(prefix) && s.getValue().periodSeconds == 0 && !s.getValue().suspended
				&& (s.getValue().future == null || !s.getValue().future.isDone()));
	}

	/** Whether the engine runs schedules. */
	public synchronized boolean isRunning() {
		return pool != null;
	}

	public synchronized void stop() {
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
			schedules.clear();
		}
	}
}
