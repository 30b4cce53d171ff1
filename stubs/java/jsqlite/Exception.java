// Stand-in replacement for javasqlite's jsqlite.Exception; the jsqlite stand-ins hand on to
// sqlite-jdbc (org.xerial) and report its SQLExceptions as this type.
package jsqlite;

public class Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	public Exception(String message) {
		super(message);
	}
}
