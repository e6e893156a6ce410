package com.calvodex.servicedesk.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads .xls sheets (jxl): the first sheet of a workbook, its rows as the texts of their cells,
 * and a row by the headers of its columns.
 */
public class XLSParser {

	public Sheet getSheet(InputStream in) throws Exception {
		return Workbook.getWorkbook(in).getSheet(0);
	}

	public int getCurrentSheetRowCount(Sheet sheet) {
		return sheet.getRows();
	}

	/** The texts of the row's cells (trimmed), in column order. */
	public ArrayList getRowFromSheet(Sheet sheet, int row) {
		ArrayList<String> cells = new ArrayList<>();
		for (Cell cell : sheet.getRow(row)) {
			cells.add(cell.getContents().trim());
		}
		return cells;
	}

	/** The row's texts by the header of their column; a column the row lacks is "". */
	public HashMap getRowFromSheet(ArrayList row, ArrayList headers) {
		HashMap<Object, Object> data = new HashMap<>();
		for (int i = 0; i < headers.size(); i++) {
			data.put(headers.get(i), i < row.size() ? row.get(i) : "");
		}
		return data;
	}
}
