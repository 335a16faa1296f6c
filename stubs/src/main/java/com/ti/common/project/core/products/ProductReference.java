package com.ti.common.project.core.products;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the vendor IDE's reference from a project to a product (a software package whose sources a
 * build may use); the stand-in product is only its location.
 */
public class ProductReference {

	/** A product installed at a location. */
	public static class Product {

		private final IPath location;

		Product(IPath location) {
			this.location = location;
		}

		public IPath getLocation() {
			return location;
		}
	}

	private final Product product;

	public ProductReference(IPath location) {
		product = new Product(location);
	}

	public Product getProduct() {
		return product;
	}
}
