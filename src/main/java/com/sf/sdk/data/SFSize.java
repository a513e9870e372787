/*
 * Immutable pair of integer width and height, fixed once by the constructor.
 */
package com.sf.sdk.data;

public final class SFSize
{
	private final int width;
	private final int height;

	public SFSize( int width, int height ) {
		this.width = width;
		this.height = height;
	}
}
