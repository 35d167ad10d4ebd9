/*
 * The setup wizard's stages; SetupWizardState defaults its step to Choice.
 */
package com.ralrelor.tv.ui.setup

enum class SetupStep {
    Choice,
    Profile,
    LicenseWarning,
    LoadingCatalog,
    Country,
    Source,
    Importing,
    Mobile,
}
