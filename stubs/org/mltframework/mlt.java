// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// the global functions of the C library (log level, environment).
package org.mltframework;

import java.util.HashMap;
import java.util.Map;

public class mlt {
	static int sLogLevel;
	static final Map<String, String> sEnvironment = new HashMap<String, String>();

	public static void mlt_log_set_level(int level) {
		sLogLevel = level;
	}

	public static int mlt_environment_set(String name, String value) {
		sEnvironment.put(name, value);
		return 0;
	}
}
