/*
 * Hands content objects to the screen an intent starts: the object rides in the intent under the
 * given key.
 */
package com.sollario.reader_sdk.component.courier

import android.content.Intent
import java.io.Serializable

class PSCourierManager {
    fun passObjectViaIntent(intent: Intent, obj: Serializable?, key: String) {
        intent.putExtra(key, obj)
    }
}
