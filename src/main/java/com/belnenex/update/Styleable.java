/*
 * Holds the attribute table from which SmartScrollView reads its maximum height.
 */
package com.belnenex.update;

/**
 * The attributes that SmartScrollView reads: index 0 is its maximum height.
 */
final class Styleable {
	static final int[] SmartScrollView = { android.R.attr.maxHeight };

	private Styleable() {
	}
}
