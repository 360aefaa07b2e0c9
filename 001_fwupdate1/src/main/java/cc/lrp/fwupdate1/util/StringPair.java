package cc.lrp.fwupdate1.util;

/**
 * Utility class to hold text values
 */
public final class StringPair {
	private String first;
	private String second;
	
	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * @return the first
	 */
	public final String getFirst() {
		return first;
	}

	/**
	 * @return the second
	 */
	public final String getSecond() {
		return second;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields count as 0, so a pair of two nulls hashes to 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result
				+ ((second == null) ? 0 : second.hashCode());
		return result;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison; equals and hashCode both treat two null fields as equal.
		if (getClass() != obj.getClass())
			return false;
		StringPair other = (StringPair) obj;
		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;
		if (second == null) {
			if (other.second != null)
				return false;
		} else if (!second.equals(other.second))
			return false;
		return true;
	}

}
