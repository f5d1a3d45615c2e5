/*
 * Adds to FileFilter a message explaining why accept rejected a file.
 */
package ibc.mobile.aispilot.filters;

import java.io.FileFilter;

public interface ValidFileFilter extends FileFilter{

	public String getErrorMsg();
}
