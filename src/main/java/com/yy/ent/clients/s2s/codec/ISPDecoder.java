/*
 * Extracts the set of ISP codes from an S2S meta through a shared singleton. Only non-empty
 * ENT-type metas are BSON-decoded with S2SDecoder, and the keys of the decoded ISP-to-IP map are
 * returned.
 */
package com.yy.ent.clients.s2s.codec;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.constant.MetaType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISPDecoder {
	private static final Logger logger = LoggerFactory.getLogger(ISPDecoder.class);
	private static ISPDecoder instance = new ISPDecoder();
	
	private ISPDecoder(){}
	
	public static ISPDecoder getInstance(){
		return instance;
	}
	
	
	/**
	 * 根据s2s meta解析出ISP列表
	 * @param meta
	 * @return 存在ISP就返回ISP类型集合，否则返回空集合
	 */
	
	public Set<Integer> getISP(S2SMeta meta){
		if(meta == null || ArrayUtils.isEmpty(meta.getData())){
			return new HashSet<Integer>();
		}
		if(meta.getType() != MetaType.ENT){
			return new HashSet<Integer>();
		}
		// Decode failures, including the S2SException thrown for invalid BSON, are logged and
		// become an empty set instead of propagating.
		try{
			Map<Integer,Long> ipMap = new S2SDecoder().decoder(meta.getData()).getIpList();
			if(ipMap.isEmpty()){
				return new HashSet<Integer>();
			}
			return ipMap.keySet();
			
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			return new HashSet<Integer>();
		}
	}
}
