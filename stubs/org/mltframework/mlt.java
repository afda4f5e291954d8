// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// the global functions of the C library (log level, environment), which set nothing here.
package org.mltframework;

public class mlt {
	public static void mlt_log_set_level(int level) {
	}

	public static int mlt_environment_set(String name, String value) {
		return 0;
	}
}
