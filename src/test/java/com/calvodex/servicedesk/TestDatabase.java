package com.calvodex.servicedesk;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.servlet.StartupListener;

/** The program's database, opened in memory once for all tests, and plain SQL on it. */
public final class TestDatabase {

	private static JdbcConnectionPool pool;

	private TestDatabase() {
	}

	/** Opens the database once, and points the engine at it again where another test opened one. */
	public static synchronized void open() throws SQLException {
		if (pool == null) {
			pool = StartupListener.openDatabase("jdbc:h2:mem:test");
		} else if (RelationalAPI.getInstance().getDataSource() != pool) {
			RelationalAPI.getInstance().setDataSource(pool);
		}
	}

	public static void sql(String... statements) throws SQLException {
		open();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** The first column of the rows the query gives, as text. */
	public static java.util.List<String> column(String query) throws SQLException {
		open();
		java.util.List<String> values = new java.util.ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** Waits until the task engine's one-time schedules whose names begin with the prefix have run to their end. */
	public static void awaitTasks(String prefix) throws InterruptedException {
		for (int i = 0; i < 200 && Scheduler.getInstance().isPending(prefix); i++) {
			Thread.sleep(50);
		}
		if (Scheduler.getInstance().isPending(prefix)) {
			throw new AssertionError("The tasks " + prefix + "* did not end");
		}
	}

	/** Deletes the assets, products and product types the tests add, with what refers to them (bookings, loans, purchase items). */
	public static void clearAssets() throws Exception {
		// a booking's mail task of an earlier test may still be writing its history
		awaitTasks("AssetBookingNotification-");
		clearAssetRows();
	}

	private static void clearAssetRows() throws SQLException {
		sql("DELETE FROM \"LoanedAsset\"", "DELETE FROM \"AssetLoan\"", "DELETE FROM \"BookedAsset\"", "DELETE FROM \"BookingItem\"",
				"DELETE FROM \"AssetBookingHistoryDiff\"", "DELETE FROM \"AssetBookingHistory\"", "DELETE FROM \"AssetBooking\"",
				"DELETE FROM \"AssetBookingField\"", "DELETE FROM \"PurchaseOrderItem\"", "DELETE FROM \"PurchaseRequestItem\"", "DELETE FROM \"Resources\"",
				"DELETE FROM \"CI\"", "DELETE FROM \"ComponentDefinition\"", "DELETE FROM \"ComponentType\" WHERE \"COMPONENTTYPEID\" NOT IN (SELECT \"COMPONENTTYPEID\" FROM \"InternalComponentType\")");
	}
}
