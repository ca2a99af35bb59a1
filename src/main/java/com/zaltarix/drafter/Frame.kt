/*
 * Bundles an optional map string, phase, per-name marks and own slot.
 */
package com.zaltarix.drafter

data class Frame(val map: String?, val phase: Phase?, val marks: Map<String, Mark>,
                 val mySlot: Int? = null)
