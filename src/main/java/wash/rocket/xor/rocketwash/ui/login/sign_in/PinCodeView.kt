/*
 * An edit text whose getCode returns its text trimmed, or an empty string when there is no text.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PinCodeView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun getCode(): String = text?.toString()?.trim().orEmpty()
}
