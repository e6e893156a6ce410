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
	/**
	 * Whether the file names a script's executor file: a text file (.txt) with no spaces in its
	 * name, in integration/custom_scripts/executor_files under the server home.
	 */
	public boolean isValidExecutorFile(String fileName) {
		return fileName != null && fileName.matches("[^\\s/\\\\]+\\.txt")
				&& new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir()
						+ "integration/custom_scripts/executor_files/" + fileName).isFile();
	}

	/** The JSON object of the file. */
	public org.json.JSONObject readJSONFile(String path) throws IOException {
		return new org.json.JSONObject(new String(Files.readAllBytes(java.nio.file.Paths.get(path)), StandardCharsets.UTF_8));
	}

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
