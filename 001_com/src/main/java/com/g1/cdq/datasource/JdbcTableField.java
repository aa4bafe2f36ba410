/*
 * A JdbcField that also records the key of the table it belongs to; buildQueryStatement uses that
 * key to find the field's table and alias.
 */
package com.g1.cdq.datasource;

import com.pb.spectrum.iosdk.datasource.jdbc.JdbcField;

/**
 * Represents field details in a single JDBC table.
 *
 */
public class JdbcTableField extends JdbcField {

	private String tableName;

	public JdbcTableField() {
		super();
	}

	public JdbcTableField(String tableName, String name, String type, String jdbcName, int width, boolean primaryKey,
			boolean supported, boolean required) {

		super(name, type, jdbcName, width, primaryKey, supported, required);
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public String toString() {
		// Prints as tableName.jdbcName, for example "a.ID", and a null table name prints as
		// "null".
		return "" + tableName + '.' + getJdbcName();
	}
}
