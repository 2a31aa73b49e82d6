package com.lanvotro.license.admin;

import java.util.Properties;

/**
 * OrderedProperties is a property set that can be sorted by its order number.
 */
public class OrderedProperties extends Properties implements Comparable {
	Integer order;

	public OrderedProperties(Integer order) {
		this.order = order;
	}

	public int compareTo(Object other) {
		OrderedProperties that = (OrderedProperties) other;
		return order.compareTo(that.order);
	}
}
