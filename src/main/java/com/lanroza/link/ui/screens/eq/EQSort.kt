/*
 * File-private enum with two sort choices: Default and ReleaseTime.
 */
package com.lanroza.link.ui.screens.eq

private enum class EQSort { Default, ReleaseTime }
