/*
 * Holds one SIP account entry as nine plain string values, set together through the nine-argument
 * constructor or one at a time through setters, and read back through matching getters.
 * FileUtil.getDomain builds one instance per parsed entry, and being Serializable lets an instance
 * be passed or stored as a whole object.
 */
package com.dalnodex.callcard.util;

import java.io.Serializable;

public class Domain implements Serializable{
	
	/**
	 * Every field keeps the exact text it is given, including empty strings; nothing is parsed,
	 * checked or defaulted, so a value stays null until a setter or the constructor supplies one.
	 */
	String SipPageFlag;
	String kSipAPNS;
	String kSipDetectNat;
	String kSipDomain;
	String kSipProxySrv;
	String kSipRegTimeout;
	String kSipSound;
	String sip_instruction;
	String sip_provider;
	
	public String getSipPageFlag() {
		return SipPageFlag;
	}
	public void setSipPageFlag(String sipPageFlag) {
		SipPageFlag = sipPageFlag;
	}
	public String getkSipAPNS() {
		return kSipAPNS;
	}
	public void setkSipAPNS(String kSipAPNS) {
		this.kSipAPNS = kSipAPNS;
	}
	public String getkSipDetectNat() {
		return kSipDetectNat;
	}
	public void setkSipDetectNat(String kSipDetectNat) {
		this.kSipDetectNat = kSipDetectNat;
	}
	public String getkSipDomain() {
		return kSipDomain;
	}
	public void setkSipDomain(String kSipDomain) {
		this.kSipDomain = kSipDomain;
	}
	public String getkSipProxySrv() {
		return kSipProxySrv;
	}
	public void setkSipProxySrv(String kSipProxySrv) {
		this.kSipProxySrv = kSipProxySrv;
	}
	public String getkSipRegTimeout() {
		return kSipRegTimeout;
	}
	public void setkSipRegTimeout(String kSipRegTimeout) {
		this.kSipRegTimeout = kSipRegTimeout;
	}
	public String getkSipSound() {
		return kSipSound;
	}
	public void setkSipSound(String kSipSound) {
		this.kSipSound = kSipSound;
	}
	public String getSip_instruction() {
		return sip_instruction;
	}
	public void setSip_instruction(String sip_instruction) {
		this.sip_instruction = sip_instruction;
	}
	public String getSip_provider() {
		return sip_provider;
	}
	public void setSip_provider(String sip_provider) {
		this.sip_provider = sip_provider;
	}
	
	/**
	 * All arguments are positional Strings, so swapping two still compiles; callers must keep this
	 * order, in which kSipProxySrv comes fifth, before kSipRegTimeout.
	 */
	public Domain(String sipPageFlag, String kSipAPNS, String kSipDetectNat,
			String kSipDomain, String kSipProxySrv, String kSipRegTimeout,
			String kSipSound, String sip_instruction, String sip_provider) {
		super();
		SipPageFlag = sipPageFlag;
		this.kSipAPNS = kSipAPNS;
		this.kSipDetectNat = kSipDetectNat;
		this.kSipDomain = kSipDomain;
		this.kSipProxySrv = kSipProxySrv;
		this.kSipRegTimeout = kSipRegTimeout;
		this.kSipSound = kSipSound;
		this.sip_instruction = sip_instruction;
		this.sip_provider = sip_provider;
	}
	
	/**
	 * Leaves all nine fields null, for callers that fill an entry through setters.
	 */
	public Domain() {
		super();
	}
	

}
