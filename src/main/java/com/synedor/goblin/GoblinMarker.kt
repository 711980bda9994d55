package com.synedor.goblin

/**
 * Marker interface.
 */
interface GoblinMarker {
    // Marker only, no methods required
}
