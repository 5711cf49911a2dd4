package actions

import analytics.Analytics

class AssociatedIdentifiers(private val analyticsProvider: () -> Analytics) {

    /**
     * Sets an associated identifier, or removes it when [value] is null.
     *
     * @param key The key.
     * @param value The value
     */
    fun setIdentifier(key: String, value: String?) {
        // The provider is called on every use, so no Analytics instance is kept here.
        val analytics = analyticsProvider()
        val editor = analytics.editAssociatedIdentifiers()

        if (value == null) {
            editor.removeIdentifier(key)
        } else {
            editor.addIdentifier(key, value)
        }
        editor.apply()
    }

    fun setContactId(identifier: String?) {
        // A null identifier is passed through to setContactId unchanged.
        analyticsProvider().setContactId(identifier)
    }
}
