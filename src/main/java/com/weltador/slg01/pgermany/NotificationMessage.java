/*
 * Serializable notification record that NotificationService reads from an Intent extra. It holds
 * an id, a title, a text and an absolute fire time in epoch milliseconds, all fixed at
 * construction.
 */
package com.weltador.slg01.pgermany;

import java.io.Serializable;

public class NotificationMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	private String m_Msg = "";
	private String m_Title = "";
	private int m_SpecialID = 0;
	private long  m_Time = 0;

	/**
	 * Keeps the defaults: empty strings, id 0 and time 0.
	 */
	public NotificationMessage() {

	}

	public NotificationMessage(int tSpecialID, String tTitle, String tMsg,long tTime) {
		m_Msg = tMsg;
		m_Title = tTitle;
		m_SpecialID = tSpecialID;
		m_Time = tTime;
	}

	public String getMsg() {
		return m_Msg;
	}

	public int getSpecialID() {
		return m_SpecialID;
	}
	
	public String getTitle() {
		return m_Title;
	}

	public long getTime() {
		return m_Time;
	}


}
