/*
 * Splits a character sequence into trimmed tokens at any of the given delimiter characters,
 * keeping its position between calls. It also serves as a raw Iterator that returns Strings.
 */
package cc.lrp.fwupdate1.util;

import java.util.Iterator;

public final class Tokenizer implements Iterator
{
	private final char [] delimiters;
	private final StringBuilder buffer;
	private final CharSequence input;
	private boolean hasMore;
	private int position;

	
	public Tokenizer ( CharSequence in, char delim, char... more )
	{
		input = in;
		delimiters = ( delim + new String ( more ) ).toCharArray ();
		hasMore = true;
		buffer = new StringBuilder ( in.length () );
		position = 0;
	}

	
	/**
	 * Copies characters until it reaches a delimiter or the end of the input. A trailing delimiter
	 * leaves hasNext true, so "a,b," yields "a", "b", then ""; empty input yields one "".
	 */
	public final String nextToken ()
	{
		int here;

		buffer.setLength ( 0 );
		here = position;
		for ( ;; )
		{
			if ( ! hasMore )
				break;
			
			if ( here >= input.length () )
			{
				hasMore = false;
				break;
			}
			
			for ( char delim : delimiters )
				if ( delim == input.charAt ( here ) )
				{
					position = (here + 1);
					return (buffer.toString ().trim ());
				}
			
			buffer.append ( input.charAt ( here++ ) );
		}
		return (buffer.toString ().trim ());
	}

	
	@Override
	public final boolean hasNext() 
	{
		return hasMore;
	}

	
	@Override
	public final void remove() 
	{
		throw new UnsupportedOperationException ();
	}


	@Override
	public final Object next() 
	{
		return nextToken ();
	}
}
