/*
 * Maps one receipt node from a SOAP response onto plain fields, each read by tag name through the
 * inherited parseTag. The setters allow later edits, but nothing here writes the object back to
 * XML.
 */
package com.talvilin.library.soap;

import org.w3c.dom.Node;

/**
 * <b>SOAP Receipt</b>
 *
 */
public class SoapReceipt extends SoapObject
{
	private int ReceiptRefNum;
	private String Name;
	private String ResultCode;
	private String Target;
	private String Subject;
	private String FromEmail;
	private String ContentType;
	private String TemplateText;
	private String TemplateHTML;
	public int getReceiptRefNum() {
		return ReceiptRefNum;
	}
	public void setReceiptRefNum(int receiptRefNum) {
		ReceiptRefNum = receiptRefNum;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getResultCode() {
		return ResultCode;
	}
	public void setResultCode(String resultCode) {
		ResultCode = resultCode;
	}
	public String getTarget() {
		return Target;
	}
	public void setTarget(String target) {
		Target = target;
	}
	public String getSubject() {
		return Subject;
	}
	public void setSubject(String subject) {
		Subject = subject;
	}
	public String getFromEmail() {
		return FromEmail;
	}
	public void setFromEmail(String fromEmail) {
		FromEmail = fromEmail;
	}
	public String getContentType() {
		return ContentType;
	}
	public void setContentType(String contentType) {
		ContentType = contentType;
	}
	public String getTemplateHTML() {
		return TemplateHTML;
	}
	public void setTemplateHTML(String templateHTML) {
		TemplateHTML = templateHTML;
	}
	public String getTemplateText() {
		return TemplateText;
	}
	public void setTemplateText(String templateText) {
		TemplateText = templateText;
	}
	
	/**
	 * A node is required, since there is no no-argument constructor. ReceiptRefNum goes through
	 * Integer.parseInt, so non-numeric text there throws NumberFormatException before any other
	 * field is set. The eight text fields are stored exactly as parseTag returns them, unchecked.
	 */
	public SoapReceipt(Node n)
	{
		ReceiptRefNum = Integer.parseInt(parseTag("ReceiptRefNum",n));
		Name = parseTag("Name",n);
		ResultCode = parseTag("ResultCode",n);
		Target = parseTag("Target",n);
		Subject = parseTag("Subject",n);
		FromEmail = parseTag("FromEmail",n);
		ContentType = parseTag("ContentType",n);
		TemplateText = parseTag("TemplateText",n);
		TemplateHTML = parseTag("TemplateHTML",n);
	}
}
