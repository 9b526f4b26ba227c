package com.b;

/**
 * Defines a size of width and height.
 */
public final class Size implements Comparable
{
	public int width = 0;
	public int height = 0;


	/**
	 * Constructor.
	 */
	public Size()
	{
	}


	/**
	 * Constructor.
	 *
	 * @param width
	 * @param height
	 */
	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}


	/**
	 * Constructor.
	 *
	 * @param value
	 */
	public Size(String value)
	{
		this.parse(value);
	}


	/**
	 * Sets the width and height.
	 *
	 * @param value
	 */
	public void set(Size value)
	{
		if (value != null)
		{
			this.width = value.width;
			this.height = value.height;
		}
	}


	/**
	 * Attempts to parse the string for the size.
	 *
	 * Format is [width]x[height] where both width and height should be positive integers,
	 *
	 * @param value The value to be parsed.
	 */
	public void parse(String value)
	{
		if (value != null)
		{
			// Reset happens only for non-null input, so a null string leaves the previous size
			// unchanged.
			this.width = 0;
			this.height = 0;

			final int pos = value.indexOf("x");

			// An "x" at position 0 or absent leaves both dimensions 0.
			if (pos > 0)
			{
				for (int i = 0; i < pos; i++)
				{
					// Non-digit characters are skipped rather than rejected, so "64 0x48a0" parses
					// as 640x480.
					final int c = value.codePointAt(i) - 48;

					if (c > -1 && c < 10)
						this.width = c + (this.width * 10);
				}
				for (int i = pos + 1; i < value.length(); i++)
				{
					final int c = value.codePointAt(i) - 48;

					if (c > -1 && c < 10)
						this.height = c + (this.height * 10);
				}
			}
		}
	}


	/**
	 * Compares the areas of the two sizes.
	 */
	public int compareArea(Size value)
	{
		// Large dimensions can overflow the int product and invert the comparison.
		return ((this.width * this.height) > (value.width * value.height) ? 1 : (this.width * this.height) < (value.width * value.height) ? -1 : 0);
	}


	/**
	 * {@inheritDoc}
	 */
	public int compareTo(Object o)
	{
		// Ordering is by area only, so 2x8 and 4x4 compare equal while equals says they differ.
		return this.compareArea((Size)o);
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object value)
	{
		boolean result = false;

		if (value instanceof Size)
		{
			final Size size = (Size)value;

			result = (this.width == size.width && this.height == size.height);
		}
		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		// Equal sizes give equal hashes since both fields feed it; e.g. 640x480 gives
		// 640*32713+480.
		return this.width * 32713 + this.height;
	}


	/////////////////////////////////////////////////////////////////////////////
	// implements Object

	/**
	 * Returns a string representation of the size.
	 *
	 * @return A string representation of the size.
	 */
	public String toString()
	{
		return String.format("%d%s%d", width, "x", height);
	}
}
