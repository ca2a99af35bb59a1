/*
 * Three plain enum tags, BAN, PICK and MY_PICK, carrying no other state.
 */
package com.zaltarix.drafter

enum class Phase { BAN, PICK, MY_PICK }
