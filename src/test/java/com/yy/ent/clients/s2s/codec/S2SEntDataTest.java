/*
 * Checks that S2SEntData survives a round trip through its byte form, and that ISPDecoder reports
 * ISPs only for ENT payloads that decode.
 */
package com.yy.ent.clients.s2s.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.constant.ISPType;
import com.yy.ent.clients.s2s.constant.MetaType;
import com.yy.ent.clients.s2s.util.IpUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class S2SEntDataTest {

	@Test
	public void roundTripKeepsIpsByIspPortAndParams() {
		S2SEntData data = new S2SEntData().writeIp(ISPType.CTL, IpUtils.ipToLong("1.2.3.4"))
				.writeIp(ISPType.CNC, IpUtils.ipToLong("200.6.7.8")).writeTcpPort(8080).put("weight", 5);
		byte[] bytes = data.toByteArray();

		S2SEntData back = S2SEntData.readFromByteArray(bytes);
		// The decoded copy is expected to equal the original, including the extra weight
		// parameter.
		assertEquals(data, back);
		assertEquals(Long.valueOf(IpUtils.ipToLong("200.6.7.8")), back.getIpList().get(ISPType.CNC));
		// A field that was never written, here udp_port, is left out of the encoded BSON rather
		// than stored with a default.
		assertFalse(new S2SDecoder().decoder(bytes).getBson().containsField("udp_port"));
	}

	@Test
	public void ispDecoderReadsOnlyEntPayloads() {
		byte[] payload = new S2SEntData().writeIp(ISPType.CTL, 1L).writeIp(ISPType.CNC, 2L).toByteArray();
		ISPDecoder decoder = ISPDecoder.getInstance();

		assertEquals(new HashSet<Integer>(Arrays.asList(ISPType.CTL, ISPType.CNC)),
				decoder.getISP(new S2SMeta("a", payload, MetaType.ENT, 0, 1, 0)));
		// TEXTPLAIN payloads are not read for ISPs. Bytes that do not decode as BSON give an empty
		// set rather than an exception.
		assertTrue(decoder.getISP(new S2SMeta("a", payload, MetaType.TEXTPLAIN, 0, 1, 0)).isEmpty());
		assertTrue(decoder.getISP(new S2SMeta("a", "not bson".getBytes(), MetaType.ENT, 0, 1, 0)).isEmpty());
	}
}
