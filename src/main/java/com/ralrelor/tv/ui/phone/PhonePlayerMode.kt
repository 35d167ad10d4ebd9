package com.ralrelor.tv.ui.phone

/** The player presentation modes. */
internal enum class PhonePlayerMode {
    /** No player active. */
    Hidden,
    /** Inline in the content slot. */
    Inline,
    /** Full-screen over everything. */
    Fullscreen,
    /** Small box floated in a content corner. */
    Pip,
}
