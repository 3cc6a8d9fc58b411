package unnamed

// MARK: - Log Category
enum class IntrospectLogCategory {
    /**
     * Only these two categories exist; any exhaustive `when` must handle both.
     */
    Info,
    Error
}
