/*
 * The one failure type of GeminiClient: it carries a message that is shown to the user as it is.
 */
package com.bravotor.bololikho

class GeminiException(val userMessage: String) : Exception(userMessage)
