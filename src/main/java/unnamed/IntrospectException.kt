/*
 * Thrown by testServerConfiguration on an error status and by ConfiguredByUser without a context.
 */
package unnamed

class IntrospectException(message: String) : Exception(message)
