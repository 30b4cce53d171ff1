// Stand-in replacement for javasqlite's jsqlite.Stmt; it hands on to a sqlite-jdbc (org.xerial)
// PreparedStatement. Only the members the app calls are here. Parameters and columns are
// numbered as in SQLite: parameters from 1 (matching ?1, ?2 ...), columns from 0.
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Stmt {

	private final PreparedStatement statement;

	/** Rows of the running query; null when no query is in progress. */
	private ResultSet rows;

	Stmt(PreparedStatement statement) {
		this.statement = statement;
	}

	/**
	 * Returns true while a row is available. A statement without result columns is executed and
	 * returns false. Stepping again after false runs the statement anew, with the same bindings.
	 */
	public boolean step() throws Exception {
		try {
			if (rows == null) {
				if (!statement.execute()) {
					return false;
				}
				rows = statement.getResultSet();
			}
			if (rows.next()) {
				return true;
			}
			endRows();
			return false;
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	/** Ends a running query; bindings are kept. */
	public void reset() throws Exception {
		try {
			endRows();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	public void clear_bindings() throws Exception {
		try {
			statement.clearParameters();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	public void bind(int index, String value) throws Exception {
		set(index, value);
	}

	public void bind(int index, int value) throws Exception {
		set(index, value);
	}

	public void bind(int index, long value) throws Exception {
		set(index, value);
	}

	/** Also takes the app's float arguments, widened to double. */
	public void bind(int index, double value) throws Exception {
		set(index, value);
	}

	public String column_string(int column) throws Exception {
		try {
			return currentRows().getString(column + 1);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	public int column_int(int column) throws Exception {
		try {
			return currentRows().getInt(column + 1);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	public double column_double(int column) throws Exception {
		try {
			return currentRows().getDouble(column + 1);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	public void close() throws Exception {
		try {
			endRows();
			statement.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	private void set(int index, Object value) throws Exception {
		try {
			statement.setObject(index, value);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	private ResultSet currentRows() throws Exception {
		if (rows == null) {
			throw new Exception("no row available");
		}
		return rows;
	}

	private void endRows() throws SQLException {
		if (rows != null) {
			ResultSet done = rows;
			rows = null;
			done.close();
		}
	}
}
