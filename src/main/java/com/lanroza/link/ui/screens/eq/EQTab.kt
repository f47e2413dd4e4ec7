/*
 * Names the three tabs whose state pullRefresh hands on: Official, Cloud, Local.
 */
package com.lanroza.link.ui.screens.eq

enum class EQTab { Official, Cloud, Local }
