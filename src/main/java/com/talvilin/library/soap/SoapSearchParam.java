/*
 * Holds one search criterion as field, type and value strings, and renders it as a SOAP
 * SearchParam item with each value escaped first.
 */
package com.talvilin.library.soap;

public class SoapSearchParam {
	private String Field;
	private String Type;
	private String Value;
	public String getField() {
		return Field;
	}
	public void setField(String field) {
		Field = field;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getValue() {
		return Value;
	}
	public void setValue(String value) {
		Value = value;
	}
	
	/**
	 * Static factory equivalent to the no-argument constructor followed by the three setters.
	 */
	public static SoapSearchParam searchParamWithField(String field, String type, String value)
	{
		SoapSearchParam sp = new SoapSearchParam();
		sp.Field = field;
		sp.Type = type;
		sp.Value = value;
		return sp;
	}
	public String getXML()
	{
		String xml = "<item xsi:type=\"ns1:SearchParam\"><Field xsi:type=\"xsd:string\">%s</Field><Type xsi:type=\"xsd:string\">%s</Type><Value xsi:type=\"xsd:string\">%s</Value></item>";
		// The arguments fill the three %s slots in Field, Type, Value order. A field left unset is
		// null, and String.format writes it as the text null inside its element.
		xml = String.format(xml, xmlText(Field),xmlText(Type),xmlText(Value));
		return xml;
	}
	
	/**
	 * Replaces the five characters XML predefines as entities. For example, a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	private static String xmlText(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
