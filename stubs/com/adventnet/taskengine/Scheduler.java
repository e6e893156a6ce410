/*
 * Stand-in for the maker's task engine: runs each scheduled task on its period in a thread pool. The
 * schedules are a data file (a JSON array of {name, task_class, delay_seconds, period_seconds,
 * user_object}) read at start; a schedule added at run time joins them.
 */
package com.adventnet.taskengine;

import java.io.IOException;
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
		Runnable run = () -> runTask(name, taskClass, userObject);
		ScheduledFuture<?> future = periodSeconds > 0 ? pool.scheduleAtFixedRate(run, delaySeconds, periodSeconds, TimeUnit.SECONDS)
				: pool.schedule(run, delaySeconds, TimeUnit.SECONDS);
		ScheduledFuture<?> old = schedules.put(name, future);
		if (old != null) {
			old.cancel(false);
		}
		LOGGER.log(Level.INFO, "Scheduled {0}: {1} after {2}s, every {3}s", new Object[] { name, taskClass, delaySeconds, periodSeconds });
	}

	private static void runTask(String name, String taskClass, Object userObject) {
		try {
			Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
			task.executeTask(new TaskContext(userObject));
		} catch (Exception | LinkageError e) {
			LOGGER.log(Level.SEVERE, "Schedule " + name + " failed", e);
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
