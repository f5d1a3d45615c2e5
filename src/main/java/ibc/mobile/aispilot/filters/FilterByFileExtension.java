package ibc.mobile.aispilot.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders (so a picker can browse them) and files whose name ends with the extension, in any case.
 */
public class FilterByFileExtension implements FileFilter {
	private final String extension;

	public FilterByFileExtension(String extension) {
		this.extension = extension.toLowerCase();
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
	}
}
