/*
 * Holds one product's store title, its price and whether it is consumable.
 */
package com.solroto.jpplaystore;

public class jpPlayStoreProduct {
	public String sTitle;
	public String sPrice;
	public boolean consumable;
}
