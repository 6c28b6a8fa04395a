package com.st.microxplorer.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class Version {
	
	/**
	 * Only static helpers; the constructor throws so the class is never instantiated.
	 */
	private Version() {
		throw new AssertionError();
	}
	
	/**
	 * Get the version of the given jar file.
	 * @param jarFile the name of the jar file.
	 * @return the version of the jar file.
	 */
	public static String getVersion(String jarFile) {
		
		String versionNumber;
		
		// Try with the jar version.
		try {
			URL[] urls = { new File(jarFile).toURI().toURL() };
			try (URLClassLoader cl = new URLClassLoader(urls)) {
				// A missing resource makes load throw, which falls through to the development
				// fallback.
				InputStream inputStream = cl.getResourceAsStream("META-INF/maven/com.st.microxplorer/mcu/pom.properties");
				Properties props = new Properties();
				props.load(inputStream);
				
				versionNumber = props.getProperty("version");
				// Drops a release-candidate suffix, e.g. 1.2.0-RC3 becomes 1.2.0.
				int rcPosition = versionNumber.lastIndexOf("-RC");

				if (rcPosition != -1) {
					versionNumber = versionNumber.substring(0, rcPosition);
				}
			}
		} catch (Exception e) {
			// We are in development environment.
			// Try with the pom.
			try (InputStream inputStream = new FileInputStream("target/maven-archiver/pom.properties")) {
				Properties props = new Properties();
				props.load(inputStream);
				
				versionNumber = props.getProperty("version");
				int rcPosition = versionNumber.lastIndexOf("-RC");
				
				if (rcPosition != -1) {
					versionNumber = versionNumber.substring(0, rcPosition);
				}
			} catch (Exception e1) {
				// Returned when neither source can be read.
				versionNumber = "0.0.0";
			}
		}
		
		return versionNumber;
		
	}

}
