/*
 * The app's shared colours, as ARGB ints: slate for text, a muted slate for secondary text, and
 * the two pinks of the accent gradient.
 */
package app.dorranor

const val SLATE = 0xFF2B3040.toInt()
const val SLATE_MUTE = 0xFF6E7487.toInt()
const val DEEP_PINK = 0xFFD81B72.toInt()
const val PINK = 0xFFF06AA6.toInt()
