/*
 * Holds one menu entry as plain strings, with data-class equality and copy.
 */
package com.ixbenix.flagmile.ui

data class MenuItem(val key: String, val title: String, val subtitle: String, val icon: String)
