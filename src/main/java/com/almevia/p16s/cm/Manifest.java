/*
 * Holds one constant permission name, built by joining two string literals.
 */
package com.almevia.p16s.cm;

public final class Manifest {
	public static final class permission {
		public static final String cm = "getui.permission.GetuiService."
				+ "com.almevia.p16s.cm";
	}
}
