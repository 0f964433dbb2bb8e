/*
 * Checks how SubFilter.toCondition renders filters: a filter's fields are joined by "and", filters
 * by "or", each in parentheses. An empty list, or a filter with no field, throws
 * NullPointerException.
 */
package com.yy.ent.clients.s2s;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SubFilterTest {

	@Test
	public void fieldsJoinWithAndFiltersWithOr() {
		assertEquals("(name = 'svc' and group_id = 5 and type = 4096) or (name = 'db')",
				SubFilter.toCondition(Arrays.asList(new SubFilter("svc", 5, 4096), new SubFilter("db"))));
	}

	@Test(expected = NullPointerException.class)
	public void emptyListThrows() {
		SubFilter.toCondition(Collections.<SubFilter>emptyList());
	}

	@Test(expected = NullPointerException.class)
	public void filterWithoutAnyFieldThrows() {
		SubFilter.toCondition(Arrays.asList(new SubFilter("db"), new SubFilter()));
	}
}
