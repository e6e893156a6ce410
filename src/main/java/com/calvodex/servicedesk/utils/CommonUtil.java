package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files of the server.
 */
public class CommonUtil {

	private static final CommonUtil INSTANCE = new CommonUtil();

	public static CommonUtil getInstance() {
		return INSTANCE;
	}

	/** Deletes the file, or the directory where it is empty; whether it is gone. */
	public boolean deleteFile(String path) {
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/** Writes the text to the file, making its directory where there is none. */
	public void writeFile(String path, String content, String directory) throws IOException {
		new File(directory).mkdirs();
		Files.writeString(new File(path).toPath(), content, StandardCharsets.UTF_8);
	}
}
