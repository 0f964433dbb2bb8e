/*
 * Status codes for an S2S meta: 0 is normal, 1 is failed or other.
 */
package com.yy.ent.clients.s2s.constant;

public interface MetaStatus {
	/**
	 * 正常
	 */
	int S2SMETA_OK_C = 0;

	/**
	 *故障或其他
	 */
	int S2SMETA_DIED_C = 1;
}
