/*
 * Declares one custom permission name as a string constant for code.
 */
package com.renratia.tocaoffice;

public final class Manifest {

    public static final class permission {
	  	public static final String LIFE_WORLD_CONNECTIVITY = "com.renratia.LIFE_WORLD_CONNECTIVITY";
	}
}
