/*
 * Enum with two sort choices: Default and ReleaseTime.
 */
package com.lanroza.link.ui.screens.eq

internal enum class EQSort { Default, ReleaseTime }
