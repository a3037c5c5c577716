package com.ralvidor.pykegame;

import com.ralvidor.RalvidorIO;
import com.ralvidor.RalvidorStringBuffer;

import java.io.InputStream;

/**
 * Table of encoded strings, decoded through a character table on access.
 *
 */
public class StringTable
{
    /**
     * Null or Zero terminating character of the string, all string has this character as the last character
     */
    public static final char CHAR_NULL = 0x0000;
    
    /**
     * If the height of the text is changed then wait that the string reach to it and then change the text height of the current video chars
     */
    public static final char CHAR_WAIT = 0x0001;
    
    /**
     * The control codes 0x01-0x05 and the newline sit in the same char space as text, so character
     * tables must map them only where they are meant as controls.
     */
    public static final char CHAR_NEW_LINE = 0x000a;
    
    public static final char CHAR_PAGE_BREAK = 0x0002;
    
    public static final char CHAR_JUSTIFY_LEFT = 0x0003;
    
    public static final char CHAR_JUSTIFY_CENTER = 0x0004;
    
    public static final char CHAR_JUSTIFY_RIGHT = 0x0005;
    
    public static final char CHAR_SPACE = 0x0020;
    
    /**
     * Width of the encoded characters, [1, 2]
     */
    public int char_width;
    
    /**
     * Number of strings in the string table
     */
    public int number_of_strings;
    
    /**
     * The string table from the codec
     */
    public char [] char_table;
    
    /**
     * The offset table 
     */
    public int [] offset_table;
    
    /**
     * The table containing the encoded strings.
     */
    public byte [] string_table;
    
    /**
     * The reader that will be used throughout the string table class
     */
    public RalvidorIO io;
    
    /**
     * Creates the string table with its reader.
     *
     */
    public StringTable ()
    {
        io = new RalvidorIO();
    }
    
    /**
     * Initialize the string table from the neutral string table.
     * @param input The stream of the neutral string table
     */
    public void init (InputStream input)
    {
        // The fields must be read in this order because the stream is sequential: width, string
        // count, char table size, string data size, then the three tables.
        io.bind(input);
        
        /* Read the header information */
        char_width = io.read_u8();
        
        number_of_strings = (int)io.read_u32();
            
        /* Read the table lengths */
        int ct_size = io.read_u16();
        int st_size = (int)io.read_u32();
            
        /* First: Read the character table */
        char_table = new char [ct_size];
        for (int i = 0; i < ct_size; i++)
        {
            this.char_table[i] = io.read_char();
        }
            
        /* Second: Read the offset table */
        offset_table = new int [number_of_strings];
        for (int i = 0; i < number_of_strings; i++)
        {
            offset_table[i] = (int)io.read_u32();
        }
            
        /* Last: Read the string table */
        string_table = new byte [st_size];
        io.read_bytes(string_table);
        
        /* Bind the reader to the string */
        io.bind(string_table, 0, string_table.length);
    }
    
    /**
     * Release the string table resources
     *
     */
    public void destroy ()
    {
        /* Only the string data is released */
        string_table = null;
    }
    
    /**
     * Get the string offset by direct lookup
     * @param string_index
     * @return
     */
    public int get_string_offset (int string_index)
    {
        // There is no bounds check, so an index outside [0, number_of_strings) throws
        // ArrayIndexOutOfBoundsException.
        return offset_table[string_index];
    }
    
    /**
     * Get the encoded character at the specified offset
     * @param offset
     * @return
     */
    public int get_encoded_char (int offset)
    {
        // This moves the shared read pointer, as every string read does, so reads must not
        // interleave across threads.
        io.set_pointer(offset);
        switch (char_width)
        {
        case 1:
            return io.read_u8();
        case 2:
            return io.read_u16();
        }
        return 0;
    }
    
    /**
     * Get character from a string at specific index
     * @param string_index
     * @param char_index
     * @return
     */
    public char get_char (int string_index, int char_index)
    {
        return (char)run_string(string_index, char_index, 0);
    }

    public char get_char (int string_index, int char_index, int constant_param_length)
    {
        return (char)run_string(string_index, char_index, constant_param_length);
    }
    
    /**
     * Assume that at the given index you found CHAR_WAIT character, this method
     * will return the parameter that came after the CHAR_WAIT character directly
     * @param string_index
     * @param char_index
     * @return
     */
    public int get_param_u16 (int string_index, int char_index)
    {
        // This returns whatever sits at char_index. It is a raw parameter only if that position
        // directly follows CHAR_WAIT; otherwise it is a mapped char.
        return run_string(string_index, char_index, 0);
    }
    
    /**
     * Get the length of the string
     * @param string_index
     * @return
     */
    public int get_length (int string_index)
    {
        return run_string(string_index, -1, 0);
    }
    
    /**
     * This is the main method in the string table, extract the string, then the
     * character will be extracted, if it is a wait/max char the next param will
     * be extracted and so on
     * 
     * @param string_index
     * @param char_index
     * @return If you are searching for a specific character, the character will
     *         be returned, if you are traversing the whole string, the length of
     *         the string will be returned
     */
    private int run_string (int string_index, int char_index, int offset)
    {
        // offset is in bytes from the string's start, and counting of i begins there. Each code is
        // an index into char_table.
        io.set_pointer(get_string_offset(string_index) + offset);
        int i = 0;
        // Positions count every non-null char, and the u16 after CHAR_WAIT takes one position of
        // its own. For example, A WAIT 300 B NULL gives A=0, WAIT=1, 300=2, B=3 and a length of 4.
        int v = -1;
        char c;
        do
        {
            if (char_width == 1)
            {
                v = io.read_u8();
            }
            else
            {
                v = io.read_u16();
            }
            
            c = char_table[v];
            // If char_index is the terminator's position, CHAR_NULL is returned. A char_index of
            // -1 never matches, so the whole string is walked and its length returned.
            if (i == char_index)
                return c;
            if (c != CHAR_NULL)
            {
                i++;
                if (c == CHAR_WAIT)
                {
                    // The parameter is always read as u16 whatever char_width is, and it is not
                    // looked up in char_table.
                    v = io.read_u16();
                    if (i == char_index)
                        return v;
                    
                    i++; /* Skip one character */
                }
            }
        }
        while (c != CHAR_NULL);
        
        return i;
    }
    
    /**
     * Assume that the offset given to the function is pointing to u16,extract the u16 value
     * @param offset
     * @return
     */
    public int get_param_u16 (int offset)
    {
        // offset here is a raw byte position in the string data, not a string index.
        io.set_pointer(offset);
        return io.read_u16();
    }
    
    /**
     * Extract the string into the chars array at the index idx, the length of the string is returned
     * @param string_index
     * @param buffer
     * @param idx
     * @return
     */
    public int get_string (int string_index, char [] buffer, int idx)
    {
        io.set_pointer(get_string_offset(string_index));
        int i = 0;
        int v;
        char c;
        do
        {
            if (char_width == 1)
            {
                v = io.read_u8();
            }
            else
            {
                v = io.read_u16();
            }
            
            c = char_table[v];
            if (c != CHAR_NULL)
            {
                // The caller must size buffer for idx plus the full length. No terminator is
                // written, and the count returned matches get_length.
                buffer[idx + i] = c;
                i++;
                if (c == CHAR_WAIT)
                {
                    buffer[idx + i] = io.read_char();
                    i++;
                }
            }
        }
        while (c != CHAR_NULL);
        return i;
    }
    
    /**
     * Return the string object instead of extracting it to character array, it can be used with any
     * general text API like StringMenu
     * @param string_index
     * @return
     */
    public String get_string_object (int string_index)
    {
    	// A new String is built on every call, so repeated lookups allocate.
    	StringBuffer sb = new StringBuffer();
        io.set_pointer(get_string_offset(string_index));
        int i = 0;
        int v;
        char c;
        do
        {
            if (char_width == 1)
            {
                v = io.read_u8();
            }
            else
            {
                v = io.read_u16();
            }
            
            c = char_table[v];
            if (c != CHAR_NULL)
            {
            	sb.append(c);
                i++;
                if (c == CHAR_WAIT)
                {
                	sb.append(io.read_char());
                    i++;
                }
            }
        }
        while (c != CHAR_NULL);
        return sb.toString();
    }
    
    /**
     * Convenience method for appending a certain string to ralvidor string buffer
     * @param string_index
     * @param msb
     */
    public void append_string(int string_index, RalvidorStringBuffer msb)
    {
    	// msb.chars is written directly and is not grown, so it must already have room after
    	// msb.length.
    	msb.length += get_string(string_index, msb.chars, msb.length);
    }
    
    
}
