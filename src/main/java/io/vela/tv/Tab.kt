package io.vela.tv

/** The top-level tabs. */
enum class Tab { Home, Search, Vpn, Settings, Account }
