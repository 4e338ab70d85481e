/*
 * Constants shared across the reader SDK.
 */
package com.sollario.reader_sdk.util

class Consts {
    /** The reader's colour theme; SYSTEM follows the device's night mode. */
    enum class ThemeMode { LIGHT, DARK, SYSTEM }
}
