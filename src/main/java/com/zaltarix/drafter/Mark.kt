/*
 * Four plain enum tags, BANNED, ME, ALLY and ENEMY, with no other state.
 */
package com.zaltarix.drafter

enum class Mark { BANNED, ME, ALLY, ENEMY }
