/*
 * Mutable capability flags, all false by default, plus _asn4 starting at 0.
 */
package org.zalnonix.sbgp.bgp

/**
 * Every field is a var, so callers can change it after construction.
 */
class Capabilities(var ipv4 : Boolean = false, var ipv6 : Boolean = false, var asn4 : Boolean = false, var _asn4 : Long = 0L)
