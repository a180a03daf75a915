/*
 * Serializable notification content, so it can be put in an Intent extra.
 */
package wash.rocket.xor.rocketwash.model

import java.io.Serializable

data class NotificationData(
    val title: String?,
    val message: String?,
    val imageBase64: String?
) : Serializable
