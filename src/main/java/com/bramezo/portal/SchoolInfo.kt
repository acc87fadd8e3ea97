/*
 * Holds school instance details: id, custom name, enabled flag and expiry.
 */
package com.bramezo.portal

data class SchoolInfo (
    val instance_id: String,
    val custom_name: String,
    val enabled: String,
    val expiry_date: String
)
