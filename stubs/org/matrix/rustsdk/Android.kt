// Stands in for the Matrix Rust SDK's Android glue (org.matrix.rustsdk.Android), which hands the
// application context to the library; clients can be built only after it ran.
package org.matrix.rustsdk

import android.content.Context

object Android {
    @Volatile
    internal var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
