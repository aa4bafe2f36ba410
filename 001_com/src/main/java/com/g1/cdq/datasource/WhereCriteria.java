package com.g1.cdq.datasource;

import com.truemesh.squiggle.Criteria;
import com.truemesh.squiggle.Table;
import com.truemesh.squiggle.output.Output;

import java.util.Set;

/**
 * Extension to {@link Criteria} to allow for a where clause to be used as
 * provided via the jdbc entity
 */
class WhereCriteria extends Criteria {

	private static final String WHERE = "WHERE";
	private String whereClause;

	public WhereCriteria(String whereClause) {
		super();
		assert whereClause != null;
		this.whereClause = stripWhere(whereClause);
	}

	/**
	 * Surrounding spaces keep the clause from running into the tokens next to it.
	 */
	public void write(Output output) {
		output.print(" ");
		output.print(whereClause);
		output.print(" ");

	}

	/**
	 * Left blank so a raw clause adds no tables to the FROM list.
	 */
	public void addReferencedTablesTo(Set<Table> tables) {
		// intentionally blank
	}

	/**
	 * Don't let the where clause have the WHERE in the where clause.
	 */
	private String stripWhere(String whereClause) {
		String trimmed = whereClause.trim();
		// Strips a leading "WHERE" in any case only when a non-identifier character or the end
		// follows. "where x=1" becomes " x=1", while "WHEREVER > 1" is kept.
		if (trimmed.regionMatches(true, 0, WHERE, 0, WHERE.length())
				&& (trimmed.length() == WHERE.length()
						|| !Character.isJavaIdentifierPart(trimmed.charAt(WHERE.length())))) {
			return trimmed.substring(WHERE.length());
		} else {
			// Returns the original, untrimmed text.
			return whereClause;
		}
	}
}
