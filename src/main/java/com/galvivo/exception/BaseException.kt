/*
 * A message-only exception, thrown by the API client on HTTP or result-code failures.
 */
package com.galvivo.exception

class BaseException(message: String?) : Exception(message)
