package com.zalroria.newtasks

/**
 * One row of the Categories table: its name as first spelled, and whether its task bodies are hidden.
 */
data class CategoryRecord(val name: String, val locked: Boolean)
