/*
 * A content-type function that gives null for every item.
 */
package com.dalbelor.cloud.ui

val NoContentType: (Any?) -> Any? = { null }
