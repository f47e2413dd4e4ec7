/*
 * Holds two sets of config IDs, downloaded and local, both empty by default.
 */
package com.lanroza.link.network

data class LanroZaActivePeqConfigState(
  val downloadedConfigIds: Set<String> = emptySet(),
  val localConfigIds: Set<String> = emptySet()
)
