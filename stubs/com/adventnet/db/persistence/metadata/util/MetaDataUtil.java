/* Stand-in for the maker's metadata: table definitions read from the database's own metadata. */
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

public final class MetaDataUtil {

	private static final Map<String, Optional<TableDefinition>> DEFINITIONS = new ConcurrentHashMap<>();

	private MetaDataUtil() {
	}

	/** The table's definition, or null where the database has no such table (or none is open). */
	public static TableDefinition getTableDefinitionByName(String tableName) {
		if (!RelationalAPI.getInstance().isOpen()) {
			return null;
		}
		return DEFINITIONS.computeIfAbsent(tableName, MetaDataUtil::read).orElse(null);
	}

	/** Forgets what was read, for a newly opened database. */
	public static void clear() {
		DEFINITIONS.clear();
	}

	private static Optional<TableDefinition> read(String tableName) {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			List<String> columns = new ArrayList<>();
			Map<String, String> generated = new LinkedHashMap<>();
			try (ResultSet rs = md.getColumns(null, "PUBLIC", tableName, null)) {
				while (rs.next()) {
					if (tableName.equals(rs.getString("TABLE_NAME"))) {
						String column = rs.getString("COLUMN_NAME");
						columns.add(column);
						String def = rs.getString("COLUMN_DEF");
						if (def != null && def.toUpperCase().startsWith("NEXT VALUE FOR")) {
							generated.put(column, def);
						}
					}
				}
			}
			if (columns.isEmpty()) {
				return Optional.empty();
			}
			Map<Integer, String> pk = new TreeMap<>();
			try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", tableName)) {
				while (rs.next()) {
					pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			Map<String, String[]> fkTables = new LinkedHashMap<>();
			Map<String, List<String>[]> fkColumns = new LinkedHashMap<>();
			try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", tableName)) {
				while (rs.next()) {
					String name = rs.getString("FK_NAME");
					fkTables.put(name, new String[] { rs.getString("PKTABLE_NAME") });
					@SuppressWarnings("unchecked")
					List<String>[] cols = fkColumns.computeIfAbsent(name, k -> new List[] { new ArrayList<>(), new ArrayList<>() });
					cols[0].add(rs.getString("FKCOLUMN_NAME"));
					cols[1].add(rs.getString("PKCOLUMN_NAME"));
				}
			}
			List<TableDefinition.ForeignKey> fks = new ArrayList<>();
			fkTables.forEach((name, table) -> fks.add(new TableDefinition.ForeignKey(table[0], fkColumns.get(name)[0], fkColumns.get(name)[1])));
			return Optional.of(new TableDefinition(tableName, columns, new PrimaryKeyDefinition(new ArrayList<>(pk.values())), generated, fks));
		} catch (SQLException e) {
			throw new IllegalStateException("Reading the definition of " + tableName, e);
		}
	}
}
