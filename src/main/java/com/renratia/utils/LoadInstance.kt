package com.renratia.utils

import com.renratia.Logging

/**
 * Creates the named class by reflection when it is a [type]; otherwise, or when it can't be loaded or
 * created, logs why and returns null.
 */
fun <T> loadInstance(className: String?, type: Class<T>): T? {
    return try {
        val clazz = Class.forName(className)
        if (type.isAssignableFrom(clazz)) {
            type.cast(clazz.newInstance())
        } else {
            Logging.logError("loadInstance", "$className is not a ${type.name}")
            null
        }
    } catch (e: Exception) {
        Logging.logErrorWithException("loadInstance", "Failed to load $className", e)
        null
    }
}
