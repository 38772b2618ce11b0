package com.talvilin.library.struct;

import java.io.Serializable;

/**
 * A product category as kept in the ProdCategory table: the gateway's ProductCategoryRefNum as
 * id, and a display name. Passed between screens as the "category" extra.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 6249187732351370935L;

	private String id;
	private String name;

	/**
	 * Both fields start as "". The DAO refuses to insert a category whose id is still empty.
	 */
	public Category() {
		id = "";
		name = "";
	}

	public Category(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Body of the ProductCategory (ns1:ProductCategory) element sent with addProductCategory. The
	 * gateway assigns the ref num, so only the name is sent.
	 */
	public String getXml() {
		return String.format("<Name xsi:type=\"xsd:string\">%s</Name>", escapeXml(name));
	}

	/**
	 * Null becomes "", and the five characters XML predefines become entities.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
