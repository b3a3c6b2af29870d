/*
 * Stand-in for the Matrix Rust SDK's native library (libmatrix_sdk_ffi.so), which
 * GarsanorApplication loads at start. The SDK stand-in in stubs/ is plain Kotlin, so this library
 * holds no code; it exists so that System.loadLibrary("matrix_sdk_ffi") succeeds on the JVM.
 * The build compiles it for the machine it runs on.
 */
int matrix_sdk_ffi_stand_in(void) { return 0; }
