package com.solralia.gui.utils;

import java.awt.Color;
import java.awt.Font;

/**
 * Fonts, colors and font styles offered to the user.
 */
public class UIConstants
{
	public static final Font PREF_FONT = new Font("Serif", Font.PLAIN, 14);

	/** Colors the user may choose; colors() lists them in the order of values(). */
	public enum UserColor
	{
		BLACK(Color.BLACK), WHITE(Color.WHITE), BLUE(Color.BLUE), RED(Color.RED), ORANGE(Color.ORANGE),
		YELLOW(Color.YELLOW), GREEN(Color.GREEN), DARK_GREEN(new Color(0, 128, 0)), CYAN(Color.CYAN),
		MAGENTA(Color.MAGENTA), GRAY(Color.GRAY);

		public final Color color;

		private UserColor(Color color)
		{
			this.color = color;
		}

		public static Color[] colors()
		{
			UserColor[] vals = values();
			Color[] colors = new Color[vals.length];
			for (int i = 0; i < vals.length; i++)
				colors[i] = vals[i].color;
			return colors;
		}
	}

	/** Font styles the user may choose; masks() lists them in the order of values(). */
	public enum UserFontStyle
	{
		PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), BOLD_ITALIC(Font.BOLD | Font.ITALIC);

		public final int mask;

		private UserFontStyle(int mask)
		{
			this.mask = mask;
		}

		public static int[] masks()
		{
			UserFontStyle[] vals = values();
			int[] masks = new int[vals.length];
			for (int i = 0; i < vals.length; i++)
				masks[i] = vals[i].mask;
			return masks;
		}
	}
}
