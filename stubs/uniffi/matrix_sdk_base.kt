// Stands in for the Matrix Rust SDK's uniffi.matrix_sdk_base types that the app uses.
package uniffi.matrix_sdk_base

enum class EncryptionState { ENCRYPTED, NOT_ENCRYPTED }
