/*
 * Uses reflection over an object's Kotlin member properties to build a map from property name to
 * string value. describe reads each value through its getter and turns null into "null". It cuts
 * long values and stores a marker when a getter throws. emptyDescription returns the same keys
 * with blank values.
 */
package util

import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class ObjectDescriber {
    fun name(obj: Any): String {
        val className = obj::class.simpleName ?: "unknown class"
        return className
    }

    fun describe(obj: Any): Map<String, String> {
        val clazz: KClass<out Any> = obj::class
        val properties = clazz.memberProperties

        val propertiesMap = mutableMapOf<String, String>()

        for (property in properties) {
            // Lets private properties be read as well.
            property.isAccessible = true

            try {
                val value = property.getter.call(obj)?.toString() ?: "null"

                val truncateCharacterCount = 500
                // For example, a 600-character value keeps its first 500 characters plus the
                // suffix.
                val truncatedValue = if (value.length > truncateCharacterCount) {
                    value.take(truncateCharacterCount) + " [truncated]"
                } else {
                    value
                }
                // Only store name: value
                propertiesMap[property.name] = truncatedValue

            } catch (e: Exception) {
                propertiesMap[property.name] = "[inaccessible]"
            }
        }

        return propertiesMap
    }

    /**
     * Returns the property names mapped to empty values
     */
    fun emptyDescription(obj: Any): Map<String, String> {
        val clazz: KClass<out Any> = obj::class
        val properties = clazz.memberProperties

        val propertiesMap = mutableMapOf<String, String>()

        for (property in properties) {
            propertiesMap[property.name] = ""
        }

        return propertiesMap
    }
}
