package com.lanvotro.license.admin;

import com.vs.ils.ilsdb.Product;
import com.vs.wdo.rtl.WdoBaseException;

/**
 * A product on the licence server.
 */
public class ProductRecord {
	private final String name;
	private final String active;

	/**
	 * @param active whether the product is enabled, as the server spells it
	 */
	public ProductRecord(String name, String active) {
		this.name = name;
		this.active = active;
	}

	static ProductRecord fromProduct(Product product) throws WdoBaseException {
		return new ProductRecord(product.getName(), product.getEnabled());
	}

	public String getName() {
		return name;
	}

	public String isActive() {
		return active;
	}
}
