/*
 * Holds the base URL as a compile-time constant, inlined wherever it is referenced.
 */
package io.vela.tv

object Config {
    const val API_BASE = "https://streaming.example"
}
