package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sample entries: the records of sample_entries.json, added in its order and removed in the
 * reverse one. GlobalConfig SAMPLE_DATA (category SAMPLE_ENTRIES) tells whether they are loaded.
 */
public class SampleEntriesUtil {

	private static final Logger LOGGER = Logger.getLogger(SampleEntriesUtil.class.getName());
	private static final SampleEntriesUtil INSTANCE = new SampleEntriesUtil();
	private final AtomicBoolean running = new AtomicBoolean();

	public static SampleEntriesUtil getInstance() {
		return INSTANCE;
	}

	/** Whether a load or removal of the sample entries runs now. */
	public boolean getSampleSchedulerStatus() {
		return running.get();
	}

	/** Adds the sample records as the user; {status: SUCCESS}, or FAILED with the failed_entities' names. */
	public JSONObject addSampleData(Long userId) throws Exception {
		running.set(true);
		try {
			JSONArray failed = new JSONArray();
			JSONArray entries = entries();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				APIRequest added = SDPAPIUtil.invokeAddAPI(entry.getString("entity"), null, entry.getJSONObject("record"), userId, false, false, false,
						false, null, false, false);
				if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
					failed.put(entry.getString("entity"));
				}
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "true");
			return failed.isEmpty() ? new JSONObject().put("status", "SUCCESS")
					: new JSONObject().put("status", "FAILED").put("failed_entities", failed.join(",").replace("\"", ""));
		} finally {
			running.set(false);
		}
	}

	/** Deletes, as the user, the records of the entities that bear the sample records' names, and marks the samples removed. */
	public void deleteSampleEntriesData(Long userId) throws Exception {
		running.set(true);
		try {
			JSONArray entries = entries();
			for (int i = entries.length() - 1; i >= 0; i--) {
				JSONObject entry = entries.getJSONObject(i);
				JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria",
						new JSONObject().put("field", "name").put("condition", "is").put("value", entry.getJSONObject("record").getString("name")));
				JSONArray records = SDPAPIUtil.getJSONArrayForEntity(entry.getString("entity"), listInfo, null, false, false);
				Long[] ids = new Long[records.length()];
				for (int r = 0; r < ids.length; r++) {
					ids[r] = records.getJSONObject(r).getLong("id");
				}
				if (ids.length > 0) {
					SDPAPIUtil.invokeBulkDelete(entry.getString("entity"), ids, null, userId, false, false, false, null, false);
				}
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "false");
		} finally {
			running.set(false);
		}
	}

	private static JSONArray entries() throws Exception {
		try (InputStream in = SampleEntriesUtil.class.getResourceAsStream("/sample_entries.json")) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The job of the program's common actions that the job queue runs: the sample entries' load (ADD) or removal (DELETE). */
	public static class CommonActionsJob implements Task {

		@Override
		public void executeTask(TaskContext context) {
			JSONObject input = (JSONObject) context.getUserObject();
			try {
				if ("SAMPLE_ENTRIES".equals(input.optString("action")) && "ADD".equals(input.optString("operation"))) {
					getInstance().addSampleData(input.getLong("user_id"));
				} else if ("SAMPLE_ENTRIES".equals(input.optString("action")) && "DELETE".equals(input.optString("operation"))) {
					getInstance().deleteSampleEntriesData(input.getLong("user_id"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The job " + input + " failed", e);
			}
		}

		@Override
		public void stopTask() {
		}
	}
}
