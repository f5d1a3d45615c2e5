package ibc.mobile.aispilot.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders (so a picker can browse them) and files whose name ends with any of the extensions.
 */
public class FilterByFileExtensions implements FileFilter {
	private final FilterByFileExtension[] filters;

	public FilterByFileExtensions(String[] extensions) {
		filters = new FilterByFileExtension[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			filters[i] = new FilterByFileExtension(extensions[i]);
		}
	}

	@Override
	public boolean accept(File file) {
		for (FilterByFileExtension filter : filters) {
			if (filter.accept(file)) {
				return true;
			}
		}
		return false;
	}
}
