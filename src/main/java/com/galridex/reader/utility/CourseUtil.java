/*
 * Declares an empty utility class with no fields or methods.
 */
package com.galridex.reader.utility;

public class CourseUtil
{
}
