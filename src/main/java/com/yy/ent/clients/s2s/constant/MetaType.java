package com.yy.ent.clients.s2s.constant;

/**
 *
 *         返回meta类型，S2S 返回"text/plain"、"s2s/decode"或"yyprotocol/bson"
 */
public interface MetaType {
    /**
     * The hex codes are noted on each constant. ISPDecoder decodes only ENT.
     */
    int ANY_TYPE = 0;
    int DAEMON_TYPE = 2;
    /**
     *0x0080 "text/plain"
     */
    int TEXTPLAIN = 128;
    /**
     *0x0081 "s2s/decode"
     */
    int S2SDECODER = 129;

    /**
     *0x0082 "yyprotocol/bson"
     */
    int YYPROTOCOL = 130;
    /**
     *0x0083 "text/json"
     */
    int TEXTJSON = 131;
    /**
     * 0x1000 加强版
     */
    int ENT = 4096;
}
