package com.calvodex.sdpod.v3api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Notes of a module's records: the users they mention, and their attachments.
 */
public class NotesAPIUtil {

	private static final NotesAPIUtil INSTANCE = new NotesAPIUtil();
	/** A mention: @{user id}. */
	private static final Pattern MENTION = Pattern.compile("@\\{(\\d+)\\}");

	public static NotesAPIUtil getInstance(String module) {
		return INSTANCE;
	}

	/** The text with each mention of a user (@{id}) shown as @name; a mention of no user is dropped. */
	public Object parseAndValidateUserMentions(String text) throws Exception {
		Matcher m = MENTION.matcher(text);
		StringBuilder parsed = new StringBuilder();
		while (m.find()) {
			org.json.JSONObject user = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(m.group(1)));
			m.appendReplacement(parsed, user == null ? "" : Matcher.quoteReplacement("@" + user.optString("name")));
		}
		return m.appendTail(parsed).toString();
	}

	/** The note's attachments: an empty list where it has none. */
	public void transformAttachments(NotesBean note) {
		if (note.getAttachments() == null) {
			note.setAttachments(new JSONArray());
		}
	}
}
