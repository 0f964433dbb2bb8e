/*
 * Holds one subscription filter (name, group id, type) and turns a list of them into the condition
 * string passed to the native subscribe. Each filter becomes a parenthesized clause of its set
 * fields joined by " and ", and the clauses are joined by " or ".
 */
package com.yy.ent.clients.s2s;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SubFilter {
	private String interestedName;
	/**
	 * Zero means no group condition; a zero s2sType and an empty name likewise add nothing.
	 */
	private int interestedGroup;
	private int s2sType;
	
	public SubFilter() {
	}
	
	public SubFilter(String interestedName) {
		this.interestedName = interestedName;
	}
	public SubFilter(String interestedName,int interestedGroup) {
		this.interestedGroup = interestedGroup;
		this.interestedName = interestedName;
	}
	public SubFilter(String interestedName,int interestedGroup,int s2sType) {
		this.interestedGroup = interestedGroup;
		this.interestedName = interestedName;
		this.s2sType = s2sType;
	}
	public String getInterestedName() {
		return interestedName;
	}
	public void setInterestedName(String interestedName) {
		this.interestedName = interestedName;
	}
	public int getInterestedGroup() {
		return interestedGroup;
	}
	public void setInterestedGroup(int interestedGroup) {
		this.interestedGroup = interestedGroup;
	}
	public int getS2sType() {
		return s2sType;
	}
	public void setS2sType(int s2sType) {
		this.s2sType = s2sType;
	}
	/**
	 * Example: filters ("svc", 3) and (null, 0, 2) give (name = 'svc' and group_id = 3) or (type =
	 * 2).
	 */
	public static String toCondition(List<SubFilter> filters) {
		if(CollectionUtils.isEmpty(filters)) {
			// A null or empty list is rejected instead of producing an empty condition.
			throw new NullPointerException("filters could not be empty");
		}
		StringBuilder sb = new StringBuilder();
		SubFilter sf;
		for(int i=0;i<filters.size();i++) {
			if(i!=0) {
				sb.append(" or ");
			}
			boolean empty = true;
			sf = filters.get(i);
			sb.append("(");
			if(!StringUtils.isEmpty(sf.getInterestedName())) {
				sb.append("name = '").append(sf.getInterestedName()).append("'");
				empty = false;
			}
			if(sf.getInterestedGroup() != 0) {
				if(!empty) {
					sb.append(" and ");
				}
				sb.append("group_id = ").append(sf.getInterestedGroup());
				empty = false;
			}
			if(sf.getS2sType() != 0) {
				if(!empty) {
					sb.append(" and ");
				}
				sb.append("type = ").append(sf.getS2sType());
				empty = false;
			}
			// A filter with no set field fails the whole list, even after earlier clauses were
			// built.
			if(empty) {
				throw new NullPointerException("each filter should specify one condition at least");
			}
			sb.append(")");
		}
		return sb.toString();
	}
	
}
