/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.rensabex.celebrity;

public class PicassoTarget {
}
