package com.yy.ent.clients.s2s.constant;

/**
 * Values from CNII upward are distinct powers of two.
 */
public interface ISPType {
	/**
	 * 随机、自适应isp
	 */
	int AUTO_DETECT = 0;

	/** 电信 */
	int CTL = 1;
	/** 联通 */
	int CNC = 2;
	/**
	 * HostInfoUtils reports MULTI when the host has IPs for more than one ISP.
	 */
	int MULTI = 3;
	/** 网通(老联通) */
	int CNII = 4;
	/** 教育网 */
	int EDU = 8;
	int WBN = 16;
	/** 移动 */
	int MOB = 32;
	int BGP = 64;
	int HK = 128;
	int BRA = 256;

}
