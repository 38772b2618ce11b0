/*
 * Wraps an array of SoapSearchParam and joins their item XML in array order, with no enclosing
 * element.
 */
package com.talvilin.library.soap;

public class SoapSearchParamArray {
	private SoapSearchParam[] params;
	
	

	public SoapSearchParam[] getParams() {
		return params;
	}



	public void setParams(SoapSearchParam[] params) {
		this.params = params;
	}



	public SoapSearchParamArray searchParamArrayWithParams(SoapSearchParam[] params)
	{
		SoapSearchParamArray spa = new SoapSearchParamArray();
		spa.params = params;
		return spa;
	}
	public SoapSearchParamArray(SoapSearchParam[] paramArray){
		params = paramArray;
	}
	
	public SoapSearchParamArray(){}
	
	/**
	 * Requires params to be set; after the no-argument constructor this throws
	 * NullPointerException.
	 */
	public int count(){ return params.length; }
	
	public String getXML()
	{
		// An empty array yields an empty string.
		int length = params.length;
		String xml = "";
		for(int i = 0;i<length;i++){
			SoapSearchParam p = params[i];
			xml += String.format("%s",p.getXML());
		}
		
		return xml;
	}
	
}
