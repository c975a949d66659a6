package com.solvoto.app.data

/**
 * How site managers enter the COUNT on the product screen.
 */
enum class CountEntry {
    KEYPAD,
    BUTTONS;

    companion object {
        /** "buttons" (any case) selects BUTTONS; anything else falls back to KEYPAD. */
        fun of(value: String?): CountEntry = when {
            // equals on a null String is false, so null gives KEYPAD.
            value.equals("buttons", ignoreCase = true) -> BUTTONS
            else -> KEYPAD
        }
    }
}
