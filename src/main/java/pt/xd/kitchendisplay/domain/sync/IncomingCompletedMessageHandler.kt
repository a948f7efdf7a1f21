package pt.xd.kitchendisplay.domain.sync

/**
 * Tolerance when comparing fractional Double quantities, which carry rounding error.
 */
private const val QUANTITY_EPSILON = 0.0001
