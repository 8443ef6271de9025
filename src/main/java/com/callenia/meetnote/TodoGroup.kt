/*
 * Private titled list of to-dos, with danger defaulting to false.
 */
package com.callenia.meetnote

internal data class TodoGroup(val title: String, val items: List<Todo>, val danger: Boolean = false)
