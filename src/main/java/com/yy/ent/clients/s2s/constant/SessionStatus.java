package com.yy.ent.clients.s2s.constant;

/**
 * Session states: 0 to 2 cover server selection and binding, and 3 to 5 are error states.
 */
public interface SessionStatus {
	/**
	 * 当前未选择S2S<br>
	 * (可以肯定的是,当前该业务还没有选择S2SId)
	 */
	
	int S2S_SESSIONOFF_C = 0;

	/**
	 * 当前session已选择到一个服务器,并且已经有了一个至少一个成功的绑定
	 */
	
	int S2S_SESSIONON_C = 1;

	/**
	 * 当前session已选择到一个服务器,但是还没有绑定
	 */
	
	int S2S_SESSIONBIND_C = 2;

	/**
	 * S2S_ERROR_C:域名不存在<br>
	 * A relax cond means DNS error 域名解析无效 (Domain name can not be resolved)
	 */
	
	int S2S_DNSERROR_C = 3;

	/**
	 * S2S_ERROR_C:SIP认证失败<br>
	 * A usual cond means Auth failure (authenticate_failure)
	 */
	
	int S2S_AUTHFAILURE_C = 4;

	/**
	 * S2S_ERROR_C:服务器异常<br>
	 * Some thing wrong on server. (without auth error).
	 */
	
	int S2S_ERROR_C = 5;
}
