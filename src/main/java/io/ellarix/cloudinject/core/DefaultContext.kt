/*
 * Holds a single global, nullable CloudInjectCoreSDK reference, initially null.
 */
package io.ellarix.cloudinject.core

import io.ellarix.cloudinject.CloudInjectCoreSDK

internal object DefaultContext {

    var instance: CloudInjectCoreSDK? = null
}
