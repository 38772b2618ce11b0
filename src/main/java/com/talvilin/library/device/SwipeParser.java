/*
 * Declares an empty class in the device package.
 */
package com.talvilin.library.device;

public class SwipeParser
{

}
