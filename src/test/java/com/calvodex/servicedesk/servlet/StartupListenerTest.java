/*
 * Opens a fresh in-memory H2 database through StartupListener.openDatabase and checks that the
 * tables it creates match the quoted names after each CREATE TABLE or CREATE VIEW in /schema.sql.
 * Both sides are collected into sorted sets, so the order of creation does not matter.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;

class StartupListenerTest {

	@Test
	void openingANewDatabaseCreatesTheTablesOfTheSchemaFile() throws Exception {
		Set<String> expected = new TreeSet<>();
		try (InputStream in = getClass().getResourceAsStream("/schema.sql")) {
			// Only double-quoted names made of word characters are matched, so an unquoted name or
			// one following IF NOT EXISTS would not be expected.
			Matcher m = Pattern.compile("CREATE (?:TABLE|VIEW) \"(\\w+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) {
				expected.add(m.group(1));
			}
		}
		// A named in-memory URL gives this test its own database, separate from the shared test
		// database.
		JdbcConnectionPool pool = StartupListener.openDatabase("jdbc:h2:mem:startup");
		Set<String> actual = new TreeSet<>();
		try (Connection con = pool.getConnection()) {
			ResultSet rs = con.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
			while (rs.next()) {
				actual.add(rs.getString(1));
			}
		}
		assertEquals(expected, actual);
	}
}
