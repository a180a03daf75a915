/*
 * Thrown by RocketWashClient's interceptor for errors of type pin_code.
 */
package me.rocketwash.client.data.exceptions

import java.io.IOException

class PinCodeException(message: String) : IOException(message)
