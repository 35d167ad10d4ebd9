package com.ralrelor.tv.ui.phone

/** Top-level screens — the section shell or the Settings pane. */
internal enum class PhoneScreen {
    /**
     * Settings replaces the whole section shell instead of being another section.
     */
    Section, Settings,
}
