/*
 * STAND-IN for a licence server's product record (com.vs.ils.ilsdb), which no
 * package registry serves. The refusing stand-in server hands none out; its
 * domain list is refused like every other request.
 */
package com.vs.ils.ilsdb;

import com.vs.ils.client.IlsClient;
import com.vs.wdo.rtl.WdoBaseException;

import java.util.Vector;

public class Product {

	private String name;
	private String enabled;

	public String getName() throws WdoBaseException {
		return name;
	}

	public String getEnabled() throws WdoBaseException {
		return enabled;
	}

	public Vector getDomainListScrollByName(int count, String from,
			String to, String filter, String order) throws WdoBaseException {
		throw new WdoBaseException(IlsClient.REFUSAL);
	}
}
