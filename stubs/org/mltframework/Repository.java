// Stand-in for the MLT multimedia framework's Java binding (org.mltframework, native SWIG wrapper):
// the repository of services that Factory.init returns (a type only here).
package org.mltframework;

public class Repository {
}
