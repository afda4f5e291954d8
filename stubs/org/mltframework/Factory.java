// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// initialises the framework from its module folder.
package org.mltframework;

public class Factory {
	public static Repository init(String directory) {
		return new Repository();
	}
}
