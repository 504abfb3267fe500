package com.cyvonia.help_set;

import java.io.File;

public class GetMimetype {

	/** Extension and MIME type of each file type that Main lists. */
	private static final String[][] MIME_MapTable = { { "mp4", "video/mp4" },
			{ "flv", "video/x-flv" }, { "avi", "video/x-msvideo" },
			{ "mp3", "audio/mpeg" }, { "3gp", "video/3gpp" },
			{ "wma", "audio/x-ms-wma" }, { "mpg", "video/mpeg" },
			{ "vob", "video/mpeg" }, { "mov", "video/quicktime" } };

	/** The MIME type of the file's extension, in any case; the wildcard type for any other. */
	public String getMIMEType(File file) {
		String fName = file.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1).toLowerCase();
		for (String[] pair : MIME_MapTable) {
			if (end.equals(pair[0])) {
				return pair[1];
			}
		}
		return "*/*";
	}
}
