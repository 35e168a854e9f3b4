/*
 * Sorts audio track triples by their Int, the third element.
 */
package pro.welrovik.player

import androidx.media3.common.Tracks

val AudioSortKey: (Triple<Tracks.Group, String, Int>) -> Comparable<*> = { it.third }
