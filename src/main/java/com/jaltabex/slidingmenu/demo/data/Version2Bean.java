/*
 * Declares an empty class with no fields or methods.
 */
package com.jaltabex.slidingmenu.demo.data;

@SuppressWarnings("all")
public class Version2Bean {
}
