package com.calvodex.servicedesk;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.calvodex.servicedesk.servlet.StartupListener;

/** The program's database, opened in memory once for all tests, and plain SQL on it. */
public final class TestDatabase {

	private static boolean open;

	private TestDatabase() {
	}

	public static synchronized void open() throws SQLException {
		if (!open) {
			StartupListener.openDatabase("jdbc:h2:mem:test");
			open = true;
		}
	}

	public static void sql(String... statements) throws SQLException {
		open();
		try (Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
