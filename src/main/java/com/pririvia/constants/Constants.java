/*
 * Declares an empty constants class with no fields or methods.
 */
package com.pririvia.constants;

public class Constants {
}
