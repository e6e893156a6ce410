package com.calvodex.servicedesk.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout of a custom module as its JSON holds it ({name, sections: [{name, referrer, fields:
 * [{name, primary_field, ...}]}]}). Its sections and fields are views of that JSON: a change to
 * them (a field removed, a section renamed, the primary flag cleared) is a change to the JSON.
 */
public class Layout {

	private final JSONObject json;

	private Layout(JSONObject json) {
		this.json = json;
	}

	public static Layout parse(JSONObject layout) {
		return new Layout(layout);
	}

	public List<LayoutSection> getSections() {
		List<LayoutSection> sections = new ArrayList<>();
		JSONArray array = json.optJSONArray("sections", new JSONArray());
		for (int i = 0; i < array.length(); i++) {
			sections.add(new LayoutSection(array.getJSONObject(i)));
		}
		return sections;
	}

	/** The fields of all sections, in order. */
	public List<LayoutField> getFields() {
		return new AbstractList<LayoutField>() {
			@Override
			public LayoutField get(int index) {
				int[] at = locate(index);
				return new LayoutField(fields(at[0]).getJSONObject(at[1]));
			}

			@Override
			public LayoutField remove(int index) {
				int[] at = locate(index);
				return new LayoutField((JSONObject) fields(at[0]).remove(at[1]));
			}

			@Override
			public int size() {
				int size = 0;
				for (int s = 0; s < json.optJSONArray("sections", new JSONArray()).length(); s++) {
					size += fields(s).length();
				}
				return size;
			}
		};
	}

	private JSONArray fields(int section) {
		return json.getJSONArray("sections").getJSONObject(section).optJSONArray("fields", new JSONArray());
	}

	/** The section and the place in it of the field at the index. */
	private int[] locate(int index) {
		for (int s = 0, left = index; s < json.optJSONArray("sections", new JSONArray()).length(); s++) {
			if (left < fields(s).length()) {
				return new int[] { s, left };
			}
			left -= fields(s).length();
		}
		throw new IndexOutOfBoundsException("field " + index);
	}
}
