/*
 * Coroutine dispatcher aliases and log helpers tagged with the receiver's simple class name, which
 * is empty for anonymous classes.
 */
package wash.rocket.xor.rocketwash.extentions

import android.util.Log
import kotlinx.coroutines.Dispatchers

val uiContext = Dispatchers.Main
val ioContext = Dispatchers.IO
val netContext = Dispatchers.IO

fun Any.tag(): String = javaClass.simpleName

fun Any.log_e(msg: String) {
    Log.e(tag(), msg)
}

fun log(any: Any, msg: String) {
    Log.d(any.tag(), msg)
}
