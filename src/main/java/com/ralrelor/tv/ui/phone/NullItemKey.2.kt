package com.ralrelor.tv.ui.phone

// Default item key: no key for any item.
class NullItemKey {
    /**
     * A null key makes the lazy grid key each item by its position.
     */
    operator fun invoke(item: Any?): Any? = null
}
