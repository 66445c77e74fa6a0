/*
 * Holds a request for a taxonomy: a normalized taxonomy id, string parameters and a set of XPath
 * strings, with the id exposed to JSON through its getter.
 */
package ru.ixravik.xbrl.lib.model.xpath;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class Request {
	
	private String taxonomyId;
	
	public HashMap<String, String> parameters = new HashMap<String, String>();
	
	public Set<String> xpath = new HashSet<String>();
	
	public void setTaxonomyId(String taxonomyId) {
		// Keeps the text up to and including the first dot and appends "0", so "5.3.1" becomes
		// "5.0"; without a dot the result is "0".
		this.taxonomyId = taxonomyId.substring(0, taxonomyId.indexOf(".")+1) + "0";
	}
	@JsonGetter("taxonomyId")
	public String getTaxonomyId() {
		return taxonomyId;
	}

}
