/*
 * Holds the custom permission name ACCOUNTLIMIT as a string constant.
 */
package com.dalnodex.callcard;

public final class Manifest {
    public static final class permission {
        public static final String ACCOUNTLIMIT="com.rallanex.callcard.ACCOUNTLIMIT";
    }
}
