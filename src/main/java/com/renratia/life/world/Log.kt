/*
 * Top-level shortcut to Logging.log, at debug level under the caller's tag.
 */
package com.renratia.life.world

import com.renratia.Logging

fun log(tag: String, message: String) {
    Logging.log(tag, message)
}
