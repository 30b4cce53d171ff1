// Stand-in replacement for javasqlite's jsqlite.Database; it hands on to sqlite-jdbc (org.xerial)
// and loads mod_spatialite on each open. Only the members the app calls are here.
package jsqlite;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class Database {

	private static final int OPEN_READONLY = 0x1;
	private static final int OPEN_CREATE = 0x4;

	private Connection connection;

	/**
	 * Opens the file with sqlite3_open_v2 style flags: 32769 is read-only, 32770 read-write.
	 * The file is created only when the create bit (4) is set. The connection stays in
	 * autocommit mode, so explicit "begin ... commit" statements manage transactions.
	 */
	public void open(String path, int flags) throws Exception {
		close();
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly((flags & OPEN_READONLY) != 0);
		if ((flags & OPEN_CREATE) == 0) {
			config.resetOpenMode(SQLiteOpenMode.CREATE);
		}
		config.enableLoadExtension(true);
		try {
			connection = config.createConnection("jdbc:sqlite:" + path);
			try (Statement load = connection.createStatement()) {
				load.execute("select load_extension('mod_spatialite')");
			}
		} catch (SQLException ex) {
			close();
			throw new Exception(ex.getMessage());
		}
	}

	public Stmt prepare(String sql) throws Exception {
		if (connection == null) {
			throw new Exception("database not open");
		}
		try {
			return new Stmt(connection.prepareStatement(sql));
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		}
	}

	/** Closing a database that is not open does nothing. */
	public void close() throws Exception {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage());
		} finally {
			connection = null;
		}
	}
}
