package com.calvodex.servicedesk.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Imports from .xls sheets: the headers of a sheet, the fields of an import (by their message
 * keys) and the headers last mapped to them (ImportHeaderMap), and sheets of the rows that failed.
 */
public class XLSImportUtil {

	private static final XLSImportUtil INSTANCE = new XLSImportUtil();
	private static final Map<String, List<String>> FIELDS = Map.of("ImportCIRelationships",
			List.of("ae.cmdb.importcirelationships.ci1", "ae.cmdb.admin.relationship.type", "ae.cmdb.importcirelationships.ci2"));

	public static XLSImportUtil getInstance() {
		return INSTANCE;
	}

	/** The non-empty texts of the sheet's first row; null where there is no sheet. */
	public ArrayList getXLSHeaders(Sheet sheet) {
		if (sheet == null) {
			return null;
		}
		ArrayList<String> headers = new ArrayList<>();
		for (Cell cell : sheet.getRows() == 0 ? new Cell[0] : sheet.getRow(0)) {
			if (!cell.getContents().trim().isEmpty()) {
				headers.add(cell.getContents().trim());
			}
		}
		return headers;
	}

	/** The import's fields, each with the header last mapped to it ("" where none). */
	public LinkedHashMap getFieldHeaderMap(String module) throws Exception {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		DataObject saved = DataAccessUtil.getInstance().get("ImportHeaderMap", new Criteria(Column.getColumn("ImportHeaderMap", "MODULE"), module, QueryConstants.EQUAL));
		for (String field : FIELDS.getOrDefault(module, List.of())) {
			Row row = saved.getRow("ImportHeaderMap", new Criteria(Column.getColumn("ImportHeaderMap", "FIELD"), field, QueryConstants.EQUAL));
			map.put(field, row == null || row.get("HEADER") == null ? "" : row.getString("HEADER"));
		}
		return map;
	}

	/**
	 * The fields with their names and the header each maps to: the one mapped last where the sheet
	 * has it, else the header that reads as the field's name, else ""; and the sheet's headers.
	 */
	public String getFieldHeaderMapAsJSON(LinkedHashMap map, ArrayList headers) {
		JSONArray fields = new JSONArray();
		for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> field = it.next();
			String name = SDResourceBundle.getI18nMsg(field.getKey());
			String header = headers.contains(field.getValue()) ? field.getValue() : "";
			for (Object h : headers) {
				if (header.isEmpty() && h.toString().equalsIgnoreCase(name)) {
					header = h.toString();
				}
			}
			fields.put(new JSONObject().put("field", field.getKey()).put("display_name", name).put("header", header));
		}
		return new JSONObject().put("fields", fields).put("headers", new JSONArray(headers)).toString();
	}

	/** Keeps the headers mapped to the import's fields for its next run. */
	public void saveHeaders(String module, HashMap fieldHeaderMap) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ImportHeaderMap", "MODULE"), module, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (Object field : fieldHeaderMap.keySet()) {
			Row row = new Row("ImportHeaderMap");
			row.set("MODULE", module);
			row.set("FIELD", field.toString());
			row.set("HEADER", String.valueOf(fieldHeaderMap.get(field)));
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	/** A new sheet at the path with the headers as its first row. */
	public void writeHeadersToXls(String path, ArrayList headers) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet("Sheet1", 0);
		for (int i = 0; i < headers.size(); i++) {
			sheet.addCell(new Label(i, 0, String.valueOf(headers.get(i))));
		}
		workbook.write();
		workbook.close();
	}

	/** Adds the rows (lists of texts) after the last row of the sheet at the path. */
	public void writeRowsToXls(String path, List<List> rows) throws Exception {
		File file = new File(path);
		Workbook existing = Workbook.getWorkbook(file);
		File copy = new File(path + ".tmp");
		WritableWorkbook workbook = Workbook.createWorkbook(copy, existing);
		WritableSheet sheet = workbook.getSheet(0);
		int next = sheet.getRows();
		for (List row : rows) {
			for (int i = 0; i < row.size(); i++) {
				sheet.addCell(new Label(i, next, String.valueOf(row.get(i))));
			}
			next++;
		}
		workbook.write();
		workbook.close();
		existing.close();
		java.nio.file.Files.move(copy.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
