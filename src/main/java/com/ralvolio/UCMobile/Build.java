/*
 * Holds a single string constant, CYEARS, for the rest of the package.
 */
package com.ralvolio.UCMobile;

final class Build
{
    public static final String CYEARS = "2020";
}
