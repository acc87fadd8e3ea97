/*
 * Holds a reason entry as a numeric id paired with its text.
 */
package com.bramezo.portal

data class Reason (
    val id: Int,
    val reason: String
)
