package processors

/**
 * An action registered under id; it runs when the server asks for that id.
 */
data class ActionObject(val id: String, val action: () -> Unit)
