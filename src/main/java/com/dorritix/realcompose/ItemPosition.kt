package com.dorritix.realcompose

/**
 * Class to help determine the position of a focusable UI component.
 * Useful for navigation based on the physical location of components, so that a Composable
 * knows where it is and can calculate its own neighbours.
 * @property index Position of the component within arbitrary sequence, with 0 being the first in the
 * sequence.
 *
 * @property x Position of the component on the X axis.
 *
 * @property y Position of the component on the Y axis.
 */
data class ItemPosition(val index: Int, val x: Int, val y: Int)
