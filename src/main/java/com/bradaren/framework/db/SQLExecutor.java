package com.bradaren.framework.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one prepared statement; parameters are bound in order. SQLExecutorProxy closes it after
 * each execute method when autoClose is on, so query rows are read fully first.
 */
public class SQLExecutor {
	private PreparedStatement preparedStatement;

	public SQLExecutor(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	public PreparedStatement getPreparedStatement() {
		return preparedStatement;
	}

	public void close() throws SQLException {
		preparedStatement.close();
	}

	/**
	 * One map a row, keyed by column label.
	 */
	public List<Map<String, Object>> executeQuery(Object... params) throws SQLException {
		bind(params);
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		ResultSet rs = preparedStatement.executeQuery();
		try {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				ret.add(row);
			}
		} finally {
			rs.close();
		}
		return ret;
	}

	public int executeUpdate(Object... params) throws SQLException {
		bind(params);
		return preparedStatement.executeUpdate();
	}

	private void bind(Object... params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			preparedStatement.setObject(i + 1, params[i]);
		}
	}
}
