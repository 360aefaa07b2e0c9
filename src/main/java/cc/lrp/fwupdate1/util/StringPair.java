/*
 * Immutable pair of strings, either of which may be null, with value equality so it can serve as a
 * map key or set element.
 */
package cc.lrp.fwupdate1.util;

public final class StringPair 
{
	private final String first;
	private final String second;
	
	public StringPair ( String first, String second )
	{
		this.first = first;
		this.second = second;
	}
	
	public final String getFirst ()
	{
		return ( first );
	}


	public final String getSecond ()
	{
		return ( second );
	}
	
	
	/**
	 * Combines the two hashes as 31 * (31 + h(first)) + h(second), with null counting as 0, so two
	 * null fields give 961.
	 */
	@Override
	public final int hashCode() 
	{
		final int prime = 31;
		int ret = 1;

		ret = prime * ret + ((first == null) ? 0 : first.hashCode());
		return ( prime * ret + ((second == null) ? 0 : second.hashCode()));
	}

	
	/**
	 * Two pairs are equal when each field matches, with null equal only to null.
	 */
	@Override
	public final boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final StringPair other;
		
		other = (StringPair) obj;
		if (first == null) 
		{
			if (other.first != null) {
				return false;
			}
		} 
		else if (!first.equals(other.first)) 
		{
			return false;
		}
		if (second == null) 
		{
			if (other.second != null) 
				return false;
		} 
		else if (!second.equals(other.second)) 
			return false;
			
		return true;
	}
}
