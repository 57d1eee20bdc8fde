/*
 * Declares PreviewArc, a marker annotation with no parameters or explicit targets.
 */
package com.dorritix.realcompose

annotation class PreviewArc
