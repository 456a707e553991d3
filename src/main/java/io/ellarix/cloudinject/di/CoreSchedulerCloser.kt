/*
 * Closes the given scheduler and ignores a null one.
 */
package io.ellarix.cloudinject.di

import io.ellarix.cloudinject.core.CoreScheduler

internal object CoreSchedulerCloser : (CoreScheduler?) -> Unit {
  override fun invoke(scheduler: CoreScheduler?) {
    scheduler?.close()
  }
}
