/*
 * Copies the bundled notify32.dll resource into a temporary file, marks it for deletion at exit,
 * and loads it with System.load so the native SHChangeNotify method can bind to it. Any failure is
 * logged as a warning and the constructor returns normally.
 */
package com.st.microxplorer.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Logger;

class Shell32 {
	private final static Logger LOGGER = Logger.getLogger(Shell32.class.getName());
	Shell32()  {
		try {
			File out = File.createTempFile("notify", ".dll");
			out.deleteOnExit();
			try (FileOutputStream os = new FileOutputStream(out)) {
				if (out != null) {
					// Resolved relative to this class's package.
					InputStream is = getClass().getResourceAsStream("notify32.dll");
					byte[] buf = new byte[4096];
					int nbread;
					while ((nbread = is.read(buf)) > 0) {
						os.write(buf, 0, nbread);
					}
					is.close();
					// Closed before loading: Windows refuses to load a library still open for writing.
					os.close();
					out.setExecutable(true);
					out.setReadable(true);
					System.load(out.getAbsolutePath());
				}
	
			}
	
		} catch (Exception e) {
			LOGGER.warning("Can't load notify library");
		}
	}

	/**
	 * Bound to the library loaded by the constructor; calling it without a successful load fails
	 * at run time.
	 */
	public static native int SHChangeNotify();
}
