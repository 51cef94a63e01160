package hu.drareto.smsclient.productactivation

/**
 * Exactly these two states: the screens match on them without an else branch.
 */
enum class LicenseStateType {
    TRIAL,
    ACTIVATED
}
