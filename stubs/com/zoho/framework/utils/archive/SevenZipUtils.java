/* Stand-in for the maker's archive utility: a zip unpacked with the JDK's zip support. */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SevenZipUtils {

	/** Unpacks the zip into the folder; an entry that would land outside the folder is refused. The last two arguments are not used. */
	public static void unZip(File zip, File folder, Object unused1, Object unused2) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		try (ZipFile file = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("Entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(file.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
