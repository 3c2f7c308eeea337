/*
 * Hands straight off to the view model's up(), with no checks of its own.
 */
package com.dalbelor.cloud.ui

import com.dalbelor.cloud.MainViewModel

internal fun UpAction(vm: MainViewModel) { vm.up() }
