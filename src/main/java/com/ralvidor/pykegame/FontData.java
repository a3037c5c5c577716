/*
 * Loads a bitmap font from a binary descriptor plus an atlas image and draws or measures single
 * characters with it. init reads the header, character tables and glyph cuts in file order.
 * get_cut_for turns a character into a glyph by its position in the supported-character list, and
 * paint_char, paint_cut and get_char_width use that glyph's offsets. destroy drops every table, so
 * init must run again before any lookup.
 */
package com.ralvidor.pykegame;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import java.io.IOException;
import java.io.InputStream;

public class FontData
{
	public int line_height;
	public int base_line;
	public byte spacer_x;
	public byte spacer_y;
	public char[] supported_char_ranges;
	public char[] supported_char_singles;
	public FontCutData[] cuts;
	public int[] cut_indexes;
	public char default_char;
	public RalvidorImage fontImage;
	
        /**
         * Picks the image from GameData.fonts by id and reads the descriptor named after the same
         * id, so id 0 reads "/0.fnt".
         */
        public void init(final int filename_id){
            try{
                final RalvidorImage img = RalvidorGame.loadRalvidorImage(GameData.fonts[filename_id]);
                final String font_filename = new StringBuffer().append("/").append(filename_id).append(".fnt").toString();
                final InputStream is = Maglet.getInstance().getResourceInputStream(font_filename);

                this.init(is, img);
                is.close();
            }catch(IOException e){}
        }
        
	/**
	 * Reads fields in a fixed order that must match the file: line height, base line, two signed
	 * spacers, four u16 counts, the default char, then range pairs, single chars, cuts and, only
	 * when the index count is non-zero, s32 cut indexes.
	 */
	public void init(final InputStream is, final RalvidorImage fontImage)
	{
		this.fontImage = fontImage;
		
		final RalvidorIO io = new RalvidorIO();
		io.bind(is);
		this.line_height = io.read_u16();
		this.base_line = io.read_u16();
		this.spacer_x = io.read_s8();
		this.spacer_y = io.read_s8();
		final int supported_char_ranges_size = io.read_u16();
		final int supported_char_singles_size = io.read_u16();
		final int cuts_size = io.read_u16();
		final int cut_indexes_size = io.read_u16();
		final boolean use_cut_indexes = cut_indexes_size > 0;
		this.default_char = io.read_char();
		// Each range is stored as a start char followed by an end char, so the array holds twice
		// the count.
		this.supported_char_ranges = new char[supported_char_ranges_size * 2];
		this.supported_char_singles = new char[supported_char_singles_size];
		for (int i = 0; i < this.supported_char_ranges.length; i++)
		{
			this.supported_char_ranges[i] = io.read_char();
		}
		for (int i = 0; i < this.supported_char_singles.length; i++)
		{
			this.supported_char_singles[i] = io.read_char();
		}
		this.cuts = new FontCutData[cuts_size];
		for (int i = 0; i < this.cuts.length; i++)
		{
			final FontCutData cut = this.cuts[i] = new FontCutData();
			cut.x = (short)io.read_u16();
			cut.y = (short)io.read_u16();
			cut.w = io.read_u8();
			cut.start = io.read_s8();
			cut.trail = io.read_s8();
		}
		// With no index table cut_indexes stays null, and get_cut_for then uses a character's
		// position directly as the cut index.
		if (use_cut_indexes)
		{
			this.cut_indexes = new int[cut_indexes_size];
			for (int i = 0; i < this.cut_indexes.length; i++)
			{
				this.cut_indexes[i] = io.read_s32();
			}
		}
	}

	public void destroy()
	{
		this.supported_char_ranges = null;
		this.supported_char_singles = null;
		this.cuts = null;
		this.cut_indexes = null;
		this.fontImage = null;
	}

	/**
	 * Counts the character's position across all ranges, then across the singles. With ranges A-Z
	 * and 0-9 and the single '!', '5' gives 26 + 5 = 31 and '!' gives 26 + 10 = 36. A character
	 * that is not found falls back to the cut of default_char.
	 */
	public FontCutData get_cut_for(final char c)
	{
		int index = 0;
		boolean found = false;
		for (int i = 0; !found && i < this.supported_char_ranges.length / 2; i++)
		{
			final char start = this.supported_char_ranges[i * 2];
			final char end = this.supported_char_ranges[i * 2 + 1];
			if (c >= start && c <= end)
			{
				found = true;
				index += c - start;
			}
			else
			{
				index += end - start + 1;
			}
		}
		for (int i = 0; !found && i < this.supported_char_singles.length; i++)
		{
			if (c == this.supported_char_singles[i])
			{
				found = true;
			}
			else
			{
				index++;
			}
		}
		if (found)
		{
			if (this.cut_indexes == null)
			{
				return this.cuts[index];
			}
			// The index table maps positions to cuts, which lets several characters share one cut.
			return this.cuts[this.cut_indexes[index]];
		}
		return this.get_cut_for(this.default_char);
	}

	
	/**
	 * Membership test only; unlike get_cut_for it has no default-char fallback.
	 */
	public boolean is_supported_character(final char c)
	{
		for (int i = 0; i < this.supported_char_ranges.length / 2; i++)
		{
			final char start = this.supported_char_ranges[i * 2];
			final char end = this.supported_char_ranges[i * 2 + 1];
			if (c >= start && c <= end)
			{
				return true;
			}
		}
		for (int i = 0; i < this.supported_char_singles.length; i++)
		{
			if (c == this.supported_char_singles[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Layout control characters and newline draw nothing and advance zero.
	 */
	public int paint_char(final RalvidorGraphics g, final char c, final int x, final int y)
	{
		switch (c)
		{
			case StringTable.CHAR_WAIT:
			case StringTable.CHAR_PAGE_BREAK:
			case StringTable.CHAR_JUSTIFY_LEFT:
			case StringTable.CHAR_JUSTIFY_CENTER:
			case StringTable.CHAR_JUSTIFY_RIGHT:
			case '\n': {
				return 0;
			}
			default: {
				return this.paint_cut(g, this.get_cut_for(c), x, y);
			}
		}
	}

	/**
	 * Copies a w by line_height region from (fcd.x, fcd.y) of the atlas, shifted left by start.
	 * Returns the pen advance: with w 6, start 1, trail 0 and spacer_x 1 it is -1 + 6 + 1 - 0 = 6.
	 */
	public int paint_cut(final RalvidorGraphics g, final FontCutData fcd, final int x, final int y)
	{
		final int draw_x = x - fcd.start;
		fontImage.drawRegion(g, draw_x, y, fcd.w, this.line_height, fcd.x, fcd.y);
		return -fcd.start + fcd.w + this.spacer_x - fcd.trail;
	}

	/**
	 * Same advance as paint_cut but without spacer_x, so summing it over a string leaves out the
	 * per-character spacing.
	 */
	public int get_char_width(final char c)
	{
		int out = 0;
		switch (c)
		{
			case StringTable.CHAR_WAIT:
			case StringTable.CHAR_PAGE_BREAK:
			case StringTable.CHAR_JUSTIFY_LEFT:
			case StringTable.CHAR_JUSTIFY_CENTER:
			case StringTable.CHAR_JUSTIFY_RIGHT:
			case '\n': {
				break;
			}
			default: {
				final FontCutData cut = this.get_cut_for(c);
				out = -cut.start + cut.w - cut.trail;
				break;
			}
		}
		return out;
	}
}
