/*
 * Holds a path and an integer rotation in degrees as one immutable value.
 */
package com.dalbelor.cloud.data

data class PhotoOrientationUpdate(val path: String, val degrees: Int)
